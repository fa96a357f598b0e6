package com.alvidor.client.event;

import com.alvidor.network.KenshiPackets;
import com.alvidor.slot.SlotMachineEntity;
import com.alvidor.slot.network.SlotActionPacket;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side input for the slot machine: shift-scroll on an aimed machine, and the inventory key while
 *  aiming at one. Each action is a packet to the server. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SlotClientEvents {

    /**
     * Measured as the distance between the player and the machine entity, in blocks.
     */
    public static final double REACH = 4.0;

    private SlotClientEvents() {}

    /** The slot machine under the crosshair, or {@code null}. */
    @Nullable
    public static SlotMachineEntity aimed() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !(mc.f_91077_ instanceof EntityHitResult eh)) return null;
        // Any other entity under the crosshair counts as no machine, as does one failing m_6084_.
        if (!(eh.m_82443_() instanceof SlotMachineEntity m) || !m.m_6084_()) return null;
        if (mc.f_91074_.m_20270_(m) > REACH) return null;
        return m;
    }

    /** Shift + scroll on a machine: up sends action 0, down action 1. The plain wheel stays the hotbar.
     *  Consumed only when a machine is aimed at. */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        // Open screens and unshifted scrolling are left alone, so the hotbar and GUIs keep the
        // wheel.
        if (mc.f_91074_ == null || mc.f_91080_ != null || !Screen.m_96639_()) return;
        if (e.getScrollDelta() == 0) return;
        SlotMachineEntity m = aimed();
        if (m == null) return;
        // Cancelled only once a machine is found, so scrolling anywhere else works as usual.
        e.setCanceled(true);
        KenshiPackets.CHANNEL.sendToServer(
                new SlotActionPacket(m.m_19879_(), e.getScrollDelta() > 0 ? (byte) 0 : (byte) 1));
    }

    /** Opening the inventory while aiming at a machine swings the hand and sends action 2 instead of opening
     *  the inventory. Skipped while downed or prone. */
    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (!(event.getNewScreen() instanceof InventoryScreen)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // While downed or prone the inventory opens normally.
        if (PlayerCameraEvents.localDown() || PlayerCameraEvents.localProne()) return;
        SlotMachineEntity m = aimed();
        if (m == null) return;
        // Cancelling here replaces the inventory with the hand swing and the action packet.
        event.setCanceled(true);
        mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        KenshiPackets.CHANNEL.sendToServer(
                new SlotActionPacket(m.m_19879_(), (byte) 2));
    }
}
