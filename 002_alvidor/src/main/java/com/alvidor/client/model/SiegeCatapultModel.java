/*
 * Builds the siege catapult as a single chain, base → head → arm → loaded0, defining the mesh in
 * createBodyLayer and fetching the same parts by name from a baked root in the constructor. Each
 * part is registered under its parent's name, so renderPart on loaded0 applies the base, head and
 * arm transforms in that order, and the stone follows any rotation set on the arm. optional is
 * never called, so showVariant leaves loaded0's visibility unchanged.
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
 * Siege catapult block model; the loaded stone is the {@code loaded0} part
 * on the throwing arm.
 */
public class SiegeCatapultModel extends RiggedModel {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("alvidor", "siege_catapult"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/block/siege_catapult.png");

    public final ModelPart base;
    public final ModelPart head;
    public final ModelPart arm;
    public final ModelPart loaded0;

    public SiegeCatapultModel(ModelPart root) {
        super(root);
        // The lookup paths and parent names must mirror createBodyLayer's nesting; if they did
        // not, renderPart would apply the wrong ancestor transforms.
        this.base = put("base", root.m_171324_("base"), null);
        this.head = put("head", root.m_171324_("base").m_171324_("head"), "base");
        this.arm = put("arm", root.m_171324_("base").m_171324_("head").m_171324_("arm"), "head");
        this.loaded0 = put("loaded0", root.m_171324_("base").m_171324_("head").m_171324_("arm").m_171324_("loaded0"), "arm");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Frame pieces come in pairs mirrored across x=0, such as the 4x4x40 side beams at x
        // 16..20 and -20..-16 and the 3x9x9 blocks at x 20..23 and -23..-20.
        PartDefinition base = root.m_171599_("base", CubeListBuilder.m_171558_()
                .m_171514_(0, 30).m_171481_(16.0F, -5.0F, -20.0F, 4.0F, 4.0F, 40.0F)
                .m_171514_(0, 147).m_171481_(-16.0F, -5.0F, -20.0F, 32.0F, 3.0F, 3.0F)
                .m_171514_(0, 153).m_171481_(-16.0F, -5.0F, 17.0F, 32.0F, 3.0F, 3.0F)
                .m_171514_(104, 176).m_171481_(20.0F, -9.0F, -17.0F, 3.0F, 9.0F, 9.0F)
                .m_171514_(0, 181).m_171481_(20.0F, -9.0F, 8.0F, 3.0F, 9.0F, 9.0F)
                .m_171514_(84, 203).m_171481_(23.0F, -5.5F, -13.5F, 1.0F, 2.0F, 2.0F)
                .m_171514_(68, 207).m_171481_(23.0F, -5.5F, 11.5F, 1.0F, 2.0F, 2.0F)
                .m_171514_(0, 139).m_171481_(-16.0F, -4.0F, -3.0F, 32.0F, 2.0F, 6.0F)
                .m_171514_(0, 118).m_171481_(-10.0F, -5.0F, -10.0F, 20.0F, 1.0F, 20.0F)
                .m_171514_(0, 74).m_171481_(-20.0F, -5.0F, -20.0F, 4.0F, 4.0F, 40.0F)
                .m_171514_(24, 185).m_171481_(-23.0F, -9.0F, -17.0F, 3.0F, 9.0F, 9.0F)
                .m_171514_(48, 185).m_171481_(-23.0F, -9.0F, 8.0F, 3.0F, 9.0F, 9.0F)
                .m_171514_(74, 207).m_171481_(-24.0F, -5.5F, -13.5F, 1.0F, 2.0F, 2.0F)
                .m_171514_(80, 207).m_171481_(-24.0F, -5.5F, 11.5F, 1.0F, 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        // The 28x2x28 platform at (0,0) uses 2*(28+28)=112 by 30 texels, so base's first beam
        // region starts at row 30; each 4x4x40 beam then takes 44 rows, giving rows 74 and 118 for
        // the next two regions.
        PartDefinition head = base.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-14.0F, -2.0F, -14.0F, 28.0F, 2.0F, 28.0F)
                .m_171514_(92, 194).m_171481_(10.0F, -25.0F, -2.0F, 3.0F, 23.0F, 5.0F)
                .m_171514_(0, 159).m_171481_(-13.0F, -25.0F, 6.0F, 26.0F, 3.0F, 3.0F)
                .m_171514_(72, 188).m_171481_(-5.0F, -25.5F, 4.0F, 10.0F, 4.0F, 2.0F)
                .m_171514_(32, 203).m_171481_(10.0F, -22.0F, 6.0F, 3.0F, 20.0F, 3.0F)
                .m_171514_(0, 165).m_171481_(-10.0F, -9.0F, -1.0F, 20.0F, 4.0F, 4.0F)
                .m_171514_(0, 173).m_171481_(-8.0F, -6.0F, -15.0F, 16.0F, 4.0F, 4.0F)
                .m_171514_(0, 199).m_171481_(8.0F, -7.0F, -16.0F, 2.0F, 6.0F, 6.0F)
                .m_171514_(68, 203).m_171481_(10.0F, -5.0F, -14.0F, 2.0F, 2.0F, 2.0F)
                .m_171514_(108, 194).m_171481_(-13.0F, -25.0F, -2.0F, 3.0F, 23.0F, 5.0F)
                .m_171514_(44, 203).m_171481_(-13.0F, -22.0F, 6.0F, 3.0F, 20.0F, 3.0F)
                .m_171514_(16, 203).m_171481_(-10.0F, -7.0F, -16.0F, 2.0F, 6.0F, 6.0F)
                .m_171514_(76, 203).m_171481_(-12.0F, -5.0F, -14.0F, 2.0F, 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -5.0F, 0.0F));
        // The arm's pivot sits at head offset (0,-7,1), which is 24-5-7=12 in model y, and its
        // beam runs toward negative z to the 8x5x7 cup at z -32..-25.
        PartDefinition arm = head.m_171599_("arm", CubeListBuilder.m_171558_()
                .m_171514_(70, 147).m_171481_(-1.5F, -1.5F, -25.0F, 3.0F, 3.0F, 26.0F)
                .m_171514_(56, 203).m_171481_(-2.0F, -2.0F, -11.0F, 4.0F, 4.0F, 2.0F)
                .m_171514_(74, 176).m_171481_(-4.0F, -2.0F, -32.0F, 8.0F, 5.0F, 7.0F)
                .m_171514_(40, 176).m_171481_(-4.5F, -3.0F, -32.5F, 9.0F, 1.0F, 8.0F),
                PartPose.m_171419_(0.0F, -7.0F, 1.0F));
        // A zero offset puts the stone's pivot at the arm's, so it moves with the arm; its 5x4x5
        // box at z -31..-26 lies within the cup's z range.
        arm.m_171599_("loaded0", CubeListBuilder.m_171558_()
                .m_171514_(72, 194).m_171481_(-2.5F, -5.0F, -31.0F, 5.0F, 4.0F, 5.0F),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // The 128x256 sheet must hold every region above; the widest, head's platform, reaches
        // column 112.
        return LayerDefinition.m_171565_(mesh, 128, 256);
    }
}
