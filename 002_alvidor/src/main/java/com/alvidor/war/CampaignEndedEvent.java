/*
 * Event that announces a closed expedition, carrying the level, the campaign, whether it was won
 * and whether something was captured. All four fields are final and set once in the constructor.
 */
package com.alvidor.war;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.Event;

/** Событие: поход закрыт, с его исходом. */
public final class CampaignEndedEvent extends Event {

    public final ServerLevel level;
    public final Campaign campaign;
    public final boolean won;
    public final boolean captured;

    public CampaignEndedEvent(ServerLevel level, Campaign campaign, boolean won, boolean captured) {
        this.level = level;
        this.campaign = campaign;
        this.won = won;
        this.captured = captured;
    }
}
