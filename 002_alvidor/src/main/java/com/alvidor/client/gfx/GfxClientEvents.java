package com.alvidor.client.gfx;

import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.diag.CombatBench;
import com.alvidor.client.diag.GpuTimer;
import com.alvidor.client.gfx.water.SceneCopy;
import com.alvidor.client.gfx.water.WaterShading;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Mod-bus client setup: registers reload listeners + the render-level subscriptions for
 * the graphics stack. The per-effect order (priorities) is fixed here:
 *
 * <ul>
 *   <li>HIGHEST — render scale, crowd pose preparation and the crowd flush;</li>
 *   <li>HIGH — the forward light pass;</li>
 *   <li>NORMAL — water, then sun shafts;</li>
 *   <li>LOWEST — {@link PostFx}.</li>
 * </ul>
 *
 * <p>Client level unload resets the lamp grid and releases the scene copy.</p>
 */
@Mod.EventBusSubscriber(
        modid = "alvidor",
        bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class GfxClientEvents {

    private GfxClientEvents() {}

    @SubscribeEvent
    public static void onRegisterClientReloadListeners(RegisterClientReloadListenersEvent event) {
        // Resource reload listeners of the effects.
        PostFx.onRegisterReloadListeners(event);
        com.alvidor.client.sky.atmo.AtmosphereEvents.onRegisterReloadListeners(event);
        SunShafts.onRegisterReloadListeners(event);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Frame-end hook of the combat benchmark (LOWEST → after every other handler),
        // registered only when the benchmark is on.
        if (CombatBench.ON) {
            // Cancelled render ticks are not delivered, so no frame end is recorded for them.
            MinecraftForge.EVENT_BUS.<TickEvent.RenderTickEvent>addListener(
                    EventPriority.LOWEST, false, TickEvent.RenderTickEvent.class,
                    CombatBench::onFrameEnd);
        }
        // GPU-cost frame open (HIGHEST → before the timed scopes). Gated off inside the
        // shadow pass so only the main pass opens a frame.
        if (GpuTimer.ON) {
            MinecraftForge.EVENT_BUS.<RenderLevelStageEvent>addListener(
                    EventPriority.HIGHEST, false, RenderLevelStageEvent.class, e -> {
                // Opened at AFTER_SKY, the earliest stage the timed handlers use in this frame.
                if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY && !SunShadows.inShadowPass()) {
                    GpuTimer.frameStart();
                }
            });
        }
        // Render scale stage handler.
        MinecraftForge.EVENT_BUS.<RenderLevelStageEvent>addListener(
                EventPriority.HIGHEST, false, RenderLevelStageEvent.class,
                GpuTimer.timed("масштаб рендера", RenderScale::onStage));
        // Crowd: at AFTER_SKY (outside the shadow pass) prepare the animated mobs within
        // render distance and inside the frustum; the grouped draw flushes at
        // AFTER_BLOCK_ENTITIES below.
        MinecraftForge.EVENT_BUS.<RenderLevelStageEvent>addListener(
                EventPriority.HIGHEST, false, RenderLevelStageEvent.class, e -> {
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY && !SunShadows.inShadowPass()) {
                Minecraft mc = Minecraft.m_91087_();
                // Without a level or an available batch, nothing is prepared, and the flush below
                // has nothing new to draw.
                if (mc.f_91073_ == null || !com.alvidor.client.render.crowd.CrowdBatch.available()) return;
                Vec3 cam = e.getCamera().m_90583_();
                net.minecraft.client.renderer.culling.Frustum frustum = e.getFrustum();
                float pt = e.getPartialTick();
                // Render distance in chunks to blocks, e.g. 12 chunks gives 192 blocks, squared
                // below to match the squared distance.
                double max = mc.f_91066_.m_193772_() * 16.0; // блоков
                KenshiAnimEngine.prepareFrame(mc.f_91073_.m_104735_(), pt, ent -> {
                    double d = ent.m_20238_(cam);
                    if (d > max * max) return false;                                  // дальше дистанции прорисовки
                    // With no frustum, nothing is culled by view and distance alone decides.
                    if (frustum != null && !frustum.m_113029_(ent.m_6921_())) return false; // не в конусе
                    // Farther mobs re-pose only every 2nd/4th step unless hurt or dying.
                    int every = d < 24.0 * 24.0 ? 1 : d < 48.0 * 48.0 ? 2 : 4;
                    // Hurt or dying mobs bypass the step bands, so their hit and death poses are
                    // never skipped.
                    if (every == 1 || ent.f_20916_ > 0 || ent.f_20919_ > 0) return true;
                    // Ticks to seconds, e.g. tick 100 with partial tick 0.5 gives 5.025.
                    float now = (ent.f_19797_ + pt) / 20.0F;
                    // Only a KenshiMobBase can take a throttled pose; any other entity past 24
                    // blocks that is neither hurt nor dying is not prepared.
                    return ent instanceof com.alvidor.entity.KenshiMobBase kmb
                            && com.alvidor.client.render.crowd.CrowdBatch.poseDueNext(
                            kmb.crowdCache, kmb.m_19879_(), every, now);
                });
            }
        });
        MinecraftForge.EVENT_BUS.<RenderLevelStageEvent>addListener(
                EventPriority.HIGHEST, false, RenderLevelStageEvent.class, e -> {
            // Same shadow-pass gate as preparation, so only main-pass frames flush what was
            // prepared.
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES && !SunShadows.inShadowPass()) {
                com.alvidor.client.render.crowd.CrowdBatch.flush();
            }
        });
        MinecraftForge.EVENT_BUS.<RenderLevelStageEvent>addListener(
                EventPriority.HIGH, false, RenderLevelStageEvent.class,
                GpuTimer.timed("тени + свет (ForwardLight)", ForwardLight::onRenderLevel));
        // Same priority as sun shafts; registered first so water runs before them.
        MinecraftForge.EVENT_BUS.<RenderLevelStageEvent>addListener(
                EventPriority.NORMAL, false, RenderLevelStageEvent.class,
                GpuTimer.timed("вода и лужи", WaterShading::onRenderLevel));
        MinecraftForge.EVENT_BUS.<RenderLevelStageEvent>addListener(
                EventPriority.NORMAL, false, RenderLevelStageEvent.class,
                GpuTimer.timed("лучи", SunShafts::onRenderLevel));
        MinecraftForge.EVENT_BUS.<RenderLevelStageEvent>addListener(
                EventPriority.LOWEST, false, RenderLevelStageEvent.class,
                GpuTimer.timed("пост (блум, цвет, FXAA)", PostFx::onRenderLevel));
        MinecraftForge.EVENT_BUS.<LevelEvent.Unload>addListener(
                EventPriority.NORMAL, false, LevelEvent.Unload.class, GfxClientEvents::onLevelUnload);
    }

    /**
     * Client level unload: resets the lamp grid and releases the scene copy.
     */
    private static void onLevelUnload(LevelEvent.Unload event) {
        // A null level or one that fails this check leaves the lamp grid and scene copy untouched.
        if (event.getLevel() == null || !event.getLevel().m_5776_()) return;
        LampGrid.reset();
        SceneCopy.release();
    }
}
