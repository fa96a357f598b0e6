package com.alvidor.production;

import com.alvidor.util.LoadedChunks;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.common.Tags;

/**
 * Mine sites: reads the ore makeup of the region around a mine and tracks
 * which sites in a region are currently being worked.
 */
public final class MineSite {
    private MineSite() {}

    /** Region size in chunks; a region is REGION x REGION chunks. */
    public static final int REGION = 3;
    /** Ore-to-rock ratio that reads as richness 1.0. */
    private static final float TYPICAL_DENSITY = 0.012f;
    /** How long, in game ticks, a worked site counts as active. */
    private static final int ACTIVE_WINDOW = 40;
    /**
     * This must equal ORES.length; the static block checks it at class load.
     */
    public static final int ORE_COUNT = 8;

    /** An ore kind: its block tag, the item it yields, weight per block and relative weight. */
    public record Ore(TagKey<Block> tag, Item item, float perBlock, float weight) {}

    public static final Ore[] ORES = {
        new Ore(Tags.Blocks.ORES_COAL,       Items.f_42413_,  1f, 1f),    // coal
        new Ore(Tags.Blocks.ORES_IRON,       Items.f_151050_, 1f, 1f),    // raw iron
        new Ore(Tags.Blocks.ORES_COPPER,     Items.f_151051_, 3.5f, 1f),  // raw copper
        new Ore(Tags.Blocks.ORES_GOLD,       Items.f_151053_, 1f, 1f),    // raw gold
        new Ore(Tags.Blocks.ORES_REDSTONE,   Items.f_42451_,  4.5f, 1f),  // redstone
        new Ore(Tags.Blocks.ORES_LAPIS,      Items.f_42534_,  6.5f, 1f),  // lapis
        new Ore(Tags.Blocks.ORES_DIAMOND,    Items.f_42415_,  1f, 0.5f),  // diamonds
        new Ore(Tags.Blocks.ORES_EMERALD,    Items.f_42616_,  1f, 0.5f),  // emeralds
    };
    /** Fixed, coal-heavy deposit with richness 1.0 and no scanned chunks. */
    public static final Deposit CITY;
    static {
        // Saved o0..o7 keys and the literal CITY array both rely on there being exactly ORE_COUNT
        // entries.
        if (ORES.length != ORE_COUNT) throw new IllegalStateException("MineSite.ORE_COUNT != ORES.length");
        // Shares follow ORES order (coal, iron, copper, gold, redstone) and sum to 1.0.
        CITY = new Deposit(new float[]{0.62f, 0.22f, 0.11f, 0.04f, 0.01f, 0f, 0f, 0f}, 1.0f, 0);
    }

    /** `share` is each ORES entry's fraction of the ore found; `richness` is the ore
     *  density against TYPICAL_DENSITY, clamped to [0.4, 2.0]; `scanned` is how many
     *  loaded chunks were read. */
    public record Deposit(float[] share, float richness, int scanned) {
        /**
         * True when the scan found no ore at all, since scan then leaves every share at 0.
         */
        public boolean empty() { for (float f : share) if (f > 0) return false; return true; }
        public Item roll(RandomSource r) {
            float x = r.m_188501_(), acc = 0;
            // When float rounding leaves x above the running sum, or an empty deposit sums to 0,
            // the roll falls back to ORES[0].
            for (int i = 0; i < share.length; i++) { acc += share[i]; if (x < acc) return ORES[i].item(); }
            return ORES[0].item();
        }

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            // Shares are keyed by index, so reordering ORES reassigns saved shares to different
            // ores.
            for (int i = 0; i < share.length; i++) t.m_128350_("o" + i, share[i]);
            t.m_128350_("rich", richness); t.m_128405_("scanned", scanned);
            return t;
        }
        public static Deposit load(CompoundTag t) {
            float[] s = new float[ORES.length];
            for (int i = 0; i < s.length; i++) s[i] = t.m_128457_("o" + i);
            // A missing rich key defaults to 1.0; missing share and scanned keys read as 0.
            return new Deposit(s, t.m_128441_("rich") ? t.m_128457_("rich") : 1.0f, t.m_128451_("scanned"));
        }
    }

    /** Whether the block counts as minable rock. */
    public static boolean rock(BlockState s) {
        return s.m_204336_(BlockTags.f_13061_) || s.m_204336_(Tags.Blocks.ORES) || s.m_204336_(Tags.Blocks.SANDSTONE)
            || s.m_204336_(BlockTags.f_198156_) || s.m_204336_(Tags.Blocks.STONE) || s.m_204336_(Tags.Blocks.COBBLESTONE);
    }

    /** True if the four blocks below are rock and most of the 5x5 layer beneath is rock. */
    public static boolean onRock(BlockGetter level, BlockPos pos) {
        for (int dy = 1; dy <= 4; dy++) if (!rock(level.m_8055_(pos.m_6625_(dy)))) return false;
        int stone = 0;
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            if (rock(level.m_8055_(pos.m_7918_(dx, -1, dz)))) stone++;
        return stone >= 18; // at least 18 of the 25 blocks
    }

    public static long regionKey(BlockPos pos) {
        // floorDiv groups negative chunks correctly: chunks -3..-1 fall in region -1, not 0.
        int rx = Math.floorDiv(SectionPos.m_123171_(pos.m_123341_()), REGION);
        int rz = Math.floorDiv(SectionPos.m_123171_(pos.m_123343_()), REGION);
        // The region coordinates are packed with the chunk-position encoding; the result is only a
        // key, not a real chunk.
        return ChunkPos.m_45589_(rx, rz);
    }

    /** Reads the ore makeup of the region around `mine`: loaded chunks only, sections up to the mine's height. */
    public static Deposit scan(ServerLevel level, BlockPos mine) {
        // This must compute the same region as regionKey, or scans and worked sites would
        // disagree.
        int rx = Math.floorDiv(SectionPos.m_123171_(mine.m_123341_()), REGION);
        int rz = Math.floorDiv(SectionPos.m_123171_(mine.m_123343_()), REGION);
        float[] amount = new float[ORES.length];
        long rock = 0, ore = 0;
        int scanned = 0;
        // Sections are read from the bottom up to the mine's section index, capped at the array
        // length.
        int topSection = level.m_151564_(mine.m_123342_());
        for (int cx = rx * REGION; cx < rx * REGION + REGION; cx++) for (int cz = rz * REGION; cz < rz * REGION + REGION; cz++) {
            // unloaded chunks are skipped rather than read as empty
            if (!LoadedChunks.chunk(level, cx, cz)) continue;
            LevelChunk chunk = level.m_6325_(cx, cz);
            scanned++;
            LevelChunkSection[] sections = chunk.m_7103_();
            for (int si = 0; si <= Math.min(topSection, sections.length - 1); si++) {
                LevelChunkSection sec = sections[si];
                if (sec == null || sec.m_188008_()) continue;          // empty section
                // Every non-empty section counts as a full 4096 blocks, including air and
                // non-rock, so density is ore per section volume.
                rock += 16 * 16 * 16;
                // skip the per-block walk when the section's palette holds no ore
                if (!sec.m_63002_(s -> s.m_204336_(Tags.Blocks.ORES))) continue;
                for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                    BlockState st = sec.m_62982_(x, y, z);
                    if (!st.m_204336_(Tags.Blocks.ORES)) continue;
                    // The first matching tag wins, so a block carrying two ore tags counts once,
                    // in ORES order.
                    for (int i = 0; i < ORES.length; i++)
                        if (st.m_204336_(ORES[i].tag())) { amount[i] += ORES[i].perBlock() * ORES[i].weight(); ore++; break; }
                }
            }
        }
        float total = 0; for (float a : amount) total += a;
        float[] share = new float[ORES.length];
        // With no ore found every share stays 0, which empty() reports.
        if (total > 0) for (int i = 0; i < share.length; i++) share[i] = amount[i] / total;
        float density = rock == 0 ? 0f : (float) ore / rock;
        // For example, density 0.006 gives 0.5, density 0.03 gives 2.5 clamped to 2.0, and no
        // sections read gives 0 clamped to 0.4.
        float richness = Math.max(0.4f, Math.min(2.0f, density / TYPICAL_DENSITY));

        return new Deposit(share, richness, scanned);
    }

    // ─── working site ───────────────────────────────────────────────────────
    // Per world, then per region, the last game time each site was worked.
    // Weakly keyed so an unloaded world's entries go with it.
    private static final Map<Level, Map<Long, Map<BlockPos, Long>>> ACTIVE
            = new WeakHashMap<>();

    /** Marks this site as worked now. */
    public static void worked(Level level, BlockPos mine) {
        ACTIVE.computeIfAbsent(level, k -> new HashMap<>())
              .computeIfAbsent(regionKey(mine), k -> new HashMap<>())
              .put(mine.m_7949_(), level.m_46467_());
    }

    /** How many recently worked sites share this site's region, counting this one (>= 1). */
    public static int share(Level level, BlockPos mine) {
        Map<Long, Map<BlockPos, Long>> byRegion = ACTIVE.get(level);
        Map<BlockPos, Long> m = byRegion == null ? null : byRegion.get(regionKey(mine));
        // With no record for this world or region, the site counts alone.
        if (m == null) return 1;
        long now = level.m_46467_();
        // Stale entries are pruned only here, when read. A site last worked 40 ticks ago or less
        // still counts.
        m.values().removeIf(t -> now - t > ACTIVE_WINDOW);
        // The asking site is counted even before it is marked, so it never reads fewer than
        // itself.
        int n = m.size(); if (!m.containsKey(mine)) n++;
        return Math.max(1, n);
    }
    /** Forgets all worked-site state. */
    public static void clearAll() { ACTIVE.clear(); }
}
