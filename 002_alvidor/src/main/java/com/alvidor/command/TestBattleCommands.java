package com.alvidor.command;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.skills.KenshiSkill;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /ktb} (spawn an N-mob attack) and {@code /ktbc} (clear it).
 *
 * <p>The player's four combat skills (Toughness / Melee Attack / Melee Defense / Strength) are set
 * to {@code level}; {@code count} mobs (default {@value #DEFAULT_COUNT}, up to {@value #MAX_COUNT},
 * fanned across a sector ahead) spawn {@value #SPAWN_RADIUS} m away at {@code enemyLevel}. Levels are
 * color-coded: {@code 0-20} grey, {@code 21-60} yellow, {@code 61+} red (applied to the mob name).
 * Spawning forces noon and clear weather.
 */
final class TestBattleCommands {

    /**
     * Used when the optional count argument is left off.
     */
    private static final int DEFAULT_COUNT = 1;
    /**
     * Also the upper bound of the count argument, so spawnBattle never receives more than this.
     */
    private static final int MAX_COUNT = 20;
    /** Team id given to the spawned battle mobs. */
    private static final int BATTLE_TEAM = 88;
    /** Distance ahead of the player that the mobs spawn at. */
    private static final double SPAWN_RADIUS = 7.0;

    private TestBattleCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("ktb")
                .requires(KenshiCommandGate::allows)
                .then(Commands.m_82129_("myLevel", IntegerArgumentType.integer(0, 100))
                        .then(Commands.m_82129_("enemyLevel", IntegerArgumentType.integer(0, 100))
                                .executes(ctx -> spawnBattle(ctx,
                                        IntegerArgumentType.getInteger(ctx, "myLevel"),
                                        IntegerArgumentType.getInteger(ctx, "enemyLevel"),
                                        DEFAULT_COUNT))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, MAX_COUNT))
                                        .executes(ctx -> spawnBattle(ctx,
                                                IntegerArgumentType.getInteger(ctx, "myLevel"),
                                                IntegerArgumentType.getInteger(ctx, "enemyLevel"),
                                                IntegerArgumentType.getInteger(ctx, "count")))))));

        dispatcher.register(Commands.m_82127_("ktbc")
                .requires(KenshiCommandGate::allows)
                .executes(TestBattleCommands::clearBattle));
    }

    /** Spawns {@code count} combat-skilled mobs ahead of the player, all targeting only the player. */
    private static int spawnBattle(CommandContext<CommandSourceStack> ctx,
                                   int playerLevel, int enemyLevel, int count) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_230896_();
        // Sources without a player, such as the console or command blocks, get an error and a 0
        // result. Nothing has been changed at that point.
        if (player == null) {
            src.m_81352_(Component.m_237113_("§c[KBattle]§r Players only."));
            return 0;
        }

        // Player combat skills.
        setPlayerSkills(player, playerLevel);

        // Player skills are already set here; the world and mob changes follow.
        ServerLevel level = src.m_81372_();
        Vec3 pos = player.m_20182_();
        Random rng = new Random();

        // Fight in the bright: force noon and clear weather.
        level.m_8615_(6000L);
        level.m_8606_(1_000_000, 0, false, false); // clear weather

        // Fan mobs across a sector ahead: a single mob dead ahead, several spread evenly.
        float yawRad = (float) Math.toRadians(player.m_146908_());
        double fwdX = -Math.sin(yawRad), fwdZ = Math.cos(yawRad);   // horizontal forward
        double rgtX = Math.cos(yawRad), rgtZ = Math.sin(yawRad);    // horizontal right

        // The chat line at the end reports the requested count, even when some createMob calls
        // return null and are skipped.
        for (int i = 0; i < count; i++) {
            // Evenly spaced from -60° to +60° across a 120° sector.
            double off = count == 1 ? 0 : Math.toRadians(-60 + 120.0 * i / (count - 1));
            // Each mob sits SPAWN_RADIUS from the player at the player's own height, without
            // checking the terrain.
            double wx = pos.f_82479_ + fwdX * SPAWN_RADIUS * Math.cos(off) + rgtX * SPAWN_RADIUS * Math.sin(off);
            double wz = pos.f_82481_ + fwdZ * SPAWN_RADIUS * Math.cos(off) + rgtZ * SPAWN_RADIUS * Math.sin(off);
            // Each mob faces back toward the player so it immediately closes in.
            float mobYaw = -(float) Math.toDegrees(Math.atan2(pos.f_82479_ - wx, pos.f_82481_ - wz));

            KenshiMobBase mob = createMob(level, wx, pos.f_82480_, wz, mobYaw, rng);
            if (mob == null) continue;

            setMobSkills(mob, enemyLevel);                  // 1. skills first
            MobTypes.equip(mob, rng);                       // 2. then gear
            if (mob.m_21205_().m_41720_() instanceof CrossbowItem) {  // 3. no firing from range here
                // Picks one of two items with even odds and puts it in personal inventory slot 0.
                ItemStack backup = rng.nextBoolean()
                        ? new ItemStack(Items.f_42383_) : new ItemStack(Items.f_42386_);
                mob.getPersonalInventory().m_6836_(0, backup);
            }
            // 4. no equipment drops.
            for (EquipmentSlot s : EquipmentSlot.values()) mob.m_21409_(s, 0.0f);
            mob.m_6593_(Component.m_237113_(levelColor(enemyLevel) + MobTypes.nameFor(mob, rng)));
            mob.m_20340_(true);
            mob.m_21530_();

            // Lock onto only the invoking player: own battle team, and a target goal that accepts just that player.
            mob.setTeamId(BATTLE_TEAM);
            // Priority 0 with random interval 1, mustSee true and mustReach false. The predicate
            // only accepts the invoking player.
            mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(
                    mob, ServerPlayer.class, 1, true, false, e -> e == player));

            // The mob is added to the level before its target is set, so it starts the fight
            // already locked on.
            level.m_7967_(mob);
            mob.m_6710_(player);
        }

        src.m_288197_(() -> Component.m_237113_("§6[KBattle]§r You §e" + playerLevel
                + "§r, enemies §e" + enemyLevel + "§r, spawning §e" + count + "§r mobs"), false);
        return 1;
    }

    /** Sets the four combat skills — Toughness, Melee Attack, Melee Defense, Strength — each to {@code level}. */
    private static void setPlayerSkills(ServerPlayer player, int level) {
        // The same four skills as setMobSkills. Change both lists together.
        for (KenshiSkill s : new KenshiSkill[]{KenshiSkill.TOUGHNESS, KenshiSkill.MELEE_ATTACK,
                KenshiSkill.MELEE_DEFENCE, KenshiSkill.STRENGTH}) {
            KenshiCharacter.of(player).setSkill(s, level);
        }
    }

    /** Sets the same four skills on a mob via its {@code setSkillLevel}. */
    private static void setMobSkills(KenshiMobBase mob, int level) {
        for (KenshiSkill s : new KenshiSkill[]{KenshiSkill.TOUGHNESS, KenshiSkill.MELEE_ATTACK,
                KenshiSkill.MELEE_DEFENCE, KenshiSkill.STRENGTH}) {
            mob.setSkillLevel(s, level);
        }
    }

    /** Picks a random combat mob type and creates it at the position, or null if creation failed. */
    private static KenshiMobBase createMob(ServerLevel level, double x, double y, double z,
                                           float yaw, Random rng) {
        // Each of the three keys is picked with equal 1/3 odds.
        String key = switch (rng.nextInt(3)) {
            case 0 -> "sk";
            case 1 -> "smk";
            default -> "hive";
        };
        KenshiMobBase mob = MobTypes.create(level, key);
        if (mob != null) mob.m_7678_(x, y, z, yaw, 0);
        return mob;
    }

    /** Clears the test field via {@link DebugBattleCommands#clearField}. */
    private static int clearBattle(CommandContext<CommandSourceStack> ctx) {
        return DebugBattleCommands.clearField(ctx.getSource());
    }

    /** Color-codes a level number for display: 0-20 grey, 21-60 yellow, 61+ red. */
    private static String levelColor(int level) {
        // Bounds are inclusive: 20 is grey, 21 and 60 are yellow, 61 is red.
        if (level >= 61) return "§c";
        if (level >= 21) return "§e";
        return "§7";
    }
}
