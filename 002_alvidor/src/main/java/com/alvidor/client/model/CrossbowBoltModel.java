/*
 * Defines the crossbow bolt as one part, "bolt", and binds it by name in the constructor. The part
 * is a 30-long shaft along z, a short piece behind it and four fins ringing the shaft near its −z
 * end.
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

public class CrossbowBoltModel extends RiggedModel {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("alvidor", "crossbow_bolt"), "main");
    public static final ResourceLocation TEXTURE = new ResourceLocation("alvidor", "textures/entity/crossbow_bolt.png");

    public final ModelPart bolt;

    public CrossbowBoltModel(ModelPart root) {
        super(root);
        bolt = put("bolt", root.m_171324_("bolt"), null);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The shaft (1×1×30) needs 2·(30+1) = 62 by 31 texels, so the smaller boxes start on row
        // 31. Each fin (1×1×4) needs 10 texels, giving u 0, 10, 20, 30, and the 2-long piece takes
        // the 6 at u 40.
        root.m_171599_("bolt", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-0.5F, -0.5F, -26.0F, 1.0F, 1.0F, 30.0F)
                        .m_171514_(40, 31).m_171481_(-0.5F, -0.5F, 4.0F, 1.0F, 1.0F, 2.0F)
                        .m_171514_(0, 31).m_171481_(-0.5F, -1.5F, -25.0F, 1.0F, 1.0F, 4.0F)
                        .m_171514_(10, 31).m_171481_(-0.5F, 0.5F, -25.0F, 1.0F, 1.0F, 4.0F)
                        .m_171514_(20, 31).m_171481_(0.5F, -0.5F, -25.0F, 1.0F, 1.0F, 4.0F)
                        .m_171514_(30, 31).m_171481_(-1.5F, -0.5F, -25.0F, 1.0F, 1.0F, 4.0F),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        // A 64×64 sheet is the smallest square that holds the 62-wide shaft strip.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
}
