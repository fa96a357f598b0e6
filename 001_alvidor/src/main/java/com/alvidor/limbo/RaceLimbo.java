package com.alvidor.limbo;

import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.HiveEntity;
import com.alvidor.entity.HivePrinceEntity;
import com.alvidor.entity.HiveWarriorEntity;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.M3098Entity;
import com.alvidor.entity.ShekFemaleEntity;
import com.alvidor.entity.ShekMaleEntity;
import com.alvidor.entity.SkeletonKenshiEntity;
import com.alvidor.entity.SkeletonMk2Entity;
import com.alvidor.network.OpenIntroGuidePacket;
import com.alvidor.network.RebirthSyncPacket;
import com.alvidor.race.KenshiRace;

import java.util.List;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The race-selection limbo ({@code alvidor:race_limbo}): a hall where each roster body
 * stands on a podium facing the player's spawn, plus thanks, supporter and donation walls.
 */
public final class RaceLimbo {
    private RaceLimbo() {}

    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("alvidor", "race_limbo"));

    // --- hall geometry ---
    private static final int Y = 64;                 // ground layer; standing surfaces are Y+1
    /**
     * The floor and kerbs run to x ±9, and the row bodies at ±STAND_X stay well inside that.
     */
    private static final int HALF_WIDTH = 9;         // x spans -HALF..+HALF
    /** Layout-version stamp: bump to rebuild the hall and respawn the roster bodies. */
    public static final int LAYOUT_VERSION = 15;
    private static final int ROW_GAP = 7;            // blocks between body rows
    private static final int FIRST_Z = 9;
    private static final int STAND_X = 5;            // x offset of the left/right body in a row
    private static final int ROWS = 6;

    /**
     * Rows 0..5 sit at z 9, 16, 23, 30, 37 and 44. Row 6, at z 51, is used only for landmarks.
     */
    private static int rowZ(int row) {
        return FIRST_Z + row * ROW_GAP;              // non-negative - fully inside the forced chunks
    }

    /** Where newly-entered players appear, and the return point. */
    public static final BlockPos PLAYER_SPAWN = new BlockPos(0, 65, 2);

    // --- showcase landmarks ---
    private static final BlockPos M3098_POS = new BlockPos(0, Y, rowZ(6) + 3); // M3098's dais
    /**
     * With rowZ(6) = 51, the corridor ends at z 65, M3098's dais centre is at z 54, the booster
     * strip is at z 61 and the donation centre line is at z 67.
     */
    private static final int CORRIDOR_END_Z = rowZ(6) + 14;   // main hall ends here
    private static final int BACK_Z = -14;
    private static final int HELPERS_Z = -8;                             // the helpers' thanks boards
    /** The booster wall at the back of the hall. */
    private static final int BOOSTER_Z = rowZ(6) + 10;

    // One roster body: its race, how to spawn it, its podium position, yaw and variant tag.
    private record RosterSpot(KenshiRace race, Function<ServerLevel, KenshiMobBase> spawner, int x, int z, float yaw, int variant) {
        /**
         * Spots built with this constructor get variant 0. Only the human rows use variants 1..3.
         */
        RosterSpot(KenshiRace race, Function<ServerLevel, KenshiMobBase> spawner, int x, int z, float yaw) {
            this(race, spawner, x, z, yaw, 0);
        }
    }

    /**
     * This returns a fresh list on every call, so buildHall's podiums and ensureBuilt's spawns
     * read the same positions. Each spawner builds a new entity per apply. Yaw 180 faces -z, back
     * toward the spawn.
     */
    private static List<RosterSpot> roster() {
        return List.of(
                // rows 0-1 - HUMAN: male/female, plain/scorch, variants 0..3
                new RosterSpot(KenshiRace.HUMAN, lvl -> human(lvl, false, false), -STAND_X, rowZ(0), 180f, 0),
                new RosterSpot(KenshiRace.HUMAN, lvl -> human(lvl, true,  false), +STAND_X, rowZ(0), 180f, 1),
                new RosterSpot(KenshiRace.HUMAN, lvl -> human(lvl, false,  true), -STAND_X, rowZ(1), 180f, 2),
                new RosterSpot(KenshiRace.HUMAN, lvl -> human(lvl, true,   true), +STAND_X, rowZ(1), 180f, 3),
                // row 2 - SHEK (male left, female right)
                new RosterSpot(KenshiRace.SHEK_MALE,   lvl -> new ShekMaleEntity  ((EntityType<ShekMaleEntity>)   KenshiEntities.SHEK_MALE.get(),   lvl), -STAND_X, rowZ(2), 180f),
                new RosterSpot(KenshiRace.SHEK_FEMALE, lvl -> new ShekFemaleEntity((EntityType<ShekFemaleEntity>) KenshiEntities.SHEK_FEMALE.get(), lvl), +STAND_X, rowZ(2), 180f),
                // row 3 - SKELETON (skeleton left, Mk2 right)
                new RosterSpot(KenshiRace.SKELETON,     lvl -> new SkeletonKenshiEntity((EntityType<SkeletonKenshiEntity>) KenshiEntities.SKELETON_KENSHI.get(), lvl), -STAND_X, rowZ(3), 180f),
                new RosterSpot(KenshiRace.SKELETON_MK2, lvl -> new SkeletonMk2Entity   ((EntityType<SkeletonMk2Entity>)    KenshiEntities.SKELETON_MK2.get(),    lvl), +STAND_X, rowZ(3), 180f),
                // row 4 - HIVE (hive left, hive warrior right)
                new RosterSpot(KenshiRace.HIVE,         lvl -> new HiveEntity        ((EntityType<HiveEntity>)         KenshiEntities.HIVE.get(),         lvl), -STAND_X, rowZ(4), 180f),
                new RosterSpot(KenshiRace.HIVE_WARRIOR, lvl -> new HiveWarriorEntity ((EntityType<HiveWarriorEntity>)  KenshiEntities.HIVE_WARRIOR.get(),  lvl), +STAND_X, rowZ(4), 180f),
                // row 5 - the Hive Prince, alone in the centre
                new RosterSpot(KenshiRace.HIVE_PRINCE,  lvl -> new HivePrinceEntity  ((EntityType<HivePrinceEntity>)   KenshiEntities.HIVE_PRINCE.get(),   lvl), 0,          rowZ(5), 180f)
        );
    }

    /** Builds the floor, the main corridor, every roster podium, the thanks boards, the
     *  booster wall, the donation wing, the M3098 dais and all signs. */
    private static void buildHall(ServerLevel level) {
        BlockState floor = Blocks.f_50734_.m_49966_();
        BlockState walkway = Blocks.f_50735_.m_49966_();
        BlockState podium = Blocks.f_50737_.m_49966_();
        BlockState pillar = Blocks.f_50740_.m_49966_();
        BlockState lamp = Blocks.f_50386_.m_49966_();
        BlockState kerb = Blocks.f_50738_.m_49966_();

        // main corridor: an underlay, then the floor with a walkway down the middle
        for (int x = -HALF_WIDTH; x <= HALF_WIDTH; x++) {
            for (int z = BACK_Z; z <= CORRIDOR_END_Z; z++) {
                level.m_7731_(new BlockPos(x, Y - 1, z), Blocks.f_50752_.m_49966_(), 2);
                // The walkway is three blocks wide, covering x -1..1.
                level.m_7731_(new BlockPos(x, Y, z), Math.abs(x) <= 1 ? walkway : floor, 2);
            }
        }
        // kerbs on the long sides
        for (int z = BACK_Z; z <= CORRIDOR_END_Z; z++) {
            level.m_7731_(new BlockPos(-HALF_WIDTH, Y + 1, z), kerb, 2);
            level.m_7731_(new BlockPos(HALF_WIDTH, Y + 1, z), kerb, 2);
        }

        // podium slab under every roster spot (M3098 is not in the roster and gets its own dais)
        for (RosterSpot spot : roster()) {
            // This is a 3x3 slab centred on the spot at Y+1. Its top is Y+2, where ensureBuilt
            // sets the bodies' feet.
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    level.m_7731_(new BlockPos(spot.x() + dx, Y + 1, spot.z() + dz), podium, 2);
        }

        // a two-block pillar topped with a lamp on both sides of each row
        for (int row = 0; row < 6; row++) {
            // Rows 0..5 put the pillars at z 12, 19, 26, 33, 40 and 47, all before z 65.
            int z = rowZ(row) + 3;
            if (z > CORRIDOR_END_Z) break; // no pillars past the corridor's end
            for (int side : new int[]{-1, 1}) {
                // The kerbs sit at x ±9, so ±8 is the first column inside them.
                int x = side * 8; // just inside the kerbs
                level.m_7731_(new BlockPos(x, Y + 1, z), pillar, 2);
                level.m_7731_(new BlockPos(x, Y + 2, z), pillar, 2);
                level.m_7731_(new BlockPos(x, Y + 3, z), lamp, 2);
            }
        }

        // thanks boards for the helpers, behind the spawn
        buildThanks(level);

        // the booster wall: supporters, tiered
        buildBoosterWall(level);

        // the donation wing behind the booster wall
        buildDonationWing(level);

        // M3098's larger dais
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                level.m_7731_(new BlockPos(M3098_POS.m_123341_() + dx, Y + 1, M3098_POS.m_123343_() + dz), podium, 2);
    }

    // Three thanks boards for the helpers, each on its own podium with two lamps behind it.
    private static void buildThanks(ServerLevel level) {
        BlockState base = Blocks.f_50737_.m_49966_();
        // [name, then what they contributed]
        String[][] helpers = {
                {"helper_one", "билдер зданий"},
                {"helper_two", "модели, текстуры,", "иконки"},
                {"helper_three", "арсенал Kenshi:", "спрайты оружия"}
        };
        // There is one x per helper, so helpers must not outgrow xs. With 5x5 podiums the three
        // boards occupy x -9..-5, -2..2 and 5..9.
        int[] xs = {-7, 0, 7};
        for (int i = 0; i < helpers.length; i++) {
            int x = xs[i];
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++)
                    level.m_7731_(new BlockPos(x + dx, Y + 1, HELPERS_Z + dz), base, 2);
            // lamps at the back corners of the podium
            level.m_7731_(new BlockPos(x - 2, Y + 2, HELPERS_Z - 2), Blocks.f_50386_.m_49966_(), 2);
            level.m_7731_(new BlockPos(x + 2, Y + 2, HELPERS_Z - 2), Blocks.f_50386_.m_49966_(), 2);
            // the board: the first line is the helper's name
            sign(level, new BlockPos(x, Y + 2, HELPERS_Z + 2), 0, helpers[i]);
        }
    }

    /** The supporters' wall across the back of the hall: per tier a header wall sign with the
     *  name signs in columns beside it, and a thank-you sign standing in front of the wall. */
    private static void buildBoosterWall(ServerLevel level) {
        BlockState wall = Blocks.f_50735_.m_49966_();
        BlockState base = Blocks.f_50737_.m_49966_();
        BlockState trim = Blocks.f_50706_.m_49966_();
        BlockState lamp = Blocks.f_50386_.m_49966_();

        // Names sit at Y+3 (67) and headers at 68, with trim rows at 66 and 69 around them, below
        // the wall top at 70.
        final int NAME_Y = Y + 3;                 // name row
        final int HEAD_Y = NAME_Y + 1;            // tier header above the name row
        final int WALL_TOP = 70;

        // the wall across the hall's width, with a base strip in front
        for (int x = -8; x <= 8; x++) {
            for (int y = Y + 1; y <= WALL_TOP; y++) {
                level.m_7731_(new BlockPos(x, y, BOOSTER_Z + 2), wall, 2);
            }
            for (int dz = -1; dz <= 1; dz++) level.m_7731_(new BlockPos(x, Y + 1, BOOSTER_Z + dz), base, 2);
            // trim rows above and below the signs
            level.m_7731_(new BlockPos(x, NAME_Y + 2, BOOSTER_Z + 2), trim, 2);
            level.m_7731_(new BlockPos(x, NAME_Y - 1, BOOSTER_Z + 2), trim, 2);
        }
        // the wall's top corners
        level.m_7731_(new BlockPos(-8, WALL_TOP, BOOSTER_Z + 2), lamp, 2);
        level.m_7731_(new BlockPos(8,  WALL_TOP, BOOSTER_Z + 2), lamp, 2);

        // NORTH is -z, toward the spawn at z 2. Signs at BOOSTER_Z + 1 hang on the wall at
        // BOOSTER_Z + 2.
        Direction N = Direction.NORTH;      // front faces the corridor
        int x = -6;                         // first tier starts left of centre
        x = tierBlock(level, N, x, HEAD_Y, NAME_Y, "§6§lКЕКТЛОН", new String[][] {
                {"", "§fBacker 01", "§fBacker 02"}});
        x = tierBlock(level, N, x, HEAD_Y, NAME_Y, "§bКИБРОБИП", new String[][] {
                {"", "§fBacker 03", ""}});
        x = tierBlock(level, N, x, HEAD_Y, NAME_Y, "§eОХОТНИК", new String[][] {
                {"§fBacker 04", "§fBacker 05", "§fBacker 06", "§fBacker 07"},
                {"§fBacker 08", "", "", ""}});
        tierBlock(level, N, x, HEAD_Y, NAME_Y, "§7СКИТАЛЕЦ", new String[][] {
                {"§fBacker 09", "§fBacker 10", "§fBacker 11", "§fBacker 12"},
                {"§fBacker 13", "§fBacker 14", "§fBacker 15", "§fBacker 16"},
                {"§fBacker 17", "§fBacker 18", "§fBacker 19", "§fBacker 20"},
                {"§fBacker 21", "§fBacker 22", "§fBacker 23", "§fBacker 24"},
                {"§fBacker 25", "§fBacker 26", "§fBacker 27", "§fBacker 28"}});

        // thank-you sign standing in front of the wall
        sign(level, new BlockPos(0, Y + 2, BOOSTER_Z - 1), 8,
                new String[] {"", "§6Спасибо за", "§6поддержку мода"});
    }

    /** One tier block: header wall sign at headY over x0, then one name sign per column
     *  flowing right on nameY. Returns the next free column, leaving one empty column
     *  between tiers. */
    private static int tierBlock(ServerLevel level, Direction facing, int x0, int headY, int nameY,
                                 String head, String[][] names) {
        wallSign(level, new BlockPos(x0, headY, BOOSTER_Z + 1), facing, new String[] {"", head, ""});
        for (int i = 0; i < names.length; i++) {
            wallSign(level, new BlockPos(x0 + i, nameY, BOOSTER_Z + 1), facing, names[i]);
        }
        // Each inner array is one sign, so names.length is the column count. The tiers here start
        // at x -6, -4, -2 and 1, and the last one puts five signs at x 1..5, inside the wall's x
        // -8..8.
        return x0 + names.length + 1;   // one-block column gap to the next tier
    }

    /** Clears the old donation wing's footprint with air before the current layout is built. */
    private static void demolishOldDonationWing(ServerLevel level) {
        BlockState air = Blocks.f_50016_.m_49966_();
        int zMid = rowZ(6) + 3;
        for (int x = -19; x <= -9; x++)               // west of the hall
            for (int z = zMid - 5; z <= zMid + 5; z++)
                for (int y = Y; y <= Y + 9; y++)
                    level.m_7731_(new BlockPos(x, y, z), air, 2);
        for (int x = -12; x <= 12; x++)               // past the corridor's end
            for (int z = CORRIDOR_END_Z + 1; z <= CORRIDOR_END_Z + 14; z++)
                for (int y = Y; y <= Y + 9; y++)
                    level.m_7731_(new BlockPos(x, y, z), air, 2);
    }

    /** Z of the donation wing's centre line. */
    private static final int DONATE_Z = BOOSTER_Z + 6;
    public static final String TAG_ROSTER_VARIANT = "alvidor_roster_variant";
    public static final String TAG_ROSTER_RACE = "alvidor_roster_race";
    public static final int VOID_FLOOR = 48;

    /** The donation wing: a base strip, a wall with trim and lamps, a header sign and one
     *  wall sign per donor with the amount. */
    private static void buildDonationWing(ServerLevel level) {
        BlockState wall = Blocks.f_50735_.m_49966_();
        BlockState base = Blocks.f_50737_.m_49966_();
        BlockState trim = Blocks.f_50706_.m_49966_();
        BlockState lamp = Blocks.f_50386_.m_49966_();

        final int NAME_Y = Y + 3;                 // name row
        final int HEAD_Y = NAME_Y + 1;            // header above the names
        final int WALL_TOP = 70;

        // base strip in front of the wall
        for (int x = -9; x <= 9; x++)
            for (int dz = -2; dz <= 2; dz++)
                level.m_7731_(new BlockPos(x, Y + 1, DONATE_Z + dz), base, 2);
        // the wall with trim rows above and below the signs
        for (int x = -8; x <= 8; x++) {
            for (int y = Y + 1; y <= WALL_TOP; y++)
                level.m_7731_(new BlockPos(x, y, DONATE_Z + 2), wall, 2);
            level.m_7731_(new BlockPos(x, NAME_Y + 2, DONATE_Z + 2), trim, 2);
            level.m_7731_(new BlockPos(x, NAME_Y - 1, DONATE_Z + 2), trim, 2);
        }
        level.m_7731_(new BlockPos(-8, WALL_TOP, DONATE_Z + 2), lamp, 2);
        level.m_7731_(new BlockPos(8,  WALL_TOP, DONATE_Z + 2), lamp, 2);

        Direction N = Direction.NORTH;      // faces the approaching player
        wallSign(level, new BlockPos(0, HEAD_Y, DONATE_Z + 1), N,
                new String[] {"", "§6§lДОНАТЫ", ""});
        // one sign per donor: name, then amount
        String[][] donors = {
                {"",  "§fDonor 01", "§e1 000 ₽"},
                {"",  "§fDonor 02", "§e1 000 ₽"},
                {"",  "§fDonor 03", "§e926 ₽"},
                {"",  "§fDonor 04", "§e792 ₽"},
                {"",  "§fАноним", "§e500 ₽"},
                {"",  "§fDonor 05", "§e500 ₽"},
                {"",  "§fDonor 06", "§e447 ₽"},
                {"",  "§fDonor 07", "§e300 ₽"},
                {"",  "§fDonor 08", "§e300 ₽"},
                {"",  "§fDonor 09", "§e290 ₽"},
                {"",  "§fDonor 10", "§e50 ₽"}
        };
        // With 11 donors, 11 / 2 = 5, so the signs sit at x -5..5. An even count sits one block
        // left of centre: 10 gives -5..4. More than 17 signs would run past the wall at x ±8.
        int startX = -(donors.length / 2);          // centred under the header
        for (int i = 0; i < donors.length; i++) {
            wallSign(level, new BlockPos(startX + i, NAME_Y, DONATE_Z + 1), N, donors[i]);
        }
    }

    /** Places a wall sign facing {@code facing} and writes its text. */
    private static void wallSign(ServerLevel level, BlockPos pos, Direction facing, String[] lines) {
        // Flag 2 sends the change to clients without neighbour updates, and every placement here
        // uses it. The text faces `facing`, and the sign hangs on the block behind it. For NORTH
        // that is the wall one block further south, at z + 1.
        level.m_7731_(pos, Blocks.f_50158_.m_49966_()
                .m_61124_(WallSignBlock.f_58064_, facing), 2);
        writeSign(level, pos, lines);
    }

    private static void sign(ServerLevel level, BlockPos pos, int rotation, String[] lines) {
        // Standing-sign rotation counts in sixteenths of a turn. The helper boards use 0 and the
        // thank-you sign uses 8, half a turn from it.
        level.m_7731_(pos, Blocks.f_50095_.m_49966_()
                .m_61124_(StandingSignBlock.f_56987_, rotation), 2);
        writeSign(level, pos, lines);
    }

    private static void writeSign(ServerLevel level, BlockPos pos, String[] lines) {
        // If no sign entity is found at pos, the text is skipped without error.
        if (level.m_7702_(pos) instanceof SignBlockEntity be) {
            SignText text = be.m_277142_();
            // A sign holds four lines. Extra entries are dropped, and lines not given keep the
            // sign's existing text.
            for (int i = 0; i < lines.length && i < 4; i++) {
                text = text.m_276913_(i, Component.m_237113_(lines[i]));
            }
            // This writes the front face, then marks the block entity changed so it is saved.
            be.m_276956_(text, true);
            be.m_6596_();
        }
    }

    private static KenshiMobBase human(ServerLevel lvl, boolean female, boolean scorch) {
        HumanEntity h = new HumanEntity(KenshiEntities.HUMAN.get(), lvl);
        h.setFemale(female);
        h.setScorch(scorch);
        return h;
    }

    /** The roster `variant` a limbo body was spawned with. 0 if unset. */
    public static int rosterVariantOf(KenshiMobBase mob) {
        // Non-human roster bodies and untagged mobs also read 0 here. Check isRosterNpc first when
        // the value must mean a roster body.
        return mob.getPersistentData().m_128451_(com.alvidor.limbo.RaceLimbo.TAG_ROSTER_VARIANT);
    }

    /** True only for the limbo bodies {@link #ensureBuilt} spawns (tagged via
     *  {@link #TAG_ROSTER_RACE}). World/spawner-born mobs of the same type do NOT carry the tag. */
    public static boolean isRosterNpc(KenshiMobBase mob) {
        return mob.getPersistentData().m_128441_(com.alvidor.limbo.RaceLimbo.TAG_ROSTER_RACE);
    }

    /** The roster race this limbo body was spawned as, or {@code null} for an untagged (world)
     *  mob or an unreadable tag. */
    public static KenshiRace rosterRaceOf(KenshiMobBase mob) {
        try {
            return KenshiRace.valueOf(mob.getPersistentData().m_128461_(com.alvidor.limbo.RaceLimbo.TAG_ROSTER_RACE));
        } catch (Exception e) {
            return null; // absent tag or an unknown race name
        }
    }

    /** Force-loads the chunks around the hall. */
    private static void forceHallChunks(ServerLevel level) {
        int cx0 = -2, cx1 = 1;
        // Chunk columns -2..1 cover x -32..31. In z, CORRIDOR_END_Z is 65, 65 >> 4 = 4, and plus
        // one gives 5, so z runs from -32 to 95. That reaches past the donation wall at z 69 and
        // the demolished box up to z 79.
        int cz0 = -2, cz1 = (CORRIDOR_END_Z >> 4) + 1;
        for (int cx = cx0; cx <= cx1; cx++)
            for (int cz = cz0; cz <= cz1; cz++)
                level.m_8602_(cx, cz, true);
    }

    /** Builds the hall and spawns the bodies once per layout version. Safe to call repeatedly. */
    public static void ensureBuilt(ServerLevel overworld) {
        // The build state lives in the overworld's data, not in the limbo level, which is why
        // callers pass the overworld.
        RaceLimboData data = RaceLimboData.get(overworld);
        // If the limbo dimension is not loaded, the call does nothing and the stored state is left
        // untouched.
        ServerLevel level = overworld.m_7654_().m_129880_(DIMENSION);
        if (level == null) return;
        // This runs on every call, ahead of the version check, so the hall's chunks are forced
        // even when nothing needs building.
        forceHallChunks(level); // before any build/spawn (idempotent)
        // This compares for equality, not order, so any change of LAYOUT_VERSION, up or down,
        // rebuilds an already-built hall.
        if (data.platformBuilt && data.platformVersion == LAYOUT_VERSION) return;
        // A rebuild is skipped while any player is in the limbo. platformVersion keeps its old
        // value, so a later call retries. Roster bodies are found by their race tag, but M3098
        // carries no tag and is matched by class, so every M3098 in the level is removed.
        if (data.platformBuilt) {
            // layout-version bump: only rebuild while nobody is in the limbo, and remove the
            // old bodies first so they don't stack with the new ones
            if (!level.m_6907_().isEmpty()) return;
            for (Entity e : level.m_8583_())
                if (e instanceof KenshiMobBase km && (isRosterNpc(km) || km instanceof M3098Entity))
                    e.m_146870_();
        }

        // This runs before buildHall because both cleared boxes overlap what buildHall lays down.
        // The west box includes x = -9, the kerb column, at z 49..59. The far box, z 66..79,
        // covers most of the donation wing at z 65..69. Swapping the two calls would wipe those
        // parts of the new layout.
        demolishOldDonationWing(level);
        buildHall(level);
        for (RosterSpot spot : roster()) {
            KenshiMobBase mob = spot.spawner().apply(level);
            // feet on the podium, yaw facing the spawn down the rows
            mob.m_7678_(spot.x() + 0.5, Y + 2.0, spot.z() + 0.5, spot.yaw(), 0);
            mob.suspendAi(AiSuspension.Reason.SHOWCASE);
            // The showcase bodies are invulnerable and marked persistent, so they neither die nor
            // despawn.
            mob.m_20331_(true);
            mob.m_21530_();
            // tag the body so it can be recognised as a roster NPC and its race/variant read back
            mob.getPersistentData().m_128359_(TAG_ROSTER_RACE, spot.race().name());
            mob.getPersistentData().m_128405_(TAG_ROSTER_VARIANT, spot.variant());
            // The tags go on before the entity is added, so it is recognisable as a roster body
            // from the moment it enters the level.
            level.m_7967_(mob);
        }

        // M3098 on its dais
        M3098Entity m3098 = new M3098Entity(KenshiEntities.M3098.get(), level);
        // M3098 gets no roster tags, so isRosterNpc is false for it. On a rebuild it is removed by
        // class instead.
        m3098.m_7678_(M3098_POS.m_123341_() + 0.5, Y + 2.0, M3098_POS.m_123343_() + 0.5, 180f, 0);
        m3098.suspendAi(AiSuspension.Reason.SHOWCASE);
        m3098.m_20331_(true);
        m3098.m_21530_();
        level.m_7967_(m3098);

        // This is recorded only after the build and all spawns, then marked dirty so the data is
        // saved.
        data.platformBuilt = true;
        data.platformVersion = LAYOUT_VERSION;
        data.m_77762_();
    }

    /** Teleports a player into the hall and sends the entry message, the intro guide and the rebirth state. */
    public static void teleportIn(ServerPlayer sp) {
        // The hall is built before the move because a layout rebuild only runs while the limbo is
        // empty. Teleporting first would put this player in its way.
        ensureBuilt(sp.m_284548_().m_7654_().m_129783_());
        returnToSpawn(sp);
        sp.m_213846_(Component.m_237115_("alvidor.msg.limbo.enter")
                .m_130940_(ChatFormatting.GRAY));
        OpenIntroGuidePacket.sendTo(sp); // on every entry
        // push the saved rebirth state too
        RebirthSyncPacket.sendTo(sp);
    }

    /** Returns a player to the limbo spawn row. */
    public static void returnToSpawn(ServerPlayer sp) {
        ServerLevel level = sp.f_8924_.m_129880_(DIMENSION);
        if (level == null) return;
        // spread arrivals across the spawn row by UUID so players don't land on the same spot
        int lane = Math.floorMod(sp.m_20148_().hashCode(), 15) - 7; // -7..+7
        // floorMod keeps the remainder at 0..14 even for a negative hash. For example, -1 gives
        // 14, which makes the lane +7. Arrival x then runs from -6.5 to 7.5, inside the kerbs at
        // ±9. The same UUID always lands in the same lane, and two players can still share one.
        // Yaw 0 faces +z, down the rows.
        sp.m_8999_(level, PLAYER_SPAWN.m_123341_() + 0.5 + lane, PLAYER_SPAWN.m_123342_(), PLAYER_SPAWN.m_123343_() + 0.5,
                0f, 0f);
        sp.m_20256_(Vec3.f_82478_); // no inherited momentum
        sp.f_19789_ = 0f;                        // no fall damage carried over
    }

    public static boolean isIn(ServerPlayer sp) {
        return sp.m_9236_().m_46472_().equals(DIMENSION);
    }
}
