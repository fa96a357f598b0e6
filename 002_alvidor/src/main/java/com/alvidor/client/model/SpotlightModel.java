/*
 * Defines the spotlight's geometry as a three-level chain of parts, base, then head, then lamp
 * glass, and builds the model from that mesh. The constructor has to find each part under the same
 * name and at the same depth that createBodyLayer gives it.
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
 * Spotlight model: a base with a tilted `head`, and `lamp_glass` as a separate child
 * of `head`.
 */
public class SpotlightModel extends RiggedModel {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("alvidor", "spotlight"), "main");
    public static final ResourceLocation TEXTURE = new ResourceLocation("alvidor", "textures/block/spotlight.png");

    public final ModelPart base, head, lamp_glass;

    /**
     * Each part is reached by walking the child path from the root. Renaming a part in
     * createBodyLayer means changing these lookups and the parent names passed to put.
     */
    public SpotlightModel(ModelPart root) {
        super(root);
        base = put("base", root.m_171324_("base"), null);
        head = put("head", root.m_171324_("base").m_171324_("head"), "base");
        lamp_glass = put("lamp_glass", root.m_171324_("base").m_171324_("head").m_171324_("lamp_glass"), "head");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // A pivot at y 24 sets the base's origin at the bottom of model space, and its boxes rise
        // from there.
        PartDefinition base = root.m_171599_("base", CubeListBuilder.m_171558_()
                        .m_171514_(50, 0).m_171481_(-3, -11, -8, 6, 8, 1)
                        .m_171514_(26, 6).m_171481_(-1, -8, -7, 2, 2, 4),
                PartPose.m_171419_(0, 24, 0));

        // Because it is a child of base, the head's pivot offset and tilt are measured from the
        // base's pivot, and it moves with the base.
        PartDefinition head = base.m_171599_("head", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-3, -3, 0, 6, 6, 7)
                        .m_171514_(26, 0).m_171481_(-3.5f, -4, 3, 7, 1, 5),
                PartPose.m_171423_(0, -7, -3, -0.34906584F, 0, 0)); // tilted 20 degrees

        // With a zero offset the glass shares the head's pivot and tilt. Its box spans z 6.5 to
        // 7.5, so it sits half a pixel past the head's front face at z 7.
        head.m_171599_("lamp_glass", CubeListBuilder.m_171558_()
                        .m_171514_(38, 6).m_171481_(-2, -2, 6.5f, 4, 4, 1),
                PartPose.m_171419_(0, 0, 0));
        // The 64x16 size must match the texture image, because every UV offset above is measured
        // in these pixels.
        return LayerDefinition.m_171565_(mesh, 64, 16);
    }
}
