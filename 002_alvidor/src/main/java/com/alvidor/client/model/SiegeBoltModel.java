/*
 * Defines the standalone siege bolt as one root-level part, bolt, which createBodyLayer builds
 * from a shaft, a series of collars and two crossed fins. The constructor registers it with no
 * parent, so renderPart draws it under the caller's pose alone.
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
 * Siege bolt projectile model: a single {@code bolt} part, no optional parts.
 */
public class SiegeBoltModel extends RiggedModel {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("alvidor", "siege_bolt"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/siege_bolt.png");

    public final ModelPart bolt;

    public SiegeBoltModel(ModelPart root) {
        super(root);
        this.bolt = put("bolt", root.m_171324_("bolt"), null);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The 2x2x33 shaft at (0,0) spans 2*(33+2)=70 texels across, which is why both fin regions
        // start at column 70 or beyond; the 1x8x8 and 8x1x8 fins cross at the shaft's negative-z
        // end, z -40..-31.5.
        root.m_171599_("bolt", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.0F, -1.0F, -39.0F, 2.0F, 2.0F, 33.0F)
                .m_171514_(86, 16).m_171481_(-1.5F, -1.5F, -10.0F, 3.0F, 3.0F, 2.0F)
                .m_171514_(70, 9).m_171481_(-3.0F, -3.0F, -6.0F, 6.0F, 6.0F, 2.0F)
                .m_171514_(86, 9).m_171481_(-2.0F, -2.0F, -4.0F, 4.0F, 4.0F, 3.0F)
                .m_171514_(96, 16).m_171481_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 3.0F)
                .m_171514_(102, 0).m_171481_(-0.5F, -4.0F, -40.0F, 1.0F, 8.0F, 8.0F)
                .m_171514_(70, 0).m_171481_(-4.0F, -0.5F, -39.5F, 8.0F, 1.0F, 8.0F),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        return LayerDefinition.m_171565_(mesh, 128, 64);
    }
}
