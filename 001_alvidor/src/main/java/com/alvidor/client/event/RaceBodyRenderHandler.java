/*
 * Replaces the vanilla player render with a race-specific one when a race is registered for the
 * player's UUID. The renderer is looked up by race and variant. When no renderer exists, or the
 * entity is not an AbstractClientPlayer, the method returns before cancelling, so vanilla drawing
 * proceeds. Three concurrent sets record which keys have already been logged, so each warning,
 * info line and error prints once per key for as long as the class is loaded.
 */
package com.alvidor.client.event;

import com.alvidor.AlviDor;
import com.alvidor.client.limbo.PlayerModelRaceRegistry;
import com.alvidor.client.limbo.RaceBodyRenderers;
import com.alvidor.client.renderer.RaceBodyRenderer;
import com.alvidor.race.KenshiRace;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge client events that swap in a race-specific body for players who
 * have a registered {@link KenshiRace}:
 *
 * <p>{@link RenderPlayerEvent.Pre}: cancel the vanilla render and dispatch
 * to the per-race renderer.
 *
 * <p>The first-person arm swap is handled by
 * {@link com.alvidor.client.event.RaceArmRenderHandler}, which fires
 * on {@link net.minecraftforge.client.event.RenderArmEvent}.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class RaceBodyRenderHandler {

    private RaceBodyRenderHandler() {}

    /**
     * Keyed on the uuid and race together, so a player later assigned to another race with no
     * renderer warns again.
     */
    private static final Set<List<Object>> WARNED_NO_RENDERER =
            ConcurrentHashMap.newKeySet();
    private static final Set<UUID> SEEN_OK =
            ConcurrentHashMap.newKeySet();
    private static final Set<UUID> CRASHED =
            ConcurrentHashMap.newKeySet();

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        UUID uuid = event.getEntity().m_20148_();
        KenshiRace assigned = PlayerModelRaceRegistry.get(uuid);
        if (assigned == null) return;

        RaceBodyRenderer renderer = RaceBodyRenderers.get(assigned, PlayerModelRaceRegistry.variantOf(uuid));
        if (renderer == null) {
            if (WARNED_NO_RENDERER.add(List.of(uuid, assigned))) {
                AlviDor.LOGGER.warn(
                        "[RaceBodyRenderHandler] {} has race {} but no RaceBodyRenderer exists for it",
                        uuid, assigned);
            }
            return;
        }
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;

        // Cancelled before rendering, so if the renderer throws, the vanilla body stays suppressed
        // for that frame.
        event.setCanceled(true);
        // Logged the first time a player's body swap is attempted, even if the renderer then
        // throws.
        if (SEEN_OK.add(uuid)) {
            AlviDor.LOGGER.info("[RaceBodyRenderHandler] rendering {} as race {} (body swap active)",
                    uuid, assigned);
        }
        // Blends the previous and current body rotation by the partial tick; for example, 0.5
        // between 80 and 90 gives 85.
        float yaw = Mth.m_14179_(event.getPartialTick(), player.f_20884_, player.f_20883_);
        try {
            renderer.m_7392_(player, yaw, event.getPartialTick(),
                    event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
        } catch (Throwable t) {
            // Only the first failure per player is logged; later throws are swallowed every frame.
            if (CRASHED.add(uuid)) {
                AlviDor.LOGGER.error(
                        "[RaceBodyRenderHandler] renderer.render() threw for {} - falling back silently every frame since",
                        uuid, t);
            }
        }
    }
}
