/*
 * Describes a small generator in the same way as the large one. createBodyLayer builds base, then
 * shake under base, then spin_x, led_a and led_b under shake. The constructor fetches those parts
 * by the same name chains and registers them through put, parents first. No part is passed to
 * optional here.
 */
package com.alvidor.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.ResourceLocation;

/** Small generator. */
public class GeneratorSmallModel extends RiggedModel {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("alvidor", "generator_small"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/block/generator_small.png");

    public final ModelPart base;
    public final ModelPart shake;
    public final ModelPart spin_x;
    public final ModelPart led_a;
    public final ModelPart led_b;

    public GeneratorSmallModel(ModelPart root) {
        super(root);
        this.base = put("base", root.m_171324_("base"), null);
        this.shake = put("shake", root.m_171324_("base").m_171324_("shake"), "base");
        // spin_x, like the large model's spin_z, is a single-cube child of shake with its own
        // non-zero pose, (7.5, -4, 1).
        this.spin_x = put("spin_x", root.m_171324_("base").m_171324_("shake").m_171324_("spin_x"), "shake");
        this.led_a = put("led_a", root.m_171324_("base").m_171324_("shake").m_171324_("led_a"), "shake");
        this.led_b = put("led_b", root.m_171324_("base").m_171324_("shake").m_171324_("led_b"), "shake");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        var r = mesh.m_171576_();
        var base = r.m_171599_("base", CubeListBuilder.m_171558_()
            .m_171514_(0, 31).m_171481_(5.0F, -1.0F, -7.0F, 2.0F, 1.0F, 14.0F)
            .m_171514_(0, 0).m_171481_(-5.0F, -1.0F, -6.0F, 10.0F, 1.0F, 12.0F)
            .m_171514_(32, 31).m_171481_(-7.0F, -1.0F, -7.0F, 2.0F, 1.0F, 14.0F), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        // shake's pose here is (0, -1, 0), against (0, -2, 8) in the large generator, while base
        // uses (0, 24, 0) in both.
        var shake = base.m_171599_("shake", CubeListBuilder.m_171558_()
            .m_171514_(0, 13).m_171481_(-5.0F, -8.0F, -5.0F, 10.0F, 8.0F, 10.0F)
            .m_171514_(0, 46).m_171481_(-4.0F, -9.0F, -4.0F, 8.0F, 1.0F, 8.0F)
            .m_171514_(0, 55).m_171481_(-3.0F, -6.0F, -7.0F, 6.0F, 5.0F, 2.0F)
            .m_171514_(24, 55).m_171481_(-1.0F, -7.0F, -7.0F, 2.0F, 1.0F, 2.0F)
            .m_171514_(16, 55).m_171481_(-4.0F, -14.0F, -3.0F, 2.0F, 5.0F, 2.0F)
            .m_171514_(50, 52).m_171481_(-4.5F, -15.0F, -3.5F, 3.0F, 1.0F, 3.0F)
            .m_171514_(50, 46).m_171481_(-3.0F, -7.0F, 5.0F, 6.0F, 5.0F, 1.0F)
            .m_171514_(50, 56).m_171481_(-2.0F, -5.0F, 5.5F, 2.0F, 2.0F, 1.0F)
            .m_171514_(56, 56).m_171481_(5.0F, -4.5F, -0.5F, 2.0F, 1.0F, 1.0F), PartPose.m_171419_(0.0F, -1.0F, 0.0F));
        shake.m_171599_("spin_x", CubeListBuilder.m_171558_()
            .m_171514_(32, 46).m_171481_(-0.5F, -4.0F, -4.0F, 1.0F, 8.0F, 8.0F), PartPose.m_171419_(7.5F, -4.0F, 1.0F));
        // led_a and led_b share the pose (0, -5, 6) and are told apart by the second cube value,
        // -1 for led_a and 1 for led_b, whereas the large generator varies the pose instead.
        shake.m_171599_("led_a", CubeListBuilder.m_171558_()
            .m_171514_(24, 58).m_171481_(1.0F, -1.0F, -0.5F, 1.0F, 1.0F, 1.0F), PartPose.m_171419_(0.0F, -5.0F, 6.0F));
        shake.m_171599_("led_b", CubeListBuilder.m_171558_()
            .m_171514_(28, 58).m_171481_(1.0F, 1.0F, -0.5F, 1.0F, 1.0F, 1.0F), PartPose.m_171419_(0.0F, -5.0F, 6.0F));
        // Both numbers passed with the mesh are 64; the m_171514_ values above stay below that,
        // with the largest being 56 and 58.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
}
