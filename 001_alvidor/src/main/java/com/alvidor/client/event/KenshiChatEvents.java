/*
 * Client-side Forge handlers for chat and world entry. On login, each per-world client cache and
 * state holder listed is reset or cleared, including the ChatLog history. Ordinary chat and
 * non-overlay system messages are appended to ChatLog, split by event type so each message is
 * added once. When KenshiClientConfig.hudKenshiChat is on, the vanilla chat panel overlay is
 * cancelled, and opening the plain ChatScreen is replaced by the tabbed screen on its chat tab.
 */
package com.alvidor.client.event;

import com.alvidor.blood.client.particle.spatter.BloodSpatterDensity;
import com.alvidor.client.BloodStainState;
import com.alvidor.client.KenshiMusicManager;
import com.alvidor.client.LawViolationsClientCache;
import com.alvidor.client.MapClientCache;
import com.alvidor.client.WantedClientCache;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.gui.EventLogState;
import com.alvidor.client.gui.MiniMapHud;
import com.alvidor.client.gui.WaypointMarker;
import com.alvidor.client.gui.tabs.ChatLog;
import com.alvidor.client.gui.tabs.KenshiTabbedScreen;
import com.alvidor.client.renderer.WeaponTrailRenderer;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.squad.SelectionGlow;
import com.alvidor.territory.ForeignGround;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class KenshiChatEvents {

    private KenshiChatEvents() {}

    // Wipe all client-only, per-world caches on login so nothing leaks across a reconnect/world switch.
    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        MapClientCache.reset();
        BloodStainState.reset();
        SelectionGlow.clear();
        ForeignGround.clientReset();
        BloodSpatterDensity.reset();
        WantedClientCache.reset();
        LawViolationsClientCache.reset();
        MiniMapHud.reset();
        WaypointMarker.reset();
        KenshiMusicManager.reset();
        KenshiAnimEngine.clear();
        WeaponTrailRenderer.clear();
        EventLogState.clear();
        ClientCameraShake.clear();
        ChatLog.clear();
    }

    /**
     * System messages are posted as a subclass of this event, so this handler also receives them;
     * the instanceof check leaves them to onSystemReceived.
     */
    @SubscribeEvent
    public static void onChatReceived(ClientChatReceivedEvent event) {
        if (event instanceof ClientChatReceivedEvent.System) return; // onSystemReceived adds these
        ChatLog.add(event.getMessage());
    }

    @SubscribeEvent
    public static void onSystemReceived(ClientChatReceivedEvent.System event) {
        // Overlay (action bar) system messages are not added to the log.
        if (event.isOverlay()) return;
        ChatLog.add(event.getMessage());
    }

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Pre event) {
        // The config flag is read on every overlay render, so toggling it takes effect on the next
        // frame.
        if (!KenshiClientConfig.hudKenshiChat) return;
        if (event.getOverlay().id().equals(VanillaGuiOverlay.CHAT_PANEL.id())) {
            event.setCanceled(true); // hide the vanilla message list; the Kenshi chat tab shows history
        }
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (!KenshiClientConfig.hudKenshiChat) return;
        // A null new screen means a screen is closing. The exact class comparison means subclasses
        // of ChatScreen open unchanged.
        if (event.getNewScreen() == null || event.getNewScreen().getClass() != ChatScreen.class) return;
        event.setNewScreen(new KenshiTabbedScreen(KenshiTabbedScreen.Tab.CHAT));
    }
}
