/*
 * While the player is in the race limbo dimension, this intercepts opening the inventory screen.
 * If the crosshair is on a qualifying mob no more than 3.5 blocks away, the screen is cancelled
 * and the server receives a race-preview request carrying that mob's entity id.
 */
package com.alvidor.client.event;

import com.alvidor.appearance.Barber;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.M3098Entity;
import com.alvidor.limbo.RaceLimbo;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.RacePreviewPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class RaceLimboClientEvents {

    private RaceLimboClientEvents() {}

    /**
     * In the race limbo, opening the inventory while looking at a nearby mob asks the server
     * for a race preview of that mob instead.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Any screen other than the inventory passes through untouched; the handler runs at HIGH
        // priority.
        if (!(event.getNewScreen() instanceof InventoryScreen)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // Outside the limbo dimension the inventory opens as usual.
        if (!mc.f_91073_.m_46472_().equals(RaceLimbo.DIMENSION)) return;
        // The crosshair must rest on an entity that is a KenshiMobBase and is neither an
        // M3098Entity nor a barber. Each failed check lets the inventory open.
        if (!(mc.f_91077_ instanceof EntityHitResult hit)) return;
        if (!(hit.m_82443_() instanceof KenshiMobBase mob)) return;
        if (mob instanceof M3098Entity) return;
        if (Barber.isBarber(mob)) return;
        // A mob more than 3.5 blocks away also lets the inventory open normally.
        if (mc.f_91074_.m_20270_(mob) > 3.5) return;
        // Cancelling here means the inventory never shows; only the preview request goes out.
        event.setCanceled(true);
        KenshiPackets.CHANNEL.sendToServer(new RacePreviewPacket(mob.m_19879_()));
    }
}
