/*
 * Builds blocky voxel meshes for hairstyles, beards and brow poses, caches them, and draws them
 * with a colour tint. Each public factory fills a private Grid whose random source is seeded from
 * a fixed number or the enum ordinal, so a given constant reproduces the same shape. Grid.mesh()
 * removes cubes not connected to the head region and emits one quad for each exposed cube face
 * into a flat float array. The three EnumMaps are lazy caches, so a mesh is built once per
 * constant on first request. render() first offers the quads to CrowdBatch when the consumer is a
 * crowd consumer, and otherwise emits four vertices per quad itself.
 */
package com.alvidor.client.appearance;

import com.alvidor.AlviDor;
import com.alvidor.appearance.Beard;
import com.alvidor.appearance.Hairstyle;
import com.alvidor.client.render.crowd.CrowdBatch;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Воксельный меш причёски/бороды/бровей; тон куба берётся из палитры. */
public final class HairMesh {

    /**
     * Texture whose 16 tone rows are addressed by the u coordinate stored with each quad.
     */
    public static final ResourceLocation PALETTE =
        new ResourceLocation("alvidor", "textures/entity/hair_palette.png");

    // 3D-сетка: x:[-8,8) y:[-19,13) z:[-8,10) → ((x-X0)*NY+(y-Y0))*NZ+(z-Z0), пустой куб = 0,
    // tone 1..16 → u=(tone-0.5)/16 (16 рядов палитры, центры текселей).
    private static final int X0 = -8, Y0 = -19, Z0 = -8;
    /**
     * Grid bounds cover x -8..7, y -19..12 and z -8..9, which is 16*32*18 = 9216 cells. For
     * example, idx(-4,-9,3) gives i=4, j=10, k=11 and (4*32+10)*18+11 = 2495.
     */
    private static final int NX = 16, NY = 32, NZ = 18;
    private static final int BROW_TOP = -6;
    /** Толщина тонкого куба в долях куба. */
    private static final float THIN = 0.4f;

    /**
     * Lazy per-constant caches filled through computeIfAbsent; later calls return the same
     * HairMesh instance.
     */
    private static final Map<Hairstyle, HairMesh> STYLES = new EnumMap<>(Hairstyle.class);
    private static final Map<Beard, HairMesh> BEARDS = new EnumMap<>(Beard.class);
    private static final Map<FaceState.Brow, HairMesh> BROWS = new EnumMap<>(FaceState.Brow.class);

    /**
     * Layout of each quad is the normal, then u, then four corners already divided by 16, so quad
     * q starts at q*16.
     */
    private final float[] quads;   // 16 float/квад: nx ny nz u, 4×(x y z) в единицах модели (пиксель/16)
    private final int quadCount;

    private HairMesh(float[] quads, int quadCount) {
        this.quads = quads;
        this.quadCount = quadCount;
    }

    /** Число квадов меша. */
    public int quads() { return quadCount; }

    /** Причёска: детерминированный меш по стилю, строится лениво. */
    public static HairMesh of(Hairstyle s) {
        // The seed is derived from the ordinal, so the rng draws made inside style() repeat for
        // the same style.
        return STYLES.computeIfAbsent(s, k -> {
            Grid g = new Grid(k.ordinal() * 7919L);
            style(g, k);
            return g.mesh();
        });
    }

    /** Борода: ленивая, детерминированная по стилю. */
    public static HairMesh of(Beard b) {
        return BEARDS.computeIfAbsent(b, k -> {
            // The offset of 1000 and a different multiplier keep beard seeds apart from hairstyle
            // seeds with the same ordinal: ordinal 0 gives 1000 here but 0 for a hairstyle.
            Grid g = new Grid(1000L + k.ordinal() * 104729L);
            beard(g, k);
            return g.mesh();
        });
    }

    /** Брови по состоянию: тонкие полоски на лицевой плоскости. */
    public static HairMesh brows(FaceState.Brow b) {
        return BROWS.computeIfAbsent(b, k -> {
            // Brows make no rng draws, so this seed does not affect their shape.
            Grid g = new Grid(7);
            // Smaller y is higher on the head, so -6 lifts an end one cube above -5. RAISED lifts
            // both ends, FROWN lifts only the outer ends, and SAD lifts only the inner ends.
            int outer = k == FaceState.Brow.FROWN || k == FaceState.Brow.RAISED ? -6 : -5;
            int inner = k == FaceState.Brow.SAD || k == FaceState.Brow.RAISED ? -6 : -5;
            // Four thin slabs at z=-5 sit on columns -3, -2, 1 and 2, leaving x=-1..0 open between
            // the brows. Code 5 places each slab against the head face at z=-4.
            g.thin(-3, outer, -5, 9);
            g.thin(-2, inner, -5, 9);
            g.thin(1, inner, -5, 9);
            g.thin(2, outer, -5, 9);
            return g.mesh();
        });
    }

    /** Рисует меш; при пакетной отрисовке толпы отдаёт квады в {@link CrowdBatch}. */
    public void render(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay, float r, float g, float b) {
        // The batch path is taken only if CrowdBatch.quads returns true; otherwise the code falls
        // through and draws directly into the same consumer.
        if (vc instanceof CrowdBatch.CrowdConsumer cc
                && quadCount > 0
                && CrowdBatch.quads(this, quads, quadCount, 16, pose, cc, light, overlay, r, g, b, 1f)) {
            return;
        }
        // The 4x4 and 3x3 matrices are read from the pose once and reused for every vertex.
        Matrix4f m = pose.m_252922_();
        Matrix3f n = pose.m_252943_();
        // All four vertices of a quad share its normal, its u and a fixed v of 0.5, with alpha 1.
        for (int q = 0; q < quadCount; q++) {
            int o = q * 16;
            float nx = quads[o], ny = quads[o + 1], nz = quads[o + 2], u = quads[o + 3];
            for (int v = 0; v < 4; v++) {
                // Vertex v of quad q starts at q*16+4+v*3; for example, quad 2 vertex 3 starts at
                // 45.
                int p = o + 4 + v * 3;
                vc.m_252986_(m, quads[p], quads[p + 1], quads[p + 2])
                    .m_85950_(r, g, b, 1f)
                    .m_7421_(u, 0.5f) // середина текселя — без билинейной утечки соседней строки
                    .m_86008_(overlay)
                    .m_85969_(light)
                    .m_252939_(n, nx, ny, nz)
                    .m_5752_();
            }
        }
    }

    // ── прически ────────────────────────────────────────────────────────────

    private static void style(Grid g, Hairstyle s) {
        // Most cases compose the same modules in order. combed must be set before top() because
        // only topFrom reads it. edges() runs after the plates because it tests has() on them, and
        // highlight() runs after top() because it only brightens existing cubes.
        switch (s) {
            // BUZZ narrows strand tones to 5..8 before any module draws them. Its side columns end
            // at -6 or -5, which leaves only one or two cubes below the top layer.
            case BUZZ -> { g.tone(5, 8); g.top(); g.sides(-6, -5, 0); g.back(-4, 0); g.edges(); }
            case SHORT -> { g.top(); g.sides(-5, -4, 1); g.back(-2, 1); g.fringe(-7, 1); g.edges(); g.highlight(); }
            case SLICKED -> { g.combed = true; g.top(); g.sides(-4, -3, 0); g.back(0, 1); g.edges(); g.highlight(); }
            // MOHAWK places no top layer or sides; only the ridge is built.
            case MOHAWK -> g.ridge(3, 4, false);
            case HIGH_MOHAWK -> g.ridge(5, 8, true);
            case SPIKES -> {
                g.top(); g.sides(-6, -5, 0); g.back(-4, 1); g.fringe(-7, 0); g.edges();
                // Spikes start at y=-10 above the top layer. The positions and heights come from
                // rng draws, and prune() later removes any spike that is not face-connected.
                for (int n = 0; n < 11; n++) {
                    g.spike(g.rng.m_188503_(8) - 4, g.rng.m_188503_(8) - 4, 1 + g.rng.m_188503_(3));
                }
            }
            case TOPKNOT -> {
                g.top(); g.sides(-6, -6, 0); g.back(-4, 0); g.edges();
                // box() fills w*h*d cubes from its corner. Each cube gets the given tone minus its
                // own rng draw.
                g.box(-1, -11, 0, 2, 2, 2, 12);   // пучок 2×2×2
                g.box(-1, -12, 0, 2, 1, 1, 13);   // верх пучка
                g.box(-1, -10, 2, 2, 1, 1, 8);    // тесьма пучка
            }
            case SAMURAI -> {
                // topFrom(1) covers only z 1..3, leaving the front of the crown bare.
                g.topFrom(1); g.sides(-3, -2, 1); g.back(-1, 1); g.edges();
                g.box(-1, -9, -3, 2, 1, 4, 12);   // полоса по макушке
                g.box(-1, -10, 0, 2, 1, 2, 13);   // пучок
                g.box(-1, -11, 1, 2, 1, 1, 7);    // шнур пучка
            }
            case PONYTAIL -> {
                g.top(); g.sides(-4, -3, 1); g.back(-2, 0); g.fringe(-7, 1); g.edges(); g.highlight();
                g.box(-1, -7, 5, 2, 2, 1, 6);     // резинка хвоста
                // The loop bound contains an rng call that is evaluated again on every pass, so
                // each iteration draws a fresh limit and also advances rng for later steps.
                for (int y = -5; y <= 3 + g.rng.m_188503_(2); y++) { // хвост случайной длины
                    // Below y=0 the tail steps back from z=5 to z=6. The extra z=5 row at y=1
                    // joins (-1,0,5) to (-1,1,6) through a shared face, because prune() does not
                    // follow diagonal contacts.
                    g.strand(-1, y, y > 0 ? 6 : 5, 2);
                    if (y == 1) g.strand(-1, y, 5, 2); // на изгибе — второй ряд
                }
            }
            case BOB -> { g.top(); g.sides(-1, -1, 1); g.back(-1, 1); g.fringe(-6, 1); g.edges(); g.highlight(); }
            case LONG -> {
                // Side ends of 4..5 and a back end of 6 run the plates past the head bottom at
                // y=-1 to make long hair.
                g.top(); g.sides(4, 5, 2); g.back(6, 2); g.fringeParted(-6); g.edges(); g.highlight();
            }
            case BRAIDS -> {
                g.top(); g.sides(-5, -5, 0); g.back(-3, 1); g.fringe(-7, 1); g.edges(); g.highlight();
                g.braid(-5); g.braid(4);
            }
            case DREADS -> {
                g.top(); g.edges();
                // Each side column's end is -1 plus an rng draw, so dread lengths differ per z.
                for (int z = -4; z <= 3; z++) { // дреды по бокам разной длины
                    g.column(-5, z, -1 + g.rng.m_188503_(6));
                    g.column(4, z, -1 + g.rng.m_188503_(6));
                }
                for (int x = -4; x <= 3; x++) g.backColumn(x, 1 + g.rng.m_188503_(7));
                for (int x = -4; x <= 3; x++) {
                    // A fringe column is added only when the draw is above zero, which leaves
                    // random gaps.
                    if (g.rng.m_188503_(3) > 0) g.fringeColumn(x, -6 - g.rng.m_188503_(2));
                }
            }
            case CURLS -> { g.top(); g.sides(-3, -2, 1); g.back(-1, 1); g.fringe(-7, 0); g.edges(); g.curlLayer(); }
            case SWEPT -> {
                // косая чёлка: от короткой к длинной
                g.top(); g.sides(-5, -4, 1); g.back(-2, 1); g.edges(); g.highlight();
                // Column c maps to x=c-4. End -3 gives x=-4 five cubes (y -8..-4), while end -7
                // gives x=3 only y=-8.
                int[] end = {-3, -3, -4, -4, -5, -6, -7, -7};
                for (int c = 0; c < 8; c++) g.fringeColumn(c - 4, end[c]);
            }
            // MONK fills rows y -6..-4 on both sides and the back, with no top layer.
            case MONK -> g.band(-6, -3);
            case UNDERCUT -> { // машинка по бокам, длинная макушка зачёсана назад
                // Thin stubble slabs cover y -8..-4 on both sides, while the long hair is combed
                // on top.
                g.stubbleSides(-8, -3);
                g.combed = true; g.top(); g.back(-5, 0); g.highlight();
                for (int x = -4; x <= 3; x++) { // валик зачёса надо лбом
                    // The (x,-9,-5) cube joins the roll at y=-10 to the forehead edge. Rows z<-1
                    // of the roll are one tone lighter.
                    g.set(x, -9, -5, g.strandTone());
                    for (int z = -4; z <= 1; z++) g.set(x, -10, z, g.strandTone() + (z < -1 ? 1 : 0));
                }
            }
            case SIDE_SHAVE -> { // бок x=-5 под машинку, другой бок длинный
                // Only the x=-5 side gets stubble; x=4 gets full-length columns below.
                g.stubbleSide(-5, -8, -3);
                g.top(); g.back(0, 1); g.highlight();
                for (int z = -4; z <= 3; z++) g.column(4, z, 1 + g.rng.m_188503_(3));
                int[] end = {-8, -8, -8, -8, -6, -5, -4, -4}; // короткая косая чёлка
                for (int c = 0; c < 8; c++) g.fringeColumn(c - 4, end[c]);
                // Edge cubes at y=-9 bridge the top layer and the long x=4 side.
                for (int z = -4; z <= 3; z++) g.set(4, -9, z, g.toneLo + 1); // кромка над длинным боком
            }
            // tidy() builds the combed base, then three boxes form a bun behind the head at z
            // 5..6.
            case MAN_BUN -> { g.tidy(); g.box(-2, -10, 5, 4, 2, 1, 12); g.box(-1, -11, 5, 2, 4, 1, 13); g.box(-1, -10, 6, 2, 2, 1, 11); }
        case WARRIOR_BRAID -> { // выбрит боками, гребень и коса за шеей
            g.stubbleSides(-8, -3);
            // Each crest column x draws one tone, which is shared across all z at y=-9.
            for (int x = -2; x <= 1; x++) { int t = g.strandTone(); for (int z = -4; z <= 3; z++) g.set(x, -9, z, t); }
            // Two columns run down the back plane z=4 from the crest to y=-1, which links the
            // crest to the braid root.
            for (int x = -1; x <= 0; x++) for (int y = -9; y <= -1; y++) g.set(x, y, 4, g.strandTone());
            // A positive strip means bulges go to z=6.
            g.hangBraid(-1, 5, -1, 8); // z=5: корень примыкает к (-1,-1,4)
        }
        case HIGH_TAIL -> { // высокий хвост от макушки к спине
            g.tidy();
            // Each entry is {y, z}; consecutive entries differ in one axis, so the arc stays
            // face-connected.
            int[][] path = {{-10, 2}, {-10, 3}, {-11, 3}, {-11, 4}, {-11, 5}, {-10, 5}, {-10, 6}, {-9, 6}};
            for (int[] p : path) g.strand(-1, p[0], p[1], 2); // дуга хвоста над затылком
            g.box(-1, -10, 2, 2, 1, 1, 6); // резинка
            // The hanging part starts at (y=-8, z=6), right below the arc end {-9, 6}. Its length
            // bound is redrawn on every pass, like PONYTAIL.
            for (int y = -8; y <= 2 + g.rng.m_188503_(2); y++) g.strand(-1, y, 6, 2); // свисающая часть хвоста
        }
            case WILD -> {
                // грива: неровный верх и пряди разной длины
                g.top(); g.edges();
                // Cubes are placed above the top layer with probability 0.5 at y=-10 and 0.12 at
                // y=-11. A y=-11 cube without a cube below is removed later by prune().
                for (int x = -4; x <= 3; x++) for (int z = -4; z <= 3; z++) {
                    if (g.rng.m_188501_() < 0.5f) g.set(x, -10, z, g.strandTone());
                    if (g.rng.m_188501_() < 0.12f) g.set(x, -11, z, g.strandTone() + 1);
                }
                for (int z = -4; z <= 3; z++) {
                    // A side end of -4 plus a draw can make some columns short, so the mane edge
                    // is ragged.
                    g.column(-5, z, -4 + g.rng.m_188503_(5));
                    g.column(4, z, -4 + g.rng.m_188503_(5));
                }
                for (int x = -4; x <= 3; x++) {
                    g.backColumn(x, -2 + g.rng.m_188503_(5));
                    g.fringeColumn(x, -7 + g.rng.m_188503_(2));
                }
                // The tufts pass runs after the columns so it only grows from existing side and
                // back cubes.
                g.tufts(0.25f);
            }
            case TWIN_TAILS -> { // два хвоста по бокам
                g.top(); g.sides(-5, -4, 0); g.back(-2, 1); g.fringe(-6, 1); g.edges(); g.highlight();
                // x=-6 and x=5 sit just outside the side plates at -5 and 4.
                for (int x : new int[]{-6, 5}) {
                    // Tone 6 ties at y=-6, two cubes deep in z.
                    g.set(x, -6, 2, 6); g.set(x, -6, 3, 6); // резинки
                    int t = g.strandTone();
                    // The tone t is fixed per tail; z=3 is one step darker. The length bound is
                    // redrawn on each pass.
                    for (int y = -5; y <= 3 + g.rng.m_188503_(2); y++) { g.set(x, y, 2, t); g.set(x, y, 3, t - 1); }
                }
            }
            case MULLET -> { g.top(); g.sides(-6, -5, 0); g.back(4, 1); g.fringe(-7, 1); g.edges(); g.highlight(); }
            case POMPADOUR -> { // короткие бока, высокий валик спереди
                // sides and back are placed before combed is set, which is harmless because only
                // topFrom reads combed.
                g.sides(-6, -5, 0); g.back(-4, 0); g.combed = true;
                g.top(); g.edges(); g.highlight();
                for (int x = -4; x <= 3; x++) { // валик надо лбом
                    // The roll rises two layers above the top: y=-10 over z -4..1, then y=-11 over
                    // z -4..-2, each lighter than a strand tone.
                    for (int z = -4; z <= 1; z++) g.set(x, -10, z, g.strandTone() + 1);
                    for (int z = -4; z <= -2; z++) g.set(x, -11, z, g.strandTone() + 2);
                    g.set(x, -9, -5, g.strandTone());
                    g.set(x, -10, -5, g.strandTone() + 1);
                }
            }
            case BOWL -> { g.top(); g.sides(-4, -4, 0); g.back(-4, 0); g.fringe(-6, 0); g.edges(); g.highlight(); }
            case AFRO -> { // шар вокруг головы
                // Cells inside a scaled ellipsoid centred near (-0.5,-8.5,0.5) are filled. For
                // example, (0,-15,0) gives 0.0059+1+0.0054 > 1 and is skipped.
                for (int x = -7; x <= 6; x++) for (int y = -15; y <= -2; y++) for (int z = -6; z <= 7; z++) {
                    float dx = (x + 0.5f) / 6.5f, dy = (y + 8.5f) / 6.5f, dz = (z - 0.5f) / 6.8f;
                    // лицо спереди остаётся открытым
                    if (dx * dx + dy * dy + dz * dz > 1f || (z < -4 && y > -8) || (y > -5 && z < 0)) continue;
                    // Cubes with y<-12 are one tone lighter, and a draw of 0 darkens a cube by 2.
                    // set() clamps the result and ignores head cells.
                    g.set(x, y, z, g.strandTone() + (y < -12 ? 1 : 0) - (g.rng.m_188503_(5) == 0 ? 2 : 0));
                }
            }
            case CORNROWS -> { // продольные косички от лба к затылку
                // x takes the values -4, -2, 0 and 2, so the rows have one-cube gaps between them.
                for (int x = -4; x <= 3; x += 2) {
                    int t = g.strandTone();
                    // (z & 1) also tests parity for negative values (-3 & 1 is 1), which
                    // alternates t and t-2 along each row.
                    for (int z = -4; z <= 3; z++) g.set(x, -9, z, (z & 1) == 0 ? t : t - 2);
                    for (int y = -8; y <= -1; y++) g.set(x, y, 4, (y & 1) == 0 ? t : t - 2);
                    // The rows continue below the head on z=4 with a length bound redrawn on each
                    // pass.
                    for (int y = 0; y <= 2 + g.rng.m_188503_(2); y++) g.set(x, y, 4, (y & 1) == 0 ? t : t - 2);
                }
            }
            case SIDE_BRAID -> { // коса у виска x=4
                g.top(); g.sides(-5, -4, 0); g.back(-2, 1); g.fringe(-7, 1); g.edges(); g.highlight();
                for (int y = -4; y <= 6; y++) {
                    // z alternates every two rows: y -4,-3 give z=-2, y -2,-1 give -1, y 0,1 give
                    // -2 again.
                    int z = -2 + (((y + 4) / 2) & 1);
                    g.set(4, y, z, (y & 1) == 0 ? g.toneHi : g.toneLo); // зигзаг пластин у виска
                    // At the first row of each pair after y=-4, a second cube on the other z links
                    // the diagonal step to the row above.
                    if ((y + 4) % 2 == 0 && y > -4) g.set(4, y, z == -2 ? -1 : -2, g.toneLo);
                    if ((y & 1) == 1) g.set(5, y, z, g.toneHi - 1);
                }
                // The tone-6 tie at y=7 touches the last row at (4,6,-2).
                g.set(4, 7, -2, 6); // конец перевязан
            }
            case WAVY -> { // волны: выступающие пряди через ряд
                g.top(); g.sides(3, 4, 1); g.back(5, 1); g.fringeParted(-6); g.edges(); g.highlight();
                // The test passes for pairs of rows, for example y -4,-3 and 0,1, while y -6,-5
                // and -2,-1 are skipped.
                for (int y = -6; y <= 4; y++) if ((((y + 8) / 2) & 1) == 0) {
                    for (int z = -3; z <= 3; z++) {
                        // Wave cubes are added only beside existing plate cubes, so each one
                        // touches a kept cube.
                        if (g.has(-5, y, z)) g.set(-6, y, z, g.strandTone());
                        if (g.has(4, y, z)) g.set(5, y, z, g.strandTone());
                    }
                    for (int x = -4; x <= 3; x++) if (g.has(x, y, 4)) g.set(x, y, 5, g.strandTone());
                }
            }
            case BUNS -> { // два пучка на макушке
                g.top(); g.sides(-5, -4, 0); g.back(-3, 0); g.fringe(-7, 1); g.edges(); g.highlight();
                // Two 2x2x2 buns sit at x -5..-4 and 3..4, y -11..-10, z -1..0.
                g.box(-5, -11, -1, 2, 2, 2, 12); g.box(3, -11, -1, 2, 2, 2, 12);
                g.set(-4, -10, 1, 6); g.set(3, -10, 1, 6);
            }
            // Unmatched constants leave the grid empty, which yields a mesh with zero quads.
            default -> { }
        }
    }

    // ── бороды ──────────────────────────────────────────────────────────────

    private static void beard(Grid g, Beard b) {
        // Beards are built on the face plane z=-5 in front of the head, on the side planes x=-5
        // and 4, and on y=0 under the chin.
        switch (b) {
            case STUBBLE -> {
                // Each chin cell outside the mouth gets a thin slab with probability 0.6, with a
                // per-cube tone of 4 plus a draw.
                for (int x = -4; x <= 3; x++) for (int y = -3; y <= -1; y++)
                    if (!mouth(x, y) && g.rng.m_188501_() < 0.6f) g.thin(x, y, -5, 4 + g.rng.m_188503_(3));
                // щетина на скулах
                for (int z = -4; z <= -2; z++) for (int y = -4; y <= -1; y++)
                    if (g.rng.m_188501_() < 0.5f) {
                        // thinSide sets code 1 on the x<0 side and 2 on the other side, which
                        // keeps each slab against the head.
                        g.thinSide(-5, y, z, 4 + g.rng.m_188503_(3));
                        g.thinSide( 4, y, z, 4 + g.rng.m_188503_(3));
                    }
            }
            case MUSTACHE -> mustache(g);
            case GOATEE -> { mustache(g); g.face(-1, -1, 11); g.face(0, -1, 11); g.face(-1, 0, 10); g.face(0, 0, 10);
                // A boolean draw chooses which of the two columns gets the goatee tip.
                if (g.rng.m_188499_()) g.face(-1, 1, 8); else g.face(0, 1, 8); }
            // Sideburns fill z -4..-3 and y -6..-1 on both sides, together with the mustache.
            case SIDEBURNS -> { mustache(g); for (int z = -4; z <= -3; z++) for (int y = -6; y <= -1; y++) { g.side(-5, y, z); g.side(4, y, z); } }
            case FULL -> full(g, 1);
            case LONG -> full(g, 5);
            case CHIN_STRAP -> { // полоса по линии челюсти
                // The y=0, z=-4 row sits directly under the head and links to the face strip.
                for (int x = -4; x <= 3; x++) { g.face(x, -1, 11); g.set(x, 0, -4, 9); }
                for (int y = -5; y <= -1; y++) { g.side(-5, y, -4); g.side(4, y, -4); }
            }
            case HORSESHOE -> { for (int x = -2; x <= 1; x++) g.face(x, -3, 12);
                for (int y = -2; y <= 0; y++) { g.face(-2, y, 11); g.face(1, y, 11); } }
            case WALRUS -> { for (int x = -3; x <= 2; x++) { g.face(x, -3, 12); g.face(x, -2, 11); } // широкие усы
                // The extra z=-6 layer projects forward and is held by the face cubes at z=-5.
                for (int x = -2; x <= 1; x++) g.set(x, -3, -6, 13); }
            case HANDLEBAR -> { for (int x = -2; x <= 1; x++) g.face(x, -3, 12);
                // The ends curl upward: y=-4 is higher than the mustache row at -3.
                g.face(-3, -3, 11); g.face(2, -3, 11); g.face(-4, -3, 10); g.face(3, -3, 10); g.face(-4, -4, 9); g.face(3, -4, 9); }
        case FORKED -> { full(g, 2); // два языка вниз
            for (int x : new int[]{-3, -2, 1, 2})
                for (int y = 1; y <= 5 + g.rng.m_188503_(2); y++) g.face(x, y, Math.max(6, 11 - y)); }
        // A negative strip sets out=-1, so braid bulges face forward at z=-6.
        case BRAIDED -> { full(g, 1); g.hangBraid(-1, -5, 1, 7); } // коса от подбородка
            default -> { }
        }
    }

    /**
     * Only (-1,-2) and (0,-2) count as the mouth; beard code skips them.
     */
    private static boolean mouth(int x, int y) { return y == -2 && (x == -1 || x == 0); }

    private static void mustache(Grid g) {
        for (int x = -2; x <= 1; x++) g.face(x, -3, 12);
        g.face(-2, -2, 10); g.face(1, -2, 10);
    }

    /** Полная борода, hang=длина клина под челюстью. */
    private static void full(Grid g, int hang) {
        for (int x = -4; x <= 3; x++) {
            if (x >= -3 && x <= 2) g.face(x, -3, 12); // усы
            for (int y = -2; y <= -1; y++) if (!mouth(x, y)) g.face(x, y, 11); // вокруг рта
            // With hang>1 the wedge narrows toward the sides. For hang 5, x=-4 gives
            // round(5-2.8)=2, while x=0 gives round(4.6)=5. With hang 1 every column gets 1.
            int end = hang > 1 ? Math.round(hang - Math.abs(x + 0.5f) * 0.8f) : hang;
            end += g.rng.m_188503_(2);
            // Starting at y=0 below the head, the tone drops by one per row down to a floor of 6.
            for (int y = 0; y < end; y++) g.face(x, y, Math.max(6, 11 - y)); // к кончику темнее
        }
        for (int z = -4; z <= -1; z++) // бакенбарды заходят за щёки
            for (int y = -5; y <= -1; y++) { g.side(-5, y, z); g.side(4, y, z); }
        // This tone-8 ledge under the jaw joins the front rows to the neck area.
        for (int x = -4; x <= 3; x++) for (int z = -4; z <= -2; z++) g.set(x, 0, z, 8); // край под шеей
    }

    // ── воксельная сетка и сборка меша ──────────────────────────────────────

    private static final class Grid {
        /**
         * Each cell holds tone 0 when empty or 1..16 when filled, indexed by idx().
         */
        final byte[] tone = new byte[NX * NY * NZ];   // 0 пусто, иначе 1..16
        /**
         * The thin codes map to geometry in mesh(): 1 keeps the high-x part of the cube, 2 the
         * low-x part, and 5 the high-z part.
         */
        final byte[] thin = new byte[NX * NY * NZ];   // 1 — тонкий у грани +x, 2 — у грани -x, 5 — у грани +z
        final RandomSource rng;

        /**
         * These are the default strand tone bounds; tone() and the modules read and change them.
         */
        int toneLo = 9, toneHi = 14;   // диапазон тона прядей
        boolean combed;                // ровные полосы тона на макушке вместо случайных

        Grid(long seed) { this.rng = RandomSource.m_216335_(seed); }

        /**
         * The head is an 8x8x8 box. set() refuses to fill it, open() hides faces toward it, and
         * prune() seeds from cubes touching it.
         */
        static boolean head(int x, int y, int z) {
            return x >= -4 && x <= 3
                && y >= -8 && y <= -1
                && z >= -4 && z <= 3;
        }

        /**
         * Returns -1 for any coordinate outside the grid bounds.
         */
        static int idx(int x, int y, int z) {
            int i = x - X0, j = y - Y0, k = z - Z0;
            if (i < 0 || j < 0 || k < 0 || i >= NX || j >= NY || k >= NZ) return -1;
            return (i * NY + j) * NZ + k;
        }

        void tone(int lo, int hi) { toneLo = lo; toneHi = hi; }

        /**
         * Each call makes one rng draw bounded by toneLo and toneHi, so calling it inside a loop
         * gives per-cube variation.
         */
        int strandTone() { return toneLo + rng.m_188503_(toneHi - toneLo + 1); }

        void set(int x, int y, int z, int t) {
            int i = idx(x, y, z);
            // Out-of-grid and head cells are silently skipped.
            if (i < 0 || head(x, y, z)) return;
            // Clamping keeps offsets such as t-2 or +2 inside the palette: 0 becomes 1 and 17
            // becomes 16, so a cube never turns empty.
            tone[i] = (byte) Math.max(1, Math.min(16, t));
            // A full cube written over a slab turns the slab back into a full cube.
            thin[i] = 0;
        }

        boolean has(int x, int y, int z) {
            int i = idx(x, y, z);
            return i >= 0 && tone[i] != 0;
        }

        /**
         * set() runs first because it clears thin; the code is then written after it.
         */
        void thin(int x, int y, int z, int t) { set(x, y, z, t); thin[idx(x, y, z)] = 5; }

        void thinSide(int x, int y, int z, int t) { set(x, y, z, t); thin[idx(x, y, z)] = (byte)(x < 0 ? 1 : 2); }

        void box(int x, int y, int z, int w, int h, int d, int t) {
            for (int a = 0; a < w; a++)
                for (int b = 0; b < h; b++)
                    for (int c = 0; c < d; c++) set(x + a, y + b, z + c, t - rng.m_188503_(2));
        }

        // ── модули причёсок ─────────────────────────────────────────────────

        /** Слой на макушке. */
        void top() { topFrom(-4); }

        /**
         * Hair sits at y=-9, one layer above the head top, across all x and from z0 to the back.
         */
        void topFrom(int z0) {
            for (int x = -4; x <= 3; x++) {
                // причёсанные: полосы чередуются по x — гладкая поверхность
                int t = combed ? (x % 2 == 0 ? toneHi : toneLo + 1) : strandTone();
                for (int z = z0; z <= 3; z++)
                    set(x, -9, z, t - (rng.m_188503_(4) == 0 ? 1 : 0));
            }
        }

        /** Аккуратная укладка: зачёс, короткие бока, блик. */
        void tidy() {
            // combed is set before top() so the layer gets the striped tones.
            combed = true;
            top(); sides(-5, -4, 0); back(-3, 0); edges(); highlight();
        }

        /** Блик на макушке в рядах z=-2..-1. */
        void highlight() {
            // Only existing cubes in rows z=-2..-1 are brightened by 2, up to 16.
            for (int x = -4; x <= 3; x++) for (int z = -2; z <= -1; z++) {
                int i = idx(x, -9, z);
                if (i >= 0 && tone[i] != 0) tone[i] = (byte) Math.min(16, tone[i] + 2);
            }
        }

        /** Закрывает стык макушки с боками, затылком и чёлкой. */
        void edges() {
            // A top cube and a plate cube that touch only along an edge get a cube at their outer
            // corner on y=-9, so no seam shows.
            for (int z = -4; z <= 3; z++) {
                if (has(-4, -9, z) && has(-5, -8, z)) set(-5, -9, z, toneLo + 1);
                if (has(3, -9, z) && has(4, -8, z)) set(4, -9, z, toneLo + 1);
            }
            for (int x = -4; x <= 3; x++) {
                if (has(x, -9, -4) && has(x, -8, -5)) set(x, -9, -5, toneLo + 1);
                if (has(x, -9, 3) && has(x, -8, 4)) set(x, -9, 4, toneLo + 1);
            }
        }

        /** Бока: нижний край от front (спереди) к back (сзади), jag — случайный разброс. */
        void sides(int front, int back, int jag) {
            for (int z = -4; z <= 3; z++) {
                // The end is interpolated from front at z=-4 to back at z=3. For example,
                // sides(-5,-4,0) at z=0 gives round(-4.43) = -4. Each side draws its own jitter.
                int end = Math.round(front + (back - front) * (z + 4) / 7f)
                    + (jag > 0 ? rng.m_188503_(jag * 2 + 1) - jag : 0);
                column(-5, z, end);
                end = Math.round(front + (back - front) * (z + 4) / 7f)
                    + (jag > 0 ? rng.m_188503_(jag * 2 + 1) - jag : 0);
                column(4, z, end);
            }
        }

        /** Вертикальная пластина по боку от макушки до end. */
        void column(int x, int z, int end) {
            int t = strandTone();
            // Fills y=-8 up to end-1. The last cube is darkened only when end>-7, that is, when
            // the column has at least two cubes. An end of -8 or less adds nothing.
            for (int y = -8; y < end; y++) set(x, y, z, y == end - 1 && end > -7 ? t - 2 : t);
        }

        /** Затылок: колонки по всей ширине до end. */
        void back(int end, int jag) {
            for (int x = -4; x <= 3; x++)
                backColumn(x, end + (jag > 0 ? rng.m_188503_(jag * 2 + 1) - jag : 0));
        }

        void backColumn(int x, int end) {
            int t = strandTone();
            // Back columns sit on z=4 behind the head, and the last cube is always two tones
            // darker.
            for (int y = -8; y < end; y++) set(x, y, 4, y == end - 1 ? t - 2 : t);
        }

        /** Чёлка: пластина впереди до end (конец не дальше -6). */
        void fringe(int end, int jag) {
            for (int x = -4; x <= 3; x++)
                fringeColumn(x, Math.min(-6, end + (jag > 0 ? rng.m_188503_(jag + 1) : 0)));
        }

        /** Чёлка с пробором посередине. */
        void fringeParted(int end) {
            for (int x = -4; x <= 3; x++)
                fringeColumn(x, (x == -1 || x == 0) ? -8 : Math.min(-6, end + (Math.abs(x + 0.5f) > 2 ? 1 : 0) - rng.m_188503_(2)));
        }

        void fringeColumn(int x, int end) {
            int t = strandTone();
            for (int y = -8; y < end; y++) set(x, y, -5, y == end - 1 ? t - 2 : t);
        }

        /** Гребень ирокеза от лба к затылку. spiky — зубцы. */
        void ridge(int lo, int hi, boolean spiky) {
            // z=4 is the back plane, so the last step of the ridge turns downward instead of up.
            for (int z = -4; z <= 4; z++) {
                int h = lo + rng.m_188503_(hi - lo + 1);
                // With spiky set, even z gets two extra cubes; (z & 1) also works for negative z.
                if (spiky && (z & 1) == 0) h += 2;
                // The front tooth is one lower than its draw but never below 2.
                if (z == -4) h = Math.max(2, h - 1); // передний зубец ниже

                int t = strandTone();
                for (int x = -1; x <= 0; x++) {
                    if (z == 4) { // на затылке гребень спускается вниз
                        // At z=4 the height is ignored and rows y -8..-4 are filled on the back
                        // plane.
                        for (int y = -8; y < -3; y++) set(x, y, 4, t);
                        continue;
                    }
                    // The ridge rises h cubes from y=-9, and the topmost is lighter. For example,
                    // h=3 fills -9, -10 and -11, with -11 at t+1.
                    for (int y = -9; y > -9 - h; y--)
                        set(x, y, z, y == -9 - h + 1 ? t + 1 : t);
                }
            }
        }

        /** Колючка вверх от макушки. */
        void spike(int x, int z, int h) {
            // The spike grows upward from y=-10 and stays only if a top cube lies directly below
            // it.
            int t = strandTone() + 1;
            for (int y = -10; y > -10 - h; y--) set(x, y, z, t);
        }

        /** Коса вдоль бока: чередование тонов и сдвиг по z. */
        void braid(int x) {
            for (int y = -6; y <= 6; y++) {
                // z alternates every two rows: y -6,-5 give z=1, y -4,-3 give 2, and so on.
                int z = 1 + (((y + 6) / 2) & 1);
                set(x, y, z, (y & 1) == 0 ? toneHi : toneLo);
                // At the first row of each pair after the start, a cube at the other z joins it
                // face-to-face with the row above. For example, y=-4 has z=2 and adds z=1 next to
                // (x,-5,1).
                if (y > -6 && (y + 6) % 2 == 0) set(x, y, z == 1 ? 2 : 1, toneLo);
            }
            set(x, 7, 1, 6); // нить, завязавшая конец
        }

        /** Машинка по боку: тонкие кубы щетины. */
        void stubbleSide(int x, int from, int to) {
            // Rows run from inclusive to exclusive. Each cell becomes a stubble slab with
            // probability 0.8.
            for (int z = -4; z <= 3; z++) for (int y = from; y < to; y++)
                if (rng.m_188501_() < 0.8f) thinSide(x, y, z, 4 + rng.m_188503_(3));
        }

        void stubbleSides(int from, int to) { stubbleSide(-5, from, to); stubbleSide(4, from, to); }

        /** Выбившиеся пряди по бокам и сзади с вероятностью p. */
        void tufts(float p) {
            // Tufts grow one cube outward from the side plates for y<-2 and from the back plate
            // for y<0.
            for (int z = -4; z <= 3; z++) for (int y = -8; y < -2; y++) {
                if (has(-5, y, z) && rng.m_188501_() < p) set(-6, y, z, strandTone());
                if (has(4, y, z) && rng.m_188501_() < p) set(5, y, z, strandTone());
            }
            for (int x = -4; x <= 3; x++) for (int y = -8; y < 0; y++)
                if (has(x, y, 4) && rng.m_188501_() < p) set(x, y, 5, strandTone());
        }

        /** Свисающая коса шириной 2 в плоскости {@code strip} от from до to, с колонки {@code track}. */
        void hangBraid(int track, int strip, int from, int to) {
            // A positive strip gets bulges at larger z; a non-positive strip gets them at smaller
            // z.
            int out = strip > 0 ? 1 : -1; // сторона выступов
            for (int y = from; y <= to; y++) {
                // bulge flips every two rows counted from 'from', and it also swaps the two column
                // tones.
                boolean bulge = ((y - from) / 2 & 1) == 1;
                set(track, y, strip, bulge ? toneLo : toneHi);
                set(track + 1, y, strip, bulge ? toneHi : toneLo);
                // The bulge cube sits on track or track+1 depending on y parity, which gives a
                // plaited look.
                if (bulge) set(track + ((y & 1) == 0 ? 0 : 1), y, strip + out, toneHi - 1);
            }
            set(track, to + 1, strip, 6); // конец перевязан
            set(track + 1, to + 1, strip, 6);
        }

        /** Кудри: случайные слои над макушкой и выбившиеся пряди. */
        void curlLayer() {
            // Because z increases within the loop, a y=-10 cube placed in this pass can get a
            // y=-11 cube on the same iteration.
            for (int x = -5; x <= 4; x++) for (int z = -5; z <= 4; z++) {
                if (has(x, -9, z) && rng.m_188501_() < 0.75f) set(x, -10, z, strandTone());
                if (has(x, -10, z) && rng.m_188501_() < 0.2f) set(x, -11, z, strandTone() + 1);
            }
            tufts(0.6f);
        }

        /** Кольцо волос по бокам и затылку (тонзура). */
        void band(int from, int to) {
            // The tonsure ring has no top layer. Each side column and each back column gets one
            // tone across its rows.
            for (int z = -4; z <= 3; z++) {
                int t = strandTone();
                for (int y = from; y < to; y++) { set(-5, y, z, t); set(4, y, z, t); }
            }
            for (int x = -4; x <= 3; x++) {
                int t = strandTone();
                for (int y = from; y < to; y++) set(x, y, 4, t);
            }
        }

        // ── модули бород ────────────────────────────────────────────────────

        /** Куб на лицевой плоскости z=-5. */
        void face(int x, int y, int t) { set(x, y, -5, t - rng.m_188503_(2)); }

        /** Куб бакенбарды сбоку. */
        void side(int x, int y, int z) { set(x, y, z, 10 - rng.m_188503_(3)); }

        /**
         * A straight run of w cubes along +x shares one drawn tone.
         */
        void strand(int x, int y, int z, int w) {
            int t = strandTone();
            for (int a = 0; a < w; a++) set(x + a, y, z, t);
        }

        // ── сборка квадов + чистка ──────────────────────────────────────────

        /** Шесть соседей по граням. */
        private static final int[][] SIDES = {
            {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};

        /** Заливка от кубов, касающихся головы; неприкреплённые кубы удаляются. */
        private void prune() {
            // Flood fill: cells face-adjacent to the head are seeds, and anything they reach
            // through shared faces is kept. Diagonal contact does not count.
            boolean[] keep = new boolean[tone.length];
            int[] stack = new int[tone.length];
            int sp = 0;
            // A one-element array lets the lambda push seeds onto stack; sp then takes the final
            // count.
            final int[] seed = {0};
            cells((x, y, z, i) -> {
                for (int[] d : SIDES) if (head(x + d[0], y + d[1], z + d[2])) {
                    keep[i] = true;
                    stack[seed[0]++] = i;
                    return;
                }
            });
            sp = seed[0];
            while (sp > 0) {
                int i = stack[--sp];
                // This is the inverse of idx(). For example, 2495 gives 2495/576=4, so x=-4;
                // (2495/18)%32=10, so y=-9; and 2495%18=11, so z=3.
                int x = i / (NY * NZ) + X0, y = (i / NZ) % NY + Y0, z = i % NZ + Z0;
                for (int[] d : SIDES) {
                    int j = idx(x + d[0], y + d[1], z + d[2]);
                    if (j >= 0 && tone[j] != 0 && !keep[j]) { keep[j] = true; stack[sp++] = j; }
                }
            }
            int dropped = 0;
            for (int i = 0; i < tone.length; i++)
                if (tone[i] != 0 && !keep[i]) { tone[i] = 0; dropped++; }
            if (dropped > 0)
                AlviDor.LOGGER.debug("[hair] отсеяно висящих кубиков: {}", dropped);
        }

        HairMesh mesh() {
            prune();
            // The buffer is wrapped in an array so the lambda can grow it. 65536 floats hold 4096
            // quads before the first doubling.
            float[][] out = {new float[65536]};
            int[] n = {0};
            cells((x, y, z, i) -> {
                // A cube spans [x,x+1] in pixel units; thin codes then shrink one axis to THIN.
                float x0 = x, y0 = y, z0 = z, x1 = x + 1f, y1 = y + 1f, z1 = z + 1f;
                switch (thin[i]) {
                    case 1 -> x0 = x1 - THIN;
                    case 2 -> x1 = x0 + THIN;
                    case 5 -> z0 = z1 - THIN;
                    default -> { }
                }
                // For example, tone 1 gives u = 0.03125 and tone 16 gives u = 0.96875.
                float u = (tone[i] - 0.5f) / 16f; // 16 рядов палитры, центр текселя
                boolean t = thin[i] != 0;
                // запас на 6 граней куба
                if (out[0].length < (n[0] + 6) * 16) out[0] = java.util.Arrays.copyOf(out[0], out[0].length * 2);
                // o is read again after the possible growth so writes go to the current buffer.
                float[] o = out[0];
                // Each face is emitted only when open() says it is visible. The corner order and
                // normal follow the face direction.
                if (open(x - 1, y, z, t))
                    n[0] = quad(o, n[0], -1, 0, 0, u, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
                if (open(x + 1, y, z, t))
                    n[0] = quad(o, n[0], 1, 0, 0, u, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
                if (open(x, y - 1, z, t))
                    n[0] = quad(o, n[0], 0, -1, 0, u, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
                if (open(x, y + 1, z, t))
                    n[0] = quad(o, n[0], 0, 1, 0, u, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
                if (open(x, y, z - 1, t))
                    n[0] = quad(o, n[0], 0, 0, -1, u, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
                if (open(x, y, z + 1, t))
                    n[0] = quad(o, n[0], 0, 0, 1, u, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
            });
            // The buffer is trimmed to exactly n quads of 16 floats each.
            return new HairMesh(java.util.Arrays.copyOf(out[0], n[0] * 16), n[0]);
        }

        /** Обход всех непустых кубов сетки. */
        private void cells(Cell c) {
            // The loops run x, then y, then z, which is the order idx() lays cells out, so meshes
            // emit quads in a fixed order.
            for (int x = -8; x < 8; x++) for (int y = -19; y < 13; y++) for (int z = -8; z < 10; z++) {
                int i = idx(x, y, z);
                if (tone[i] != 0) c.at(x, y, z, i);
            }
        }

        private interface Cell { void at(int x, int y, int z, int i); }

        /** Грань видна, если сосед пуст или отличается толщиной; к голове грань не нужна. */
        private boolean open(int x, int y, int z, boolean thinSelf) {
            // Faces touching the head are never drawn because the head hides them.
            if (head(x, y, z)) return false;      // грань под головой не нужна
            int i = idx(x, y, z);
            // Faces toward an empty or out-of-grid cell are exposed.
            if (i < 0 || tone[i] == 0) return true;
            // Two full cubes, or two thin ones, hide their shared face. A full cube next to a slab
            // keeps it because the slab does not cover the whole face.
            return thinSelf != (thin[i] != 0);
        }

        /** Один квад; координаты переводятся из пикселей в единицы модели. */
        private static int quad(float[] o, int n, float nx, float ny, float nz, float u, float... v) {
            // The normal and u are stored first, then 12 coordinates scaled from pixels to model
            // units: pixel 8 becomes 0.5.
            int p = n * 16;
            o[p] = nx; o[p + 1] = ny; o[p + 2] = nz; o[p + 3] = u;
            for (int k = 0; k < 12; k++) o[p + 4 + k] = v[k] / 16f;
            return n + 1;
        }
    }
}
