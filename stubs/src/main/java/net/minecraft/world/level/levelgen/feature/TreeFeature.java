// Stand-in for Minecraft's TreeFeature (host class; no registry serves Minecraft): a configured tree ("minecraft:tree") as the
// data packs ship it, placed plainly: a straight trunk of its trunk state and a blob crown of its foliage state.
package net.minecraft.world.level.levelgen.feature;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class TreeFeature {
    private TreeFeature() {}

    /** The configured feature the data ship under the id (data/<ns>/worldgen/configured_feature/<path>.json), or null. */
    public static JsonObject configured(net.minecraft.resources.ResourceLocation id) {
        String path = "data/" + id.m_135827_() + "/worldgen/configured_feature/" + id.m_135815_() + ".json";
        try (java.io.InputStream in = TreeFeature.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * Places the tree with its base at the position: a trunk of the base height plus a random part of each of its two
     * random heights, then a crown of as many layers as the foliage's height down from one above the trunk's top (moved by
     * its offset), each reaching the radius out (the top layer one less; corners left out, the top's always, the others at
     * random), into cells that give way; each leaf is then given its distance to the trunk. False, with nothing placed,
     * when it is no tree of simple states or the trunk has no room.
     */
    public static boolean place(Level level, net.minecraft.util.RandomSource random, BlockPos pos, JsonObject feature) {
        JsonObject c = feature.getAsJsonObject("config");
        if (!"minecraft:tree".equals(feature.get("type").getAsString()) || c == null) return false;
        BlockState log = state(c, "trunk_provider"), leaves = state(c, "foliage_provider");
        if (log == null || leaves == null) return false;
        JsonObject trunk = c.getAsJsonObject("trunk_placer"), crown = c.getAsJsonObject("foliage_placer");
        int height = trunk.get("base_height").getAsInt() + random.m_188503_(trunk.get("height_rand_a").getAsInt() + 1)
                + random.m_188503_(trunk.get("height_rand_b").getAsInt() + 1);
        for (int i = 0; i < height; i++) if (!level.m_8055_(pos.m_7918_(0, i, 0)).m_247087_()) return false;
        for (int i = 0; i < height; i++) level.m_7731_(pos.m_7918_(0, i, 0), log, 3);
        int radius = crown.get("radius").getAsInt(), offset = crown.get("offset").getAsInt(), layers = crown.get("height").getAsInt();
        java.util.List<BlockPos> crownCells = new java.util.ArrayList<>();
        for (int k = 0; k < layers; k++) {
            int r = k == 0 ? radius - 1 : radius, y = height + offset - k;
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    if (r > 0 && Math.abs(dx) == r && Math.abs(dz) == r && (k == 0 || random.m_188499_())) continue;
                    BlockPos p = pos.m_7918_(dx, y, dz);
                    if (!level.m_8055_(p).m_247087_()) continue;
                    level.m_7731_(p, leaves, 3);
                    crownCells.add(p);
                }
        }
        if (leaves.m_60734_() instanceof LeavesBlock)
            for (int pass = 0; pass < 7; pass++)
                for (BlockPos p : crownCells) level.m_7731_(p, level.m_8055_(p).m_61124_(LeavesBlock.f_54418_, LeavesBlock.distance(level, p)), 3);
        return true;
    }

    /** The state a simple state provider names (its block's default state), or null. */
    private static BlockState state(JsonObject config, String provider) {
        JsonObject p = config.getAsJsonObject(provider);
        if (p == null || !"minecraft:simple_state_provider".equals(p.get("type").getAsString())) return null;
        net.minecraft.world.level.block.Block block = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(new net.minecraft.resources.ResourceLocation(p.getAsJsonObject("state").get("Name").getAsString()));
        return block == null ? null : block.m_49966_();
    }
}
