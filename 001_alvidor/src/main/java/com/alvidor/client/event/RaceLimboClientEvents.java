package com.alvidor.client.event;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.M3098Entity;
import com.alvidor.limbo.RaceLimbo;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.RacePreviewPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side input gate for the race-preview Limbo. Fires on every GUI
 * screen open; if the freshly-opening screen is the player's inventory,
 * the player is in the Limbo dimension AND the local crosshair is sitting
 * on a nearby KenshiMobBase (other than an M3098Entity), cancel the
 * screen and send a {@link RacePreviewPacket} for that mob to the server.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class RaceLimboClientEvents {

    private RaceLimboClientEvents() {}

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Every screen other than the inventory opens untouched.
        if (!(event.getNewScreen() instanceof InventoryScreen)) return;

        Minecraft mc = Minecraft.m_91087_();
        // Without a player or level, for example on the title screen, nothing is checked.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (!mc.f_91073_.m_46472_().equals(RaceLimbo.DIMENSION)) return;

        HitResult hr = mc.f_91077_;
        // A block hit or a miss lets the inventory open normally.
        if (!(hr instanceof EntityHitResult entityHit)) return;
        Entity target = entityHit.m_82443_();
        // M3098Entity is a KenshiMobBase but is never previewable.
        if (!(target instanceof KenshiMobBase) || target instanceof M3098Entity) return;

        // Only mobs within 3.5 blocks can be previewed.
        if (mc.f_91074_.m_20270_(target) > 3.5) return;

        // Cancelling here means this keypress never opens the inventory. The request goes to the
        // server instead.
        event.setCanceled(true);
        KenshiPackets.CHANNEL.sendToServer(new RacePreviewPacket(target.m_19879_()));
    }
}
