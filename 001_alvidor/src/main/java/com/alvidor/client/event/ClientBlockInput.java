package com.alvidor.client.event;

import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.network.BlockStatePacket;
import com.alvidor.network.KenshiPackets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives the client-side BLOCK stance: held while the use key is down, no
 * screen is open, the guard is a blade and no item is being used. Changes
 * are synced to the server via {@link BlockStatePacket}.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientBlockInput {

    private ClientBlockInput() { }

    private static boolean blocking = false;

    private static int since = -1;

    /** True while the blocking stance is held. */
    public static boolean isBlocking() { return blocking; }

    /** The blocking stance, or the vanilla blocking state of the player. */
    public static boolean isGuarding() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return blocking || (p != null && p.m_21254_());
    }

    /** Player tick count when the stance started, or -1 while not blocking.
     *  Stamped only when the stance changes so it doesn't reset while held. */
    public static int blockingSince() { return since; }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null) {
            // With no player the stance is released; because the value is false, the player is
            // never read.
            setBlocking(false);
            return;
        }
        // The key is sampled every tick, not as an edge.
        boolean want = mc.f_91080_ == null
                && mc.f_91066_.f_92095_.m_90857_()
                && BlockDefence.guardOf(p) == BlockDefence.Guard.BLADE
                && !p.m_6117_();
        // setBlocking only acts on a change, so holding the key sends one packet rather than one
        // per tick.
        setBlocking(want);
    }

    private static void setBlocking(boolean v) {
        if (v == blocking) {
            return;
        }
        blocking = v;
        // Stamped from the player's own tick counter, not ClientTicks.
        since = v ? Minecraft.m_91087_().f_91074_.f_19797_ : -1;
        KenshiPackets.CHANNEL.sendToServer(new BlockStatePacket(v));
    }
}
