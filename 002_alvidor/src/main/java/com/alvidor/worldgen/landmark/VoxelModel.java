/*
 * Loads block models stored as gzipped per-column runs, caches each one by name, and draws the
 * part of a model that falls inside one chunk, rotated by quarter turns. get hands off to load,
 * which reads the header, the palette, the runs in two passes and the optional points, and the
 * constructor then derives the lowest filled height of each column. draw clips the rotated
 * footprint to the chunk, maps each world column back to a model column through col, raises the
 * ground up to the model's base, and then writes every run. toWorld applies the same rotation to
 * single points, going from model to world.
 */
package com.alvidor.worldgen.landmark;

import com.alvidor.AlviDor;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Воксельная модель из файла .kvx (gzip): для каждой (x, z) колонки —
 * серии одинаковых блоков. Колонка — смещение в массиве серий, плюс
 * «самый нижний непустой блок» для подсыпки грунта под моделью.
 * Поворот — на rot четвертей оборота.
 */
public final class VoxelModel {

    public final String name;
    public final int sx, sy, sz;
    private final BlockState[] palette;

    /** Серии колонки col ∈ [0..sx*sz): {yStart, yLen, paletteIdx} в colStart[col]..colStart[col+1]. */
    private final int[] colStart;
    private final short[] runY;
    private final short[] runLen;
    private final byte[] runIdx;
    /** Самая нижняя y колонки с блоком, −1 если пусто. */
    private final short[] lowest;

    /** Точки: {x, y, z, метка} в координатах модели. */
    public final int[][] spots;

    /**
     * Shared cache keyed by model name; computeIfAbsent loads each name at most once, and a failed
     * load stores EMPTY, so a broken file is not read again.
     */
    private static final Map<String, VoxelModel> CACHE = new ConcurrentHashMap<>();

    public static VoxelModel get(String name) {
        return CACHE.computeIfAbsent(name, n -> {
            try {
                return load(n);
            } catch (Exception e) {
                AlviDor.LOGGER.error("[Landmark] модель {} не читается — пропускаю", n, e);
                return EMPTY;
            }
        });
    }

    /**
     * A 1×1×1 model whose colStart {0, 0} gives its single column zero runs, so draw skips it and
     * places nothing.
     */
    private static final VoxelModel EMPTY = new VoxelModel(
            "empty", 1, 1, 1, new BlockState[1], new int[]{0, 0},
            new short[0], new short[0], new byte[0], new int[0][]);

    private VoxelModel(String name, int sx, int sy, int sz, BlockState[] pal,
                       int[] colStart, short[] runY, short[] runLen, byte[] runIdx,
                       int[][] spots) {
        this.name = name;
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
        this.palette = pal;
        this.colStart = colStart;
        this.runY = runY;
        this.runLen = runLen;
        this.runIdx = runIdx;
        this.spots = spots;
        this.lowest = new short[sx * sz];
        // A column's lowest value is the start of its first run with a non-zero palette index. For
        // example, runs {y0, len3, idx0}, {y3, len2, idx5} give a lowest of 3, and a column that
        // has only index 0 keeps −1.
        for (int c = 0; c < sx * sz; c++) {
            short lo = -1;
            for (int r = colStart[c]; r < colStart[c + 1]; r++) {
                if (runIdx[r] != 0) {
                    lo = runY[r];
                    break;                 // серии идут снизу вверх
                }
            }
            lowest[c] = lo;
        }
    }

    private static VoxelModel load(String name) {
        String path = "/data/alvidor/landmarks/" + name + ".kvx";
        try (InputStream raw = VoxelModel.class.getResourceAsStream(path)) {
            if (raw == null) throw new IllegalStateException("нет модели " + path);
            ByteBuffer b;
            try (GZIPInputStream gz = new GZIPInputStream(raw)) {
                b = ByteBuffer.wrap(gz.readAllBytes())
                        .order(ByteOrder.LITTLE_ENDIAN);
            }
            byte[] magic = new byte[4];
            b.get(magic);
            // With a v2 file each point carries its own label; otherwise load makes one up.
            boolean v2 = magic[3] == '2';
            int sx = b.getInt(), sy = b.getInt(), sz = b.getInt();
            int np = b.getInt();
            BlockState[] pal = new BlockState[np];
            for (int i = 0; i < np; i++) {
                // Each palette entry is a UTF-8 string prefixed by its length as a short.
                byte[] s = new byte[b.getShort()];
                b.get(s);
                String id = new String(s, StandardCharsets.UTF_8);
                // palette[0] stays null; draw never reads it, because index 0 is written as air.
                if (i == 0) continue;      // индекс 0 — пустота
                Block blk = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
                // An id missing from the block registry falls back to a fixed block's default
                // state, so a stale palette does not stop the load.
                pal[i] = (blk == null ? Blocks.f_50069_ : blk).m_49966_();
            }

            int cols = sx * sz;
            int[] start = new int[cols + 1];
            new ArrayList<>();
            // Два прохода: сначала считаем число серий (по 5 байт каждая), потом кладём в массивы.
            int total = 0;
            // First pass, which only counts: each run takes 5 bytes (yStart short, length short,
            // index byte). The per-column count is unsigned, so it can be up to 65535.
            int mark = b.position();
            for (int c = 0; c < cols; c++) {
                int n = b.getShort() & 0xffff;
                total += n;
                b.position(b.position() + n * 5);
            }
            b.position(mark);

            short[] ry = new short[total], rl = new short[total];
            byte[] ri = new byte[total];
            int k = 0;
            for (int c = 0; c < cols; c++) {
                start[c] = k;
                int n = b.getShort() & 0xffff;
                for (int j = 0; j < n; j++) {
                    ry[k] = b.getShort();
                    rl[k] = b.getShort();
                    ri[k] = b.get();
                    k++;
                }
            }
            start[cols] = k;

            // The point section is optional: with fewer than 4 bytes left, the model has no
            // points.
            int ns = b.remaining() >= 4 ? b.getInt() : 0;
            int[][] spots = new int[ns][];
            for (int i = 0; i < ns; i++) {
                // Point coordinates are read as unsigned shorts. Without v2 the label counts down,
                // so 3 points get labels 3, 2 and 1.
                spots[i] = new int[]{b.getShort() & 0xffff, b.getShort() & 0xffff,
                        b.getShort() & 0xffff, v2 ? b.getShort() & 0xffff : ns - i};
            }
            return new VoxelModel(name, sx, sy, sz, pal, start, ry, rl, ri, spots);
        } catch (Exception e) {
            throw new IllegalStateException("модель " + name + " не читается", e);
        }
    }

    /**
     * An odd rotation swaps the footprint. With sx=5 and sz=3, rot 1 gives w=3 and d=5.
     */
    public int w(int rot) { return (rot & 1) == 0 ? sx : sz; }

    public int d(int rot) { return (rot & 1) == 0 ? sz : sx; }

    /** Индекс колонки для клетки (lx,lz) модели после поворота rot, −1 если мимо. */
    private int col(int lx, int lz, int rot) {
        int mx, mz;
        // The inverse of the mapping in toWorld. With rot 1 and sz=3, local (0, 0) reads model
        // column mx=0, mz=2. Columns are stored x-major as mx*sz+mz.
        switch (rot & 3) {
            case 1 -> { mx = lz; mz = sz - 1 - lx; }
            case 2 -> { mx = sx - 1 - lx; mz = sz - 1 - lz; }
            case 3 -> { mx = sx - 1 - lz; mz = lx; }
            default -> { mx = lx; mz = lz; }
        }
        if (mx < 0 || mz < 0 || mx >= sx || mz >= sz) return -1;
        return mx * sz + mz;
    }

    /** Точка модели p после поворота rot → мировые координаты от (ox, oy, oz), четвёртым — p[3] или 0. */
    public int[] toWorld(int[] p, int ox, int oy, int oz, int rot) {
        int lx, lz;
        switch (rot & 3) {
            // Applying col to this result returns p[0] and p[2]. For rot 1, mx=lz=p[0] and
            // mz=sz-1-lx=p[2].
            case 1 -> { lx = sz - 1 - p[2]; lz = p[0]; }
            case 2 -> { lx = sx - 1 - p[0]; lz = sz - 1 - p[2]; }
            case 3 -> { lx = p[2]; lz = sx - 1 - p[0]; }
            default -> { lx = p[0]; lz = p[2]; }
        }
        return new int[]{ox + lx, oy + p[1], oz + lz, p.length > 3 ? p[3] : 0};
    }

    /**
     * Рисует часть модели, попадающую в чанк, подсыпая грунт под нижний блок
     * колонки. band — наибольшая высота нижнего блока колонки в модели,
     * при которой подсыпка ещё делается.
     */
    public void draw(LandmarkCtx c, int ox, int oy, int oz, int rot, int band) {
        int w = w(rot), d = d(rot);
        // Intersects the model's footprint with the chunk's columns c.x0..c.x0+15 and
        // c.z0..c.z0+15. If they don't overlap, the loops below do nothing.
        int xa = Math.max(c.x0, ox), xb = Math.min(c.x0 + 15, ox + w - 1);
        int za = Math.max(c.z0, oz), zb = Math.min(c.z0 + 15, oz + d - 1);
        BlockState air = Blocks.f_50016_.m_49966_();
        for (int x = xa; x <= xb; x++) {
            for (int z = za; z <= zb; z++) {
                int cl = col(x - ox, z - oz, rot);
                if (cl < 0 || colStart[cl] == colStart[cl + 1]) continue;
                int low = lowest[cl];
                // Ground is raised only under columns whose lowest block lies no higher than band.
                if (low >= 0 && low <= band) {
                    int g = c.ground(x, z);
                    int bottom = oy + low;
                    // Fills only a real gap. With g=60, oy=62 and low=0, the base is 62, so y=61
                    // gets top. With g=61 nothing is filled.
                    if (g < bottom - 1) {
                        BlockState top = c.get(x, g, z);
                        BlockState under = c.get(x, g - 1, z);
                        if (top.m_60795_()) top = Blocks.f_50493_.m_49966_();
                        // When the lower sample fails the same test, the whole fill uses top.
                        if (under.m_60795_()) under = top;
                        for (int y = g + 1; y < bottom; y++) {
                            // The layer just below the model gets top, and the layers beneath it
                            // get under.
                            c.set(x, y, z, y == bottom - 1 ? top : under);
                        }
                    }
                }
                for (int r = colStart[cl]; r < colStart[cl + 1]; r++) {
                    // Index 0 writes air, so empty runs clear terrain inside the model. & 0xff
                    // reads the index as unsigned, which allows palettes of up to 256 entries.
                    BlockState st = runIdx[r] == 0 ? air : palette[runIdx[r] & 0xff];
                    // A run covers y values from oy+runY up to oy+runY+runLen−1.
                    for (int y = oy + runY[r]; y < oy + runY[r] + runLen[r]; y++) {
                        c.set(x, y, z, st);
                    }
                }
            }
        }
    }
}
