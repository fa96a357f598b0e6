/*
 * Registers the cleanup and retry debug subcommands on the debug node it is given, and carries
 * them out on the server's levels. "cleanup" resets the area around the command source in fixed
 * steps: the battle field, every siege operation, siege engines and raid marches, ballista turrets
 * in loaded chunks, then wall breaches, cracks and nearby rubble, reporting a count for each.
 * "cleanup bolts" totals BoltJanitor.clearAll over every level. "siegehubretry" drops only the
 * scripted operations and sets startupSiegePending on SiegeData.
 */
package com.alvidor.command;

import com.alvidor.block.turret.BallistaTurretBlockEntity;
import com.alvidor.entity.projectile.BoltJanitor;
import com.alvidor.entity.siege.CatapultEntity;
import com.alvidor.entity.siege.RaidMarchEntity;
import com.alvidor.entity.siege.SiegeData;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.util.LoadedChunks;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Cleanup, wipes and retry debug commands. */
final class DebugCleanupCommands {
    private DebugCleanupCommands() {}

    /**
     * Half-width in blocks of the square swept by cleanup; the chunk radius used for turrets (375)
     * and the rubble radius come from the same distance.
     */
    private static final int RADIUS = 6000;

    // ── cleanup bolts — разовая уборка болтов баллист во всех измерениях ─────

    private static int cmdCleanupBolts(CommandContext<CommandSourceStack> ctx) {
        // total sums every level's count, including levels that returned 0, while per lists only
        // the non-zero ones.
        int total = 0;
        StringBuilder per = new StringBuilder();
        for (ServerLevel lvl : ctx.getSource().m_81377_().m_129785_()) {
            int n = BoltJanitor.clearAll(lvl);
            // Example: counts of 3 and 0 in two levels leave per as " <key>=3", which is trimmed
            // and shown in parentheses; if every count is 0 the parentheses are left out.
            if (n > 0) per.append(' ').append(lvl.m_46472_().m_135782_()).append('=').append(n);
            total += n;
        }
        // The lambda can only capture an effectively final copy of the running total.
        final int t = total;
        ctx.getSource().m_288197_(() -> Component.m_237113_("§6[AlviDor]§r убрано болтов баллист: "
                + t + (per.length() > 0 ? " (" + per.toString().trim() + ")" : "")), true);
        // The command result is the number of bolts cleared, so it is 0 when none were found.
        return total;
    }

    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        // The bare "cleanup" literal runs the full cleanup, and its "bolts" child runs only the
        // bolt sweep.
        debug.then(Commands.m_82127_("cleanup").executes(DebugCleanupCommands::cmdCleanup)
                .then(Commands.m_82127_("bolts").executes(DebugCleanupCommands::cmdCleanupBolts)));
        debug.then(Commands.m_82127_("siegehubretry").executes(DebugCleanupCommands::cmdSiegeHubRetry));
    }

    // ── siegehubretry — закрыть сценарные осады, чтобы они развернулись заново

    private static int cmdSiegeHubRetry(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81372_();
        SiegeData siegeData = SiegeData.get(level);
        // removed first holds the size before filtering and is then reduced by the size after it,
        // giving the number of scripted operations dropped; for example 5 operations with 2
        // scripted gives 5 - 3 = 2.
        int removed = siegeData.operations.size();
        siegeData.operations.removeIf(op -> op.scripted);
        removed -= siegeData.operations.size();
        // Unscripted operations stay in place; only this flag and the missing scripted entries
        // lead to a new deployment, as the chat message tells the user.
        siegeData.startupSiegePending = true;
        siegeData.m_77762_();
        int fRemoved = removed;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[Cleanup]§r сценарная осада сброшена (закрыто §e" + fRemoved
                        + "§r), переразвернётся при следующей загрузке чанков Хаба."), false);
        return 1;
    }

    private static int cmdCleanup(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        BlockPos center = BlockPos.m_274446_(pos);

        // 0. поле боя
        DebugBattleCommands.clearField(src);

        // 1. операции осады
        SiegeData siegeData = SiegeData.get(level);
        // The size is read before the list is cleared, because afterwards it is always 0.
        int ops = siegeData.operations.size();
        siegeData.operations.clear();
        siegeData.m_77762_();

        // 2. осадные машины
        AABB box = new AABB(
                pos.f_82479_ - RADIUS, -64, pos.f_82481_ - RADIUS, pos.f_82479_ + RADIUS, 320, pos.f_82481_ + RADIUS);
        List<CatapultEntity> engines =
                level.m_45976_(CatapultEntity.class, box);
        engines.forEach(Entity::m_146870_);
        // 2b. марши набегов
        List<RaidMarchEntity> marches =
                level.m_45976_(RaidMarchEntity.class, box);
        marches.forEach(Entity::m_146870_);

        int turrets = 0;
        // 3. баллисты в загруженных чанках радиуса (RADIUS / 16 чанков) сносятся
        int cr = 375;
        // Shifting right by 4 floors block coordinates to chunk coordinates, negatives included: x
        // = -1 gives chunk -1 and x = 33 gives chunk 2.
        int ccx = center.m_123341_() >> 4, ccz = center.m_123343_() >> 4;
        for (int cx = ccx - cr; cx <= ccx + cr; cx++)
            for (int cz = ccz - cr; cz <= ccz + cr; cz++) {
                // Only chunks that LoadedChunks reports as loaded reach the chunk lookup, so
                // unloaded turrets are not counted.
                if (!LoadedChunks.chunk(level, cx, cz)) continue;
                LevelChunk chunk = level.m_6325_(cx, cz);
                // копия: снос блока меняет карту блок-сущностей чанка
                var tays = new ArrayList<>(chunk.m_62954_().values());
                for (BlockEntity be : tays) {
                    if (be instanceof BallistaTurretBlockEntity) {
                        level.m_46961_(be.m_58899_(), false);
                        // turrets counts each ballista found, whatever the block-removal call
                        // does.
                        turrets++;
                    }
                }
            }

        // 4. урон стен: проломы заделываются, трещины чинятся
        SiegeDamageData siege = SiegeDamageData.get(level);
        int breaches = 0, cracks = 0, rubble = 0;
        // Breaches and cracks are taken from every stored position regardless of distance; only
        // rubble is limited to RADIUS around the center.
        for (BlockPos p : siege.breachPositions())
            if (siege.fillBreach(level, p)) breaches++;
        for (BlockPos p : siege.crackPositions())
            if (siege.repairCrack(level, p, 999f)) cracks++;
        // 5. завалы в радиусе вокруг
        for (BlockPos p : siege.rubbleNear(center, RADIUS))
            if (siege.clearRubble(level, p)) rubble++;

        // The counts are copied into finals so the feedback lambda can capture them.
        final int fOps = ops, fEngines = engines.size(), fMarches = marches.size(), fTurrets = turrets,
                  fBreaches = breaches, fCracks = cracks, fRubble = rubble;
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[Cleanup]§r осад §e%d§r, машин §e%d§r, маршей §e%d§r, турелей §e%d§r, "
                + "шрамы: пролом §e%d§r / трещин §e%d§r / завалов §e%d§r",
                fOps, fEngines, fMarches, fTurrets,
                fBreaches, fCracks, fRubble)), false);
        // Returns 1 whatever was cleared, unlike the bolt command, which returns its count.
        return 1;
    }
}
