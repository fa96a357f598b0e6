package com.alvidor.mob.terrain;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * A per-level snapshot of shape codes: per snapshotted chunk column, one {@code short[y<<8|z<<4|x]} array per section
 * ({@code null} for sections without any collision code). {@link #MISSING} distinguishes "not yet snapshotted" from air.
 *
 * <p>Not thread-safe.
 */
public final class Terrain {

    /** The column was never snapshotted. */
    public static final short MISSING = -2;

    /**
     * Keyed by the packed chunk coordinate from ChunkPos. build replaces any earlier column for
     * the same key.
     */
    private final Long2ObjectOpenHashMap<short[][]> cols = new Long2ObjectOpenHashMap<>();
    private final int minSection, sections;

    public Terrain(int minSection, int sections) { this.minSection = minSection; this.sections = sections; }

    public int columns() { return cols.size(); }

    public boolean has(int cx, int cz) { return cols.containsKey(ChunkPos.m_45589_(cx, cz)); }

    /** One shape code by world coordinates; looks the column up on every call. */
    public short cell(int x, int y, int z) {
        short[][] col = cols.get(ChunkPos.m_45589_(x >> 4, z >> 4));
        if (col == null) return MISSING;
        // The shift floors negative y. With minSection -4, y = -64 gives section -4 and index 0.
        int si = (y >> 4) - minSection;
        // Above or below the snapshotted sections reads as NONE, not MISSING, so it counts as
        // empty.
        if (si < 0 || si >= col.length) return ShapeTable.NONE;
        short[] sec = col[si];
        // & 15 maps negative coordinates into the section, so x = -1 gives 15. For x=3, z=2, y=1
        // the index is 256+32+3 = 291.
        return sec == null ? ShapeTable.NONE : sec[(y & 15) << 8 | (z & 15) << 4 | (x & 15)];
    }

    /** The snapshotted column at chunk coords, or {@code null} when the chunk was never snapshotted. */
    public short[][] column(int cx, int cz) { return cols.get(ChunkPos.m_45589_(cx, cz)); }

    /** One shape code from a column returned by {@link #column}, the same lookup as {@link #cell} minus the map probe. */
    public short cellIn(short[][] col, int x, int y, int z) {
        // col must be non-null and belong to the chunk holding x and z. Nothing here checks that.
        int si = (y >> 4) - minSection;
        if (si < 0 || si >= col.length) return ShapeTable.NONE;
        short[] sec = col[si];
        return sec == null ? ShapeTable.NONE : sec[(y & 15) << 8 | (z & 15) << 4 | (x & 15)];
    }

    /** Snapshot a whole chunk column, one shape lookup per cell. */
    public void build(LevelChunk chunk, ShapeTable shapes) {
        LevelChunkSection[] src = chunk.m_7103_();
        short[][] col = new short[sections][];
        // Source sections are taken in order from index 0, and only the first `sections` are kept.
        for (int si = 0; si < src.length && si < sections; si++) {
            LevelChunkSection s = src[si];
            if (s.m_188008_()) continue;                 // only air: no array allocated
            short[] blocks = new short[4096];
            boolean any = false;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        short c = shapes.codeOf(s.m_62982_(x, y, z));
                        blocks[y << 8 | z << 4 | x] = c;
                        if (c != ShapeTable.NONE) any = true;
                    }
            // A section of only NONE stays null, which reads the same. UNSUPPORTED and flagged
            // codes count as non-NONE.
            if (any) col[si] = blocks;
        }
        cols.put(chunk.m_7697_().m_45588_(), col);
    }

    /** Update one cell of an already snapshotted column. */
    public void set(int x, int y, int z, short code) {
        short[][] col = cols.get(ChunkPos.m_45589_(x >> 4, z >> 4));
        if (col == null) return;                          // not built yet; the next build reads the current state
        int si = (y >> 4) - minSection;
        if (si < 0 || si >= col.length) return;           // outside the snapshotted sections
        short[] sec = col[si];
        if (sec == null) {
            // A null section already reads as NONE, so writing NONE needs no array.
            if (code == ShapeTable.NONE) return;
            sec = col[si] = new short[4096];
        }
        sec[(y & 15) << 8 | (z & 15) << 4 | (x & 15)] = code;
    }

    /** Drop a column; the next build re-snapshots it. */
    public void unload(int cx, int cz) { cols.remove(ChunkPos.m_45589_(cx, cz)); }

    /** Drop all columns. */
    public void clear() { cols.clear(); }
}
