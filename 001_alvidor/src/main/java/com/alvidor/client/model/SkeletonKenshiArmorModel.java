/*
 * Builds a fixed armor mesh made of small named pieces, grouped under the seven standard humanoid
 * parts, and exposes it through a HumanoidModel subclass. createBodyLayer produces the
 * LayerDefinition for the mesh. The constructor takes the ModelPart root built from that layer and
 * passes it to HumanoidModel, which looks up the standard parts by name. LAYER_LOCATION is the
 * static key for the layer. The empty m_6973_ override means this class never poses its own parts.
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
 * T is bounded by LivingEntity only so that it matches HumanoidModel's own type parameter; the
 * class adds no per-entity state.
 */
public class SkeletonKenshiArmorModel<T extends LivingEntity> extends HumanoidModel<T> {
    /**
     * Combines the "alvidor" namespace, the "skeleton_kenshi_armor" path and the "main" layer
     * name; being static and final, it can be read without building a model.
     */
    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(new ResourceLocation("alvidor", "skeleton_kenshi_armor"), "main");

    /**
     * HumanoidModel's constructor reads the children "head", "hat", "body", "right_arm",
     * "left_arm", "right_leg" and "left_leg" from root, so root must come from a tree that has all
     * seven, such as the one createBodyLayer returns.
     */
    public SkeletonKenshiArmorModel(ModelPart root) {
        super(root);
    }

    /**
     * Builds a new MeshDefinition on every call, so two calls share no state. Each m_171599_ call
     * returns the PartDefinition it created, and later calls on that return value attach pieces
     * beneath it. The seven humanoid names are created on the root, and the "sk_" pieces are hung
     * under body, the arms and the legs. That way, any pose placed on those humanoid parts carries
     * its pieces along.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // Head and hat get the bare builder with nothing chained, unlike the sk_ pieces. They
        // exist only so that HumanoidModel can find both names.
        partdefinition.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        partdefinition.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // body itself has no cubes; it is kept in a variable only so that the thirteen sk_br
        // pieces can be attached under it.
        PartDefinition body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // Most sk_br pieces come in left/right pairs. This one pairs with sk_br13: its box spans x
        // -3 to 2 (start -3, width 5), and sk_br13 spans -2 to 3. In the pose, x flips from -0.5
        // to 0.5 and the fifth value flips from 0.3927 to -0.3927.
        body.m_171599_("sk_br1", CubeListBuilder.m_171558_().m_171514_(18, 23).m_171488_(-3.0F, -3.0F, -4.0F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.5F, -1.25F, 0.0F, 0.0F, 0.3927F, 0.0F));
        body.m_171599_("sk_br2", CubeListBuilder.m_171558_().m_171514_(22, 25).m_171488_(0.0F, -2.0F, -4.0F, 2.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.5F, 2.5F, 1.75F, 0.2618F, 0.3927F, 0.0F));
        body.m_171599_("sk_br3", CubeListBuilder.m_171558_().m_171514_(20, 25).m_171488_(-1.0F, -2.0F, -4.0F, 3.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.5F, 1.25F, 1.0F, 0.2618F, 0.3927F, 0.0F));
        body.m_171599_("sk_br4", CubeListBuilder.m_171558_().m_171514_(20, 23).m_171488_(-3.0F, -3.0F, -4.0F, 1.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.25F, 7.0F, -0.294F, -0.2861F, -0.147F));
        // sk_br5, sk_br6 and sk_br7 have no partner. Each box is centered on x, starting at minus
        // half its width (-2 with width 4, -4 with width 8), and each pose has 0 for x and for the
        // last two values.
        body.m_171599_("sk_br5", CubeListBuilder.m_171558_().m_171514_(26, 24).m_171488_(-2.0F, -2.0F, 0.0F, 4.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 2.0F, 1.5F, -0.9163F, 0.0F, 0.0F));
        body.m_171599_("sk_br6", CubeListBuilder.m_171558_().m_171514_(22, 24).m_171488_(-4.0F, -2.0F, 0.0F, 8.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -0.25F, 2.25F, -0.5236F, 0.0F, 0.0F));
        // Same builder chain as sk_br6; only the pose's second and fourth values differ (-2.5 and
        // -0.3054 here, against -0.25 and -0.5236).
        body.m_171599_("sk_br7", CubeListBuilder.m_171558_().m_171514_(22, 24).m_171488_(-4.0F, -2.0F, 0.0F, 8.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -2.5F, 2.25F, -0.3054F, 0.0F, 0.0F));
        // The mirror rule, seen on sk_br8 and sk_br9: box start becomes -(start + width), here
        // -(-3 + 5) = -2. Pose x is negated (-3.25 to 3.25), and the last two pose values are
        // negated (0.0056 and -0.1475 become -0.0056 and 0.1475).
        body.m_171599_("sk_br8", CubeListBuilder.m_171558_().m_171514_(27, 22).m_171488_(-3.0F, -3.0F, -5.0F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.25F, -0.5F, 0.0F, -1.5309F, 0.0056F, -0.1475F));
        // On the body, the partner pieces with a positive pose x (sk_br9 to sk_br13) wrap their
        // m_171488_ call between m_171480_() and m_171555_(false). Their negative-x partners have
        // no such wrap.
        body.m_171599_("sk_br9", CubeListBuilder.m_171558_().m_171514_(27, 22).m_171480_().m_171488_(-2.0F, -3.0F, -5.0F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(3.25F, -0.5F, 0.0F, -1.5309F, -0.0056F, 0.1475F));
        body.m_171599_("sk_br10", CubeListBuilder.m_171558_().m_171514_(19, 25).m_171480_().m_171488_(-2.0F, -2.0F, -4.0F, 2.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(0.5F, 2.5F, 1.75F, 0.2618F, -0.3927F, 0.0F));
        body.m_171599_("sk_br11", CubeListBuilder.m_171558_().m_171514_(20, 25).m_171480_().m_171488_(-2.0F, -2.0F, -4.0F, 3.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(0.5F, 1.25F, 1.0F, 0.2618F, -0.3927F, 0.0F));
        body.m_171599_("sk_br12", CubeListBuilder.m_171558_().m_171514_(24, 23).m_171480_().m_171488_(2.0F, -3.0F, -4.0F, 1.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(0.0F, 0.25F, 7.0F, -0.294F, 0.2861F, 0.147F));
        body.m_171599_("sk_br13", CubeListBuilder.m_171558_().m_171514_(18, 23).m_171480_().m_171488_(-2.0F, -3.0F, -4.0F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(0.5F, -1.25F, 0.0F, 0.0F, -0.3927F, 0.0F));
        // Unlike body, each arm carries a cube of its own: width 0, height 6, depth 2, starting at
        // x -1.5 here and 1.5 on the left arm. Every arm entry uses the texture pair 22, 21.
        PartDefinition right_arm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(22, 21).m_171480_().m_171488_(-1.5F, 0.0F, -0.5F, 0.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.f_171404_);
        // The two right-arm pieces differ only in pose z (2.5 and -1.5) and in the sign of the
        // fifth value (0.7854 and -0.7854). The left arm repeats this with x 2.0 in place of -2.0.
        right_arm.m_171599_("sk_ar15", CubeListBuilder.m_171558_().m_171514_(22, 21).m_171480_().m_171488_(1.0F, -2.0F, -1.0F, 0.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-2.0F, 2.0F, 2.5F, 0.0F, 0.7854F, 0.0F));
        right_arm.m_171599_("sk_ar16", CubeListBuilder.m_171558_().m_171514_(22, 21).m_171480_().m_171488_(1.0F, -2.0F, -1.0F, 0.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-2.0F, 2.0F, -1.5F, 0.0F, -0.7854F, 0.0F));
        // The left arm and its pieces use no m_171480_/m_171555_(false) wrap, while all three
        // right-arm entries do.
        PartDefinition left_arm = partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(22, 21).m_171488_(1.5F, 0.0F, -0.5F, 0.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.f_171404_);
        left_arm.m_171599_("sk_al17", CubeListBuilder.m_171558_().m_171514_(22, 21).m_171488_(-1.0F, -2.0F, -1.0F, 0.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.0F, 2.0F, -1.5F, 0.0F, 0.7854F, 0.0F));
        left_arm.m_171599_("sk_al18", CubeListBuilder.m_171558_().m_171514_(22, 21).m_171488_(-1.0F, -2.0F, -1.0F, 0.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.0F, 2.0F, 2.5F, 0.0F, -0.7854F, 0.0F));
        // Each leg, like body, is an empty parent carrying twelve pieces: sk_rl19 to sk_rl30 here,
        // sk_ll31 to sk_ll42 on the left.
        PartDefinition right_leg = partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // Several leg boxes have one size of 0 (2, 7, 0 here; 1, 0, 3 on sk_rl22), so they are
        // flat. Each right-leg box starts at x -2.35 or -1.35, plus -3.35 for the two lower pieces
        // sk_rl23 and sk_rl24.
        right_leg.m_171599_("sk_rl19", CubeListBuilder.m_171558_().m_171514_(4, 20).m_171488_(-2.35F, -2.0506F, -2.5158F, 2.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.25F, 0.5F, 0.25F, 0.0006F, 0.0084F, 0.0003F));
        right_leg.m_171599_("sk_rl20", CubeListBuilder.m_171558_().m_171514_(11, 22).m_171488_(-2.35F, -1.0506F, -2.5159F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.25F, 0.25F, -1.75F, 0.0011F, 1.0119F, 0.0012F));
        right_leg.m_171599_("sk_rl21", CubeListBuilder.m_171558_().m_171514_(11, 22).m_171488_(-2.35F, -1.0506F, -2.5158F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.25F, 0.25F, -0.5F, 0.0006F, 0.3574F, 0.0005F));
        right_leg.m_171599_("sk_rl22", CubeListBuilder.m_171558_().m_171514_(2, 17).m_171488_(-1.35F, -2.0506F, -2.5158F, 1.0F, 0.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.25F, 0.75F, 0.5F, 0.0006F, 0.0084F, 0.0003F));
        right_leg.m_171599_("sk_rl23", CubeListBuilder.m_171558_().m_171514_(20, 28).m_171488_(-3.35F, -2.0506F, -3.5158F, 3.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.0F, 6.0F, 0.75F, 0.1755F, 0.0083F, 0.0003F));
        right_leg.m_171599_("sk_rl24", CubeListBuilder.m_171558_().m_171514_(33, 28).m_171488_(-3.35F, -1.0506F, -2.5158F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.5F, 5.75F, 3.5F, 0.0009F, 0.0083F, 0.0003F));
        right_leg.m_171599_("sk_rl25", CubeListBuilder.m_171558_().m_171514_(11, 22).m_171488_(-2.35F, -1.0506F, -2.5158F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.75F, 0.25F, 1.0F, 0.0007F, -0.5152F, -0.0001F));
        right_leg.m_171599_("sk_rl26", CubeListBuilder.m_171558_().m_171514_(9, 21).m_171488_(-2.35F, -2.0506F, -2.5158F, 2.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.5F, 0.75F, -1.25F, -3.141F, -0.0084F, 3.1413F));
        right_leg.m_171599_("sk_rl27", CubeListBuilder.m_171558_().m_171514_(1, 21).m_171488_(-2.35F, -1.0506F, -2.5159F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.75F, 0.25F, -1.75F, -3.1409F, 0.5152F, -3.1415F));
        right_leg.m_171599_("sk_rl28", CubeListBuilder.m_171558_().m_171514_(6, 22).m_171488_(-2.35F, -1.0506F, -2.5158F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.5F, 0.25F, -0.5F, -3.141F, -0.3574F, 3.1411F));
        right_leg.m_171599_("sk_rl29", CubeListBuilder.m_171558_().m_171514_(3, 20).m_171488_(-2.35F, -1.0506F, -2.5159F, 2.0F, 8.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.25F, 0.25F, -2.0F, 3.0732F, 1.5624F, 3.0735F));
        right_leg.m_171599_("sk_rl30", CubeListBuilder.m_171558_().m_171514_(1, 21).m_171488_(-2.35F, -1.0506F, -2.5159F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.75F, 0.25F, -1.75F, 3.139F, 1.3443F, 3.1394F));
        // The left-leg pieces mirror the right ones by the same rule as the body. sk_rl19 spans x
        // -2.35 to -0.35 (width 2), so its partner sk_ll40 starts at -(-2.35 + 2) = 0.35. The y
        // and z box values are kept.
        PartDefinition left_leg = partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        left_leg.m_171599_("sk_ll31", CubeListBuilder.m_171558_().m_171514_(11, 22).m_171480_().m_171488_(1.35F, -1.0506F, -2.5158F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-0.75F, 0.25F, 1.0F, 0.0007F, 0.5152F, 0.0001F));
        // sk_ll32 and sk_ll34 are the only left-leg entries built without the
        // m_171480_/m_171555_(false) wrap.
        left_leg.m_171599_("sk_ll32", CubeListBuilder.m_171558_().m_171514_(2, 18).m_171488_(0.35F, -2.0506F, -2.5158F, 1.0F, 0.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.25F, 0.75F, 0.5F, 0.0006F, -0.0084F, -0.0003F));
        left_leg.m_171599_("sk_ll33", CubeListBuilder.m_171558_().m_171514_(6, 22).m_171480_().m_171488_(1.35F, -1.0506F, -2.5158F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(2.5F, 0.25F, -0.5F, -3.141F, 0.3574F, -3.1411F));
        left_leg.m_171599_("sk_ll34", CubeListBuilder.m_171558_().m_171514_(6, 22).m_171488_(1.35F, -1.0506F, -2.5159F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.75F, 0.25F, -1.75F, -3.1409F, -0.5152F, 3.1415F));
        left_leg.m_171599_("sk_ll35", CubeListBuilder.m_171558_().m_171514_(9, 21).m_171480_().m_171488_(0.35F, -2.0506F, -2.5158F, 2.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(2.5F, 0.75F, -1.25F, -3.141F, 0.0084F, -3.1413F));
        left_leg.m_171599_("sk_ll36", CubeListBuilder.m_171558_().m_171514_(1, 21).m_171480_().m_171488_(1.35F, -1.0506F, -2.5159F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(0.75F, 0.25F, -1.75F, 3.139F, -1.3443F, -3.1394F));
        left_leg.m_171599_("sk_ll37", CubeListBuilder.m_171558_().m_171514_(3, 20).m_171480_().m_171488_(0.35F, -1.0506F, -2.5159F, 2.0F, 8.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(0.25F, 0.25F, -2.0F, 3.0732F, -1.5624F, -3.0735F));
        left_leg.m_171599_("sk_ll38", CubeListBuilder.m_171558_().m_171514_(11, 22).m_171480_().m_171488_(1.35F, -1.0506F, -2.5159F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-0.25F, 0.25F, -1.75F, 0.0011F, -1.0119F, -0.0012F));
        left_leg.m_171599_("sk_ll39", CubeListBuilder.m_171558_().m_171514_(11, 22).m_171480_().m_171488_(1.35F, -1.0506F, -2.5158F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-0.25F, 0.25F, -0.5F, 0.0006F, -0.3574F, -0.0005F));
        left_leg.m_171599_("sk_ll40", CubeListBuilder.m_171558_().m_171514_(4, 20).m_171480_().m_171488_(0.35F, -2.0506F, -2.5158F, 2.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-0.25F, 0.5F, 0.25F, 0.0006F, -0.0084F, -0.0003F));
        left_leg.m_171599_("sk_ll41", CubeListBuilder.m_171558_().m_171514_(33, 28).m_171480_().m_171488_(1.35F, -1.0506F, -2.5158F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-1.5F, 5.75F, 3.5F, 0.0009F, -0.0083F, -0.0003F));
        left_leg.m_171599_("sk_ll42", CubeListBuilder.m_171558_().m_171514_(20, 28).m_171480_().m_171488_(0.35F, -2.0506F, -3.5158F, 3.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-1.0F, 6.0F, 0.75F, 0.1755F, -0.0083F, -0.0003F));
        // Every m_171514_ pair used above stays below the two integers passed here: the largest
        // first value is 33 and the largest second value is 28.
        return LayerDefinition.m_171565_(meshdefinition, 64, 32);
    }

    /**
     * Because this override does not call super, HumanoidModel's version never runs for this
     * class, so none of the parts is moved by this method.
     */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Intentionally empty: the parts keep the pose they are given from outside.
    }
}
