/*
 * Three debug cleanup actions registered under one "cleanup" node. Without a subcommand it clears
 * the battlefield around the command source: ownerless campaigns aimed within RADIUS, no-drop
 * siege engines, catapults, turrets and debris in loaded chunks, restorable phantoms, and every
 * siege crack. "bolts" asks BoltJanitor to clear each server level and reports per-dimension
 * counts. "world" walks every level except the limbo dimension and discards unprotected
 * KenshiMobBase mobs; in the overworld it also purges map agents and dismisses ownerless
 * campaigns. Each handler finishes by sending a summary with its counts.
 */
package com.alvidor.command;

import com.alvidor.alife.AgentSystem;
import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.block.turret.TurretBlockEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.Mark;
import com.alvidor.entity.projectile.BoltJanitor;
import com.alvidor.entity.siege.CatapultEntity;
import com.alvidor.entity.siege.SiegeEngines;
import com.alvidor.limbo.RaceLimbo;
import com.alvidor.ruin.DebrisBlockEntity;
import com.alvidor.ruin.PhantomIndex;
import com.alvidor.ruin.Ruin;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.util.LoadedChunks;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Campaigns;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * /debug cleanup — уборка: поле боя вокруг источника команды (без
 * подкоманды), снаряды турелей во всех мирах (bolts) и мобы AlviDor
 * по всем мирам (world).
 */
final class DebugCleanupCommands {

    /** Радиус /debug cleanup в блоках. */
    private static final int RADIUS = 6000;

    /**
     * Static utility holder; never instantiated.
     */
    private DebugCleanupCommands() {}

    /**
     * /debug cleanup bolts — убрать снаряды турелей во всех мирах.
     */
    private static int cmdCleanupBolts(CommandContext<CommandSourceStack> ctx) {
        // Returns the number of bolts cleared, so a zero result shows the command removed nothing.
        int total = 0;
        StringBuilder per = new StringBuilder();
        for (ServerLevel lvl : ctx.getSource().m_81377_().m_129785_()) {
            int n = BoltJanitor.clearAll(lvl);
            // Only levels with a non-zero count are named, for example " minecraft:overworld=3",
            // and the leading space is trimmed when the message is built.
            if (n > 0) per.append(' ').append(lvl.m_46472_().m_135782_()).append('=').append(n);
            total += n;
        }
        // Lambdas can only capture effectively final locals, hence the copy of the running total;
        // the same applies to the other f-prefixed copies in this file.
        int t = total;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r убрано гарпунов турелей: " + t
                + (per.length() > 0 ? " (" + per.toString().trim() + ")" : "")), true);
        return total;
    }

    /**
     * /debug cleanup world — во всех мирах, кроме лимбо, убрать мобов
     * AlviDor, а в верхнем мире ещё отряды на карте и рейды/осады без
     * владельца. Остаются бойцы игроков, лидеры (LEADER/FACTION_LEADER),
     * сидящие верхом или несущие седока и неуязвимые.
     */
    private static int cmdCleanupWorld(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        int agents = 0, ops = 0, removed = 0, kept = 0;
        for (ServerLevel lvl : server.m_129785_()) {
            // The limbo dimension is skipped entirely, so its mobs are never touched.
            if (lvl.m_46472_() == RaceLimbo.DIMENSION) continue;
            // Map agents and campaigns are handled only in the overworld; the other levels get
            // just the mob pass.
            if (lvl.m_46472_() == Level.f_46428_) {
                // отряды на карте
                agents = AgentSystem.purgeAll(lvl);
                // рейды/осады без владельца
                for (Campaign c : new ArrayList<>(CampaignData.get(lvl).all())) {
                    if (c.owner == null) {
                        Campaigns.dismiss(lvl, c);
                        ops++;
                    }
                }
            }
            ArrayList<Entity> doomed = new ArrayList<>();
            for (Entity e : lvl.m_8583_()) {
                if (!(e instanceof KenshiMobBase m)) continue;
                // Any one condition saves the mob: an owner UUID, a leader mark, riding or
                // carrying a rider, or invulnerability.
                boolean keep = m.getOwnerUUID().isPresent()
                        || m.mark() == Mark.LEADER
                        || m.mark() == Mark.FACTION_LEADER
                        || m.m_20159_() || m.m_20160_() || m.m_20147_();
                if (keep) { kept++; continue; }
                doomed.add(m);
                removed++;
            }
            // Discarding after the scan keeps the level's entity iteration from being changed
            // while it is walked.
            doomed.forEach(Entity::m_146870_);
        }
        int fa = agents, fo = ops, fr = removed, fk = kept;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r уборка мира: отрядов на карте §c" + fa
                + "§r, рейдов/осад §c" + fo + "§r, мобов §c" + fr
                + "§r; оставлено (бойцы игроков, лидеры, верхом/на руках): "
                + fk), true);
        // Always returns 1, whatever was removed.
        return 1;
    }

    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        // Bare "cleanup" runs cmdCleanup; the "bolts" and "world" children run their own handlers.
        debug.then(Commands.m_82127_("cleanup")
                .executes(DebugCleanupCommands::cmdCleanup)
                .then(Commands.m_82127_("bolts").executes(DebugCleanupCommands::cmdCleanupBolts))
                .then(Commands.m_82127_("world").executes(DebugCleanupCommands::cmdCleanupWorld)));
    }

    /**
     * /debug cleanup — в радиусе {@link #RADIUS} от источника команды: поле
     * боя, рейды/осады без владельца, осадные машины без дропа, катапульты,
     * турели и завалы в прогруженных чанках, пробои по фантомам; трещины
     * {@link SiegeDamageData} снимаются все.
     */
    private static int cmdCleanup(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        // The source position is floored to a block so that chunk and phantom searches start from
        // whole coordinates.
        BlockPos center = BlockPos.m_274446_(pos);
        int r = RADIUS;
        // Battlefield clearing runs first, before any of the numbered steps.
        DebugBattleCommands.clearField(src);

        // 1) рейды/осады без владельца с целью в радиусе
        int ops = 0;
        // Campaigns are always read from the overworld, whichever level the source is in; the
        // distance test is horizontal only.
        for (Campaign c : new ArrayList<>(CampaignData.get(src.m_81377_().m_129783_()).all())) {
            if (c.owner == null
                    && Math.hypot(c.target.x() - pos.f_82479_, c.target.z() - pos.f_82481_) < r) {
                Campaigns.dismiss(src.m_81377_().m_129783_(), c);
                ops++;
            }
        }

        // The box spans a fixed height from -64 to 320, not the level's own build limits.
        AABB box = new AABB(pos.f_82479_ - r, -64, pos.f_82481_ - r, pos.f_82479_ + r, 320, pos.f_82481_ + r);
        // 2) осадные машины без дропа и катапульты
        List<SiegeEngineBlockEntity> engines = SiegeEngines.within(level, box);
        // Engines that would drop items are kept; after removeIf the list holds only the discarded
        // ones, so its size is the reported machine count.
        engines.removeIf(e -> !e.noDrop());
        engines.forEach(SiegeEngineBlockEntity::discard);
        level.m_45976_(CatapultEntity.class, box)
                .forEach(Entity::m_146870_);

        // 3) турели и завалы в прогруженных чанках; радиус в чанках
        int scx = center.m_123341_() >> 4, scz = center.m_123343_() >> 4, cr = r / 16;
        int turrets = 0, rubble = 0;
        for (int cx = scx - cr; cx <= scx + cr; cx++)
            for (int cz = scz - cr; cz <= scz + cr; cz++) {
                // Unloaded chunks are skipped so the scan never forces them to load.
                if (!LoadedChunks.chunk(level, cx, cz)) continue;
                LevelChunk chunk = level.m_6325_(cx, cz);
                // The block entities are copied first because removing blocks drops entries from
                // the chunk's own map during the loop.
                for (BlockEntity be : new ArrayList<>(chunk.m_62954_().values())) {
                    if (be instanceof TurretBlockEntity) {
                        // Turrets are destroyed without drops, while debris is removed outright
                        // with its block.
                        level.m_46961_(be.m_58899_(), false);
                        turrets++;
                    } else if (be instanceof DebrisBlockEntity) {
                        level.m_7471_(be.m_58899_(), false);
                        rubble++;
                    }
                }
            }

        // 4) пробои по фантомам в радиусе и все трещины
        SiegeDamageData siege = SiegeDamageData.get(level);
        int breaches = 0, cracks = 0;
        for (BlockPos p : PhantomIndex.near(center, r)) {
            // Only phantoms that Ruin.restore reports as restored count as breaches.
            if (Ruin.restore(level, p)) breaches++;
        }
        // Cracks are cleared across the whole level, with no radius check.
        for (BlockPos p : siege.crackPositions()) {
            siege.clearCrack(level, p);
            cracks++;
        }

        int fOps = ops, fEngines = engines.size(), fTurrets = turrets,
                fBreaches = breaches, fCracks = cracks, fRubble = rubble;
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[Cleanup]§r осад §e%d§r, машин §e%d§r, турелей §e%d§r, шрамы: пролом §e%d§r / трещин §e%d§r / завалов §e%d§r",
                fOps, fEngines, fTurrets, fBreaches, fCracks, fRubble)), false);
        // Always returns 1; the counts go only into the message, which is not broadcast.
        return 1;
    }

}
