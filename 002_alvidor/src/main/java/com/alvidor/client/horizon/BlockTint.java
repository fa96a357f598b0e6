package com.alvidor.client.horizon;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.WorldScale;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.GrassColor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Block colors for distant terrain: averaged sprite colors, packed sprite UV records, and grass/foliage/water
 * tints taken from the biome the Kenshi biome layout places at a column.
 */
@OnlyIn(Dist.CLIENT)
final class BlockTint {

    private BlockTint() {}

    /** Block state -> tint kind in the top byte and the average top-face sprite color in the low 24 bits. */
    private static final Map<BlockState, Integer> CACHE = new ConcurrentHashMap<>();

    /** Tint kind, stored in the top byte of CACHE entries and in slot 4 of sprite records. */
    private static final int TINT_NONE = 0;
    private static final int TINT_GRASS = 1;
    private static final int TINT_FOLIAGE = 2;
    private static final int TINT_WATER = 3;

    /** Lazily loaded client-registry biomes indexed by {@link KenshiBiomeType#ordinal()}; an entry is null when
     *  the biome could not be loaded. */
    private static volatile Biome[] biomes;

    /** The state's color at a column: the average top-face color, multiplied by the biome tint where the block is
     *  tinted. Water uses the biome water color. */
    static int of(BlockState state, int biomeBlend, int tileX, int tileZ) {
        if (isWater(state)) {
            int w = waterColor(tileX, tileZ);
            // 0x9A/0xFF is about 0.6, so water is darkened. The fallback's red 0x3F (63) becomes
            // 38.
            return mul(w == -1 ? 0x3F76E4 : w, 0x9A9A9A);
        }
        Integer enc = CACHE.get(state);
        // Get then put is not atomic. Two threads may compute the same state, and the later put
        // wins.
        if (enc == null) { enc = compute(state, biomeBlend); CACHE.put(state, enc); }
        // The unsigned shift keeps the kind in 0–255.
        int kind = enc >>> 24, col = enc & 0xFFFFFF;
        if (kind == TINT_NONE) return col;
        int bc = biomeTinted(kind == TINT_GRASS, tileX, tileZ);
        if (bc == -1) bc = kind == TINT_FOLIAGE ? FoliageColor.m_46113_() : GrassColor.m_46415_(0.5, 1.0);
        return mul(col, bc);
    }

    /**
     * Biomes reload on the next tint lookup.
     */
    static void clear() { CACHE.clear(); SPRITES.clear(); biomes = null; }

    /** Per-state sprite record: {topUvMin, topUvMax, sideUvMin, sideUvMax, tintKind, staticColorRgb}, each UV
     *  entry packing u in the low and v in the high 16 bits. */
    private static final Map<BlockState, int[]> SPRITES = new ConcurrentHashMap<>();

    /** The cached sprite record for this state. */
    static int[] sprites(BlockState state) {
        int[] rec = SPRITES.get(state);
        if (rec == null) { rec = computeSprites(state); SPRITES.put(state, rec); }
        return rec;
    }

    /** The tint for a sprite record at a column: water color for water, the biome color for tinted records (grass
     *  only on the top face), otherwise the record's static color. */
    static int tint(int[] rec, boolean upFace, int tx, int tz) {
        int t = rec[4];
        if (t == TINT_WATER) { int wc = waterColor(tx, tz); return wc == -1 ? 0x3F76E4 : wc; }
        // Grass tint applies to the top face only. Sides use the static color, which is white
        // unless a fixed leaf color was baked.
        if (t == TINT_NONE || (t == TINT_GRASS && !upFace)) return rec[5];
        int bc = biomeTinted(t == TINT_GRASS, tx, tz);
        if (bc == -1) bc = t == TINT_FOLIAGE ? FoliageColor.m_46113_() : GrassColor.m_46415_(0.5, 1.0);
        return bc;
    }

    /** Sprite UVs of the top and north faces plus tint kind and static color for a state; water uses the still
     *  water sprite. */
    private static int[] computeSprites(BlockState state) {
        // -1 packs 0xFFFF in both halves, i.e. u and v of 1.0, so the default covers the whole
        // atlas.
        int[] rec = {0, -1, 0, -1, TINT_NONE, 0xFFFFFF};   // full-atlas UVs, untinted white
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (isWater(state)) {
                TextureAtlasSprite wt = mc.m_91304_().m_119428_(InventoryMenu.f_39692_)
                    .m_118316_(new ResourceLocation("block/water_still"));
                rec[0] = rec[2] = pack(wt.m_118409_(), wt.m_118411_());
                rec[1] = rec[3] = pack(wt.m_118410_(), wt.m_118412_());
                rec[4] = TINT_WATER;
                return rec;
            }
            BakedModel model = mc.m_91304_().m_119430_().m_110893_(state);
            for (int f = 0; f < 2; f++) {   // 0 = top, 1 = north side
                Direction dir = f == 0 ? Direction.UP : Direction.NORTH;
                // A fixed seed makes models with random variants always yield the same quad.
                List<BakedQuad> quads = model.m_213637_(state, dir, RandomSource.m_216335_(42L));
                // Falls back to the quads not tied to a face.
                if (quads.isEmpty()) quads = model.m_213637_(state, null, RandomSource.m_216335_(42L));
                BakedQuad q = quads.isEmpty() ? null : quads.get(0);
                TextureAtlasSprite sp = q != null ? q.m_173410_() : model.m_6160_();   // no quad -> particle
                rec[f * 2] = pack(sp.m_118409_(), sp.m_118411_());
                rec[f * 2 + 1] = pack(sp.m_118410_(), sp.m_118412_());
                // Only the top face decides the tint kind.
                if (f == 0 && q != null && q.m_111304_()) {
                    if (state.m_60734_() instanceof LeavesBlock) {
                        int tc = mc.m_91298_().m_92577_(state, null, null, q.m_111305_());
                        // Default foliage color (or none) follows the biome; any other fixed color is baked.
                        boolean defF = tc == FoliageColor.m_46113_() || tc == -1;
                        rec[4] = defF ? TINT_FOLIAGE : TINT_NONE;
                        if (!defF) rec[5] = tc;
                    } else {
                        rec[4] = TINT_GRASS;   // any other tinted top -> biome grass
                    }
                }
            }
        } catch (Throwable ignored) { }
        return rec;
    }

    /** Packs u into the low and v into the high 16 bits. */
    private static int pack(float u, float v) { return Math.round(u * 0xFFFF) | Math.round(v * 0xFFFF) << 16; }

    /** Grass or foliage color of the biome at a column, or -1 when that biome isn't available. */
    private static int biomeTinted(boolean grass, int tileX, int tileZ) {
        Biome[] arr = biomes;
        if (arr == null) arr = biomes = loadBiomes();
        // The biome comes from the Kenshi layout with seed 0, not from the loaded level.
        KenshiBiomeType bt = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, tileX, tileZ);
        Biome b = bt == null ? null : arr[bt.ordinal()];
        if (b == null) return -1;
        return grass ? b.m_47464_(tileX, tileZ) : b.m_47542_();
    }

    static boolean isWater(BlockState state) { return state.m_60819_().m_205070_(FluidTags.f_13131_); }

    /** Water color of the biome at a column, or -1 when that biome isn't available. */
    private static int waterColor(int tileX, int tileZ) {
        Biome[] arr = biomes;
        if (arr == null) arr = biomes = loadBiomes();
        KenshiBiomeType bt = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, tileX, tileZ);
        Biome b = bt == null ? null : arr[bt.ordinal()];
        return b == null ? -1 : b.m_47560_();
    }

    /** Channel-wise multiply of two RGB colors. */
    private static int mul(int a, int b) {
        // Integer division truncates. Multiplying by 0xFFFFFF returns the color unchanged, and the
        // top byte is dropped.
        int r = ((a >> 16) & 0xFF) * ((b >> 16) & 0xFF) / 255;
        int g = ((a >> 8) & 0xFF) * ((b >> 8) & 0xFF) / 255;
        int bl = (a & 0xFF) * (b & 0xFF) / 255;
        return (r << 16) | (g << 8) | bl;
    }

    /** Looks up each Kenshi biome in the client level's registry; entries stay null without a level or on
     *  failure. */
    private static Biome[] loadBiomes() {
        KenshiBiomeType[] types = KenshiBiomeType.values();
        Biome[] arr = new Biome[types.length];
        try {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // This all-null array is cached by the callers until clear(), so tints fall back to
            // defaults for that whole time.
            if (level == null) return arr;
            Registry<Biome> reg = level.m_9598_().m_175515_(Registries.f_256952_);
            for (KenshiBiomeType bt : types) arr[bt.ordinal()] = reg.m_6246_(bt.getBiomeKey());
        } catch (Throwable ignored) { }
        return arr;
    }

    private static int compute(BlockState state, int biomeBlend) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            BakedModel model = mc.m_91304_().m_119430_().m_110893_(state);
            // Average the top face's sprite.
            Direction topDir = Direction.UP;
            if (state.m_204336_(BlockTags.f_13106_)) {   // logs: sample a bark side instead of the end ring
                Direction.Axis axis = state.m_61138_(BlockStateProperties.f_61365_)
                    ? state.m_61143_(BlockStateProperties.f_61365_) : Direction.Axis.Y;
                // Logs along Z have their end rings facing north and south, so east is sampled.
                // For the other axes, north is a bark side.
                topDir = axis == Direction.Axis.Z ? Direction.EAST : Direction.NORTH;
            }
            List<BakedQuad> up = model.m_213637_(state, topDir, RandomSource.m_216335_(42L));
            if (up.isEmpty()) up = model.m_213637_(state, null, RandomSource.m_216335_(42L));
            BakedQuad topQuad = up.isEmpty() ? null : up.get(0);
            TextureAtlasSprite sprite = topQuad != null ? topQuad.m_173410_() : model.m_6160_();   // no quad -> particle
            SpriteContents contents = sprite.m_245424_();
            // Air and missing-texture sprites yield biomeBlend, which is then cached.
            if (state.m_60795_() || contents.m_246162_().equals(MissingTextureAtlasSprite.m_118071_())) return biomeBlend;
            NativeImage img = contents.getOriginalImage();
            int w = contents.m_246492_(), h = contents.m_245330_();
            long r = 0, g = 0, b = 0, n = 0;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int argb = img.m_84985_(x, y);
                    if (((argb >>> 24) & 0xFF) < 128) continue;   // skip transparent
                    // Red is read from the low byte and blue from bits 16–23.
                    r += argb & 255; g += (argb >> 8) & 255; b += (argb >> 16) & 255; n++;
                }
            // A sprite that is fully transparent yields biomeBlend.
            if (n == 0) return biomeBlend;
            int avg = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            if (topQuad == null || !topQuad.m_111304_()) return (TINT_NONE << 24) | avg;   // untinted: plain color
            // Tinted top: store the kind so the biome color is applied per column; a fixed leaf color is baked.
            if (state.m_60734_() instanceof LeavesBlock) {
                int tinted = mc.m_91298_().m_92577_(state, null, null, topQuad.m_111305_());
                // The baked result has a zero top byte, so it is cached as TINT_NONE.
                if (tinted != FoliageColor.m_46113_() && tinted != -1) return mul(avg, tinted);   // fixed: bake
                return (TINT_FOLIAGE << 24) | avg;   // biome-driven foliage
            }
            return (TINT_GRASS << 24) | avg;   // any other tinted top -> biome grass
        } catch (Throwable t) { return biomeBlend; }
    }

}
