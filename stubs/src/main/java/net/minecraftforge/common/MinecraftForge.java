// Stand-in for Forge's MinecraftForge (host class; no registry serves Forge): holds the game-wide event bus.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {

    /** The game (FORGE) bus. The host casts it to {@link EventBus} to print listener counts. */
    public static final IEventBus EVENT_BUS = new EventBus("forge");
}
