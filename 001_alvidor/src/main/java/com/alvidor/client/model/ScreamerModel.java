/*
 * Builds the part tree for the screamer's humanoid model, and KenshiHumanoidModel does all of its
 * posing. The root holds the seven children HumanoidModel looks up by name. Of these, only body
 * carries cubes itself; head, hat, arms and legs hang their cubes on child parts that move with
 * them. The offsets given to these top-level parts are the initial poses that restorePivots
 * re-layers each frame.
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

public class ScreamerModel<T extends LivingEntity> extends KenshiHumanoidModel<T> {
    /**
     * Layer key from the alvidor namespace, the screamer path and the main layer name.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(new ResourceLocation("alvidor", "screamer"), "main");

    /**
     * root must contain head, hat, body and the four limb parts by those names, because the super
     * constructors look them up; createBodyLayer provides them.
     */
    public ScreamerModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition pd = mesh.m_171576_();
        // With offset (0, -1, -1), restorePivots sets the head's x to 0 and z to -1, and adds -1
        // to its y.
        PartDefinition head = pd.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -1.0F, -1.0F));
        // sheya's z of 1 cancels the head's -1, putting its children back at the root's x and z.
        PartDefinition sheya = head.m_171599_("sheya", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 1.0F));
        // Three cubes form the head shape, offset -4 on y from sheya.
        PartDefinition head_main = sheya.m_171599_("head_main", CubeListBuilder.m_171558_().m_171514_(34, 41).m_171488_(-1.5F, -5.0F, -2.0F, 3.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
                .m_171514_(22, 39).m_171488_(-1.0F, -4.5F, -0.5F, 2.0F, 3.0F, 2.0F, new CubeDeformation(0.0F))
                .m_171514_(37, 36).m_171488_(-1.5F, -1.0F, -1.0F, 3.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, -4.0F, -1.0F));
        // Both antenna groups carry 1.5708 (about π/2) in one rotation value, a quarter turn of
        // their cubes.
        head_main.m_171599_("left_top_antenna_r1", CubeListBuilder.m_171558_().m_171514_(0, 47).m_171488_(-4.0F, -1.0F, -1.0F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .m_171514_(0, 55).m_171488_(-4.0F, 0.5F, -1.0F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .m_171514_(0, 53).m_171488_(-4.0F, 2.0F, -1.0F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(2.0F, -2.0F, -1.5F, 0.0F, 1.5708F, 0.0F));
        head_main.m_171599_("right_down_antenna_r1", CubeListBuilder.m_171558_().m_171514_(0, 51).m_171488_(-4.0F, -1.0F, -1.0F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .m_171514_(0, 45).m_171488_(-4.0F, -4.0F, -1.0F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .m_171514_(0, 49).m_171488_(-4.0F, -2.5F, -1.0F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-1.0F, 1.0F, -1.5F, 0.0F, 1.5708F, 0.0F));

        // Empty and at the head's offset; syncHat copies the head pose onto it each frame.
        pd.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -1.0F, -1.0F));

        // Initial pose (0, 3, -0.5): restorePivots fixes x at 0 and z at -0.5, and adds 3 to y.
        PartDefinition body = pd.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 10).m_171488_(-3.0F, -4.0F, -1.0F, 6.0F, 6.0F, 2.0F, new CubeDeformation(0.0F))
                .m_171514_(30, 18).m_171488_(-6.0F, -5.0F, -1.0F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
                .m_171514_(30, 21).m_171488_(2.0F, -5.0F, -1.0F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
                .m_171514_(0, 0).m_171488_(-4.0F, -4.0F, -2.0F, 8.0F, 6.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 3.0F, -0.5F));
        // Children of body move with it; this one adds a fixed 0.3054 tilt in its first rotation
        // value.
        body.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(32, 8).m_171488_(-1.0F, -4.0F, -1.0F, 2.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.0F, -4.0F, 1.5F, 0.3054F, 0.0F, 0.0F));
        body.m_171599_("body_top", CubeListBuilder.m_171558_().m_171514_(24, 4).m_171488_(-2.0F, -2.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 4.0F, 0.0F));
        body.m_171599_("t", CubeListBuilder.m_171558_().m_171514_(32, 13).m_171488_(-1.0F, -2.0F, -0.5F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F));

        // With x -4, restorePivots adds -4 + 5 = 1 to the x the super call set, and 0 - 2 = -2 to
        // y.
        PartDefinition right_arm = pd.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-4.0F, 0.0F, -0.5F));
        // The _bot part is empty; the 12-unit arm cube sits on the _top sibling.
        right_arm.m_171599_("r_arm_bot", CubeListBuilder.m_171558_(), PartPose.m_171419_(-0.5F, 6.0F, 0.5F));
        right_arm.m_171599_("r_arm_top", CubeListBuilder.m_171558_().m_171514_(24, 18).m_171488_(-0.5F, -6.0F, -1.5F, 1.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(-0.5F, 6.0F, 0.5F));

        // Mirrors the right arm: 4 - 5 = -1 is added to x.
        PartDefinition left_arm = pd.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(4.0F, 0.0F, -0.5F));
        left_arm.m_171599_("l_arm_bot", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.5F, 6.0F, 0.5F));
        left_arm.m_171599_("l_arm_top", CubeListBuilder.m_171558_().m_171514_(0, 29).m_171488_(-0.5F, -6.0F, -1.5F, 1.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.5F, 6.0F, 0.5F));

        // Legs at y 9 get 9 - 12 = -3 added to y, while x -1 replaces the position outright.
        PartDefinition right_leg = pd.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.0F, 9.0F, 0.0F));
        right_leg.m_171599_("r_leg_bot", CubeListBuilder.m_171558_().m_171514_(6, 29).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(-0.75F, 7.0F, -0.5F));
        PartDefinition r_leg_top = right_leg.m_171599_("r_leg_top", CubeListBuilder.m_171558_(), PartPose.m_171419_(-0.25F, 0.0F, -0.5F));
        // The upper-leg cube sits one level deeper, under cube_r1, with near-zero rotations.
        r_leg_top.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(0, 18).m_171488_(-2.35F, -1.0506F, -1.5158F, 3.0F, 8.0F, 3.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.25F, 0.0F, 0.0F, 0.0009F, 0.0083F, 0.0003F));

        PartDefinition left_leg = pd.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.0F, 9.0F, 0.0F));
        left_leg.m_171599_("l_leg_bot", CubeListBuilder.m_171558_().m_171514_(14, 29).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.75F, 7.0F, -0.5F));
        PartDefinition l_leg_top = left_leg.m_171599_("l_leg_top", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.25F, 0.0F, -0.5F));
        // Mirrors cube_r1 with the x offset and the last two rotation values negated.
        l_leg_top.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(12, 18).m_171488_(-0.65F, -1.0506F, -1.5158F, 3.0F, 8.0F, 3.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-0.25F, 0.0F, 0.0F, 0.0009F, -0.0083F, -0.0003F));

        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
}
