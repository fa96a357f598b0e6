// Stand-in for Minecraft's LevelChunkSection (host class; no registry serves Minecraft), written from the mod's callers: a 16x16x16 slice of a chunk, a view of the level's blocks in it.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
    private final net.minecraft.world.level.Level level;
    private final int x, y, z;
    // The states set in the slice (the rest is air).
    private final java.util.List<net.minecraft.world.level.block.state.BlockState> kept = new java.util.ArrayList<>();

    public LevelChunkSection() { this(null, 0, 0, 0, java.util.Set.of()); }
    /** The slice whose lowest corner is at x, y, z in {@code level}, of the chunk's set positions {@code chunkBlocks}. */
    public LevelChunkSection(net.minecraft.world.level.Level level, int x, int y, int z, java.util.Set<net.minecraft.core.BlockPos> chunkBlocks) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        for (net.minecraft.core.BlockPos p : chunkBlocks) if (p.m_123342_() >> 4 == y >> 4) kept.add(level.m_8055_(p));
    }
    /** Whether the slice holds only air. */
    public boolean m_188008_() { return kept.isEmpty(); }
    /** The state at the local position. */
    public net.minecraft.world.level.block.state.BlockState m_62982_(int a0, int a1, int a2) { return level.m_8055_(new net.minecraft.core.BlockPos(x + a0, y + a1, z + a2)); }
    public net.minecraft.world.level.chunk.PalettedContainer<net.minecraft.world.level.block.state.BlockState> m_63019_() { return null; }
    /** Whether some state in the slice may pass the test (air too, unless every position is set). */
    public boolean m_63002_(java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> a0) {
        if (kept.size() < 4096 && a0.test(net.minecraft.world.level.block.Blocks.f_50016_.m_49966_())) return true;
        for (net.minecraft.world.level.block.state.BlockState s : kept) if (a0.test(s)) return true;
        return false;
    }
}
