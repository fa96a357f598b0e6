/*
 * Registers the battle-test branches of the debug command tree and implements each one. The
 * handlers build arenas out of blocks, spawn armies of mod mobs onto numbered teams, and wire up
 * targeting so that sides fight each other or the player. A typical spawn goes through the same
 * steps: create the mob (through MobTypes or an entity type), place it, often at ground height,
 * name it and set its team id. It then gets a wider follow range and a priority-0
 * NearestAttackableTargetGoal whose predicate compares team ids, is equipped, is added to the
 * level and only then is mounted if it is cavalry. Layouts come either from a local (forward,
 * right, up) frame laid over the player's facing or from rings and grids around the command
 * source. Shared static state touched here is BattleOvermind.ON and KenshiMobBase.SWARM_DEBUG;
 * clearField undoes a test by discarding the mobs and emptying every online player's squads.
 */
package com.alvidor.command;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.character.PlayerHunger;
import com.alvidor.combat.Stamina;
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
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.item.crossbow.KenshiCrossbow;
import com.alvidor.mob.overmind.BattleOvermind;
import com.alvidor.mob.overmind.CityOvermind;
import com.alvidor.mob.overmind.GroupOvermind;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.SquadSyncHelper;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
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
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * {@code /kenshi debug} battle test commands: arenas, mass fights and AI probes.
 */
final class DebugBattleCommands {

    /**
     * The class holds only static handlers and helpers, so the private constructor keeps it from
     * being instantiated.
     */
    private DebugBattleCommands() {}

    /**
     * Hangs every battle subcommand off the given debug literal. Where an argument is optional,
     * the bare literal gets its own executes with a default (madness 5, masswar 100, royale 8,
     * fight 12, axewar 2 teams of 10, base 10) and the argument node gets a second executes.
     * Brigadier enforces the integer bounds before a handler runs, so handlers can assume, for
     * example, teams in 2..8 or a base count in 5..50; axewar's members argument has only a lower
     * bound of 1.
     */
    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        // In the overmind watch chain f1 has no executes of its own, so at least two factions must
        // be given. Each later node passes the number of faction arguments present (2, 3 or 4) as
        // the side count.
        debug
            // ─ Madness — mobs that attack everything, each other included.
            .then(Commands.m_82127_("madness")
                .executes(ctx -> cmdMadness(ctx, 5))
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 60))
                .executes(ctx -> cmdMadness(ctx, IntegerArgumentType.getInteger(ctx, "count")))))
            // ─ Basic melee duel, reinforcements arrive later
            .then(Commands.m_82127_("battle")
                .executes(DebugBattleCommands::cmdTestBattle))
            // ─ Axewar — many teams, each member fights any non-teammate. No squads.
            .then(Commands.m_82127_("axewar")
                .executes(DebugBattleCommands::cmdTestAxewar)
                .then(Commands.m_82129_("teams", IntegerArgumentType.integer(2, 8))
                .then(Commands.m_82129_("members", IntegerArgumentType.integer(1))
                .executes(ctx -> cmdTestAxewar(ctx,
                    IntegerArgumentType.getInteger(ctx, "teams"),
                    IntegerArgumentType.getInteger(ctx, "members"))))))
            // ─ Masswar — N vs N: humans vs humanoids, or two given mob types.
            .then(Commands.m_82127_("masswar")
                .executes(ctx -> cmdMasswarSides(ctx, 100))
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 2000))
                .executes(ctx -> cmdMasswarSides(ctx, IntegerArgumentType.getInteger(ctx, "count")))
                .then(Commands.m_82129_("typeA", StringArgumentType.word())
                .suggests(MobTypes.SUGGESTIONS)
                .then(Commands.m_82129_("typeB", StringArgumentType.word())
                .suggests(MobTypes.SUGGESTIONS)
                .executes(ctx -> cmdMasswar(ctx,
                    IntegerArgumentType.getInteger(ctx, "count"),
                    StringArgumentType.getString(ctx, "typeA"),
                    StringArgumentType.getString(ctx, "typeB")))))))
            .then(DebugFlightCommands.airWar())
            .then(DebugFlightCommands.airKillers())
            // ─ Royale — every race at once, one team per race, free-for-all.
            .then(Commands.m_82127_("royale")
                .executes(ctx -> cmdRoyale(ctx, 8))
                .then(Commands.m_82129_("members", IntegerArgumentType.integer(1, 50))
                .executes(ctx -> cmdRoyale(ctx, IntegerArgumentType.getInteger(ctx, "members")))))
            // ─ Mixed brawl: team 1 (SK + Hive) vs team 2 (SK + Hive)
            .then(Commands.m_82127_("mixed")
                .executes(DebugBattleCommands::cmdTestMixed))
            // ─ Stand gallery — armor + stances + frozen
            .then(Commands.m_82127_("stand")
                .executes(DebugBattleCommands::cmdTestStand))
            // ─ Overmind — simulated grand battles between factions, counters in the chat.
            .then(Commands.m_82127_("overmind")
                .then(Commands.m_82127_("on").executes(ctx -> cmdOvermind(ctx, true)))
                .then(Commands.m_82127_("off").executes(ctx -> cmdOvermind(ctx, false)))
                .then(Commands.m_82127_("stats").executes(DebugBattleCommands::cmdOvermindStats))
                // watch <count> f1 f2 [f3 f4] — a full simulated war.
                .then(Commands.m_82127_("watch")
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 60))
                .then(watchFaction("f1")
                .then(watchFaction("f2").executes(ctx -> cmdOvermindWatch(ctx, 2))
                .then(watchFaction("f3").executes(ctx -> cmdOvermindWatch(ctx, 3))
                .then(watchFaction("f4").executes(ctx -> cmdOvermindWatch(ctx, 4))))))))
                // fight <faction> [count] — the faction's fighters against the player;
                // the player gets gear, skill 70 and survival mode.
                .then(Commands.m_82127_("fight")
                .then(Commands.m_82129_("faction", StringArgumentType.word())
                .suggests((c, sb) -> SharedSuggestionProvider.m_82981_(
                    Arrays.stream(FactionId.values()).map(Enum::name), sb))
                .executes(ctx -> cmdOvermindFight(ctx, 12))
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 60))
                .executes(ctx -> cmdOvermindFight(ctx, IntegerArgumentType.getInteger(ctx, "count")))))))
            // ─ Swarm — 5 mobs hunting the player with SWARM_DEBUG chat on.
            .then(Commands.m_82127_("swarm")
                .executes(DebugBattleCommands::cmdTestSwarm))
            // ─ Hunt course — obstacle corridor; 5 mobs chase the player through it.
            .then(Commands.m_82127_("hunt")
                .executes(DebugBattleCommands::cmdTestHunt))
            // ─ Base gallery — walled camp with role slots:
            //     • CAVALRY   (up to 2)  — at the gate, mounted
            //     • CROSSBOW  (up to 8)  — on the side walkways, facing inward
            //     • SWORDSMEN (rest)     — inside the camp
            .then(Commands.m_82127_("base")
                .executes(DebugBattleCommands::cmdTestBase)
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(5, 50))
                .executes(ctx -> cmdTestBase(ctx, IntegerArgumentType.getInteger(ctx, "count")))))
            // ─ Animation test mob
            .then(Commands.m_82127_("anim")
                .executes(DebugBattleCommands::cmdTestAnim))
            // ─ Clear — despawn every Kenshi mob within 6000 blocks and clear squads
            .then(Commands.m_82127_("clear")
                .executes(DebugBattleCommands::cmdClear));
    }

    // ─ Stand gallery ──────────────────────────────────────────────────────

    private static final String[] STAND_ARMOR = {
        null,
        "iron", "iron", "iron",        // sword / axe / bow back
        "iron", "iron", "iron",        // sword / axe / bow draw
        "iron", "iron",                 // shield back, shield draw
        "iron",                         // iron block
        "leather", "chainmail", "gold", "diamond", "netherite"
    };

    /**
     * Stance code for each gallery column, index-aligned with STAND_ARMOR and STAND_LABEL. All
     * three arrays hold 15 entries, and cmdTestStand indexes the others by STAND_ARMOR's length,
     * so they must keep the same length and order.
     */
    private static final int[] STAND_STANCE = {
        0,       // naked
        1, 2, 3, // sword back, axe back, bow back
        4, 5, 6, // sword/axe/bow draw → combat mode
        8, 9,    // shield back, shield draw
        7,       // iron block → sword + shield, blocking
        7,       // leather
        7,       // chainmail
        7,       // gold
        7,       // diamond
        7        // netherite
    };

    /**
     * Text shown above each stand, prefixed with the row's type tag by cmdTestStand; column 4 in
     * row 0, for example, becomes "SK sword draw".
     */
    private static final String[] STAND_LABEL = {
        "naked",
        "sword back", "axe back", "bow back",
        "sword draw", "axe draw", "bow draw",
        "shield back", "shield draw", "iron block",
        "leather", "chainmail", "gold", "diamond", "netherite"
    };

    // ─ Base gallery ───────────────────────────────────────────────────────
    // Camp built in front of the player, aligned with the view direction:
    //   CAVALRY   → at the gate, facing out.
    //   CROSSBOW  → on the side wall walkways, facing inward.
    //   SWORDSMEN → slots inside the camp.

    private static final int BASE_TEAM = 97;

    // Crossbow slots {f, r} on the walkways along the side walls.
    private static final int[][] ARCHER_SLOTS = {
        {12,-6},{16,-6},{12,6},{16,6},
        {14,-6},{14,6},{18,-6},{18,6},
    };
    // Swordsman slots {f, r} inside the camp; reused in waves when there are more mobs than slots.
    private static final int[][] MELEE_BASE = {
        {13,-3},{13, 3},{17,-3},{17, 3},{11,-2},{11, 2},{15,-2},
        {15, 2},{13, 0},{17, 0},{19,-3},{19, 3},{11,-4},{11, 4},{15,-4},{15, 4},{13,-5},{13, 5},
        {17,-5},{17, 5},{10, 0},{12,-1},{12, 1},{16,-1},{16, 1},{14,-3},{14, 3},{18,-2},{18, 2},
        {18, 0},{19,-1},{19, 1},{19, 0},{19,-2},{19, 2},
    };
    /**
     * Axewar team ids start one above this, so team index 0 becomes 201 and the eighth team 208.
     * The other tests here use BASE_TEAM 97, SWARM_TEST_TEAM 99, watch ids from 100, masswar ids
     * 301/302 and royale ids from 211.
     */
    private static final int AXEWAR_BASE_TEAM = 200;

    /**
     * With the default of 10 and every creation succeeding, the camp gets 2 cavalry, then 8 / 3 =
     * 2 crossbowmen from the remaining 8, then the last 6 as swordsmen.
     */
    private static int cmdTestBase(CommandContext<CommandSourceStack> ctx) {
        return cmdTestBase(ctx, 10);
    }

    /**
     * Needs a player, because the whole layout is anchored to the player's block position and
     * horizontal facing rather than to the raw source position.
     */
    private static int cmdTestBase(CommandContext<CommandSourceStack> ctx, int count) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_230896_();
        if (player == null) { src.m_81352_(Component.m_237113_("§c[AlviDor]§r Players only.")); return 0; }
        ServerLevel level = src.m_81372_();
        BlockPos origin = player.m_20183_();
        // fwd and rgt are the two axes of the local f/r frame; rgt is derived from fwd here, and
        // buildBase and spawnBaseMobs must receive the same pair so the mobs land on the slots the
        // structure was built around.
        Direction fwd = player.m_6350_();
        Direction rgt = fwd.m_122427_();

        // These are the same time and weather calls prepareArena makes; the game-rule step of
        // prepareArena is not repeated here.
        level.m_8615_(6000L);
        level.m_8606_(1_000_000, 0, false, false);

        // The structure goes up before any mob spawns, so mobs appear on the finished floor and
        // walkways instead of being placed first and then having air or walls written around them.
        buildBase(level, origin, fwd, rgt);
        int[] spawned = spawnBaseMobs(level, origin, fwd, rgt, count);

        // spawnBaseMobs returns the counts in the order cavalry, crossbowmen, swordsmen. Their sum
        // can be below count when an entity fails to create.
        int sc = spawned[0], ac = spawned[1], mc = spawned[2];
        src.m_288197_(() -> Component.m_237113_(
            "§6[AlviDor]§r Base built (" + count + " mobs): §e" + sc + " cavalry§r, §b"
            + ac + " crossbowmen§r, §a" + mc + " swordsmen§r."), false);
        return 1;
    }

    /** Coordinates: f=forward (units from origin), r=rightward, u=up from ground. */
    private static void buildBase(ServerLevel level, BlockPos origin, Direction fwd, Direction rgt) {
        // The block states are fetched once and reused for every write. The numbered steps run in
        // order so that the initial air fill is laid down first and later floor, wall, ledge and
        // merlon writes are not overwritten.
        BlockState AIR        = Blocks.f_50016_.m_49966_();
        BlockState FLOOR      = Blocks.f_50546_.m_49966_();
        BlockState FOUNDATION = Blocks.f_50069_.m_49966_();
        BlockState WALL       = Blocks.f_50222_.m_49966_();
        BlockState LEDGE      = Blocks.f_50411_.m_49966_();

        // 1. Clear the whole area: f ∈ [4, 22], r ∈ [-8, 8], u ∈ [-1, 5].
        for (int f = 4; f <= 22; f++) {
            for (int r = -8; r <= 8; r++) {
                for (int u = -1; u <= 5; u++) {
                    baseSet(level, origin, fwd, rgt, f, r, u, AIR);
                }
            }
        }
        // 2. Floor in front of the gate (f ∈ [4, 8]).
        for (int f = 4; f <= 8; f++) {
            for (int r = -8; r <= 8; r++) {
                baseSet(level, origin, fwd, rgt, f, r, -1, FLOOR);
            }
        }
        // 3. Camp floor with a foundation layer below it.
        for (int f = 9; f <= 20; f++) {
            for (int r = -6; r <= 6; r++) {
                baseSet(level, origin, fwd, rgt, f, r, -1, FLOOR);
                baseSet(level, origin, fwd, rgt, f, r, -2, FOUNDATION);
            }
        }

        // 4. Perimeter walls, 3 high (u ∈ [0, 2]): front f=8, back f=20, sides r=±7.
        for (int u = 0; u <= 2; u++) {
            // Front wall with a 3-wide, 2-high gate in the middle.
            for (int r = -7; r <= 7; r++) {
                // A front-wall cell is skipped only when it is both below u=2 and inside r -1..1.
                // That leaves a 3 × 2 opening with a solid row at u=2 above it; for example r=0,
                // u=1 is skipped, while r=0, u=2 and r=-2, u=0 are wall.
                if (u >= 2 || r < -1 || r > 1) {
                    baseSet(level, origin, fwd, rgt, 8, r, u, WALL);
                }
            }
            // Back wall: solid.
            for (int r = -7; r <= 7; r++) {
                baseSet(level, origin, fwd, rgt, 20, r, u, WALL);
            }
            // Side walls (f=9..19).
            for (int f = 9; f <= 19; f++) {
                // Side walls run f 9..19 only, because the front and back loops already fill the
                // corner columns at f=8 and f=20 across the full r range -7..7.
                baseSet(level, origin, fwd, rgt, f, -7, u, WALL);
                baseSet(level, origin, fwd, rgt, f,  7, u, WALL);
            }
        }

        // 4b. Walkways along the inside of the side walls; crossbowmen stand on top (u=3).
        for (int f = 11; f <= 18; f++) {
            // The ledge replaces the u=2 cells at r=±6, one step inside each side wall.
            // ARCHER_SLOTS place crossbowmen at u=3 on top of it, so any archer slot must stay
            // within f 11..18 and r=±6 to stand on a ledge.
            baseSet(level, origin, fwd, rgt, f, -6, 2, LEDGE);
            baseSet(level, origin, fwd, rgt, f,  6, 2, LEDGE);
        }

        // 4c. Battlements — every other block on top of the walls.
        for (int r = -7; r <= 7; r += 2) {
            // r steps by 2 from -7, so merlons fall on odd r (-7, -5, …, 7): 8 per end wall,
            // corners included, with r=±1 sitting above the gate's top row.
            baseSet(level, origin, fwd, rgt,  8, r, 3, WALL);
            baseSet(level, origin, fwd, rgt, 20, r, 3, WALL);
        }
        // The side merlons sit at f 9, 11, …, 19, six per side, and continue the odd spacing
        // between the corner merlons at f=8 and f=20.
        for (int f = 9; f <= 19; f += 2) {
            baseSet(level, origin, fwd, rgt, f, -7, 3, WALL);
            baseSet(level, origin, fwd, rgt, f,  7, 3, WALL);
        }

    }

    /** Spawns cavalry, crossbowmen and swordsmen; returns {cavalry, crossbowmen, swordsmen}. */
    private static int[] spawnBaseMobs(ServerLevel level, BlockPos origin, Direction fwd, Direction rgt, int count) {
        // remaining counts down as each role is filled, so the crossbowmen share is taken from
        // what the cavalry left, and every unit still left after that becomes a swordsman.
        Random rng = new Random();
        int cavalryCount = 0, archerCount = 0, meleeCount = 0;
        int remaining = count;

        // 1. CAVALRY — up to two riders in front of the gate, facing out.
        int[] riderRDepth = {-3, 3};
        float gateYaw = fwd.m_122424_().m_122435_();
        for (int r : riderRDepth) {
            // The 5..50 bound on the count argument means this break is not reached in practice. A
            // failed create skips its rider slot without using up any of the count, so that unit
            // is passed on to the later roles.
            if (remaining <= 0) break;
            KenshiMobBase cav = MobTypes.create(level, "cavalry");
            if (cav != null) {
                BlockPos bp = baseAt(origin, fwd, rgt, 5, r, 0);
                // x and z are centred on the block; y is the origin's, which matches bp's y
                // because u is 0 here.
                cav.m_7678_(bp.m_123341_() + 0.5, origin.m_123342_(), bp.m_123343_() + 0.5, gateYaw, 0.0F);
                cav.setTeamId(BASE_TEAM);
                cav.m_6593_(Component.m_237113_("§e" + KenshiNames.randomSk(rng)));
                cav.m_20340_(true);
                cav.m_21530_();
                // The rider is equipped before it is added to the level. mountIfCavalry is called
                // only after m_7967_, here and at every other place this class calls it.
                MobTypes.equip(cav, rng);
                level.m_7967_(cav);
                MobTypes.mountIfCavalry(cav, level);
                cavalryCount++;
                remaining--;
            }
        }

        // 2. CROSSBOWMEN — on the walkways, at most a third of the remaining count.
        int wantedArchers = Math.min(ARCHER_SLOTS.length, Math.max(0, remaining / 3));
        // Both yaws come from rgt. Archers at r<0 take leftYaw and those at r>0 take rightYaw, so
        // the two walkways face opposite ways.
        float leftYaw  = rgt.m_122435_();
        float rightYaw = rgt.m_122424_().m_122435_();
        // Slots are used in ARCHER_SLOTS order. With two archers this means {12,-6} and {16,-6},
        // both on the r=-6 walkway; the r=6 side is first used by the third archer.
        for (int i = 0; i < wantedArchers && remaining > 0; i++) {
            int f = ARCHER_SLOTS[i][0];
            int r = ARCHER_SLOTS[i][1];
            // Crossbowmen are created directly as SKELETON_MK2 rather than through MobTypes, and
            // get the fixed crossbow, chest and leg kit below instead of MobTypes.equip.
            SkeletonMk2Entity archer = KenshiEntities.SKELETON_MK2.get().m_20615_(level);
            if (archer != null) {
                // Spawn on top of the walkway (u=3), facing into the camp.
                BlockPos bp = baseAt(origin, fwd, rgt, f, r, 3);
                archer.m_7678_(bp.m_123341_() + 0.5, bp.m_123342_(), bp.m_123343_() + 0.5,
                    r < 0 ? leftYaw : rightYaw, 0.0F);
                archer.setTeamId(BASE_TEAM);
                archer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(
                    KenshiItems.crossbow(KenshiCrossbow.RANGER).get()));
                archer.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42465_));
                archer.m_8061_(EquipmentSlot.LEGS,  new ItemStack(Items.f_42466_));
                for (EquipmentSlot slot : EquipmentSlot.values()) archer.m_21409_(slot, 0f);
                archer.m_6593_(Component.m_237113_("§b" + KenshiNames.randomSk(rng)));
                archer.m_20340_(true);
                archer.m_21530_();
                level.m_7967_(archer);
                archerCount++;
                remaining--;
            }
        }

        // 3. SWORDSMEN — fill MELEE_BASE slots in waves.
        //    Later waves get a small random offset so mobs don't stack on one spot.
        float inwardYaw = fwd.m_122424_().m_122435_();
        // Every unit left after cavalry and archers becomes a swordsman. MELEE_BASE has 35 slots,
        // so i wraps: with count 50 there are 40 swordsmen, and i=35..39 reuse slots 0..4 in wave
        // 1.
        for (int i = 0; i < remaining; i++) {
            int[] slot = MELEE_BASE[i % MELEE_BASE.length];
            int f = slot[0];
            int r = slot[1];
            // i / MELEE_BASE.length is integer division, so wave 0 gets an offset of exactly 0.
            // Wave 1 gets a uniform offset in [-0.6, 0.6) blocks on each axis, drawn separately
            // for x and z.
            double jX = (i / MELEE_BASE.length) * (rng.nextDouble() * 1.2 - 0.6);
            double jZ = (i / MELEE_BASE.length) * (rng.nextDouble() * 1.2 - 0.6);
            SkeletonKenshiEntity sk = KenshiEntities.SKELETON_KENSHI.get().m_20615_(level);
            if (sk != null) {
                BlockPos bp = baseAt(origin, fwd, rgt, f, r, 0);
                // The offset is added after centring on the block, so a wave-1 swordsman can stand
                // up to 0.6 blocks from its slot's centre while still facing inwardYaw.
                sk.m_7678_(bp.m_123341_() + 0.5 + jX, origin.m_123342_(), bp.m_123343_() + 0.5 + jZ, inwardYaw, 0.0F);
                sk.setTeamId(BASE_TEAM);
                // Swordsmen get KenshiCommand.equipWarrior's loadout rather than MobTypes.equip,
                // which the cavalry use.
                KenshiCommand.equipWarrior(sk, rng);
                sk.m_6593_(Component.m_237113_("§a" + KenshiNames.randomSk(rng)));
                sk.m_20340_(true);
                sk.m_21530_();
                level.m_7967_(sk);
                meleeCount++;
            }
        }

        // Counts cover only the entities that were actually created. A swordsman that fails to
        // create is not retried, so meleeCount can fall short of the units left over.
        return new int[]{cavalryCount, archerCount, meleeCount};
    }

    /** f/r/u → world pos with rotation applied. */
    private static BlockPos baseAt(BlockPos origin, Direction fwd, Direction rgt, int f, int r, int u) {
        // f is multiplied by fwd's two horizontal components and r by rgt's: the first component
        // feeds x and the second z, while u is added straight to y. For example, if fwd's
        // components were (0, -1) and rgt's (1, 0), then (f=5, r=-3, u=0) would map to origin +
        // (-3, 0, -5).
        return origin.m_7918_(
            fwd.m_122429_() * f + rgt.m_122429_() * r,
            u,
            fwd.m_122431_() * f + rgt.m_122431_() * r
        );
    }

    /**
     * Every base block goes through this single write with flags 3, one call per cell; buildBase
     * makes several thousand such calls.
     */
    private static void baseSet(ServerLevel level, BlockPos origin, Direction fwd, Direction rgt, int f, int r, int u, BlockState state) {
        level.m_7731_(baseAt(origin, fwd, rgt, f, r, u), state, 3);
    }

    /**
     * The handler only wraps clearField, which is package-visible so the same wipe can be reached
     * with a bare CommandSourceStack.
     */
    private static int cmdClear(CommandContext<CommandSourceStack> ctx) {
        return clearField(ctx.getSource());
    }

    /**
     * Wipe the whole battlefield: every {@link KenshiMobBase} within 6000 blocks (discarded
     * silently) plus the squad roster of every online player.
     */
    static int clearField(CommandSourceStack src) {
        // The search box reaches 6000 blocks in x and z around the source and spans y -64 to 320.
        // Only this source's level is searched.
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        // The list holds every match taken before anything is removed; its size becomes mobCount
        // in the reply.
        List<KenshiMobBase> allMobs = new ArrayList<>(level.m_45976_(KenshiMobBase.class,
            new AABB(pos.f_82479_ - 6000.0, -64.0, pos.f_82481_ - 6000.0, pos.f_82479_ + 6000.0, 320.0, pos.f_82481_ + 6000.0)));
        allMobs.forEach(Entity::m_146870_);

        MinecraftServer server = level.m_7654_();
        PlayerSquadData psd = PlayerSquadData.get(server);
        int squadCount = 0;
        // Only players currently online are visited, so squads stored for offline players stay in
        // PlayerSquadData.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            List<Squad> squads = psd.getSquads(player.m_20148_());
            // The size is added before the list is cleared, so squadCount reports how many squads
            // were removed.
            squadCount += squads.size();
            squads.clear();
            // m_77762_ is called on the shared PlayerSquadData after each player's list is
            // cleared, before that player's HUD is synced.
            psd.m_77762_();
            // Refresh each player's squad HUD so panels reflect the now-empty roster.
            SquadSyncHelper.syncToPlayer(player);
        }
        int mobCount = allMobs.size();
        int finalSquad = squadCount;
        // This reply passes true, as cmdOvermind does; every other handler in this class passes
        // false.
        src.m_288197_(() -> Component.m_237113_(
            String.format("§6[AlviDor]§r Removed §c%d§r Kenshi mobs and §c%d§r squads.", mobCount, finalSquad)), true);
        return 1;
    }

    /** Color codes cycled across teams for visual distinction. */
    private static final String[] TEAM_COLORS = {
        "§a", "§c", "§b", "§d", "§e", "§6", "§9", "§5"
    };

    // ─ Axewar ─────────────────────────────────────────────────────────────
    //   Teams = teamId. Units = KenshiMobBase only (no player, no squads).
    //   Cramming off, FOLLOW_RANGE=32, NearestAttackableTarget added to the
    //   targetSelector at priority 0 so mobs attack any non-teammate.

    private static int cmdTestAxewar(CommandContext<CommandSourceStack> ctx) {
        // The bare axewar literal falls back to 2 teams of 10.
        return cmdTestAxewar(ctx, 2, 10);
    }

    /**
     * Each team is a pack placed on a 15-block ring around the source. Every member attacks any
     * KenshiMobBase with a different team id and also gets the extra crazy goals; no player or
     * squad is involved.
     */
    private static int cmdTestAxewar(CommandContext<CommandSourceStack> ctx, int numTeams, int membersPerTeam) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();

        // These are the same three calls as prepareArena (time, weather and the game rule set to
        // 0), written inline.
        level.m_8615_(6000L);
        level.m_8606_(1_000_000, 0, false, false);
        level.m_7654_().m_129900_().m_46170_(GameRules.f_46149_).m_151489_(0, level.m_7654_());

        // Up to 10 columns per row for each team's pack
        int cols = Math.min(membersPerTeam, 10);
        int rows = (membersPerTeam + cols - 1) / cols;
        double radius = 15.0;

        for (int t = 0; t < numTeams; t++) {
            int teamId = AXEWAR_BASE_TEAM + t + 1; // 201, 202, 203...
            // With at most 8 teams and 8 distinct codes in TEAM_COLORS, every axewar team gets its
            // own colour.
            String color = TEAM_COLORS[t % TEAM_COLORS.length];

            // Position team front along a ring
            double angle = t * (2 * Math.PI / numTeams);
            double cx = pos.f_82479_ + Math.cos(angle) * radius;
            double cz = pos.f_82481_ + Math.sin(angle) * radius;

            // Facing yaw toward center
            float yaw = (float) Math.toDegrees(angle + Math.PI);

            for (int m = 0; m < membersPerTeam; m++) {
                int col = m % cols;
                int row = m / cols;
                // Columns spread sideways along the ring, rows stack outward from the center.
                double perp = angle + Math.PI / 2;
                double lateralOff = (col - (cols - 1) * 0.5) * 2.2;
                double depthOff = row * 2.2;
                double mx = cx + Math.cos(perp) * lateralOff + Math.cos(angle) * depthOff;
                double mz = cz + Math.sin(perp) * lateralOff + Math.sin(angle) * depthOff;

                // t % 3 picks the kind: teams 0, 3 and 6 are SK, teams 1, 4 and 7 SMK, and teams 2
                // and 5 Hive. y is the source's y, not the ground height at (mx, mz).
                KenshiMobBase mob = createAxewarMob(level, t % 3, mx, pos.f_82480_, mz, yaw);
                if (mob != null) {
                    // Visual style
                    mob.m_6593_(Component.m_237113_(color + KenshiNames.randomSk(rng)));
                    mob.m_20340_(true);
                    mob.m_21530_();
                    // All axewar mobs have their main hand overwritten with the same item,
                    // whatever they carried after creation.
                    mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_));

                    mob.setTeamId(teamId);

                    // Increase FOLLOW_RANGE so NearestAttackableTarget reaches the other teams
                    if (mob.m_21051_(Attributes.f_22277_) != null) {
                        mob.m_21051_(Attributes.f_22277_).m_22100_(32.0);
                    }

                    // Crazy fighting AI (head/arm/ally/block throws, finisher)
                    addCrazyGoals(mob);

                    // Target any mob of another team.
                    final int myTeamId = teamId;
                    // The predicate matches any KenshiMobBase whose team id differs from this one,
                    // so nearby mobs from other tests (base, swarm, team 0) are valid targets too.
                    mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(
                        mob, KenshiMobBase.class, 10, true, false,
                        e -> e instanceof KenshiMobBase km && km.getTeamId() != myTeamId));

                    // The mob is added only after its name, team, range and all goals are in
                    // place.
                    level.m_7967_(mob);
                }
            }
        }

        final String msg = "§6[AlviDor]§r §dCRAZY AXEWAR§r — §e" + numTeams + "§r team(s) of §b" + membersPerTeam + "§r fighters";
        src.m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    /** Create a Kenshi mob by type index (1=SMK, 2=Hive, otherwise SK). */
    private static KenshiMobBase createAxewarMob(ServerLevel level, int typeIndex, double x, double y, double z, float yaw) {
        // Any index other than 1 or 2 falls through to "sk". A null from MobTypes.create is
        // returned unpositioned, and the caller skips it.
        String key = switch (typeIndex) {
            case 1 -> "smk";
            case 2 -> "hive";
            default -> "sk";
        };
        KenshiMobBase mob = MobTypes.create(level, key);
        if (mob != null) mob.m_7678_(x, y, z, yaw, 0f);
        return mob;
    }

    /** Add crazy fighting goals to a mob. */
    private static <T extends KenshiMobBase> void addCrazyGoals(T mob) {
        // The four throw goals share priority 2, ahead of the finisher's 3. They go into f_21345_,
        // whereas every targeting goal in this class goes into f_21346_.
        mob.f_21345_.m_25352_(2, new SelfHeadThrowGoal<>(mob));
        mob.f_21345_.m_25352_(2, new CriticalArmThrowGoal<>(mob));
        mob.f_21345_.m_25352_(2, new ThrowAllyGoal<>(mob));    // grab ally, throw at enemy
        mob.f_21345_.m_25352_(2, new BlockThrowGoal<>(mob));   // throw blocks at enemy
        mob.f_21345_.m_25352_(3, new FinisherGoal<>(mob));
    }

    // ─ Madness — attacks everything ───────────────────────────────────────

    private static int cmdMadness(CommandContext<CommandSourceStack> ctx, int count) {
        // Spawns MadnessEntity mobs at random spots 4 to 12 blocks from the source. This handler
        // changes no world setting and sets no team or target goal.
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();

        int spawned = 0;
        for (int i = 0; i < count; i++) {
            MadnessEntity mob = KenshiEntities.MADNESS.get().m_20615_(level);
            // break stops at the first failed creation, so the count reported in the reply is the
            // number actually added.
            if (mob == null) break;
            // The angle and radius are drawn once per mob and reused for x, for the ground lookup
            // and for z, so each mob stands at the surface height of its own column; the yaw is
            // random in 0..360.
            double ang = rng.nextDouble() * Math.PI * 2.0;
            double rad = 4.0 + rng.nextDouble() * 8.0;
            mob.m_7678_(pos.f_82479_ + Math.cos(ang) * rad,
                       ground(level, pos.f_82479_ + Math.cos(ang) * rad, pos.f_82481_ + Math.sin(ang) * rad),
                       pos.f_82481_ + Math.sin(ang) * rad,
                       rng.nextFloat() * 360.0F, 0.0F);
            // m_6518_ runs with MobSpawnType.COMMAND and level.m_6436_ at the mob's block
            // position, before the mob is added. No other spawner in this class makes this call.
            mob.m_6518_(level, level.m_6436_(mob.m_20183_()),
                MobSpawnType.COMMAND, null, null);
            level.m_7967_(mob);
            spawned++;
        }
        final int n = spawned;
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r §4Безумие§r — §e" + n
            + "§r шт. Бьют всех, включая друг друга."), false);
        return 1;
    }

    // ─ Masswar ────────────────────────────────────────────────────────────

    /** Human side: types picked at random per mob. */
    private static final String[] SIDE_HUMANS =
        {"human", "cannibal", "fishman", "cannibal_skinny"};

    /** Humanoid side: types picked at random per mob. */
    private static final String[] SIDE_HUMANOIDS = {
        "shek_male", "shek_female", "hive", "hive_warrior", "hive_prince",
        "southern_hive", "southern_hive_warrior", "southern_hive_prince",
        "deadhive", "deadhive_warrior", "deadhive_prince", "sk", "smk", "p4", "screamer", "soldier",
    };

    /** Team base for royale races. */
    private static final int ROYALE_BASE_TEAM = 210;

    /** Team of the mobs hunting the player in swarm/hunt/fight tests. */
    private static final int SWARM_TEST_TEAM = 99;

    /** First team id for {@code watch} sides. */
    private static final int WATCH_TEAM_BASE = 100;

    /**
     * Humans vs humanoids, {@code count} fighters per side, facing each other across the
     * source position. Weapons are handed out in turn from {@link KenshiArsenal}.
     */
    private static int cmdMasswarSides(CommandContext<CommandSourceStack> ctx, int count) {
        // Every mob on both sides takes its main-hand item from KenshiArsenal.byIndex, so the
        // handler stops with an error when the arsenal is empty.
        CommandSourceStack src = ctx.getSource();
        if (KenshiArsenal.isEmpty()) {
            src.m_81352_(Component.m_237113_(
                "§c[AlviDor]§r В моде нет ни одного своего оружия ближнего боя."));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();
        prepareArena(level);

        // cols is the ceiling of √count. The default 100 gives a 10 × 10 block per side; 2000
        // gives 45 columns and 45 rows, the last row only partly filled.
        int cols = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
        // Side A starts 20 blocks toward -z and its rows step further toward -z, with yaw 0. Side
        // B mirrors this at +20 with yaw 180, so the two front rows start 40 blocks apart. Each
        // side targets only the other's id (301 ↔ 302).
        int spawnedA = spawnMixedArmy(level, pos, rng, SIDE_HUMANS, count, cols,
            -20, -2.2, 301, 302, "§a", 0F).size();
        int spawnedB = spawnMixedArmy(level, pos, rng, SIDE_HUMANOIDS, count, cols,
            +20, +2.2, 302, 301, "§c", 180F).size();

        int fa = spawnedA, fb = spawnedB;
        // kinds is the arsenal's melee count, reported in the reply alongside the two side sizes.
        int kinds = KenshiArsenal.melee().size();
        src.m_288197_(() -> Component.m_237113_(String.format(
            "§6[AlviDor]§r §aMasswar§r — §e%d§r §aЛюди§r vs §e%d§r §cГуманоиды§r  (оружие: %d видов, наше, по кругу)",
            fa, fb, kinds)), false);
        return 1;
    }

    /** Ground height at (x, z). */
    static double ground(ServerLevel level, double x, double z) {
        // Returns the MOTION_BLOCKING_NO_LEAVES heightmap y of the column containing (x, z), as a
        // double. Callers use it as the spawn y so mobs stand on the surface rather than at the
        // source's height.
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.m_14107_(x), Mth.m_14107_(z));
    }

    /** Noon, clear weather, entity cramming off. */
    static void prepareArena(ServerLevel level) {
        // Shared by the masswar and royale handlers; cmdTestAxewar repeats the same three calls
        // inline.
        level.m_8615_(6000L);
        level.m_8606_(1_000_000, 0, false, false);
        level.m_7654_().m_129900_().m_46170_(GameRules.f_46149_).m_151489_(0, level.m_7654_());
    }

    /**
     * Returns the array instance itself, the same pool cmdMasswarSides passes to spawnMixedArmy
     * for side A.
     */
    static String[] sideHumans() {
        return SIDE_HUMANS;
    }

    /**
     * Returns the array instance itself, the same pool cmdMasswarSides passes to spawnMixedArmy
     * for side B.
     */
    static String[] sideHumanoids() {
        return SIDE_HUMANOIDS;
    }

    /**
     * One side of a masswar: random types from {@code pool}, each targeting {@code enemyId}
     * and holding the arsenal weapon at its index.
     */
    static List<KenshiMobBase> spawnMixedArmy(ServerLevel level, Vec3 center, Random rng, String[] pool, int count,
                                              int cols, double zStart, double rowStep, int teamId, int enemyId,
                                              String nameColor, float yaw) {
        // A failed create skips only its own index and the loop carries on, leaving a gap in the
        // grid at that position. The created mobs are returned as a list, not just counted.
        List<KenshiMobBase> spawned = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int col = i % cols;
            int row = i / cols;
            // Grid example: cols 10 and i=23 give col 3 and row 2, so x = center + (3 − 4.5) · 2.2
            // = center − 3.3, and z = center + zStart + 2 · rowStep.
            double x = center.f_82479_ + (col - (cols - 1) * 0.5) * 2.2;
            double z = center.f_82481_ + zStart + row * rowStep;
            // Each mob's type is drawn separately from the pool, so the mix on a side changes from
            // run to run.
            KenshiMobBase mob = MobTypes.create(level, pool[rng.nextInt(pool.length)]);
            if (mob != null) {
                mob.m_7678_(x, ground(level, x, z), z, yaw, 0F);
                mob.m_21530_();
                mob.setTeamId(teamId);
                if (mob.m_21051_(Attributes.f_22277_) != null)
                    mob.m_21051_(Attributes.f_22277_).m_22100_(32.0);
                final int eid = enemyId;
                mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(
                    mob, KenshiMobBase.class, 10, true, false,
                    e -> e instanceof KenshiMobBase km && km.getTeamId() == eid));
                // i is passed straight to byIndex and can reach count − 1, up to 1999.
                ItemStack weapon = KenshiArsenal.byIndex(i);
                mob.m_8061_(EquipmentSlot.MAINHAND, weapon);
                // The offhand is set to the empty stack, so the arsenal weapon is the only thing
                // the mob holds.
                mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
                // The nameplate joins the coloured type name from MobTypes.nameFor with the
                // weapon's display name, so each fighter shows what it carries.
                mob.m_6593_(Component.m_237113_(nameColor + MobTypes.nameFor(mob, rng) + " §8"
                    + weapon.m_41786_().getString()));
                mob.m_20340_(true);
                level.m_7967_(mob);
                // Mounting comes after the mob has been added to the level, as elsewhere in this
                // class.
                MobTypes.mountIfCavalry(mob, level);
                spawned.add(mob);
            }
        }
        return spawned;
    }

    /** Masswar between two given mob types. */
    private static int cmdMasswar(CommandContext<CommandSourceStack> ctx, int count, String rawA, String rawB) {
        // Both type keys are lower-cased before validation, so "SK" and "sk" are accepted alike;
        // the error lists MobTypes.keyList().
        CommandSourceStack src = ctx.getSource();
        String typeA = rawA.toLowerCase();
        String typeB = rawB.toLowerCase();
        if (!MobTypes.isValid(typeA) || !MobTypes.isValid(typeB)) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Unknown type. Available: " + MobTypes.keyList()));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();
        prepareArena(level);

        // Same grid sizing as cmdMasswarSides: ceiling of √count columns per side.
        int cols = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
        // Uses the same positions, team ids 301/302 and yaws as the mixed masswar, but with one
        // fixed type per side.
        int spawnedA = spawnMassArmy(level, pos, rng, typeA, count, cols, -20, -2.2, 301, 302, "§a", 0F);
        int spawnedB = spawnMassArmy(level, pos, rng, typeB, count, cols, +20, +2.2, 302, 301, "§c", 180F);

        int fa = spawnedA, fb = spawnedB;
        String ta = typeA, tb = typeB;
        src.m_288197_(() -> Component.m_237113_(String.format(
            "§6[AlviDor]§r §aMasswar§r — §e%d§r §a%s§r vs §e%d§r §c%s§r  (cramming OFF, FOLLOW_RANGE=32)",
            fa, ta, fb, tb)), false);
        return 1;
    }

    /** One side of a typed masswar; stops at the first mob that can't be created. */
    private static int spawnMassArmy(ServerLevel level, Vec3 center, Random rng, String type, int count, int cols,
                                     double zStart, double rowStep, int teamId, int enemyId, String nameColor,
                                     float yaw) {
        // Unlike spawnMixedArmy, the first null ends the side. The grid therefore has no gaps, but
        // the side can be smaller than count.
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            int col = i % cols;
            int row = i / cols;
            double x = center.f_82479_ + (col - (cols - 1) * 0.5) * 2.2;
            double z = center.f_82481_ + zStart + row * rowStep;
            KenshiMobBase mob = MobTypes.create(level, type);
            if (mob == null) break;
            mob.m_7678_(x, ground(level, x, z), z, yaw, 0F);
            // The name is set through MobTypes.name with the side colour, before the team and
            // target goal are set.
            MobTypes.name(mob, rng, nameColor);
            mob.m_21530_();
            mob.setTeamId(teamId);
            if (mob.m_21051_(Attributes.f_22277_) != null)
                mob.m_21051_(Attributes.f_22277_).m_22100_(32.0);
            final int eid = enemyId;
            mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(
                mob, KenshiMobBase.class, 10, true, false,
                e -> e instanceof KenshiMobBase km && km.getTeamId() == eid));
            // Gear comes from MobTypes.equip, not from KenshiArsenal as in the mixed masswar.
            MobTypes.equip(mob, rng);
            level.m_7967_(mob);
            MobTypes.mountIfCavalry(mob, level);
            spawned++;
        }
        return spawned;
    }

    /** Every race in {@link MobTypes#SPECS} as its own team, free-for-all. */
    private static int cmdRoyale(CommandContext<CommandSourceStack> ctx, int membersPerTeam) {
        // Every key in MobTypes.SPECS becomes its own team on a ring, and each mob attacks any
        // KenshiMobBase with a different team id.
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();

        prepareArena(level);

        // Team order, and with it each race's ring position, colour and id, follows the iteration
        // order of SPECS' key set.
        List<String> roster = new ArrayList<>(MobTypes.SPECS.keySet());
        int numTeams = roster.size();
        int cols = Math.min(membersPerTeam, 10);
        // The ring grows by 3 blocks per race with a minimum of 18, so 10 races sit on a 30-block
        // ring.
        double radius = Math.max(18.0, numTeams * 3.0);

        for (int t = 0; t < numTeams; t++) {
            String race = roster.get(t);
            // One team id per race.
            int teamId = ROYALE_BASE_TEAM + t + 1;
            String color = TEAM_COLORS[t % TEAM_COLORS.length];
            double angle = t * (2 * Math.PI / numTeams);
            double cx = pos.f_82479_ + Math.cos(angle) * radius;
            double cz = pos.f_82481_ + Math.sin(angle) * radius;
            float yaw = (float) Math.toDegrees(angle + Math.PI);
            for (int m = 0; m < membersPerTeam; m++) {
                int col = m % cols;
                int row = m / cols;
                double perp = angle + Math.PI / 2;
                double lateral = (col - (cols - 1) * 0.5) * 2.2;
                double depth = row * 2.2;
                double mx = cx + Math.cos(perp) * lateral + Math.cos(angle) * depth;
                double mz = cz + Math.sin(perp) * lateral + Math.sin(angle) * depth;
                KenshiMobBase mob = MobTypes.create(level, race);
                // break gives up only on the rest of this race's members; the outer loop still
                // tries the next race.
                if (mob == null) break;
                // The same tangent-and-depth layout as axewar, but here y comes from the ground
                // height at (mx, mz).
                mob.m_7678_(mx, ground(level, mx, mz), mz, yaw, 0F);
                MobTypes.name(mob, rng, color);
                mob.m_21530_();
                mob.setTeamId(teamId);
                MobTypes.equip(mob, rng);
                // Longer follow range so teams across the ring can find each other.
                if (mob.m_21051_(Attributes.f_22277_) != null)
                    mob.m_21051_(Attributes.f_22277_).m_22100_(32.0);
                final int myTeam = teamId;
                mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(
                    mob, KenshiMobBase.class, 10, true, false,
                    e -> e instanceof KenshiMobBase km && km.getTeamId() != myTeam));
                level.m_7967_(mob);
                MobTypes.mountIfCavalry(mob, level);
            }
        }
        final int nt = numTeams, mm = membersPerTeam;
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r §dROYALE§r — §e" + nt + "§r races of §b" + mm
            + "§r fighters each, free-for-all §7(cramming OFF, FOLLOW_RANGE=32)§r"), false);
        return 1;
    }

    // ─ Battle ─────────────────────────────────────────────────────────────

    private static int cmdTestBattle(CommandContext<CommandSourceStack> ctx) {
        // Phase 1 spawns 7 against 7 at once; phase 2 is handed to KenshiCommand.scheduleTask with
        // a delay of 400.
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        level.m_8615_(6000L);
        level.m_8606_(1_000_000, 0, false, false);
        spawnPhase1(level, pos, new Random());
        // The lambda captures level and pos, so phase 2 lands around the original source position
        // even if the source has moved since.
        KenshiCommand.scheduleTask(400, () -> spawnPhase2(level, pos));
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r §97 SK§r vs §c7 Hive§r"), false);
        return 1;
    }

    private static void spawnPhase1(ServerLevel level, Vec3 pos, Random rng) {
        // Seven SK in a line at z −10 and seven Hive at z +10, with x spread from −6 to +6 in
        // steps of 2. Each side's target goal names the other side's entity class, and no team ids
        // are set.
        for (int i = 0; i < 7; i++) {
            SkeletonKenshiEntity sk = KenshiEntities.SKELETON_KENSHI.get().m_20615_(level);
            if (sk != null) {
                sk.m_7678_(pos.f_82479_ + (i - 3) * 2.0,
                          ground(level, pos.f_82479_ + (i - 3) * 2.0, pos.f_82481_ - 10),
                          pos.f_82481_ - 10, 0, 0);
                sk.m_8061_(EquipmentSlot.MAINHAND, KenshiCommand.randomWeapon(rng));
                sk.m_6593_(Component.m_237113_(KenshiNames.randomSk(rng)));
                sk.m_20340_(true); sk.m_21530_();
                // This short form of NearestAttackableTargetGoal matches every HiveEntity, with no
                // team test.
                sk.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(sk, HiveEntity.class, true));
                level.m_7967_(sk);
            }
        }
        for (int i = 0; i < 7; i++) {
            HiveEntity hive = KenshiEntities.HIVE.get().m_20615_(level);
            if (hive != null) {
                hive.m_7678_(pos.f_82479_ + (i - 3) * 2.0,
                            ground(level, pos.f_82479_ + (i - 3) * 2.0, pos.f_82481_ + 10),
                            pos.f_82481_ + 10, 180, 0);
                KenshiCommand.equipHive(hive, rng);
                hive.m_6593_(Component.m_237113_(KenshiNames.randomHive(rng)));
                hive.m_20340_(true); hive.m_21530_();
                hive.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(hive, SkeletonKenshiEntity.class, true));
                level.m_7967_(hive);
            }
        }
    }

    /**
     * m_8606_ is called with (0, 1_000_000, true, true), the reverse pattern of the arena setup
     * call.
     */
    private static void spawnPhase2(ServerLevel level, Vec3 pos) {
        Random rng = new Random();
        level.m_8606_(0, 1_000_000, true, true);
        // Thirty bolts are scattered over an 80 × 80 square centred on the source. The next two
        // loops then put a bolt on each reinforcement position: 30 behind the SK line and 10
        // behind the Hive line. Bolts use the source's y, not the ground height.
        for (int i = 0; i < 30; i++) {
            double bx = pos.f_82479_ + (rng.nextDouble() * 80 - 40);
            double bz = pos.f_82481_ + (rng.nextDouble() * 80 - 40);
            spawnBolt(level, bx, pos.f_82480_, bz);
        }
        for (int i = 0; i < 30; i++) {
            int row = i / 6, col = i % 6;
            spawnBolt(level, pos.f_82479_ + (col - 2.5) * 2, pos.f_82480_, pos.f_82481_ - 12 - row * 2);
        }
        for (int i = 0; i < 10; i++) {
            int row = i / 5, col = i % 5;
            spawnBolt(level, pos.f_82479_ + (col - 2) * 2, pos.f_82480_, pos.f_82481_ + 12 + row * 2);
        }
        // Thirty SK reinforce the −z side in 5 rows of 6. They start at z −12, just behind phase
        // 1's line at −10, and step back 2 per row to −20, with x at (col − 2.5) · 2, from −5 to
        // +5.
        for (int i = 0; i < 30; i++) {
            int row = i / 6, col = i % 6;
            SkeletonKenshiEntity sk = KenshiEntities.SKELETON_KENSHI.get().m_20615_(level);
            if (sk != null) {
                sk.m_7678_(pos.f_82479_ + (col - 2.5) * 2,
                          ground(level, pos.f_82479_ + (col - 2.5) * 2, pos.f_82481_ - 12 - row * 2),
                          pos.f_82481_ - 12 - row * 2, 0, 0);
                sk.m_8061_(EquipmentSlot.MAINHAND, KenshiCommand.randomWeapon(rng));
                sk.m_6593_(Component.m_237113_(KenshiNames.randomSk(rng)));
                sk.m_20340_(true); sk.m_21530_();
                sk.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(sk, HiveEntity.class, true));
                level.m_7967_(sk);
            }
        }
        // Ten Hive in 2 rows of 5 at z +12 and +14. If every creation succeeds, the totals come to
        // 37 SK against 17 Hive.
        for (int i = 0; i < 10; i++) {
            int row = i / 5, col = i % 5;
            HiveEntity hive = KenshiEntities.HIVE.get().m_20615_(level);
            if (hive != null) {
                hive.m_7678_(pos.f_82479_ + (col - 2) * 2,
                            ground(level, pos.f_82479_ + (col - 2) * 2, pos.f_82481_ + 12 + row * 2),
                            pos.f_82481_ + 12 + row * 2, 180, 0);
                KenshiCommand.equipHive(hive, rng);
                hive.m_6593_(Component.m_237113_(KenshiNames.randomHive(rng)));
                hive.m_20340_(true); hive.m_21530_();
                hive.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(hive, SkeletonKenshiEntity.class, true));
                level.m_7967_(hive);
            }
        }
    }

    // ─ Swarm (HunterGoal) ─────────────────────────────────────────────────

    private static int cmdTestSwarm(CommandContext<CommandSourceStack> ctx) {
        // Needs a player, because the mobs ring the player and their target predicate names that
        // exact player.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_230896_();
        if (player == null) { src.m_81352_(Component.m_237113_("§c[AlviDor]§r Players only.")); return 0; }
        ServerLevel level = src.m_81372_();
        Vec3 pos = player.m_20182_();
        Random rng = new Random();

        level.m_8615_(6000L);
        level.m_8606_(1_000_000, 0, false, false);

        // 3 SK + 2 Hive in a ring 6 blocks around the player.
        KenshiMobBase[] mobs = new KenshiMobBase[5];
        // Five slots 72° apart on a 6-block ring: indices 0–2 are SK and 3–4 Hive. A failed
        // creation leaves its slot null and moves on.
        for (int i = 0; i < 5; i++) {
            double angle = 2 * Math.PI * i / 5.0;
            double spawnX = pos.f_82479_ + Math.cos(angle) * 6.0;
            double spawnZ = pos.f_82481_ + Math.sin(angle) * 6.0;
            KenshiMobBase mob;
            if (i < 3) {
                SkeletonKenshiEntity sk = KenshiEntities.SKELETON_KENSHI.get().m_20615_(level);
                if (sk == null) continue;
                // equipWarrior and equipHive are called here with an extra true argument; the
                // default battle calls pass none.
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
            mob.m_7678_(spawnX, ground(level, spawnX, spawnZ), spawnZ,
                       (float) Math.toDegrees(angle + Math.PI), 0F);
            mob.m_20340_(true); mob.m_21530_();
            // All five share SWARM_TEST_TEAM, the same team the hunt course and overmind fight
            // use.
            mob.setTeamId(SWARM_TEST_TEAM);
            // Only the player is a valid target.
            ServerPlayer finalPlayer = player;
            // The predicate accepts only this player, so other players and every mob are ignored
            // by this goal.
            mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(mob, ServerPlayer.class,
                1, true, false, e -> e == finalPlayer));
            mobs[i] = mob;
            level.m_7967_(mob);
        }

        // Lock onto the player right away.
        for (KenshiMobBase mob : mobs) {
            // Null slots from failed creations are skipped; every created mob is given the player
            // directly.
            if (mob != null) mob.m_6710_(player);
        }
        // SWARM_DEBUG is a static flag on KenshiMobBase, shared by all its instances. Nothing here
        // resets it, so it stays on after the test until switched off separately.
        KenshiMobBase.SWARM_DEBUG = true;
        src.m_288197_(() -> Component.m_237113_(
            "§6[AlviDor]§r §c5 mobs§r (3 SK + 2 Hive), melee hunters. §eHunterGoal§r + "
            + "§edebug chat ON§r (off: /kenshi debug aidbg off)."), false);
        return 1;
    }

    // ─ Overmind — simulated grand battles ─────────────────────────────────

    private static int cmdOvermind(CommandContext<CommandSourceStack> ctx, boolean on) {
        // Only the static flag is changed; nothing in this method stores it.
        BattleOvermind.ON = on;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "[Надмозг] " + (on ? "включён" : "выключен")
                + " до перезапуска"), true);
        return 1;
    }

    private static int cmdOvermindStats(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81372_();
        // Each of the three overmind singletons returns one stats line for this level, and each
        // line is sent as its own chat message in the order Battle, City, Group.
        for (String line : List.of(
            BattleOvermind.INSTANCE.stats(level),
            CityOvermind.INSTANCE.stats(level),
            GroupOvermind.INSTANCE.stats(level))) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("[Надмозг] " + line), false);
        }
        return 1;
    }

    /**
     * Builds one faction word argument with suggestions for every FactionId constant name; fight's
     * faction argument writes the same suggestion lambda inline.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> watchFaction(String name) {
        return Commands.m_82129_(name, StringArgumentType.word())
            .suggests((c, sb) -> SharedSuggestionProvider.m_82981_(
                Arrays.stream(FactionId.values()).map(Enum::name), sb));
    }

    /**
     * /kenshi debug overmind watch count f1 f2 [f3 f4] — each faction spawns as a group on a
     * ring around the player and fights every other side; the player is put in creative mode.
     */
    private static int cmdOvermindWatch(CommandContext<CommandSourceStack> ctx, int sides) {
        // Faction groups are spread on a 26-block ring around the player. Each group targets only
        // mobs on the other watch teams, and the player is left watching in creative mode.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_230896_();
        if (player == null) { src.m_81352_(Component.m_237113_("Только для игрока")); return 0; }
        // count is read from the parsed arguments; sides is whichever value the matching executes
        // passed in.
        int count = IntegerArgumentType.getInteger(ctx, "count");
        FactionId[] factions = new FactionId[sides];
        for (int i = 0; i < sides; i++) {
            // A name that resolves to FactionId.NONE stops the command before BattleOvermind is
            // switched on, the game mode is changed or any mob spawns.
            factions[i] = FactionId.fromString(
                StringArgumentType.getString(ctx, "f" + (i + 1)));
            if (factions[i] == FactionId.NONE) {
                src.m_81352_(Component.m_237113_("Нет фракции: f" + (i + 1))); return 0;
            }
        }
        // Switches the overmind on just as the on subcommand does, then puts the player in
        // creative mode.
        BattleOvermind.ON = true;
        player.m_143403_(GameType.CREATIVE);
        ServerLevel level = src.m_81372_();
        Random rng = new Random();
        int spawned = 0;
        for (int side = 0; side < sides; side++) {
            // Sides are spaced evenly: two sides face each other across the player at 0° and 180°,
            // four sit at 90° steps.
            double a = 2 * Math.PI * side / sides;
            double cx = player.m_20185_() + Math.cos(a) * 26.0;
            double cz = player.m_20189_() + Math.sin(a) * 26.0;
            // Side index s uses team WATCH_TEAM_BASE + s, so the ids run from 100 to 103.
            int team = WATCH_TEAM_BASE + side;
            for (int i = 0; i < count; i++) {
                // Each side is a 6-wide grid around its point: i=0 is offset (−5.5, −5.5) and i=7
                // (col 1, row 1) is offset (−3.3, −3.3). With count above 36, rows go past 5 and
                // extend further along +z.
                double x = cx + ((i % 6) - 2.5) * 2.2, z = cz + ((i / 6) - 2.5) * 2.2;
                // A null ends only this side's loop; the next side is still spawned.
                KenshiMobBase mob = MobTypes.createForFaction(level, factions[side], rng);
                if (mob == null) break;
                mob.m_7678_(x, ground(level, x, z), z, (float) Math.toDegrees(a) + 90F, 0F);
                // Side colour by index; sides 0 to 3 each get a different code.
                MobTypes.name(mob, rng, side == 0 ? "§c" : side == 1 ? "§9" : side == 2 ? "§a" : "§e");
                mob.m_21530_();
                // Both the faction and the team id are set, so the overmind sees the faction while
                // the target predicate uses the team.
                mob.setFactionId(factions[side]);
                mob.setTeamId(team);
                final int own = team;
                mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(
                    mob, KenshiMobBase.class, 10, true, false,
                    e -> e instanceof KenshiMobBase km && km.getTeamId() >= WATCH_TEAM_BASE && km.getTeamId() != own));
                MobTypes.equip(mob, rng);
                level.m_7967_(mob);
                spawned++;
            }
        }
        final int n = spawned;
        src.m_288197_(() -> Component.m_237113_("[Надмозг] " + n + " бойцов, сторон " + sides
            + ". Ты в творческом режиме. Счётчики: /kenshi debug overmind stats, убрать: /kenshi debug battle clear (убирает всех мобов и отряды)"), false);
        return 1;
    }

    /**
     * /kenshi debug overmind fight &lt;faction&gt; [count] — the faction's fighters spawn in a
     * ring around the player and attack; the player first gets armor, a weapon, skill 70 and
     * survival mode.
     */
    private static int cmdOvermindFight(CommandContext<CommandSourceStack> ctx, int count) {
        // The chosen faction's mobs surround the player and go for them at once; the player is
        // kitted out first.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_230896_();
        if (player == null) { src.m_81352_(Component.m_237113_("Только для игрока")); return 0; }
        // An unknown name resolves to NONE and stops the command before the overmind flag, the kit
        // or any spawn.
        FactionId faction = FactionId.fromString(
            StringArgumentType.getString(ctx, "faction"));
        if (faction == FactionId.NONE) {
            src.m_81352_(Component.m_237113_("Нет такой фракции")); return 0;
        }
        BattleOvermind.ON = true;
        ServerLevel level = src.m_81372_();
        Random rng = new Random();
        // The kit, including the switch to survival mode, is applied before any mob exists.
        giveFightKit(player, rng);
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            // count mobs are spread evenly on a 16-block ring: with the default 12 there is one
            // every 30°.
            double a = 2 * Math.PI * i / count;
            double x = player.m_20185_() + Math.cos(a) * 16.0;
            double z = player.m_20189_() + Math.sin(a) * 16.0;
            KenshiMobBase mob = MobTypes.createForFaction(level, faction, rng);
            // break ends the ring at the first failed creation, so the reply's count can be lower
            // than requested.
            if (mob == null) break;
            mob.m_7678_(x, ground(level, x, z), z, (float) Math.toDegrees(a) + 90F, 0F);
            MobTypes.name(mob, rng, "§c");
            mob.m_21530_();
            mob.setFactionId(faction);
            // Uses SWARM_TEST_TEAM, shared with the swarm and hunt tests.
            mob.setTeamId(SWARM_TEST_TEAM);
            mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(
                mob, ServerPlayer.class, 1, true, false, e -> e == player));
            MobTypes.equip(mob, rng);
            level.m_7967_(mob);
            mob.m_6710_(player); // charge at once
            spawned++;
        }
        final int n = spawned;
        src.m_288197_(() -> Component.m_237113_("[Надмозг] " + n + " бойцов " + faction.name()
            + " вокруг тебя. Тебе выданы броня, оружие и навыки 70, режим выживания. Решения: /kenshi debug goals list, убрать: /kenshi debug battle clear"), false);
        return 1;
    }

    /** The player kit: survival mode, healed limbs, skills 70, best Kenshi armor per slot and an arsenal weapon. */
    private static void giveFightKit(ServerPlayer sp, Random rng) {
        // The game mode is set first. The limbs are then replaced with the race's default set,
        // hunger and stamina are reset, and every KenshiSkill is set to 70 before any gear is
        // handed out.
        sp.m_143403_(GameType.SURVIVAL);
        KenshiCharacter me = KenshiCharacter.of(sp);
        me.saveLimbs(me.raceKind().defaultLimbs());
        PlayerHunger.reset(sp);
        Stamina.refill(sp);
        for (KenshiSkill skill : KenshiSkill.values()) {
            me.setSkill(skill, 70);
        }
        // One pass over the item registry keeps, for each armor slot, the KenshiArmorItem with the
        // highest m_40404_. The comparison is strict, so on a tie the item seen first in registry
        // order is kept.
        EnumMap<EquipmentSlot, ArmorItem> best = new EnumMap<>(EquipmentSlot.class);
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            if (!(item instanceof KenshiArmorItem armor)) continue;
            ArmorItem cur = best.get(armor.m_40402_());
            if (cur == null || armor.m_40404_() > cur.m_40404_()) best.put(armor.m_40402_(), armor);
        }
        // Only slots that have a Kenshi armor piece are touched; any other slot keeps what the
        // player wore.
        best.forEach((slot, piece) -> swapIn(sp, slot, new ItemStack(piece)));
        // The weapon index is drawn from [0, size), so it always names an entry of the arsenal's
        // melee list.
        if (!KenshiArsenal.isEmpty()) {
            swapIn(sp, EquipmentSlot.MAINHAND,
                KenshiArsenal.byIndex(rng.nextInt(KenshiArsenal.melee().size())));
        }
    }

    /** Puts the kit piece in the slot, parking the old one in the inventory. */
    private static void swapIn(ServerPlayer sp, EquipmentSlot slot, ItemStack stack) {
        // An empty slot skips the inventory step. Otherwise m_41777_ of the old stack goes into
        // the inventory before the slot is overwritten with the kit piece.
        ItemStack old = sp.m_6844_(slot);
        if (!old.m_41619_()) sp.m_150109_().m_150079_(old.m_41777_());
        sp.m_8061_(slot, stack);
    }

    // ─ Hunt course ────────────────────────────────────────────────────────

    /**
     * Builds an obstacle corridor in the player's view direction, moves the player to its far
     * end and spawns 5 mobs behind the start that chase the player through it.
     */
    private static int cmdTestHunt(CommandContext<CommandSourceStack> ctx) {
        // Needs a player, because the corridor follows the player's facing and the player is moved
        // to its far end.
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
        level.m_8606_(1_000_000, 0, false, false);

        // The course is built before the player is moved and before the mobs spawn, so both land
        // on finished floor.
        buildHuntCourse(level, origin, fwd, rgt);

        // Move the player to the far end so the chase happens in front of them.
        BlockPos vantage = huntAt(origin, fwd, rgt, 34, 0, 0);
        // The player keeps the origin's y, the level whose cells were cleared above the corridor
        // floor.
        player.m_6021_(vantage.m_123341_() + 0.5, origin.m_123342_(), vantage.m_123343_() + 0.5);

        spawnHuntMobs(level, origin, fwd, rgt, player);
        // Turns on the same static debug flag as the swarm test.
        KenshiMobBase.SWARM_DEBUG = true;
        src.m_288197_(() -> Component.m_237113_(
            "§6[Hunt]§r 5 mobs behind you, 4 obstacles ahead. Stand still and watch. "
            + "§7(aidbg off: /kenshi debug aidbg off)"), false);
        return 1;
    }

    /** Course geometry, all in (forward, right, up) build-local units. */
    private static void buildHuntCourse(ServerLevel level, BlockPos origin, Direction fwd, Direction rgt) {
        // The corridor runs 37 cells along f. Obstacles are written after the base pass and
        // overwrite parts of it.
        BlockState air        = Blocks.f_50016_.m_49966_();
        BlockState floor      = Blocks.f_50546_.m_49966_();
        BlockState foundation = Blocks.f_50069_.m_49966_();
        BlockState wall       = Blocks.f_50222_.m_49966_();

        // 1. Corridor f∈[0..36], r∈[-2..2]: air u∈[0..3], floor at u=-1, foundation at u=-2,
        //    side walls at r=±2.
        for (int f = 0; f <= 36; f++) {
            // For each f, the 5 × 4 cells above the floor are set to air and the floor and
            // foundation layers are written. The wall loop then replaces the air at r=±2, which
            // leaves a 3-wide lane at r −1..1.
            for (int r = -2; r <= 2; r++) {
                for (int u = 0; u <= 3; u++) huntSet(level, origin, fwd, rgt, f, r, u, air);
                huntSet(level, origin, fwd, rgt, f, r, -1, floor);
                huntSet(level, origin, fwd, rgt, f, r, -2, foundation);
            }
            for (int u = 0; u <= 3; u++) {
                huntSet(level, origin, fwd, rgt, f, -2, u, wall);
                huntSet(level, origin, fwd, rgt, f,  2, u, wall);
            }
        }

        // 2. Obstacle: a 3-high block wall across the corridor at f=4..5.
        for (int r = -1; r <= 1; r++) {
            for (int u = 0; u <= 2; u++) {
                huntSet(level, origin, fwd, rgt, 4, r, u, Blocks.f_50652_.m_49966_());
                huntSet(level, origin, fwd, rgt, 5, r, u, Blocks.f_50652_.m_49966_());
            }
        }

        // 3. Obstacle: closed trapdoors over a 2-deep pit at f=10..12.
        BlockState trapdoor = Blocks.f_50216_.m_49966_()
            .m_61124_(TrapDoorBlock.f_57514_, false);
        // The trapdoors replace the floor at u=−1. The foundation laid at u=−2 in step 1 is
        // cleared along with u=−3, and a new foundation goes in at u=−4, leaving the hollow under
        // them.
        for (int r = -1; r <= 1; r++) {
            for (int f = 10; f <= 12; f++) {
                huntSet(level, origin, fwd, rgt, f, r, -1, trapdoor);
                huntSet(level, origin, fwd, rgt, f, r, -2, air);
                huntSet(level, origin, fwd, rgt, f, r, -3, air);
                huntSet(level, origin, fwd, rgt, f, r, -4, foundation);
            }
        }

        // 4. Obstacle: floor strip of another block at f=17..19.
        for (int r = -1; r <= 1; r++) {
            // Only the floor cells at u=−1 in the lane change; the foundation under them stays.
            for (int f = 17; f <= 19; f++) huntSet(level, origin, fwd, rgt, f, r, -1, Blocks.f_49991_.m_49966_());
        }

        // 5. Obstacle: closed fence gates, 2 high (u=0..1), at f=25.
        BlockState gate = Blocks.f_50192_.m_49966_()
            .m_61124_(FenceGateBlock.f_54117_, fwd)
            .m_61124_(FenceGateBlock.f_53341_, false);
        // Two gates are stacked at u=0 and u=1 on each of the three lane cells, spanning the full
        // lane width.
        for (int r = -1; r <= 1; r++) {
            huntSet(level, origin, fwd, rgt, 25, r, 0, gate);
            huntSet(level, origin, fwd, rgt, 25, r, 1, gate);
        }

        // 6. f=30..36: last stretch with a different floor block.
        for (int r = -1; r <= 1; r++) {
            // Only the floor cells at u=−1 in the lane change, over f 30..36.
            for (int f = 30; f <= 36; f++) {
                huntSet(level, origin, fwd, rgt, f, r, -1, Blocks.f_50504_.m_49966_());
            }
        }
    }

    /** 5 mobs (3 SK + 2 Hive) behind the course start, all targeting the player. */
    private static void spawnHuntMobs(ServerLevel level, BlockPos origin, Direction fwd, Direction rgt,
                                       ServerPlayer player) {
        // Five mobs in a row across r −2..2 at f=−8, eight blocks behind the course start on
        // terrain the build did not touch, all facing along fwd.
        Random rng = new Random();
        int[] rOffsets = {-2, -1, 0, 1, 2};
        KenshiMobBase[] mobs = new KenshiMobBase[5];
        for (int i = 0; i < 5; i++) {
            BlockPos spawnBp = huntAt(origin, fwd, rgt, -8, rOffsets[i], 0);
            KenshiMobBase mob;
            // Indices 0–2 become SK and 3–4 Hive; a failed creation skips its slot and leaves it
            // null.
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
            // The mob is centred on its block at the origin's y and faces the same way as the
            // corridor.
            mob.m_7678_(spawnBp.m_123341_() + 0.5, origin.m_123342_(), spawnBp.m_123343_() + 0.5,
                       fwd.m_122435_(), 0F);
            mob.m_20340_(true); mob.m_21530_();
            mob.setTeamId(SWARM_TEST_TEAM);
            // As in the swarm test, only the given player is accepted as a target.
            mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(mob, ServerPlayer.class,
                1, true, false, e -> e == player));
            mobs[i] = mob;
            level.m_7967_(mob);
        }
        // Null slots are skipped; every created mob gets the player directly after spawning.
        for (KenshiMobBase mob : mobs) {
            if (mob != null) mob.m_6710_(player);
        }
    }

    /**
     * Same arithmetic as baseAt: f follows fwd's components, r follows rgt's and u is added
     * straight to y.
     */
    private static BlockPos huntAt(BlockPos origin, Direction fwd, Direction rgt, int f, int r, int u) {
        return origin.m_7918_(
            fwd.m_122429_() * f + rgt.m_122429_() * r,
            u,
            fwd.m_122431_() * f + rgt.m_122431_() * r
        );
    }

    /**
     * Every hunt-course block goes through this single write with flags 3.
     */
    private static void huntSet(ServerLevel level, BlockPos origin, Direction fwd, Direction rgt,
                                int f, int r, int u, BlockState state) {
        level.m_7731_(huntAt(origin, fwd, rgt, f, r, u), state, 3);
    }

    // ─ Mixed brawl ────────────────────────────────────────────────────────

    private static int cmdTestMixed(CommandContext<CommandSourceStack> ctx) {
        // Four lines of 8 mobs. Team 1's SK stand at z −10 and its Hive at −14; team 2's SK stand
        // at +10 and its Hive at +14. x spreads as (i − 3.5) · 2.2, from −7.7 to +7.7, with yaw 0
        // for team 1 and 180 for team 2.
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();
        level.m_8615_(6000L);
        level.m_8606_(1_000_000, 0, false, false);

        for (int i = 0; i < 8; i++) {
            SkeletonKenshiEntity sk = KenshiEntities.SKELETON_KENSHI.get().m_20615_(level);
            if (sk != null) {
                sk.m_7678_(pos.f_82479_ + (i-3.5)*2.2, ground(level, pos.f_82479_ + (i-3.5)*2.2, pos.f_82481_-10), pos.f_82481_-10, 0, 0);
                KenshiCommand.equipWarrior(sk, rng);
                sk.m_6593_(Component.m_237113_(KenshiNames.randomSk(rng)));
                sk.m_20340_(true); sk.m_21530_();
                // Team ids 1 and 2 are what addMixedTarget compares, so SK and Hive on the same
                // team ignore each other.
                sk.setTeamId(1);
                addMixedTarget(sk, 1);
                level.m_7967_(sk);
            }
        }
        for (int i = 0; i < 8; i++) {
            HiveEntity hive = KenshiEntities.HIVE.get().m_20615_(level);
            if (hive != null) {
                hive.m_7678_(pos.f_82479_ + (i-3.5)*2.2, ground(level, pos.f_82479_ + (i-3.5)*2.2, pos.f_82481_-14), pos.f_82481_-14, 0, 0);
                KenshiCommand.equipHive(hive, rng);
                hive.m_6593_(Component.m_237113_(KenshiNames.randomHive(rng)));
                hive.m_20340_(true); hive.m_21530_();
                hive.setTeamId(1);
                addMixedTarget(hive, 1);
                level.m_7967_(hive);
            }
        }
        for (int i = 0; i < 8; i++) {
            SkeletonKenshiEntity sk2 = KenshiEntities.SKELETON_KENSHI.get().m_20615_(level);
            if (sk2 != null) {
                sk2.m_7678_(pos.f_82479_ + (i-3.5)*2.2, ground(level, pos.f_82479_ + (i-3.5)*2.2, pos.f_82481_+10), pos.f_82481_+10, 180, 0);
                KenshiCommand.equipWarrior(sk2, rng);
                sk2.m_6593_(Component.m_237113_(KenshiNames.randomSk(rng)));
                sk2.m_20340_(true); sk2.m_21530_();
                sk2.setTeamId(2);
                addMixedTarget(sk2, 2);
                level.m_7967_(sk2);
            }
        }
        for (int i = 0; i < 8; i++) {
            HiveEntity hive = KenshiEntities.HIVE.get().m_20615_(level);
            if (hive != null) {
                hive.m_7678_(pos.f_82479_ + (i-3.5)*2.2, ground(level, pos.f_82479_ + (i-3.5)*2.2, pos.f_82481_+14), pos.f_82481_+14, 180, 0);
                KenshiCommand.equipHive(hive, rng);
                hive.m_6593_(Component.m_237113_(KenshiNames.randomHive(rng)));
                hive.m_20340_(true); hive.m_21530_();
                hive.setTeamId(2);
                addMixedTarget(hive, 2);
                level.m_7967_(hive);
            }
        }
        src.m_288197_(() -> Component.m_237113_(
            "§6[AlviDor]§r Squad §a1§r (§eSK§r + §cHive§r) vs Squad §b2§r (§eSK§r + §cHive§r)  §716x16§r"), false);
        return 1;
    }

    /**
     * A target must pass the Monster class filter and also be a CombatMobEntity whose team id is
     * neither the mob's own nor 0, so mobs with team 0 are left alone.
     */
    private static void addMixedTarget(Mob mob, int ownTeamId) {
        mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(mob, Monster.class,
            5, true, false, e -> e instanceof CombatMobEntity cme
                && cme.getTeamId() != ownTeamId
                && cme.getTeamId() != 0));
    }

    // ─ Stand gallery ──────────────────────────────────────────────────────

    private static int cmdTestStand(CommandContext<CommandSourceStack> ctx) {
        // Spawns a 3 × 15 grid of stands: one row per mob kind, one column per armor and stance
        // configuration.
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        level.m_8615_(6000L);
        level.m_8606_(1_000_000, 0, false, false);

        // 3 rows × 15 columns give 45 stands. x = (col − 4) · 3, so column 0 sits 12 blocks toward
        // −x and column 14 sits 30 blocks toward +x; rows are 5 apart, starting 3 blocks toward
        // +z. y is the source's, not the ground height.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < STAND_ARMOR.length; col++) {
                double x = pos.f_82479_ + (col - 4) * 3.0;
                double z = pos.f_82481_ + row * 5.0 + 3.0;
                LivingEntity mob = spawnStandMob(level, row, x, pos.f_82480_, z);
                if (mob != null) {
                    // Armor goes on before the stance, so the stance's main-hand and offhand items
                    // are set last.
                    applyStandArmor(mob, row, STAND_ARMOR[col]);
                    applyStandStance(mob, STAND_STANCE[col]);
                    // The tag follows the same row order as spawnStandMob's switch: 0 SK, 1 SMK,
                    // anything else Hive.
                    String typeTag = row == 0 ? "SK" : row == 1 ? "SMK" : "Hive";
                    mob.m_6593_(Component.m_237113_(typeTag + " " + STAND_LABEL[col]));
                    mob.m_20340_(true);
                    level.m_7967_(mob);
                }
            }
        }
        src.m_288197_(() -> Component.m_237113_(
            "§6[AlviDor]§r Stands: §eSK§r / §bSMK§r / §cHive§r  ×  15 configurations (45 mobs). NoAI=true."), false);
        return 1;
    }

    /**
     * Row 0 is "sk", row 1 "smk" and any other row "hive". Every stand gets yaw 180 and
     * m_21557_(true). A null from create is returned unchanged and the caller skips it.
     */
    private static LivingEntity spawnStandMob(ServerLevel level, int row, double x, double y, double z) {
        String key = switch (row) {
            case 0 -> "sk";
            case 1 -> "smk";
            default -> "hive";
        };
        KenshiMobBase e = MobTypes.create(level, key);
        if (e != null) {
            e.m_7678_(x, y, z, 180F, 0F);
            e.m_21557_(true);
            e.m_21530_();
        }
        return e;
    }

    /**
     * A null material, as in column 0, leaves the stand bare. Otherwise set[1] goes to CHEST and
     * set[2] to LEGS, and set[0] to HEAD on row 2 only, so each ARMOR_SETS entry needs at least
     * three stacks in that order.
     */
    private static void applyStandArmor(LivingEntity mob, int row, String mat) {
        if (mat == null) return;
        ItemStack[] set = KenshiCommand.ARMOR_SETS.get(mat);
        // Chest + legs for all rows; helmet only for Hive (row 2).
        mob.m_8061_(EquipmentSlot.CHEST, set[1].m_41777_());
        mob.m_8061_(EquipmentSlot.LEGS,  set[2].m_41777_());
        if (row == 2) mob.m_8061_(EquipmentSlot.HEAD, set[0].m_41777_());
    }

    /** Hand items and combat flags for a stand stance. */
    private static void applyStandStance(LivingEntity mob, int stance) {
        // Codes 4–6 repeat the main-hand items of 1–3 with combat mode on. Code 7 adds the offhand
        // item, combat mode and blocking; 8 and 9 have the same two-item pairing, without and with
        // combat mode. The flags apply only to a CombatMobEntity, so other mobs just receive the
        // items.
        switch (stance) {
            case 1 -> { mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_)); }
            case 2 -> { mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_)); }
            case 3 -> { mob.m_8061_(EquipmentSlot.MAINHAND,
                            new ItemStack(KenshiItems.crossbow(KenshiCrossbow.RANGER).get())); }
            case 4 -> { mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                        if (mob instanceof CombatMobEntity cme) cme.setCombatMode(true); }
            case 5 -> { mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_));
                        if (mob instanceof CombatMobEntity cme) cme.setCombatMode(true); }
            case 6 -> { mob.m_8061_(EquipmentSlot.MAINHAND,
                            new ItemStack(KenshiItems.crossbow(KenshiCrossbow.RANGER).get()));
                        if (mob instanceof CombatMobEntity cme) cme.setCombatMode(true); }
            case 7 -> { mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                        mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
                        if (mob instanceof CombatMobEntity cme) { cme.setCombatMode(true); cme.setBlocking(true); } }  // blocking
            case 8 -> { mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                        mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_)); }
            case 9 -> { mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                        mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
                        if (mob instanceof CombatMobEntity cme) cme.setCombatMode(true); }
            default -> { /* stance 0 → empty hands */ }
        }
    }

    // ─ Animation test ─────────────────────────────────────────────────────
    // Spawns a frozen SK tagged "anim_test" for checking attack animations.

    private static int cmdTestAnim(CommandContext<CommandSourceStack> ctx) {
        // Spawns one SK at the source's exact position with no ground adjustment, tagged anim_test
        // so the kill selector quoted in the reply can find it.
        CommandSourceStack src = ctx.getSource();
        ServerLevel sl = src.m_81372_();
        Vec3 pos = src.m_81371_();

        SkeletonKenshiEntity mob = KenshiEntities.SKELETON_KENSHI.get().m_20615_(sl);
        // A failed creation is reported as an error and returns 0 without spawning anything.
        if (mob == null) {
            src.m_81352_(Component.m_237113_("Failed to create entity"));
            return 0;
        }

        mob.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0F, 0F);
        mob.m_20049_("anim_test");
        mob.m_21530_();
        // m_21557_(true) is applied as for the stand gallery, before the mob is added.
        mob.m_21557_(true);
        sl.m_7967_(mob);

        src.m_288197_(() -> Component.m_237113_(
            "§6[AlviDor]§r Spawned AnimTest mob — cycles 5 attack animations every second. "
            + "§7(/kill @e[tag=anim_test] to remove)"), false);
        return 1;
    }

    // ─ Shared helpers ─────────────────────────────────────────────────────

    /** Visual-only lightning bolt. */
    private static void spawnBolt(ServerLevel level, double x, double y, double z) {
        // Creation can fail, in which case the bolt is skipped without notice, so phase 2 can show
        // fewer than its 70 bolts. m_20874_(true) is set before the bolt is added to the level.
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt != null) {
            bolt.m_6027_(x, y, z);
            bolt.m_20874_(true);
            level.m_7967_(bolt);
        }
    }
}
