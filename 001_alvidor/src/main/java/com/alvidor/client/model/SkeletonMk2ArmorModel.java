/*
 * Builds the part tree for a humanoid armor model and exposes it through a static layer key.
 * createBodyLayer creates the parts head, hat, body, right_arm, left_arm, right_leg and left_leg
 * under one root, hangs small boxes off body, both arms and both legs as named children, and
 * returns the result. The constructor takes an already built ModelPart and hands it to
 * HumanoidModel, so it needs a part built from this definition for the superclass's lookups by
 * those names to succeed. Most side pieces have a twin on the other side, with x, yaw and roll
 * negated and pitch kept.
 */
package com.alvidor.client.model;

import net.minecraft.client.model.HumanoidModel;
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
 * Adds no per-frame posing of its own: the only logic is the static mesh definition, plus an
 * override with an empty body.
 */
public class SkeletonMk2ArmorModel<T extends LivingEntity> extends HumanoidModel<T> {
    /**
     * Static and final, so every user of the class refers to the one key built from namespace
     * alvidor, path skeleton_mk2_armor and layer name main.
     */
    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(new ResourceLocation("alvidor", "skeleton_mk2_armor"), "main");

    /**
     * Keeps no parts in its own fields; each part is reached through the humanoid superclass,
     * which finds the children by the names createBodyLayer gives them.
     */
    public SkeletonMk2ArmorModel(ModelPart part) {
        super(part);
    }

    /**
     * Builds a fresh definition on each call, so calling it twice gives two independent meshes.
     * Offsets and sizes are in model units and rotations in radians, each child relative to its
     * parent part.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Head and hat get an empty box list and the default pose, so they draw nothing; they
        // exist only so the humanoid superclass finds parts with these names.
        root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        // The body itself has no boxes; every torso piece below is its child, so each piece's pose
        // is relative to the body and follows it when the body moves.
        PartDefinition armor_core = root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        // Spans x from -3 to 2 (origin -3 plus width 5), then is yawed 0.3927 radians, about 22.5
        // degrees; smk_br13 is its mirror.
        armor_core.m_171599_("smk_br1", CubeListBuilder.m_171558_()
                        .m_171514_(18, 23)
                        .m_171488_(-3f, -3.0F, -4.0F, 5f, 5f, 1f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-0.5f, -1.25f, 0f, 0f, 0.3927F, 0f)
        );
        // smk_br2 and smk_br3 share pitch 0.2618 and yaw 0.3927 but sit at different heights and
        // depths; smk_br10 and smk_br11 mirror them across x = 0.
        armor_core.m_171599_("smk_br2", CubeListBuilder.m_171558_()
                        .m_171514_(22, 25)
                        .m_171488_(0f, -2f, -4.0F, 2f, 2f, 1f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-0.5f, 2.5f, 1.75f, 0.2618F, 0.3927F, 0f)
        );
        armor_core.m_171599_("smk_br3", CubeListBuilder.m_171558_()
                        .m_171514_(20, 25)
                        .m_171488_(-1f, -2f, -4.0F, 3f, 2f, 1f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-0.5f, 1.25f, 1.0f, 0.2618F, 0.3927F, 0f)
        );
        // Sits 7 units further along z than the front pieces and is tilted on all three axes;
        // smk_br12 is its mirror with yaw and roll negated.
        armor_core.m_171599_("smk_br4", CubeListBuilder.m_171558_()
                        .m_171514_(20, 23)
                        .m_171488_(-3f, -3.0f, -4.0F, 1f, 5f, 1f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.0f, 0.25f, 7.0f, -0.294F, -0.2861F, -0.147F)
        );
        // Adds two boxes with the same texture pair, origin and size, the second preceded by
        // m_171480_ as on the right-hand twins elsewhere. The box runs x from -2 to 2, so it is
        // centred and needs no separate twin.
        armor_core.m_171599_("smk_br5", CubeListBuilder.m_171558_()
                        .m_171514_(26, 24)
                        .m_171488_(-2, -2.0f, 0.0F, 4f, 3f, 1f, new CubeDeformation(0.0F))
                        .m_171514_(26, 24).m_171480_()
                        .m_171488_( -2, -2f, 0.0F, 4f, 3f, 1f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_( 0f, 2f, 1.5f, -0.9163F, 0.0F, 0.0F)
        );
        // Same double-box pattern as smk_br5, 8 wide so it spans x from -4 to 4; smk_br7 repeats
        // it 2.25 units higher with a smaller pitch, -0.3054 instead of -0.5236 radians.
        armor_core.m_171599_("smk_br6", CubeListBuilder.m_171558_()
                        .m_171514_(22, 24)
                        .m_171488_(-4, -2.0f, 0.0F, 8f, 3f, 1f, new CubeDeformation(0.0F))
                        .m_171514_(22, 24).m_171480_()
                        .m_171488_( -4, -2f, 0.0F, 8f, 3f, 1f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_( 0f, -0.25f, 2.25f, -0.5236F, 0.0F, 0.0F)
        );
        armor_core.m_171599_("smk_br7", CubeListBuilder.m_171558_()
                        .m_171514_(22, 24)
                        .m_171488_(-4, -2.0f, 0.0F, 8f, 3f, 1f, new CubeDeformation(0.0F))
                        .m_171514_(22, 24).m_171480_()
                        .m_171488_( -4, -2f, 0.0F, 8f, 3f, 1f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_( 0f, -2.5f, 2.25f, -0.3054F, 0.0F, 0.0F)
        );
        // Pitched -1.5309 radians, close to a quarter turn, which turns the 5 by 5 by 1 plate from
        // upright to nearly flat; placed at x -3.25, with smk_br9 at +3.25.
        armor_core.m_171599_("smk_br8", CubeListBuilder.m_171558_()
                        .m_171514_(27, 22)
                        .m_171488_(-3f, -3.0F, -5.0F, 5f, 5f, 1f, new CubeDeformation(0.0F)),
                PartPose.m_171423_( -3.25f, -0.5f, 0f, -1.5309F, 0.0056F, -0.1475F)
        );
        // Mirror of smk_br8: the box spans -2 to 3 instead of -3 to 2, which reflects the range
        // across x = 0, and yaw and roll change sign while pitch stays.
        armor_core.m_171599_("smk_br9", CubeListBuilder.m_171558_()
                        .m_171514_(27,22).m_171480_()
                        .m_171488_(  -2, -3.0F, -5.0F, 5f, 5f, 1f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_( 3.25f, -0.5f, 0f, -1.5309F, -0.0056F, 0.1475F)
        );
        armor_core.m_171599_("smk_br10", CubeListBuilder.m_171558_()
                        .m_171514_(19, 25).m_171480_()
                        .m_171488_(  -2f, -2F, -4f, 2f, 2f, 1f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_( 0.5f, 2.5f, 1.75f, 0.2618F,  -0.3927F, 0f)
        );
        armor_core.m_171599_("smk_br11", CubeListBuilder.m_171558_()
                        .m_171514_(20, 25).m_171480_()
                        .m_171488_(  -2f, -2F, -4f, 3f, 2f, 1f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_( 0.5f, 1.25f, 1f, 0.2618F,  -0.3927F, 0f)
        );
        armor_core.m_171599_("smk_br12", CubeListBuilder.m_171558_()
                        .m_171514_(24, 23).m_171480_()
                        .m_171488_(  2f, -3.0F, -4.0F, 1f, 5f, 1f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(  0f, 0.25f,  7f, -0.294F,  0.2861F, 0.147F)
        );
        // Mirror of smk_br1: range -2..3 against -3..2, pose x 0.5 against -0.5, yaw -0.3927
        // against 0.3927.
        armor_core.m_171599_("smk_br13", CubeListBuilder.m_171558_()
                        .m_171514_(18, 23).m_171480_()
                        .m_171488_(  -2f, -3.0F, -4.0F, 5f, 5f, 1f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(  0.5f, -1.25f, 0f, 0f,  -0.3927F, 0f)
        );

        // The arm's own box has zero width at x = -2.5, so it is a flat 6 by 2 sheet standing in
        // the y-z plane rather than a solid block.
        PartDefinition armor_r_arm = root.m_171599_("right_arm", CubeListBuilder.m_171558_()
                        .m_171514_(22, 21).m_171480_()
                        .m_171488_(-2.5f, 1f, -0.5f, 0f, 6f, 2f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.f_171404_
        );
        // smk_ar14 and smk_ar15 are the same flat sheet placed 4 units apart in z (2.5 and -1.5)
        // and yawed by opposite quarter-half turns, 0.7854 radians or about 45 degrees.
        armor_r_arm.m_171599_("smk_ar14", CubeListBuilder.m_171558_()
                        .m_171514_(22, 21).m_171480_()
                        .m_171488_(1f, -2f, -1.0f, 0f, 6f, 2f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(-3f, 3f, 2.5f, 0.0f, 0.7854F, 0f)
        );
        armor_r_arm.m_171599_("smk_ar15", CubeListBuilder.m_171558_()
                        .m_171514_(22, 21).m_171480_()
                        .m_171488_(1f, -2f, -1.0f, 0f, 6f, 2f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(-3f, 3f, -1.5f, 0.0f, -0.7854F, 0f)
        );
        // A 7 by 4 by 1 plate whose pitch and roll are each near a quarter turn, standing it up
        // against the arm; smk_al19_pad mirrors it with x, yaw and roll negated.
        armor_r_arm.m_171599_("smk_ar16_pad", CubeListBuilder.m_171558_()
                        .m_171514_(19, 23)
                        .m_171488_(-5.0F, -3.0F, -5.0F, 7f, 4f, 1f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(1f, 2.75f, -0.5f, -1.5676F, 0.0402F, -1.5002F)
        );
        // Mirror of the right arm's sheet at x 2.5 instead of -2.5, built without the m_171480_
        // and m_171555_ calls that the right side uses.
        PartDefinition armor_l_arm = root.m_171599_("left_arm", CubeListBuilder.m_171558_()
                        .m_171514_(22, 21)
                        .m_171488_(2.5f, 1f, -0.5f, 0f, 6f, 2f, new CubeDeformation(0.0F)),
                PartPose.f_171404_
        );
        armor_l_arm.m_171599_("smk_al17", CubeListBuilder.m_171558_()
                        .m_171514_(22, 21)
                        .m_171488_(-1f, -2f, -1.0f, 0f, 6f, 2f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(3f, 3f, -1.5f, 0.0f, 0.7854F, 0f)
        );
        armor_l_arm.m_171599_("smk_al18", CubeListBuilder.m_171558_()
                        .m_171514_(22, 21)
                        .m_171488_(-1f, -2f, -1.0f, 0f, 6f, 2f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(3f, 3f, 2.5f, 0.0f, -0.7854F, 0f)
        );
        armor_l_arm.m_171599_("smk_al19_pad", CubeListBuilder.m_171558_()
                        .m_171514_(19, 23).m_171480_()
                        .m_171488_(-2f, -3.0F, -5.0F, 7f, 4f, 1f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(-1f, 2.75f, -0.5f, -1.5676F, -0.0402F, 1.5002F)
        );

        // Both legs carry no box of their own; every visible leg piece is a child, so they follow
        // the leg part's pose.
        PartDefinition armor_r_leg = root.m_171599_("right_leg", CubeListBuilder.m_171558_(),  PartPose.f_171404_);

        // Zero depth makes this a flat 2 by 7 sheet, spanning x from -2.35 to -0.35; smk_ll41
        // spans 0.35 to 2.35 at the opposite pose x.
        armor_r_leg.m_171599_("smk_rl20", CubeListBuilder.m_171558_()
                        .m_171514_(4,20 )
                        .m_171488_(-2.35F, -2.0506F, -2.5158F, 2f, 7f, 0f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.25f, 0.5f, 0.25f, 0.0006f, 0.0084F, 0.0003f)
        );
        armor_r_leg.m_171599_("smk_rl21", CubeListBuilder.m_171558_()
                        .m_171514_(11,22)
                        .m_171488_(-2.35F, -1.0506F, -2.5159F, 1f, 6f, 0f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.25f, 0.25f, -1.75f, 0.0011f, 1.0119f, 0.0012f)
        );
        armor_r_leg.m_171599_("smk_rl22", CubeListBuilder.m_171558_()
                        .m_171514_(11,22)
                        .m_171488_(-2.35F, -1.0506F, -2.5158F, 1f, 6f, 0f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.25f, 0.25f, -0.5f, 0.0006f, 0.3574f, 0.0005f)
        );
        // Zero height makes this a horizontal 1 by 3 sheet rather than a vertical one like its
        // neighbours; smk_ll33 is the left-side counterpart.
        armor_r_leg.m_171599_("smk_rl23", CubeListBuilder.m_171558_()
                        .m_171514_(2,17)
                        .m_171488_(-1.35F, -2.0506F, -2.5158F, 1f, 0f, 3f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-0.25f, 0.75f, 0.5f, 0.0006f, 0.0084F, 0.0003f)
        );
        // Sits 6 units lower than the other leg pieces with a pitch of 0.1755 radians; with origin
        // -3.35 and width 3 it spans x from -3.35 to -0.35, and smk_ll43 spans 0.35 to 3.35.
        armor_r_leg.m_171599_("smk_rl24", CubeListBuilder.m_171558_()
                        .m_171514_(20,28)
                        .m_171488_(-3.35F, -2.0506F, -3.5158F, 3f, 3f, 1f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(1f, 6.0f, 0.75f, 0.1755f, 0.0083F, 0.0003f)
        );
        armor_r_leg.m_171599_("smk_rl25", CubeListBuilder.m_171558_()
                        .m_171514_(33,28)
                        .m_171488_(-3.35F, -1.0506F, -2.5158F, 2f, 2f, 0f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(1.5f, 5.75f, 3.5f, 0.0009f, 0.0083F, 0.0003f)
        );
        armor_r_leg.m_171599_("smk_rl26", CubeListBuilder.m_171558_()
                        .m_171514_(11,22)
                        .m_171488_(-2.35F, -1.0506F, -2.5158F, 1f, 6f, 0f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.75f, 0.25f, 1.0f, 0.0007f, -0.5152f, -0.0001f)
        );
        // Pitch and roll both near plus or minus pi: two half turns about x and z make one half
        // turn about y, so with the small yaw this sheet is turned roughly to face the opposite
        // way; smk_rl28 and smk_rl29 use the same trick.
        armor_r_leg.m_171599_("smk_rl27", CubeListBuilder.m_171558_()
                        .m_171514_(9,21)
                        .m_171488_(-2.35F, -2.0506F, -2.5158F, 2f, 7f, 0f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-2.5f, 0.75f, -1.25f, -3.141f, -0.0084F, 3.1413f)
        );
        armor_r_leg.m_171599_("smk_rl28", CubeListBuilder.m_171558_()
                        .m_171514_(1,21)
                        .m_171488_(-2.35F, -1.0506F, -2.5159F, 1f, 6f, 0f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-2.75f, 0.25f, -1.75f, -3.1409f, 0.5152f, -3.1415f)
        );
        armor_r_leg.m_171599_("smk_rl29", CubeListBuilder.m_171558_()
                        .m_171514_(6,22)
                        .m_171488_(-2.35F, -1.0506F, -2.5158F, 1f, 6f, 0f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-2.5f, 0.25f, -0.5f, -3.141f, -0.3574f, 3.1411f)
        );
        // Yaw of 1.5624 radians, close to a quarter turn, together with pitch and roll near pi,
        // sets this 8-high sheet across the leg's side; smk_ll38 mirrors it with yaw and roll
        // negated.
        armor_r_leg.m_171599_("smk_rl30", CubeListBuilder.m_171558_()
                        .m_171514_(3,20)
                        .m_171488_(-2.35F, -1.0506F, -2.5159F, 2f, 8f, 0f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-0.25f, 0.25f, -2.0f, 3.0732f, 1.5624f, 3.0735f)
        );
        armor_r_leg.m_171599_("smk_rl31", CubeListBuilder.m_171558_()
                        .m_171514_(1,21)
                        .m_171488_(-2.35F, -1.0506F, -2.5159F, 1f, 6f, 0f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-0.75f, 0.25f, -1.75f, 3.139f, 1.3443f, 3.1394f)
        );

        // Mirrors the right leg piece by piece: each child matches a right-leg child with x origin
        // reflected, pose x negated, and yaw and roll sign-flipped.
        PartDefinition armor_l_leg = root.m_171599_("left_leg", CubeListBuilder.m_171558_(),  PartPose.f_171404_);

        armor_l_leg.m_171599_("smk_ll32", CubeListBuilder.m_171558_()
                        .m_171514_(11,22).m_171480_()
                        .m_171488_(1.35F, -1.0506F, -2.5158F, 1f, 6f, 0f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(-0.75f, 0.25f, 1.0f, 0.0007f, 0.5152f, 0.0001f)
        );
        armor_l_leg.m_171599_("smk_ll33", CubeListBuilder.m_171558_()
                        .m_171514_(2,18)
                        .m_171488_(0.35F, -2.0506F, -2.5158F, 1f, 0f, 3f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.25f, 0.75f, 0.5f, 0.0006f, -0.0084F, -0.0003f)
        );
        armor_l_leg.m_171599_("smk_ll34", CubeListBuilder.m_171558_()
                        .m_171514_(6,22).m_171480_()
                        .m_171488_(1.35F, -1.0506F, -2.5158F, 1f, 6f, 0f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(2.5f, 0.25f, -0.5f, -3.141f, 0.3574f, -3.1411f)
        );
        armor_l_leg.m_171599_("smk_ll35", CubeListBuilder.m_171558_()
                        .m_171514_(6,22)
                        .m_171488_(1.35F, -1.0506F, -2.5159F, 1f, 6f, 0f, new CubeDeformation(0.0F)),
                PartPose.m_171423_(2.75f, 0.25f, -1.75f, -3.1409f, -0.5152f, 3.1415f)
        );
        armor_l_leg.m_171599_("smk_ll36", CubeListBuilder.m_171558_()
                        .m_171514_(9,21).m_171480_()
                        .m_171488_(0.35F, -2.0506F, -2.5158F, 2f, 7f, 0f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(2.5f, 0.75f, -1.25f, -3.141f, 0.0084F, -3.1413f)
        );
        armor_l_leg.m_171599_("smk_ll37", CubeListBuilder.m_171558_()
                        .m_171514_(1,21).m_171480_()
                        .m_171488_(1.35F, -1.0506F, -2.5159F, 1f, 6f, 0f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(0.75f, 0.25f, -1.75f, 3.139f, -1.3443f, -3.1394f)
        );
        armor_l_leg.m_171599_("smk_ll38", CubeListBuilder.m_171558_()
                        .m_171514_(3,20).m_171480_()
                        .m_171488_(0.35F, -1.0506F, -2.5159F, 2f, 8f, 0f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(0.25f, 0.25f, -2.0f, 3.0732f, -1.5624f, -3.0735f)
        );
        armor_l_leg.m_171599_("smk_ll39", CubeListBuilder.m_171558_()
                        .m_171514_(11,22).m_171480_()
                        .m_171488_(1.35F, -1.0506F, -2.5159F, 1f, 6f, 0f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(-0.25f, 0.25f, -1.75f, 0.0011f, -1.0119f, -0.0012f)
        );
        armor_l_leg.m_171599_("smk_ll40", CubeListBuilder.m_171558_()
                        .m_171514_(11,22).m_171480_()
                        .m_171488_(1.35F, -1.0506F, -2.5158F, 1f, 6f, 0f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(-0.25f, 0.25f, -0.5f, 0.0006f, -0.3574f, -0.0005f)
        );
        armor_l_leg.m_171599_("smk_ll41", CubeListBuilder.m_171558_()
                        .m_171514_(4,20).m_171480_()
                        .m_171488_(0.35F, -2.0506F, -2.5158F, 2f, 7f, 0f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(-0.25f, 0.5f, 0.25f, 0.0006f, -0.0084F, -0.0003f)
        );
        armor_l_leg.m_171599_("smk_ll42", CubeListBuilder.m_171558_()
                        .m_171514_(33,28).m_171480_()
                        .m_171488_(1.35F, -1.0506F, -2.5158F, 2f, 2f, 0f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(-1.5f, 5.75f, 3.5f, 0.0009f, -0.0083F, -0.0003f)
        );
        // Left twin of smk_rl24: origin 0.35 with width 3 covers 0.35 to 3.35, the reflection of
        // -3.35 to -0.35, at pose x -1.0 instead of 1.
        armor_l_leg.m_171599_("smk_ll43", CubeListBuilder.m_171558_()
                        .m_171514_(20,28).m_171480_()
                        .m_171488_(0.35F, -2.0506F, -3.5158F, 3f, 3f, 1f, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(-1.0f, 6.0f, 0.75f, 0.1755f, -0.0083F, -0.0003f)
        );

        // The 64 by 32 pair passed here is the space in which every texture pair above, for
        // example 33,28 or 22,24, must fall.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    /**
     * The empty body means the superclass version is never called for these arguments, so nothing
     * in this class changes any part's pose from the entity, limb swing, age or head angles.
     */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {}
}
