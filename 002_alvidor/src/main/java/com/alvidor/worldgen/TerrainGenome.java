package com.alvidor.worldgen;

import java.util.EnumMap;
import java.util.Map;

/**
 * Ландшафтный геном типов биомов: надбавка высоты в блоках по форме рельефа гена (см. {@link Gene}).
 * Чистый Java.
 */
public final class TerrainGenome {

    /** Форма рельефа гена. */
    public enum Form { NONE, RING_VALLEY }
    /**
     * Положение точки в зоне биома: доля края, расстояние до края в блоках (отрицательное — неизвестно),
     * смещение от центра и направление стока.
     */
    public record Site(double edge, double edgeBlocks, double ox, double oz, double flowX, double flowZ) {}
    /**
     * True only for RING_VALLEY genes, whose shape needs the full Site rather than only the edge
     * fraction.
     */
    public static boolean needsSite(KenshiBiomeType b) {
        Gene g = GENES.get(b);
        return g != null && g.form == Form.RING_VALLEY;
    }
    public record Gene(Form form, double height, double period, double sharp, double warp, double core, double keep) {}

    private static final Map<KenshiBiomeType, Gene> GENES = new EnumMap<>(KenshiBiomeType.class);

    static {
        // ROYAL_VALLEY has height 200, period 520, sharp 0.75, warp 0.5 and core 0.88. Because
        // |200| >= 100, keep is derived as 0.4.
        gene(KenshiBiomeType.ROYAL_VALLEY, Form.RING_VALLEY, 200, 520.0, 0.75, 0.5, 0.88); }

    /** keep — доля высоты, которая остаётся: чем выше ген, тем она меньше. */
    private static void gene(KenshiBiomeType b, Form f, double h, double p, double sharp, double warp, double core) {
        // Thresholds: |h| >= 100 keeps 0.4, |h| >= 60 keeps 0.6, anything lower keeps 0.85.
        double keep = Math.abs(h) >= 100.0 ? 0.4 : Math.abs(h) >= 60.0 ? 0.6 : 0.85;
        GENES.put(b, new Gene(f, h, p, sharp, warp, core, keep));
    }

    private TerrainGenome() {}

    /** Ген типа ландшафта; {@code null} — рельефа нет. */
    public static Gene of(KenshiBiomeType b) { return GENES.get(b); }

    /** 1 внутри ядра ({@code edge <= core}), плавно спадает к 0 у края зоны. */
    private static double interior(double edge, double core) {
        if (edge <= core) return 1.0;
        // The 0.05 floor keeps the divisor positive when core >= 0.93. With core 0.88 the span is
        // 0.10, so edge 0.93 gives t = 0.5 and a smoothstep of 0.5.
        double t = (edge - core) / Math.max(0.05, 0.98 - core);
        t = t >= 1.0 ? 1.0 : t;
        t = 1.0 - t;
        return t * t * (3.0 - 2.0 * t); // smoothstep
    }

    /**
     * Надбавка высоты вокруг <b>нуля</b>, в блоках: положительная — горы, отрицательная — впадина.
     * Вариант, где о точке известна только доля края зоны.
     */
    public static double heightBlocks(KenshiBiomeType b, long seed, int x, int z, double edge) {
        // edgeBlocks = -1 marks the distance as unknown. The offset is zero and flow points along
        // +x.
        return heightBlocks(b, seed, x, z, new Site(edge, -1.0, 0.0, 0.0, 1.0, 0.0));
    }

    /** Величина надбавки — модуль, знак — {@link Gene#height}. Умножается на маску края зоны. */
    public static double heightBlocks(KenshiBiomeType b, long seed, int x, int z, Site site) {
        double edge = site.edge();
        Gene g = GENES.get(b);
        if (g == null || g.form == Form.NONE) return 0.0;
        // Маска: по расстоянию до края в блоках, если оно известно, иначе по доле края.
        double fade = Math.max(120.0, g.period * 0.45);
        double mask = site.edgeBlocks() >= 0.0
                ? smooth(0.0, fade, site.edgeBlocks())
                : interior(edge, g.core);
        // Кольцо задаёт себе маску само.
        if (g.form == Form.RING_VALLEY) mask = 1.0;
        if (mask <= 0.0) return 0.0;
        // Mixing in the ordinal keeps each biome type's noise independent under the same world
        // seed.
        long s = seed ^ (0x5EED0000L + b.ordinal() * 0x9E3779B97F4A7C15L);
        double p = g.period;
        // After dividing by the period, one noise unit spans period blocks, e.g. 520.
        double wx = x / p, wz = z / p;
        if (g.warp > 0.0) {
            // Варп координат шумом.
            double a = g.warp * 0.9;
            double qx = n(s ^ 0x11L, wx * 0.35, wz * 0.35, 3), qz = n(s ^ 0x22L, wx * 0.35 + 5.2, wz * 0.35 + 1.3, 3);
            wx += a * qx; wz += a * qz;
        }

        double h = switch (g.form) {
            case NONE -> 0.0;
            case RING_VALLEY -> ringValley(s, wx, wz, g.sharp, site); };

        // |height| * signum(height) equals height, so the result is h * height * mask.
        return h * Math.abs(g.height) * Math.signum(g.height) * mask;
    }

    /** Фрактальный шум из повёрнутых октав Перлина. */
    private static double n(long seed, double x, double z, int oct) {
        double sum = 0, amp = 1, tot = 0, f = 1;
        for (int i = 0; i < oct; i++) {
            double a = 0.61 + i * 1.13, ca = Math.cos(a), sa = Math.sin(a);
            double rx = (x * ca - z * sa) * f, rz = (x * sa + z * ca) * f;
            // Each octave has its own seed and rotation angle. Amplitude halves and frequency
            // grows by 2.03 per octave.
            sum += perlin(seed + i * 7146057691288625177L, rx, rz) * amp; tot += amp; amp *= 0.5; f *= 2.03; }
        // ×1.4: растяжка нормированной суммы октав.
        return sum / tot * 1.4;
    }

    private static double perlin(long seed, double x, double z) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double fx = x - ix, fz = z - iz;
        // Quintic fade 6t^5 - 15t^4 + 10t^3 gives zero slope at cell corners.
        double u = fx * fx * fx * (fx * (fx * 6 - 15) + 10);
        double v = fz * fz * fz * (fz * (fz * 6 - 15) + 10);
        double g00 = grad(seed, ix, iz, fx, fz),     g10 = grad(seed, ix + 1, iz, fx - 1, fz);
        double g01 = grad(seed, ix, iz + 1, fx, fz - 1), g11 = grad(seed, ix + 1, iz + 1, fx - 1, fz - 1);
        double a = g00 + u * (g10 - g00), b = g01 + u * (g11 - g01);
        // ×1.414 ≈ √2 — нормировка двумерного Перлина.
        return (a + v * (b - a)) * 1.414;
    }

    private static double grad(long seed, int ix, int iz, double dx, double dz) {
        long h = com.alvidor.worldgen.KenshiBiomeComputer.cellHash(seed, ix, iz);
        // The top 53 bits of the hash scale into an angle in [0, 2π).
        double ang = (h >>> 11) * 6.975736996017264e-16; // 2π / 2^53
        return dx * Math.cos(ang) + dz * Math.sin(ang);
    }

    private static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
    /** Smoothstep от {@code e0} до {@code e1}. */
    private static double smooth(double e0, double e1, double v) {
        // e1 must differ from e0, otherwise the division yields a non-finite value.
        double t = clamp01((v - e0) / (e1 - e0)); return t * t * (3 - 2 * t); }

    /** Гряда: гребневой шум, ослабленный низкочастотным поясом. */
    private static double massif(long s, double x, double z, double sharp) {
        double sum = 0, weight = 1.0, amp = 1, f = 0.55, tot = 0;
        for (int i = 0; i < 6; i++) {
            // Ridged noise: 1 - |perlin| peaks where the noise crosses zero. Squaring sharpens the
            // crests, and the previous octave's weight damps detail in the troughs.
            double r = 1.0 - Math.abs(perlin(s + i * 0x2545F4914F6CDD1DL, x * f, z * f));
            r = r * r;
            if (i > 0) r *= weight;
            weight = clamp01(r * 1.6);
            sum += r * amp; tot += amp; amp *= 0.52; f *= 2.05;
        }
        double v = sum / tot;
        // The exponent is 1 + sharp * 1.2. Sharp 0.75 gives 1.9, which narrows the peaks.
        v = Math.pow(clamp01(v * 1.35), 1.0 + sharp * 1.2);
        // Пояс: где гряда стоит в полную силу, а где остаётся лишь основа.
        double belt = smooth(-0.45, 0.35, n(s ^ 0x77L, x * 0.35, z * 0.35, 2));
        // The belt keeps at least 30% of the ridge even where it is weakest.
        return v * (0.30 + 0.70 * belt);
    }

    /**
     * Кольцевая долина: гряда ({@link #massif}) стоит по окоёму в полосе примерно 20..430 блоков от края
     * зоны, пол внутри опущен ниже нуля, а вдоль стока гряда прорезана проходом.
     */
    private static double ringValley(long s, double x, double z, double sharp, Site site) {
        // An unknown distance is estimated from the edge fraction over 900 blocks, so edge 0.8
        // gives d = 180.
        double d = site.edgeBlocks() >= 0.0 ? site.edgeBlocks() : (1.0 - site.edge()) * 900.0;
        double floor = -0.08;
        double up = smooth(20.0, 140.0, d);
        double down = 1.0 - smooth(260.0, 430.0, d);
        double ridges = massif(s, x, z, sharp);
        // The crest exists only for d between 20 and 430 and is at full strength between 140 and
        // 260.
        double crest = (0.5 + 0.5 * ridges) * up * down ;
        double t = site.ox() * site.flowX() + site.oz() * site.flowZ(); // продольная позиция вдоль стока
        // With a unit flow vector, t is the distance along the flow and p the distance across it.
        double p = Math.abs(-site.ox() * site.flowZ() + site.oz() * site.flowX()); // поперечная
        // Example: at t = 200 the pass is 45 + 24 = 69 blocks wide. The gorge cuts only
        // downstream, where t > 0.
        double width = 45.0 + Math.max(0.0, t) * 0.12;   // проход расширяется вдоль стока
        double gorge = t > 0 ? 1.0 - smooth(width * 0.6, width, p) : 0.0;

        // The floor deepens from d = 150 to 420. At full depth with height 200 it sits at -0.08 *
        // 200 = -16 blocks.
        double inside = smooth(150.0, 420.0, d);

        double v = floor * inside+ crest;
        // Inside the gorge the crest is replaced by the plain floor, opening a pass through the
        // ring.
        return v * (1.0 - gorge) + floor * inside * gorge;
    }
}
