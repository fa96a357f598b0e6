/*
 * Builds the bone and cube layout of the skeleton_mk2 humanoid mesh and wraps a ModelPart root in
 * a KenshiHumanoidModel. createBodyLayer is static and keeps no state. It grows a tree of named
 * parts from the mesh root. Each child's pose is an offset from its parent's pivot, and a few
 * children also carry a rotation. It then packs the tree with a 64 by 64 texture size. The
 * constructor only forwards the root it is given, so the two halves meet only through that root
 * and LAYER_LOCATION.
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

public class SkeletonMk2Model<T extends LivingEntity> extends KenshiHumanoidModel<T> {
    /**
     * The "skeleton_mk2" path keeps this layer apart from the "soldier" layer in the same
     * alvidor namespace.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(new ResourceLocation("alvidor", "skeleton_mk2"), "main");

    /**
     * Hands the root part straight to the superclass constructor; nothing is looked up or stored
     * here.
     */
    public SkeletonMk2Model(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        // Seven top-level parts hang from this root: head, hat, body, both arms and both legs.
        // Every other part sits under one of them, so moving a top-level part carries its
        // children.
        PartDefinition partdefinition = meshdefinition.m_171576_();
        
        // head and its child sheya hold no cubes and act only as pivots. Their offsets add up:
        // head at (0,-1,-1) plus sheya at (0,0,1) puts sheya's pivot at (0,-1,0) in root space.
        PartDefinition head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -1.0F, -1.0F));
        PartDefinition sheya = head.m_171599_("sheya", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 1.0F));
        // Each cube here is preceded by its texture offset. The two 1x1x1 cubes at x -1.5 and 0.5
        // share offset (0,1) and size, so they draw the same texels. With sheya's (0,-1,0),
        // head_main's pivot lands at (0,-5,-2).
        PartDefinition head_main = sheya.m_171599_("head_main", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-3.0F, -4.0F, -1.5F, 6.0F, 4.0F, 5.0F, new CubeDeformation(0.0F))
        .m_171514_(32, 0).m_171488_(-1.0F, 0.0F, -1.5F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.0F))
        .m_171514_(0, 1).m_171488_(-1.5F, 0.0F, -1.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
        .m_171514_(0, 1).m_171488_(0.5F, 0.0F, -1.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, -4.0F, -2.0F));

        // eyes is empty and only supplies a pivot 2.25 units to the side of head_main.
        head_main.m_171599_("eyes", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.25F, -2.0F, 1.0F));

        // hat copies head's pose but is a sibling rather than a child, so turning head leaves it
        // in place.
        partdefinition.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -1.0F, -1.0F));

        PartDefinition body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 20).m_171488_(-3.0F, -5.0F, -1.0F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 3.0F, -0.5F));

        // cube_r3 is posed with 0.3054 about X, which in radians is roughly 17.5 degrees, so this
        // block tilts instead of sitting square on the body.
        body.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(28, 29).m_171488_(-1.0F, -5.0F, -1.0F, 2.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -4.0F, 0.5F, 0.3054F, 0.0F, 0.0F));

        body.m_171599_("body_top", CubeListBuilder.m_171558_().m_171514_(24, 11).m_171488_(-1.5F, -6.0F, -1.0F, 3.0F, 6.0F, 2.0F, new CubeDeformation(0.0F))
        .m_171514_(8, 25).m_171488_(-2.0F, -5.0F, -1.5F, 2.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 4.0F, 0.0F));

        body.m_171599_("t", CubeListBuilder.m_171558_().m_171514_(8, 30).m_171488_(-1.0F, -2.0F, -0.5F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 6.0F, 0.0F));

        // Unlike left_arm, right_arm holds a cube itself, so the arms are not built as mirror
        // images. The matching 3x2x3 block on the left sits in l_arm_bot.
        PartDefinition right_arm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(28, 19).m_171488_(-3.0F, -1.0F, -1.5F, 3.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-3.0F, -1.0F, -0.5F));

        // r_arm_bot is empty and shares r_arm_top's pose, so it marks a pivot only.
        right_arm.m_171599_("r_arm_bot", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.5F, 7.0F, 0.5F));

        // The 12-tall cube is centred on a pivot 7 below the arm joint, so it spans y 1 to 13 in
        // right_arm's space.
        right_arm.m_171599_("r_arm_top", CubeListBuilder.m_171558_().m_171514_(16, 20).m_171488_(-0.5F, -6.0F, -1.5F, 1.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-1.5F, 7.0F, 0.5F));

        PartDefinition left_arm = partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(3.0F, -1.0F, -0.5F));

        // This cube starts 8 above its pivot, so the 7-unit offset puts it at y -1 to 1 in
        // left_arm's space, the same height as right_arm's own block.
        left_arm.m_171599_("l_arm_bot", CubeListBuilder.m_171558_().m_171514_(28, 24).m_171488_(-1.5F, -8.0F, -2.0F, 3.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(1.5F, 7.0F, 0.5F));

        left_arm.m_171599_("l_arm_top", CubeListBuilder.m_171558_().m_171514_(22, 20).m_171488_(-0.5F, -6.0F, -1.5F, 1.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(1.5F, 7.0F, 0.5F));

        // Both leg roots are empty pivots 9 below the root at x -1 and 1; all leg geometry lives
        // in their children.
        PartDefinition right_leg = partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.0F, 9.0F, 0.0F));

        right_leg.m_171599_("r_leg_bot", CubeListBuilder.m_171558_().m_171514_(24, 0).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-0.75F, 7.0F, -0.5F));

        PartDefinition r_leg_top = right_leg.m_171599_("r_leg_top", CubeListBuilder.m_171558_(), PartPose.m_171419_(-0.25F, 0.0F, -0.5F));

        // cube_r1 gets a small rotation on every axis. cube_r2 repeats it with Y and Z negated, so
        // an edit to one leg needs the sign-flipped edit on the other.
        r_leg_top.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(0, 9).m_171488_(-2.35F, -1.0506F, -1.5158F, 3.0F, 8.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.25F, 0.0F, 0.0F, 0.0009F, 0.0083F, 0.0003F));

        PartDefinition left_leg = partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.0F, 9.0F, 0.0F));

        left_leg.m_171599_("l_leg_bot", CubeListBuilder.m_171558_().m_171514_(0, 25).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.75F, 7.0F, -0.5F));

        PartDefinition l_leg_top = left_leg.m_171599_("l_leg_top", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.25F, 0.0F, -0.5F));

        l_leg_top.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(12, 9).m_171488_(-0.65F, -1.0506F, -1.5158F, 3.0F, 8.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.25F, 0.0F, 0.0F, 0.0009F, -0.0083F, -0.0003F));
        // All texture offsets used above are read against this 64 by 64 texture size.
        return LayerDefinition.m_171565_(meshdefinition, 64, 64);
    }
}
