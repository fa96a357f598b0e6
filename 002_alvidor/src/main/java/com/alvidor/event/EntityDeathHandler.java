/*
 * Fans out the death of a living entity, received from the Forge event bus, to the mod's
 * subsystems as one long chain of checks in onLivingDeath. Most steps apply only when the dead
 * entity is a KenshiMobBase, and each looks up its own per-level or per-server store from the dead
 * entity's level. The last step applies only when a CombatMobEntity is killed by another
 * CombatMobEntity, and posts a SquadFactionReportEvent back onto the Forge bus.
 * FactionEventHandler.onSquadFactionReport picks that event up and hands it to
 * FactionManager.applySquadEvent.
 */
package com.alvidor.event;

import com.alvidor.entity.CombatMobEntity;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.SquadEventType;
import com.alvidor.factions.SquadFactionReportEvent;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Обработчик смерти сущностей — оповещает подсистемы (разговоры, работа,
 * патрули, фракции, отряды) о гибели.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EntityDeathHandler {
    /** Штраф репутации игроку за убийство члена фракции. */
    private static final int KILL_REP_PENALTY = 2;
    /** Шаг, кратно которому игрок получает сообщение о репутации. */
    private static final int REP_NOTIFY_STEP = 10;

    /**
     * Игрок, на счёт которого записывается убийство, или null.
     */
    @Nullable
    private static UUID blameFor(@Nullable net.minecraft.world.entity.Entity killer) {
        // Delegates entirely to PlayerSide.of. A null result means no player is charged, and the
        // reputation penalty below is then skipped.
        return com.alvidor.character.PlayerSide.of(killer);
    }

    /**
     * The class only holds static handlers, so it is never instantiated.
     */
    private EntityDeathHandler() {}

    /**
     * Registered through the EventBusSubscriber annotation on the FORGE bus, so Forge calls this
     * for each LivingDeathEvent without any manual registration.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // These two hooks run before the server-only return below. They are still limited to the
        // server because the pattern requires the level to be a ServerLevel.
        if (event.getEntity() instanceof com.alvidor.entity.KenshiMobBase gm
                && event.getEntity().m_9236_() instanceof net.minecraft.server.level.ServerLevel gl) {
            com.alvidor.entity.npc.GoroVoblya.onDeath(gl, gm);
        }
        if (event.getEntity() instanceof com.alvidor.entity.KenshiMobBase km
                && event.getEntity().m_9236_() instanceof net.minecraft.server.level.ServerLevel kl) {
            com.alvidor.entity.npc.Kirigiri.onDeath(kl, km);
        }

        // From here on, the casts of the dead entity's level to ServerLevel rely on the
        // client-side return on the next check.
        LivingEntity dead = event.getEntity();

        // Только на сервере
        if (dead.m_9236_().m_5776_()) return;

        // Разговоры: реакция на смерть НПС или падение игрока
        if (dead instanceof com.alvidor.entity.KenshiMobBase kmob) {
            com.alvidor.talk.TalkHooks.onDeath(
                    kmob, event.getSource().m_7639_());
        } else if (dead instanceof net.minecraft.world.entity.player.Player dp) {
            com.alvidor.talk.TalkHooks.onPlayerDown(
                    dp, event.getSource().m_7639_());
        }

        // Receives the raw damage source rather than the killer, so deaths with no causing entity
        // are recorded too.
        com.alvidor.diag.SoakMonitor.noteDeath(dead, event.getSource());

        // Рабочая сеть: рабочий выбыл
        if (dead instanceof com.alvidor.entity.KenshiMobBase wm
                && dead.m_9236_() instanceof net.minecraft.server.level.ServerLevel wl) {
            // Removes the dead worker by its m_20148_ value, so that id is what the work graph
            // keys workers on.
            com.alvidor.work.WorkGraph.get(wl).onWorkerGone(wm.m_20148_());
        }

        // Тело из симуляции колонны
        if (dead instanceof com.alvidor.entity.KenshiMobBase km
                && km.isSimEphemeral()) {
            // Only mobs flagged isSimEphemeral are bodies of the simulated column. Ordinary mobs
            // skip this step.
            com.alvidor.alife.Column.onBodyDeath(
                    (net.minecraft.server.level.ServerLevel) dead.m_9236_(), km);
        }

        // Гибель гарнизона
        if (dead instanceof com.alvidor.entity.KenshiMobBase garrisonMob && garrisonMob.brain().garrison()) {
            // Passes guardHome rather than the mob, so the world simulation sees the death only as
            // a loss at that home key.
            com.alvidor.alife.WorldSim.get((net.minecraft.server.level.ServerLevel) dead.m_9236_())
                    .onGarrisonDeath(garrisonMob.brain().guardHome());
        }

        // Смерть лидера: ресурс недоступен на неделю, запись в журнал событий и слух
        if (dead instanceof com.alvidor.entity.KenshiMobBase lm) {
            var sim = com.alvidor.entity.npc.patrol.PatrolSim
                    .get((net.minecraft.server.level.ServerLevel) dead.m_9236_());
            // This runs for every KenshiMobBase. A non-null key comes back only when the patrol
            // simulation recognises the mob as a leader, and the three leader steps below are
            // gated on it.
            String deadKey = sim.markLeaderDeadByMob(dead.m_20148_(), dead.m_9236_().m_46467_());
            if (deadKey != null) {
                com.alvidor.AlviDor.LOGGER.info(
                        "[LEADER] {} погиб — недоступность ресурса на неделю ({})",
                        lm.m_7755_().getString(), deadKey);
                com.alvidor.entity.npc.patrol.WorldEventLog.get(
                        (net.minecraft.server.level.ServerLevel) dead.m_9236_())
                        .add((net.minecraft.server.level.ServerLevel) dead.m_9236_(),
                                dead.m_9236_().m_46467_(),
                                com.alvidor.entity.npc.patrol.WorldEventLog.Scope.place(
                                        deadKey, dead.m_20185_(), dead.m_20189_()),
                                "alvidor.event.leader_death",
                                lm.m_7755_().getString(), deadKey);
                // The killer may be null or not a living entity. In that case the rumour is posted
                // with FactionId.NONE as the killer's faction.
                net.minecraft.world.entity.Entity killerE = event.getSource().m_7639_();
                com.alvidor.talk.TalkRumors.post(
                        (net.minecraft.server.level.ServerLevel) dead.m_9236_(),
                        com.alvidor.talk.TalkRumors.Kind.LEADER_KILLED,
                        killerE instanceof net.minecraft.world.entity.LivingEntity kl
                                ? com.alvidor.talk.TalkFacts.faction(kl)
                                        : com.alvidor.factions.FactionId.NONE,
                        lm.getFactionId(), "",
                        lm.getDialogDisplayName(),
                        dead.m_146903_(), dead.m_146907_());
            }
        }

        // Городской инцидент при гибели стражника
        if (dead instanceof com.alvidor.entity.KenshiMobBase guard) {
            com.alvidor.diag.CityIncident.onGuardDeath(
                    guard, event.getSource().m_7639_());
        }

        // Доска фракции: учёт гибели и убийств
        if (dead instanceof com.alvidor.entity.KenshiMobBase fDead) {
            // Records the death against the victim's own faction at its block position and game
            // time, whatever killed it.
            com.alvidor.factions.FactionBlackboard.reportDeath(
                    fDead.getFactionId(), dead.m_20183_(), dead.m_9236_().m_46467_());
        }
        // Independent of the victim's type: a KenshiMobBase killer is credited with a kill even if
        // it killed a player or a vanilla mob.
        if (event.getSource().m_7639_() instanceof com.alvidor.entity.KenshiMobBase fKiller) {
            com.alvidor.factions.FactionBlackboard.reportKill(fKiller.getFactionId());
        }

        // Убийство члена фракции без хозяина снижает репутацию виновного игрока
        if (dead instanceof com.alvidor.entity.KenshiMobBase victim
                && victim.getFactionId() != com.alvidor.factions.FactionId.NONE
                && victim.getFactionId() != com.alvidor.factions.FactionId.PLAYER
                && victim.getOwnerUUID().isEmpty()) {
            // Only reached for an ownerless victim in a real faction. Mobs of FactionId.NONE, of
            // the player faction, or with an owner never cost reputation.
            java.util.UUID blame = blameFor(event.getSource().m_7639_());
            if (blame != null) {
                var fm = com.alvidor.factions.FactionManager.get(
                        (net.minecraft.server.level.ServerLevel) dead.m_9236_());
                var vf = victim.getFactionId();
                fm.changePlayerReputation(blame, vf, -KILL_REP_PENALTY);

                // Сообщение игроку на каждом шаге репутации
                var owner = ((net.minecraft.server.level.ServerLevel) dead.m_9236_())
                        .m_7654_().m_6846_().m_11259_(blame);
                // Checks the reputation after the penalty. Example: a drop from 12 to 10 gives 10
                // % 10 == 0 and a message, while a drop from 10 to 8 is silent. Since Java keeps
                // the sign, -20 also notifies and -18 does not. If the player is not found online,
                // no message is sent.
                if (owner != null && fm.getPlayerReputation(blame, vf) % REP_NOTIFY_STEP == 0) {
                    owner.m_213846_(net.minecraft.network.chat.Component
                            .m_237110_("alvidor.msg.reputation_drop",
                                    com.alvidor.util.WorldNames.of(vf.displayName()),
                                    fm.getPlayerReputation(blame, vf))
                            .m_130940_(net.minecraft.ChatFormatting.GOLD));
                }
            }
        }

        // Смерть игрового солдата ─ уведомить хозяина
        if (dead instanceof com.alvidor.entity.KenshiMobBase soldier
                && soldier.getOwnerUUID().isPresent()) {
            // This step covers only owned mobs and runs after the reputation step, which owned
            // mobs never enter.
            var server = ((net.minecraft.server.level.ServerLevel) dead.m_9236_()).m_7654_();
            var owner = server.m_6846_().m_11259_(soldier.getOwnerUUID().get());

            // Убираем погибшего из состава отряда
            if (soldier.getSquadId().isPresent()) {
                var squadData = com.alvidor.squad.PlayerSquadData.get(server);
                var squad = squadData.findSquad(soldier.getOwnerUUID().get(), soldier.getSquadId().get());
                // remove returns true only if the id was actually a member. So m_77762_ and the
                // client sync happen only when membership really changed, not on repeated or stale
                // deaths.
                if (squad != null && squad.getMembers().remove(dead.m_20148_())) {
                    squadData.m_77762_();
                    // Only the owner's client is resynced, and only if the owner was found online.
                    if (owner != null) com.alvidor.squad.network.SquadSyncHelper.syncToPlayer(owner);
                }
            }
            if (owner != null) {
                var killer = event.getSource().m_7639_();
                // When there is no causing entity, the killer part of the message is an empty
                // string rather than a bracketed name.
                String by = killer != null ? " (" + killer.m_7755_().getString() + ")" : "";
                owner.m_213846_(net.minecraft.network.chat.Component
                        .m_237110_("alvidor.msg.soldier_died",
                                soldier.m_7755_().getString(), by)
                        .m_130940_(net.minecraft.ChatFormatting.RED));
            }
        }

        // Слот жителя или стражника помечается мёртвым на сутки
        if (dead instanceof com.alvidor.entity.KenshiMobBase rm
                && !rm.brain().guardHome().isEmpty()) {
            String key = rm.brain().guardHome();
            var sim = com.alvidor.entity.npc.patrol.PatrolSim
                    .get((net.minecraft.server.level.ServerLevel) dead.m_9236_());
            // The slot stays dead until the current m_46467_ value plus 24000, which the comment
            // above calls a day. Resident and body records for the same slot are then dropped.
            sim.markSlotDead(key, rm.brain().guardSlot(),
                    dead.m_9236_().m_46467_() + 24000L);
            sim.forgetResident(key, rm.brain().guardSlot());
            sim.forgetBody(key, rm.brain().guardSlot());
            // Гибель стражника уменьшает стражу поселения
            if (com.alvidor.entity.npc.citizen.CityCitizenDirector
                    .isGuardSlot(rm.brain().guardSlot())) {
                // Only slots that CityCitizenDirector classifies as guard slots reduce the
                // settlement's guard count. Other residents only clear their slot.
                var world = com.alvidor.alife.WorldSim
                        .get((net.minecraft.server.level.ServerLevel) dead.m_9236_());
                var res = world.settlementByKey(key);
                // Clamped at zero, so a count already at 0 stays 0 instead of going negative.
                res.guard = Math.max(0, res.guard - 1);
                world.m_77762_();
            }
            // Called after the slot changes above, matching the m_77762_ call made after each
            // change to stored data elsewhere in this method.
            sim.m_77762_();
        }

        // Everything below concerns CombatMobEntity only. Other deaths end here after the shared
        // steps above.
        if (!(dead instanceof CombatMobEntity deadMob)) return;

        // Ищем убийцу среди LivingEntity.
        Entity killerEntity = event.getSource().m_7639_();
        // A null killer or a non-living killer, such as a projectile owner that is not a
        // LivingEntity, stops here without a report.
        if (!(killerEntity instanceof LivingEntity killer)) return;

        // onKilledEnemy runs even when a faction is NONE or both mobs share a faction. Only the
        // report below is filtered.
        if (killer instanceof CombatMobEntity killerMob) {
            // killerMob — боевой моб. Внутренний стат-трекинг.
            killerMob.onKilledEnemy(dead);

            // Сообщить о смерти врага через Forge Event
            FactionId killerFaction = killerMob.getFactionId();
            FactionId deadFaction = deadMob.getFactionId();
            // A report needs both factions set. Example: a NONE killer still gets its kill
            // counted, but no faction event is posted.
            if (killerFaction != FactionId.NONE && deadFaction != FactionId.NONE) {
                // Внутрифракционное убийство — не провоцирует эскалацию.
                if (killerFaction == deadFaction) return;
                // The team id travels only for logging in FactionEventHandler. The faction pair
                // and ENEMY_KILLED are what change relations.
                int teamId = killerMob.getTeamId();
                net.minecraft.server.level.ServerLevel level =
                        (net.minecraft.server.level.ServerLevel) dead.m_9236_();
                SquadFactionReportEvent report = new SquadFactionReportEvent(
                        teamId, killerFaction, deadFaction,
                        SquadEventType.ENEMY_KILLED, level);
                // Posting is synchronous on the Forge bus. FactionManager has already been updated
                // through applySquadEvent by the time this returns.
                MinecraftForge.EVENT_BUS.post(report);
            }
        }
    }
}
