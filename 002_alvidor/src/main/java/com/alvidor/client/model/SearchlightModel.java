/*
 * Defines the searchlight as a four-part chain, base → sweep → drum → lamp_glass, twice:
 * createBodyLayer builds it as a mesh, and the constructor fetches the same parts by name from a
 * baked root. Each part is registered under its parent's name, following the mesh's nesting, so
 * renderPart can apply each ancestor's transform in turn. No part is passed to optional, so
 * showVariant leaves every part's visibility unchanged.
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
 * Searchlight block model: base, sweep, drum and lamp glass, with no
 * optional parts.
 */
public class SearchlightModel extends RiggedModel {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("alvidor", "searchlight"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/block/searchlight.png");

    public final ModelPart base;
    public final ModelPart sweep;
    public final ModelPart drum;
    public final ModelPart lamp_glass;

    public SearchlightModel(ModelPart root) {
        super(root);
        this.base = put("base", root.m_171324_("base"), null);
        this.sweep = put("sweep", root.m_171324_("base").m_171324_("sweep"), "base");
        this.drum = put("drum", root.m_171324_("base").m_171324_("sweep").m_171324_("drum"), "sweep");
        // The parent names give renderPart its chain: for lamp_glass it walks drum, sweep and
        // base, then applies base, sweep and drum in that order before drawing the glass.
        this.lamp_glass = put("lamp_glass", root.m_171324_("base").m_171324_("sweep").m_171324_("drum").m_171324_("lamp_glass"), "drum");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Each box takes 2*(width+depth) by depth+height texels from its offset, so the 8x10x1
        // back panel at (34,14) uses 18x11 and ends at (52,25), inside the 64x32 sheet declared
        // below.
        PartDefinition base = root.m_171599_("base", CubeListBuilder.m_171558_()
                .m_171514_(34, 14).m_171481_(-4.0F, -12.0F, -8.0F, 8.0F, 10.0F, 1.0F)
                .m_171514_(0, 17).m_171481_(-1.0F, -8.0F, -7.0F, 2.0F, 2.0F, 5.0F),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        PartDefinition sweep = base.m_171599_("sweep", CubeListBuilder.m_171558_()
                .m_171514_(34, 0).m_171481_(-5.0F, 0.0F, 0.0F, 10.0F, 1.0F, 3.0F)
                .m_171514_(54, 4).m_171481_(4.0F, -5.0F, 1.0F, 1.0F, 5.0F, 2.0F)
                .m_171514_(54, 11).m_171481_(-5.0F, -5.0F, 1.0F, 1.0F, 5.0F, 2.0F),
                PartPose.m_171419_(0.0F, -7.0F, -2.0F));
        // The drum is tilted by -0.17453292 radians (-10 degrees) about X around its pivot, and
        // lamp_glass, with a zero offset, inherits that tilt.
        PartDefinition drum = sweep.m_171599_("drum", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4.0F, -4.0F, -4.0F, 8.0F, 8.0F, 9.0F)
                .m_171514_(34, 4).m_171481_(-4.5F, -4.5F, 5.0F, 9.0F, 9.0F, 1.0F),
                PartPose.m_171423_(0.0F, -3.0F, 2.0F, -0.17453292F, 0.0F, 0.0F));
        drum.m_171599_("lamp_glass", CubeListBuilder.m_171558_()
                .m_171514_(14, 17).m_171481_(-3.0F, -3.0F, 5.5F, 6.0F, 6.0F, 1.0F),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        return LayerDefinition.m_171565_(mesh, 64, 32);
    }
}
