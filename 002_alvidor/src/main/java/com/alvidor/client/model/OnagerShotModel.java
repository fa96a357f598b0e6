/*
 * A projectile model with a single root-level part, "shot", registered with RiggedModel under a
 * null parent. Its geometry is five overlapping boxes, each centred on the part origin on all
 * three axes and pivoted at y 24.
 */
package com.alvidor.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Снаряд онагра: одна часть shot из нескольких пересекающихся кубов.
 */
public class OnagerShotModel extends RiggedModel {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("alvidor", "onager_shot"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/onager_shot.png");

    public final ModelPart shot;

    public OnagerShotModel(ModelPart root) {
    	super(root);
        // A null parent means shot hangs directly off the root.
        this.shot = put("shot",
                root.m_171324_("shot"), null);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // Every box starts at minus half its size, so all are centred. For example, the 9x1x10
        // plate spans x -4.5 to 4.5, y -0.5 to 0.5 and z -5 to 5. The thin 1x9x9 plate crosses it
        // at right angles.
        partdefinition.m_171599_("shot", CubeListBuilder.m_171558_()
                .m_171514_(30, 11).m_171481_(-4.0F, -3.0F, -3.0F, 8.0F, 6.0F, 6.0F)
                .m_171514_(0, 26).m_171481_(-2.5F, -4.0F, -2.5F, 5.0F, 8.0F, 5.0F)
                .m_171514_(0, 11).m_171481_(-3.5F, -3.5F, -4.0F, 7.0F, 7.0F, 8.0F)
                .m_171514_(0, 0).m_171481_(-4.5F, -0.5F, -5.0F, 9.0F, 1.0F, 10.0F)
                .m_171514_(30, 23).m_171481_(-0.5F, -4.5F, -4.5F, 1.0F, 9.0F, 9.0F),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        // UVs are laid out for a 64x64 texture.
        return LayerDefinition.m_171565_(meshdefinition, 64, 64);
    }
}
