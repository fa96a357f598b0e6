/*
 * Builds the shrapnel model from two top-level parts, a bundle and a shard, both pivoted at the
 * same point. The constructor looks up each part by the name createBodyLayer gave it and flags the
 * shard as optional.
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
 * Trebuchet shrapnel model: a `bundle` of cubes and a separate, optional `shard`.
 */
public class TrebuchetShrapnelModel extends RiggedModel {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("alvidor", "trebuchet_shrapnel"), "main");
    public static final ResourceLocation TEXTURE = new ResourceLocation("alvidor",
            "textures/entity/trebuchet_shrapnel.png");

    public final ModelPart bundle, shard;

    /**
     * Both parts are passed null as their parent because they hang directly off the root.
     */
    public TrebuchetShrapnelModel(ModelPart root) {
        super(root);
        bundle = put("bundle", root.m_171324_("bundle"), null);
        shard = put("shard", root.m_171324_("shard"), null);
        optional("shard");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The bundle holds eight boxes. The last three form a flat 9x1x10 plate, an upright 1x9x11
        // plate crossing it, and a small 2x2x2 cube on top.
        root.m_171599_("bundle", CubeListBuilder.m_171558_()
                        .m_171514_(18, 19).m_171481_(0, 0, -3, 4, 4, 4)
                        .m_171514_(18, 11).m_171481_(-4, 1, -2, 4, 3, 5)
                        .m_171514_(0, 11).m_171481_(-1, -4, -1, 4, 4, 5)
                        .m_171514_(0, 20).m_171481_(-4, -3, -4, 4, 4, 4)
                        .m_171514_(34, 20).m_171481_(-2, -2, 1, 4, 4, 4)
                        .m_171514_(0, 0).m_171481_(-4.5f, -0.5f, -4.5f, 9, 1, 10)
                        .m_171514_(38, 0).m_171481_(-0.5f, -4.5f, -5, 1, 9, 11)
                        .m_171514_(50, 25).m_171481_(-1, -6.5f, -1, 2, 2, 2),
                PartPose.m_171419_(0, 24, 0));
        // The shard shares the bundle's pivot at y 24, so the two overlap around the same origin.
        // Its 3x2x3 box is centred on x and z.
        root.m_171599_("shard", CubeListBuilder.m_171558_()
                        .m_171514_(50, 20).m_171481_(-1.5f, -0.75f, -1.5f, 3, 2, 3),
                PartPose.m_171419_(0, 24, 0));
        // The 64x32 size must match the texture image that the UV offsets above point into.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }
}
