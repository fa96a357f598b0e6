/*
 * Reacts to two faction events on the Forge bus. Every relation change is written to the mod
 * logger, with a war or peace suffix where it applies. Only a change that turns a pair hostile or
 * neutral is also added to WorldEventLog, as a translation key plus both faction display names,
 * stamped with the overworld's current time. Squad reports go unchanged to the level's
 * FactionManager, which applies the relation logic, and the handler then logs them at debug level.
 */
package com.alvidor.event;

import com.alvidor.AlviDor;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.FactionRelationChangedEvent;
import com.alvidor.factions.SquadFactionReportEvent;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Two responsibilities:
 *
 * 1. Relation changes (FactionRelationChangedEvent) → world event log entry
 *    when a pair turns to war or peace.
 *
 * 2. Inter-team reports (SquadFactionReportEvent) — forwarded to
 *    FactionManager.applySquadEvent().
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionEventHandler {

    private FactionEventHandler() {}

    @SubscribeEvent
    public static void onFactionRelationChanged(FactionRelationChangedEvent event) {
        // becameHostile is checked first, so an event reporting both flags is labelled as war.
        String suffix = event.becameHostile() ? " [WAR DECLARED]"
                      : event.becameNeutral()  ? " [PEACE]"
                      : "";
        AlviDor.LOGGER.info("[Factions] {} <-> {}: {} -> {}{}",
                event.getFactionA().displayName(),
                event.getFactionB().displayName(),
                event.getOldRelation(),
                event.getNewRelation(),
                suffix);

        // Log only tier transitions
        if (event.becameHostile() || event.becameNeutral()) {
            // With no running server this returns null, and the log entry is skipped while the
            // logger line above still records the change.
            MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
            if (srv != null) {
                // The log instance and the time stamp both come from srv.m_129783_(), the level
                // that KenshiService's OVERWORLD scope compares against.
                WorldEventLog log = WorldEventLog.get(srv.m_129783_());
                String key = event.becameHostile()
                           ? "alvidor.event.war_declared"
                           : "alvidor.event.peace_declared";
                log.add(srv.m_129783_(), srv.m_129783_().m_46467_(), key,
                        event.getFactionA().displayName(),
                        event.getFactionB().displayName());
            }
        }
    }

    @SubscribeEvent
    public static void onSquadFactionReport(SquadFactionReportEvent event) {
        // The relation update runs before the debug line, so if applySquadEvent throws, no debug
        // entry is written.
        FactionManager mgr = FactionManager.get(event.getLevel());
        mgr.applySquadEvent(event.getSourceFaction(), event.getTargetFaction(), event.getEventType());
        AlviDor.LOGGER.debug("[FactionEvent] team={} ({}) {} vs {}",
                event.getTeamId(),
                event.getSourceFaction().displayName(),
                event.getEventType().name(),
                event.getTargetFaction().displayName());
    }
}
