/*
 * Builds and poses the client-side model of the heavy catapult. createLayer lays out a fixed frame
 * of boxes under the root, then an "arm" part with a "gruz" part nested inside it. The constructor
 * takes the root of that tree and looks up arm and gruz by name. Callers set both parts' x
 * rotation through setArmAngle and setSlingAngle, and the render override draws the whole tree
 * from the root, so gruz follows the arm. The per-entity hook is empty, so the angles stay as the
 * setters last left them.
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
 * Implements CatapultArmedModel through setArmAngle and setSlingAngle only; setSledPush is
 * overridden by the medium model, not here.
 */
public class CatapultModelHeavy extends EntityModel<CatapultEntity> implements CatapultArmedModel {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("alvidor", "catapult_heavy"), "main");

    private final ModelPart root;
    private final ModelPart arm;
    /**
     * Nested under arm, so any x rotation set through setSlingAngle is applied on top of the arm's
     * current rotation.
     */
    private final ModelPart gruz;

    /**
     * Expects the root of the tree built by createLayer. The names "arm" and "gruz" must match the
     * ones used there, and gruz is looked up under arm rather than root to match that nesting;
     * otherwise the lookups cannot find the parts.
     */
    public CatapultModelHeavy(ModelPart root) {
        this.root = root;
        this.arm = root.m_171324_("arm");
        this.gruz = arm.m_171324_("gruz");
    }

    /**
     * Root-level blk_0 to blk_19 form the static frame, laid out as mirrored left and right pairs.
     * For example, blk_8 spans x -17.4 to -15.0 and blk_9 spans 15.0 to 17.4. The arm and gruz
     * come after, each with its own pivot.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.m_171576_();

        r.m_171599_("blk_0", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-16.8F, -9.6F, -16.92F, 1.2F, 33.6F, 2.4F),
                PartPose.f_171404_);

        // blk_1 and blk_5 sit at x -36.6 and 36.6 with z rotations of +0.7854 and -0.7854 radians
        // (about 45 degrees each way), so the two slanted posts mirror each other across x = 0.
        r.m_171599_("blk_1", CubeListBuilder.m_171558_()
                .m_171514_(7, 0).m_171481_(-1.2F, -29.4F, -1.2F, 1.2F, 29.4F, 1.2F),
                PartPose.m_171423_(-36.6F, 24.0F, -15.12F, 0.0F, 0.0F, 0.7854F));

        // blk_2 and blk_6 at the front (z -33.72) tilt by -0.3927 about x, while blk_3 and blk_4
        // at the back (z 2.28) tilt by +0.3927. The braces on each side therefore lean in opposite
        // directions, and flipping one sign breaks the symmetry.
        r.m_171599_("blk_2", CubeListBuilder.m_171558_()
                .m_171514_(12, 0).m_171481_(-1.2F, -37.2F, -1.2F, 1.2F, 37.2F, 2.4F),
                PartPose.m_171423_(-15.6F, 24.0F, -33.72F, -0.3927F, 0.0F, 0.0F));

        r.m_171599_("blk_3", CubeListBuilder.m_171558_()
                .m_171514_(19, 0).m_171481_(-1.2F, -37.2F, -1.2F, 1.2F, 37.2F, 2.4F),
                PartPose.m_171423_(-15.6F, 24.0F, 2.28F, 0.3927F, 0.0F, 0.0F));

        r.m_171599_("blk_4", CubeListBuilder.m_171558_()
                .m_171514_(26, 0).m_171481_(0.0F, -37.2F, -1.2F, 1.2F, 37.2F, 2.4F),
                PartPose.m_171423_(15.6F, 24.0F, 2.28F, 0.3927F, 0.0F, 0.0F));

        r.m_171599_("blk_5", CubeListBuilder.m_171558_()
                .m_171514_(33, 0).m_171481_(0.0F, -29.4F, -1.2F, 1.2F, 29.4F, 1.2F),
                PartPose.m_171423_(36.6F, 24.0F, -15.12F, 0.0F, 0.0F, -0.7854F));

        r.m_171599_("blk_6", CubeListBuilder.m_171558_()
                .m_171514_(38, 0).m_171481_(0.0F, -37.2F, -1.2F, 1.2F, 37.2F, 2.4F),
                PartPose.m_171423_(15.6F, 24.0F, -33.72F, -0.3927F, 0.0F, 0.0F));

        r.m_171599_("blk_7", CubeListBuilder.m_171558_()
                .m_171514_(45, 0).m_171481_(-17.4F, -11.4F, -22.92F, 2.4F, 2.4F, 14.4F),
                PartPose.f_171404_);

        r.m_171599_("blk_8", CubeListBuilder.m_171558_()
                .m_171514_(0, 40).m_171481_(-17.4F, 21.6F, -37.32F, 2.4F, 2.4F, 50.4F),
                PartPose.f_171404_);

        r.m_171599_("blk_9", CubeListBuilder.m_171558_()
                .m_171514_(0, 93).m_171481_(15.0F, 21.6F, -37.32F, 2.4F, 2.4F, 50.4F),
                PartPose.f_171404_);

        r.m_171599_("blk_10", CubeListBuilder.m_171558_()
                .m_171514_(0, 146).m_171481_(15.0F, -11.4F, -22.92F, 2.4F, 2.4F, 14.4F),
                PartPose.f_171404_);

        r.m_171599_("blk_11", CubeListBuilder.m_171558_()
                .m_171514_(34, 146).m_171481_(-18.6F, 21.0F, -39.72F, 18.6F, 3.0F, 3.6F),
                PartPose.f_171404_);

        r.m_171599_("blk_12", CubeListBuilder.m_171558_()
                .m_171514_(0, 163).m_171481_(0.0F, 21.0F, -17.52F, 38.4F, 3.0F, 3.6F),
                PartPose.f_171404_);

        r.m_171599_("blk_13", CubeListBuilder.m_171558_()
                .m_171514_(84, 163).m_171481_(0.0F, 21.0F, 5.28F, 18.6F, 3.0F, 3.6F),
                PartPose.f_171404_);

        r.m_171599_("blk_14", CubeListBuilder.m_171558_()
                .m_171514_(0, 170).m_171481_(0.0F, 21.0F, -39.72F, 18.6F, 3.0F, 3.6F),
                PartPose.f_171404_);

        r.m_171599_("blk_15", CubeListBuilder.m_171558_()
                .m_171514_(44, 170).m_171481_(0.0F, -10.8F, -16.32F, 19.2F, 1.2F, 1.2F),
                PartPose.f_171404_);

        r.m_171599_("blk_16", CubeListBuilder.m_171558_()
                .m_171514_(85, 170).m_171481_(-19.2F, -10.8F, -16.32F, 19.2F, 1.2F, 1.2F),
                PartPose.f_171404_);

        r.m_171599_("blk_17", CubeListBuilder.m_171558_()
                .m_171514_(0, 177).m_171481_(-38.4F, 21.0F, -17.52F, 38.4F, 3.0F, 3.6F),
                PartPose.f_171404_);

        r.m_171599_("blk_18", CubeListBuilder.m_171558_()
                .m_171514_(84, 177).m_171481_(-18.6F, 21.0F, 5.28F, 18.6F, 3.0F, 3.6F),
                PartPose.f_171404_);

        // blk_19 spans x 15.6 to 16.8 and blk_0 spans x -16.8 to -15.6. Both posts reach from y
        // -9.6 to 24.0, and y -9.6 is the height of the arm pivot.
        r.m_171599_("blk_19", CubeListBuilder.m_171558_()
                .m_171514_(0, 184).m_171481_(15.6F, -9.6F, -16.92F, 1.2F, 33.6F, 2.4F),
                PartPose.f_171404_);

        // Swing arm pivot; rotated about x by setArmAngle.
        PartDefinition arm = r.m_171599_("arm", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(19.2F, -9.6F, -19.92F));

        // Arm boxes are relative to the arm pivot at (19.2, -9.6, -19.92). arm_20 spans x -22.2 to
        // -19.2, which is -3.0 to 0.0 in root space, and arm_21 covers 0.0 to 3.0, so the two side
        // plates sit either side of x = 0 as the arm turns.
        arm.m_171599_("arm_20", CubeListBuilder.m_171558_()
                .m_171514_(7, 184).m_171481_(-22.2F, -4.2F, -18.6F, 3.0F, 12.0F, 7.2F),
                PartPose.f_171404_);

        arm.m_171599_("arm_21", CubeListBuilder.m_171558_()
                .m_171514_(27, 184).m_171481_(-19.2F, -4.2F, -18.6F, 3.0F, 12.0F, 7.2F),
                PartPose.f_171404_);

        arm.m_171599_("arm_22", CubeListBuilder.m_171558_()
                .m_171514_(47, 184).m_171481_(-18.6F, -4.2F, -11.4F, 2.4F, 2.4F, 12.0F),
                PartPose.f_171404_);

        arm.m_171599_("arm_23", CubeListBuilder.m_171558_()
                .m_171514_(76, 184).m_171481_(-22.2F, -4.2F, -11.4F, 2.4F, 2.4F, 12.0F),
                PartPose.f_171404_);

        // arm_24 and arm_25 are the 60-unit beams, running from z -11.4 to 48.6 relative to the
        // pivot. arm_26 and arm_27 continue from 48.6 to 55.8, just short of the gruz pivot at z
        // 56.16.
        arm.m_171599_("arm_24", CubeListBuilder.m_171558_()
                .m_171514_(0, 220).m_171481_(-22.2F, -1.8F, -11.4F, 2.4F, 2.4F, 60.0F),
                PartPose.f_171404_);

        arm.m_171599_("arm_25", CubeListBuilder.m_171558_()
                .m_171514_(0, 282).m_171481_(-18.6F, -1.8F, -11.4F, 2.4F, 2.4F, 60.0F),
                PartPose.f_171404_);

        arm.m_171599_("arm_26", CubeListBuilder.m_171558_()
                .m_171514_(0, 344).m_171481_(-21.0F, -0.6F, 48.6F, 1.2F, 1.2F, 7.2F),
                PartPose.f_171404_);

        arm.m_171599_("arm_27", CubeListBuilder.m_171558_()
                .m_171514_(17, 344).m_171481_(-18.6F, -0.6F, 48.6F, 1.2F, 1.2F, 7.2F),
                PartPose.f_171404_);

        // gruz pivots off the arm tip.
        PartDefinition gruz = arm.m_171599_("gruz", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-18.96F, -0.6F, 56.16F));

        // Gruz boxes are relative to its pivot at (-18.96, -0.6, 56.16) inside the arm. gruz_28
        // and gruz_29 extend 8.4 units along y from it, and gruz_32 and gruz_33 start at y 7.92,
        // so setting the sling angle swings them about the pivot end.
        gruz.m_171599_("gruz_28", CubeListBuilder.m_171558_()
                .m_171514_(34, 344).m_171481_(0.36F, 0.0F, -0.36F, 1.2F, 8.4F, 0.6F),
                PartPose.f_171404_);

        gruz.m_171599_("gruz_29", CubeListBuilder.m_171558_()
                .m_171514_(38, 344).m_171481_(-2.04F, 0.0F, -0.36F, 1.2F, 8.4F, 0.6F),
                PartPose.f_171404_);

        gruz.m_171599_("gruz_30", CubeListBuilder.m_171558_()
                .m_171514_(42, 344).m_171481_(-2.28F, -0.24F, -0.36F, 1.68F, 0.72F, 0.72F),
                PartPose.f_171404_);

        gruz.m_171599_("gruz_31", CubeListBuilder.m_171558_()
                .m_171514_(47, 344).m_171481_(0.12F, -0.24F, -0.36F, 1.68F, 0.72F, 0.72F),
                PartPose.f_171404_);

        gruz.m_171599_("gruz_32", CubeListBuilder.m_171558_()
                .m_171514_(52, 344).m_171481_(-2.28F, 7.92F, 0.12F, 2.04F, 0.48F, 3.36F),
                PartPose.f_171404_);

        gruz.m_171599_("gruz_33", CubeListBuilder.m_171558_()
                .m_171514_(63, 344).m_171481_(-0.24F, 7.92F, 0.12F, 2.04F, 0.48F, 3.36F),
                PartPose.f_171404_);

        return LayerDefinition.m_171565_(mesh, 128, 353);
    }

    @Override
    public void setArmAngle(float radians) {
        // Overwrites the arm's x rotation rather than adding to it, so callers pass the absolute
        // angle each time. gruz turns with the arm because it is nested under it.
        arm.f_104203_ = radians;
    }

    @Override
    public void setSlingAngle(float radians) {
        // The gruz angle is relative to the arm, because gruz is nested under it. Both rotate
        // about x, so the angles add: passing the negative of the arm angle leaves the gruz at its
        // rest orientation in root space.
        gruz.f_104203_ = radians;
    }

    /**
     * Nothing is derived from entity or tick values here. The arm and gruz keep whatever angles
     * the two setters last stored, since nothing in this class resets them.
     */
    @Override
    public void m_6973_(CatapultEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // arm angle driven externally via setArmAngle; no timed swing here.
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer vertex, int packedLight,
                               int packedOverlay, float r, float g, float b, float alpha) {
        // Passes every argument straight to the root. Arm and gruz are drawn as part of that tree
        // with their current rotations, so they need no separate calls.
        root.m_104306_(pose, vertex, packedLight, packedOverlay, r, g, b, alpha);
    }
}
