/*
 * Builds the soldier humanoid mesh and wraps a ModelPart root in a KenshiHumanoidModel, using the
 * same part tree and naming scheme as skeleton_mk2 with different cubes. createBodyLayer is static
 * and keeps no state. It adds parts beneath the mesh root, each posed relative to its parent's
 * pivot, and returns the tree with a 64 by 64 texture size. head_main becomes a long block
 * carrying two antennae, the body gains a wider shell and side bars, and the arm roots move out by
 * one unit.
 */
package com.alvidor.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class SoldierModel<T extends LivingEntity> extends KenshiHumanoidModel<T> {
    /**
     * Names this mesh as the main layer of alvidor:soldier, separate from skeleton_mk2's id.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(new ResourceLocation("alvidor", "soldier"), "main");

    /**
     * Passes the root part to the superclass constructor unchanged.
     */
    public SoldierModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();
        
        PartDefinition head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -1.0F, -1.0F));
        // The empty head and sheya pivots add up to (0,-1,0) in root space, as in skeleton_mk2.
        PartDefinition sheya = head.m_171599_("sheya", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 1.0F));

        // head_main is a single 3x3x8 block whose long side runs along Z from -4 to 4, around a
        // pivot that ends at (0,-4,-1) in root space.
        PartDefinition head_main = sheya.m_171599_("head_main", CubeListBuilder.m_171558_().m_171514_(30, 29).m_171488_(-1.5F, -3.0F, -4.0F, 3.0F, 3.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, -3.0F, -1.0F));

        // Both antennae are 7x1x1 bars rotated 1.5708 about Y, about a quarter turn in radians.
        // This swings their long X side onto the Z axis, along head_main. They differ only in
        // pivot X (2 against -1) and texture row (43 against 45).
        head_main.m_171599_("left_antenna_r1", CubeListBuilder.m_171558_().m_171514_(0, 43).m_171488_(-4.0F, -1.0F, -1.0F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.0F, -1.5F, -0.5F, 0.0F, 1.5708F, 0.0F));

        head_main.m_171599_("right_antenna_r1", CubeListBuilder.m_171558_().m_171514_(0, 45).m_171488_(-4.0F, -1.0F, -1.0F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.0F, -1.5F, -0.5F, 0.0F, 1.5708F, 0.0F));

        // hat is a sibling of head with head's pose and no geometry, so it does not follow head's
        // rotation.
        partdefinition.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -1.0F, -1.0F));

        // The last cube, 8x6x4, fully encloses the first 6x6x2 one. The two 4x1x2 bars reach out
        // to x -6 and 6, just above the top face at y -4.
        PartDefinition body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 10).m_171488_(-3.0F, -4.0F, -1.0F, 6.0F, 6.0F, 2.0F, new CubeDeformation(0.0F))
        .m_171514_(30, 18).m_171488_(-6.0F, -5.0F, -1.0F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
        .m_171514_(30, 21).m_171488_(2.0F, -5.0F, -1.0F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
        .m_171514_(0, 0).m_171488_(-4.0F, -4.0F, -2.0F, 8.0F, 6.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 3.0F, -0.5F));

        // Uses the same 0.3054 X tilt as skeleton_mk2 but is 4 tall and pivots at z 1.5.
        body.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(32, 8).m_171488_(-1.0F, -4.0F, -1.0F, 2.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -4.0F, 1.5F, 0.3054F, 0.0F, 0.0F));

        body.m_171599_("body_top", CubeListBuilder.m_171558_().m_171514_(24, 4).m_171488_(-2.0F, -2.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 4.0F, 0.0F));

        body.m_171599_("t", CubeListBuilder.m_171558_().m_171514_(32, 13).m_171488_(-1.0F, -2.0F, -0.5F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 6.0F, 0.0F));

        // Both arm roots here are empty pivots 4 units from centre, and every arm cube lives in
        // r_arm_top or l_arm_top.
        PartDefinition right_arm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-4.0F, 0.0F, -0.5F));

        // r_arm_bot holds nothing and shares r_arm_top's pose, serving only as a pivot.
        right_arm.m_171599_("r_arm_bot", CubeListBuilder.m_171558_(), PartPose.m_171419_(-0.5F, 6.0F, 0.5F));

        // The 12-tall cube centred 6 below the arm pivot spans y 0 to 12 in right_arm's space.
        right_arm.m_171599_("r_arm_top", CubeListBuilder.m_171558_().m_171514_(24, 18).m_171488_(-0.5F, -6.0F, -1.5F, 1.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-0.5F, 6.0F, 0.5F));

        PartDefinition left_arm = partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(4.0F, 0.0F, -0.5F));

        left_arm.m_171599_("l_arm_bot", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.5F, 6.0F, 0.5F));

        left_arm.m_171599_("l_arm_top", CubeListBuilder.m_171558_().m_171514_(0, 29).m_171488_(-0.5F, -6.0F, -1.5F, 1.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.5F, 6.0F, 0.5F));

        // Leg pivots, cubes and poses match skeleton_mk2 exactly; only the texture offsets differ.
        PartDefinition right_leg = partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.0F, 9.0F, 0.0F));

        right_leg.m_171599_("r_leg_bot", CubeListBuilder.m_171558_().m_171514_(6, 29).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-0.75F, 7.0F, -0.5F));

        PartDefinition r_leg_top = right_leg.m_171599_("r_leg_top", CubeListBuilder.m_171558_(), PartPose.m_171419_(-0.25F, 0.0F, -0.5F));

        // The tiny rotation is mirrored in cube_r2 with Y and Z negated, so keep both legs in step
        // when editing.
        r_leg_top.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(0, 18).m_171488_(-2.35F, -1.0506F, -1.5158F, 3.0F, 8.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.25F, 0.0F, 0.0F, 0.0009F, 0.0083F, 0.0003F));

        PartDefinition left_leg = partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.0F, 9.0F, 0.0F));

        left_leg.m_171599_("l_leg_bot", CubeListBuilder.m_171558_().m_171514_(14, 29).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.75F, 7.0F, -0.5F));

        PartDefinition l_leg_top = left_leg.m_171599_("l_leg_top", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.25F, 0.0F, -0.5F));

        l_leg_top.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(12, 18).m_171488_(-0.65F, -1.0506F, -1.5158F, 3.0F, 8.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.25F, 0.0F, 0.0F, 0.0009F, -0.0083F, -0.0003F));
        // Every texture offset above is measured against this 64 by 64 texture size.
        return LayerDefinition.m_171565_(meshdefinition, 64, 64);
    }
}
