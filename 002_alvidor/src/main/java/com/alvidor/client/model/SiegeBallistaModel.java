/*
 * Builds the siege ballista as a chain, base → head → cradle, with six parts hung directly off the
 * cradle: two limbs, two strings, the loaded bolt and the grips. createBodyLayer defines the mesh,
 * and the constructor fetches each part from a root baked from that tree. It registers each part
 * under its parent's name so that RiggedModel's part lookup and renderPart work by name. No part
 * is passed to optional, so showVariant changes no visibility here.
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
 * Siege ballista block model; the loaded bolt is the {@code loaded0} part.
 */
public class SiegeBallistaModel extends RiggedModel {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("alvidor", "siege_ballista"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/block/siege_ballista.png");

    public final ModelPart base;
    public final ModelPart head;
    public final ModelPart cradle;
    public final ModelPart limb_l;
    public final ModelPart limb_r;
    public final ModelPart string_l;
    public final ModelPart string_r;
    public final ModelPart loaded0;
    public final ModelPart grips;

    public SiegeBallistaModel(ModelPart root) {
        super(root);
        // Every lookup path must match createBodyLayer's nesting, and the parent name passed to
        // put is what renderPart walks, so a part registered under the wrong parent would be drawn
        // with the wrong transforms.
        this.base = put("base", root.m_171324_("base"), null);
        this.head = put("head", root.m_171324_("base").m_171324_("head"), "base");
        this.cradle = put("cradle", root.m_171324_("base").m_171324_("head").m_171324_("cradle"), "head");
        this.limb_l = put("limb_l", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("limb_l"), "cradle");
        this.limb_r = put("limb_r", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("limb_r"), "cradle");
        this.string_l = put("string_l", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("string_l"), "cradle");
        this.string_r = put("string_r", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("string_r"), "cradle");
        // loaded0 is a sibling of the limbs under cradle, so renderPart("loaded0") applies the
        // base, head and cradle transforms but not any limb's.
        this.loaded0 = put("loaded0", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("loaded0"), "cradle");
        this.grips = put("grips", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("grips"), "cradle");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Model y grows downward, so boxes with negative y build upward from a pivot; child
        // offsets add up, putting head's pivot at 24-15=9 and cradle's at 9-8=1.
        PartDefinition base = root.m_171599_("base", CubeListBuilder.m_171558_()
                .m_171514_(0, 151).m_171481_(-9.0F, -4.0F, -9.0F, 18.0F, 4.0F, 18.0F)
                .m_171514_(72, 168).m_171481_(-9.5F, -3.0F, -2.0F, 19.0F, 2.0F, 4.0F)
                .m_171514_(54, 208).m_171481_(-3.0F, -14.0F, -3.0F, 6.0F, 10.0F, 6.0F)
                .m_171514_(72, 155).m_171481_(-6.0F, -15.0F, -6.0F, 12.0F, 1.0F, 12.0F),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        PartDefinition head = base.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(70, 174).m_171481_(-8.0F, -2.0F, -3.0F, 16.0F, 2.0F, 6.0F)
                .m_171514_(42, 210).m_171481_(6.0F, -10.0F, -2.0F, 2.0F, 8.0F, 4.0F)
                .m_171514_(94, 210).m_171481_(-8.0F, -10.0F, -2.0F, 2.0F, 8.0F, 4.0F),
                PartPose.m_171419_(0.0F, -15.0F, 0.0F));
        // UV regions are packed down the left column: the 5x3x54 beam at (0,0) needs 2*(5+54)=118
        // by 54+3=57 texels, so the next rail starts at (0,57); that 1x1x46 rail takes 47 rows,
        // putting the other rail at (0,104) and base's slab at (0,151).
        PartDefinition cradle = head.m_171599_("cradle", CubeListBuilder.m_171558_()
                .m_171514_(0, 208).m_171481_(-6.5F, -0.5F, -0.5F, 13.0F, 1.0F, 1.0F)
                .m_171514_(0, 0).m_171481_(-2.5F, -2.0F, -30.0F, 5.0F, 3.0F, 54.0F)
                .m_171514_(0, 57).m_171481_(2.0F, -3.0F, -22.0F, 1.0F, 1.0F, 46.0F)
                .m_171514_(100, 199).m_171481_(-5.0F, -5.0F, 21.0F, 10.0F, 7.0F, 4.0F)
                .m_171514_(0, 210).m_171481_(5.0F, -6.0F, 20.5F, 3.0F, 9.0F, 4.0F)
                .m_171514_(70, 199).m_171481_(-5.0F, -2.5F, -30.5F, 10.0F, 4.0F, 5.0F)
                .m_171514_(106, 210).m_171481_(5.0F, -4.0F, -30.0F, 2.0F, 7.0F, 4.0F)
                .m_171514_(0, 104).m_171481_(-3.0F, -3.0F, -22.0F, 1.0F, 1.0F, 46.0F)
                .m_171514_(14, 210).m_171481_(-8.0F, -6.0F, 20.5F, 3.0F, 9.0F, 4.0F)
                .m_171514_(78, 216).m_171481_(-7.0F, -4.0F, -30.0F, 2.0F, 7.0F, 4.0F),
                PartPose.m_171419_(0.0F, -8.0F, 0.0F));
        // limb_l and limb_r are mirror images, with pivots at x=8 and x=-8 at the same z and yaws
        // of +0.38397244 and -0.38397244 radians (22 degrees); each limb's boxes extend outward
        // from its pivot.
        cradle.m_171599_("limb_l", CubeListBuilder.m_171558_()
                .m_171514_(70, 182).m_171481_(0.0F, -1.0F, -1.0F, 18.0F, 2.0F, 2.0F)
                .m_171514_(28, 217).m_171481_(16.0F, -1.5F, -1.5F, 3.0F, 3.0F, 3.0F),
                PartPose.m_171423_(8.0F, -3.0F, 22.5F, 0.0F, 0.38397244F, 0.0F));
        cradle.m_171599_("limb_r", CubeListBuilder.m_171558_()
                .m_171514_(70, 186).m_171481_(-18.0F, -1.0F, -1.0F, 18.0F, 2.0F, 2.0F)
                .m_171514_(106, 221).m_171481_(-19.0F, -1.5F, -1.5F, 3.0F, 3.0F, 3.0F),
                PartPose.m_171423_(-8.0F, -3.0F, 22.5F, 0.0F, -0.38397244F, 0.0F));
        // The two strings mirror each other: each box runs along local x from its pivot toward the
        // centre (-24..0 on the left, 0..24 on the right), and the yaws are opposite.
        cradle.m_171599_("string_l", CubeListBuilder.m_171558_()
                .m_171514_(72, 151).m_171481_(-24.0F, -0.5F, -0.5F, 24.0F, 1.0F, 1.0F),
                PartPose.m_171423_(24.68931F, -3.0F, 15.757081F, 0.0F, -0.87820894F, 0.0F));
        cradle.m_171599_("string_r", CubeListBuilder.m_171558_()
                .m_171514_(72, 153).m_171481_(0.0F, -0.5F, -0.5F, 24.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-24.68931F, -3.0F, 15.757081F, 0.0F, 0.87820894F, 0.0F));
        // Except for the vertical fin, these boxes match SiegeBoltModel's bolt at the same
        // coordinates, taken from this sheet's own texture offsets; the pivot at z=30 shifts the
        // shaft from z -39..-6 to -9..24 in cradle space.
        cradle.m_171599_("loaded0", CubeListBuilder.m_171558_()
                .m_171514_(0, 173).m_171481_(-1.0F, -1.0F, -39.0F, 2.0F, 2.0F, 33.0F)
                .m_171514_(118, 210).m_171481_(-1.5F, -1.5F, -10.0F, 3.0F, 3.0F, 2.0F)
                .m_171514_(78, 208).m_171481_(-3.0F, -3.0F, -6.0F, 6.0F, 6.0F, 2.0F)
                .m_171514_(28, 210).m_171481_(-2.0F, -2.0F, -4.0F, 4.0F, 4.0F, 3.0F)
                .m_171514_(118, 215).m_171481_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 3.0F)
                .m_171514_(70, 190).m_171481_(-4.0F, -0.5F, -39.5F, 8.0F, 1.0F, 8.0F),
                PartPose.m_171419_(0.0F, -3.0F, 30.0F));
        cradle.m_171599_("grips", CubeListBuilder.m_171558_()
                .m_171514_(28, 208).m_171481_(-6.0F, -1.0F, -32.0F, 12.0F, 1.0F, 1.0F)
                .m_171514_(118, 220).m_171481_(4.0F, -1.5F, -32.5F, 3.0F, 2.0F, 2.0F)
                .m_171514_(40, 222).m_171481_(-7.0F, -1.5F, -32.5F, 3.0F, 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // The 128x256 sheet must hold every UV region above; for example, base's 18x4x18 slab at
        // (0,151) takes 72 columns and 22 rows, ending at row 173.
        return LayerDefinition.m_171565_(mesh, 128, 256);
    }
}
