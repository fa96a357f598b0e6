package com.alvidor.client.blood;

import com.alvidor.client.KenshiRenderTypes;
import com.alvidor.config.KenshiClientConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Paint laid onto the top faces of blocks at sixteenth-block resolution,
 * rebuilt into a small list of constant-colour quads per face and batched
 * into one vertex buffer per region.
 */
@OnlyIn(Dist.CLIENT)
final class BleedPaint {

    private BleedPaint() {
    }

    /** Ticks a stroke stays fresh. */
    private static final int DARKEN = 600;

    /** Ticks until a stroke reads as a dried stain. */
    private static final int DRY = 2400;

    private static final double DRAW_RANGE = 48.0;

    /**
     * Any detail level other than 1 or 3 uses the middle settings.
     */
    static int life() {
        return switch (KenshiClientConfig.bleedDetail) {
            case 1 -> 2400;          // about two minutes
            case 3 -> 12000;         // about ten minutes
            default -> 6000;         // about five minutes
        };
    }

    static int maxFaces() {
        return switch (KenshiClientConfig.bleedDetail) {
            case 1 -> 1000;
            case 3 -> 6000;
            default -> 3000;
        };
    }

    /** One voxel block's top surface, covered in a 16x16 sub-texel canvas. */
    static final class Face {
        final int bx;
        final int by;
        final int bz;
        final float top;
        /** Per texel: the game tick the stroke was laid +1, or 0 when nothing sits there. */
        final int[] born = new int[256];
        /** Per texel paint colour. */
        final int[] rgb = new int[256];
        /** Per-texel decay personality, baked at face creation. */
        final byte[] seed = new byte[256];
        /** Stroke state changed since the last rebuild. */
        boolean dirty = true;
        /** Flat color runs (x0,z0,x1,z1,rgb-bits per quad), in block units. */
        float[] quads = new float[0];
        int quadCount;
        long rebuildAt;
        int light;
        /**
         * Starts far in the past so the first build samples light.
         */
        long lightAt = -1_000_000;
        long touched;
        Region region;

        Face(int bx, int by, int bz, float top) {
            this.bx = bx;
            this.by = by;
            this.bz = bz;
            this.top = top;
        }
    }

    /** 8x8-block tile that batches faces into a single upload buffer. */
    static final class Region {
        final int cx;
        final int cz;
        final ArrayList<Face> faces = new ArrayList<>();
        VertexBuffer vbo;
        boolean dirty = true;
        boolean empty = true;
        long rebuildAt;
        /** Game tick the buffer was last rebuilt, for the rebuild throttle. */
        long builtAt;

        Region(int cx, int cz) {
            this.cx = cx;
            this.cz = cz;
        }

        void close() {
            if (vbo != null) {
                vbo.close();
                vbo = null;
            }
        }
    }

    /**
     * Both maps and the MP and BUILDER scratch objects are static state for one client thread.
     */
    private static final Long2ObjectOpenHashMap<Region> REGIONS = new Long2ObjectOpenHashMap<>();
    private static final int REGION_SHIFT = 3;
    private static final int REGION = 1 << REGION_SHIFT;

    /** Minimum ticks between rebuilding a dirty, already-built region buffer. */
    private static final int REBUILD_EVERY = 5;

    /** Decay-state changes are quantized to this many ticks so faces share
     *  rebuild deadlines. */
    private static final int STAGE_STEP = 100;

    private static final Long2ObjectOpenHashMap<Face> FACES = new Long2ObjectOpenHashMap<>();

    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();

    /** Reused by {@link #rebuild} as the colour row, overwritten for every row. */
    private static final int[] COL = new int[16];

    /** Count of texels painted. */
    static int painted;

    /**
     * Buffers are closed before the map is cleared, so no region's GPU buffer is left without an
     * owner.
     */
    static void reset() {
        FACES.clear();
        for (Region r : REGIONS.values()) r.close();
        REGIONS.clear();
    }

    /** Number of faces with paint. */
    static int faces() {
        return FACES.size();
    }

    /**
     * Paints one liquid texel. {@code gx/gz} are global sixteenth-block
     * coordinates and {@code top} the world-space top of the voxel beneath.
     */
    static void pixel(ClientLevel level, int gx, int gz, float top, int rgb, long now) {
        // floorDiv and floorMod keep negative coordinates in the right block. gx = -1 gives block
        // -1 and texel column 15.
        int bx = Math.floorDiv(gx, 16);
        int bz = Math.floorDiv(gz, 16);
        // The small offset puts a top exactly on a block boundary into the block below. A top of
        // 65.0 is owned by block 64.
        int by = Mth.m_14143_(top - 0.001f);
        long key = BlockPos.m_121882_(bx, by, bz);
        Face f = FACES.get(key);
        if (f == null) {
            if (!surfaceAt(level, bx, by, bz, top)) return; // only the top facing is covered
            f = new Face(bx, by, bz, top);
            for (int i = 0; i < 256; i++) f.seed[i] = (byte) level.f_46441_.m_188503_(256);
            FACES.put(key, f);
            // An arithmetic shift floors, so blocks -8..-1 fall in region -1.
            int rx = bx >> REGION_SHIFT;
            int rz = bz >> REGION_SHIFT;
            // Region keys pack region coordinates, not chunk coordinates. drop must recompute the
            // same key from cx and cz.
            Region r = REGIONS.computeIfAbsent(ChunkPos.m_45589_(rx, rz), k -> new Region(rx, rz));
            r.faces.add(f);
            f.region = r;
        }
        int i = Math.floorMod(gz, 16) * 16 + Math.floorMod(gx, 16);
        // an empty texel or one past its fresh stage reads as new paint and gets
        // a new jittered colour; fresh paint keeps its colour
        if (f.born[i] == 0 || stage(f, i, now) != 0) f.rgb[i] = jitter(rgb, level.f_46441_);
        // The stamp is the tick plus one, so 0 can mean an empty texel. Repainting restamps the
        // texel and restarts its fade, even when its colour is kept.
        f.born[i] = ((int) now) + 1;
        f.dirty = true;
        f.region.dirty = true;
        f.touched = now;
        painted++;
    }

    /**
     * Per-stroke colour variance so overlapping drips of one colour don't read
     * as a flat fill.
     */
    private static int jitter(int rgb, RandomSource rnd) {
        // k falls in [0.84, 1.06). Green and blue each drift a further ±0.06. Channels can exceed
        // 255 (for example 255 × 1.06 ≈ 270), hence the clamps.
        float k = 0.84f + rnd.m_188501_() * 0.22f;
        int r = (int) (((rgb >> 16) & 0xFF) * k);
        int g = (int) (((rgb >> 8) & 0xFF) * (k + (rnd.m_188501_() - 0.5f) * 0.12f));
        int b = (int) ((rgb & 0xFF) * (k + (rnd.m_188501_() - 0.5f) * 0.12f));
        return Mth.m_14045_(r, 0, 255) << 16 | Mth.m_14045_(g, 0, 255) << 8 | Mth.m_14045_(b, 0, 255);
    }

    private static boolean surfaceAt(ClientLevel level, int bx, int by, int bz, float top) {
        MP.m_122178_(bx, by, bz);
        if (!level.m_46805_(MP)) return false;
        VoxelShape shape = level.m_8055_(MP).m_60812_(level, MP);
        if (shape.m_83281_()) return false;
        // The surface must sit within 0.02 of the recorded top, so a face whose block changed
        // height no longer matches.
        return Math.abs(by + shape.m_83297_(Direction.Axis.Y) - top) < 0.02;
    }

    /** Sweeps a fat line across the texel grid, painting a disc at each step
     *  (at most 64 steps). */
    static void line(ClientLevel level, double x0, double z0, double x1, double z1,
                     float top, int r, int rgb, long now) {
        // bresenham steps every texel exactly once
        int ax = Mth.m_14107_(x0 * 16);
        int az = Mth.m_14107_(z0 * 16);
        int bx = Mth.m_14107_(x1 * 16);
        int bz = Mth.m_14107_(z1 * 16);
        int dx = Math.abs(bx - ax), dz = -Math.abs(bz - az);
        int sx = ax < bx ? 1 : -1, sz = az < bz ? 1 : -1;
        int err = dx + dz;
        // Stops after 64 texels, about 4 blocks, even if the end point is not reached. A diagonal
        // step can move both axes at once.
        for (int guard = 0; guard++ < 64; ) {
            disc(level, ax, az, top, r, rgb, now); // pixel() is cheap on known faces
            if (ax == bx && az == bz) break;
            int e2 = 2 * err;
            if (e2 >= dz) { err += dz; ax += sx; }
            if (e2 <= dx) { err += dx; az += sz; }
        }
    }

    private static void disc(ClientLevel level, int cx, int cz, float top,
                             int r, int rgb, long now) {
        // For r = 2, in = 2 and out = 6. Texels with d² ≤ 2 are always painted; those from 3 to 6
        // are painted two times in three. For r = 1 only the centre is certain.
        int in = (r - 1) * (r - 1) + (r - 1), out = r * r + r;
        for (int dz = -r; dz <= r; dz++)
            for (int dx = -r; dx <= r; dx++) {
                int d2 = dx * dx + dz * dz;
                if (d2 <= in) pixel(level, cx + dx, cz + dz, top, rgb, now);
                else if (d2 <= out && level.f_46441_.m_188503_(3) != 0)
                    pixel(level, cx + dx, cz + dz, top, rgb, now); // dithered fringe
            }
    }

    /** Paints a disc centred on a world position. */
    static void blob(ClientLevel level, double x, double z, float top, int r, int rgb, long now) {
        disc(level, Mth.m_14107_(x * 16), Mth.m_14107_(z * 16), top, r, rgb, now);
    }

    /** Drops fully-faded faces and enforces the budget (oldest goes first). */
    static void prune(long now) {
        int life = life();
        ObjectIterator<Long2ObjectMap.Entry<Face>> it = FACES.long2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            Face f = it.next().getValue();
            if (now - f.touched > life) {
                drop(f);
                it.remove();
            }
        }
        // Each removal scans every face for the smallest touched tick, one face per pass.
        while (FACES.size() > maxFaces()) {
            long oldestKey = 0;
            long oldest = Long.MAX_VALUE;
            for (var e : FACES.long2ObjectEntrySet())
                if (e.getValue().touched < oldest) {
                    oldest = e.getValue().touched;
                    oldestKey = e.getLongKey();
                }
            drop(FACES.remove(oldestKey));
        }
    }

    /** Drops every face whose block no longer has a matching top surface. */
    static void validate(ClientLevel level) {
        if (FACES.isEmpty()) return;
        ObjectIterator<Long2ObjectMap.Entry<Face>> it = FACES.long2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            Face f = it.next().getValue();
            if (!surfaceAt(level, f.bx, f.by, f.bz, f.top)) {
                drop(f);
                it.remove();
            }
        }
    }

    /** Detaches a face from its region (callers remove it from FACES),
     *  collapsing the region once it has no faces left. */
    private static void drop(Face f) {
        // A face without a region was never registered, so there is nothing to detach.
        if (f == null || f.region == null) return;
        Region r = f.region;
        r.faces.remove(f);
        r.dirty = true;
        // An emptied region frees its buffer and leaves REGIONS. A later stroke there creates a
        // fresh region.
        if (r.faces.isEmpty()) {
            r.close();
            REGIONS.remove(ChunkPos.m_45589_(r.cx, r.cz));
        }
    }

    /** -1 none (empty or dead), 0 stroke shine, 1 drying, 2 dried stain. */
    private static int stage(Face f, int i, long now) {
        int b = f.born[i];
        if (b == 0) return -1;
        long age = now - (b - 1);
        int life = life();
        // A texel dies between 3/4 of life and the full life, set by its seed. With life 6000,
        // seed 0 gives 4500 ticks and seed 255 gives 6000.
        long end = life * 3L / 4 + (life / 4) * (f.seed[i] & 0xFF) / 255L;
        if (age >= end) return -1;
        // At detail 1 (life 2400), every texel dies by age 2400, so stage 2 never shows.
        return age < DARKEN ? 0 : age < DRY ? 1 : 2;
    }

    /** The soonest game tick any texel on a face changes stage (incl. death),
     *  so pure time-fades rebuild when due. */
    private static long nextChange(Face f, long now) {
        int life = life();
        // With no pending change, the next rebuild falls one full life away.
        long next = now + life;
        for (int i = 0; i < 256; i++) {
            int b = f.born[i];
            if (b == 0) continue;
            long t0 = b - 1;
            long end = t0 + life * 3L / 4 + (life / 4) * (f.seed[i] & 0xFF) / 255L;
            if (t0 + DARKEN > now && t0 + DARKEN < next) next = t0 + DARKEN;
            if (t0 + DRY > now && t0 + DRY < next) next = t0 + DRY;
            if (end > now && end < next) next = end;
        }
        // round up to the stage quantization
        return ((next + STAGE_STEP - 1) / STAGE_STEP) * STAGE_STEP;
    }

    private static int shade(int rgb, int stage) {
        // Stage 2 adds red and green before scaling ends, for example red 200 × 0.42 + 18 = 102.
        // The min calls cap any overflow at 255.
        float k = stage == 0 ? 0.80f : stage == 1 ? 0.60f : 0.42f;
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        if (stage == 2) {
            // dried blood keeps its bite: drop toward maroon instead of mud
            r = (int) (r * k + 18);
            g = (int) (g * k + 8);
            b = (int) (b * k);
        } else {
            r = (int) (r * k);
            g = (int) (g * k);
            b = (int) (b * k);
        }
        return Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
    }

    /** Coalesces the face's 16x16 texels into constant-colour runs. */
    private static void rebuild(Face f, long now) {
        int n = 0;
        // The worst case is every texel in its own run: 256 quads of 5 floats each.
        float[] q = f.quads.length >= 16 * 16 * 5 ? f.quads : new float[16 * 16 * 5];
        // shade never returns a negative value, so -1 cannot collide with a colour. This row is
        // shared static scratch, so rebuild must not run on two threads at once.
        int[] col = COL; // 16 columns per row, -1 = empty, colour word otherwise
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int st = stage(f, z * 16 + x, now);
                col[x] = st < 0 ? -1 : shade(f.rgb[z * 16 + x], st);
            }
            for (int x = 0; x < 16; ) {
                if (col[x] < 0) { x++; continue; }
                int c = col[x];
                int x0 = x;
                while (x < 16 && col[x] == c) x++;
                q[n * 5] = x0 / 16f;
                q[n * 5 + 1] = z / 16f;
                q[n * 5 + 2] = x / 16f;
                q[n * 5 + 3] = (z + 1) / 16f;
                // The colour word travels as float bits. build reads it back with
                // floatToRawIntBits, which keeps the exact bits even when they form a NaN pattern.
                q[n * 5 + 4] = Float.intBitsToFloat(c);
                n++;
            }
        }
        f.quads = q;
        f.quadCount = n;
        f.dirty = false;
        f.rebuildAt = nextChange(f, now);
    }

    private static final BufferBuilder BUILDER = new BufferBuilder(4096);
    private static final Matrix4f MV = new Matrix4f();

    /** How many region VBOs get (re)built per frame: spreads a wide dirty
     *  spike across frames. */
    private static final int REBUILDS_PER_FRAME = 6;

    /** Draws every region near the camera that has quads. */
    static void draw(Matrix4f view, Matrix4f projection, Vec3 cam, ClientLevel level, long now) {
        if (REGIONS.isEmpty()) return;
        RenderType rt = KenshiRenderTypes.BLEED_PAINT;
        int budget = REBUILDS_PER_FRAME;
        boolean setup = false;
        for (Region r : REGIONS.values()) {
            double dx = r.cx * REGION + REGION / 2.0 - cam.f_82479_;
            double dz = r.cz * REGION + REGION / 2.0 - cam.f_82481_;
            // 3136 is 56 squared, measured horizontally from the region centre (origin plus 4).
            if (dx * dx + dz * dz > 3136.0) continue;
            // time-fades rebuild when the next stage flips; fresh strokes are
            // throttled so a dirty flag can't rebuild everything the same frame.
            boolean stale = r.vbo == null || now >= r.rebuildAt
                    || (r.dirty && now - r.builtAt >= REBUILD_EVERY);
            // Regions beyond the per-frame budget still draw their previous buffer, if they have
            // one.
            if (stale && budget > 0) {
                build(r, level, now);
                budget--;
            }
            if (r.empty || r.vbo == null) continue;
            if (!setup) {
                rt.m_110185_();
                setup = true;
            }
            // Vertices hold x and z relative to the region origin and y in world space. So the
            // offset carries the region origin minus the camera, with only the camera height for
            // y.
            ShaderInstance shader = RenderSystem.getShader();
            if (shader.f_173320_ != null)
                shader.f_173320_.m_5889_(
                        (float) (r.cx * REGION - cam.f_82479_), (float) -cam.f_82480_,
                        (float) (r.cz * REGION - cam.f_82481_));
            r.vbo.m_85921_();
            r.vbo.m_253207_(MV.set(view), projection, shader);
        }
        // The offset is zeroed afterwards so later draws with this shader do not inherit the last
        // region's shift.
        if (setup) {
            ShaderInstance shader = RenderSystem.getShader();
            if (shader != null && shader.f_173320_ != null)
                shader.f_173320_.m_5889_(0, 0, 0);
            VertexBuffer.m_85931_();
            rt.m_110188_();
        }
    }

    private static void build(Region r, ClientLevel level, long now) {
        BUILDER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
        // A region with no faces keeps Long.MAX_VALUE and so never rebuilds on time alone.
        long nextRebuild = Long.MAX_VALUE;
        int quads = 0;
        for (Face f : r.faces) {
            if (f.dirty || now >= f.rebuildAt) rebuild(f, now);
            nextRebuild = Math.min(nextRebuild, f.rebuildAt);
            if (f.quadCount == 0) continue;
            // light only drifts: resample every 200 ticks
            if (now - f.lightAt > 200) {
                // Sampled at the block just above the surface height. Resampling every 200 ticks
                // keeps lighting changes from forcing rebuilds.
                f.light = LevelRenderer.m_109541_(level, MP.m_122178_(f.bx, Mth.m_14143_(f.top + 0.05f), f.bz));
                f.lightAt = now;
            }
            // flat, upward-facing quads just above the face, relative to the region origin
            float ox = f.bx - r.cx * REGION;
            float oz = f.bz - r.cz * REGION;
            // The lift keeps the quads off the block face to avoid depth fighting.
            float y = f.top + 0.0015f;
            for (int k = 0; k < f.quadCount; k++) {
                int o = k * 5;
                float x0 = ox + f.quads[o];
                float z0 = oz + f.quads[o + 1];
                float x1 = ox + f.quads[o + 2];
                float z1 = oz + f.quads[o + 3];
                int c = Float.floatToRawIntBits(f.quads[o + 4]);
                int cr = (c >> 16) & 0xFF, cg = (c >> 8) & 0xFF, cb = c & 0xFF;
                vert(BUILDER, x0, y, z0, cr, cg, cb, f.light);
                vert(BUILDER, x0, y, z1, cr, cg, cb, f.light);
                vert(BUILDER, x1, y, z1, cr, cg, cb, f.light);
                vert(BUILDER, x1, y, z0, cr, cg, cb, f.light);
                quads++;
            }
        }
        BufferBuilder.RenderedBuffer rendered = BUILDER.m_231175_();
        r.empty = quads == 0;
        if (!r.empty) {
            if (r.vbo == null) r.vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
            r.vbo.m_85921_();
            r.vbo.m_231221_(rendered);
            VertexBuffer.m_85931_();
        } else {
            // Even when nothing is uploaded, the finished buffer is released so the shared builder
            // can start again.
            rendered.m_231200_(); // the builder always needs its buffer back
        }
        // Clearing dirty here means strokes landing mid-build wait for the next throttle window.
        r.dirty = false;
        r.rebuildAt = nextRebuild;
        r.builtAt = now;
    }

    private static void vert(VertexConsumer vc, float x, float y, float z, int r, int g, int b, int light) {
        // position, colour, texture, light and an upward normal
        vc.m_5483_(x, y, z).m_6122_(r, g, b, 255).m_7421_(0.5f, 0.5f)
                .m_85969_(light).m_5601_(0, 1, 0).m_5752_();
    }

    /** Posed variant with overlay and a transformed upward normal. */
    static void vert(VertexConsumer vc, Matrix4f pose, Matrix3f normal, float x, float y, float z,
                     int r, int g, int b, int light) {
        vc.m_252986_(pose, x, y, z).m_6122_(r, g, b, 255).m_7421_(0.5f, 0.5f)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light).m_252939_(normal, 0, 1, 0).m_5752_();
    }
}
