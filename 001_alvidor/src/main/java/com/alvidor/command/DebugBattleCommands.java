package com.alvidor.command;

import com.alvidor.entity.CavalryEntity;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.HiveEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiNames;
import com.alvidor.entity.MadnessEntity;
import com.alvidor.entity.SkeletonKenshiEntity;
import com.alvidor.entity.SkeletonMk2Entity;
import com.alvidor.entity.ai.goal.crazy.BlockThrowGoal;
import com.alvidor.entity.ai.goal.crazy.CriticalArmThrowGoal;
import com.alvidor.entity.ai.goal.crazy.FinisherGoal;
import com.alvidor.entity.ai.goal.crazy.SelfHeadThrowGoal;
import com.alvidor.entity.ai.goal.crazy.ThrowAllyGoal;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.SquadSyncHelper;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The {@code debug} battle-simulation subcommands: the big arenas (royale / masswar /
 * axewar), the test fields (madness / stand / anim / mixed / swarm / hunt / base / battle),
 * and the {@code clear} that wipes them. The flight subcommands come from
 * {@link DebugFlightCommands}.
 */
final class DebugBattleCommands {

    private DebugBattleCommands() {}

    /**
     * The argument bounds here are the only limits the command methods get. Masswar takes 1..2000
     * per side, while axewar members have no upper bound.
     */
    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        debug
            // ── Madness stress test ──────────────────────────────────────────────────
            .then(Commands.m_82127_("madness")
                .executes(ctx -> cmdMadness(ctx, 5))
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 60))
                    .executes(ctx -> cmdMadness(ctx, IntegerArgumentType.getInteger(ctx, "count")))))

            // ── Basic test battle: 7 SK vs 7 Hive, reinforcements after 20 s ────────
            .then(Commands.m_82127_("battle")
                .executes(DebugBattleCommands::cmdTestBattle))

            // ── Crazy Axewar: multi-team melee on sight, outsiders included ─────────
            .then(Commands.m_82127_("axewar")
                .executes(DebugBattleCommands::cmdTestAxewar)
                .then(Commands.m_82129_("teams", IntegerArgumentType.integer(2, 8))
                    .then(Commands.m_82129_("members", IntegerArgumentType.integer(1))
                        .executes(ctx -> cmdTestAxewar(ctx,
                            IntegerArgumentType.getInteger(ctx, "teams"),
                            IntegerArgumentType.getInteger(ctx, "members"))))))

            // ── Massive 2-side war ───────────────────────────────────────────────────
            .then(Commands.m_82127_("masswar")
                .executes(ctx -> cmdMasswarSides(ctx, 100))
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 2000))
                    .executes(ctx -> cmdMasswarSides(ctx, IntegerArgumentType.getInteger(ctx, "count")))
                    // typeA/typeB: pick the exact mob type of each side (e.g. shek_female vs sk)
                    .then(Commands.m_82129_("typeA", StringArgumentType.word())
                        .suggests(MobTypes.SUGGESTIONS)
                        .then(Commands.m_82129_("typeB", StringArgumentType.word())
                            .suggests(MobTypes.SUGGESTIONS)
                            .executes(ctx -> cmdMasswar(ctx,
                                IntegerArgumentType.getInteger(ctx, "count"),
                                StringArgumentType.getString(ctx, "typeA"),
                                StringArgumentType.getString(ctx, "typeB")))))))
            // ── Dev: air war ─────────────────────────────────────────────────────────
            .then(DebugFlightCommands.airWar())
            // ── Dev: air killers ─────────────────────────────────────────────────────
            .then(DebugFlightCommands.airKillers())

            // ── Chaos royale: every mob race free-for-all on one map ────────────────
            .then(Commands.m_82127_("royale")
                .executes(ctx -> cmdRoyale(ctx, 8))
                .then(Commands.m_82129_("members", IntegerArgumentType.integer(1, 50))
                    .executes(ctx -> cmdRoyale(ctx,
                        IntegerArgumentType.getInteger(ctx, "members")))))

            // ── Mixed teams: two teams of SK + Hive ──────────────────────────────────
            .then(Commands.m_82127_("mixed")
                .executes(DebugBattleCommands::cmdTestMixed))

            // ── Armour viewer: 3 mob types (SK / SMK / Hive) × 15 column configurations
            // All NoAI (LivingEntity.m_21557_(true)) — mobs stand still for visual inspection.
            .then(Commands.m_82127_("stand")
                .executes(DebugBattleCommands::cmdTestStand))

            // ── Swarm test: 5 mobs chase/attack 1 player ─────────────────────────────
            .then(Commands.m_82127_("swarm")
                .executes(DebugBattleCommands::cmdTestSwarm))

            // ── Obstacle course: player moved to the end, 5 mobs chase through it ────
            .then(Commands.m_82127_("hunt")
                .executes(DebugBattleCommands::cmdTestHunt))

            // ── Siege base: walled stone-brick courtyard with a garrison ─────────────
            // Cavalry at the gate, crossbowmen on the wall ledges, swordsmen inside,
            // all on one team. 10 mobs by default.
            .then(Commands.m_82127_("base")
                .executes(DebugBattleCommands::cmdTestBase)
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(5, 50))
                    .executes(ctx -> cmdTestBase(ctx, IntegerArgumentType.getInteger(ctx, "count")))))

            // ── Attack animation test: one NoAI mob at your position ─────────────────
            // Mob is tagged "anim_test" — use /kill @e[tag=anim_test] to remove.
            .then(Commands.m_82127_("anim")
                .executes(DebugBattleCommands::cmdTestAnim))

            // ── Clear all mobs and squads ────────────────────────────────────────────
            .then(Commands.m_82127_("clear")
                .executes(DebugBattleCommands::cmdClear));
    }

    // ── /kenshi debug stand ─────────────────────────────────────────────────────

    // Armour × stance columns.  null armour = naked.
    private static final String[] STAND_ARMOR  = {null,    "iron","iron","iron","iron","iron","iron","iron","iron","iron",
                                                  "leather","chainmail","gold","diamond","netherite"};
    // Stance indices: 0=naked, 1=sword back, 2=axe back, 3=bow back,
    //   4=sword draw, 5=axe draw, 6=bow draw, 7=sword + shield blocking, 8=shield back, 9=shield draw
    private static final int[]  STAND_STANCE   = {0, 1, 2, 3, 4, 5, 6, 8, 9,
                                                  7, 7, 7, 7, 7, 7};
    /**
     * Entry i names column i. The order follows the columns, not stance numbers: column 7 is
     * stance 8, column 8 is stance 9, column 9 is stance 7.
     */
    private static final String[] STAND_LABEL  = {
        "naked",          "sword back",    "axe back",      "bow back",
        "sword draw",     "axe draw",      "bow draw",      "shield back",
        "shield draw",    "iron block",    "leather",       "chainmail",
        "gold",           "diamond",       "netherite"
    };

    // ── /kenshi debug base [count] — siege fortress scenario ──────────────────

    /** Base defaults to 10 mobs. */
    private static int cmdTestBase(CommandContext<CommandSourceStack> ctx) {
        // Default count 10: 2 cavalry, 2 crossbowmen and 6 swordsmen when every create succeeds.
        return cmdTestBase(ctx, 10);
    }

    /**
     * Kept apart from the other ids used in this class (1, 2, 99, 201..208, 211 up, 301/302), so
     * the team-id comparisons in the target predicates never match across scenarios.
     */
    private static final int BASE_TEAM = 97; // team id shared by the whole garrison

    /**
     * Builds a walled courtyard in front of the player (gate opening in the near wall) and
     * garrisons it with {@code count} mobs on one team: cavalry at the gate, crossbowmen on
     * the wall ledges and swordsmen in the courtyard. Sets noon and clear weather.
     */
    private static int cmdTestBase(CommandContext<CommandSourceStack> ctx, int count) {
        CommandSourceStack src = ctx.getSource();
        // Only a player will do, because the whole layout hangs off the player's block position
        // and facing.
        ServerPlayer player = src.m_230896_();
        if (player == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Players only."));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        BlockPos origin = player.m_20183_();
        Direction fwd = player.m_6350_();
        // The clockwise neighbour of the facing is the player's right-hand side, so every positive
        // r in the layouts goes to the player's right.
        Direction rgt = fwd.m_122427_();

        // Cinematic conditions for this scene.
        level.m_8615_(6000L);                 // noon
        level.m_8606_(1000000, 0, false, false); // clear forever, no rain, no thunder

        // The site is cleared and floored before any mob is placed, so mobs stand on the new floor
        // rather than in whatever terrain was there.
        buildBase(level, origin, fwd, rgt);
        int[] spawned = spawnBaseMobs(level, origin, fwd, rgt, count);
        int sc = spawned[0], ac = spawned[1], mc = spawned[2];

        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r Base built (" + count + " mobs): §e"
            + sc + " cavalry§r, §b" + ac + " crossbowmen§r, §a" + mc + " swordsmen§r."), false);
        return 1;
    }

    // Layout in (front f, right r, up u) offsets from the player: site cleared over f 4..22,
    // walls on f=8 (gate gap r=-1..1, u<2), f=20 and r=±7, ledges along r=±6 at u=2,
    // crenellations on every other block at u=3.
    private static void buildBase(ServerLevel level, BlockPos origin, Direction fwd, Direction rgt) {
        // Clears a 19 × 17 × 7 box (f 4..22, r -8..8, u -1..5), including the u=-1 floor layer
        // that the next two loops refill.
        for (int f = 4; f <= 22; f++) {
            for (int r = -8; r <= 8; r++) {
                for (int u = -1; u <= 5; u++) {
                    baseSet(level, origin, fwd, rgt, f, r, u, Blocks.f_50016_.m_49966_());
                }
            }
        }
        // Approach floor in front of the gate, the full 17 wide. It sits at u=-1, so its top is
        // level with the origin's feet.
        for (int f = 4; f <= 8; f++) {
            for (int r = -8; r <= 8; r++) {
                baseSet(level, origin, fwd, rgt, f, r, -1, Blocks.f_50546_.m_49966_());
            }
        }
        // The courtyard floor is 13 wide (r -6..6), with a stone layer under it.
        for (int f = 9; f <= 20; f++) {
            for (int r = -6; r <= 6; r++) {
                baseSet(level, origin, fwd, rgt, f, r, -1, Blocks.f_50546_.m_49966_());
                baseSet(level, origin, fwd, rgt, f, r, -2, Blocks.f_50069_.m_49966_());
            }
        }
        for (int u = 0; u <= 2; u++) {
            for (int r = -7; r <= 7; r++) {
                // Skips r -1..1 only for u 0 and 1. This leaves a gate 3 wide and 2 high, with the
                // u=2 course bridging over it.
                if (u >= 2 || r < -1 || r > 1) {
                    baseSet(level, origin, fwd, rgt, 8, r, u, Blocks.f_50222_.m_49966_());
                }
            }
            for (int r = -7; r <= 7; r++) {
                baseSet(level, origin, fwd, rgt, 20, r, u, Blocks.f_50222_.m_49966_());
            }
            // Side walls run f 9..19 at r=±7. The corner columns at f 8 and 20 come from the front
            // and back walls.
            for (int f = 9; f <= 19; f++) {
                baseSet(level, origin, fwd, rgt, f, -7, u, Blocks.f_50222_.m_49966_());
                baseSet(level, origin, fwd, rgt, f, 7, u, Blocks.f_50222_.m_49966_());
            }
        }
        // Ledges sit one block inside each side wall, at the wall's top course.
        for (int f = 11; f <= 18; f++) {
            baseSet(level, origin, fwd, rgt, f, -6, 2, Blocks.f_50411_.m_49966_());
            baseSet(level, origin, fwd, rgt, f, 6, 2, Blocks.f_50411_.m_49966_());
        }
        // Starting at -7 in steps of 2 puts merlons on r = -7, -5, …, 7: 8 per wall, including
        // both corners.
        for (int r = -7; r <= 7; r += 2) {
            baseSet(level, origin, fwd, rgt, 8, r, 3, Blocks.f_50222_.m_49966_());
            baseSet(level, origin, fwd, rgt, 20, r, 3, Blocks.f_50222_.m_49966_());
        }
        // Side merlons at f 9, 11, …, 19. The corners at f 8 and 20 are already capped by the loop
        // above.
        for (int f = 9; f <= 19; f += 2) {
            baseSet(level, origin, fwd, rgt, f, -7, 3, Blocks.f_50222_.m_49966_());
            baseSet(level, origin, fwd, rgt, f, 7, 3, Blocks.f_50222_.m_49966_());
        }
    }

    // Returns {cavalry, archers, swordsmen} actually spawned.
    private static int[] spawnBaseMobs(ServerLevel level, BlockPos origin, Direction fwd, Direction rgt, int count) {
        Random rng = new Random();
        int sc = 0, ac = 0, mc = 0;
        int remaining = count;
        // Turned 180° from the player's facing, so riders placed at f=5 look back out of the gate
        // toward the origin.
        float gateYaw = fwd.m_122424_().m_122435_(); // facing back toward the origin

        // 1 cavalry on each side of the gate, mounted, facing out.
        for (int r : new int[]{-3, 3} /* gate is r = -1..1 */ ) {
            // The command enforces count ≥ 5, so both riders always have budget. This guard only
            // stops remaining from going negative for smaller counts.
            if (remaining <= 0) break;
            CavalryEntity cav = KenshiEntities.CAVALRY.get().m_20615_(level);
            // A rider that fails to create costs nothing from remaining, so its share flows on to
            // archers and swordsmen.
            if (cav == null) continue;
            BlockPos bp = baseAt(origin, fwd, rgt, 5, r, 0); // in front of the gate wall
            // Y is taken from the origin. Since bp was built with u=0, it is the same height as
            // bp.
            cav.m_7678_(bp.m_123341_() + 0.5, origin.m_123342_(), bp.m_123343_() + 0.5, gateYaw, 0.0F);
            cav.setTeamId(BASE_TEAM);
            cav.m_6593_(Component.m_237113_("§e" + KenshiNames.randomSk(rng)));
            cav.m_20340_(true);
            cav.m_21530_();
            cav.equipCavalry();
            cav.mountHorse(level);
            level.m_7967_(cav);
            sc++; remaining--;
        }

        // A third of what is left after the cavalry goes to the wall, capped by the 8 ledge slots.
        // Count 10 leaves 8, so 8/3 = 2 archers and 6 swordsmen. Count 50 leaves 48, capped to 8
        // archers with 40 swordsmen. The minimum count of 5 leaves 3, giving 1 archer and 2
        // swordsmen.
        int wantedArchers = Math.min(ARCHER_SLOTS.length, Math.max(0, remaining / 3));
        // Archers on the side wall ledges, facing into the courtyard.
        float leftYaw  = rgt.m_122435_(); // left wall faces right
        float rightYaw = rgt.m_122424_().m_122435_(); // right wall faces left
        for (int i = 0; i < wantedArchers && remaining > 0; i++) {
            int f = ARCHER_SLOTS[i][0], r = ARCHER_SLOTS[i][1];
            SkeletonMk2Entity archer = KenshiEntities.SKELETON_MK2.get().m_20615_(level);
            // A failed create skips this ledge slot without spending budget. The loop still stops
            // after wantedArchers slot indices, so each missing archer becomes an extra swordsman.
            if (archer == null) continue;
            BlockPos bp = baseAt(origin, fwd, rgt, f, r, 3); // on the wall ledge
            // Archers stand at u=3, on top of the u=2 ledge blocks. Negative r is the left wall,
            // so those archers take the yaw facing right, into the courtyard.
            archer.m_7678_(bp.m_123341_() + 0.5, bp.m_123342_(), bp.m_123343_() + 0.5,
                    r < 0 ? leftYaw : rightYaw, 0.0F);
            archer.setTeamId(BASE_TEAM);
            archer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_)); // crossbow
            archer.m_8061_(EquipmentSlot.CHEST,    new ItemStack(Items.f_42465_)); // chestplate
            archer.m_8061_(EquipmentSlot.LEGS,     new ItemStack(Items.f_42466_)); // leggings
            // The archers never drop their gear.
            for (EquipmentSlot s : EquipmentSlot.values()) archer.m_21409_(s, 0.0F);
            archer.m_6593_(Component.m_237113_("§b" + KenshiNames.randomSk(rng)));
            archer.m_20340_(true);
            archer.m_21530_();
            level.m_7967_(archer);
            ac++; remaining--;
        }

        // Remaining fighters hold the courtyard, facing the gate; repeats of a slot get jitter.
        float inwardYaw = fwd.m_122424_().m_122435_();
        for (int i = 0; i < remaining; i++) {
            int[] slot = MELEE_BASE[i % MELEE_BASE.length];
            int f = slot[0], r = slot[1];
            // Integer division gives the pass over the slot table. The first 35 swordsmen get 0
            // and stand exactly on their slot. The next 35 get up to ±0.6 blocks on each axis, and
            // a third pass would get up to ±1.2. With count 50 there are 40 swordsmen, so only
            // slots 0..4 are used twice.
            double jX = (i / MELEE_BASE.length) * (rng.nextDouble() * 1.2 - 0.6);
            double jZ = (i / MELEE_BASE.length) * (rng.nextDouble() * 1.2 - 0.6);
            SkeletonKenshiEntity sk = KenshiEntities.SKELETON_KENSHI.get().m_20615_(level);
            // A failed swordsman is not retried, so the returned swordsman count can fall below
            // remaining.
            if (sk == null) continue;
            BlockPos bp = baseAt(origin, fwd, rgt, f, r, 0); // courtyard spot
            sk.m_7678_(bp.m_123341_() + 0.5 + jX, origin.m_123342_(), bp.m_123343_() + 0.5 + jZ, inwardYaw, 0.0F);
            sk.setTeamId(BASE_TEAM);
            KenshiCommand.equipWarrior(sk, rng);
            sk.m_6593_(Component.m_237113_("§a" + KenshiNames.randomSk(rng)));
            sk.m_20340_(true);
            sk.m_21530_();
            level.m_7967_(sk);
            mc++;
        }

        return new int[]{sc, ac, mc};
    }

    /** Archer slots {front, right} along the side wall ledges. */
    private static final int[][] ARCHER_SLOTS = {
        {12, -6}, {16, -6}, {12, 6}, {16, 6},
        {14, -6}, {14, 6},
        {18, -6}, {18, 6},
    };
    /** Swordsman slots {front, right} in the courtyard. */
    private static final int[][] MELEE_BASE = {
        {13, -3}, {13, 3},
        {17, -3}, {17, 3},
        {11, -2}, {11, 2}, {15, -2}, {15, 2}, {13, 0}, {17, 0},
        {19, -3}, {19, 3}, {11, -4}, {11, 4}, {15, -4}, {15, 4}, {13, -5}, {13, 5}, {17, -5}, {17, 5},
        {10, 0}, {12, -1}, {12, 1}, {16, -1}, {16, 1}, {14, -3}, {14, 3}, {18, -2}, {18, 2}, {18, 0}, {19, -1}, {19, 1}, {19, 0}, {19, -2}, {19, 2},
    };

    /**
     * Turns (front, right, up) offsets into a world position using the x/z unit steps of the two
     * horizontal directions. Facing south, fwd steps (0, +1) and rgt, its clockwise neighbour
     * west, steps (-1, 0), so f=5, r=3 lands at x-3, z+5.
     */
    private static BlockPos baseAt(BlockPos origin, Direction fwd, Direction rgt, int f, int r, int u) {
        return origin.m_7918_(
            fwd.m_122429_() * f + rgt.m_122429_() * r, u,
            fwd.m_122431_() * f + rgt.m_122431_() * r);
    }

    private static void baseSet(ServerLevel level, BlockPos origin, Direction fwd, Direction rgt,
                                int f, int r, int u, BlockState state) {
        // Flag 3 updates neighbours and sends each change to clients.
        level.m_7731_(baseAt(origin, fwd, rgt, f, r, u), state, 3);
    }

    // ── Axewar: multi-team free-for-all with the crazy melee pack ───────────────

    private static final int AXEWAR_BASE_TEAM = 200;

    private static final String[] TEAM_COLORS = {"§a","§c","§b","§d","§e","§6","§9","§5"};

    private static int cmdTestAxewar(CommandContext<CommandSourceStack> ctx) {
        // Defaults to 2 teams of 10, each a single row of 10 on the ring.
        return cmdTestAxewar(ctx, 2, 10);
    }

    /**
     * Free-for-all: teams ringed around the source, each with its own team id, every member
     * with an axe and the crazy goal pack, attacking any KenshiMobBase not on its own team.
     */
    private static int cmdTestAxewar(CommandContext<CommandSourceStack> ctx,
                                     int numTeams, int membersPerTeam) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();

        level.m_8615_(6000L);
        level.m_8606_(1000000, 0, false, false);
        // Setting the cramming rule to 0 stops packed bodies from taking cramming damage.
        level.m_7654_().m_129900_().m_46170_(GameRules.f_46149_)
                .m_151489_(0, level.m_7654_());

        // Arrange teams in a ring around the command source.
        int cols = Math.min(membersPerTeam, 10);
        int rows = (membersPerTeam + cols - 1) / cols;
        double radius = 15.0;

        for (int t = 0; t < numTeams; t++) {
            // Ids run 201..208 for the at most 8 teams the argument allows.
            int teamId = AXEWAR_BASE_TEAM + t + 1;
            // The teams argument caps at 8, so every axewar team gets its own colour.
            String color = TEAM_COLORS[t % TEAM_COLORS.length];

            // Teams are spaced evenly on a 15-block circle; 4 teams sit at 0°, 90°, 180° and 270°.
            double angle  = (Math.PI * 2.0) * t / numTeams;
            double cx = pos.f_82479_ + Math.cos(angle) * radius;
            double cz = pos.f_82481_ + Math.sin(angle) * radius;
            float yaw = (float) Math.toDegrees(angle + Math.PI);

            for (int m = 0; m < membersPerTeam; m++) {
                int col = m % cols;
                int row = m / cols;
                double perp = angle + Math.PI / 2.0;
                // Centres each row on the team's ring point. With 10 columns the lateral offsets
                // run -9.9 to +9.9 in 2.2-block steps.
                double lateralOff = (col - (cols - 1) * 0.5) * 2.2;
                // Each further row steps 2.2 blocks outward along the ring radius, away from the
                // source.
                double depthOff   = row * 2.2;
                double mx = cx + Math.cos(perp) * lateralOff + Math.cos(angle) * depthOff;
                double mz = cz + Math.sin(perp) * lateralOff + Math.sin(angle) * depthOff;

                // Races rotate sk, smk, hive by team index, so teams 0 and 3 are both sk.
                KenshiMobBase mob = createAxewarMob(level, t % 3, mx, pos.f_82480_, mz, yaw);
                if (mob == null) continue;

                mob.m_6593_(Component.m_237113_(color + KenshiNames.randomSk(rng)));
                mob.m_20340_(true);
                mob.m_21530_();
                mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_));
                mob.setTeamId(teamId);
                // The follow range is only set when the type has the attribute. Two teams opposite
                // each other on the 15-block ring start 30 blocks apart, inside 32.
                if (mob.m_21051_(Attributes.f_22277_) != null)
                    mob.m_21051_(Attributes.f_22277_).m_22100_(32.0);

                addCrazyGoals(mob);

                // Greedy free-for-all: target ANY KenshiMobBase not on our team.
                final int myTeamId = teamId;
                // Priority 0 is the most urgent target slot. The arguments are a 10-tick random
                // search interval, must see the target, need not reach it. Mobs of team 0 and
                // bystanders also pass the predicate.
                mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(
                    mob, KenshiMobBase.class, 10, true, false,
                    e -> e instanceof KenshiMobBase km && km.getTeamId() != myTeamId));

                level.m_7967_(mob);
            }
        }

        final String msg = "§6[AlviDor]§r §dCRAZY AXEWAR§r — §e" + numTeams
            + "§r team(s) of §b" + membersPerTeam + "§r fighters";
        src.m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    private static KenshiMobBase createAxewarMob(ServerLevel level, int typeIndex,
                                                  double x, double y, double z, float yaw) {
        // 0 and any value other than 1 or 2 fall to sk; the caller passes t % 3.
        String key = switch (typeIndex) {
            case 1  -> "smk";
            case 2  -> "hive";
            default -> "sk";
        };
        KenshiMobBase mob = MobTypes.create(level, key);
        if (mob != null) mob.m_7678_(x, y, z, yaw, 0.0F);
        return mob;
    }

    private static <T extends KenshiMobBase> void addCrazyGoals(T mob) {
        // Replacing a running goal needs a strictly lower priority number. So where they compete
        // for the same controls, none of the four priority-2 throws cuts into another, and the
        // finisher at 3 ranks after them.
        mob.f_21345_.m_25352_(2, new SelfHeadThrowGoal<>(mob));
        mob.f_21345_.m_25352_(2, new CriticalArmThrowGoal<>(mob));
        mob.f_21345_.m_25352_(2, new ThrowAllyGoal<>(mob));
        mob.f_21345_.m_25352_(2, new BlockThrowGoal<>(mob));
        mob.f_21345_.m_25352_(3, new FinisherGoal<>(mob));
    }

    // ── /kenshi debug madness [count] — Madness stress test ────────────────────

    /**
     * Spawns {@code count} Madness mobs at random points 4–12 blocks around the command source.
     */
    private static int cmdMadness(CommandContext<CommandSourceStack> ctx, int count) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();
        int spawned = 0;

        for (int i = 0; i < count; i++) {
            MadnessEntity mob = KenshiEntities.MADNESS.get().m_20615_(level);
            // Stops at the first failed create; the reported count is what actually spawned.
            if (mob == null) break;
            double ang = rng.nextDouble() * Math.PI * 2;
            // The 4..12 radius keeps every mob at least 4 blocks from the source.
            double rad = 4.0 + rng.nextDouble() * 8.0;
            mob.m_7678_(
                pos.f_82479_ + Math.cos(ang) * rad,
                pos.f_82480_,
                pos.f_82481_ + Math.sin(ang) * rad,
                rng.nextFloat() * 360f,
                0f
            );
            // Runs the spawn finalisation as a command spawn, with the difficulty at the mob's new
            // position, before it enters the level.
            mob.m_6518_(level, level.m_6436_(mob.m_20183_()), MobSpawnType.COMMAND, null, null);
            level.m_7967_(mob);
            spawned++;
        }

        int n = spawned;
        src.m_288197_(() -> Component.m_237113_(
            "§6[AlviDor]§r §4Безумие§r — §e" + n + "§r шт. Бьют всех, включая друг друга."), false);
        return 1;
    }

    private static final String[] SIDE_HUMANS    = {"human", "cannibal", "fishman", "cannibal_skinny"};
    private static final String[] SIDE_HUMANOIDS = {"shek_male", "shek_female", "hive",
            "hive_warrior", "hive_prince", "southern_hive", "southern_hive_warrior",
            "southern_hive_prince", "deadhive", "deadhive_warrior", "deadhive_prince",
            "sk", "smk", "p4", "screamer", "soldier"};
    private static final int ROYALE_BASE_TEAM = 210;

    // ── /kenshi debug masswar [count] — two sides, whole faction lists ──────────

    /**
     * Two armies of {@code count} bodies each (default 100, max 2000): one drawn at random
     * from {@link #SIDE_HUMANS}, the other from {@link #SIDE_HUMANOIDS}. Every body takes the
     * next weapon from {@link KenshiArsenal} by its index as it spawns.
     */
    private static int cmdMasswarSides(CommandContext<CommandSourceStack> ctx, int count) {
        CommandSourceStack src = ctx.getSource();
        // Checked before prepareArena, so a refused call leaves time, weather and game rules as
        // they were.
        if (KenshiArsenal.isEmpty()) {
            src.m_81352_(Component.m_237113_(
                "§c[AlviDor]§r В моде нет ни одного своего оружия ближнего боя."));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();
        prepareArena(level);

        // Makes a roughly square block per side. 100 gives 10 columns × 10 rows. 2000 gives 45
        // columns and 45 rows (the last holding 20), about 97 blocks wide and deep.
        int cols = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
        // Side A (team 301) starts 20 blocks toward -Z and steps each row further -Z. Side B (302)
        // mirrors it on +Z, so the front ranks open 40 blocks apart. Each side names the other as
        // its enemy; yaw 0 faces +Z and 180 faces -Z.
        int a = spawnMixedArmy(level, pos, rng, SIDE_HUMANS,    count, cols, -20.0, -2.2, 301, 302, "§a", 0f).size();
        int b = spawnMixedArmy(level, pos, rng, SIDE_HUMANOIDS, count, cols,  20.0,  2.2, 302, 301, "§c", 180f).size();

        final int fa = a, fb = b;
        final int kinds = KenshiArsenal.melee().size();
        src.m_288197_(() -> Component.m_237113_(String.format(
            "§6[AlviDor]§r §aMasswar§r — §e%d§r §aЛюди§r vs §e%d§r §cГуманоиды§r"
                + "  (оружие: %d видов, наше, по кругу)", fa, fb, kinds)), false);
        return 1;
    }

    /** Common arena prep: noon, clear weather forever, entity cramming off. */
    static void prepareArena(ServerLevel level) {
        level.m_8615_(6000L);
        level.m_8606_(1000000, 0, false, false);
        level.m_7654_().m_129900_().m_46170_(GameRules.f_46149_)
             .m_151489_(0, level.m_7654_());
    }

    /** The two faction tables. */
    static String[] sideHumans() { return SIDE_HUMANS; }
    static String[] sideHumanoids() { return SIDE_HUMANOIDS; }

    /**
     * Grid of mixed-roster mobs: each body picks its race at random from {@code pool},
     * targets team {@code enemyId} and takes the {@link KenshiArsenal} weapon for its index.
     */
    static List<KenshiMobBase> spawnMixedArmy(ServerLevel level, Vec3 center, Random rng,
                                      String[] pool, int count, int cols, double zStart, double rowStep,
                                      int teamId, int enemyId, String nameColor, float yaw) {
        List<KenshiMobBase> spawned = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int col = i % cols;
            int row = i / cols;
            double x = center.f_82479_ + (col - (cols - 1) * 0.5) * 2.2;
            double z = center.f_82481_ + zStart + row * rowStep;
            // The race is rolled per body, so an army's mix changes from run to run.
            KenshiMobBase mob = MobTypes.create(level, pool[rng.nextInt(pool.length)]);
            // A failed create leaves a hole in the grid. The weapon still follows i, not the
            // number spawned.
            if (mob == null) continue;
            mob.m_7678_(x, center.f_82480_, z, yaw, 0f);
            mob.m_21530_();
            mob.setTeamId(teamId);
            if (mob.m_21051_(Attributes.f_22277_) != null)
                mob.m_21051_(Attributes.f_22277_).m_22100_(32.0);
            final int eid = enemyId;
            // Only team enemyId matches, so an army ignores every other mob, third parties
            // included.
            mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(
                    mob, KenshiMobBase.class, 10, true, false,
                    e -> e instanceof KenshiMobBase km && km.getTeamId() == eid));
            // The weapon is chosen by grid index, so neighbours in a row carry different weapons.
            ItemStack weapon = KenshiArsenal.byIndex(i);
            mob.m_8061_(EquipmentSlot.MAINHAND, weapon);
            // Empties the offhand so the arsenal weapon is the only item held.
            mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            mob.m_6593_(Component.m_237113_(nameColor + MobTypes.nameFor(mob, rng) + " §8"
                    + weapon.m_41786_().getString()));
            mob.m_20340_(true);
            level.m_7967_(mob);
            // Mounting is done only after the rider has been added to the level.
            MobTypes.mountIfCavalry(mob, level);
            spawned.add(mob);
        }
        return spawned;
    }

    /**
     * {@code /kenshi debug masswar <count> <typeA> <typeB>} — two opposing armies on one row
     * (team A on the -Z side facing +Z, team B on the +Z side facing -Z), each all of one
     * {@link MobTypes} type.
     */
    private static int cmdMasswar(CommandContext<CommandSourceStack> ctx, int count,
                                  String rawA, String rawB) {
        CommandSourceStack src = ctx.getSource();
        // Lowercased before validation and lookup, so "SK" and "sk" both match.
        String typeA = rawA.toLowerCase();
        String typeB = rawB.toLowerCase();
        // Both types are validated before prepareArena, so a mistyped type changes nothing in the
        // world.
        if (!MobTypes.isValid(typeA) || !MobTypes.isValid(typeB)) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Unknown type. Available: "
                    + MobTypes.keyList()));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();
        prepareArena(level);

        int cols = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
        int spawnedA = spawnMassArmy(level, pos, rng, typeA, count, cols, -20.0, -2.2, 301, 302, "§a", 0f);
        int spawnedB = spawnMassArmy(level, pos, rng, typeB, count, cols,  20.0,  2.2, 302, 301, "§c", 180f);

        final int fa = spawnedA, fb = spawnedB;
        final String ta = typeA, tb = typeB;
        src.m_288197_(() -> Component.m_237113_(String.format(
            "§6[AlviDor]§r §aMasswar§r — §e%d§r §a%s§r vs §e%d§r §c%s§r"
                + "  (cramming OFF, FOLLOW_RANGE=32)", fa, ta, fb, tb)), false);
        return 1;
    }

    private static int spawnMassArmy(ServerLevel level, Vec3 center, Random rng, String type,
                                     int count, int cols, double zStart, double rowStep,
                                     int teamId, int enemyId, String nameColor, float yaw) {
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            int col = i % cols;
            int row = i / cols;
            double x = center.f_82479_ + (col - (cols - 1) * 0.5) * 2.2;
            double z = center.f_82481_ + zStart + row * rowStep;
            KenshiMobBase mob = MobTypes.create(level, type);
            // Every pass asks for the same type, so the first failed create ends this army instead
            // of leaving holes.
            if (mob == null) break;
            mob.m_7678_(x, center.f_82480_, z, yaw, 0f);
            MobTypes.name(mob, rng, nameColor);
            mob.m_21530_();
            mob.setTeamId(teamId);
            if (mob.m_21051_(Attributes.f_22277_) != null)
                mob.m_21051_(Attributes.f_22277_).m_22100_(32.0);
            final int eid = enemyId;
            mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(
                    mob, KenshiMobBase.class, 10, true, false,
                    e -> e instanceof KenshiMobBase km && km.getTeamId() == eid));
            MobTypes.equip(mob, rng);
            level.m_7967_(mob);
            MobTypes.mountIfCavalry(mob, level);
            spawned++;
        }
        return spawned;
    }

    /**
     * {@code /kenshi debug royale [members]} — one team per {@link MobTypes} race, ringed
     * around the command source and sent at each other free-for-all: any KenshiMobBase
     * not on your team is your enemy.
     */
    private static int cmdRoyale(CommandContext<CommandSourceStack> ctx, int membersPerTeam) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();

        level.m_8615_(6000L);
        level.m_8606_(1000000, 0, false, false);
        level.m_7654_().m_129900_().m_46170_(GameRules.f_46149_)
             .m_151489_(0, level.m_7654_());

        // One team per mob race; colours cycle so names stay distinguishable.
        List<String> roster = new ArrayList<>(MobTypes.SPECS.keySet());
        int numTeams = roster.size();
        int cols = Math.min(membersPerTeam, 10);
        // The radius grows 3 blocks per team beyond six. Six or fewer races stay at 18 blocks; 20
        // races give 60.
        double radius = Math.max(18.0, numTeams * 3.0); // keep adjacent teams well apart

        for (int t = 0; t < numTeams; t++) {
            String race = roster.get(t);
            // Ids start at 211, above axewar's 201..208, so the two scenarios never share a team
            // id.
            int teamId = ROYALE_BASE_TEAM + t + 1;
            // Colours repeat every 8 teams, so with more than 8 races two teams share a colour.
            // Their ids still keep them apart.
            String color = TEAM_COLORS[t % TEAM_COLORS.length];

            double angle = (Math.PI * 2.0) * t / numTeams;
            double cx = pos.f_82479_ + Math.cos(angle) * radius;
            double cz = pos.f_82481_ + Math.sin(angle) * radius;
            float yaw = (float) Math.toDegrees(angle + Math.PI);

            for (int m = 0; m < membersPerTeam; m++) {
                int col = m % cols;
                int row = m / cols;
                double perp = angle + Math.PI / 2.0;
                double lateral = (col - (cols - 1) * 0.5) * 2.2;
                double depth = row * 2.2;
                double mx = cx + Math.cos(perp) * lateral + Math.cos(angle) * depth;
                double mz = cz + Math.sin(perp) * lateral + Math.sin(angle) * depth;

                KenshiMobBase mob = MobTypes.create(level, race);
                // A failed create ends only this team's spawning. The next race still gets its
                // place on the ring.
                if (mob == null) break;
                mob.m_7678_(mx, pos.f_82480_, mz, yaw, 0f);
                MobTypes.name(mob, rng, color);
                mob.m_21530_();
                mob.setTeamId(teamId);
                MobTypes.equip(mob, rng);
                if (mob.m_21051_(Attributes.f_22277_) != null)
                    mob.m_21051_(Attributes.f_22277_).m_22100_(32.0);
                final int myTeam = teamId;
                // Any other id counts as an enemy: neutral 0 and mobs left from other scenarios
                // included.
                mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(
                        mob, KenshiMobBase.class, 10, true, false,
                        e -> e instanceof KenshiMobBase km && km.getTeamId() != myTeam));
                level.m_7967_(mob);
                MobTypes.mountIfCavalry(mob, level);
            }
        }

        final int nt = numTeams, mm = membersPerTeam;
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r §dROYALE§r — §e" + nt
            + "§r races of §b" + mm + "§r fighters each, free-for-all §7(cramming OFF, FOLLOW_RANGE=32)§r"), false);
        return 1;
    }

    // ── /kenshi debug battle ─────────────────────────────────────────────────────

    private static int cmdTestBattle(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();

        // Noon, clear weather
        level.m_8615_(6000L);
        level.m_8606_(1000000, 0, false, false);

        // Phase 1 targets by class, not team id: SK hunt Hive and Hive hunt SK.
        spawnPhase1(level, pos, new Random());

        // After 400 ticks (20 s): thunderstorm and reinforcements
        KenshiCommand.scheduleTask(400, () -> spawnPhase2(level, pos));

        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r §97 SK§r vs §c7 Hive§r"), false);
        return 1;
    }

    private static void spawnPhase1(ServerLevel level, Vec3 pos, Random rng) {
        for (int i = 0; i < 7; i++) {
            SkeletonKenshiEntity sk = KenshiEntities.SKELETON_KENSHI.get().m_20615_(level);
            if (sk != null) {
                // Seven abreast 2 apart (x -6..+6) at z-10, yaw 0 facing the Hive line at z+10.
                sk.m_7678_(pos.f_82479_ + (i - 3.0) * 2.0, pos.f_82480_, pos.f_82481_ - 10.0, 0f, 0f);
                sk.m_8061_(EquipmentSlot.MAINHAND, KenshiCommand.randomWeapon(rng));
                sk.m_6593_(Component.m_237113_(KenshiNames.randomSk(rng)));
                sk.m_20340_(true);
                sk.m_21530_();
                sk.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(sk, HiveEntity.class, true));
                level.m_7967_(sk);
            }
        }
        for (int i = 0; i < 7; i++) {
            HiveEntity hive = KenshiEntities.HIVE.get().m_20615_(level);
            if (hive != null) {
                hive.m_7678_(pos.f_82479_ + (i - 3.0) * 2.0, pos.f_82480_, pos.f_82481_ + 10.0, 180f, 0f);
                KenshiCommand.equipHive(hive, rng);
                hive.m_6593_(Component.m_237113_(KenshiNames.randomHive(rng)));
                hive.m_20340_(true);
                hive.m_21530_();
                hive.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(hive, SkeletonKenshiEntity.class, true));
                level.m_7967_(hive);
            }
        }
    }

    /**
     * The scheduled call reuses the level and position captured when the command ran, so
     * reinforcements arrive there even if the source has moved.
     */
    private static void spawnPhase2(ServerLevel level, Vec3 pos) {
        Random rng = new Random();
        // Clear time 0, rain for 1,000,000 ticks, with rain and thunder both on.
        level.m_8606_(0, 1000000, true, true);

        // 30 bolts scattered over an 80×80 area (single wave)
        for (int i = 0; i < 30; i++) {
            double bx = pos.f_82479_ + (rng.nextDouble() * 80.0 - 40.0);
            double bz = pos.f_82481_ + (rng.nextDouble() * 80.0 - 40.0);
            // Bolts land at the source's Y, not at the terrain surface.
            spawnBolt(level, bx, pos.f_82480_, bz);
        }

        // Bolts on the 30 SK spots: rows of 6, 2 blocks apart, each row 2 blocks further back
        for (int i = 0; i < 30; i++) {
            // Six columns 2 apart give x offsets -5..+5. Rows at z-12 to z-20 sit behind the phase
            // 1 SK line at z-10.
            int row = i / 6, col = i % 6;
            spawnBolt(level,
                pos.f_82479_ + (col - 2.5) * 2.0,
                pos.f_82480_,
                pos.f_82481_ - 12.0 - row * 2.0);
        }

        // Bolts on the 10 Hive spots: rows of 5 on the +Z side
        for (int i = 0; i < 10; i++) {
            // Five columns give x -4..+4. Rows at z+12 and z+14 sit behind the phase 1 Hive at
            // z+10.
            int row = i / 5, col = i % 5;
            spawnBolt(level,
                pos.f_82479_ + (col - 2.0) * 2.0,
                pos.f_82480_,
                pos.f_82481_ + 12.0 + row * 2.0);
        }

        // Spawn 30 Kenshi SK in same staircase layout
        for (int i = 0; i < 30; i++) {
            int row = i / 6, col = i % 6;
            SkeletonKenshiEntity sk = KenshiEntities.SKELETON_KENSHI.get().m_20615_(level);
            if (sk != null) {
                sk.m_7678_(
                    pos.f_82479_ + (col - 2.5) * 2.0,
                    pos.f_82480_,
                    pos.f_82481_ - 12.0 - row * 2.0,
                    0f, 0f);
                sk.m_8061_(EquipmentSlot.MAINHAND, KenshiCommand.randomWeapon(rng));
                sk.m_6593_(Component.m_237113_(KenshiNames.randomSk(rng)));
                sk.m_20340_(true);
                sk.m_21530_();
                sk.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(sk, HiveEntity.class, true));
                level.m_7967_(sk);
            }
        }

        // Spawn 10 Hive in staircase layout facing north
        for (int i = 0; i < 10; i++) {
            int row = i / 5, col = i % 5;
            HiveEntity hive = KenshiEntities.HIVE.get().m_20615_(level);
            if (hive != null) {
                hive.m_7678_(
                    pos.f_82479_ + (col - 2.0) * 2.0,
                    pos.f_82480_,
                    pos.f_82481_ + 12.0 + row * 2.0,
                    180f, 0f);
                KenshiCommand.equipHive(hive, rng);
                hive.m_6593_(Component.m_237113_(KenshiNames.randomHive(rng)));
                hive.m_20340_(true);
                hive.m_21530_();
                hive.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(hive, SkeletonKenshiEntity.class, true));
                level.m_7967_(hive);
            }
        }
    }

    // ── /kenshi debug swarm ──────────────────────────────────────────────────────

    /**
     * Spawns 5 melee mobs (3 SK + 2 Hive) in a ring around the player, all targeting them,
     * and turns on the swarm debug chat.
     */
    private static int cmdTestSwarm(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_230896_();
        if (player == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Players only."));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        Vec3 pos = player.m_20182_();
        Random rng = new Random();

        level.m_8615_(6000L);
        level.m_8606_(1000000, 0, false, false);

        KenshiMobBase[] mobs = new KenshiMobBase[5];
        for (int i = 0; i < 5; i++) {
            // Five mobs 72° apart on a 6-block circle around the player.
            double angle = 2 * Math.PI * i / 5.0;
            double spawnX = pos.f_82479_ + Math.cos(angle) * 6.0;
            double spawnZ = pos.f_82481_ + Math.sin(angle) * 6.0;
            float yaw     = (float) Math.toDegrees(angle + Math.PI);

            KenshiMobBase mob;
            if (i < 3) {
                SkeletonKenshiEntity sk = KenshiEntities.SKELETON_KENSHI.get().m_20615_(level);
                // A skipped index leaves mobs[i] null, which the targeting loop below checks.
                if (sk == null) continue;
                KenshiCommand.equipWarrior(sk, rng, true);
                sk.m_6593_(Component.m_237113_("§c" + KenshiNames.randomSk(rng)));
                mob = sk;
            } else {
                HiveEntity hive = KenshiEntities.HIVE.get().m_20615_(level);
                if (hive == null) continue;
                KenshiCommand.equipHive(hive, rng, true);
                hive.m_6593_(Component.m_237113_("§4" + KenshiNames.randomHive(rng)));
                mob = hive;
            }

            mob.m_7678_(spawnX, pos.f_82480_, spawnZ, yaw, 0f);
            mob.m_20340_(true);
            mob.m_21530_();
            mob.setTeamId(SWARM_TEST_TEAM);
            ServerPlayer finalPlayer = player;
            // A search interval of 1 never skips a scan. The predicate accepts only this player,
            // so other players and mobs are ignored.
            mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(
                mob, ServerPlayer.class, 1, true, false, e -> e == finalPlayer));
            mobs[i] = mob;
            level.m_7967_(mob);
        }

        // Setting the target directly starts the chase at once, without waiting for the first
        // scan.
        for (KenshiMobBase mob : mobs) {
            if (mob != null) mob.m_6710_(player);
        }

        // A static flag, so it turns the debug chat on for the whole class and stays on until
        // aidbg off.
        KenshiMobBase.SWARM_DEBUG = true;
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r §c5 mobs§r (3 SK + 2 Hive), melee hunters. "
            + "§eHunterGoal§r + §edebug chat ON§r (off: /kenshi debug aidbg off)."), false);
        return 1;
    }

    // ── /kenshi debug hunt ───────────────────────────────────────────────────────

    private static final int SWARM_TEST_TEAM = 99; // team id shared by the swarm and hunt mobs

    /**
     * Obstacle-course stage: builds a walled corridor ahead of the player with four
     * obstacles (block wall, trapdoor pit, lava strip, fence gates), moves the player to
     * its far end, spawns 5 melee hunters behind the start and turns on the debug chat.
     */
    private static int cmdTestHunt(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_230896_();
        if (player == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Players only."));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        BlockPos origin = player.m_20183_();
        Direction fwd = player.m_6350_();
        Direction rgt = fwd.m_122427_();

        level.m_8615_(6000L);
        level.m_8606_(1000000, 0, false, false);

        buildHuntCourse(level, origin, fwd, rgt);

        // Move the player to the end of the course.
        BlockPos end = huntAt(origin, fwd, rgt, 34, 0, 0);
        // Y from the origin puts the player on the end-zone floor, which sits at the same u=-1
        // layer.
        player.m_6021_(end.m_123341_() + 0.5, origin.m_123342_(), end.m_123343_() + 0.5);

        // The course is built and the player moved before any hunter spawns.
        spawnHuntMobs(level, origin, fwd, rgt, player);

        KenshiMobBase.SWARM_DEBUG = true;
        src.m_288197_(() -> Component.m_237113_("§6[Hunt]§r 5 mobs behind you, 4 obstacles ahead. "
            + "Stand still and watch. §7(aidbg off: /kenshi debug aidbg off)"), false);
        return 1;
    }

    private static void buildHuntCourse(ServerLevel level, BlockPos origin, Direction fwd, Direction rgt) {
        // F_MAX bounds both the corridor and the end zone.
        int F_MAX = 36;
        // Corridor: cleared space, floor and walls at r=±2 along f=0..F_MAX.
        for (int f = 0; f <= F_MAX; f++) {
            for (int r = -2; r <= 2; r++) {
                // Air and floor go in first. The wall loop below overwrites the r=±2 columns,
                // leaving a 3-wide passage at r -1..1.
                for (int u = 0; u <= 3; u++)
                    huntSet(level, origin, fwd, rgt, f, r, u, Blocks.f_50016_.m_49966_()); // air
                huntSet(level, origin, fwd, rgt, f, r, -1, Blocks.f_50546_.m_49966_());  // dirt floor
                huntSet(level, origin, fwd, rgt, f, r, -2, Blocks.f_50069_.m_49966_());  // stone under
            }
            for (int u = 0; u <= 3; u++) {
                huntSet(level, origin, fwd, rgt, f, -2, u, Blocks.f_50222_.m_49966_()); // bricks
                huntSet(level, origin, fwd, rgt, f, 2,  u, Blocks.f_50222_.m_49966_());
            }
        }

        // [A] 3-high block wall across f=4..5.
        for (int r = -1; r <= 1; r++)
            for (int u = 0; u <= 2; u++)
                huntSet(level, origin, fwd, rgt, 4, r, u, Blocks.f_50652_.m_49966_());
        // A second layer makes the wall two thick. At 3 high it leaves u=3 open under the 4-high
        // corridor walls.
        for (int r = -1; r <= 1; r++)
            for (int u = 0; u <= 2; u++)
                huntSet(level, origin, fwd, rgt, 5, r, u, Blocks.f_50652_.m_49966_());

        // [B] Closed trapdoors over a 2-deep pit (f=10..12), stone at the bottom.
        {
            // Default trapdoor state with the open property off: closed, lying flat in the floor.
            BlockState td = Blocks.f_50216_.m_49966_().m_61124_(TrapDoorBlock.f_57514_, false);
            for (int r = -1; r <= 1; r++)
                for (int f = 10; f <= 12; f++) {
                    // Trapdoors replace the floor at u=-1, so the pit below runs u=-2..-3 with
                    // stone at -4.
                    huntSet(level, origin, fwd, rgt, f, r, -1, td);                                 // trapdoor (level)
                    huntSet(level, origin, fwd, rgt, f, r, -2, Blocks.f_50016_.m_49966_());         // air
                    huntSet(level, origin, fwd, rgt, f, r, -3, Blocks.f_50016_.m_49966_());
                    huntSet(level, origin, fwd, rgt, f, r, -4, Blocks.f_50069_.m_49966_());         // rock
                }
        }

        // [C] Lava strip in the floor (f=17..19).
        for (int r = -1; r <= 1; r++)
            for (int f = 17; f <= 19; f++)
                huntSet(level, origin, fwd, rgt, f, r, -1, Blocks.f_49991_.m_49966_());

        // [D] Closed fence gates across f=25, two high.
        BlockState gate =
                Blocks.f_50192_.m_49966_().m_61124_(FenceGateBlock.f_54117_, fwd)
                       .m_61124_(FenceGateBlock.f_53341_, false);
        // Two gates stacked per column fill u 0..1 across the whole 3-wide passage.
        for (int r = -1; r <= 1; r++) {
            huntSet(level, origin, fwd, rgt, 25, r, 0, gate);
            huntSet(level, origin, fwd, rgt, 25, r, 1, gate);
        }

        // End zone (f=30..36), where the player stands: floored with its own block.
        {
            BlockState arch = Blocks.f_50504_.m_49966_();
            for (int r = -1; r <= 1; r++) {
                for (int f = 30; f <= F_MAX; f++) {
                    huntSet(level, origin, fwd, rgt, f, r, -1, arch);
                }
            }
        }
    }

    /** Spawns the 5-mob hunt squad behind the course start, all targeting the player. */
    private static void spawnHuntMobs(ServerLevel level, BlockPos origin, Direction fwd,
                                      Direction rgt, ServerPlayer player) {
        Random rng = new Random();
        int[] rOffsets = {-2, -1, 0, 1, 2};
        KenshiMobBase[] mobs = new KenshiMobBase[5];
        for (int i = 0; i < 5; i++) {
            // r -2..2 puts the outer two in line with the corridor walls. At f=-8 the course has
            // not started, so nothing blocks them.
            BlockPos spawnBp = huntAt(origin, fwd, rgt, -8, rOffsets[i], 0); // 8 blocks behind the start
            KenshiMobBase mob;
            if (i < 3) {
                SkeletonKenshiEntity sk = KenshiEntities.SKELETON_KENSHI.get().m_20615_(level);
                if (sk == null) continue;
                KenshiCommand.equipWarrior(sk, rng, true);
                sk.m_6593_(Component.m_237113_("§c" + KenshiNames.randomSk(rng)));
                mob = sk;
            } else {
                HiveEntity hive = KenshiEntities.HIVE.get().m_20615_(level);
                if (hive == null) continue;
                KenshiCommand.equipHive(hive, rng, true);
                hive.m_6593_(Component.m_237113_("§4" + KenshiNames.randomHive(rng)));
                mob = hive;
            }
            // Yaw of the player's facing turns the hunters toward the course.
            mob.m_7678_(spawnBp.m_123341_() + 0.5, origin.m_123342_(), spawnBp.m_123343_() + 0.5,
                fwd.m_122435_(), 0f);
            mob.m_20340_(true);
            mob.m_21530_();
            mob.setTeamId(SWARM_TEST_TEAM);
            ServerPlayer fp = player;
            mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(
                mob, ServerPlayer.class, 1, true, false, e -> e == fp));
            mobs[i] = mob;
            level.m_7967_(mob);
        }
        // Point every hunter at the player.
        for (KenshiMobBase mob : mobs) if (mob != null) mob.m_6710_(player);
    }

    /**
     * Same mapping as baseAt: forward steps along fwd, positive r along rgt, u straight up.
     */
    private static BlockPos huntAt(BlockPos origin, Direction fwd, Direction rgt, int f, int r, int u) {
        return origin.m_7918_(
            fwd.m_122429_() * f + rgt.m_122429_() * r, u,
            fwd.m_122431_() * f + rgt.m_122431_() * r);
    }

    private static void huntSet(ServerLevel level, BlockPos origin, Direction fwd, Direction rgt,
                                int f, int r, int u,
                                BlockState state) {
        level.m_7731_(huntAt(origin, fwd, rgt, f, r, u), state, 3);
    }

    // ── /kenshi debug mixed ──────────────────────────────────────────────────────

    /**
     * Squad 1 (team 1): 8 SK at Z-10 with 8 Hive behind them at Z-14, facing +Z.
     * Squad 2 (team 2): 8 SK at Z+10 with 8 Hive behind them at Z+14, facing -Z.
     */
    private static int cmdTestMixed(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();

        level.m_8615_(6000L);
        level.m_8606_(1000000, 0, false, false);

        // ── Squad 1: SK+Hive, spans 2 rows, facing +Z ───────────────────────────
        // Front row (Z-10): SK ×8
        for (int i = 0; i < 8; i++) {
            SkeletonKenshiEntity sk = KenshiEntities.SKELETON_KENSHI.get().m_20615_(level);
            if (sk != null) {
                // Eight abreast 2.2 apart gives x offsets -7.7..+7.7.
                sk.m_7678_(pos.f_82479_ + (i - 3.5) * 2.2, pos.f_82480_, pos.f_82481_ - 10.0, 0f, 0f);
                KenshiCommand.equipWarrior(sk, rng);
                sk.m_6593_(Component.m_237113_(KenshiNames.randomSk(rng)));
                sk.m_20340_(true); sk.m_21530_();
                sk.setTeamId(1);
                addMixedTarget(sk, 1);
                level.m_7967_(sk);
            }
        }
        // Back row (Z-14): Hive ×8
        for (int i = 0; i < 8; i++) {
            HiveEntity hive = KenshiEntities.HIVE.get().m_20615_(level);
            if (hive != null) {
                hive.m_7678_(pos.f_82479_ + (i - 3.5) * 2.2, pos.f_82480_, pos.f_82481_ - 14.0, 0f, 0f);
                KenshiCommand.equipHive(hive, rng);
                hive.m_6593_(Component.m_237113_(KenshiNames.randomHive(rng)));
                hive.m_20340_(true); hive.m_21530_();
                hive.setTeamId(1);
                addMixedTarget(hive, 1);
                level.m_7967_(hive);
            }
        }

        // ── Squad 2: SK+Hive, spans 2 rows, facing -Z ───────────────────────────
        // Front row (Z+10): SK ×8
        for (int i = 0; i < 8; i++) {
            SkeletonKenshiEntity sk2 = KenshiEntities.SKELETON_KENSHI.get().m_20615_(level);
            if (sk2 != null) {
                sk2.m_7678_(pos.f_82479_ + (i - 3.5) * 2.2, pos.f_82480_, pos.f_82481_ + 10.0, 180f, 0f);
                KenshiCommand.equipWarrior(sk2, rng);
                sk2.m_6593_(Component.m_237113_(KenshiNames.randomSk(rng)));
                sk2.m_20340_(true); sk2.m_21530_();
                sk2.setTeamId(2);
                addMixedTarget(sk2, 2);
                level.m_7967_(sk2);
            }
        }
        // Back row Hive ×8 (Z+14, behind their own SKs)
        for (int i = 0; i < 8; i++) {
            HiveEntity hive2 = KenshiEntities.HIVE.get().m_20615_(level);
            if (hive2 != null) {
                hive2.m_7678_(pos.f_82479_ + (i - 3.5) * 2.2, pos.f_82480_, pos.f_82481_ + 14.0, 180f, 0f);
                KenshiCommand.equipHive(hive2, rng);
                hive2.m_6593_(Component.m_237113_(KenshiNames.randomHive(rng)));
                hive2.m_20340_(true); hive2.m_21530_();
                hive2.setTeamId(2);
                addMixedTarget(hive2, 2);
                level.m_7967_(hive2);
            }
        }

        src.m_288197_(() -> Component.m_237113_(
            "§6[AlviDor]§r Squad §a1§r (§eSK§r + §cHive§r) vs Squad §b2§r (§eSK§r + §cHive§r)  §716x16§r"), false);
        return 1;
    }

    /**
     * Targeting goal for mixed-team battles: ignore own team (teamId key) and neutrals
     * (teamId == 0), attack every other CombatMobEntity.
     */
    private static void addMixedTarget(Mob mob, int ownTeamId) {
        // Monster.class narrows the candidates and the predicate also requires CombatMobEntity.
        // Team 0 counts as neutral and is never attacked. The search interval is 5.
        mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(
            mob, Monster.class, 5, true, false,
            e -> e instanceof CombatMobEntity cme
                && cme.getTeamId() != ownTeamId
                && cme.getTeamId() != 0));
    }

    // ── /kenshi debug stand ──────────────────────────────────────────────────────

    /**
     * Spawns 45 NoAI mobs in a 15×3 grid — each column = one armour/stance config
     * (see STAND_LABEL), each row = one mob type.
     *
     *  Row 0 Z+3: SK     Row 1 Z+8: SMK     Row 2 Z+13: Hive (with helmet)
     */
    private static int cmdTestStand(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();

        level.m_8615_(6000L);
        level.m_8606_(1000000, 0, false, false);

        for (int row = 0; row < 3; row++) {
            // All three STAND_ arrays are read with this index, so they must stay the same length
            // (15).
            for (int col = 0; col < STAND_ARMOR.length; col++) {
                // Column 0 lands at x-12 and column 14 at x+30, 3 blocks apart.
                double x = pos.f_82479_ + (col - 4) * 3.0;
                // Rows at z+3, z+8 and z+13; row 0 is SK, row 1 SMK, row 2 Hive.
                double z = pos.f_82481_ + row * 5.0 + 3.0;
                LivingEntity mob = spawnStandMob(level, row, x, pos.f_82480_, z);
                if (mob == null) continue;
                applyStandArmor(mob, row, STAND_ARMOR[col]);
                applyStandStance(mob, STAND_STANCE[col]);
                String typeTag = (row == 0) ? "SK" : (row == 1) ? "SMK" : "Hive";
                mob.m_6593_(Component.m_237113_(typeTag + " " + STAND_LABEL[col]));
                mob.m_20340_(true);
                level.m_7967_(mob);
            }
        }

        src.m_288197_(() -> Component.m_237113_(
            "§6[AlviDor]§r Stands: §eSK§r / §bSMK§r / §cHive§r  ×  15 configurations (45 mobs). NoAI=true."), false);
        return 1;
    }

    private static LivingEntity spawnStandMob(ServerLevel level, int row, double x, double y, double z) {
        // Any row other than 0 or 1 gets hive, matching the typeTag used for the label.
        String key = (row == 0) ? "sk" : (row == 1) ? "smk" : "hive";
        KenshiMobBase e = MobTypes.create(level, key);
        if (e != null) {
            // Every row lies on the +Z side of the source, so yaw 180 turns each mob back toward
            // it.
            e.m_7678_(x, y, z, 180f, 0f); // yaw 180 = facing -Z
            e.m_21557_(true); // NoAI
            e.m_21530_();
        }
        return e;
    }

    private static void applyStandArmor(LivingEntity mob, int row, String mat) {
        // A null material (column 0) leaves the mob bare.
        if (mat == null) return;
        // Indexes 0, 1 and 2 are read as head, chest and legs. Each piece is copied so the 45 mobs
        // don't share one stack.
        ItemStack[] set = KenshiCommand.ARMOR_SETS.get(mat);
        mob.m_8061_(EquipmentSlot.CHEST, set[1].m_41777_());
        mob.m_8061_(EquipmentSlot.LEGS,  set[2].m_41777_());
        if (row == 2) mob.m_8061_(EquipmentSlot.HEAD, set[0].m_41777_()); // Hive: add helmet too
    }

    private static void applyStandStance(LivingEntity mob, int stance) {
        // Stance 0 or any number without a case gives no items.
        switch (stance) {
            case 1 -> mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_)); // sword back
            case 2 -> mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_)); // axe back
            case 3 -> mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_)); // bow back
            case 4 -> { // sword draw
                mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                // Combat mode is only set on a CombatMobEntity; any other LivingEntity just gets
                // the item.
                if (mob instanceof CombatMobEntity cme) cme.setCombatMode(true);
            }
            case 5 -> { // axe draw
                mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_));
                if (mob instanceof CombatMobEntity cme) cme.setCombatMode(true);
            }
            case 6 -> { // bow draw
                mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_));
                if (mob instanceof CombatMobEntity cme) cme.setCombatMode(true);
            }
            case 7 -> { // sword + shield, blocking
                mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                mob.m_8061_(EquipmentSlot.OFFHAND,  new ItemStack(Items.f_42740_));
                if (mob instanceof CombatMobEntity cme) { cme.setCombatMode(true); cme.setBlocking(true); }
            }
            case 8 -> { // shield back (sword + shield in offhand)
                mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                mob.m_8061_(EquipmentSlot.OFFHAND,  new ItemStack(Items.f_42740_));
            }
            case 9 -> { // shield draw (sword + shield in offhand, combat mode)
                mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                mob.m_8061_(EquipmentSlot.OFFHAND,  new ItemStack(Items.f_42740_));
                if (mob instanceof CombatMobEntity cme) cme.setCombatMode(true);
            }
            default -> {} // 0 = naked
        }
    }

    // ── /kenshi debug anim ───────────────────────────────────────────────────────

    private static int cmdTestAnim(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel sl  = src.m_81372_();
        Vec3        pos = src.m_81371_();

        SkeletonKenshiEntity mob = KenshiEntities.SKELETON_KENSHI.get().m_20615_(sl);
        // Returns 0 so the command counts as failed.
        if (mob == null) { src.m_81352_(Component.m_237113_("Failed to create entity")); return 0; }

        mob.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0f, 0f);
        // The tag lets /kill select this mob alone.
        mob.m_20049_("anim_test");
        mob.m_21530_();
        // NoAI is set before the spawn, so the mob stays on the source position.
        mob.m_21557_(true);
        sl.m_7967_(mob);

        src.m_288197_(() -> Component.m_237113_(
            "§6[AlviDor]§r Spawned AnimTest mob — cycles 5 attack animations every second. §7(/kill @e[tag=anim_test] to remove)"), false);
        return 1;
    }

    // ── Clear ────────────────────────────────────────────────────────────────────

    private static int cmdClear(CommandContext<CommandSourceStack> ctx) {
        return clearField(ctx.getSource());
    }

    /** Wipe every Kenshi mob near the source and every online player's squads. */
    static int clearField(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();

        // Every KenshiMobBase within 6000 blocks horizontally, over the full build height.
        List<KenshiMobBase> allMobs = new ArrayList<>(level.m_45976_(KenshiMobBase.class,
            new AABB(
                pos.f_82479_ - 6000, -64, pos.f_82481_ - 6000,
                pos.f_82479_ + 6000, 320,  pos.f_82481_ + 6000)));
        // The matches are held in their own list, so the count below still reports every mob
        // removed.
        allMobs.forEach(Entity::m_146870_);

        // Drop the squads of every online player and resync them.
        MinecraftServer server = level.m_7654_();
        PlayerSquadData psd = PlayerSquadData.get(server);
        int squadCount = 0;
        // Only online players are visited; squads of offline players are kept.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            List<Squad> squads = psd.getSquads(player.m_20148_());
            // Counted before the list is cleared.
            squadCount += squads.size();
            squads.clear();
            // Marks the squad data dirty so the cleared lists are saved, then resyncs that
            // player's client.
            psd.m_77762_();
            SquadSyncHelper.syncToPlayer(player);
        }

        final int mobCount = allMobs.size();
        final int finalSquad = squadCount;
        // True also reports the removal to other operators, unlike the scenario messages.
        src.m_288197_(() -> Component.m_237113_(
            String.format("§6[AlviDor]§r Removed §c%d§r Kenshi mobs and §c%d§r squads.",
                mobCount, finalSquad)), true);
        return 1;
    }

    // ── Shared helpers ───────────────────────────────────────────────────────────

    private static void spawnBolt(ServerLevel level, double x, double y, double z) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        // Visual-only bolts give the flash and sound but no damage or fire, so bolts striking the
        // spawn spots leave the arriving mobs unhurt.
        if (bolt != null) { bolt.m_6027_(x, y, z); bolt.m_20874_(true); level.m_7967_(bolt); }
    }

}
