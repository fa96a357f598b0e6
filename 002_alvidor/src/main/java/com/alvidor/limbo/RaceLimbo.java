package com.alvidor.limbo;

import com.alvidor.appearance.Barber;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.HiveEntity;
import com.alvidor.entity.HivePrinceEntity;
import com.alvidor.entity.HiveWarriorEntity;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.M3098Entity;
import com.alvidor.entity.Mark;
import com.alvidor.entity.ShekFemaleEntity;
import com.alvidor.entity.ShekMaleEntity;
import com.alvidor.entity.SkeletonKenshiEntity;
import com.alvidor.entity.SkeletonMk2Entity;
import com.alvidor.race.KenshiRace;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * "Race Limbo": a void dimension holding the intro hall — a corridor of
 * plinths showing the playable races, plus an M3098 showcase and a free
 * limbo barber.
 */
public final class RaceLimbo {
    private RaceLimbo() {}

    /** The Race Limbo dimension key. */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("alvidor", "race_limbo"));

    // ---- Corridor geometry. Two columns of podiums facing each other
    //      across the aisle. ---------------------------------------------
    private static final int Y = 64;          // floor block Y; podium top is Y+1
    private static final int HALF_WIDTH = 9;  // corridor is x in [-9, 9]
    /** Layout version recorded in the saved data when the hall is built. */
    public static final int LAYOUT_VERSION = 30;
    private static final int OLD_LAYOUT_VERSION = 17;
    /** Z gap between roster rows. */
    private static final int ROW_GAP = 7;
    /** Z of the first roster row (humans), with spawn-side clearance. */
    private static final int FIRST_Z = 9;
    /**
     * Rows are 7 apart from z=9: rowZ(5)=44 and rowZ(ROWS)=51. That puts the M3098 and barber at
     * z=54 and the corridor end at z=65.
     */
    private static int rowZ(int row) { return FIRST_Z + row * ROW_GAP; }
    private static final int STAND_X = 5;     // left/right columns at x = -5 / +5
    private static final int ROWS = 6;        // roster rows; rowZ(ROWS) is the row past the last

    /** Where players arrive in the hall. */
    public static final BlockPos PLAYER_SPAWN = new BlockPos(0, Y + 1, 2);
    /** M3098 showcase pedestal. */
    private static final BlockPos M3098_POS = new BlockPos(0, Y, rowZ(ROWS) + 3);
    /** Limbo barber station, beside the M3098 pedestal. */
    private static final BlockPos BARBER_POS = new BlockPos(-4, Y, rowZ(ROWS) + 3);
    private static final String TAG_LIMBO_BARBER = "alvidor_limbo_barber";
    /** Far end of the corridor. */
    private static final int CORRIDOR_END_Z = rowZ(ROWS) + 14;
    /** How far the hall extends behind the spawn point. */
    private static final int BACK_Z = -14;
    private static final int BOOSTER_Z = rowZ(ROWS) + 10;
    /** Entity NBT tags marking roster NPCs. */
    public static final String TAG_ROSTER_VARIANT = "alvidor_roster_variant";
    public static final String TAG_ROSTER_RACE = "alvidor_roster_race";
    /** Empty time (5 min) before the hall chunks are unforced. */
    private static final long HALL_IDLE_TICKS = 6000L;
    public static final int VOID_FLOOR = 48;


    /** A roster plinth. {@code variant} is the model variant the spot offers (0 = stock). */
    private record RosterSpot(KenshiRace race, java.util.function.Function<ServerLevel, com.alvidor.entity.KenshiMobBase> spawner, int x, int z, float yaw, int variant) {
        /**
         * Spots built with this constructor always offer variant 0.
         */
        RosterSpot(KenshiRace race, java.util.function.Function<ServerLevel, com.alvidor.entity.KenshiMobBase> spawner, int x, int z, float yaw) {
            this(race, spawner, x, z, yaw, 0);
        }
    }

    /** Roster NPCs, paired across the corridor (left x=-STAND_X, right x=+STAND_X);
     * the prince stands in the centre. The four human entries are male, female,
     * scorched male and scorched female, variants 0-3. */
    private static List<RosterSpot> roster() {
        // The human variants 0-3 follow the human() flags: male, female, scorched male, scorched
        // female. Row 5 holds only the prince, at x=0, so its plinth sits on the centre runner.
        return List.of(
                new RosterSpot(KenshiRace.HUMAN,
                        lvl -> human(lvl, false, false), -STAND_X, rowZ(0), 180F, 0),
                new RosterSpot(KenshiRace.HUMAN,
                        lvl -> human(lvl, true,  false),  STAND_X, rowZ(0), 180F, 1),
                new RosterSpot(KenshiRace.HUMAN,
                        lvl -> human(lvl, false, true),  -STAND_X, rowZ(1), 180F, 2),
                new RosterSpot(KenshiRace.HUMAN,
                        lvl -> human(lvl, true,  true),   STAND_X,  rowZ(1), 180F, 3),
                new RosterSpot(KenshiRace.SHEK_MALE,
                        lvl -> new ShekMaleEntity(KenshiEntities.SHEK_MALE.get(), lvl), -STAND_X, rowZ(2), 180F),
                new RosterSpot(KenshiRace.SHEK_FEMALE,
                        lvl -> new ShekFemaleEntity(KenshiEntities.SHEK_FEMALE.get(), lvl),  STAND_X, rowZ(2), 180F),
                new RosterSpot(KenshiRace.SKELETON,
                        lvl -> new SkeletonKenshiEntity(KenshiEntities.SKELETON_KENSHI.get(), lvl),  -STAND_X, rowZ(3), 180F),
                new RosterSpot(KenshiRace.SKELETON_MK2,
                        lvl -> new SkeletonMk2Entity(KenshiEntities.SKELETON_MK2.get(), lvl),  STAND_X, rowZ(3), 180F),
                new RosterSpot(KenshiRace.HIVE,
                        lvl -> new HiveEntity(KenshiEntities.HIVE.get(), lvl),  -STAND_X, rowZ(4), 180F),
                new RosterSpot(KenshiRace.HIVE_WARRIOR,
                        lvl -> new HiveWarriorEntity(KenshiEntities.HIVE_WARRIOR.get(), lvl),  STAND_X,  rowZ(4), 180F),
                new RosterSpot(KenshiRace.HIVE_PRINCE,
                        lvl -> new HivePrinceEntity(KenshiEntities.HIVE_PRINCE.get(), lvl), 0, rowZ(5), 180F));
    }

    // ---- Geometry ------------------------------------------------------

    private static void buildHall(ServerLevel level) {
        BlockState floor    = Blocks.f_50734_.m_49966_();
        BlockState walkway  = Blocks.f_50735_.m_49966_();
        BlockState platform = Blocks.f_50737_.m_49966_();
        BlockState pillar   = Blocks.f_50740_.m_49966_();
        BlockState lantern  = Blocks.f_50386_.m_49966_();
        BlockState back     = Blocks.f_50738_.m_49966_();

        // Floor slab with a centre runner across the full corridor.
        for (int x = -HALF_WIDTH; x <= HALF_WIDTH; x++) {
            for (int z = BACK_Z; z <= CORRIDOR_END_Z; z++) {
                // Flag 2 sends the change to clients without neighbour block updates, which keeps
                // this bulk fill cheap.
                level.m_7731_(new BlockPos(x, Y - 1, z), Blocks.f_50752_.m_49966_(), 2); // floor
                // Centre runner, three blocks wide.
                boolean aisle = Math.abs(x) <= 1;
                level.m_7731_(new BlockPos(x, Y,     z), aisle ? walkway : floor, 2);
            }
        }
        // Kerb along both sides.
        for (int z = BACK_Z; z <= CORRIDOR_END_Z; z++) {
            level.m_7731_(new BlockPos(-HALF_WIDTH, Y + 1, z), back, 2);
            level.m_7731_(new BlockPos( HALF_WIDTH, Y + 1, z), back, 2);
        }

        // Podium per roster entry.
        for (RosterSpot spot : roster()) {
            // 3x3 plinth under each roster NPC.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Side plinths span x 4..6 and -6..-4, which leaves the runner at |x| <= 1
                    // clear.
                    level.m_7731_(new BlockPos(spot.x() + dx, Y + 1, spot.z() + dz), platform, 2);
                }
            }
        }

        // Pillars down both sides, lighting each row.
        for (int row = 0; row < ROWS; row++) {
            // This gives pz = 12, 19, ..., 47. With CORRIDOR_END_Z at 65, the break never fires
            // under the current constants.
            int pz = rowZ(row) + 3; // just beyond this row's plinths
            if (pz > CORRIDOR_END_Z) break;
            for (int side : new int[]{-1, 1}) {
                // Pillars stand at x = ±8, one block inside the kerb at ±9.
                int px = side * 8;
                level.m_7731_(new BlockPos(px, Y + 1, pz), pillar, 2);
                level.m_7731_(new BlockPos(px, Y + 2, pz), pillar, 2);
                level.m_7731_(new BlockPos(px, Y + 3, pz), lantern, 2);
            }
        }

        // Thanks gallery along the hall.
        LimboThanks.build(level, Y, HALF_WIDTH);

        // 3x3 stage for the limbo barber.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                level.m_7731_(new BlockPos(BARBER_POS.m_123341_() + dx, Y + 1,
                        BARBER_POS.m_123343_() + dz), platform, 2);
            }
        }

        // 5x5 pedestal for the M3098 showcase.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                level.m_7731_(new BlockPos(M3098_POS.m_123341_() + dx, Y + 1,
                        M3098_POS.m_123343_() + dz), platform, 2);
            }
        }
    }

    /** Clears the old donation wing west of the corridor and the space past
     * the corridor end before the hall is rebuilt. */
    private static void demolishOldDonationWing(ServerLevel level) {
        BlockState air = Blocks.f_50016_.m_49966_();
        // zMid is 54, level with the barber and M3098. The wing cleared spans z 49..59, x -19..-9,
        // and ten blocks up from Y.
        int zMid = rowZ(ROWS) + 3;
        // Former donation wing, west of the corridor.
        for (int x = -19; x <= -9; x++) {
            for (int z = zMid - 5; z <= zMid + 5; z++) {
                for (int y = Y; y <= Y + 9; y++) {
                    level.m_7731_(new BlockPos(x, y, z), air, 2);
                }
            }
        }
        // Strip past the corridor end.
        for (int x = -12; x <= 12; x++) {
            // Clears z 66..79, the band just past the corridor end.
            for (int z = CORRIDOR_END_Z + 1; z <= CORRIDOR_END_Z + 14; z++) {
                for (int y = Y; y <= Y + 9; y++) {
                    level.m_7731_(new BlockPos(x, y, z), air, 2);
                }
            }
        }
    }

    /** Removes every sign in the chunks around the hall and gallery. */
    private static void clearSigns(ServerLevel level) {
        // The shift by 4 floors negative coordinates to chunk indices: x=-9 gives chunk -1. One
        // extra chunk is added on each side.
        int cx0 = (Math.min(-9, LimboThanks.westMinX()) >> 4) - 1, cx1 = (LimboThanks.eastMaxX() >> 4) + 1;
        int cz0 = (Math.min(BACK_Z, LimboThanks.galleryEndZ()) >> 4) - 1, cz1 = (CORRIDOR_END_Z >> 4) + 1;
        for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++) {
            net.minecraft.world.level.chunk.LevelChunk chunk = level.m_6325_(cx, cz);
            // The positions are copied first, because replacing a sign removes its block entity
            // from the chunk's map while it is being iterated.
            for (net.minecraft.core.BlockPos p : new java.util.ArrayList<>(chunk.m_5928_())) {
                if (chunk.m_7702_(p) instanceof net.minecraft.world.level.block.entity.SignBlockEntity) {
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    /** A showcase human with the given sex and scorch flag. */
    private static KenshiMobBase human(ServerLevel lvl, boolean female, boolean scorch) {
        HumanEntity h = new HumanEntity(KenshiEntities.HUMAN.get(), lvl);
        h.setFemale(female);
        h.setScorch(scorch);
        return h;
    }

    /** @return the model variant a roster entity was spawned as (0 = stock). */
    public static int rosterVariantOf(KenshiMobBase mob) {
        // A missing tag reads as 0, so mobs outside the roster report the stock variant.
        return mob.getPersistentData().m_128451_(TAG_ROSTER_VARIANT);
    }

    /** @return true if this mob is the limbo barber. */
    public static boolean isLimboBarber(KenshiMobBase mob) {
        return mob.getPersistentData().m_128471_(TAG_LIMBO_BARBER);
    }

    /** @return true if this mob is one of the Race Limbo roster showcase NPCs. */
    public static boolean isRosterNpc(KenshiMobBase mob) {
        // This tests only that the key is present, not whether its race name is valid.
        return mob.getPersistentData().m_128441_(TAG_ROSTER_RACE);
    }

    /** @return the {@link KenshiRace} of a Limbo roster showcase NPC (from its
     * spawn tag), or null if it has no tag or an unknown race name. */
    public static KenshiRace rosterRaceOf(KenshiMobBase mob) {
        try {
            return KenshiRace.valueOf(mob.getPersistentData().m_128461_(TAG_ROSTER_RACE));
        } catch (Exception e) {
            return null; // not a roster NPC, or an unknown race name
        }
    }

    /** Forces the hall chunks on. */
    private static void forceHallChunks(ServerLevel level) {
        forceHallChunks(level, true);
    }

    /** Checks every 600 ticks: forces the hall chunks while players are in the
     * dimension and unforces them once it has been empty for {@link #HALL_IDLE_TICKS}. */
    public static void tickHallLease(net.minecraft.server.MinecraftServer server) {
        ServerLevel level = server.m_129880_(DIMENSION);
        if (level == null) return; // dimension not loaded: nothing to do
        com.alvidor.limbo.RaceLimboData data =
                com.alvidor.limbo.RaceLimboData.get(server.m_129783_());
        long now = server.m_129783_().m_46467_();
        // hallNextCheck is not saved, so after a restart the first tick checks at once.
        if (now < data.hallNextCheck) return;
        data.hallNextCheck = now + 600L; // 30s cadence between checks
        if (!level.m_6907_().isEmpty()) {
            data.hallLastOccupied = now;
            if (!data.hallForced) forceHallChunks(level, true);
            return;
        }
        // The first empty check after a load seeds the timestamp, so idle time counts from now
        // rather than from the 0 default.
        if (data.hallLastOccupied == 0L) data.hallLastOccupied = now;
        // Checks run every 600 ticks, so unforcing happens up to one cadence after the 6000-tick
        // grace ends.
        if (data.hallForced && now - data.hallLastOccupied > HALL_IDLE_TICKS) {
            forceHallChunks(level, false); // idle past the grace period
        }
    }

    /** Forces or unforces every chunk around the hall, the gallery and the corridor. */
    private static void forceHallChunks(ServerLevel level, boolean on) {
        com.alvidor.limbo.RaceLimboData data =
                com.alvidor.limbo.RaceLimboData.get(level.m_7654_().m_129783_());
        data.hallForced = on;
        if (on) data.hallLastOccupied = level.m_7654_().m_129783_().m_46467_(); // forcing restarts idle tracking
        // Bounds cover the corridor plus the gallery wings reported by LimboThanks.
        int cx0 = (Math.min(-9, LimboThanks.westMinX()) >> 4) - 1, cx1 = (LimboThanks.eastMaxX() >> 4) + 1;
        int cz0 = (Math.min(BACK_Z, LimboThanks.galleryEndZ()) >> 4) - 1, cz1 = (CORRIDOR_END_Z >> 4) + 1;
        for (int cx = cx0; cx <= cx1; cx++)
            for (int cz = cz0; cz <= cz1; cz++)
                level.m_8602_(cx, cz, on);
    }

    // ---- Lifecycle / teleport -----------------------------------------

    /** Builds the hall on first use. The guard is persisted in
     * {@link RaceLimboData} so the dimension unloading doesn't rebuild the
     * hall and respawn duplicate NPCs. */
    public static void ensureBuilt(ServerLevel overworld) {
        ensureBuilt(overworld, false);
    }

    /** Force a rebuild even when the saved hall is "built": removes the
     * previous hall's NPCs and rebuilds in place. */
    public static void rebuild(net.minecraft.server.MinecraftServer server) {
        ensureBuilt(server.m_129783_(), true);
    }

    private static void ensureBuilt(ServerLevel overworld, boolean force) {
        RaceLimboData data = RaceLimboData.get(overworld);
        ServerLevel level = overworld.m_7654_().m_129880_(DIMENSION);
        if (level == null) return;

        // The chunks are forced even when the hall is already built, so it stays loaded for
        // arriving players. Forcing also happens before the entity scan, so old NPCs are loaded
        // and found.
        forceHallChunks(level); // pin the hall chunks before building

        if (!force && data.platformBuilt && data.platformVersion >= LAYOUT_VERSION) return;

        // On a rebuild, remove the previous hall's NPCs first.
        if (data.platformBuilt || force) {
            if (!force && !level.m_6907_().isEmpty()) return; // a player is in the hall
            java.util.List<Entity> doomed = new java.util.ArrayList<>();
            // Matches are collected first and discarded afterwards, so removal never changes the
            // collection being iterated.
            for (Entity e : level.m_8583_()) {
                // Roster NPCs, M3098, barber and cast only.
                if ((e instanceof com.alvidor.entity.KenshiMobBase km
                        && (isRosterNpc(km) || e instanceof com.alvidor.entity.M3098Entity
                            || isLimboBarber(km) || com.alvidor.limbo.LimboCast.isCast(km)))
                        || e.getPersistentData().m_128471_(LimboCast.TAG_CAST)) {
                    doomed.add(e);
                }
            }
            for (Entity e : doomed) {
                e.m_146870_();
            }
        }
        // Demolish and sign clearing run before buildHall. Signs placed by LimboThanks.build
        // therefore survive.
        demolishOldDonationWing(level);
        clearSigns(level);
        buildHall(level);

        // Roster NPCs: AI-suspended, invulnerable showcase figures on their plinths.
        for (RosterSpot spot : roster()) {
            KenshiMobBase mob = spot.spawner().apply(level);
            // Y+2 stands the mob on the plinth top at Y+1. The +0.5 centres it on the block.
            mob.m_7678_(spot.x() + 0.5, Y + 2, spot.z() + 0.5, spot.yaw(), 0F);
            mob.suspendAi(AiSuspension.Reason.SHOWCASE);
            mob.m_20331_(true);
            // Persistence is required so showcase figures never despawn. A despawned figure would
            // not be respawned, because the built flag stays set.
            mob.m_21530_();
            // These tags are what the rebuild scan and the roster lookups use to recognise these
            // mobs.
            mob.getPersistentData().m_128359_(TAG_ROSTER_RACE, spot.race().name());
            mob.getPersistentData().m_128405_(TAG_ROSTER_VARIANT, spot.variant());
            level.m_7967_(mob);
        }

        // M3098 showcase on the far pedestal.
        M3098Entity m3098 = new M3098Entity(KenshiEntities.M3098.get(), level);
        m3098.m_7678_(M3098_POS.m_123341_() + 0.5, Y + 2, M3098_POS.m_123343_() + 0.5, 180F, 0F);
        m3098.suspendAi(AiSuspension.Reason.SHOWCASE);
        m3098.m_20331_(true);
        m3098.m_21530_();
        level.m_7967_(m3098);

        // Limbo barber: a free barber on his stage.
        HumanEntity barber = new HumanEntity(KenshiEntities.HUMAN.get(), level);
        barber.setFemale(false);
        barber.setScorch(false);
        barber.setHair(new com.alvidor.appearance.Hair(com.alvidor.appearance.Hairstyle.MOHAWK,
                com.alvidor.appearance.Beard.FULL, com.alvidor.appearance.HairColor.RED));
        barber.m_7678_(BARBER_POS.m_123341_() + 0.5, Y + 2, BARBER_POS.m_123343_() + 0.5, 180F, 0F);
        barber.suspendAi(AiSuspension.Reason.SHOWCASE);
        barber.m_20331_(true);
        barber.m_21530_();
        barber.setMark(Mark.BARBER);
        barber.m_6593_(Component.m_237115_("alvidor.barber.limbo_name"));
        barber.getPersistentData().m_128379_(TAG_LIMBO_BARBER, true);
        barber.getPersistentData().m_128379_(Barber.TAG_FREE, true);
        level.m_7967_(barber);

        // The flag and layout version are saved together, so a later load knows which layout the
        // current hall came from.
        data.platformBuilt = true;
        data.platformVersion = LAYOUT_VERSION;
        data.m_77762_();
    }

    /** Send a player into Race Limbo (runs the build if needed). */
    public static void teleportIn(ServerPlayer sp) {
        // The build runs before the teleport, so the hall chunks are forced and populated when the
        // player lands.
        ensureBuilt(sp.m_284548_().m_7654_().m_129783_());
        returnToSpawn(sp);
        sp.m_213846_(Component.m_237115_("alvidor.msg.limbo.enter")
                .m_130940_(net.minecraft.ChatFormatting.GRAY));
        com.alvidor.network.OpenIntroGuidePacket.sendTo(sp);
        com.alvidor.network.RebirthSyncPacket.sendTo(sp);
    }

    /** Drop the player at their jittered spot by the hall spawn. */
    public static void returnToSpawn(ServerPlayer sp) {
        ServerLevel level = sp.f_8924_.m_129880_(DIMENSION);
        if (level == null) return;
        // Jitter so a party doesn't all stack on one tile.
        int jx = Math.floorMod(sp.m_20148_().hashCode(), 15) - 7;
        sp.m_8999_(level, PLAYER_SPAWN.m_123341_() + 0.5 + jx, PLAYER_SPAWN.m_123342_(),
                PLAYER_SPAWN.m_123343_() + 0.5, 0.0f, 0.0f);
        // Velocity and fall distance are reset, so momentum or fall damage from before the
        // teleport does not carry into the hall.
        sp.m_20256_(Vec3.f_82478_);
        sp.f_19789_ = 0.0f;
    }

    /** @return true if {@code sp} is currently in the Race Limbo dimension. */
    public static boolean isIn(ServerPlayer sp) {
        return sp.m_9236_().m_46472_().equals(DIMENSION);
    }
}
