package com.alvidor.command;

import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * {@code /kenshi debug emblem} — spawns a row of every body type in front of the player,
 * in Holy Nation faction, with their AI suspended. Use {@code clear} to despawn them.
 */
public final class DebugEmblemCommand {

    /**
     * clear() finds stand mobs by the "[стенд]" part of this prefix, so changing that text leaves
     * earlier stands unremovable.
     */
    private static final String TAG = "§8[стенд]§r ";

    private DebugEmblemCommand() {}

    /** Body types shown on the emblem stand. */
    private static final List<String> BODIES = List.of(
            "human", "shek_male", "shek_female", "hive", "hive_warrior", "hive_prince",
            "sk", "smk", "screamer", "soldier", "fishman", "cannibal_skinny",
            "deadhive", "deadhive_warrior");

    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("emblem")
                .requires(src -> src.m_6761_(2))   // debug — needs op
                .executes(DebugEmblemCommand::spawn)
                .then(Commands.m_82127_("clear").executes(DebugEmblemCommand::clear));
    }

    /** Spawn the row of bodies a few blocks in front of the player. */
    private static int spawn(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp = src.m_230896_();
        // Run without a player (console, command block), there is no facing to place the row by,
        // so nothing spawns and the result is 0.
        if (sp == null) {
            src.m_81352_(Component.m_237113_("нужен игрок — стенд ставится перед ним"));
            return 0;
        }
        ServerLevel level = sp.m_284548_();
        Random rng = new Random(level.m_46467_());
        float yaw = sp.m_146908_();
        // Line perpendicular to the look direction, a few blocks ahead of the player.
        double dx = -Math.sin(Math.toRadians(yaw)), dz = Math.cos(Math.toRadians(yaw));
        // (dx, dz) rotated by 90 degrees, still unit length, so offsets along it are in blocks.
        double px = -dz, pz = dx;                       // perpendicular
        int placed = 0;
        for (int i = 0; i < BODIES.size(); i++) {
            KenshiMobBase mob = MobTypes.create(level, BODIES.get(i));
            if (mob == null) continue;
            // Centres the row on the look line: with 14 bodies, i = 0 gives -13 and i = 13 gives
            // +13.
            double off = (i * 2.0) - (BODIES.size() - 1);   // 2 blocks apart
            double x = sp.m_20185_() + dx * 5 + px * off;
            double z = sp.m_20189_() + dz * 5 + pz * off;
            // The height is sampled at the floored column, so each body lands on that column's
            // surface.
            int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            mob.m_7678_(bx + 0.5, y, bz + 0.5, yaw, 0);
            mob.m_5618_(yaw);
            mob.m_5616_(yaw);
            mob.f_19859_ = yaw;
            mob.setFactionId(FactionId.HOLY_NATION);
            mob.setLeaderTier(0);
            mob.m_6593_(Component.m_237113_(TAG + BODIES.get(i)));
            mob.m_20340_(true);
            mob.m_21530_();
            mob.m_20331_(true);
            level.m_7967_(mob);
            mob.suspendAi(AiSuspension.Reason.DEBUG);
            placed++;
        }
        // The message lambdas need an effectively final copy of the count.
        final int n = placed;
        src.m_288197_(() -> Component.m_237113_("Стенд плащей: " + n + " моделей, стоят спиной, ИИ выключен")
                .m_130940_(ChatFormatting.GREEN), false);
        src.m_288197_(() -> Component.m_237113_(
                "правь глядя на нужного: /kenshi debug cloak y 0.05  ·  убрать: /kenshi debug emblem clear")
                .m_130940_(ChatFormatting.GRAY), false);
        // Counts only bodies MobTypes could create, so 0 means nothing was placed.
        return placed;
    }

    /** Despawn every emblem-stand mob nearby. */
    private static int clear(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        // Only stand-spawned bodies carry the [стенд] name tag — other mobs are untouched.
        AABB box = new AABB(
                BlockPos.m_274446_(src.m_81371_())).m_82400_(64);
        int n = 0;
        for (KenshiMobBase m : level.m_6443_(
                KenshiMobBase.class, box,
                e -> e.m_7770_() != null
                        && e.m_7770_().getString().contains("[стенд]"))) {
            m.m_146870_();
            n++;
        }
        final int removed = n;
        src.m_288197_(() -> Component.m_237113_("убрано со стенда: " + removed)
                .m_130940_(ChatFormatting.GREEN), false);
        return removed;
    }
}
