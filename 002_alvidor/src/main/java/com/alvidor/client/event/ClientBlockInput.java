package com.alvidor.client.event;

import com.alvidor.combat.swing.AttackDir;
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
 * Tracks the local player's blade guard and sends its state and direction to
 * the server. The guard is up while the use key is held with a blade guard,
 * no screen is open, no sword-draw plays and no item is in use.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientBlockInput {
    private ClientBlockInput() {}

    /**
     * Blade guard only. A raised shield counts only through isGuarding.
     */
    private static boolean blocking;
    private static int since = -1;
    /** Direction the blade guard faces — taken from the aim when the guard is
     *  raised and re-synced while it is held. */
    private static AttackDir guardDir = AttackDir.RIGHT;

    public static boolean isBlocking() { return blocking; }
    /** The current guard direction. */
    public static AttackDir guardDir() { return guardDir; }

    /** True while blade-guarding or while a shield is raised. */
    public static boolean isGuarding() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return blocking
                || (p != null && BlockDefence.shieldRaised(p));
    }

    /** Player tick count when the current guard was raised, or -1. */
    public static int blockingSince() { return since; }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // With v false, setBlocking never reads the player, so dropping the guard works with no
        // player.
        if (p == null) { setBlocking(false); return; }
        // Guard while the use key is held with no screen open.
        boolean want = mc.f_91080_ == null
                && mc.f_91066_.f_92095_.m_90857_()
                // BLADE guard only: a shield carries its own guard.
                && BlockDefence.guardOf(p) == BlockDefence.Guard.BLADE
                && !ClientAttackGate.isDrawing()
                // Item in use (eating) is its own state — a guard raise
                // must not play over the eat pose.
                && !p.m_6117_();
        // Sends a packet only on a change of state.
        setBlocking(want);
        // Re-sync the direction when the player's aim moves whilst held.
        if (blocking && ClientAttackDirection.current() != guardDir) {
            guardDir = ClientAttackDirection.current();
            KenshiPackets.CHANNEL.sendToServer(new BlockStatePacket(true, guardDir));
        }
    }

    private static void setBlocking(boolean v) {
        // Packets go out only on transitions, not every tick.
        if (v == blocking) return;
        blocking = v;
        // The player is read only when raising, and one is present then.
        since = v ? Minecraft.m_91087_().f_91074_.f_19797_ : -1;
        // Take the guard direction from the aim at the raise.
        if (v) guardDir = ClientAttackDirection.current();
        KenshiPackets.CHANNEL.sendToServer(
                new BlockStatePacket(v, v ? guardDir : null));
    }
}
