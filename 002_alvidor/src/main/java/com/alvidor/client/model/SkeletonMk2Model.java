/*
 * Builds a skeleton-like humanoid model for a LivingEntity and marks one part under the body as
 * its neck. The static createBodyLayer builds a tree of named parts and cubes. The constructor
 * hands the baked root to KenshiHumanoidModel, then walks the same tree by name to find `cube_r3`,
 * so the names in both places have to stay in step. neckParts returns that single part in a fixed
 * list.
 */
package com.alvidor.client.model;

import java.util.List;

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

/**
 * SkeletonMk2Model - humanoid skeleton model whose neck slot is the
 * {@code cube_r3} part under the body.
 */
public class SkeletonMk2Model<T extends LivingEntity> extends KenshiHumanoidModel<T> {

    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(new ResourceLocation("alvidor", "skeleton_mk2"), "main");

    /**
     * Set once in the constructor and returned as-is by neckParts. List.of makes it unmodifiable,
     * so callers cannot add parts to it.
     */
    private final List<ModelPart> neck;

    public SkeletonMk2Model(ModelPart root) {
        super(root);
        // The lookup path root → body → cube_r3 follows the nesting built in createBodyLayer; a
        // renamed or moved part there must be matched here.
        this.neck = List.of(
            root.m_171324_("body").m_171324_("cube_r3")
        );
    }

    /**
     * Returns the same one-element list on every call, so the neck is always just cube_r3.
     */
    @Override
    public List<ModelPart> neckParts()  { return neck; }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // head has no cubes of its own. Its cubes hang two levels down under sheya and head_main,
        // so a pose on head carries all of them.
        PartDefinition head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -1.0F, -1.0F));

        // None of head, sheya or head_main is rotated, so their offsets simply add. head_main's
        // pivot ends up at (0, −1+0−4, −1+1−2) = (0, −5, −2) from the mesh root.
        PartDefinition sheya = head.m_171599_("sheya", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 1.0F));

        PartDefinition head_main = sheya.m_171599_("head_main", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-3.0F, -4.0F, -1.5F, 6.0F, 4.0F, 5.0F, new CubeDeformation(0.0F))
                .m_171514_(32, 0).m_171488_(-1.0F, 0.0F, -1.5F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.0F))
                .m_171514_(0, 1).m_171488_(-1.5F, 0.0F, -1.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .m_171514_(0, 1).m_171488_(0.5F, 0.0F, -1.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, -4.0F, -2.0F));

        head_main.m_171599_("eyes", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.25F, -2.0F, 1.0F));

        // hat has no cubes and the same pose numbers as head. It is a sibling of head under the
        // root, not its child, so posing head does not move it.
        partdefinition.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -1.0F, -1.0F));

        PartDefinition body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 20).m_171488_(-3.0F, -5.0F, -1.0F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 3.0F, -0.5F));

        // cube_r3, the neck part, is the only body child with a rotation: 0.3054 on its first
        // rotation argument, with the other two at zero.
        body.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(28, 29).m_171488_(-1.0F, -5.0F, -1.0F, 2.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -4.0F, 0.5F, 0.3054F, 0.0F, 0.0F));

        body.m_171599_("body_top", CubeListBuilder.m_171558_().m_171514_(24, 11).m_171488_(-1.5F, -6.0F, -1.0F, 3.0F, 6.0F, 2.0F, new CubeDeformation(0.0F))
                .m_171514_(8, 25).m_171488_(-2.0F, -5.0F, -1.5F, 2.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 4.0F, 0.0F));

        body.m_171599_("t", CubeListBuilder.m_171558_().m_171514_(8, 30).m_171488_(-1.0F, -2.0F, -0.5F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 6.0F, 0.0F));

        // right_arm carries no cubes itself. r_arm_bot (empty) and r_arm_top share the same pose
        // (−1.5, 7, 0.5), so both start at one point, while r_shoulder uses the zero pose
        // f_171404_.
        PartDefinition right_arm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-3.0F, -1.0F, -0.5F));

        right_arm.m_171599_("r_shoulder", CubeListBuilder.m_171558_().m_171514_(28, 19).m_171488_(-3.0F, -1.0F, -1.5F, 3.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.f_171404_);

        right_arm.m_171599_("r_arm_bot", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.5F, 7.0F, 0.5F));

        right_arm.m_171599_("r_arm_top", CubeListBuilder.m_171558_().m_171514_(16, 20).m_171488_(-0.5F, -6.0F, -1.5F, 1.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-1.5F, 7.0F, 0.5F));

        // left_arm mirrors right_arm: the x values of its own pose and of l_arm_bot and l_arm_top
        // flip sign. Its shoulder cube starts at x 0 instead of −3.
        PartDefinition left_arm = partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(3.0F, -1.0F, -0.5F));

        left_arm.m_171599_("l_shoulder", CubeListBuilder.m_171558_().m_171514_(28, 24).m_171488_(0.0F, -1.0F, -1.5F, 3.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.f_171404_);

        left_arm.m_171599_("l_arm_bot", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.5F, 7.0F, 0.5F));

        left_arm.m_171599_("l_arm_top", CubeListBuilder.m_171558_().m_171514_(22, 20).m_171488_(-0.5F, -6.0F, -1.5F, 1.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(1.5F, 7.0F, 0.5F));

        PartDefinition right_leg = partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.0F, 9.0F, 0.0F));

        right_leg.m_171599_("r_leg_bot", CubeListBuilder.m_171558_().m_171514_(24, 0).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-0.75F, 7.0F, -0.5F));

        PartDefinition r_leg_top = right_leg.m_171599_("r_leg_top", CubeListBuilder.m_171558_(), PartPose.m_171419_(-0.25F, 0.0F, -0.5F));

        // cube_r1 and cube_r2 have tiny rotations with the last two values negated between sides,
        // and their x offsets are ±0.25. This keeps the two leg_top pieces symmetric about x 0.
        r_leg_top.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(0, 9).m_171488_(-2.35F, -1.0506F, -1.5158F, 3.0F, 8.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.25F, 0.0F, 0.0F, 0.0009F, 0.0083F, 0.0003F));

        PartDefinition left_leg = partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.0F, 9.0F, 0.0F));

        left_leg.m_171599_("l_leg_bot", CubeListBuilder.m_171558_().m_171514_(0, 25).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.75F, 7.0F, -0.5F));

        PartDefinition l_leg_top = left_leg.m_171599_("l_leg_top", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.25F, 0.0F, -0.5F));

        l_leg_top.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(12, 9).m_171488_(-0.65F, -1.0506F, -1.5158F, 3.0F, 8.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.25F, 0.0F, 0.0F, 0.0009F, -0.0083F, -0.0003F));

        // In this layer the first value of each m_171514_ pair reaches at most 32 and the second
        // at most 30, both within the 64 and 64 passed here.
        return LayerDefinition.m_171565_(meshdefinition, 64, 64);
    }

}
