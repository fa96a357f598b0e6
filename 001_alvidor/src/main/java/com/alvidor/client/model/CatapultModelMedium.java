/*
 * Builds and poses the client-side model of the medium catapult. createLayer lays out a static
 * base under the root and an "arm" part, with "xmark" and "arm_r" nested in the arm. The
 * constructor keeps the root and looks up arm and xmark by name. setArmAngle sets the arm's x
 * rotation, and setSledPush slides xmark along z back from XMARK_FRONT_Z. The render override
 * draws everything from the root, and the empty per-entity hook leaves the pose as the setters set
 * it.
 */
package com.alvidor.client.model;

import com.alvidor.entity.siege.CatapultEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Implements CatapultArmedModel through setArmAngle and setSledPush. arm_r has no field, so it
 * only moves with the arm.
 */
public class CatapultModelMedium extends EntityModel<CatapultEntity> implements CatapultArmedModel {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("alvidor", "catapult_medium"), "main");

    /** Rest z of the sling xmark. */
    public static final float XMARK_FRONT_Z = 42.64F;
    /** Forward sled travel in model units. */
    public static final float FORWARD_PUSH = 332.8F;

    private final ModelPart root;
    private final ModelPart arm;
    private final ModelPart xmark;

    /**
     * The names "arm" and "xmark" must match createLayer. xmark is looked up under arm because it
     * is built as the arm's child.
     */
    public CatapultModelMedium(ModelPart root) {
        this.root = root;
        this.arm = root.m_171324_("arm");
        this.xmark = arm.m_171324_("xmark");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.m_171576_();

        // The static base is laid out in mirrored pairs across x = 0. blk_0 and blk_4 are
        // 8.32-unit cubes at x -16.64..-8.32 and 8.32..16.64. blk_23 and blk_2 are the 66.56-long
        // rails at x -8.32..-4.16 and 4.16..8.32. The pairs blk_24/blk_5 and blk_25/blk_22 are
        // cross pieces that meet at x = 0.
        r.m_171599_("blk_0", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-16.64F, 15.68F, -48.36F, 8.32F, 8.32F, 8.32F),
                PartPose.f_171404_);

        // blk_1 and blk_3 are posed at x -9.36 and 9.36 with the same 0.3927 x tilt. Their boxes
        // are offset inward, to x -7.28..-5.2 and 5.2..7.28, so the pair stays mirrored.
        r.m_171599_("blk_1", CubeListBuilder.m_171558_()
                .m_171514_(33, 0).m_171481_(2.08F, -4.16F, 0.0F, 2.08F, 4.16F, 49.92F),
                PartPose.m_171423_(-9.36F, 21.92F, -42.12F, 0.3927F, 0.0F, 0.0F));

        r.m_171599_("blk_2", CubeListBuilder.m_171558_()
                .m_171514_(137, 0).m_171481_(4.16F, 17.76F, -42.12F, 4.16F, 4.16F, 66.56F),
                PartPose.f_171404_);

        r.m_171599_("blk_3", CubeListBuilder.m_171558_()
                .m_171514_(278, 0).m_171481_(-4.16F, -4.16F, 0.0F, 2.08F, 4.16F, 49.92F),
                PartPose.m_171423_(9.36F, 21.92F, -42.12F, 0.3927F, 0.0F, 0.0F));

        r.m_171599_("blk_4", CubeListBuilder.m_171558_()
                .m_171514_(382, 0).m_171481_(8.32F, 15.68F, -48.36F, 8.32F, 8.32F, 8.32F),
                PartPose.f_171404_);

        r.m_171599_("blk_5", CubeListBuilder.m_171558_()
                .m_171514_(415, 0).m_171481_(0.0F, 17.76F, -46.28F, 20.8F, 4.16F, 4.16F),
                PartPose.f_171404_);

        r.m_171599_("blk_22", CubeListBuilder.m_171558_()
                .m_171514_(465, 0).m_171481_(0.0F, 16.72F, 22.36F, 12.48F, 6.24F, 3.12F),
                PartPose.f_171404_);

        r.m_171599_("blk_23", CubeListBuilder.m_171558_()
                .m_171514_(0, 71).m_171481_(-8.32F, 17.76F, -42.12F, 4.16F, 4.16F, 66.56F),
                PartPose.f_171404_);

        r.m_171599_("blk_24", CubeListBuilder.m_171558_()
                .m_171514_(141, 71).m_171481_(-20.8F, 17.76F, -46.28F, 20.8F, 4.16F, 4.16F),
                PartPose.f_171404_);

        r.m_171599_("blk_25", CubeListBuilder.m_171558_()
                .m_171514_(191, 71).m_171481_(-12.48F, 16.72F, 22.36F, 12.48F, 6.24F, 3.12F),
                PartPose.f_171404_);

        // Swing arm pivot; rotated about x by setArmAngle.
        PartDefinition arm = r.m_171599_("arm", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(9.36F, -5.328F, -2.6F));

        // Arm boxes are relative to the arm pivot at (9.36, -5.328, -2.6). arm_6, posed at x 0,
        // and arm_9, posed at x -18.72, tilt by +0.3927 and -0.3927 about z. They mirror each
        // other about x = -9.36, which is x = 0 in root space.
        arm.m_171599_("arm_6", CubeListBuilder.m_171558_()
                .m_171514_(222, 71).m_171481_(-2.08F, 2.912F, -46.8F, 2.08F, 1.248F, 99.84F),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.3927F));

        // arm_7 and arm_8 are the 101.92-long beams from z -47.84 to 54.08. They also mirror about
        // x = -9.36, spanning -8.32..-4.16 and -14.56..-10.4.
        arm.m_171599_("arm_7", CubeListBuilder.m_171558_()
                .m_171514_(0, 172).m_171481_(-8.32F, 5.2F, -47.84F, 4.16F, 2.08F, 101.92F),
                PartPose.f_171404_);

        arm.m_171599_("arm_8", CubeListBuilder.m_171558_()
                .m_171514_(212, 172).m_171481_(-14.56F, 5.2F, -47.84F, 4.16F, 2.08F, 101.92F),
                PartPose.f_171404_);

        arm.m_171599_("arm_9", CubeListBuilder.m_171558_()
                .m_171514_(0, 276).m_171481_(0.0F, 2.912F, -46.8F, 2.08F, 1.248F, 99.84F),
                PartPose.m_171423_(-18.72F, 0.0F, 0.0F, 0.0F, 0.0F, -0.3927F));

        arm.m_171599_("arm_10", CubeListBuilder.m_171558_()
                .m_171514_(204, 276).m_171481_(-17.68F, -2.08F, -47.84F, 2.08F, 8.32F, 1.04F),
                PartPose.f_171404_);

        arm.m_171599_("arm_11", CubeListBuilder.m_171558_()
                .m_171514_(210, 276).m_171481_(8.32F, -5.2F, 5.2F, 8.32F, 2.08F, 3.12F),
                PartPose.m_171423_(-26.0F, 6.24F, -54.08F, 0.0F, 0.0F, 0.3927F));

        arm.m_171599_("arm_12", CubeListBuilder.m_171558_()
                .m_171514_(233, 276).m_171481_(-13.52F, 6.24F, -49.92F, 4.16F, 3.328F, 3.12F),
                PartPose.f_171404_);

        arm.m_171599_("arm_13", CubeListBuilder.m_171558_()
                .m_171514_(248, 276).m_171481_(-9.36F, 6.24F, -49.92F, 4.16F, 3.328F, 3.12F),
                PartPose.f_171404_);

        arm.m_171599_("arm_14", CubeListBuilder.m_171558_()
                .m_171514_(263, 276).m_171481_(-16.64F, -5.2F, 5.2F, 8.32F, 2.08F, 3.12F),
                PartPose.m_171423_(7.28F, 6.24F, -54.08F, 0.0F, 0.0F, -0.3927F));

        arm.m_171599_("arm_15", CubeListBuilder.m_171558_()
                .m_171514_(286, 276).m_171481_(-3.12F, -2.08F, -47.84F, 2.08F, 8.32F, 1.04F),
                PartPose.f_171404_);

        arm.m_171599_("arm_16", CubeListBuilder.m_171558_()
                .m_171514_(292, 276).m_171481_(-9.36F, 1.04F, 52.0F, 8.32F, 6.24F, 3.12F),
                PartPose.f_171404_);

        arm.m_171599_("arm_17", CubeListBuilder.m_171558_()
                .m_171514_(315, 276).m_171481_(-17.68F, 1.04F, 52.0F, 8.32F, 6.24F, 3.12F),
                PartPose.f_171404_);

        // xmark rests at z = XMARK_FRONT_Z; setSledPush moves it along z.
        PartDefinition xmark = arm.m_171599_("xmark", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(7.28F, 4.16F, 42.64F));

        // xmark boxes are relative to xmark's own pivot, so moving that pivot with setSledPush
        // carries both boxes together and leaves the arm's other parts in place.
        xmark.m_171599_("xmark_18", CubeListBuilder.m_171558_()
                .m_171514_(338, 276).m_171481_(-16.64F, -5.2F, 5.2F, 4.16F, 6.24F, 3.12F),
                PartPose.f_171404_);

        xmark.m_171599_("xmark_19", CubeListBuilder.m_171558_()
                .m_171514_(353, 276).m_171481_(-20.8F, -5.2F, 5.2F, 4.16F, 6.24F, 3.12F),
                PartPose.f_171404_);

        PartDefinition armR = arm.m_171599_("arm_r", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-17.68F, 8.528F, 0.0F));

        // arm_r's boxes are given relative to its pivot at (-17.68, 8.528, 0.0) and are never
        // moved by any setter.
        armR.m_171599_("armr_20", CubeListBuilder.m_171558_()
                .m_171514_(368, 276).m_171481_(0.0F, -2.08F, 2.08F, 8.32F, 2.08F, 2.08F),
                PartPose.f_171404_);

        armR.m_171599_("armr_21", CubeListBuilder.m_171558_()
                .m_171514_(389, 276).m_171481_(8.32F, -2.08F, 2.08F, 8.32F, 2.08F, 2.08F),
                PartPose.f_171404_);

        return LayerDefinition.m_171565_(mesh, 512, 377);
    }

    @Override
    public void setArmAngle(float radians) {
        // Sets the absolute x rotation of the arm. xmark and arm_r are nested under the arm, so
        // they turn with it, and the xmark push is applied along z in the arm's rotated frame.
        arm.f_104203_ = radians;
    }

    /**
     * Sets z rather than adding to it: z = XMARK_FRONT_Z - modelUnitsZ. For example, 0 returns
     * xmark to rest at 42.64, 10 gives 32.64, and FORWARD_PUSH gives -290.16. A negative value
     * moves xmark past rest the other way, since nothing limits the input.
     */
    @Override
    public void setSledPush(float modelUnitsZ) {
        // Pushing decreases the xmark's z from its rest position.
        xmark.f_104202_ = XMARK_FRONT_Z - modelUnitsZ;
    }

    /**
     * No animation is derived from entity or tick values. The arm angle and xmark offset stay as
     * setArmAngle and setSledPush last left them.
     */
    @Override
    public void m_6973_(CatapultEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // arm angle driven externally via setArmAngle; no timed swing here.
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer vertex, int packedLight,
                               int packedOverlay, float r, float g, float b, float alpha) {
        // Passes every argument to the root. arm, xmark and arm_r are drawn as part of that tree
        // in their current pose.
        root.m_104306_(pose, vertex, packedLight, packedOverlay, r, g, b, alpha);
    }
}
