/*
 * Defines a Forge bus event that carries one squad's report, which holds a team id, a source and a
 * target faction, an event type and the server level. All five values are fixed in the constructor
 * and are only read back through getters.
 */
package com.alvidor.factions;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.Event;

/**
 * Report from a squad about an event between a source and a target faction.
 */
public class SquadFactionReportEvent extends Event {
    private final int teamId;
    private final FactionId sourceFaction;
    private final FactionId targetFaction;
    private final SquadEventType eventType;
    private final ServerLevel level;

    /**
     * No argument is checked, so a null faction, type or level is stored as given.
     */
    public SquadFactionReportEvent(int teamId, FactionId sourceFaction, FactionId targetFaction,
                                  SquadEventType eventType, ServerLevel level) {
        this.teamId = teamId;
        this.sourceFaction = sourceFaction;
        this.targetFaction = targetFaction;
        this.eventType = eventType;
        this.level = level;
    }

    public int getTeamId() { return teamId; }
    public FactionId getSourceFaction() { return sourceFaction; }
    public FactionId getTargetFaction() { return targetFaction; }
    public SquadEventType getEventType() { return eventType; }
    public ServerLevel getLevel() { return level; }
}
