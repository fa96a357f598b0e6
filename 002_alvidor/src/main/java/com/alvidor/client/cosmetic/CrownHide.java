package com.alvidor.client.cosmetic;

import com.alvidor.client.HaloState;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Tracks the crowned player whose render is in progress, so other code can ask whether the crown
 *  is being drawn on them. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CrownHide {
    private CrownHide() {}

    /** The crowned player whose render is in progress, or null. Set/cleared per living render. */
    private static volatile Player hiding;

    /** True while this crowned player is being rendered. */
    public static boolean hides(Player p) {
        return hiding == p;
    }

    /**
     * Highest priority and canceled events included, so the value is set before any other handler
     * runs, even for a canceled render.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void pre(RenderLivingEvent.Pre<?, ?> event) {
        // Any other living render resets it to null, so nothing is carried over from an earlier
        // entity.
        hiding = event.getEntity() instanceof Player p && HaloState.crownOn(p) ? p : null;
    }

    /**
     * Runs last and also on canceled events, so the value is cleared after every other Post
     * handler.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void post(RenderLivingEvent.Post<?, ?> event) {
        hiding = null;
    }
}
