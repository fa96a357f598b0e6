package com.alvidor.client.model;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Fishman body model, also used for fishman pets and severed fishman limbs. It is a
 * {@link HumanoidRaceModel}: the fishman is drawn by the human renderer with this model in place.
 * <p>
 * The mesh is the plain humanoid one: head, hat, body, both arms and both legs, so the
 * KenshiHumanoidModel poses, the limb layers and the armour fitter find every part by name.
 */
public class FishmanModel<T extends LivingEntity> extends HumanoidRaceModel<T> {

    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(new ResourceLocation("alvidor", "fishman"), "main");

    public FishmanModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = HumanoidModel.m_170681_(new CubeDeformation(0.0F), 0.0F);
        return LayerDefinition.m_171565_(meshdefinition, 64, 64);
    }
}
