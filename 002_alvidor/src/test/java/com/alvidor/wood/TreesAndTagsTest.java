/*
 * On a started dedicated host, checks the tag membership of the mod's blocks and asks the dry
 * grass block whether it may stand on two soils. For each wood kind flagged as a tree, it resolves
 * the grower's feature key, opens that feature's JSON from the classpath and checks the blocks it
 * names. The private helper turns one provider entry of that JSON into a registered block.
 */
package com.alvidor.wood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.block.DryGrassBlock;
import com.alvidor.block.KenshiBlocks;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** Terrain and wood: after the start's data load the mod's logs and leaves answer as logs and leaves, dry
 *  grass holds on dry dirt only, and each sapling's tree is a shipped feature of its own log and leaves. */
class TreesAndTagsTest {

    @Test
    void logsLeavesSoilAndTheTreesSaplingsGrow() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        assertTrue(KenshiBlocks.DUSTWOOD_LOG.get().m_49966_().m_204336_(BlockTags.f_13106_));
        assertTrue(KenshiBlocks.COPPERWOOD_LEAVES.get().m_49966_().m_204336_(BlockTags.f_13035_));
        assertFalse(KenshiBlocks.DRY_DIRT.get().m_49966_().m_204336_(BlockTags.f_13106_));

        // The placement check runs at 3 65 3 after the block below is swapped, first to dry dirt,
        // which must be allowed, then to a vanilla block, which must be refused.
        DryGrassBlock dryGrass = (DryGrassBlock) KenshiBlocks.DRY_GRASS.get();
        BlockPos grass = new BlockPos(3, 65, 3);
        level.m_46597_(grass.m_7495_(), KenshiBlocks.DRY_DIRT.get().m_49966_());
        assertTrue(dryGrass.m_7898_(dryGrass.m_49966_(), level, grass));
        level.m_46597_(grass.m_7495_(), Blocks.f_50069_.m_49966_());
        assertFalse(dryGrass.m_7898_(dryGrass.m_49966_(), level, grass));

        for (KWood wood : KWood.values()) {
            // Kinds whose tree flag is false have no sapling tree and are skipped.
            if (!wood.tree) continue;
            // The grower is called with null and false as arguments, and only the returned key's
            // location is used, to build the data path.
            ResourceLocation tree = new KenshiSapling.Grower(wood).m_213888_(null, false).m_135782_();
            // The path follows the datapack layout
            // data/namespace/worldgen/configured_feature/path.json and is read from the mod's own
            // resources.
            var in = KenshiSapling.class.getResourceAsStream("/data/" + tree.m_135827_() + "/worldgen/configured_feature/" + tree.m_135815_() + ".json");
            assertNotNull(in, tree + " ships");
            JsonObject config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("config");
            Block trunk = block(config, "trunk_provider"), crown = block(config, "foliage_provider");
            // The trunk block must map back to this same wood through byLog, which ties each
            // sapling to its own log.
            assertEquals(wood, KWood.byLog(trunk));
            assertTrue(trunk.m_49966_().m_204336_(BlockTags.f_13106_) && crown.m_49966_().m_204336_(BlockTags.f_13035_), tree.toString());
        }
    }

    /**
     * Follows config, then the provider, then state, then Name, to a block id and looks that id up
     * in the Forge block registry; a missing entry anywhere along the way ends the test with an
     * exception.
     */
    private static Block block(JsonObject config, String provider) {
        String name = config.getAsJsonObject(provider).getAsJsonObject("state").get("Name").getAsString();
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation(name));
    }
}
