package com.alvidor.event;

import com.alvidor.AlviDor;
import com.alvidor.diag.IncidentDump;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.GoroVoblya;
import com.alvidor.entity.npc.Kirigiri;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.factions.FactionBlackboard;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.SquadEventType;
import com.alvidor.factions.SquadFactionReportEvent;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.work.WorkGraph;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Смерть сущности → последствия для мира: осады, работы, патрулей, лидеров,
 * фракционного блэкборда, репутации игрока и отрядов игрока.
 *
 * <p>Убийство фракционного {@link KenshiMobBase} без владельца снижает
 * репутацию виновного игрока к фракции жертвы на {@link #KILL_REP_PENALTY}.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EntityDeathHandler {

    /** штраф репутации за убийство фракционного моба. */
    private static final int KILL_REP_PENALTY = 2;
    /** сообщение о репутации — только когда она кратна этому шагу (spam cap). */
    private static final int REP_NOTIFY_STEP = 10;

    /** определить виновника — игрок-атакующий или владелец мод-моба. */
    @Nullable
    private static UUID blameFor(@Nullable Entity killer) {
        // A player blames themselves, and a mod mob blames its owner or nobody. Any other entity,
        // or null, blames nobody.
        if (killer instanceof Player p) return p.m_20148_();
        if (killer instanceof KenshiMobBase m) return m.getOwnerUUID().orElse(null);
        return null;
    }

    private EntityDeathHandler() {}

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Отдельной операцией (GoroVoblya сам проверяет, его ли это смерть).
        if (event.getEntity() instanceof KenshiMobBase goroCheck
                && event.getEntity().m_9236_() instanceof ServerLevel gl) {
            // These two calls come before the client-side return below and carry their own
            // ServerLevel checks. Both receive every KenshiMobBase death.
            GoroVoblya.onDeath(gl, goroCheck);
        }
        if (event.getEntity() instanceof KenshiMobBase kiri
                && event.getEntity().m_9236_() instanceof ServerLevel kl) {
            Kirigiri.onDeath(kl, kiri);
        }
        LivingEntity dead = event.getEntity();
        // Everything below runs on the server only; the ServerLevel casts that follow rely on this
        // return.
        if (dead.m_9236_().m_5776_()) return;
        if (dead.m_9236_() instanceof ServerLevel sl) {
            SiegeDirector.noteDeath(sl, dead.m_20148_());
        }
        // смерть мод-моба — повод для снимка инцидента
        if (dead instanceof KenshiMobBase) {
            IncidentDump.noteDeath(dead, event.getSource().m_19385_());
        }
        // мёртвый worker снимается с работ
        if (dead instanceof KenshiMobBase worker
                && dead.m_9236_() instanceof ServerLevel wl) {
            WorkGraph.get(wl).onWorkerGone(worker.m_20148_());
        }
        // материализованный из симуляции моб умер физически → сообщить симуляции
        if (dead instanceof KenshiMobBase kmb && kmb.isSimEphemeral()) {
            // A mob can be both sim-ephemeral and garrison; both simulation hooks then fire.
            PatrolSim.get((ServerLevel) dead.m_9236_())
                    .onMaterializedDeath(kmb);
        }
        // убит гарнизонный моб → симуляция учитывает потерю гарнизона
        if (dead instanceof KenshiMobBase gm && gm.brain().garrison()) {
            PatrolSim.get((ServerLevel) dead.m_9236_())
                    .onGarrisonDeath(gm.brain().guardHome());
        }
        // смерть лидера фракции → ресурс недоступен; NO-OP, если умер не лидер.
        if (dead instanceof KenshiMobBase leaderMob) {
            PatrolSim sim = PatrolSim.get((ServerLevel) dead.m_9236_());
            String deadKey = sim.markLeaderDeadByMob(dead.m_20148_(), dead.m_9236_().m_46467_());
            if (deadKey != null) {
                AlviDor.LOGGER.info("[LEADER] {} погиб — недоступность ресурса на неделю ({})",
                        leaderMob.m_7755_().getString(), deadKey);
                // запись в журнал мировых событий
                WorldEventLog
                        .get((ServerLevel) dead.m_9236_())
                        .add((ServerLevel) dead.m_9236_(), dead.m_9236_().m_46467_(),
                                "alvidor.event.leader_death",
                                leaderMob.m_7755_().getString(), deadKey);
            }
        }
        // фракционное последствие смерти — в блэкборд фракции жертвы
        if (dead instanceof KenshiMobBase mob) {
            // Every KenshiMobBase death is reported under the victim's faction id, even NONE or
            // PLAYER.
            FactionBlackboard.reportDeath(mob.getFactionId(), dead.m_20183_(),
                    dead.m_9236_().m_46467_());
        }
        // фракция убийцы — в блэкборд
        if (event.getSource().m_7639_() instanceof KenshiMobBase killer) {
            // A kill is credited only when the killing entity is a KenshiMobBase; player kills
            // never reach this board.
            FactionBlackboard.reportKill(killer.getFactionId());
        }
        // игрок (или его моб) убил фракционного Kenshi-моба без владельца →
        // репутация игрока к этой фракции -KILL_REP_PENALTY.
        if (dead instanceof KenshiMobBase victim
                && victim.getFactionId() != FactionId.NONE
                && victim.getFactionId() != FactionId.PLAYER
                && victim.getOwnerUUID().isEmpty()) {
            // With no player or owner to blame (an ownerless mob, or no killer entity), reputation
            // is untouched.
            UUID blame = blameFor(event.getSource().m_7639_());
            if (blame != null) {
                FactionManager fm = FactionManager.get((ServerLevel) dead.m_9236_());
                FactionId vf = victim.getFactionId();
                fm.changePlayerReputation(blame, vf, -KILL_REP_PENALTY);
                // An offline player still loses reputation but gets no message.
                ServerPlayer owner = ((ServerLevel) dead.m_9236_()).m_7654_()
                        .m_6846_().m_11259_(blame);
                // anti-spam: сообщение только на кратных шагу значениях репутации
                if (owner != null
                        && fm.getPlayerReputation(blame, vf) % REP_NOTIFY_STEP == 0) {
                    // A message goes out only when the new value is a multiple of REP_NOTIFY_STEP:
                    // 12 → 10 sends one, 10 → 8 does not. Java's % gives 0 for −20 as well.
                    owner.m_213846_(Component.m_237110_(
                                    "alvidor.msg.reputation_drop",
                                    new Object[]{vf.displayName(), fm.getPlayerReputation(blame, vf)})
                            .m_130940_(ChatFormatting.GOLD));
                }
            }
        }
        // убит солдат игрока → убрать из отряда, уведомить владельца.
        if (dead instanceof KenshiMobBase soldier
                && soldier.getOwnerUUID().isPresent()) {
            MinecraftServer server = ((ServerLevel) dead.m_9236_()).m_7654_();
            // Null when the owner is offline; squad removal below still runs.
            ServerPlayer owner = server.m_6846_().m_11259_(soldier.getOwnerUUID().get());
            if (soldier.getSquadId().isPresent()) {
                PlayerSquadData psd = PlayerSquadData.get(server);
                Squad squad = psd.findSquad(soldier.getOwnerUUID().get(),
                        soldier.getSquadId().get());
                // Saved data is marked dirty and the owner synced only when the dead mob was
                // actually in the squad.
                if (squad != null && squad.getMembers().remove(dead.m_20148_())) {
                    psd.m_77762_();
                    if (owner != null) SquadSyncHelper.syncToPlayer(owner);
                }
            }
            if (owner != null) {
                Entity soldierKiller = event.getSource().m_7639_();
                // The killer's name goes in parentheses. With no killer entity, such as fall
                // damage, the suffix is empty.
                String by = soldierKiller != null
                        ? " (" + soldierKiller.m_7755_().getString() + ")" : "";
                owner.m_213846_(Component.m_237110_(
                                "alvidor.msg.soldier_died",
                                new Object[]{soldier.m_7755_().getString(), by})
                        .m_130940_(ChatFormatting.RED));
            }
        }

        // погиб страж с домашним постом → слот помечается мёртвым до респавна,
        // резидент и тело забываются, резерв стражи уменьшается.
        if (dead instanceof KenshiMobBase g && !g.brain().guardHome().isEmpty()) {
            String key = g.brain().guardHome();
            PatrolSim sim = PatrolSim.get((ServerLevel) dead.m_9236_());
            // Respawn is 24000 ticks after death: a guard dying at tick 100000 frees its slot at
            // tick 124000.
            sim.markSlotDead(key, g.brain().guardSlot(),
                    dead.m_9236_().m_46467_() + 24000L);   // сутки до респавна
            sim.forgetResident(key, g.brain().guardSlot());
            sim.forgetBody(key, g.brain().guardSlot());
            // Only slots below 300 draw on the reserve. Keys starting with "city:" are looked up
            // with the flag set, and the guard count is clamped so it never drops below 0.
            if (g.brain().guardSlot() < 300) {
                PatrolSim.CityReserve res =
                        sim.reserveByKey(key, key.startsWith("city:"));
                res.guard = Math.max(0, res.guard - 1);
            }
            // Marks the simulation data dirty so slot, resident, body and reserve changes are
            // saved.
            sim.m_77762_();
        }

        // CombatMobEntity убил CombatMobEntity → уведомить убийцу и сообщить
        // о победе над врагом другой фракции.
        if (dead instanceof CombatMobEntity deadMob) {
            Entity killerEntity = event.getSource().m_7639_();
            if (killerEntity instanceof LivingEntity killer) {
                if (killer instanceof CombatMobEntity killerMob) {
                    // Called for any CombatMobEntity killer, whatever its faction; only the event
                    // below checks factions.
                    killerMob.onKilledEnemy(dead);

                    // Своя фракция или NONE → событие не отправляется.
                    FactionId killerFaction = killerMob.getFactionId();
                    FactionId deadFaction   = deadMob.getFactionId();
                    if (killerFaction != FactionId.NONE && deadFaction != FactionId.NONE
                            && killerFaction != deadFaction) {
                        int teamId = killerMob.getTeamId();
                        ServerLevel level = (ServerLevel) dead.m_9236_();
                        // Posted on the Forge bus with the killer's team id, both factions and the
                        // level.
                        MinecraftForge.EVENT_BUS.post(
                                new SquadFactionReportEvent(teamId, killerFaction, deadFaction,
                                        SquadEventType.ENEMY_KILLED, level));
                    }
                }
            }
        }
    }
}
