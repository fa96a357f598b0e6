/*
 * A static light post model: a base with a pole, plus three alternative lamp heads, each with its
 * own glass part. The constructor looks up each part by the name used in createBodyLayer and
 * registers it with RiggedModel through put, along with its parent name. It then marks every head
 * and glass part as optional, so only the base is required. The names in the constructor and in
 * createBodyLayer must match.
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
 * Фонарный столб: основание со стойкой и три необязательных варианта верхушки со стеклом.
 */
public class LightPostModel extends RiggedModel {
    /**
     * Layer id alvidor:light_post, with layer name "main".
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("alvidor", "light_post"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/block/light_post.png");

    public final ModelPart base;
    public final ModelPart head1, lamp_glass1, head2, lamp_glass2, head3, lamp_glass3;

    public LightPostModel(ModelPart root) {
    	super(root);
        // Parts are registered in tree order: base with a null parent first, then each head, then
        // its glass.
        this.base = put("base",
                root.m_171324_("base"), null);
        this.head1 = put("head1",
                root.m_171324_("base").m_171324_("head1"), "base");
        this.lamp_glass1 = put("lamp_glass1",
                root.m_171324_("base").m_171324_("head1").m_171324_("lamp_glass1"), "head1");
        this.head2 = put("head2",
                root.m_171324_("base").m_171324_("head2"), "base");
        this.lamp_glass2 = put("lamp_glass2",
                root.m_171324_("base").m_171324_("head2").m_171324_("lamp_glass2"), "head2");
        this.head3 = put("head3",
                root.m_171324_("base").m_171324_("head3"), "base");
        this.lamp_glass3 = put("lamp_glass3",
                root.m_171324_("base").m_171324_("head3").m_171324_("lamp_glass3"), "head3");
        // The base is left out, so it is the only part not listed as optional.
        optional("head1", "lamp_glass1", "head2", "lamp_glass2", "head3", "lamp_glass3");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // Pivot at y 24. The boxes stack without gaps: foot from y -8 to 0, cap from -9 to -8, and
        // the 33-high pole from -42 to -9.
        PartDefinition base = partdefinition.m_171599_("base", CubeListBuilder.m_171558_()
                .m_171514_(34, 0).m_171481_(-3.0F, -8.0F, -3.0F, 6.0F, 8.0F, 6.0F)
                .m_171514_(40, 22).m_171481_(-2.0F, -9.0F, -2.0F, 4.0F, 1.0F, 4.0F)
                .m_171514_(0, 28).m_171481_(-1.0F, -42.0F, -1.0F, 2.0F, 33.0F, 2.0F),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        // Pivoted at -42 relative to base, the top of the pole. The arm spans x -9.5 to -1.5, and
        // the 4x4x4 lamp box hangs at x -10 to -6, y 0 to 4.
        PartDefinition head1 = base.m_171599_("head1", CubeListBuilder.m_171558_()
                .m_171514_(16, 24).m_171481_(-1.5F, -2.0F, -1.5F, 3.0F, 2.0F, 3.0F)
                .m_171514_(24, 14).m_171481_(-9.5F, -1.0F, -0.5F, 8.0F, 1.0F, 1.0F)
                .m_171514_(42, 14).m_171481_(-10.0F, 0.0F, -2.0F, 4.0F, 4.0F, 4.0F),
                PartPose.m_171419_(0.0F, -42.0F, 0.0F));

        // Glass lies at y 4 to 5, just under head1's box and inside its x -10 to -6 footprint.
        head1.m_171599_("lamp_glass1", CubeListBuilder.m_171558_()
                .m_171514_(28, 24).m_171481_(-9.5F, 4.0F, -1.5F, 3.0F, 1.0F, 3.0F),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // Centred variant: an 8x1x8 plate at y -3 to -2 with a 2x2x2 knob above it from -5 to -3.
        PartDefinition head2 = base.m_171599_("head2", CubeListBuilder.m_171558_()
                .m_171514_(0, 2).m_171481_(-4.0F, -3.0F, -4.0F, 8.0F, 1.0F, 8.0F)
                .m_171514_(8, 28).m_171481_(-1.0F, -5.0F, -1.0F, 2.0F, 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -42.0F, 0.0F));

        // A 6x3x6 glass block from y -2 to 1, below the plate.
        head2.m_171599_("lamp_glass2", CubeListBuilder.m_171558_()
                .m_171514_(0, 11).m_171481_(-3.0F, -2.0F, -3.0F, 6.0F, 3.0F, 6.0F),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // Two-sided variant: a 16-wide bar from x -8 to 8, with lamp boxes at both ends (x 6 to 10
        // and -10 to -6).
        PartDefinition head3 = base.m_171599_("head3", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-8.0F, -1.0F, -0.5F, 16.0F, 1.0F, 1.0F)
                .m_171514_(24, 16).m_171481_(6.0F, 0.0F, -2.0F, 4.0F, 4.0F, 4.0F)
                .m_171514_(0, 20).m_171481_(-10.0F, 0.0F, -2.0F, 4.0F, 4.0F, 4.0F),
                PartPose.m_171419_(0.0F, -42.0F, 0.0F));

        // One glass piece under each head3 box at y 4 to 5, matching the two x ranges.
        head3.m_171599_("lamp_glass3", CubeListBuilder.m_171558_()
                .m_171514_(40, 27).m_171481_(6.5F, 4.0F, -1.5F, 3.0F, 1.0F, 3.0F)
                .m_171514_(52, 27).m_171481_(-9.5F, 4.0F, -1.5F, 3.0F, 1.0F, 3.0F),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // The texture is 64x64; each m_171514_ call sets the UV origin for the cube after it.
        return LayerDefinition.m_171565_(meshdefinition, 64, 64);
    }
}
