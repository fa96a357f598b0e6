/*
 * Builds the client-side geometry of a crossbow turret on a tripod, and hands each named piece to
 * the RiggedModel base through put. createBodyLayer lays out the whole part tree once, with every
 * part placed relative to its parent. The constructor then receives a root holding that tree and
 * re-walks the same name paths to fetch each piece, passing put the name of the part it hangs
 * under. The names in the constructor and in createBodyLayer must stay identical, because every
 * lookup follows the exact path the layer created.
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

/** Crossbow Turret Mk2 model.
 *
 *  Part hierarchy:
 *    base (tripod)
 *     ├─ leg0/leg1/leg2
 *     └─ head
 *         └─ cradle
 *             ├─ slide
 *             ├─ limb_l/r, string_l/r, loaded0, grips, lamp
 *             │   └─ lamp_glass
 *    bracket
 *
 *  grips, lamp, lamp_glass and bracket are registered as optional parts. */
public class CrossbowMk2TurretModel extends RiggedModel {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("alvidor", "crossbow_mk2"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/block/crossbow_mk2.png");

    /**
     * Tripod hub at root level; leg0 to leg2 and head are its children, so a pose on base carries
     * all of them and everything above head.
     */
    public final ModelPart base;

    public final ModelPart leg0, leg1, leg2;

    /**
     * head is offset 14 units above base's pivot, which is the upper end of base's pole (y -14 to
     * -6), and it carries the whole cradle.
     */
    public final ModelPart head;

    /**
     * cradle pivots 4 units above head, so its pivot lies at 24 - 14 - 4 = 6 on the root's
     * vertical axis; the crossbow pieces below are placed relative to that point.
     */
    public final ModelPart cradle;

    /**
     * slide has no boxes and zero offset, so it marks the cradle's own origin as a separately
     * named part.
     */
    public final ModelPart slide;

    public final ModelPart limb_l, limb_r;

    /**
     * Each string's pivot is set at the outer tip of its limb in createBodyLayer, so string and
     * limb numbers must be changed together.
     */
    public final ModelPart string_l, string_r;

    public final ModelPart loaded0;

    public final ModelPart grips;

    public final ModelPart lamp;

    /**
     * lamp_glass is a child of lamp rather than of cradle, so its pose stacks on top of lamp's.
     */
    public final ModelPart lamp_glass;

    /**
     * bracket hangs directly from the root at the same 24-unit offset as base, so poses on base,
     * head or cradle leave it in place.
     */
    public final ModelPart bracket;

    /**
     * Each part is fetched by re-walking the chain from root, for example lamp_glass through base,
     * head, cradle and lamp. The third put argument is the enclosing part's name, and null for the
     * two root-level parts, base and bracket.
     */
    public CrossbowMk2TurretModel(ModelPart root) {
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
        // optional runs after every put and names only parts already passed to put.
        optional("grips", "lamp", "lamp_glass", "bracket");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // base's two boxes are the hub, spanning y -6 to -4, and the 2×8×2 pole from y -14 to -6
        // whose top head is placed on.
        PartDefinition base = partdefinition.m_171599_("base", CubeListBuilder.m_171558_().m_171514_(28, 65).m_171481_(-1.5F, -6.0F, -1.5F, 3.0F, 2.0F, 3.0F).m_171514_(12, 68).m_171481_(-1.0F, -14.0F, -1.0F, 2.0F, 8.0F, 2.0F), PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        // Tripod legs: each tilted 45° outward, spaced 120° apart around Y.
        base.m_171599_("leg0", CubeListBuilder.m_171558_().m_171514_(60, 48).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 7.0F, 1.0F), PartPose.m_171423_(0.0F, -5.0F, 0.0F, -0.7853982F, 0.0F, 0.0F));

        // Like leg0, leg1 and leg2 pivot at y = -5, the middle of the hub box, and run 7 units
        // from there; only their Y rotation of ∓2.0943952 (2π/3) differs.
        base.m_171599_("leg1", CubeListBuilder.m_171558_().m_171514_(60, 56).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 7.0F, 1.0F), PartPose.m_171423_(0.0F, -5.0F, 0.0F, -0.7853982F, -2.0943952F, 0.0F));

        base.m_171599_("leg2", CubeListBuilder.m_171558_().m_171514_(60, 64).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 7.0F, 1.0F), PartPose.m_171423_(0.0F, -5.0F, 0.0F, -0.7853982F, 2.0943952F, 0.0F));

        // head's four boxes form a flat plate and two uprights at x 2 to 3 and -3 to -2. cradle's
        // cross bar, from x -2.5 to 2.5, reaches into both uprights.
        PartDefinition head = base.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(42, 51).m_171481_(-2.0F, -1.0F, -2.0F, 4.0F, 1.0F, 4.0F).m_171514_(0, 54).m_171481_(-3.0F, -2.0F, -1.0F, 6.0F, 1.0F, 2.0F).m_171514_(0, 71).m_171481_(2.0F, -5.0F, -1.0F, 1.0F, 3.0F, 2.0F).m_171514_(6, 71).m_171481_(-3.0F, -5.0F, -1.0F, 1.0F, 3.0F, 2.0F), PartPose.m_171419_(0.0F, -14.0F, 0.0F));

        // The stock box runs from z -11 to 9. The 3-deep block from z 9 to 12 surrounds z = 10.5,
        // where both limbs are pivoted, and the two side boxes and the top plate sit near the
        // front end.
        PartDefinition cradle = head.m_171599_("cradle", CubeListBuilder.m_171558_().m_171514_(12, 66).m_171481_(-2.5F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F).m_171514_(0, 24).m_171481_(-1.0F, -1.0F, -11.0F, 2.0F, 2.0F, 20.0F).m_171514_(14, 60).m_171481_(-2.0F, -3.0F, 9.0F, 4.0F, 3.0F, 3.0F).m_171514_(42, 56).m_171481_(0.0F, -4.0F, -10.0F, 2.0F, 3.0F, 5.0F).m_171514_(0, 57).m_171481_(-2.0F, -4.0F, -10.0F, 2.0F, 3.0F, 5.0F).m_171514_(28, 60).m_171481_(-1.5F, -5.0F, -9.5F, 3.0F, 1.0F, 4.0F), PartPose.m_171419_(0.0F, -4.0F, 0.0F));

        cradle.m_171599_("slide", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // limb_l is pivoted 2 units left of centre and turned 0.43633232 rad (25°) about Y. Its
        // 12-unit arm ends in a 2×3×3 cap from x 11 to 13, and limb_r mirrors every value in X.
        cradle.m_171599_("limb_l", CubeListBuilder.m_171558_().m_171514_(0, 48).m_171481_(0.0F, -1.0F, -0.5F, 12.0F, 2.0F, 1.0F).m_171514_(40, 66).m_171481_(11.0F, -1.5F, -1.5F, 2.0F, 3.0F, 3.0F), PartPose.m_171423_(2.0F, -1.5F, 10.5F, 0.0F, 0.43633232F, 0.0F));

        cradle.m_171599_("limb_r", CubeListBuilder.m_171558_().m_171514_(26, 48).m_171481_(-12.0F, -1.0F, -0.5F, 12.0F, 2.0F, 1.0F).m_171514_(50, 66).m_171481_(-13.0F, -1.5F, -1.5F, 2.0F, 3.0F, 3.0F), PartPose.m_171423_(-2.0F, -1.5F, 10.5F, 0.0F, -0.43633232F, 0.0F));

        // string_l's pivot is limb_l's arm tip: 2 + 12·cos 25° ≈ 12.8757 and 10.5 − 12·sin 25° ≈
        // 5.4286. Changing the limb's length, pivot or angle means recomputing this point, and
        // string_r uses the same point mirrored in X with the opposite rotation.
        cradle.m_171599_("string_l", CubeListBuilder.m_171558_().m_171514_(0, 46).m_171481_(-15.0F, -0.5F, -0.5F, 15.0F, 1.0F, 1.0F), PartPose.m_171423_(12.875693F, -1.5F, 5.4285808F, 0.0F, -0.68077457F, 0.0F));

        cradle.m_171599_("string_r", CubeListBuilder.m_171558_().m_171514_(32, 46).m_171481_(0.0F, -0.5F, -0.5F, 15.0F, 1.0F, 1.0F), PartPose.m_171423_(-12.875693F, -1.5F, 5.4285808F, 0.0F, 0.68077457F, 0.0F));

        // Offset to z = 14, the 23-long box covers z -5 to 18 in cradle space and the short piece
        // covers 18 to 20. Both lie at y = -1.5, level with the limbs and strings.
        cradle.m_171599_("loaded0", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.5F, -0.5F, -19.0F, 1.0F, 1.0F, 23.0F).m_171514_(20, 72).m_171481_(-0.5F, -0.5F, 4.0F, 1.0F, 1.0F, 2.0F), PartPose.m_171419_(0.0F, -1.5F, 14.0F));

        // grips, lamp and lamp_glass use zero offset, so their boxes sit directly in cradle space.
        // The grips cross bar at z -12 to -11 lies just past the stock's end at z = -11.
        cradle.m_171599_("grips", CubeListBuilder.m_171558_().m_171514_(42, 64).m_171481_(-3.0F, -0.5F, -12.0F, 6.0F, 1.0F, 1.0F).m_171514_(20, 68).m_171481_(1.5F, -1.0F, -12.5F, 2.0F, 2.0F, 2.0F).m_171514_(28, 70).m_171481_(-3.5F, -1.0F, -12.5F, 2.0F, 2.0F, 2.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        PartDefinition lamp = cradle.m_171599_("lamp", CubeListBuilder.m_171558_().m_171514_(0, 65).m_171481_(-4.0F, -1.0F, 3.0F, 3.0F, 3.0F, 3.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // The 2×2×1 pane starts at z = 6, the lamp box's far face, inset 0.5 on each side (x -3.5
        // to -1.5, y -0.5 to 1.5).
        lamp.m_171599_("lamp_glass", CubeListBuilder.m_171558_().m_171514_(36, 72).m_171481_(-3.5F, -0.5F, 6.0F, 2.0F, 2.0F, 1.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // bracket is added to the root, not to base, and shares base's 24 offset. Its 8×8 plate
        // spans z -8 to -7, with a ledge from z -7 to -5 and two side pieces in front of it.
        partdefinition.m_171599_("bracket", CubeListBuilder.m_171558_().m_171514_(24, 51).m_171481_(-4.0F, -8.0F, -8.0F, 8.0F, 8.0F, 1.0F).m_171514_(0, 51).m_171481_(-5.0F, -1.0F, -7.0F, 10.0F, 1.0F, 2.0F).m_171514_(42, 72).m_171481_(4.0F, -5.0F, -7.0F, 1.0F, 4.0F, 1.0F).m_171514_(46, 72).m_171481_(-5.0F, -5.0F, -7.0F, 1.0F, 4.0F, 1.0F), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        return LayerDefinition.m_171565_(meshdefinition, 64, 128);
    }
}
