/*
 * Maps a block to a light color, a strength and a flicker flag for the client lighting code. The
 * table behind it is filled on the first call to of() or size(), in three passes: fixed vanilla
 * entries, then the mod's lit decor and powered lights, then a keyword match on the registry path
 * of every registered block not yet listed. Because the keyword pass skips blocks that are already
 * present, explicit entries always win over name matches. Any block that no pass matched resolves
 * to DEFAULT, so lookups never return null.
 */
package com.alvidor.client.gfx;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.building.KenshiBuildingVariants;
import com.alvidor.block.power.PowerBlock;
import com.alvidor.block.power.PowerType;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Block → emitted light color and strength: explicit vanilla and
 *  AlviDor entries, with every other registered block matched to a
 *  family by keywords in its registry path. */
@OnlyIn(Dist.CLIENT)
public final class BlockGlow {
    private BlockGlow() {}

    /**
     * rgb is packed as 0xRRGGBB, and r(), g() and b() each pull out one byte scaled to 0..1. For
     * example, 0xFF9E47 gives r = 1.0, g = 158/255 ≈ 0.62 and b = 71/255 ≈ 0.28. glow can exceed
     * 1, as LAVA does at 1.8.
     */
    public record Entry(int rgb, float glow, boolean flicker) {
        /**
         * Two-argument form for steady lights; flicker defaults to false.
         */
        public Entry(int rgb, float glow) { this(rgb, glow, false); }
        public float r() { return ((rgb >> 16) & 0xFF) / 255f; }
        public float g() { return ((rgb >> 8)  & 0xFF) / 255f; }
        public float b() { return (rgb & 0xFF) / 255f; }
    }

    // shared palette entries
    public static final Entry FLAME    = new Entry(0xFF9E47, 1.00f, true);
    public static final Entry CANDLE   = new Entry(0xFFB861, 0.45f, true);
    public static final Entry SOUL     = new Entry(0x73C7FF, 1.10f, true);
    public static final Entry LAVA     = new Entry(0xFF7324, 1.80f);
    public static final Entry MAGMA    = new Entry(0xFF7324, 0.90f);
    public static final Entry REDSTONE = new Entry(0xFF4033, 0.55f);
    public static final Entry END      = new Entry(0xE6DFFF, 1.20f);
    public static final Entry CRYSTAL  = new Entry(0xB359FF, 0.70f);
    public static final Entry SCULK    = new Entry(0x4DCCCC, 0.60f);
    public static final Entry BIO      = new Entry(0x8CFFBF, 0.60f);
    public static final Entry DEFAULT  = new Entry(0xFFD194, 0.90f);

    /**
     * Stays null until the first of() or size() call builds it; after that it is reused and never
     * rebuilt.
     */
    private static Map<Block, Entry> table;

    public static Entry of(BlockState state) { return of(state.m_60734_()); }

    public static Entry of(Block block) {
        Map<Block, Entry> t = table;
        if (t == null) { t = build(); table = t; }
        Entry e = t.get(block);
        // Blocks that matched no pass get the shared DEFAULT entry, not null.
        return e != null ? e : DEFAULT;
    }

    /**
     * Forces the table to be built if needed; blocks that fall back to DEFAULT are not counted.
     */
    public static int size() {
        Map<Block, Entry> t = table;
        if (t == null) { t = build(); table = t; }
        return t.size();
    }

    private static Map<Block, Entry> build() {
        // Keys are compared by reference, which suits registry singletons; 256 is only the
        // expected size hint.
        Map<Block, Entry> t = new IdentityHashMap<Block, Entry>(256);
        // Pass order matters: ours() overwrites any earlier entry for the same block, while
        // families() only fills blocks that are still missing.
        vanilla(t);
        ours(t);
        families(t);
        return t;
    }

    // explicit vanilla light sources; these take precedence over the
    // keyword pass below
    private static void vanilla(Map<Block, Entry> t) {
        put(t, FLAME, Blocks.f_50081_, Blocks.f_50082_, Blocks.f_50083_,
                Blocks.f_50683_, Blocks.f_50144_);
        put(t, new Entry(0xFFC27A, 1.1f, true), Blocks.f_50681_);
        put(t, CANDLE, Blocks.f_152482_, Blocks.f_152525_);
        put(t, new Entry(0xFF8C3A, 0.8f, true),
                Blocks.f_50094_, Blocks.f_50620_, Blocks.f_50619_);
        put(t, SOUL, Blocks.f_50139_, Blocks.f_50140_, Blocks.f_50084_,
                Blocks.f_50684_, Blocks.f_50682_);
        put(t, LAVA, Blocks.f_49991_, Blocks.f_152477_);
        put(t, MAGMA, Blocks.f_50450_);
        put(t, new Entry(0xFFE6AD, 1.35f), Blocks.f_50141_);
        put(t, new Entry(0xB3EBFF, 1.25f), Blocks.f_50386_);
        put(t, new Entry(0xFF9E59, 1.15f), Blocks.f_50701_);
        put(t, new Entry(0xFFDF8C, 1.2f), Blocks.f_220859_);
        put(t, new Entry(0xC6FFB3, 1.2f), Blocks.f_220860_);
        put(t, new Entry(0xFFCCE6, 1.2f), Blocks.f_220861_);
        put(t, REDSTONE, Blocks.f_50174_, Blocks.f_50123_,
                Blocks.f_50173_, Blocks.f_152473_);
        put(t, new Entry(0xFFB873, 1.0f), Blocks.f_50261_);
        put(t, END, Blocks.f_50489_);
        put(t, new Entry(0xDFFFF2, 1.6f), Blocks.f_50273_);
        put(t, new Entry(0x7AF0E6, 1.4f), Blocks.f_50569_);
        put(t, new Entry(0xBFFFD9, 0.5f), Blocks.f_50258_);
        put(t, new Entry(0x66FFCC, 1.3f),
                Blocks.f_50257_, Blocks.f_50446_);
        put(t, new Entry(0xB366FF, 1.3f), Blocks.f_50142_);
        put(t, new Entry(0x66E0C2, 0.5f), Blocks.f_50265_);
        put(t, new Entry(0xC48CFF, 0.4f), Blocks.f_50260_);
        put(t, new Entry(0xB359FF, 0.7f), Blocks.f_50723_);
        put(t, new Entry(0xE066FF, 0.9f), Blocks.f_50724_);
        put(t, CRYSTAL, Blocks.f_152492_, Blocks.f_152493_, Blocks.f_152494_,
                Blocks.f_152495_, Blocks.f_50201_);
        put(t, SCULK, Blocks.f_220857_, Blocks.f_152500_, Blocks.f_276595_,
                Blocks.f_220858_);
        put(t, new Entry(0x8CFFBF, 0.5f), Blocks.f_152475_);
        put(t, new Entry(0x9EFFD1, 0.5f), Blocks.f_50567_);
        put(t, new Entry(0xFFC94D, 0.8f),
                Blocks.f_152538_, Blocks.f_152539_);
        put(t, new Entry(0xFFB873, 0.35f), Blocks.f_50255_);
        put(t, new Entry(0xFFFFFF, 1.0f), Blocks.f_152480_);
    }

    // our lit decor blocks and powered lights
    private static void ours(Map<Block, Entry> t) {
        Entry tech = new Entry(0xDCEBFF, 1.15f);
        for (KenshiBuildingVariants.DecorDef d : KenshiBuildingVariants.DECOR_DEFS) {
            // Only decor definitions with a positive light level are added, and all of them share
            // the single tech entry; ids whose registry object is absent or not present are
            // skipped.
            if (d.light() <= 0) continue;
            RegistryObject<Block> ro = KenshiBuildingVariants.DECOR.get(d.id());
            if (ro != null && ro.isPresent()) t.put(ro.get(), tech);
        }
        for (Map.Entry<PowerType, RegistryObject<PowerBlock>> e
                : KenshiBlocks.POWER.entrySet()) {
            PowerType pt = e.getKey();
            // Only LIGHT-kind power blocks are added: the fluorescent type gets a cool white, and
            // every other light type gets a warm one.
            if (pt.kind != PowerType.Kind.LIGHT) continue;
            t.put(e.getValue().get(), pt == PowerType.FLUORESCENT_LIGHT
                    ? new Entry(0xE4EEFF, 1.25f)
                    : new Entry(0xFFE2B8, 1.3f));
        }
    }

    // blocks not listed yet join a family by their registry path
    private static void families(Map<Block, Entry> t) {
        for (Block b : ForgeRegistries.BLOCKS) {
            // Keeps the explicit entries from the earlier passes.
            if (t.containsKey(b)) continue;
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(b);
            if (id == null) continue;
            Entry e = byName(id.m_135815_());
            // A null result leaves the block out, so of() returns DEFAULT for it.
            if (e != null) t.put(b, e);
        }
    }

    /**
     * Plain substring tests in which the first match wins, so the order settles overlaps. For
     * example, "soul_lantern" hits "soul" before "lantern" and becomes SOUL, and "redstone_torch"
     * becomes REDSTONE rather than FLAME. Paths that match no keyword return null.
     */
    private static Entry byName(String path) {
        if (path.contains("soul")) return SOUL;
        if (path.contains("lava")) return LAVA;
        if (path.contains("magma")) return MAGMA;
        if (path.contains("redstone")) return REDSTONE;
        if (path.contains("sculk")) return SCULK;
        if (path.contains("amethyst") || path.contains("crystal")) return CRYSTAL;
        if (path.contains("froglight") || path.contains("shroomlight")) return BIO;
        if (path.contains("lichen") || path.contains("moss") || path.contains("berries")
                || path.contains("mushroom")) return BIO;
        if (path.contains("end_") || path.contains("portal") || path.contains("ender")) return END;
        if (path.contains("candle")) return CANDLE;
        if (path.contains("torch") || path.contains("fire") || path.contains("campfire")
                || path.contains("brazier") || path.contains("lantern") || path.contains("flame")) return FLAME;
        return null;
    }

    /**
     * Assigns one entry to every listed block; a later put for the same block replaces the earlier
     * one.
     */
    private static void put(Map<Block, Entry> t, Entry e, Block... bs) {
        for (Block b : bs) t.put(b, e);
    }
}
