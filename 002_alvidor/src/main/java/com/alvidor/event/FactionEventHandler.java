package com.alvidor.event;

import com.alvidor.AlviDor;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.FactionRelationChangedEvent;
import com.alvidor.factions.SquadFactionReportEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Обработчик Forge-событий системы фракций.
 *
 * <h3>1) FactionRelationChangedEvent</h3>
 * Реагирует на изменение отношений между фракциями:
 * <ul>
 *   <li>Любое изменение → логирование.</li>
 *   <li>Переход в состояние WAR или PEACE → слух и запись в журнал событий.</li>
 * </ul>
 *
 * <h3>2) SquadFactionReportEvent</h3>
 * Принимает сообщения от отрядов о боевых событиях.
 * Делегирует в {@link FactionManager#applySquadEvent}, который обновляет
 * отношения между фракциями.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionEventHandler {

    private FactionEventHandler() {}

    // --- Изменение отношений между фракциями ---

    /**
     * Логирует смену отношения; при объявлении войны или мира — слух и запись
     * в журнал событий.
     */
    @SubscribeEvent
    public static void onFactionRelationChanged(FactionRelationChangedEvent event) {
        // A relation change that is neither a war nor a peace transition gets an empty suffix and
        // only this log line.
        String suffix = event.becameHostile() ? " [WAR DECLARED]"
                : (event.becameNeutral() ? " [PEACE]" : "");
        AlviDor.LOGGER.info("[Factions] {} <-> {}: {} -> {}{}",
                event.getFactionA().displayName(),
                event.getFactionB().displayName(),
                event.getOldRelation(),
                event.getNewRelation(),
                suffix);
        if (event.becameHostile() || event.becameNeutral()) {
            net.minecraft.server.MinecraftServer srv =
                    net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
            // With no running server the rumour and the event-log entry are skipped. The log line
            // above is still written.
            if (srv == null) return;
            // The event log and the rumours are kept on the overworld regardless of where the
            // relation changed.
            var log = com.alvidor.entity.npc.patrol.WorldEventLog.get(
                    srv.m_129783_());
            String key = event.becameHostile() ? "alvidor.event.war_declared"
                    : "alvidor.event.peace_declared";
            // World-wide scope only when the player faction is one side. Wars and peace between
            // NPC factions are logged with Scope.NOWHERE.
            boolean players = event.getFactionA() == com.alvidor.factions.FactionId.PLAYER
                    || event.getFactionB() == com.alvidor.factions.FactionId.PLAYER;
            // Слух о войне или мире
            com.alvidor.talk.TalkRumors.post(srv.m_129783_(),
                    event.becameHostile() ? com.alvidor.talk.TalkRumors.Kind.WAR_DECLARED
                        : com.alvidor.talk.TalkRumors.Kind.PEACE_MADE,
                    event.getFactionA(), event.getFactionB(), "", "",
                    Integer.MIN_VALUE, 0);
            log.add(srv.m_129783_(), srv.m_129783_().m_46467_(),
                    players ? com.alvidor.entity.npc.patrol.WorldEventLog.Scope.WORLD
                            : com.alvidor.entity.npc.patrol.WorldEventLog.Scope.NOWHERE,
                    key, event.getFactionA().displayName(), event.getFactionB().displayName());
        }
    }

    // --- Сообщения от отрядов ---

    /**
     * Обработчик отчётов отрядов: обновляет FactionManager по событию.
     */
    @SubscribeEvent
    public static void onSquadFactionReport(SquadFactionReportEvent event) {
        FactionManager mgr = FactionManager.get(event.getLevel());
        // Relation changes made here can in turn post FactionRelationChangedEvent, which is
        // handled above.
        mgr.applySquadEvent(
                event.getSourceFaction(),
                event.getTargetFaction(),
                event.getEventType());
        AlviDor.LOGGER.debug("[FactionEvent] team={} ({}) {} vs {}",
                event.getTeamId(),
                event.getSourceFaction().displayName(),
                event.getEventType().name(),
                event.getTargetFaction().displayName());
    }
}
