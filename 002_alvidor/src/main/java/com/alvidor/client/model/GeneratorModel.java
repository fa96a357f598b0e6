/*
 * Describes a large generator as a named part tree and binds fields to it. createBodyLayer builds
 * base at the root, shake under base, and spin_z, tier3, tier4, led_a and led_b under shake. The
 * constructor fetches those parts from its root by the same name chains and registers each through
 * put with its parent's name, parents first. tier3 and tier4 are then passed to optional.
 */
package com.alvidor.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.ResourceLocation;

/** Large generator. */
public class GeneratorModel extends RiggedModel {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("alvidor", "generator"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/block/generator.png");

    public final ModelPart base;
    public final ModelPart shake;
    public final ModelPart spin_z;
    public final ModelPart tier3;
    public final ModelPart tier4;
    public final ModelPart led_a;
    public final ModelPart led_b;

    public GeneratorModel(ModelPart root) {
        super(root);
        // base is the only part put with a null parent name.
        this.base = put("base", root.m_171324_("base"), null);
        this.shake = put("shake", root.m_171324_("base").m_171324_("shake"), "base");
        // Each name chain repeats the nesting built in createBodyLayer, so renaming or moving a
        // part there means changing every chain that passes through it here.
        this.spin_z = put("spin_z", root.m_171324_("base").m_171324_("shake").m_171324_("spin_z"), "shake");
        this.tier3 = put("tier3", root.m_171324_("base").m_171324_("shake").m_171324_("tier3"), "shake");
        this.tier4 = put("tier4", root.m_171324_("base").m_171324_("shake").m_171324_("tier4"), "shake");
        this.led_a = put("led_a", root.m_171324_("base").m_171324_("shake").m_171324_("led_a"), "shake");
        this.led_b = put("led_b", root.m_171324_("base").m_171324_("shake").m_171324_("led_b"), "shake");
        optional("tier3","tier4");
    }

    /**
     * Each m_171599_ call is made on the variable returned for the intended parent, and that
     * receiver is what fixes the shape of the tree.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        var r = mesh.m_171576_();
        var base = r.m_171599_("base", CubeListBuilder.m_171558_()
            .m_171514_(0, 0).m_171481_(5.0F, -2.0F, -7.0F, 2.0F, 2.0F, 30.0F)
            .m_171514_(26, 143).m_171481_(-5.0F, -1.0F, -6.0F, 10.0F, 1.0F, 2.0F)
            .m_171514_(0, 145).m_171481_(-5.0F, -1.0F, 18.0F, 10.0F, 1.0F, 2.0F)
            .m_171514_(0, 32).m_171481_(-7.0F, -2.0F, -7.0F, 2.0F, 2.0F, 30.0F), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        // shake is kept in a variable because the five remaining parts are added to it; its pose
        // values are (0, -2, 8), against base's (0, 24, 0).
        var shake = base.m_171599_("shake", CubeListBuilder.m_171558_()
            .m_171514_(0, 64).m_171481_(-5.0F, -9.0F, -11.0F, 10.0F, 9.0F, 21.0F)
            .m_171514_(0, 94).m_171481_(-4.0F, 0.0F, -10.0F, 8.0F, 1.0F, 19.0F)
            .m_171514_(0, 114).m_171481_(-6.0F, -6.0F, -8.0F, 1.0F, 2.0F, 16.0F)
            .m_171514_(56, 143).m_171481_(-7.0F, -16.0F, 5.0F, 2.0F, 10.0F, 2.0F)
            .m_171514_(32, 150).m_171481_(-7.5F, -17.0F, 4.5F, 3.0F, 1.0F, 3.0F)
            .m_171514_(34, 114).m_171481_(-6.0F, -10.0F, 10.0F, 12.0F, 10.0F, 2.0F)
            .m_171514_(16, 154).m_171481_(-0.5F, -5.5F, -13.0F, 1.0F, 1.0F, 2.0F)
            .m_171514_(24, 146).m_171481_(-3.0F, -11.0F, -8.0F, 6.0F, 2.0F, 2.0F)
            .m_171514_(40, 146).m_171481_(-3.0F, -11.0F, -4.0F, 6.0F, 2.0F, 2.0F)
            .m_171514_(0, 148).m_171481_(-3.0F, -11.0F, 0.0F, 6.0F, 2.0F, 2.0F)
            .m_171514_(16, 150).m_171481_(-3.0F, -11.0F, 4.0F, 6.0F, 2.0F, 2.0F), PartPose.m_171419_(0.0F, -2.0F, 8.0F));
        shake.m_171599_("spin_z", CubeListBuilder.m_171558_()
            .m_171514_(0, 132).m_171481_(-6.0F, -6.0F, -0.5F, 12.0F, 12.0F, 1.0F), PartPose.m_171419_(0.0F, -5.0F, -13.5F));
        // tier3 and tier4 pass zeros for all three pose values, unlike spin_z with (0, -5, -13.5)
        // and the LEDs.
        shake.m_171599_("tier3", CubeListBuilder.m_171558_()
            .m_171514_(34, 126).m_171481_(5.0F, -7.0F, -4.0F, 3.0F, 7.0F, 10.0F)
            .m_171514_(8, 152).m_171481_(5.5F, -8.0F, 0.0F, 2.0F, 1.0F, 2.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        shake.m_171599_("tier4", CubeListBuilder.m_171558_()
            .m_171514_(0, 152).m_171481_(-7.0F, -14.0F, -5.0F, 2.0F, 8.0F, 2.0F)
            .m_171514_(44, 150).m_171481_(-7.5F, -15.0F, -5.5F, 3.0F, 1.0F, 3.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // led_a and led_b have the same cube values and differ only in the first m_171514_
        // argument (22 versus 26) and the last pose value (2 versus 4).
        shake.m_171599_("led_a", CubeListBuilder.m_171558_()
            .m_171514_(22, 154).m_171481_(0.5F, -1.0F, 0.0F, 1.0F, 1.0F, 1.0F), PartPose.m_171419_(-6.0F, -7.0F, 2.0F));
        shake.m_171599_("led_b", CubeListBuilder.m_171558_()
            .m_171514_(26, 154).m_171481_(0.5F, -1.0F, 0.0F, 1.0F, 1.0F, 1.0F), PartPose.m_171419_(-6.0F, -7.0F, 4.0F));
        // Passed with 64 and 256; the second m_171514_ values above reach 154.
        return LayerDefinition.m_171565_(mesh, 64, 256);
    }
}
