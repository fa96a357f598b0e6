/*
 * Builds a multi-part model: a body carrying five ribs in an arc, two shutters, an arm and a head
 * chain (cradle, slide and two loaded parts), with two two-piece legs beside it. createBodyLayer
 * creates the part tree and its cubes. The constructor takes the baked root, walks it by the same
 * names, and registers each part with RiggedModel through put, naming its parent or giving null
 * for parts directly under the root. The public final fields hold what each put call returns, so
 * outside code can reach every part directly.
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

/**
 * Animated model: Slot Machine Body.
 *
 * <p>Part hierarchy:
 * <pre>
 *   body        – carcass
 *     rib2      – rotX +π/2
 *     rib3      – rotX +3π/4
 *     rib4      – rotX +π
 *     ribn3     – rotX -3π/4
 *     ribn2     – rotX -π/2
 *     shutter_t – top shutter, rotX +70°
 *     shutter_b – bottom shutter, rotX -70°
 *     arm
 *     head
 *       cradle
 *         slide
 *           loaded0
 *           loaded1
 *   leg_l
 *     shin_l
 *   leg_r
 *     shin_r
 * </pre>
 */
public class SlotMachineBody extends RiggedModel {

    /** Model layer for this model. */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("alvidor", "slot_machine"), "main");

    /** Texture atlas for this model. */
    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "alvidor", "textures/entity/slot_machine.png");

    // ── Named accessors ───────────────────────────────────────────────────────

    public final ModelPart body;
    /**
     * rib2 through ribn2 are the five arc parts from createBodyLayer, declared in the order they
     * sit from top to bottom.
     */
    public final ModelPart rib2, rib3, rib4, ribn3, ribn2;
    public final ModelPart shutter_t, shutter_b;
    /**
     * cradle, slide, loaded0 and loaded1 form a chain under head, so moving any of them also moves
     * every part below it in that chain.
     */
    public final ModelPart arm, head, cradle, slide, loaded0, loaded1;
    /**
     * leg_l and leg_r hang from the root, not from body, so posing body leaves the legs where they
     * are.
     */
    public final ModelPart leg_l, shin_l;
    public final ModelPart leg_r, shin_r;

    /**
     * Each part is fetched by walking down from root through its full path of names, not by
     * reusing the parent found on an earlier line. The parent name passed to put is always the
     * step just before the part's own name, and it is null for body, leg_l and leg_r, which sit
     * directly under root.
     */
    public SlotMachineBody(ModelPart root) {
        super(root);
        // Parents are put before their children all the way down the list (body before rib2, head
        // before cradle, cradle before slide, slide before loaded0). A reordering of these lines
        // should keep that order.
        body      = put("body",      root.m_171324_("body"),      null);
        rib2      = put("rib2",      root.m_171324_("body").m_171324_("rib2"),      "body");
        rib3      = put("rib3",      root.m_171324_("body").m_171324_("rib3"),      "body");
        rib4      = put("rib4",      root.m_171324_("body").m_171324_("rib4"),      "body");
        ribn3     = put("ribn3",     root.m_171324_("body").m_171324_("ribn3"),     "body");
        ribn2     = put("ribn2",     root.m_171324_("body").m_171324_("ribn2"),     "body");
        shutter_t = put("shutter_t", root.m_171324_("body").m_171324_("shutter_t"), "body");
        shutter_b = put("shutter_b", root.m_171324_("body").m_171324_("shutter_b"), "body");
        arm       = put("arm",       root.m_171324_("body").m_171324_("arm"),       "body");
        head      = put("head",      root.m_171324_("body").m_171324_("head"),      "body");
        cradle    = put("cradle",    root.m_171324_("body").m_171324_("head").m_171324_("cradle"),   "head");
        slide     = put("slide",     root.m_171324_("body").m_171324_("head").m_171324_("cradle").m_171324_("slide"), "cradle");
        loaded0   = put("loaded0",   root.m_171324_("body").m_171324_("head").m_171324_("cradle").m_171324_("slide").m_171324_("loaded0"), "slide");
        loaded1   = put("loaded1",   root.m_171324_("body").m_171324_("head").m_171324_("cradle").m_171324_("slide").m_171324_("loaded1"), "slide");
        leg_l     = put("leg_l",     root.m_171324_("leg_l"),     null);
        shin_l    = put("shin_l",    root.m_171324_("leg_l").m_171324_("shin_l"),  "leg_l");
        leg_r     = put("leg_r",     root.m_171324_("leg_r"),     null);
        shin_r    = put("shin_r",    root.m_171324_("leg_r").m_171324_("shin_r"),  "leg_r");
    }

    // ── Layer definition ──────────────────────────────────────────────────────

    public static LayerDefinition createBodyLayer() {
        // Builds a new mesh on each call. arm's pivot sits at y −9, level with the centre of the
        // rib arc, and at x −10.5, past the side cubes at ±8.5. head sits at y −20 and cradle 5
        // above that. slide's pose is all zeros, so it starts where cradle is. loaded0 and loaded1
        // sit at z 16 and x ±1.5 under slide, so moving slide carries both with it.
        MeshDefinition mesh  = new MeshDefinition();
        // Only body, leg_l and leg_r are added directly to root; every other part hangs somewhere
        // below body.
        PartDefinition root  = mesh.m_171576_();

        // Of body's ten cubes, the last two differ only in the sign of their first argument (−8.5
        // and 8.5) and their texture pair, which makes them a mirrored pair. The five small cubes
        // at z 8 step x by 2.5, from 4.5 down to −5.5.
        PartDefinition body = root.m_171599_("body",
            CubeListBuilder.m_171558_()
                .m_171514_(44, 162).m_171481_(-2f, -1f, -3f,  4f, 3f, 6f)
                .m_171514_(0, 98).m_171481_(-6f, -1f, 3f,  12f, 2f, 5f)
                .m_171514_(12, 205).m_171481_(4.5f, -0.5f, 8f,  1f, 1f, 1f)
                .m_171514_(12, 207).m_171481_(2f,   -0.5f, 8f,  1f, 1f, 1f)
                .m_171514_(12, 209).m_171481_(-0.5f, -0.5f, 8f,  1f, 1f, 1f)
                .m_171514_(12, 211).m_171481_(-3f,   -0.5f, 8f,  1f, 1f, 1f)
                .m_171514_(58, 211).m_171481_(-5.5f, -0.5f, 8f,  1f, 1f, 1f)
                .m_171514_(16, 185).m_171481_(-1.5f, -20f,  -1.5f,  3f, 3f, 3f)
                .m_171514_(0, 105).m_171481_(-8.5f, -17f, -8f,      0f, 16f, 16f)
                .m_171514_(32, 105).m_171481_( 8.5f, -17f, -8f,      0f, 16f, 16f),
            PartPose.m_171419_(0f, 5f, 0f));

        // ── Ribs ──────────────────────────────────────────────────────────────

        body.m_171599_("rib2",
            CubeListBuilder.m_171558_().m_171514_(0, 58).m_171481_(-8f, -3.5f, -0.5f, 16f, 7f, 1f),
            PartPose.m_171423_(0f, -17f, 0f, 1.5707964f, 0f, 0f));

        // The five ribs sit on a circle of radius 8 around y −9, z 0 in body space, spaced π/4
        // apart from rib2 at the top (y −17) round to ribn2 at the bottom (y −1). For rib3,
        // 8·cos(π/4) = 5.656854 gives y −9 − 5.656854 = −14.656855 and z −5.656854.
        body.m_171599_("rib3",
            CubeListBuilder.m_171558_().m_171514_(0, 66).m_171481_(-8f, -3.5f, -0.5f, 16f, 7f, 1f),
            PartPose.m_171423_(0f, -14.656855f, -5.656854f, 2.3561945f, 0f, 0f));

        // rib4 is the quarter-turn point of that circle, straight back at z −8 and level with the
        // centre at y −9. Its rotation π is rib2's π/2 plus its quarter turn; every rib's rotation
        // is π/2 plus its angle round the circle.
        body.m_171599_("rib4",
            CubeListBuilder.m_171558_().m_171514_(0, 74).m_171481_(-8f, -3.5f, -0.5f, 16f, 7f, 1f),
            PartPose.m_171423_(0f, -9f, -8f, 3.1415927f, 0f, 0f));

        // ribn3 mirrors rib3 across y −9: y −9 + 5.656854 = −3.3431458, with the same z. Its
        // rotation −3π/4 is π/2 + 3π/4 = 5π/4, taken back by a full turn.
        body.m_171599_("ribn3",
            CubeListBuilder.m_171558_().m_171514_(0, 82).m_171481_(-8f, -3.5f, -0.5f, 16f, 7f, 1f),
            PartPose.m_171423_(0f, -3.3431458f, -5.656854f, -2.3561945f, 0f, 0f));

        // ribn2 closes the half circle at y −9 + 8 = −1. Its rotation −π/2 is π/2 + π less a full
        // turn. No rib is placed on the +z half, where the shutters are placed instead.
        body.m_171599_("ribn2",
            CubeListBuilder.m_171558_().m_171514_(0, 90).m_171481_(-8f, -3.5f, -0.5f, 16f, 7f, 1f),
            PartPose.m_171423_(0f, -1f, 0f, -1.5707964f, 0f, 0f));

        // ── Shutters ─────────────────────────────────────────────────────────

        body.m_171599_("shutter_t",
            CubeListBuilder.m_171558_().m_171514_(0, 40).m_171481_(-8f, 0f, -1f, 16f, 8f, 1f),
            PartPose.m_171423_(0f, -17f, 3.3137085f, 1.2217305f, 0f, 0f));

        // Both shutters pivot at z 3.3137085, which equals 8·(√2 − 1). shutter_t sits at the top
        // rib's height y −17 and shutter_b at the bottom rib's height y −1. Their rotations are
        // equal in size and opposite in sign (±1.2217305), and their cubes' second arguments are 0
        // and −8, so the pair mirrors across y −9.
        body.m_171599_("shutter_b",
            CubeListBuilder.m_171558_().m_171514_(0, 49).m_171481_(-8f, -8f, -1f, 16f, 8f, 1f),
            PartPose.m_171423_(0f, -1f, 3.3137085f, -1.2217305f, 0f, 0f));

        // ── Arm ───────────────────────────────────────────────────────────────

        body.m_171599_("arm",
            CubeListBuilder.m_171558_()
                .m_171514_(12, 197).m_171481_(-0.1f, -0.5f, -1f,  2f,  2f,  2f)
                .m_171514_(0, 177).m_171481_(1f,  -4f, -4f,        0f,  8f,  8f)
                .m_171514_(16, 201).m_171481_(0f, -14.5f, -1.5f,   0f, 14f,  3f)
                .m_171514_(22, 201).m_171481_(-1.5f, -14.5f, 0f,   3f, 14f,  0f)
                .m_171514_(16, 177).m_171481_(-2f, -18.5f, -2f,    4f,  4f,  4f),
            PartPose.m_171419_(-10.5f, -9f, 0f));

        // ── Head ──────────────────────────────────────────────────────────────

        PartDefinition head = body.m_171599_("head",
            CubeListBuilder.m_171558_()
                .m_171514_(32, 179).m_171481_(-2f, -1f, -2f,    4f,  1f,  4f)
                .m_171514_(0, 151).m_171481_(-5.5f, -2f, -1f,  11f,  1f,  2f)
                .m_171514_(46, 204).m_171481_(4.5f, -7f, -1f,   1f,  5f,  2f)
                .m_171514_(52, 204).m_171481_(-5.5f, -7f, -1f, 1f,  5f,  2f),
            PartPose.m_171419_(0f, -20f, 0f));

        // ── Cradle ────────────────────────────────────────────────────────────

        PartDefinition cradle = head.m_171599_("cradle",
            CubeListBuilder.m_171558_()
                .m_171514_(0, 137).m_171481_(2.5f, -1f, -5.5f,  1f,  2f, 12f)
                .m_171514_(26, 153).m_171481_(-2f, 0.5f, -4f,   4f,  1f,  8f)
                .m_171514_(0, 172).m_171481_(-4f, -2f, -6f,     8f,  4f,  1f)
                .m_171514_(26, 137).m_171481_(-3.5f, -1f, -5.5f, 1f,  2f, 12f)
                .m_171514_(26, 151).m_171481_(-6f, -0.5f, -0.5f, 12f, 1f,  1f)
                .m_171514_(40, 196).m_171481_(5.5f, -2f, -2f,   1f,  4f,  4f)
                .m_171514_(50, 196).m_171481_(-6.5f, -2f, -2f,  1f,  4f,  4f)
                .m_171514_(0, 154).m_171481_(0f, -3.5f, -5.5f,  3f,  2f,  8f)
                .m_171514_(48, 179).m_171481_(-3.5f, -4f, -1f, 7f,  3f,  1f)
                .m_171514_(22, 162).m_171481_(-3f, -3.5f, -5.5f, 3f,  2f,  8f),
            PartPose.m_171419_(0f, -5f, 0f));

        // ── Slide ─────────────────────────────────────────────────────────────

        PartDefinition slide = cradle.m_171599_("slide",
            CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(0.5f, -1f, -5f,  2f, 2f, 18f)
                .m_171514_(20, 197).m_171481_(0.5f, -1f, 13f, 2f, 2f,  2f)
                .m_171514_(18, 172).m_171481_(-4f, -2f, 7f,  8f, 4f,  1f)
                .m_171514_(0, 20).m_171481_(-2.5f, -1f, -5f, 2f, 2f, 18f)
                .m_171514_(28, 197).m_171481_(-2.5f, -1f, 13f, 2f, 2f, 2f),
            PartPose.m_171419_(0f, 0f, 0f));

        // ── Loaded 0 ──────────────────────────────────────────────────────────

        slide.m_171599_("loaded0",
            CubeListBuilder.m_171558_()
                .m_171514_(48, 183).m_171481_(-0.5f, -0.5f, -4f,  1f, 1f, 6f)
                .m_171514_(0, 199).m_171481_(-1f, -1f, 2f,         2f, 2f, 2f)
                .m_171514_(46, 211).m_171481_(-0.5f, -0.5f, 4f,   1f, 1f, 2f),
            PartPose.m_171419_(1.5f, 0f, 16f));

        // ── Loaded 1 ──────────────────────────────────────────────────────────

        slide.m_171599_("loaded1",
            CubeListBuilder.m_171558_()
                .m_171514_(32, 184).m_171481_(-0.5f, -0.5f, -4f,  1f, 1f, 6f)
                .m_171514_(8, 201).m_171481_(-1f, -1f, 2f,         2f, 2f, 2f)
                .m_171514_(52, 211).m_171481_(-0.5f, -0.5f, 4f,   1f, 1f, 2f),
            PartPose.m_171419_(-1.5f, 0f, 16f));

        // ── Left leg ──────────────────────────────────────────────────────────

        PartDefinition leg_l = root.m_171599_("leg_l",
            CubeListBuilder.m_171558_()
                .m_171514_(46, 190).m_171481_(-1.5f, -2f, -1.5f,   3f, 3f, 3f)
                .m_171514_(28, 201).m_171481_(0f, 1f, -1.5f,        0f, 7f, 3f)
                .m_171514_(58, 204).m_171481_(-1.5f, 1f, 0f,        3f, 7f, 0f)
                .m_171514_(16, 191).m_171481_(-1.5f, 7f, -1.5f,    3f, 3f, 3f),
            PartPose.m_171419_(-3.5f, 5f, 0f));

        // shin_l hangs 8.5 below leg_l's pivot at the same x and z, so it moves with leg_l but can
        // still be posed on its own. The legs use the same cube numbers on both sides, and the
        // shins do too; only the texture pairs and the sign of each leg's x pose differ (−3.5 for
        // leg_l, 3.5 for leg_r).
        leg_l.m_171599_("shin_l",
            CubeListBuilder.m_171558_()
                .m_171514_(34, 201).m_171481_(0f, 1.5f, -1.5f,   0f, 7f, 3f)
                .m_171514_(6, 205).m_171481_(-1.5f, 1.5f, 0f,    3f, 7f, 0f)
                .m_171514_(0, 164).m_171481_(-2f, 8.5f, -3f,     4f, 2f, 6f),
            PartPose.m_171419_(0f, 8.5f, 0f));

        // ── Right leg ─────────────────────────────────────────────────────────

        PartDefinition leg_r = root.m_171599_("leg_r",
            CubeListBuilder.m_171558_()
                .m_171514_(28, 191).m_171481_(-1.5f, -2f, -1.5f,   3f, 3f, 3f)
                .m_171514_(0, 203).m_171481_(0f, 1f, -1.5f,        0f, 7f, 3f)
                .m_171514_(28, 211).m_171481_(-1.5f, 1f, 0f,       3f, 7f, 0f)
                .m_171514_(0, 193).m_171481_(-1.5f, 7f, -1.5f,    3f, 3f, 3f),
            PartPose.m_171419_(3.5f, 5f, 0f));

        // shin_r repeats shin_l's pose and cube numbers exactly, so a shape change on one side
        // needs the same change on the other for the two to keep matching.
        leg_r.m_171599_("shin_r",
            CubeListBuilder.m_171558_()
                .m_171514_(40, 204).m_171481_(0f, 1.5f, -1.5f,   0f, 7f, 3f)
                .m_171514_(34, 211).m_171481_(-1.5f, 1.5f, 0f,   3f, 7f, 0f)
                .m_171514_(44, 171).m_171481_(-2f, 8.5f, -3f,    4f, 2f, 6f),
            PartPose.m_171419_(0f, 8.5f, 0f));

        // In this layer the first value of each m_171514_ pair stays below 64 and the second
        // reaches 211, within the 64 and 256 passed here.
        return LayerDefinition.m_171565_(mesh, 64, 256);
    }
}
