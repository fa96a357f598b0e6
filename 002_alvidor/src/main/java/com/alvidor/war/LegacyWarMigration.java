/*
 * Converts a world saved under the older war system, once per world. run takes army and relief
 * agents out of the simulation. Raids owned by a player become a new RAID campaign that is
 * advanced straight to HOMEWARD. Every other agent, including a raid that yields no bodies, has
 * its troop count credited back to garrisons. run also reads the old sieges file, records each
 * troop UUID in CampaignData.legacyPending with a drop flag, and renames the file; onJoin later
 * consumes those entries as entities join.
 */
package com.alvidor.war;

import com.alvidor.AlviDor;
import com.alvidor.alife.WorldSim;
import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.agent.Member;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.war.siege.Battery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * Перенос старого мира: армии и подкрепления из симуляции убираются. Рейды игрока
 * становятся походом, который сразу идёт домой, остальные походы возвращают строй
 * в гарнизоны. Тела из {@code kenshi_sieges.dat} запоминаются и разбираются при
 * появлении в мире.
 */
public final class LegacyWarMigration {

    private LegacyWarMigration() {}

    /**
     * При загрузке снимает все блочные тикеты мода {@code alvidor}.
     */
    public static void registerChunkValidation() {
        ForgeChunkManager.setForcedChunkLoadingCallback("alvidor",
                (level, helper) -> helper.getBlockTickets()
                        .forEach((owner, tickets) -> helper.removeAllTickets(owner)));
    }

    /** Разово: после отметки {@code legacyMigrated} повторно не выполняется. */
    public static void run(ServerLevel overworld) {
        CampaignData data = CampaignData.get(overworld);
        // The flag is only set near the end of run, after both passes, so a run that stops before
        // then is repeated on the next call.
        if (data.legacyMigrated) return;
        int raids = 0, armies = 0, ops = 0, bodies = 0;

        WorldSim sim = WorldSim.get(overworld);
        // The loop walks a copy, which lets it remove agents from sim.agents() without changing
        // the sequence it is iterating.
        for (Agent agent : new ArrayList<>(sim.agents())) {
            if (agent.kind != Agent.Kind.ARMY && agent.kind != Agent.Kind.RELIEF) continue;
            sim.agents().remove(agent);
            // raid is only tried for an army order that has an owner player. When raid returns
            // false because no member has a body id, the agent is refunded and counted in armies
            // like any other.
            if (agent.army == null || agent.army.ownerPlayer == null || !raid(overworld, data, agent)) {
                // Остальные походы распускаются: строй возвращается в гарнизоны.
                refund(sim, agent);
                armies++;
            } else {
                raids++;
            }
        }
        sim.m_77762_();

        Path file = overworld.m_7654_().m_129843_(LevelResource.f_78182_)
                .resolve("data").resolve("kenshi_sieges.dat");
        if (Files.exists(file)) {
            try {
                CompoundTag root = NbtIo.m_128937_(file.toFile());
                for (Tag raw : root.m_128469_("data").m_128437_("Ops", 10)) {
                    CompoundTag op = (CompoundTag) raw;
                    // An op counts as the player's when it has either key. Its troops get
                    // drop=false and all others get drop=true, which onJoin uses to choose between
                    // cancelling and releasing.
                    boolean player = op.m_128403_("ownerPlayer") || op.m_128441_("raidSquad");
                    for (Tag troop : op.m_128437_("troops", 11)) {
                        // put overwrites a repeated UUID, so a troop listed in two ops keeps the
                        // later op's flag, while bodies still counts it twice.
                        data.legacyPending.put(NbtUtils.m_129233_(troop), !player);
                        bodies++;
                    }
                    ops++;
                }
                // Старый файл переименовывается, чтобы не читать его повторно.
                Files.move(file, file.resolveSibling("kenshi_sieges.dat.migrated"));
            } catch (Exception e) {
                WarLog.broken("перенос мира: старые осады не прочитаны", e);
            }
        }

        data.legacyMigrated = true;
        data.m_77762_();
        AlviDor.LOGGER.warn("[war] перенос мира: рейдов игроков домой {}, армий и подкреплений "
                + "в гарнизоны {}, старых осад {} (тел {})", raids, armies, ops, bodies);
    }

    /**
     * Only members with a body id become fighters. Each is tagged with the order's raid squad and
     * named from the body's CustomName. An empty list returns false, so run refunds the agent
     * instead.
     */
    private static boolean raid(ServerLevel level, CampaignData data, Agent agent) {
        Agent.ArmyOrder order = agent.army;
        List<Fighter> men = new ArrayList<>();
        for (Member m : agent.roster.view()) {
            UUID id = m.bodyId();
            if (id != null) men.add(new Fighter(id, order.raidSquad, m.body().m_128461_("CustomName"), m.body()));
        }
        if (men.isEmpty()) return false;

        // Intent follows order.capture (CAPTURE, otherwise LOOT), and the stance is always
        // RESOLUTE. The last argument equals the number of fighters enlisted on the next line.
        Campaign c = new Campaign(UUID.randomUUID(), Campaign.Kind.RAID, order.ownerPlayer,
                FactionId.PLAYER.name(),
                order.capture ? Campaign.Intent.CAPTURE : Campaign.Intent.LOOT,
                Campaign.Stance.RESOLUTE,
                new Campaign.Origin("маяк", order.originCx, order.originFlatY, order.originCz),
                new Campaign.Target(order.targetName, "", order.targetCx, order.targetFlatY,
                        order.targetCz, order.targetRadius, order.targetPlayer, null),
                new Cargo(), men.size());
        for (Fighter f : men) c.enlist(f);
        // The campaign starts at the old agent's position rather than at the recorded origin.
        c.x = agent.x;
        c.z = agent.z;
        // The squad id is added even if PlayerSquadData has no such squad; only a found squad is
        // pointed back at the campaign.
        if (order.raidSquad != null) {
            c.squads().add(order.raidSquad);
            Squad sq = PlayerSquadData.get(level).findSquad(order.ownerPlayer, order.raidSquad);
            if (sq != null) sq.campaign(c.id);
        }
        // The campaign is added to data before advance, because advance is handed the same data.
        data.add(c);
        // Старый рейд сразу отправляется домой.
        Campaigns.advance(level, data, c, Stage.HOMEWARD, "перенос мира: старый рейд - домой");
        return true;
    }

    /** Возвращает строй в гарнизоны: сначала по долям городов-источников, остаток - домой. */
    private static void refund(WorldSim sim, Agent agent) {
        // Example: a roster of 10 with shares {A:4, B:8} gives A 4 and B min(6,8)=6, and home gets
        // nothing. With shares {A:3}, A gets 3 and home gets 7. Map iteration order decides which
        // source takes the shortfall.
        int left = agent.roster.view().size();
        if (agent.army != null) {
            for (Map.Entry<String, Integer> s : agent.army.originShares.entrySet()) {
                int back = Math.min(left, s.getValue());
                if (back > 0) sim.creditGuard(s.getKey(), back);
                left -= back;
            }
        }
        // When homeKey is null or empty, the remainder is not credited anywhere.
        if (left > 0 && agent.homeKey != null && !agent.homeKey.isEmpty()) sim.creditGuard(agent.homeKey, left);
    }

    /* === осадные тела === */

    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof KenshiMobBase m)) return;
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        CampaignData data = CampaignData.get(sl);
        // An empty map ends the check early for every join after all pending bodies have been
        // consumed.
        if (data.legacyPending.isEmpty()) return;
        // remove makes each pending id act only once; later joins of the same entity pass through
        // untouched.
        Boolean drop = data.legacyPending.remove(m.m_20148_());
        if (drop == null) return;
        data.m_77762_();
        // A join is cancelled only when drop is true and the mob has no owner. Player-siege bodies
        // and owned bodies are passed to Battery.release instead.
        if (drop && m.getOwnerUUID().isEmpty()) {
            // Тела неигровых осад без владельца не появляются; остальные освобождаются от осады.
            event.setCanceled(true);
            return;
        }
        Battery.release(m);
    }
}
