/*
 * Defines the geometry of a trebuchet model and binds its named parts when the model is built.
 * createBodyLayer builds a tree of parts five levels deep: base, head, four legs and arm, then
 * counterweight and sling, then loaded0. Each part is a list of textured boxes with a pivot pose
 * relative to its parent, and the tree is packed into a layer with a 512 by 1024 texture. The
 * constructor receives the baked root of that tree and walks down the same child names to fetch
 * each part. It hands each part, with its name and its parent's name, to the inherited put, so the
 * name strings in both methods must match exactly.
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
 * Siege Trebuchet model.
 *
 * Each part is registered together with the name of its parent part.
 */
public class SiegeTrebuchetModel extends RiggedModel {

    /**
     * Identifies this model's layer by namespace alvidor, path siege_trebuchet and layer name
     * main.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("alvidor", "siege_trebuchet"), "main");
    /**
     * Texture in the alvidor namespace; every UV offset in createBodyLayer is laid out against the
     * 512 by 1024 sheet declared at the end of that method.
     */
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/block/siege_trebuchet.png");

    /**
     * One public final field per node of the tree built in createBodyLayer, set once in the
     * constructor from the result of put.
     */
    public final ModelPart base;
    public final ModelPart head;
    /**
     * The suffixes pair a sign of x with a sign of z as laid out below: leg_lf is posed at x 29, z
     * 42 and leg_rb at x -29, z -42.
     */
    public final ModelPart leg_lf, leg_lb, leg_rf, leg_rb;
    public final ModelPart arm;
    public final ModelPart counterweight;
    public final ModelPart sling;
    /**
     * Deepest part of the tree, a child of sling.
     */
    public final ModelPart loaded0;

    /**
     * Each chain restarts at root and descends by child name, so loaded0 is reached through base,
     * head, arm and sling in turn. The last argument is always the name of the part one step up
     * that chain, or null for base, which hangs directly off root.
     */
    public SiegeTrebuchetModel(ModelPart root) {
        super(root);
        // Parts are put in parent-first order: base, head, the head's five children, then the
        // arm's two children, and loaded0 last.
        base          = put("base",         root.m_171324_("base"),                                                 null);
        head          = put("head",         root.m_171324_("base").m_171324_("head"),                               "base");
        leg_lf        = put("leg_lf",       root.m_171324_("base").m_171324_("head").m_171324_("leg_lf"),           "head");
        leg_lb        = put("leg_lb",       root.m_171324_("base").m_171324_("head").m_171324_("leg_lb"),           "head");
        leg_rf        = put("leg_rf",       root.m_171324_("base").m_171324_("head").m_171324_("leg_rf"),           "head");
        leg_rb        = put("leg_rb",       root.m_171324_("base").m_171324_("head").m_171324_("leg_rb"),           "head");
        arm           = put("arm",          root.m_171324_("base").m_171324_("head").m_171324_("arm"),              "head");
        counterweight = put("counterweight", root.m_171324_("base").m_171324_("head").m_171324_("arm").m_171324_("counterweight"), "arm");
        sling         = put("sling",        root.m_171324_("base").m_171324_("head").m_171324_("arm").m_171324_("sling"),           "arm");
        loaded0       = put("loaded0",      root.m_171324_("base").m_171324_("head").m_171324_("arm").m_171324_("sling").m_171324_("loaded0"), "sling");
    }

    /**
     * Each m_171514_ call sets the texture offset for the m_171481_ box after it. Each box takes
     * an origin x, y, z and then a width, height and depth, in model units relative to its part's
     * pivot.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The base frame is mirrored across x = 0: the rail at x 35 to 41 has a twin at -41 to
        // -35, both running 144 units from z -72 to 72, and 70-wide cross beams from x -35 to 35
        // join them. Every box lies between y -18 and 0, so with the pose y of 24 the base spans y
        // 6 to 24 in model space.
        PartDefinition base = root.m_171599_("base",
                CubeListBuilder.m_171558_()
                        .m_171514_(0,   0).m_171481_ ( 35.0F, -6.0F,   -72.0F,   6.0F,  6.0F,  144.0F)
                        .m_171514_(248, 466).m_171481_( 41.0F, -18.0F,  46.0F,   4.0F, 18.0F,   12.0F)
                        .m_171514_(468, 456).m_171481_( 41.5F, -15.0F,  43.0F,   3.0F, 12.0F,   18.0F)
                        .m_171514_(134, 500).m_171481_( 45.0F, -11.0F,  50.0F,   2.0F,  4.0F,    4.0F)
                        .m_171514_(280, 466).m_171481_( 41.0F, -18.0F, -58.0F,   4.0F, 18.0F,   12.0F)
                        .m_171514_(0,   457).m_171481_( 41.5F, -15.0F, -61.0F,   3.0F, 12.0F,   18.0F)
                        .m_171514_(146, 500).m_171481_( 45.0F, -11.0F, -54.0F,   2.0F,  4.0F,    4.0F)
                        .m_171514_(486, 486).m_171481_( 34.5F, -6.5F,   68.5F,   7.0F,  6.0F,    4.0F)
                        .m_171514_(0,   487).m_171481_( 34.5F, -6.5F,  -72.5F,   7.0F,  6.0F,    4.0F)
                        .m_171514_(0,   150).m_171481_(-41.0F, -6.0F,  -72.0F,   6.0F,  6.0F,  144.0F)
                        .m_171514_(312, 466).m_171481_(-45.0F, -18.0F,  46.0F,   4.0F, 18.0F,   12.0F)
                        .m_171514_(164, 464).m_171481_(-44.5F, -15.0F,  43.0F,   3.0F, 12.0F,   18.0F)
                        .m_171514_(228, 503).m_171481_(-47.0F, -11.0F,  50.0F,   2.0F,  4.0F,    4.0F)
                        .m_171514_(344, 466).m_171481_(-45.0F, -18.0F, -58.0F,   4.0F, 18.0F,   12.0F)
                        .m_171514_(206, 466).m_171481_(-44.5F, -15.0F, -61.0F,   3.0F, 12.0F,   18.0F)
                        .m_171514_(240, 503).m_171481_(-47.0F, -11.0F, -54.0F,   2.0F,  4.0F,    4.0F)
                        .m_171514_(22,  487).m_171481_(-41.5F, -6.5F,   68.5F,   7.0F,  6.0F,    4.0F)
                        .m_171514_(44,  487).m_171481_(-41.5F, -6.5F,  -72.5F,   7.0F,  6.0F,    4.0F)
                        .m_171514_(320, 302).m_171481_(-35.0F, -6.0F,  -66.0F,  70.0F,  5.0F,    6.0F)
                        .m_171514_(320, 313).m_171481_(-35.0F, -6.0F,   60.0F,  70.0F,  5.0F,    6.0F)
                        .m_171514_(320, 324).m_171481_(-35.0F, -5.0F,  -40.0F,  70.0F,  4.0F,    5.0F)
                        .m_171514_(320, 333).m_171481_(-35.0F, -5.0F,   35.0F,  70.0F,  4.0F,    5.0F)
                        .m_171514_(300, 286).m_171481_(-35.0F, -5.0F,   -6.0F,  70.0F,  4.0F,   12.0F)
                        .m_171514_(0,   300).m_171481_( -5.0F, -6.0F,  -35.0F,  10.0F,  4.0F,   70.0F)
                        .m_171514_(160, 302).m_171481_(-20.0F, -8.0F,  -20.0F,  40.0F,  2.0F,   40.0F),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        // Posed at y -8 on base, so the head's origin sits at y 16 in model space. Uprights at x
        // 27 to 31 and -31 to -27 rise from y -5 to -84 under caps reaching -92. A 68-wide
        // crossbar at y -90 to -86 joins them, and its centre line at -88 is where the arm pivot
        // is placed. Seven 1-high rungs spaced 10 apart, from y -13 to -73, sit on each upright's
        // outer face.
        PartDefinition head = base.m_171599_("head",
                CubeListBuilder.m_171558_()
                        .m_171514_(300, 0  ).m_171481_( 26.0F,  -5.0F, -48.0F,   6.0F,  5.0F,  96.0F)
                        .m_171514_(180, 494).m_171481_( 27.0F, -84.0F,  -2.0F,   4.0F, 79.0F,   4.0F)
                        .m_171514_(408, 480).m_171481_( 26.0F, -92.0F,  -4.0F,   6.0F,  8.0F,   8.0F)
                        .m_171514_( 82, 496).m_171481_( 34.0F, -91.0F,  -3.0F,   2.0F,  6.0F,   6.0F)
                        .m_171514_(240, 418).m_171481_( 28.0F, -44.0F, -22.0F,   2.0F,  4.0F,  44.0F)
                        .m_171514_(120, 454).m_171481_( 28.0F, -68.0F, -10.0F,   2.0F,  4.0F,  20.0F)
                        .m_171514_(376, 482).m_171481_( 25.5F,  -8.0F,  39.0F,   7.0F,  3.0F,   7.0F)
                        .m_171514_( 74, 486).m_171481_( 25.5F,  -8.0F, -46.0F,   7.0F,  3.0F,   7.0F)
                        .m_171514_(376, 492).m_171481_( 15.0F, -16.0F, -37.0F,   3.0F, 14.0F,   6.0F)
                        .m_171514_(502, 496).m_171481_( 18.0F, -13.0F, -35.0F,   3.0F,  2.0F,   2.0F)
                        .m_171514_(502, 500).m_171481_( 21.0F, -17.0F, -35.0F,   2.0F, 10.0F,   2.0F)
                        .m_171514_(192, 438).m_171481_(  7.0F,  -4.0F, -70.0F,   2.0F,  4.0F,  22.0F)
                        .m_171514_(228, 496).m_171481_( 31.0F, -13.0F,  -3.0F,   2.0F,  1.0F,   6.0F)
                        .m_171514_(244, 496).m_171481_( 31.0F, -23.0F,  -3.0F,   2.0F,  1.0F,   6.0F)
                        .m_171514_(260, 496).m_171481_( 31.0F, -33.0F,  -3.0F,   2.0F,  1.0F,   6.0F)
                        .m_171514_(276, 496).m_171481_( 31.0F, -43.0F,  -3.0F,   2.0F,  1.0F,   6.0F)
                        .m_171514_(292, 496).m_171481_( 31.0F, -53.0F,  -3.0F,   2.0F,  1.0F,   6.0F)
                        .m_171514_(308, 496).m_171481_( 31.0F, -63.0F,  -3.0F,   2.0F,  1.0F,   6.0F)
                        .m_171514_(324, 496).m_171481_( 31.0F, -73.0F,  -3.0F,   2.0F,  1.0F,   6.0F)
                        .m_171514_(300, 101).m_171481_(-32.0F,  -5.0F, -48.0F,   6.0F,  5.0F,  96.0F)
                        .m_171514_( 66, 496).m_171481_(-31.0F, -84.0F,  -2.0F,   4.0F, 79.0F,   4.0F)
                        .m_171514_(436, 480).m_171481_(-32.0F, -92.0F,  -4.0F,   6.0F,  8.0F,   8.0F)
                        .m_171514_(196, 496).m_171481_(-36.0F, -91.0F,  -3.0F,   2.0F,  6.0F,   6.0F)
                        .m_171514_(332, 418).m_171481_(-30.0F, -44.0F, -22.0F,   2.0F,  4.0F,  44.0F)
                        .m_171514_(424, 456).m_171481_(-30.0F, -68.0F, -10.0F,   2.0F,  4.0F,  20.0F)
                        .m_171514_(162, 494).m_171481_(-18.0F, -16.0F, -37.0F,   3.0F, 14.0F,   6.0F)
                        .m_171514_( 56, 497).m_171481_(-21.0F, -13.0F, -35.0F,   3.0F,  2.0F,   2.0F)
                        .m_171514_( 56, 501).m_171481_(-23.0F, -17.0F, -35.0F,   2.0F, 10.0F,   2.0F)
                        .m_171514_( 72, 448).m_171481_( -9.0F,  -4.0F, -70.0F,   2.0F,  4.0F,  22.0F)
                        .m_171514_(340, 496).m_171481_(-33.0F, -13.0F,  -3.0F,   2.0F,  1.0F,   6.0F)
                        .m_171514_(356, 496).m_171481_(-33.0F, -23.0F,  -3.0F,   2.0F,  1.0F,   6.0F)
                        .m_171514_(394, 496).m_171481_(-33.0F, -33.0F,  -3.0F,   2.0F,  1.0F,   6.0F)
                        .m_171514_(410, 496).m_171481_(-33.0F, -43.0F,  -3.0F,   2.0F,  1.0F,   6.0F)
                        .m_171514_(426, 496).m_171481_(-33.0F, -53.0F,  -3.0F,   2.0F,  1.0F,   6.0F)
                        .m_171514_(442, 496).m_171481_(-33.0F, -63.0F,  -3.0F,   2.0F,  1.0F,   6.0F)
                        .m_171514_(486, 496).m_171481_(-33.0F, -73.0F,  -3.0F,   2.0F,  1.0F,   6.0F)
                        .m_171514_(244, 409).m_171481_(-26.0F,  -4.0F, -48.0F,  52.0F,  4.0F,   5.0F)
                        .m_171514_(358, 409).m_171481_(-26.0F,  -4.0F,  43.0F,  52.0F,  4.0F,   5.0F)
                        .m_171514_(128, 403).m_171481_(-26.0F,  -3.0F,  -3.0F,  52.0F,  3.0F,   6.0F)
                        .m_171514_(128, 375).m_171481_(-26.0F,  -2.0F, -43.0F,  52.0F,  2.0F,  12.0F)
                        .m_171514_(256, 381).m_171481_(-26.0F,  -2.0F, -29.0F,  52.0F,  2.0F,  12.0F)
                        .m_171514_(384, 381).m_171481_(-26.0F,  -2.0F, -15.0F,  52.0F,  2.0F,  12.0F)
                        .m_171514_(128, 389).m_171481_(-26.0F,  -2.0F,   3.0F,  52.0F,  2.0F,  12.0F)
                        .m_171514_(256, 395).m_171481_(-26.0F,  -2.0F,  17.0F,  52.0F,  2.0F,  12.0F)
                        .m_171514_(384, 395).m_171481_(-26.0F,  -2.0F,  31.0F,  52.0F,  2.0F,  12.0F)
                        .m_171514_(320, 342).m_171481_(-34.0F, -90.0F,  -2.0F,  68.0F,  4.0F,   4.0F)
                        .m_171514_( 72, 438).m_171481_(-15.0F, -14.0F, -36.0F,  30.0F,  6.0F,   4.0F)
                        .m_171514_(140, 442).m_171481_(-10.0F, -14.5F, -36.5F,  20.0F,  7.0F,   5.0F)
                        .m_171514_(  0, 434).m_171481_( -7.0F,  -1.0F, -70.0F,  14.0F,  1.0F,  22.0F)
                        .m_171514_(122, 500).m_171481_( 22.0F, -14.0F, -40.0F,   3.0F, 12.0F,   3.0F)
                        .m_171514_(158, 500).m_171481_( 23.0F, -19.0F, -39.0F,   1.0F,  5.0F,   1.0F)
                        .m_171514_(212, 496).m_171481_( 22.0F, -20.0F, -41.0F,   3.0F,  3.0F,   5.0F),
                PartPose.m_171419_(0.0F, -8.0F, 0.0F));

        // Each leg is an 89-long box rising from its pivot and tilted 0.4686209 rad about x.
        // Traced for leg_lf: the top moves to y -89·cos ≈ -79.4 and z shift -89·sin ≈ -40.2. From
        // the pivot at y -5, z 42 this lands near y -84.4, z 1.8, next to the uprights' tops.
        head.m_171599_("leg_lf",
                CubeListBuilder.m_171558_().m_171514_(0,   497).m_171481_(-1.5F, -89.0F, -2.0F, 3.0F, 89.0F, 4.0F),
                PartPose.m_171423_(29.0F, -5.0F,  42.0F, 0.4686209F, 0.0F, 0.0F));
        // The negated angle mirrors the lean for the back legs, so leg_lb's top lands near z -42 +
        // 40.2 = -1.8, meeting its front twin near z 0.
        head.m_171599_("leg_lb",
                CubeListBuilder.m_171558_().m_171514_(14,  497).m_171481_(-1.5F, -89.0F, -2.0F, 3.0F, 89.0F, 4.0F),
                PartPose.m_171423_(29.0F, -5.0F, -42.0F, -0.4686209F, 0.0F, 0.0F));
        head.m_171599_("leg_rf",
                CubeListBuilder.m_171558_().m_171514_(28,  497).m_171481_(-1.5F, -89.0F, -2.0F, 3.0F, 89.0F, 4.0F),
                PartPose.m_171423_(-29.0F, -5.0F,  42.0F, 0.4686209F, 0.0F, 0.0F));
        head.m_171599_("leg_rb",
                CubeListBuilder.m_171558_().m_171514_(42,  497).m_171481_(-1.5F, -89.0F, -2.0F, 3.0F, 89.0F, 4.0F),
                PartPose.m_171423_(-29.0F, -5.0F, -42.0F, -0.4686209F, 0.0F, 0.0F));

        // The arm pivots on the crossbar at y -88, tilted 0.7330383 rad, about 42 degrees, about
        // x. Its boxes reach z -86 on the long side and z 28 on the short side. The sling pivot at
        // z -84 is therefore 84 / 24 = 3.5 times as far from the axle as the counterweight pivot
        // at z 24.
        PartDefinition arm = head.m_171599_("arm",
                CubeListBuilder.m_171558_()
                        .m_171514_(300, 202).m_171481_(-3.0F,   -3.0F, -50.0F,  6.0F,  6.0F, 78.0F)
                        .m_171514_(424, 418).m_171481_(-2.0F,   -2.0F, -84.0F,  4.0F,  4.0F, 34.0F)
                        .m_171514_(376, 466).m_171481_(-4.0F,   -4.0F,  -4.0F,  8.0F,  8.0F,  8.0F)
                        .m_171514_(102, 489).m_171481_(-3.5F,   -3.5F, -30.0F,  7.0F,  7.0F,  3.0F)
                        .m_171514_(122, 490).m_171481_(-3.5F,   -3.5F, -12.0F,  7.0F,  7.0F,  3.0F)
                        .m_171514_(142, 490).m_171481_(-3.5F,   -3.5F,  10.0F,  7.0F,  7.0F,  3.0F)
                        .m_171514_(464, 486).m_171481_(-2.5F,   -2.5F, -72.0F,  5.0F,  5.0F,  6.0F)
                        .m_171514_(252, 503).m_171481_(-1.0F,   -2.0F, -86.0F,  2.0F,  6.0F,  2.0F)
                        .m_171514_(140, 438).m_171481_(-12.0F,  -1.0F,  23.0F,  24.0F, 2.0F,  2.0F),
                PartPose.m_171423_(0.0F, -88.0F, 0.0F, 0.7330383F, 0.0F, 0.0F));

        // Both rotations turn about x only, so -0.7330383 exactly cancels the arm's +0.7330383 and
        // the weight keeps the head's orientation. Its boxes run from y -2 to 47, nearly all on
        // the positive-y side of its pivot. The two 2-wide hangers at x 10 and -12 connect the
        // pivot to the 36 by 32 by 28 block starting at y 14.
        arm.m_171599_("counterweight",
                CubeListBuilder.m_171558_()
                        .m_171514_( 98, 499).m_171481_( 10.0F, -2.0F, -2.0F,  2.0F, 16.0F,  4.0F)
                        .m_171514_(  0, 374).m_171481_(-18.0F, 14.0F, -14.0F, 36.0F, 32.0F, 28.0F)
                        .m_171514_(160, 344).m_171481_(-18.5F, 38.0F, -14.5F, 37.0F,  2.0F, 29.0F)
                        .m_171514_(292, 350).m_171481_(-18.5F, 22.0F, -14.5F, 37.0F,  2.0F, 29.0F)
                        .m_171514_(458, 497).m_171481_( 16.0F, 13.0F, -15.0F,  3.0F, 34.0F,  3.0F)
                        .m_171514_(128, 412).m_171481_(-16.0F, 12.0F, -12.0F, 32.0F,  2.0F, 24.0F)
                        .m_171514_( 74, 474).m_171481_(  3.0F,  8.0F,  -9.0F,  8.0F,  4.0F,  8.0F)
                        .m_171514_(106, 478).m_171481_(-11.0F,  9.0F,   1.0F,  8.0F,  3.0F,  8.0F)
                        .m_171514_(110, 499).m_171481_(-12.0F, -2.0F, -2.0F,  2.0F, 16.0F,  4.0F)
                        .m_171514_(470, 497).m_171481_(-19.0F, 13.0F, -15.0F,  3.0F, 34.0F,  3.0F),
                PartPose.m_171423_(0.0F, 0.0F, 24.0F, -0.7330383F, 0.0F, 0.0F));

        // The same cancelling angle keeps the sling aligned with the head while hanging from the
        // arm's tip at z -84. Its two 1-thick cords at x 2 and -3 run 24 units from y 3 to 27 and
        // end in an 8 by 5 by 8 cup spanning y 27 to 32.
        PartDefinition sling = arm.m_171599_("sling",
                CubeListBuilder.m_171558_()
                        .m_171514_(372, 496).m_171481_( 2.0F, 3.0F, -0.5F, 1.0F, 24.0F, 1.0F)
                        .m_171514_(482, 497).m_171481_(-3.0F, 3.0F, -0.5F, 1.0F, 24.0F, 1.0F)
                        .m_171514_( 42, 474).m_171481_(-4.0F, 27.0F, -4.0F, 8.0F,  5.0F, 8.0F),
                PartPose.m_171423_(0.0F, 0.0F, -84.0F, -0.7330383F, 0.0F, 0.0F));

        // A zero offset puts loaded0 on the sling's own pivot. Its 6-unit cube spans x and z -3 to
        // 3 and y 25 to 31, inside the cup's -4 to 4 footprint and overlapping the cup's top 4
        // units.
        sling.m_171599_("loaded0",
                CubeListBuilder.m_171558_()
                        .m_171514_(138, 478).m_171481_(-3.0F, 25.0F, -3.0F, 6.0F, 6.0F, 6.0F),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // 512 and 1024 are the texture width and height against which every offset above is read
        // as a pixel position. For example, the head's cube at x 21, y -17 takes its texture from
        // 502, 500.
        return LayerDefinition.m_171565_(mesh, 512, 1024);
    }
}
