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
 * Hive soldier drone body model.
 * <p>
 * The mesh is the plain humanoid one: head, hat, body, both arms and both legs, so the
 * KenshiHumanoidModel poses, the limb layers and the armour fitter find every part by name.
 */
public class HiveWarriorModel<T extends LivingEntity> extends KenshiHumanoidModel<T> {

    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(new ResourceLocation("alvidor", "hive_warrior"), "main");

    public HiveWarriorModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = HumanoidModel.m_170681_(new CubeDeformation(0.0F), 0.0F);
        return LayerDefinition.m_171565_(meshdefinition, 64, 64);
    }
}
