/*
 * Builds the battery bank's cube geometry and binds its parts. createBodyLayer defines a one-pixel
 * base slab, a body of five cells with terminals, two top rails and a front plate, and five thin
 * bars stacked up that plate's face. The constructor then finds each part by name, walking the
 * same base → body nesting.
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

public class BatteryBankModel extends RiggedModel {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("alvidor", "battery_bank"), "main");

    public static final ResourceLocation TEXTURE = new ResourceLocation("alvidor", "textures/block/battery_bank.png");

    public final ModelPart base, body;
    public final ModelPart bar0, bar1, bar2, bar3, bar4;

    public BatteryBankModel(ModelPart root) {
        super(root);
        // Each put names the part and its parent; those names and the getChild chains must match
        // the hierarchy built in createBodyLayer, so renaming a part there means changing it here
        // too.
        base = put("base", root.m_171324_("base"), null);
        body = put("body", root.m_171324_("base").m_171324_("body"), "base");
        bar0 = put("bar0", root.m_171324_("base").m_171324_("body").m_171324_("bar0"), "body");
        bar1 = put("bar1", root.m_171324_("base").m_171324_("body").m_171324_("bar1"), "body");
        bar2 = put("bar2", root.m_171324_("base").m_171324_("body").m_171324_("bar2"), "body");
        bar3 = put("bar3", root.m_171324_("base").m_171324_("body").m_171324_("bar3"), "body");
        bar4 = put("bar4", root.m_171324_("base").m_171324_("body").m_171324_("bar4"), "body");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // A y pivot of 24 puts the slab's top face at the model floor; the cube spans x −7..7 and
        // z −7..23.
        PartDefinition base = root.m_171599_("base", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-7.0F, -1.0F, -7.0F, 14.0F, 1.0F, 30.0F),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        // The body pivot (0, −1, 8) rests it on the slab, so cells at local z −14..14 land at z
        // −6..22, inside the base. The five 12×12×4 cells sit 6 apart with 2-pixel gaps, each with
        // a 2×1×2 terminal on top. A 12×12×4 box takes 2·(4+12) = 32 by 16 texels, which gives the
        // u steps 0, 32, 64, 96 on row 59.
        PartDefinition body = base.m_171599_("body", CubeListBuilder.m_171558_()
                        .m_171514_(0, 59).m_171481_(-6.0F, -12.0F, -14.0F, 12.0F, 12.0F, 4.0F)
                        .m_171514_(96, 75).m_171481_(2.0F, -13.0F, -13.0F, 2.0F, 1.0F, 2.0F)
                        .m_171514_(32, 59).m_171481_(-6.0F, -12.0F, -8.0F, 12.0F, 12.0F, 4.0F)
                        .m_171514_(104, 75).m_171481_(2.0F, -13.0F, -7.0F, 2.0F, 1.0F, 2.0F)
                        .m_171514_(64, 59).m_171481_(-6.0F, -12.0F, -2.0F, 12.0F, 12.0F, 4.0F)
                        .m_171514_(112, 75).m_171481_(2.0F, -13.0F, -1.0F, 2.0F, 1.0F, 2.0F)
                        .m_171514_(96, 59).m_171481_(-6.0F, -12.0F, 4.0F, 12.0F, 12.0F, 4.0F)
                        .m_171514_(120, 75).m_171481_(2.0F, -13.0F, 5.0F, 2.0F, 1.0F, 2.0F)
                        .m_171514_(0, 75).m_171481_(-6.0F, -12.0F, 10.0F, 12.0F, 12.0F, 4.0F)
                        .m_171514_(46, 77).m_171481_(2.0F, -13.0F, 11.0F, 2.0F, 1.0F, 2.0F)
                        .m_171514_(0, 31).m_171481_(2.5F, -14.0F, -14.0F, 1.0F, 1.0F, 27.0F)
                        .m_171514_(56, 31).m_171481_(-3.0F, -13.0F, -13.0F, 1.0F, 1.0F, 27.0F)
                        .m_171514_(32, 75).m_171481_(-3.0F, -12.0F, 14.0F, 6.0F, 11.0F, 1.0F),
                PartPose.m_171419_(0.0F, -1.0F, 8.0F));

        // The bars are separate child parts, unlike the cells merged into body's cube list. Each
        // 4×1×1 bar straddles the plate's front face at z 15 (14.5..15.5) and sits 2 pixels above
        // the last, from y −3..−2 for bar0 up to −11..−10 for bar4. All five stay within the
        // plate's −12..−1 height.
        body.m_171599_("bar0", CubeListBuilder.m_171558_()
                        .m_171514_(46, 75).m_171481_(-2.0F, -1.0F, -0.5F, 4.0F, 1.0F, 1.0F),
                PartPose.m_171419_(0.0F, -2.0F, 15.0F));

        body.m_171599_("bar1", CubeListBuilder.m_171558_()
                        .m_171514_(56, 75).m_171481_(-2.0F, -1.0F, -0.5F, 4.0F, 1.0F, 1.0F),
                PartPose.m_171419_(0.0F, -4.0F, 15.0F));

        body.m_171599_("bar2", CubeListBuilder.m_171558_()
                        .m_171514_(66, 75).m_171481_(-2.0F, -1.0F, -0.5F, 4.0F, 1.0F, 1.0F),
                PartPose.m_171419_(0.0F, -6.0F, 15.0F));

        body.m_171599_("bar3", CubeListBuilder.m_171558_()
                        .m_171514_(76, 75).m_171481_(-2.0F, -1.0F, -0.5F, 4.0F, 1.0F, 1.0F),
                PartPose.m_171419_(0.0F, -8.0F, 15.0F));

        body.m_171599_("bar4", CubeListBuilder.m_171558_()
                        .m_171514_(86, 75).m_171481_(-2.0F, -1.0F, -0.5F, 4.0F, 1.0F, 1.0F),
                PartPose.m_171419_(0.0F, -10.0F, 15.0F));

        // Every UV above fits this 128×128 sheet. For example, the bars take 10 texels each at u
        // 46..96 on row 75, just right of the 6×11×1 plate's 14 texels at u 32.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }
}
