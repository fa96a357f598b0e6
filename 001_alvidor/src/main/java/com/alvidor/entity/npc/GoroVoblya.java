/*
 * Places a single NPC, Goro, near a chosen city and keeps it close to that home. tick checks for
 * players and reads the saved GoroData. It then either leashes the tracked mob or, once a player
 * is near and the chunks around home are loaded, builds a hut once and spawns the mob. homePos
 * derives home from the first anchor city name it finds, offset diagonally from that city. onDeath
 * records the tracked mob's death in the same saved data, after which tick does nothing more.
 */
package com.alvidor.entity.npc;

import com.alvidor.AlviDor;
import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.PatrolComposition;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.BuildingStructures;
import com.alvidor.worldgen.city.CitySites;

import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;

public final class GoroVoblya {

    private GoroVoblya() {}

    public static final int TICK_INTERVAL = 200;
    /**
     * Skill level given to every KenshiSkill on spawn.
     */
    public static final int STATS = 85;
    public static final String HOUSE_ID = "basic_house_2";

    /**
     * Searched in this order, so the first anchor name found among the named cities decides the
     * home.
     */
    private static final String[] ANCHORS = {"Cannibal Village 2", "First Village", "Old Village"};
    /**
     * Added to both the city centre x and z, so home lies 220 blocks along each axis, diagonal to
     * the centre.
     */
    private static final int OFFSET = 220;
    /**
     * Horizontal radius in blocks, compared squared (160 * 160 = 25600) to avoid a square root.
     */
    private static final int NEAR = 160;
    /**
     * Goro beyond 40 blocks (1600 squared) of home is walked back.
     */
    private static final int LEASH = 40;


    public static void tick(ServerLevel level) {
        // With no players in this level, the saved data is not even loaded.
        if (level.m_6907_().isEmpty()) return;

        GoroData data = GoroData.get(level);

        // Set by onDeath once the tracked mob dies, so Goro is never rebuilt or respawned.
        if (data.hired) return;

        // A tracked id that does not resolve to a loaded mob waits, since the mob may sit in an
        // unloaded chunk.
        if (data.mobId != null) {
            if (level.m_8791_(data.mobId) instanceof KenshiMobBase alive) leash(level, alive);
            // Returning in both cases keeps a second Goro from spawning while one is tracked.
            return;
        }

        BlockPos home = homePos(level);
        if (home == null) return;
        // Missing home, no player within NEAR, or unloaded chunks each defer everything to the
        // next tick.
        if (!anyPlayerNear(level, home)) return;
        if (!chunksLoaded(level, home)) return;
        if (!data.houseBuilt) {
            buildHut(level, home);
            // Marked and saved before spawning, so the hut is placed at most once.
            data.houseBuilt = true;
            data.m_77762_();
        }
        spawn(level, home, data);
    }

    private static void leash(ServerLevel level, KenshiMobBase goro) {
        BlockPos home = homePos(level);

        if (home == null) return;

        long dx = goro.m_146903_() - home.m_123341_();
        long dz = goro.m_146907_() - home.m_123343_();
        // Example: dx 30, dz 30 gives 1800, which exceeds 1600, so Goro is pulled back.
        if (dx * dx + dz * dz <= LEASH * LEASH) return;
        // Drops the current target so the mob does not chase back out.
        goro.m_6710_(null);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                home.m_123341_(), home.m_123343_());
        // Paths toward the centre of the home column at surface height, at speed 1.0.
        goro.m_21573_().m_26519_(home.m_123341_() + .5, y, home.m_123343_() + .5, 1.0);
    }


    @Nullable
    public static BlockPos homePos(ServerLevel level) {
        KenshiBiomeSource bs =
                KenshiBiomeSource.getActiveInstance();
        // Only a continents world has these named cities; any other world gets no home and no
        // Goro.
        if (bs == null || !bs.isContinentsWorld()) return null;
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        return homePos(level.m_7328_(), tdf);
    }

    @Nullable
    public static BlockPos homePos(long seed, KenshiTerrainDensityFunction tdf) {
        // Anchor order outranks city order: the whole city list is scanned for each anchor before
        // the next is tried.
        for (String want : ANCHORS) {
            for (CitySites.City c :
                    CitySites.named(seed, tdf)) {
                if (c.name().equals(want)) {
                    // Y is 0 here; every caller takes the real height from the heightmap.
                    return new BlockPos(c.cx() + OFFSET, 0, c.cz() + OFFSET);
                }
            }
        }
        return null;
    }

    private static boolean anyPlayerNear(ServerLevel level, BlockPos home) {
        for (ServerPlayer p : level.m_6907_()) {
            // Computed as long so squaring large coordinates cannot overflow int.
            long dx = home.m_123341_() - p.m_146903_(), dz = home.m_123343_() - p.m_146907_();
            if (dx * dx + dz * dz <= NEAR * NEAR) return true;
        }
        return false;
    }

    private static boolean chunksLoaded(ServerLevel level, BlockPos home) {
        // Shifting by 4 turns block coordinates into chunk coordinates, flooring negatives too;
        // for example, x -1 gives chunk -1.
        int cx = home.m_123341_() >> 4, cz = home.m_123343_() >> 4;
        // Checks the 3x3 chunk square around home so the hut and the spawn land in loaded terrain.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!LoadedChunks.chunk(level, cx + dx, cz + dz)) return false;
            }
        }
        return true;
    }

    private static void buildHut(ServerLevel level, BlockPos home) {
        Optional<StructureTemplate>
                tmpl = BuildingStructures.load(level, HOUSE_ID);
        // On a missing template this only warns; tick still marks houseBuilt, so the hut is not
        // tried again.
        if (tmpl.isEmpty()) {
            AlviDor.LOGGER.warn("[Goro] нет структуры {}", HOUSE_ID);
            return;
        }
        StructureTemplate t = tmpl.get();
        Vec3i size = t.m_163801_();
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                home.m_123341_(), home.m_123343_());
        // Centres the template footprint on home and sinks it one block below the surface; a size
        // x of 9 at home x 100 gives corner x 96.
        BlockPos corner = new BlockPos(home.m_123341_() - size.m_123341_() / 2, y - 1,
                home.m_123343_() - size.m_123343_() / 2);
        // Flag 2 updates clients without neighbour block updates.
        t.m_230328_(level, corner, corner,
                new StructurePlaceSettings(),
                level.f_46441_, 2);
    }

    private static void spawn(ServerLevel level, BlockPos home, GoroData data) {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                home.m_123341_(), home.m_123343_());
        HumanEntity goro = new HumanEntity(KenshiEntities.HUMAN.get(), level);
        goro.setScorch(true);
        goro.setFemale(false);
        goro.m_7678_(home.m_123341_() + .5, y, home.m_123343_() + .5, 0f, 0f);
        goro.m_6593_(Component.m_237115_("alvidor.npc.goro"));
        goro.m_20340_(false);
        goro.m_21530_();
        // Every skill is set to STATS, 85.
        for (KenshiSkill s : KenshiSkill.values()) goro.setSkillLevel(s, STATS);
        goro.setFactionId(FactionId.FOGMEN);
        goro.brain().setRole(BehaviorRole.FERAL);
        // Seeded from the world seed, so this Random gives the same sequence on each spawn in a
        // world.
        KenshiCommand.equipRole(goro, FactionId.NONE,
                PatrolComposition.Rank.LEADER,
                new Random(level.m_7328_() ^ 0x6060L));
        level.m_7967_(goro);
        // Recorded right after adding, so the next tick leashes instead of spawning again.
        data.mobId = goro.m_20148_();
        data.m_77762_();
        AlviDor.LOGGER.info("[Goro] Горо Вобля заселён в {}", home);
    }


    /**
     * World-persistent state for Goro: whether the hut exists, whether the tracked mob has died,
     * and its UUID while it is tracked.
     */
    public static final class GoroData extends SavedData {
        private static final String KEY = "alvidor_goro";
        public boolean houseBuilt = false;
        public boolean hired = false;
        public UUID mobId = null;

        /**
         * Fetches the data under KEY from the server's data storage, creating a fresh instance
         * when none is saved.
         */
        public static GoroData get(ServerLevel level) {
            return level.m_7654_().m_129783_().m_8895_()
                    .m_164861_(GoroData::load, GoroData::new, KEY);
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("house", houseBuilt);
            // hired is stored under the key "dead"; load reads the same key, so both must change
            // together.
            tag.m_128379_("dead", hired);
            // With no id, no key is written, and load reads that back as null.
            if (mobId != null) tag.m_128362_("mob", mobId);
            return tag;
        }

        public static GoroData load(CompoundTag tag) {
            GoroData d = new GoroData();
            d.houseBuilt = tag.m_128471_("house");
            d.hired = tag.m_128471_("dead");
            if (tag.m_128403_("mob")) d.mobId = tag.m_128342_("mob");
            return d;
        }
    }

    public static void onDeath(ServerLevel level, KenshiMobBase mob) {
        GoroData d = GoroData.get(level);
        // Only the mob whose UUID equals the tracked id counts; any other death is ignored.
        if (d.mobId != null && d.mobId.equals(mob.m_20148_())) {
            d.hired = true;  // once
            // With hired set and the id cleared, tick returns early from now on.
            d.mobId = null;
            d.m_77762_();
        }
    }
}
