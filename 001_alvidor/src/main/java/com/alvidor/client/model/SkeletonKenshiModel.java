/*
 * Builds the mesh for a skeleton humanoid model: createBodyLayer assembles a tree of named parts,
 * each posed relative to the part it is added under, and returns it as a layer definition whose
 * baked root is later handed to the constructor. Many parts hold no boxes and only act as pivots
 * that place their children. The constructor passes that root straight to KenshiHumanoidModel
 * unchanged.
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

public class SkeletonKenshiModel<T extends LivingEntity> extends KenshiHumanoidModel<T> {

    /**
     * Key for this mesh: id skeleton_kenshi in the alvidor namespace, layer main; registering and
     * baking the layer must use this same location.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            new ResourceLocation("alvidor", "skeleton_kenshi"), "main");

    public SkeletonKenshiModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partDefinition = meshdefinition.m_171576_();

        // The head holds no boxes itself; the visible skull hangs two levels down, so the offsets
        // of head, sheya and head_main add up to a pivot at (0, -4, -1).
        PartDefinition head = partDefinition.m_171599_("head",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, -1.0F, -1.0F));

        PartDefinition sheya = head.m_171599_("sheya",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 0.0F, 1.0F));

        // Five boxes form the skull, all placed relative to the summed pivot above, for example
        // the 5x2x2 box spans y -7 to -5 in model space.
        PartDefinition head_main = sheya.m_171599_(
                "head_main", CubeListBuilder.m_171558_().m_171514_(30, 29).m_171488_(-1.5F, -1.0F, -1.0F, 3.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(22, 32).m_171488_(-0.5F, -1.0F, -2.0F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(24, 0).m_171488_(-2.5F, -3.0F, -2.0F, 5.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(24, 8).m_171488_(-1.5F, -4.0F, -2.0F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(30, 24).m_171488_(-1.5F, -3.0F, 0.0F, 3.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, -3.0F, -1.0F)
        );

        // Empty marker part sitting 2.25 units to the side of head_main; it carries no geometry.
        head_main.m_171599_("eyes",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(2.25F, -3.0F, 0.0F));

        // Same offset as head but added at the root, so it is a sibling of head and poses later
        // set on head do not carry to it.
        partDefinition.m_171599_("hat",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, -1.0F, -1.0F));

        // The body pivot is at y 3; its two 4x1x2 boxes mirror each other at x -6 to -2 and 2 to
        // 6.
        PartDefinition body = partDefinition.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 10).m_171488_(-3.0F, -4.0F, -1.0F, 6.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(30, 18).m_171488_(-6.0F, -5.0F, -1.0F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(30, 21).m_171488_(2.0F, -5.0F, -1.0F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(0, 0).m_171488_(-4.0F, -4.0F, -2.0F, 8.0F, 6.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 3.0F, -0.5F)
        );

        // Tilted 0.3054 radians, about 17.5 degrees, about the x axis; it is the only body child
        // with a noticeable rotation.
        body.m_171599_("cube_r3",
                CubeListBuilder.m_171558_().m_171514_(32, 8).m_171488_(-1.0F, -4.0F, -1.0F, 2.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.0F, -4.0F, 1.5F, 0.3054F, 0.0F, 0.0F)
        );

        // Placed 4 below the body pivot, so its box ends at y 7 in model space.
        body.m_171599_("body_top",
                CubeListBuilder.m_171558_().m_171514_(24, 4).m_171488_(-2.0F, -2.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 4.0F, 0.0F)
        );

        body.m_171599_("t",
                CubeListBuilder.m_171558_().m_171514_(32, 13).m_171488_(-1.0F, -2.0F, -0.5F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F)
        );

        // Arms hold no boxes; each has an empty bot child and a top child with one 1x12x2 box,
        // both at the same offset inside the arm.
        PartDefinition right_arm = partDefinition.m_171599_("right_arm",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-4.0F, 0.0F, -0.5F));

        right_arm.m_171599_("r_arm_bot",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-0.5F, 6.0F, 0.5F));

        right_arm.m_171599_("r_arm_top",
                CubeListBuilder.m_171558_().m_171514_(24, 18).m_171488_(-0.5F, -6.0F, -1.5F, 1.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(-0.5F, 6.0F, 0.5F));

        PartDefinition left_arm = partDefinition.m_171599_("left_arm",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(4.0F, 0.0F, -0.5F));

        left_arm.m_171599_("l_arm_bot",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.5F, 6.0F, 0.5F));

        left_arm.m_171599_("l_arm_top",
                CubeListBuilder.m_171558_().m_171514_(0, 29).m_171488_(-0.5F, -6.0F, -1.5F, 1.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.5F, 6.0F, 0.5F));

        // Leg pivots sit at y 9; adding r_leg_bot's offset of 7 puts its pivot at y 16, and its
        // box running from -1 to 8 fills y 15 to 24.
        PartDefinition right_leg = partDefinition.m_171599_("right_leg",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-1.0F, 9.0F, 0.0F));

        right_leg.m_171599_("r_leg_bot",
                CubeListBuilder.m_171558_().m_171514_(6, 29).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(-0.75F, 7.0F, -0.5F)
        );

        PartDefinition r_leg_top = right_leg.m_171599_("r_leg_top",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-0.25F, 0.0F, -0.5F)
        );

        // The rotation angles are tiny, the largest 0.0083 radians, under half a degree; cube_r2
        // on the left leg repeats them with the y and z signs flipped.
        r_leg_top.m_171599_("cube_r1",
                CubeListBuilder.m_171558_().m_171514_(0, 18).m_171488_(-2.35F, -1.0506F, -1.5158F, 3.0F, 8.0F, 3.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.25F, 0.0F, 0.0F, 9.0E-4F, 0.0083F, 3.0E-4F)
        );

        PartDefinition left_leg = partDefinition.m_171599_("left_leg",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(1.0F, 9.0F, 0.0F));

        left_leg.m_171599_("l_leg_bot",
                CubeListBuilder.m_171558_().m_171514_(14, 29).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.75F, 7.0F, -0.5F)
        );

        PartDefinition l_leg_top = left_leg.m_171599_("l_leg_top",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.25F, 0.0F, -0.5F)
        );

        l_leg_top.m_171599_("cube_r2",
                CubeListBuilder.m_171558_().m_171514_(12, 18).m_171488_(-0.65F, -1.0506F, -1.5158F, 3.0F, 8.0F, 3.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-0.25F, 0.0F, 0.0F, 9.0E-4F, -0.0083F, -3.0E-4F)
        );

        // The mesh is paired with a 64 by 64 texture, and every texture offset used above lies
        // inside it.
        return LayerDefinition.m_171565_(meshdefinition, 64, 64);
    }
}
