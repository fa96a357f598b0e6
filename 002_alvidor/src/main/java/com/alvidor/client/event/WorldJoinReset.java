/*
 * Runs once each time the local player logs in to a world, on the Forge bus and only on the
 * client. It calls each subsystem's static reset or clear in a fixed sequence and keeps no state
 * of its own. Any new client cache must add its own call here, or its data will carry over into
 * the next world.
 */
package com.alvidor.client.event;

import com.alvidor.blood.client.particle.spatter.BloodSpatterDensity;
import com.alvidor.client.BloodStainState;
import com.alvidor.client.KenshiAmbientManager;
import com.alvidor.client.KenshiMusicManager;
import com.alvidor.client.MapClientCache;
import com.alvidor.client.PvpClientState;
import com.alvidor.client.WantedClientCache;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.blood.BleedStreams;
import com.alvidor.client.captivity.CaptiveClient;
import com.alvidor.client.captivity.SlaveAutoClient;
import com.alvidor.client.gui.EventLogState;
import com.alvidor.client.gui.MiniMapHud;
import com.alvidor.client.gui.WaypointMarker;
import com.alvidor.client.renderer.WeaponTrailRenderer;
import com.alvidor.client.ui.Hud;
import com.alvidor.client.ui.Notify;
import com.alvidor.squad.SelectionGlow;
import com.alvidor.territory.ForeignGround;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Flush every client-only cache, mirror and queue when the player logs in, so nothing from one
 *  world leaks into the next session. Single place — each subsystem owns its own reset
 *  and this just gathers them. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class WorldJoinReset {

    private WorldJoinReset() {}

    /**
     * The reset happens at login, not on logout, so a world's data stays in memory after
     * disconnecting until the next join clears it.
     */
    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn e) {
        MapClientCache.reset();
        BloodStainState.reset();
        BleedStreams.reset();
        SelectionGlow.clear();
        ForeignGround.clientReset();
        BloodSpatterDensity.reset();
        WantedClientCache.reset();
        CaptiveClient.reset();
        SlaveAutoClient.reset();
        MiniMapHud.reset();
        WaypointMarker.reset();
        KenshiMusicManager.reset();
        KenshiAmbientManager.reset();
        KenshiAnimEngine.clear();
        WeaponTrailRenderer.clear();
        EventLogState.clear();
        ClientCameraShake.clear();
        Notify.clear();
        PvpClientState.reset();
        Hud.clear();
    }
}
