package com.alvidor.skills;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;

/**
 * Water running, per player tick: while {@link WaterRun#wants} allows it, {@link WaterRun#hold}
 * keeps the player on the surface. Run from the player hooks in
 * {@link com.alvidor.event.KenshiTicks}.
 */
public final class WaterRunHandler {
    private WaterRunHandler() {}

    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Both sides run this: the client moves its own player, and the server keeps it in step.
        // END comes after the tick's movement, so the snap to the surface is the last word.
        if (event.phase != TickEvent.Phase.END) return;
        Player p = event.player;
        if (WaterRun.wants(p, WaterRun.athletics(p))) WaterRun.hold(p);
    }
}
