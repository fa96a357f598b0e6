/*
 * Builds the client-side geometry of a crossbow turret on a tripod and registers each named piece
 * with the RiggedModel base through put. createBodyLayer defines the part tree once, with every
 * piece offset from its parent. The constructor takes a root holding that tree and fetches each
 * part by walking the same chain of names, giving put the name of the part above it. Renaming a
 * part in one place without the other breaks the constructor's lookups, since each one follows the
 * exact path the layer built.
 */
package com.alvidor.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/** Crossbow Turret model.
 *
 *  Part hierarchy:
 *    base (tripod)
 *     ├─ leg0/leg1/leg2
 *     └─ head
 *         └─ cradle
 *             ├─ slide
 *             ├─ limb_l/limb_r
 *             ├─ string_l/string_r
 *             ├─ loaded0
 *             ├─ grips
 *             └─ lamp
 *                 └─ lamp_glass
 *    bracket
 *
 *  grips, lamp, lamp_glass and bracket are registered as optional parts. */
public class CrossbowTurretModel extends RiggedModel {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("alvidor", "crossbow"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/block/crossbow.png");

    /**
     * Root-level hub; legs and head hang from it, so any pose on base moves the whole turret
     * except bracket.
     */
    public final ModelPart base;

    public final ModelPart leg0, leg1, leg2;

    /**
     * Offset 14 above base's pivot, at the upper end of base's pole (y -14 to -6).
     */
    public final ModelPart head;

    /**
     * Pivot sits 4 above head, at 24 - 14 - 4 = 6 on the root's vertical axis; every crossbow
     * piece is placed relative to this point.
     */
    public final ModelPart cradle;

    /**
     * Carries no boxes and zero offset, so it only names the cradle's origin as a part of its own.
     */
    public final ModelPart slide;

    public final ModelPart limb_l, limb_r;

    /**
     * Pivots match the limb tips computed in createBodyLayer, so any change to the limbs must be
     * carried over here.
     */
    public final ModelPart string_l, string_r;

    public final ModelPart loaded0;

    public final ModelPart grips;

    public final ModelPart lamp;

    /**
     * Nested under lamp, so its pose stacks on lamp's instead of on cradle's alone.
     */
    public final ModelPart lamp_glass;

    /**
     * Attached straight to the root with base's 24 offset, so tripod, head and cradle poses never
     * move it.
     */
    public final ModelPart bracket;

    /**
     * Every part is reached by a fresh walk from root through the chain shown in createBodyLayer.
     * The third put argument names the enclosing part, and it is null only for base and bracket,
     * the two parts at root level.
     */
    public CrossbowTurretModel(ModelPart root) {
        super(root);
        base = put("base", root.m_171324_("base"), null);
        leg0 = put("leg0", root.m_171324_("base").m_171324_("leg0"), "base");
        leg1 = put("leg1", root.m_171324_("base").m_171324_("leg1"), "base");
        leg2 = put("leg2", root.m_171324_("base").m_171324_("leg2"), "base");
        head = put("head", root.m_171324_("base").m_171324_("head"), "base");
        cradle = put("cradle", root.m_171324_("base").m_171324_("head").m_171324_("cradle"), "head");
        slide = put("slide", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("slide"), "cradle");
        limb_l = put("limb_l", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("limb_l"), "cradle");
        limb_r = put("limb_r", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("limb_r"), "cradle");
        string_l = put("string_l", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("string_l"), "cradle");
        string_r = put("string_r", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("string_r"), "cradle");
        loaded0 = put("loaded0", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("loaded0"), "cradle");
        grips = put("grips", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("grips"), "cradle");
        lamp = put("lamp", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("lamp"), "cradle");
        lamp_glass = put("lamp_glass", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("lamp").m_171324_("lamp_glass"), "lamp");
        bracket = put("bracket", root.m_171324_("bracket"), null);
        // Called once every put has run, with names that were all passed to put above.
        optional("grips", "lamp", "lamp_glass", "bracket");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // Hub box spans y -6 to -4 and the 2×8×2 pole spans y -14 to -6; head is offset to the
        // pole's upper end.
        PartDefinition base = partdefinition.m_171599_("base", CubeListBuilder.m_171558_().m_171514_(0, 60).m_171481_(-1.5F, -6.0F, -1.5F, 3.0F, 2.0F, 3.0F).m_171514_(56, 56).m_171481_(-1.0F, -14.0F, -1.0F, 2.0F, 8.0F, 2.0F), PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        // Tripod legs: each tilted 45° outward, spaced 120° apart around Y.
        base.m_171599_("leg0", CubeListBuilder.m_171558_().m_171514_(52, 62).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 7.0F, 1.0F), PartPose.m_171423_(0.0F, -5.0F, 0.0F, -0.7853982F, 0.0F, 0.0F));

        // All three legs pivot at y = -5, inside the hub, and reach 7 units out. leg1 and leg2 add
        // ∓2.0943952 rad (2π/3) of Y rotation to leg0's tilt.
        base.m_171599_("leg1", CubeListBuilder.m_171558_().m_171514_(0, 65).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 7.0F, 1.0F), PartPose.m_171423_(0.0F, -5.0F, 0.0F, -0.7853982F, -2.0943952F, 0.0F));

        base.m_171599_("leg2", CubeListBuilder.m_171558_().m_171514_(4, 65).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 7.0F, 1.0F), PartPose.m_171423_(0.0F, -5.0F, 0.0F, -0.7853982F, 2.0943952F, 0.0F));

        // A flat plate plus uprights at x 2 to 3 and -3 to -2; cradle's 5-wide cross bar (x -2.5
        // to 2.5) reaches into both.
        PartDefinition head = base.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(22, 48).m_171481_(-2.0F, -1.0F, -2.0F, 4.0F, 1.0F, 4.0F).m_171514_(0, 51).m_171481_(-3.0F, -2.0F, -1.0F, 6.0F, 1.0F, 2.0F).m_171514_(40, 62).m_171481_(2.0F, -5.0F, -1.0F, 1.0F, 3.0F, 2.0F).m_171514_(46, 62).m_171481_(-3.0F, -5.0F, -1.0F, 1.0F, 3.0F, 2.0F), PartPose.m_171419_(0.0F, -14.0F, 0.0F));

        // The stock runs z -10 to 8. The block at z 8 to 11 encloses z = 9.5, the limbs' pivot
        // line, and the two side boxes sit at the front from z -10 to -5.
        PartDefinition cradle = head.m_171599_("cradle", CubeListBuilder.m_171558_().m_171514_(12, 61).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F).m_171514_(0, 23).m_171481_(-1.0F, -1.0F, -10.0F, 2.0F, 2.0F, 18.0F).m_171514_(0, 54).m_171481_(-2.0F, -3.0F, 8.0F, 4.0F, 3.0F, 3.0F).m_171514_(16, 53).m_171481_(0.0F, -4.0F, -10.0F, 2.0F, 3.0F, 5.0F).m_171514_(30, 53).m_171481_(-2.0F, -4.0F, -10.0F, 2.0F, 3.0F, 5.0F), PartPose.m_171419_(0.0F, -4.0F, 0.0F));

        cradle.m_171599_("slide", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // Pivoted 2 left of centre and yawed 0.43633232 rad (25°), with a 10-unit arm. limb_r
        // mirrors it in X and angle.
        cradle.m_171599_("limb_l", CubeListBuilder.m_171558_().m_171514_(24, 45).m_171481_(0.0F, -1.0F, -0.5F, 10.0F, 2.0F, 1.0F), PartPose.m_171423_(2.0F, -1.5F, 9.5F, 0.0F, 0.43633232F, 0.0F));

        cradle.m_171599_("limb_r", CubeListBuilder.m_171558_().m_171514_(0, 48).m_171481_(-10.0F, -1.0F, -0.5F, 10.0F, 2.0F, 1.0F), PartPose.m_171423_(-2.0F, -1.5F, 9.5F, 0.0F, -0.43633232F, 0.0F));

        // The pivot is limb_l's arm tip: 2 + 10·cos 25° ≈ 11.0631 and 9.5 − 10·sin 25° ≈ 5.2738.
        // string_r takes the mirrored point and the opposite 0.7484246 rotation.
        cradle.m_171599_("string_l", CubeListBuilder.m_171558_().m_171514_(0, 43).m_171481_(-14.0F, -0.5F, -0.5F, 14.0F, 1.0F, 1.0F), PartPose.m_171423_(11.063078F, -1.5F, 5.2738175F, 0.0F, -0.7484246F, 0.0F));

        cradle.m_171599_("string_r", CubeListBuilder.m_171558_().m_171514_(30, 43).m_171481_(0.0F, -0.5F, -0.5F, 14.0F, 1.0F, 1.0F), PartPose.m_171423_(-11.063078F, -1.5F, 5.2738175F, 0.0F, 0.7484246F, 0.0F));

        // Offset to z = 13, the 22-long box spans z -5 to 17 in cradle space and the 2-long piece
        // spans 17 to 19, both at the limbs' height of -1.5.
        cradle.m_171599_("loaded0", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, -0.5F, -18.0F, 1.0F, 1.0F, 22.0F).m_171514_(12, 63).m_171481_(-0.5F, -0.5F, 4.0F, 1.0F, 1.0F, 2.0F), PartPose.m_171419_(0.0F, -1.5F, 13.0F));

        // Zero offset places the grips directly in cradle space; the cross bar at z -11 to -10
        // sits just beyond the stock's end at -10.
        cradle.m_171599_("grips", CubeListBuilder.m_171558_().m_171514_(44, 54).m_171481_(-3.0F, -0.5F, -11.0F, 6.0F, 1.0F, 1.0F).m_171514_(24, 61).m_171481_(1.5F, -1.0F, -11.5F, 2.0F, 2.0F, 2.0F).m_171514_(32, 61).m_171481_(-3.5F, -1.0F, -11.5F, 2.0F, 2.0F, 2.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        PartDefinition lamp = cradle.m_171599_("lamp", CubeListBuilder.m_171558_().m_171514_(44, 56).m_171481_(-4.0F, -1.0F, 3.0F, 3.0F, 3.0F, 3.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // The pane begins at z = 6, the lamp box's far face, inset 0.5 on every side of the lamp's
        // 3×3 face.
        lamp.m_171599_("lamp_glass", CubeListBuilder.m_171558_().m_171514_(18, 63).m_171481_(-3.5F, -0.5F, 6.0F, 2.0F, 2.0F, 1.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // Sits on the root beside base rather than under it. The plate spans z -8 to -7, with a
        // ledge and side pieces reaching forward to z -5.
        partdefinition.m_171599_("bracket", CubeListBuilder.m_171558_().m_171514_(46, 45).m_171481_(-4.0F, -8.0F, -8.0F, 8.0F, 8.0F, 1.0F).m_171514_(0, 45).m_171481_(-5.0F, -1.0F, -7.0F, 10.0F, 1.0F, 2.0F).m_171514_(8, 65).m_171481_(4.0F, -5.0F, -7.0F, 1.0F, 4.0F, 1.0F).m_171514_(24, 65).m_171481_(-5.0F, -5.0F, -7.0F, 1.0F, 4.0F, 1.0F), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        return LayerDefinition.m_171565_(meshdefinition, 64, 128);
    }
}
