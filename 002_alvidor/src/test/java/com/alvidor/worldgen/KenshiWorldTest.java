package com.alvidor.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import com.alvidor.TestHost;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.feature.RelictFloraFeature;
import com.alvidor.worldgen.feature.RelictGenome;
import com.alvidor.worldgen.feature.WorldSlice;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The Kenshi world preset gives the overworld the Kenshi biome source in continents mode, whose world spawn is The Hub, and the world tools (biome, tp) and the trade catalog answer a player there. */
class KenshiWorldTest {

    /** One host a JVM (the host keeps global state): the cases share it and what it prints. */
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private static Main host;

    private static Main host() throws Exception {
        return host != null ? host : (host = TestHost.kenshi(out));
    }

    @Test
    void theKenshiWorldSpawnsAtTheHubAndNamesItsBiomes() throws Exception {
        Main h = host();
        ServerLevel overworld = h.server().m_129783_();
        KenshiBiomeSource source = KenshiBiomeSource.of(overworld);
        assertTrue(source.isContinentsWorld());
        CitySites.City hub = CitySites.named(overworld.m_7328_(), new KenshiTerrainDensityFunction(source.getSeedOffset(), source.getIslandScale()))
                .stream().filter(c -> c.name().equals("The Hub")).findFirst().orElseThrow();
        assertEquals(new BlockPos(hub.cx(), hub.flatY() + 2, hub.cz()), overworld.m_220360_());

        ServerPlayer alice = TestHost.enterAtTheHub(h, "Alice");
        h.op("Alice");
        out.reset();
        assertEquals(1, h.runAs("Alice", "kenshi world biome"));
        KenshiBiomeType here = source.biomeTypeAt((int) Math.floor(alice.m_20185_()), (int) Math.floor(alice.m_20189_()));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Kenshi:§f " + here.displayName() + "§r  §aMC:§f alvidor:" + here.name().toLowerCase(Locale.ROOT)), out.toString(StandardCharsets.UTF_8));

        out.reset();
        assertEquals(1, h.runAs("Alice", "kenshi world tp bast"), out.toString(StandardCharsets.UTF_8));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Bast"), out.toString(StandardCharsets.UTF_8));
        out.reset();
        h.runAs("Alice", "kenshi debug city tp \"The Hub\"");
        assertEquals(1, h.runAs("Alice", "kenshi debug trade catalog"), out.toString(StandardCharsets.UTF_8));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("каталог The Hub"), out.toString(StandardCharsets.UTF_8));
    }

    /** Every point inside a village is near a settlement, whichever cell the village's centre lies in and whichever village of its cell it is. */
    @Test
    void everyVillageCountsAsASettlement() throws Exception {
        Main h = host();
        ServerLevel overworld = h.server().m_129783_();
        KenshiBiomeSource source = KenshiBiomeSource.of(overworld);
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(source.getSeedOffset(), source.getIslandScale());
        long seed = overworld.m_7328_();
        assertFalse(CitySites.allVillages(seed, tdf).isEmpty());
        for (CitySites.City v : CitySites.allVillages(seed, tdf)) {
            int in = v.radius() - 1;
            for (int[] d : new int[][]{{0, 0}, {in, 0}, {-in, 0}, {0, in}, {0, -in}})
                assertTrue(CitySites.isNearSettlement(seed, tdf, v.cx() + d[0], v.cz() + d[1], 0),
                        v.name() + " at " + (v.cx() + d[0]) + " " + (v.cz() + d[1]));
        }
    }

    /** Past its canopy radius, what a relict tree grows into a chunk is there once that chunk is generated, so its crowns are whole across chunk borders. */
    @Test
    void relictCrownsAreWholeAcrossChunks() throws Exception {
        ServerLevel level = host().server().m_129783_();
        RelictGenome.Tier tier = RelictGenome.Tier.MAIN;
        int cx = -57, cz = 47;
        int[] p = RelictFloraFeature.cellOrigin(tier, cx, cz);
        KenshiBiomeType zone = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, p[0], p[1]);
        RelictGenome.Site site = RelictFloraFeature.siteAt(new KenshiTerrainDensityFunction(0L, WorldScale.ISLAND_SCALE), p[0], p[1], zone);
        RelictGenome g = RelictGenome.at(p[0], p[1], zone, site, tier);
        int r = RelictFloraFeature.allowedRadius(tier, cx, cz, p[0], p[1], tier.maxR);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int kx = (p[0] - 3 * r) >> 4; kx <= (p[0] + 3 * r) >> 4; kx++)
            for (int kz = (p[1] - 3 * r) >> 4; kz <= (p[1] + 3 * r) >> 4; kz++) {
                if (WorldSlice.touches(kx, kz, p[0], p[1], r)) continue; // the trunk's chunks, whose buried roots are always rewritten
                RelictFloraFeature.placeChunk(level, kx, kz);
                assertFalse(RelictFloraFeature.growAt(level, kx, kz, mp, g, site, r, p[0], p[1]), "chunk " + kx + " " + kz);
            }
    }

    /** A foliage tree spawned by the tree command keeps all its leaves, the flowers above its crown too: none of them decays. */
    @Test
    void aFoliageTreesFlowersDoNotDecay() throws Exception {
        Main h = host();
        ServerPlayer orin = TestHost.enterAtTheHub(h, "Orin");
        h.op("Orin");
        assertEquals(1, h.runAs("Orin", "kenshi world tree all orig_foliage_tree"), out.toString(StandardCharsets.UTF_8));
        BlockPos at = orin.m_20183_();
        int leaves = 0;
        for (int dx = -6; dx <= 6; dx++)
            for (int dy = -4; dy <= 24; dy++)
                for (int dz = -6; dz <= 6; dz++) {
                    BlockState s = orin.m_9236_().m_8055_(at.m_7918_(dx, dy, dz));
                    if (!s.m_60713_(Blocks.f_152471_)) continue;
                    leaves++;
                    assertTrue(s.m_61143_(LeavesBlock.f_54419_), "leaves at " + at.m_7918_(dx, dy, dz) + " would decay");
                }
        assertTrue(leaves > 0);
    }

    /** A ruined bunker spawned by the tree command can be entered: its ramp's middle column runs in through both layers of its wall. */
    @Test
    void aRuinedBunkersRampLeadsIn() throws Exception {
        Main h = host();
        ServerPlayer bren = TestHost.enterAtTheHub(h, "Bren");
        h.op("Bren");
        bren.m_6021_(bren.m_20185_() + 96, 70, bren.m_20189_());
        TestHost.floor(bren.m_284548_(), bren.m_20183_(), 0);
        out.reset();
        assertEquals(1, h.runAs("Bren", "kenshi world tree all ruined_bunker"), out.toString(StandardCharsets.UTF_8));
        String[] at = out.toString(StandardCharsets.UTF_8).replaceAll("(?s).*ruined_bunker§r at (-?\\d+ -?\\d+ -?\\d+).*", "$1").split(" ");
        int bx = Integer.parseInt(at[0]), floorY = Integer.parseInt(at[1]) - 2, bz = Integer.parseInt(at[2]);
        boolean open = false;
        for (int d : new int[]{1, -1}) {
            boolean clear = true;
            for (int k = 0; k <= 16; k++)
                for (int dy = 1; dy <= 2; dy++)
                    clear &= !bren.m_9236_().m_8055_(new BlockPos(bx, floorY + dy, bz + d * k)).m_60713_(Blocks.f_50497_);
            open |= clear;
        }
        assertTrue(open, "no way in at " + bx + " " + floorY + " " + bz);
    }
}
