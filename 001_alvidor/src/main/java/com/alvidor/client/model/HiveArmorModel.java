/*
 * Defines a fixed armor mesh over a humanoid skeleton: one static builder lays out the cubes on
 * the head, body, arms and legs, and the constructor passes a root part carrying those named
 * children to HumanoidModel. Every piece is hung under one of seven top-level parts: head, hat,
 * body, right_arm, left_arm, right_leg and left_leg. Most right-side pieces have a left twin whose
 * X offset and last two angles are negated. The pose method is overridden with an empty body, so
 * the pose logic HumanoidModel would otherwise run there never runs for this model.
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
 * Armor model for Hive bodies: hive mobs, and players and pets of a hive race.
 */
public class HiveArmorModel<T extends LivingEntity> extends HumanoidModel<T> {
	/**
	 * A layer lookup must match all three parts: namespace alvidor, path hive_armor and layer
	 * name main.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(new ResourceLocation("alvidor", "hive_armor"), "main");

	/**
	 * The root must hold the head, hat, body, arm and leg children that createBodyLayer declares,
	 * because HumanoidModel's constructor looks those children up by name.
	 */
	public HiveArmorModel(ModelPart root) {
		super(root);
	}

	/**
	 * Keeps no state: each call rebuilds the whole mesh from constants and returns a fresh
	 * LayerDefinition, so two calls give definitions built from identical values.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		// The first two cubes share every size value and differ only in the first coordinate, -2.5
		// versus 2.5, forming a pair of walls. The third starts at -2.5 with a first size of 5, so
		// it ends at 2.5 and bridges them. Its Y range, -11 plus a height of 1, ends at -10, where
		// the walls begin, so it sits flush on top of them.
		PartDefinition head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(16, 3).m_171488_(-2.5F, -10.0F, -2.25F, 0.0F, 3.0F, 6.0F, new CubeDeformation(0.0F))
		.m_171514_(16, 3).m_171480_().m_171488_(2.5F, -10.0F, -2.25F, 0.0F, 3.0F, 6.0F, new CubeDeformation(0.0F)).m_171555_(false)
		.m_171514_(17, 22).m_171480_().m_171488_(-2.5F, -11.0F, -2.25F, 5.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)).m_171555_(false)
		.m_171514_(7, 6).m_171480_().m_171488_(-1.5F, -11.0F, 3.75F, 3.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.f_171404_);

		// 1.5707964 is pi/2 in radians. head_r1 and head_r3 below share this cube and pose except
		// for Z, 2.75 against -3.25. That gap of 6 equals the depth value of the head's side
		// walls.
		PartDefinition head_r1 = head.m_171599_("head_r1", CubeListBuilder.m_171558_().m_171514_(41, 16).m_171480_().m_171488_(-1.0F, -3.0F, -4.0F, 0.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(1.5F, -7.0F, 2.75F, 0.0F, 1.5707964F, 0.0F));

		// This piece is smaller, with sizes 2 and 2 instead of 3 and 5. It sits lower, at Y -4,
		// and toward the front, at Z -3.25, with the same pi/2 middle angle.
		PartDefinition head_r2 = head.m_171599_("head_r2", CubeListBuilder.m_171558_().m_171514_(10, 7).m_171480_().m_171488_(-1.0F, -3.0F, -2.0F, 0.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(1.0F, -4.0F, -3.25F, 0.0F, 1.5707964F, 0.0F));

		PartDefinition head_r3 = head.m_171599_("head_r3", CubeListBuilder.m_171558_().m_171514_(7, 3).m_171480_().m_171488_(-1.0F, -3.0F, -4.0F, 0.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(1.5F, -7.0F, -3.25F, 0.0F, 1.5707964F, 0.0F));

		// The hat carries no cubes but is still declared, because HumanoidModel expects a child
		// with this name under the root.
		PartDefinition hat = partdefinition.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);

		// The body has no cubes of its own; all of its geometry lives in the hive_br children.
		PartDefinition body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.f_171404_);

		// hive_br1 mirrors hive_br10. The X offsets are -0.5 and 0.5, and the middle angles are
		// 0.3927 (pi/8) and -0.3927. The cube of hive_br1 spans -3 to 2, and that of hive_br10
		// spans -2 to 3, each with width 5.
		PartDefinition hive_br1 = body.m_171599_("hive_br1", CubeListBuilder.m_171558_().m_171514_(17, 23).m_171488_(-3.0F, -3.0F, -4.0F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.5F, -1.25F, 0.0F, 0.0F, 0.3927F, 0.0F));

		// hive_br2 through hive_br4 are centered on X 0 and tilt only about the first axis. The
		// angles are -0.0873, about 5 degrees, -0.5236 (pi/6) and -0.1309, about 7.5 degrees.
		PartDefinition hive_br2 = body.m_171599_("hive_br2", CubeListBuilder.m_171558_().m_171514_(32, 25).m_171488_(-2.0F, -3.0F, 1.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 3.0F, 0.25F, -0.0873F, 0.0F, 0.0F));

		PartDefinition hive_br3 = body.m_171599_("hive_br3", CubeListBuilder.m_171558_().m_171514_(18, 26).m_171488_(-3.0F, -2.0F, 1.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 1.5F, -0.5236F, 0.0F, 0.0F));

		PartDefinition hive_br4 = body.m_171599_("hive_br4", CubeListBuilder.m_171558_().m_171514_(16, 24).m_171488_(-4.0F, -2.0F, 0.0F, 8.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -2.0F, 2.25F, -0.1309F, 0.0F, 0.0F));

		// hive_br5 pairs with hive_br11. The X offset flips from 0.5 to -0.5, and the middle angle
		// flips sign, while the 0.1309 tilt is kept.
		PartDefinition hive_br5 = body.m_171599_("hive_br5", CubeListBuilder.m_171558_().m_171514_(21, 28).m_171488_(-2.0F, 0.0F, -4.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.5F, 1.25F, 2.0F, 0.1309F, 0.3927F, 0.0F));

		// hive_br6 pairs with hive_br8. Both trailing angles flip sign (0.3829 and 0.0894), and
		// the cube's first coordinate moves from -2 to -1 so the width of 3 mirrors about 0.
		PartDefinition hive_br6 = body.m_171599_("hive_br6", CubeListBuilder.m_171558_().m_171514_(21, 26).m_171488_(-2.0F, 0.0F, -4.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.5F, -0.5F, 1.0F, 0.2355F, 0.3829F, 0.0894F));

		// hive_br7 and hive_br9 sit at X -3.5 and 3.5, with a first angle of -1.5309, just short
		// of -pi/2. Both trailing angles flip sign between them.
		PartDefinition hive_br7 = body.m_171599_("hive_br7", CubeListBuilder.m_171558_().m_171514_(27, 22).m_171488_(-3.0F, -3.0F, -5.0F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.5F, -0.25F, 0.0F, -1.5309F, 0.0056F, -0.1475F));

		PartDefinition hive_br8 = body.m_171599_("hive_br8", CubeListBuilder.m_171558_().m_171514_(21, 26).m_171480_().m_171488_(-1.0F, 0.0F, -4.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-0.5F, -0.5F, 1.0F, 0.2355F, -0.3829F, -0.0894F));

		PartDefinition hive_br9 = body.m_171599_("hive_br9", CubeListBuilder.m_171558_().m_171514_(27, 22).m_171480_().m_171488_(-2.0F, -3.0F, -5.0F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(3.5F, -0.25F, 0.0F, -1.5309F, -0.0056F, 0.1475F));

		PartDefinition hive_br10 = body.m_171599_("hive_br10", CubeListBuilder.m_171558_().m_171514_(17, 23).m_171480_().m_171488_(-2.0F, -3.0F, -4.0F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(0.5F, -1.25F, 0.0F, 0.0F, -0.3927F, 0.0F));

		PartDefinition hive_br11 = body.m_171599_("hive_br11", CubeListBuilder.m_171558_().m_171514_(21, 28).m_171480_().m_171488_(-1.0F, 0.0F, -4.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-0.5F, 1.25F, 2.0F, 0.1309F, -0.3927F, 0.0F));

		// The right arm has its own thin cube plus two slats. All four arm slats, on both arms,
		// use the same integer pair (9, 3) and the same sizes 0, 6 and 2.
		PartDefinition right_arm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(9, 3).m_171480_().m_171488_(-1.5F, 0.0F, -0.5F, 0.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.f_171404_);

		// hive_ar12 and hive_ar13 differ only in Z, 2.5 against -1.5, and in the sign of the
		// 0.7854 (pi/4) middle angle. This splays the two slats in opposite directions.
		PartDefinition hive_ar12 = right_arm.m_171599_("hive_ar12", CubeListBuilder.m_171558_().m_171514_(9, 3).m_171480_().m_171488_(1.0F, -2.0F, -1.0F, 0.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-2.0F, 2.0F, 2.5F, 0.0F, 0.7854F, 0.0F));

		PartDefinition hive_ar13 = right_arm.m_171599_("hive_ar13", CubeListBuilder.m_171558_().m_171514_(9, 3).m_171480_().m_171488_(1.0F, -2.0F, -1.0F, 0.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-2.0F, 2.0F, -1.5F, 0.0F, -0.7854F, 0.0F));

		// Mirrors right_arm: its cube starts at X 1.5 instead of -1.5, with the same sizes.
		PartDefinition left_arm = partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(9, 3).m_171488_(1.5F, 0.0F, -0.5F, 0.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.f_171404_);

		// hive_al14 and hive_al15 mirror hive_ar13 and hive_ar12. The X offset is 2 instead of -2,
		// the cube starts at -1 instead of 1, and the pi/4 angle keeps the sign that matches its
		// Z.
		PartDefinition hive_al14 = left_arm.m_171599_("hive_al14", CubeListBuilder.m_171558_().m_171514_(9, 3).m_171488_(-1.0F, -2.0F, -1.0F, 0.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.0F, 2.0F, -1.5F, 0.0F, 0.7854F, 0.0F));

		PartDefinition hive_al15 = left_arm.m_171599_("hive_al15", CubeListBuilder.m_171558_().m_171514_(9, 3).m_171488_(-1.0F, -2.0F, -1.0F, 0.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.0F, 2.0F, 2.5F, 0.0F, -0.7854F, 0.0F));

		// Like body, right_leg carries no cubes itself. Its twelve hive_rl children, 16 to 27,
		// each have a twin among left_leg's twelve hive_ll children, 28 to 39.
		PartDefinition right_leg = partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.f_171404_);

		// Twin of hive_ll37. The X offsets are 0.25 and -0.25, and the last two angles 0.0084 and
		// -0.0434 flip sign. The cube spans -2.35 to -0.35 here and 0.35 to 2.35 there, with width
		// 2.
		PartDefinition hive_rl16 = right_leg.m_171599_("hive_rl16", CubeListBuilder.m_171558_().m_171514_(4, 21).m_171488_(-2.35F, -2.0506F, -2.5158F, 2.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.25F, 0.5F, 0.25F, 0.0006F, 0.0084F, -0.0434F));

		PartDefinition hive_rl17 = right_leg.m_171599_("hive_rl17", CubeListBuilder.m_171558_().m_171514_(4, 21).m_171488_(-2.35F, -1.0506F, -2.5159F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.25F, 0.25F, -1.75F, 0.0011F, 1.0119F, -0.0424F));

		PartDefinition hive_rl18 = right_leg.m_171599_("hive_rl18", CubeListBuilder.m_171558_().m_171514_(4, 21).m_171488_(-2.35F, -1.0506F, -2.5158F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.25F, 0.25F, -0.5F, 0.0006F, 0.3574F, -0.0432F));

		PartDefinition hive_rl19 = right_leg.m_171599_("hive_rl19", CubeListBuilder.m_171558_().m_171514_(5, 21).m_171488_(-1.35F, -2.0506F, -2.5158F, 1.0F, 0.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.25F, 0.75F, 0.5F, 0.0006F, 0.0084F, -0.0434F));

		// Twin of hive_ll39. Both sit at Y 6, lower than the thin panels at Y 0.25 to 0.75, with a
		// first angle of 0.1755 and a cube of 3 by 3 by 1.
		PartDefinition hive_rl20 = right_leg.m_171599_("hive_rl20", CubeListBuilder.m_171558_().m_171514_(2, 20).m_171488_(-3.35F, -2.0506F, -3.5158F, 3.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.0F, 6.0F, 0.75F, 0.1755F, 0.0083F, 0.0003F));

		PartDefinition hive_rl21 = right_leg.m_171599_("hive_rl21", CubeListBuilder.m_171558_().m_171514_(4, 17).m_171488_(-3.35F, -1.0506F, -2.5158F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.5F, 5.75F, 3.5F, 0.0009F, 0.0083F, 0.0003F));

		PartDefinition hive_rl22 = right_leg.m_171599_("hive_rl22", CubeListBuilder.m_171558_().m_171514_(4, 21).m_171488_(-2.35F, -1.0506F, -2.5158F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.75F, 0.25F, 1.0F, 0.0007F, -0.5152F, -0.0437F));

		// Its first and third angles, -3.141 and 3.0977, are close to -pi and pi. hive_ll32 uses
		// the same first angle with the other two negated.
		PartDefinition hive_rl23 = right_leg.m_171599_("hive_rl23", CubeListBuilder.m_171558_().m_171514_(4, 21).m_171488_(-2.35F, -2.0506F, -2.5159F, 2.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.5F, 0.75F, -1.25F, -3.141F, -0.0084F, 3.0977F));

		PartDefinition hive_rl24 = right_leg.m_171599_("hive_rl24", CubeListBuilder.m_171558_().m_171514_(4, 21).m_171488_(-2.35F, -1.0506F, -2.5159F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.75F, 0.25F, -1.75F, -3.1409F, 0.5152F, 3.098F));

		PartDefinition hive_rl25 = right_leg.m_171599_("hive_rl25", CubeListBuilder.m_171558_().m_171514_(4, 21).m_171488_(-2.35F, -1.0506F, -2.5158F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.5F, 0.25F, -0.5F, -3.141F, -0.3574F, 3.0975F));

		// Twin of hive_ll34. This is the longest leg panel, with a height of 8, and its middle
		// angle of 1.5624 is close to pi/2.
		PartDefinition hive_rl26 = right_leg.m_171599_("hive_rl26", CubeListBuilder.m_171558_().m_171514_(4, 21).m_171488_(-2.35F, -1.0506F, -2.5159F, 2.0F, 8.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.25F, 0.25F, -2.0F, 3.0732F, 1.5624F, 3.0298F));

		PartDefinition hive_rl27 = right_leg.m_171599_("hive_rl27", CubeListBuilder.m_171558_().m_171514_(4, 21).m_171488_(-2.35F, -1.0506F, -2.5159F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.75F, 0.25F, -1.75F, 3.139F, 1.3443F, 3.0957F));

		// Same pattern as right_leg: left_leg has no cubes of its own, only the twelve hive_ll
		// children below.
		PartDefinition left_leg = partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.f_171404_);

		PartDefinition hive_ll28 = left_leg.m_171599_("hive_ll28", CubeListBuilder.m_171558_().m_171514_(4, 21).m_171480_().m_171488_(1.35F, -1.0506F, -2.5158F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-0.75F, 0.25F, 1.0F, 0.0007F, 0.5152F, 0.0437F));

		// Twin of hive_rl19. The integer pair differs, (1, 18) here against (5, 21) there, while
		// sizes and pose stay mirrored.
		PartDefinition hive_ll29 = left_leg.m_171599_("hive_ll29", CubeListBuilder.m_171558_().m_171514_(1, 18).m_171480_().m_171488_(0.35F, -2.0506F, -2.5158F, 1.0F, 0.0F, 3.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(0.25F, 0.75F, 0.5F, 0.0006F, -0.0084F, 0.0434F));

		PartDefinition hive_ll30 = left_leg.m_171599_("hive_ll30", CubeListBuilder.m_171558_().m_171514_(4, 21).m_171480_().m_171488_(1.35F, -1.0506F, -2.5158F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(2.5F, 0.25F, -0.5F, -3.141F, 0.3574F, -3.0975F));

		// Twin of hive_rl24. The integer pair is (6, 20) here against (4, 21) on the right; the
		// pose mirrors with X 2.75 against -2.75.
		PartDefinition hive_ll31 = left_leg.m_171599_("hive_ll31", CubeListBuilder.m_171558_().m_171514_(6, 20).m_171480_().m_171488_(1.35F, -1.0506F, -2.5159F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(2.75F, 0.25F, -1.75F, -3.1409F, -0.5152F, -3.098F));

		PartDefinition hive_ll32 = left_leg.m_171599_("hive_ll32", CubeListBuilder.m_171558_().m_171514_(4, 21).m_171480_().m_171488_(0.35F, -2.0506F, -2.5159F, 2.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(2.5F, 0.75F, -1.25F, -3.141F, 0.0084F, -3.0977F));

		PartDefinition hive_ll33 = left_leg.m_171599_("hive_ll33", CubeListBuilder.m_171558_().m_171514_(4, 21).m_171480_().m_171488_(1.35F, -1.0506F, -2.5159F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(0.75F, 0.25F, -1.75F, 3.139F, -1.3443F, -3.0957F));

		PartDefinition hive_ll34 = left_leg.m_171599_("hive_ll34", CubeListBuilder.m_171558_().m_171514_(4, 21).m_171480_().m_171488_(0.35F, -1.0506F, -2.5159F, 2.0F, 8.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(0.25F, 0.25F, -2.0F, 3.0732F, -1.5624F, -3.0298F));

		PartDefinition hive_ll35 = left_leg.m_171599_("hive_ll35", CubeListBuilder.m_171558_().m_171514_(4, 21).m_171480_().m_171488_(1.35F, -1.0506F, -2.5159F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-0.25F, 0.25F, -1.75F, 0.0011F, -1.0119F, 0.0424F));

		PartDefinition hive_ll36 = left_leg.m_171599_("hive_ll36", CubeListBuilder.m_171558_().m_171514_(4, 21).m_171480_().m_171488_(1.35F, -1.0506F, -2.5158F, 1.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-0.25F, 0.25F, -0.5F, 0.0006F, -0.3574F, 0.0432F));

		PartDefinition hive_ll37 = left_leg.m_171599_("hive_ll37", CubeListBuilder.m_171558_().m_171514_(4, 21).m_171480_().m_171488_(0.35F, -2.0506F, -2.5158F, 2.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-0.25F, 0.5F, 0.25F, 0.0006F, -0.0084F, 0.0434F));

		PartDefinition hive_ll38 = left_leg.m_171599_("hive_ll38", CubeListBuilder.m_171558_().m_171514_(4, 17).m_171480_().m_171488_(1.35F, -1.0506F, -2.5158F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-1.5F, 5.75F, 3.5F, 0.0009F, -0.0083F, -0.0003F));

		PartDefinition hive_ll39 = left_leg.m_171599_("hive_ll39", CubeListBuilder.m_171558_().m_171514_(2, 20).m_171480_().m_171488_(0.35F, -2.0506F, -3.5158F, 3.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-1.0F, 6.0F, 0.75F, 0.1755F, -0.0083F, -0.0003F));
		// The two integers 64 and 32 go with the whole mesh. The integer pairs given per cube
		// above range from (1, 18) up to (41, 16).
		return LayerDefinition.m_171565_(meshdefinition, 64, 32);
	}

	/**
	 * Overriding with an empty body means HumanoidModel's version of this method is not run for
	 * this model. The arguments are accepted and ignored.
	 */
	@Override
	public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// No animation: the parts keep their baked poses.
	}

}
