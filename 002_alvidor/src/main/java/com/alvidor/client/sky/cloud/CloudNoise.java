/*
 * Builds tileable cloud noise once: a SHAPE³ shape volume, a DETAIL³ detail volume and a WEATHER²
 * four-channel weather map, computed off the render thread and then turned into OpenGL textures.
 * ready() runs it as a small state machine. Its first call starts make() asynchronously, later
 * calls return false until weatherData is published, and the first call after that runs upload()
 * on the render thread. upload() creates the textures and frees the native buffers. Every noise
 * wraps with its lattice period, which matches the GL_REPEAT wrapping of the textures.
 */
package com.alvidor.client.sky.cloud;

import com.alvidor.AlviDor;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

import static java.lang.Math.floor;
import static java.lang.Math.floorMod;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_3D;
import static org.lwjgl.opengl.GL12.GL_UNPACK_IMAGE_HEIGHT;
import static org.lwjgl.opengl.GL12.GL_UNPACK_SKIP_IMAGES;

@OnlyIn(Dist.CLIENT)
public final class CloudNoise {
    /**
     * Edge lengths in texels; shapeVolume, detailVolume, weatherMap, upload and volume size their
     * arrays and textures from these.
     */
    public static final int SHAPE = 128;
    public static final int DETAIL = 32;
    public static final int WEATHER = 512;
    public static final float WEATHER_PERIOD = 16384f;

    /**
     * Native buffers written by make() on the worker thread and read by upload() on the render
     * thread; volatile makes the worker's writes visible there, and upload frees and nulls them.
     */
    private static volatile ByteBuffer shapeData;
    private static volatile ByteBuffer detailData;
    private static volatile ByteBuffer weatherData;
    /**
     * Set on the first ready() call and never cleared, so the computation is started at most once.
     */
    private static CompletableFuture<Void> making;

    /**
     * GL texture names, 0 until upload() runs; ready() treats a non-zero weatherTexture as done.
     */
    private static int shapeTexture;
    private static int detailTexture;
    private static int weatherTexture;
    /**
     * Set by the async failure handler; after that ready() keeps returning false and nothing is
     * retried.
     */
    private static boolean failed;

    private CloudNoise() {}

    /**
     * Returns true only once upload() has run. It must be called from the render thread, because
     * the call that first finds weatherData set does the GL work there.
     */
    public static boolean ready() {
        if (weatherTexture != 0) return true;
        if (failed) return false;
        if (making == null) {
            // Runs make() on a background executor; any exception is logged and sets failed.
            making = CompletableFuture.runAsync(CloudNoise::make)
                    .exceptionally(e -> { AlviDor.LOGGER.error("[clouds] шумы облаков посчитать не удалось", e); failed = true; return null; });
            return false;
        }
        // weatherData is assigned last in make(), so a non-null value here means shapeData and
        // detailData are set as well.
        if (weatherData == null) return false;
        upload();
        return weatherTexture != 0;
    }

    /**
     * These getters return 0 until ready() has returned true.
     */
    public static int shapeTexture() { return shapeTexture; }

    public static int detailTexture() { return detailTexture; }

    public static int weatherTexture() { return weatherTexture; }

    /**
     * Computes all three fields as floats, then packs them to bytes. The shape volume and every
     * weather channel are rank-flattened to an even spread, while the detail volume is only
     * stretched to [0,1].
     */
    private static void make() {
        long start = System.nanoTime();
        float[] shape = shapeVolume();
        float[] detail = detailVolume();
        float[] weather = weatherMap();
        shapeData = bytes(flatten(shape), 1);
        detailData = bytes(normalise(detail), 1);
        // Assigned last on purpose, because ready() uses this field as the completion signal.
        weatherData = weather(weather);
        AlviDor.LOGGER.warn("[clouds] шумы облаков посчитаны за {} мс", (System.nanoTime() - start) / 1_000_000);
    }

    /**
     * Slices along z run in parallel; each thread writes only its own indices, and the Worley
     * tables are read-only after construction.
     */
    private static float[] shapeVolume() {
        int n = SHAPE;
        Worley w4 = new Worley(4, 11);
        Worley w8 = new Worley(8, 12);
        Worley w16 = new Worley(16, 13);
        Worley w32 = new Worley(32, 14);
        float[] out = new float[n * n * n];
        IntStream.range(0, n).parallel().forEach(z -> {
            for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
                // Sampling at texel centres inside [0,1) lets the pattern tile exactly when the
                // texture repeats.
                float u = (x + 0.5f) / n, v = (y + 0.5f) / n, s = (z + 0.5f) / n;
                float perlin = 0f, amp = 1f, sum = 0f;
                for (int o = 0; o < 4; o++) {
                    int period = 4 << o;
                    perlin += amp * Perlin.noise(u * period, v * period, s * period, period, 7 + o);
                    sum += amp;
                    amp *= 0.5f;
                }
                // The amplitudes sum to 1.875; dividing by that, scaling by 0.9 and adding 0.5
                // centres the fBm on 0.5, and the clamp keeps it in [0,1].
                perlin = max(0f, min(1f, (perlin / sum) * 0.9f + 0.5f));
                // The weights 0.625, 0.25 and 0.125 sum to 1, so cells stays in [0,1].
                float cells = 0.625f * w4.at(u, v, s) + 0.25f * w8.at(u, v, s) + 0.125f * w16.at(u, v, s);
                // Equal to 1 - (1 - cells)(1 - perlin), so pw is at least the larger of the two;
                // cells 0.5 and perlin 0.4 give 0.7.
                float pw = cells + perlin * (1f - cells);
                float fine = 0.625f * w8.at(u, v, s) + 0.25f * w16.at(u, v, s) + 0.125f * w32.at(u, v, s);
                // Maps pw from the range [fine - 1, 1] onto [0,1]; pw 0.6 with fine 0.5 gives 1.1
                // / 1.5 ≈ 0.73. The index puts x fastest, then y, then z, the layout glTexImage3D
                // reads.
                out[(z * n + y) * n + x] = (pw - fine + 1f) / (2f - fine);
            }
        });
        return out;
    }

    /**
     * Three octaves of inverted Worley noise with the same 0.625/0.25/0.125 weights; make() then
     * stretches the result with normalise.
     */
    private static float[] detailVolume() {
        int n = DETAIL;
        Worley w4 = new Worley(4, 21);
        Worley w8 = new Worley(8, 22);
        Worley w16 = new Worley(16, 23);
        float[] out = new float[n * n * n];
        IntStream.range(0, n).parallel().forEach(z -> {
            for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
                float u = (x + 0.5f) / n, v = (y + 0.5f) / n, s = (z + 0.5f) / n;
                out[(z * n + y) * n + x] = 0.625f * w4.at(u, v, s) + 0.25f * w8.at(u, v, s) + 0.125f * w16.at(u, v, s);
            }
        });
        return out;
    }

    /**
     * Computes four separate 2D fields per texel (cover, kind, spare and cells), rank-flattens
     * each on its own, then interleaves them as channels 0 to 3 of an RGBA array.
     */
    private static float[] weatherMap() {
        int n = WEATHER;
        float[] cover = new float[n * n];
        float[] kind = new float[n * n];
        float[] spare = new float[n * n];
        float[] cells = new float[n * n];
        Worley2 coarse = new Worley2(24, 61);
        Worley2 fine = new Worley2(48, 62);
        IntStream.range(0, n).parallel().forEach(y -> {
            for (int x = 0; x < n; x++) {
                float u = (x + 0.5f) / n, v = (y + 0.5f) / n;
                cover[y * n + x] = fbm2(u, v, 16, 3, 31);
                kind[y * n + x] = fbm2(u, v, 4, 3, 41);
                spare[y * n + x] = fbm2(u, v, 32, 3, 51);
                cells[y * n + x] = 0.72f * coarse.at(u, v) + 0.28f * fine.at(u, v);
            }
        });
        // Flattening each channel separately gives every channel an even spread of values over the
        // map, whatever the raw noise distribution looks like.
        float[] flatCover = flatten(cover);
        float[] flatKind = flatten(kind);
        float[] flatSpare = flatten(spare);
        float[] flatCells = flatten(cells);
        float[] out = new float[n * n * 4];
        for (int i = 0; i < n * n; i++) {
            out[i * 4] = flatCover[i];
            out[i * 4 + 1] = flatKind[i];
            out[i * 4 + 2] = flatSpare[i];
            out[i * 4 + 3] = flatCells[i];
        }
        return out;
    }

    /**
     * 2D form of Worley: one random feature point per cell of a cells × cells grid, wrapping at
     * the edges.
     */
    private static final class Worley2 {
        private final int cells;
        private final float[] points;

        Worley2(int cells, int seed) {
            this.cells = cells;
            this.points = new float[cells * cells * 2];
            // The fixed seed brings the same points back on every run.
            Random random = new Random(seed * 104729L);
            for (int i = 0; i < points.length; i++) points[i] = random.nextFloat();
        }

        /**
         * The 3 × 3 block always includes the sample's own cell, so best ends at 2 or less and the
         * starting 9 is always replaced. The result is 1 at a feature point and falls to 0 at one
         * cell width or more.
         */
        float at(float u, float v) {
            float x = u * cells, y = v * cells;
            int cx = (int) floor(x), cy = (int) floor(y);
            float best = 9f;
            for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
                // floorMod wraps neighbours past the grid edge to the opposite side, and that
                // wrapping makes the map tile.
                int ix = floorMod(cx + dx, cells), iy = floorMod(cy + dy, cells);
                int at = (iy * cells + ix) * 2;
                // Offsets use the unwrapped cell coordinate, so distances stay correct across the
                // seam.
                float px = cx + dx + points[at] - x, py = cy + dy + points[at + 1] - y;
                best = min(best, px * px + py * py);
            }
            return 1f - min(1f, (float) sqrt(best));
        }
    }

    /**
     * Perlin fBm on the fixed plane z = 0.37; x and y repeat every period lattice units, so the
     * result tiles over [0,1). Dividing by total (1.75 for three octaves) keeps the range of a
     * single octave.
     */
    private static float fbm2(float u, float v, int base, int octaves, int seed) {
        float sum = 0f, amp = 1f, total = 0f;
        for (int o = 0; o < octaves; o++) {
            int period = base << o;
            sum += amp * Perlin.noise(u * period, v * period, 0.37f, period, seed + o);
            total += amp;
            amp *= 0.5f;
        }
        return sum / total;
    }

    private static float[] flatten(float[] values) {//каждое значение получает долю своего места в рейтинге
        int n = values.length;
        long[] keyed = new long[n];
        for (int i = 0; i < n; i++) {
            int bits = Float.floatToIntBits(values[i]);
            // Turns the bits into an int that sorts like the float: positives keep their bits, and
            // negatives flip every bit except the sign.
            bits ^= (bits >> 31) & 0x7FFFFFFF;
            // The high 32 bits hold the sort key and the low 32 the index, so one sort of longs
            // orders by value and breaks ties by index; the int cast below recovers the index.
            keyed[i] = ((long) bits << 32) | (i & 0xFFFFFFFFL);
        }
        Arrays.parallelSort(keyed);
        float[] out = new float[n];
        // Values {0.3, -0.1, 0.9} get ranks 1, 0, 2 and become 0.5, about 0.17 and about 0.83; no
        // output reaches 0 or 1.
        for (int rank = 0; rank < n; rank++) out[(int) keyed[rank]] = (rank + 0.5f) / n;
        return out;
    }

    /**
     * Linear stretch that maps the smallest value to 0 and the largest to 1.
     */
    private static float[] normalise(float[] values) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float v : values) {
            min = min(min, v);
            max = max(max, v);
        }
        // The 1e-6 floor avoids a division by zero when all values are equal; every output is then
        // 0.
        float span = max(max - min, 1e-6f);
        float[] out = new float[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (values[i] - min) / span;
        return out;
    }

    /**
     * Clamps each value to [0,1] and quantises it to one unsigned byte (0.5 becomes 128) in memory
     * from memAlloc, which upload() later releases with memFree. flip() sets the limit so GL reads
     * exactly the written bytes, starting from position 0.
     */
    private static ByteBuffer bytes(float[] values, int channels) {
        ByteBuffer buffer = MemoryUtil.memAlloc(values.length);
        for (float v : values) buffer.put((byte) Math.round(max(0f, min(1f, v)) * 255f));
        buffer.flip();
        return buffer;
    }

    /**
     * The array is already interleaved RGBA, so its bytes go out in that same order.
     */
    private static ByteBuffer weather(float[] rgba) {
        return bytes(rgba, 4);
    }

    /**
     * Creates the two 3D textures and the RGBA weather texture, then frees the native buffers,
     * which the glTex*Image calls have already copied. After this weatherTexture is non-zero, so
     * ready() returns early and never touches the nulled fields.
     */
    private static void upload() {
        RenderSystem.assertOnRenderThread();
        // Resets the pixel-unpack state first, so the tightly packed buffers are read from their
        // start whatever state the game left.
        plainUnpack();
        shapeTexture = volume(shapeData, SHAPE);
        detailTexture = volume(detailData, DETAIL);

        weatherTexture = GlStateManager._genTexture();
        GlStateManager._bindTexture(weatherTexture);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, WEATHER, WEATHER, 0, GL_RGBA, GL_UNSIGNED_BYTE, weatherData);
        // The mipmaps serve the trilinear minification filter set next, and repeat wrapping
        // matches the periodic noise.
        GL30.glGenerateMipmap(GL_TEXTURE_2D);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
        GlStateManager._bindTexture(0);

        MemoryUtil.memFree(shapeData);
        MemoryUtil.memFree(detailData);
        MemoryUtil.memFree(weatherData);
        shapeData = detailData = weatherData = null;
        AlviDor.LOGGER.warn("[clouds] шумы облаков на карте: форма {}^3, детали {}^3, карта погоды {}^2", SHAPE, DETAIL, WEATHER);
    }

    private static void plainUnpack() {
        glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
        glPixelStorei(GL_UNPACK_SKIP_ROWS, 0);
        glPixelStorei(GL_UNPACK_SKIP_PIXELS, 0);
        glPixelStorei(GL_UNPACK_IMAGE_HEIGHT, 0);
        glPixelStorei(GL_UNPACK_SKIP_IMAGES, 0);
        // Alignment 1 makes GL take rows as packed bytes with no padding.
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
    }

    /**
     * Uploads n³ bytes as a single-channel R8 3D texture with mipmaps, trilinear filtering and
     * repeat wrapping on all three axes, then unbinds GL_TEXTURE_3D.
     */
    private static int volume(ByteBuffer data, int n) {
        int id = glGenTextures();
        glBindTexture(GL_TEXTURE_3D, id);
        GL12.glTexImage3D(GL_TEXTURE_3D, 0, GL30.GL_R8, n, n, n, 0, GL_RED, GL_UNSIGNED_BYTE, data);
        GL30.glGenerateMipmap(GL_TEXTURE_3D);
        glTexParameteri(GL_TEXTURE_3D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
        glTexParameteri(GL_TEXTURE_3D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_3D, GL_TEXTURE_WRAP_S, GL_REPEAT);
        glTexParameteri(GL_TEXTURE_3D, GL_TEXTURE_WRAP_T, GL_REPEAT);
        glTexParameteri(GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL_REPEAT);
        glBindTexture(GL_TEXTURE_3D, 0);
        return id;
    }

    /**
     * Tileable 3D Worley noise with one random feature point per cell of a cells³ grid.
     */
    private static final class Worley {
        private final int cells;
        private final float[] points;

        Worley(int cells, int seed) {
            this.cells = cells;
            this.points = new float[cells * cells * cells * 3];
            // Fixed seed per instance; points stores x, y, z for each cell, with the cells in z,
            // y, x order.
            Random random = new Random(seed * 7919L);
            for (int i = 0; i < points.length; i++) points[i] = random.nextFloat();//точка в случайном месте своей клетки
        }

        /**
         * Scans the 27 surrounding cells; the sample's own cell alone limits best to 3, below the
         * starting 9. The result is 1 minus the distance, so a point one cell away or farther
         * gives 0.
         */
        float at(float u, float v, float w) {
            float x = u * cells, y = v * cells, z = w * cells;
            int cx = (int) floor(x), cy = (int) floor(y), cz = (int) floor(z);
            float best = 9f;
            for (int dz = -1; dz <= 1; dz++) for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
                int ix = floorMod(cx + dx, cells), iy = floorMod(cy + dy, cells), iz = floorMod(cz + dz, cells);
                // floorMod wraps cells so the volume tiles, while the offsets below still use the
                // unwrapped coordinates.
                int at = ((iz * cells + iy) * cells + ix) * 3;
                float px = cx + dx + points[at] - x;
                float py = cy + dy + points[at + 1] - y;
                float pz = cz + dz + points[at + 2] - z;
                float d = px * px + py * py + pz * pz;
                if (d < best) best = d;
            }
            return 1f - min(1f, (float) sqrt(best));
        }
    }

    /**
     * Periodic gradient noise: lattice corners are wrapped modulo period before hashing, so
     * noise(x + period, y, z) equals noise(x, y, z).
     */
    private static final class Perlin {
        /**
         * Twelve gradients that point to the midpoints of a cube's edges.
         */
        private static final float[][] GRADIENTS = {
                {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0},
                {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
                {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}
        };

        /**
         * Blends the eight corner contributions of the sample's cell along x, then y, then z,
         * weighted by the fade curve; the result is 0 at every lattice point.
         */
        static float noise(float x, float y, float z, int period, int seed) {
            int x0 = (int) floor(x), y0 = (int) floor(y), z0 = (int) floor(z);
            float fx = x - x0, fy = y - y0, fz = z - z0;
            float u = fade(fx), v = fade(fy), w = fade(fz);
            float n000 = grad(x0, y0, z0, period, seed, fx, fy, fz);
            float n100 = grad(x0 + 1, y0, z0, period, seed, fx - 1, fy, fz);
            float n010 = grad(x0, y0 + 1, z0, period, seed, fx, fy - 1, fz);
            float n110 = grad(x0 + 1, y0 + 1, z0, period, seed, fx - 1, fy - 1, fz);
            float n001 = grad(x0, y0, z0 + 1, period, seed, fx, fy, fz - 1);
            float n101 = grad(x0 + 1, y0, z0 + 1, period, seed, fx - 1, fy, fz - 1);
            float n011 = grad(x0, y0 + 1, z0 + 1, period, seed, fx, fy - 1, fz - 1);
            float n111 = grad(x0 + 1, y0 + 1, z0 + 1, period, seed, fx - 1, fy - 1, fz - 1);
            float x00 = lerp(u, n000, n100), x10 = lerp(u, n010, n110);
            float x01 = lerp(u, n001, n101), x11 = lerp(u, n011, n111);
            return lerp(w, lerp(v, x00, x10), lerp(v, x01, x11));
        }

        private static float grad(int ix, int iy, int iz, int period, int seed, float x, float y, float z) {
            int h = hash(floorMod(ix, period), floorMod(iy, period), floorMod(iz, period), seed);
            // floorMod keeps a negative hash in 0..11.
            float[] g = GRADIENTS[floorMod(h, 12)];
            return g[0] * x + g[1] * y + g[2] * z;
        }

        private static int hash(int x, int y, int z, int seed) {
            // Integer overflow wraps under Java rules and is part of the mixing.
            int h = x * 374761393 + y * 668265263 + z * 1274126177 + seed * 1442695041;
            h = (h ^ (h >>> 13)) * 1103515245;
            return h ^ (h >>> 16);
        }

        private static float fade(float t) {
            // 6t^5 - 15t^4 + 10t^3 is 0 at 0 and 1 at 1, with zero first and second derivatives at
            // both ends, so cell borders show no creases; fade(0.5) = 0.5.
            return t * t * t * (t * (t * 6 - 15) + 10);
        }

        private static float lerp(float t, float a, float b) {
            return a + t * (b - a);
        }
    }
}
