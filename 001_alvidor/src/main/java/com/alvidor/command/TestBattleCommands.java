/*
 * Provides quick combat tests. "ktb" sets four of the player's skills to one level and spawns up
 * to 20 randomly typed mobs at another level, in an arc facing the player. "ktbc" clears the field
 * through DebugBattleCommands.clearField, and both commands are gated by KenshiCommandGate.allows.
 * Before each mob is added to the level, it gets its skills, MobTypes equipment, a name coloured
 * by level, the shared team id and a targeting goal aimed only at the command's player.
 */
package com.alvidor.command;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.PlayerSkillState;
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

final class TestBattleCommands {
    /**
     * Used when the optional count is omitted; MAX_COUNT is the upper bound of that argument.
     */
    private static final int DEFAULT_COUNT = 1;
    private static final int MAX_COUNT = 20;
    private static final int BATTLE_TEAM = 88;
    /**
     * Distance from the player's position to each spawn point.
     */
    private static final double SPAWN_RADIUS = 7.0;

    private TestBattleCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.m_82127_("ktb")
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
                            IntegerArgumentType.getInteger(ctx, "count"))))))
        );

        dispatcher.register(
            Commands.m_82127_("ktbc")
                .requires(KenshiCommandGate::allows)
                .executes(TestBattleCommands::clearBattle)
        );
    }

    private static int spawnBattle(CommandContext<CommandSourceStack> ctx, int playerLevel, int enemyLevel, int count) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_230896_();
        if (player == null) {
            src.m_81352_(Component.m_237113_("§c[KBattle]§r Players only."));
            return 0;
        }

        // The player's skills are set first, so the chosen level applies even if no mob gets
        // created.
        setPlayerSkills(player, playerLevel);

        ServerLevel level = src.m_81372_();
        Vec3 pos = player.m_20182_();
        Random rng = new Random();
        level.m_8615_(6000L);
        level.m_8606_(1000000, 0, false, false);

        // Forward is (−sin, cos) and right is (cos, sin) of this angle in radians; these two
        // vectors are the basis for the arc offsets below.
        float yawRad = (float) Math.toRadians(player.m_146908_());
        double fwdX = -Math.sin(yawRad);
        double fwdZ = Math.cos(yawRad);
        double rgtX = Math.cos(yawRad);
        double rgtZ = Math.sin(yawRad);

        // Spread mobs in a 120° arc in front of the player
        for (int i = 0; i < count; i++) {
            // Spreads the mobs evenly from −60° to +60°: a count of 3 gives −60°, 0° and 60°. A
            // single mob sits straight ahead, which also avoids dividing by zero.
            double spread = count == 1 ? 0 : Math.toRadians(-60.0 + 120.0 * i / (count - 1));
            double wx = pos.f_82479_ + fwdX * SPAWN_RADIUS * Math.cos(spread) + rgtX * SPAWN_RADIUS * Math.sin(spread);
            double wz = pos.f_82481_ + fwdZ * SPAWN_RADIUS * Math.cos(spread) + rgtZ * SPAWN_RADIUS * Math.sin(spread);
            // Takes atan2 of the vector from the mob back to the player, negated and converted to
            // degrees, so each mob starts out facing the player.
            float mobYaw = -(float) Math.toDegrees(Math.atan2(pos.f_82479_ - wx, pos.f_82481_ - wz));
            KenshiMobBase mob = createMob(level, wx, pos.f_82480_, wz, mobYaw, rng);
            // createMob returns null when MobTypes cannot build the chosen id; that mob is
            // skipped, yet the reply still reports the requested count.
            if (mob == null) continue;
            setMobSkills(mob, enemyLevel);
            MobTypes.equip(mob, rng);
            // A mob holding a crossbow gets one of two backup stacks, chosen 50/50, in slot 0 of
            // its personal inventory.
            if (mob.m_21205_().m_41720_() instanceof CrossbowItem) {
                ItemStack backup = rng.nextBoolean() ? new ItemStack(Items.f_42383_) : new ItemStack(Items.f_42386_);
                mob.getPersonalInventory().m_6836_(0, backup);
            }
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                mob.m_21409_(slot, 0f);
            }
            mob.m_6593_(Component.m_237113_(levelColor(enemyLevel) + MobTypes.nameFor(mob, rng)));
            mob.m_20340_(true);
            mob.m_21530_();
            mob.setTeamId(BATTLE_TEAM);
            ServerPlayer fp = player;
            // The predicate accepts only this player, so this goal never picks another player as a
            // target.
            mob.f_21346_.m_25352_(0,
                new NearestAttackableTargetGoal<>(mob, ServerPlayer.class, 1, true, false, e -> e == fp));
            level.m_7967_(mob);
            mob.m_6710_(player);
        }

        src.m_288197_(() -> Component.m_237113_("§6[KBattle]§r You §e" + playerLevel + "§r, enemies §e" + enemyLevel + "§r, spawning §e" + count + "§r mobs"), false);
        return 1;
    }

    /**
     * Only these four skills change, each synced on its own; the player's other skills keep their
     * level and XP.
     */
    private static void setPlayerSkills(ServerPlayer player, int level) {
        for (KenshiSkill skill : new KenshiSkill[]{
            KenshiSkill.TOUGHNESS, KenshiSkill.MELEE_ATTACK, KenshiSkill.MELEE_DEFENCE, KenshiSkill.STRENGTH
        }) {
            PlayerSkillState.setLevel(player, skill, level);
            PlayerSkillState.setXp(player, skill, 0f);
            SkillCommands.syncSkill(player, skill);
        }
    }

    private static void setMobSkills(KenshiMobBase mob, int level) {
        for (KenshiSkill skill : new KenshiSkill[]{
            KenshiSkill.TOUGHNESS, KenshiSkill.MELEE_ATTACK, KenshiSkill.MELEE_DEFENCE, KenshiSkill.STRENGTH
        }) {
            mob.setSkillLevel(skill, level);
        }
    }

    private static KenshiMobBase createMob(ServerLevel level, double x, double y, double z, float yaw, Random rng) {
        // Each of the three type ids has an equal 1-in-3 chance.
        String id = switch (rng.nextInt(3)) {
            case 0 -> "sk";
            case 1 -> "smk";
            default -> "hive";
        };
        KenshiMobBase mob = MobTypes.create(level, id);
        if (mob != null) mob.m_7678_(x, y, z, yaw, 0f);
        return mob;
    }

    private static int clearBattle(CommandContext<CommandSourceStack> ctx) {
        return DebugBattleCommands.clearField(ctx.getSource());
    }

    /**
     * Colour bands: 0–20 gives §7, 21–60 gives §e and 61–100 gives §c, so level 60 is §e and level
     * 61 is §c.
     */
    private static String levelColor(int level) {
        if (level >= 61) return "§c";
        if (level >= 21) return "§e";
        return "§7";
    }
}
