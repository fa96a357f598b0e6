package com.alvidor.event;

import com.alvidor.AlviDor;
import com.alvidor.client.ClientDodgeTracker;
import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.ClientLimbVisibilityTracker;
import com.alvidor.client.ClientPlayerCards;
import com.alvidor.client.DamageNumberRenderer;
import com.alvidor.client.HaloState;
import com.alvidor.client.KenshiAmbientManager;
import com.alvidor.client.KenshiMusicManager;
import com.alvidor.client.MapClientCache;
import com.alvidor.client.anim.GhostTrail;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.appearance.FaceState;
import com.alvidor.client.appearance.HairClient;
import com.alvidor.client.blood.BleedStreams;
import com.alvidor.client.camera.CombatLockOn;
import com.alvidor.client.cosmetic.ClientEmotes;
import com.alvidor.client.cosmetic.LaserLayer;
import com.alvidor.client.diag.GpuTimer;
import com.alvidor.client.diag.RenderPassTimer;
import com.alvidor.client.effect.DustStormVisionEffect;
import com.alvidor.client.effect.PainVisionEffect;
import com.alvidor.client.event.GroupLabelRenderer;
import com.alvidor.client.event.MarkRenderer;
import com.alvidor.client.gfx.SunShadows;
import com.alvidor.client.gui.HudLayoutConfig;
import com.alvidor.client.gui.MapViewState;
import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.gui.ServerStatsState;
import com.alvidor.client.gui.SkillXpHud;
import com.alvidor.client.lod.EntityOcclusion;
import com.alvidor.client.lod.LodBudget;
import com.alvidor.client.render.WorldPass;
import com.alvidor.client.render.crowd.CrowdBatch;
import com.alvidor.client.renderer.WeaponTrailRenderer;
import com.alvidor.client.sky.KenshiSkyRenderer;
import com.alvidor.combat.limb.WeaponArm;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.weather.AmbientParticleSpawner;
import com.alvidor.weather.WeatherParticleSpawner;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only events for AlviDor.
 *
 * - Cancels all vanilla music so only Kenshi music plays
 * - Ticks client effects, trackers and weather particles
 * - Hooks world render stages for frame bookkeeping, damage numbers and blood
 * - Saves settings and clears session state on login / logout
 * - Draws the dodge flash, pain and dust-storm vignettes
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientEvents {
    private ClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // END phase only, so every tracker advances once per client tick.
        if (event.phase != TickEvent.Phase.END) return;

        DamageNumberRenderer.tick();
        BleedStreams.tick();
        ClientDodgeTracker.tick();
        CombatLockOn.tick();
        MapClientCache.loadFromDisk();
        PainVisionEffect.tick();

        DustStormVisionEffect.tick();
        KenshiMusicManager.tick();
        KenshiAmbientManager.tick();
        // Pure client cosmetic — weather and ambient particles around the player.
        Minecraft mcFx = Minecraft.m_91087_();
        // Particle spawners run only when f_91073_ and m_91288_() are non-null, since both are
        // passed to them, and only when m_91104_() is false.
        if (!mcFx.m_91104_() && mcFx.f_91073_ != null && mcFx.m_91288_() != null) {
            WeatherParticleSpawner.update(mcFx.f_91073_, mcFx.m_91288_(), mcFx.m_91296_());
            AmbientParticleSpawner.update(mcFx.f_91073_, mcFx.m_91288_());

        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Skip stages dispatched while the sun shadow map is being rendered.
        if (SunShadows.inShadowPass()) return;
        RenderPassTimer.onStage(event.getStage());
        GpuTimer.stage(event.getStage());
        // Start of the world frame: reset the LOD/occlusion budgets and open the world pass.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            LodBudget.onFrameStart();
            EntityOcclusion.onFrameStart();
            WorldPass.begin();
        }
        // Start this frame's crowd batches.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            // Crowd batches start after cutout blocks, inside the world pass opened at AFTER_SKY.
            CrowdBatch.beginWorld();
        }
        // After entities: close the world pass, then draw damage numbers and blood.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            // The world pass is closed before damage numbers and blood are drawn, so those two are
            // outside it.
            WorldPass.end();
            DamageNumberRenderer.render(event);
            BleedStreams.resolve(event);
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Persist the user's settings, then drop all client state tied to this
        // session so it doesn't leak into the next one.
        KenshiClientConfig.save();
        HudLayoutConfig.save();
        KenshiAnimEngine.clear();
        HairClient.clear();
        FaceState.clear();
        CombatLockOn.clear();
        WeaponTrailRenderer.clear();
        GhostTrail.clear();
        HaloState.clear();
        ClientEmotes.clear();
        LaserLayer.clear();
        MarkRenderer.reset();
        GroupLabelRenderer.reset();
        MapViewState.reset();
        KenshiSkyRenderer.release();
    }

    @SubscribeEvent
    public static void onGameShutdown(GameShuttingDownEvent event) {
        // Safety net for exits that never fire ClientPlayerNetworkEvent.LoggingOut.
        KenshiClientConfig.save();
        HudLayoutConfig.save();
    }

    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Static client trackers hold per-entity state across the session —
        // without this reset a re-login inherits stale state.
        PlayerLimbHud.clearLocalState();
        SkillXpHud.clearLocalState();
        ClientKoPoseTracker.clear();
        ClientLimbVisibilityTracker.clear();
        WeaponArm.clearClient();
        ClientPlayerCards.clear();
        ServerStatsState.clear();
        // Load settings for this session before the first frame.
        KenshiClientConfig.load();
        // Reload animation tuning.
        KenshiAnimEngine.loadTuning();
    }

    @SubscribeEvent
    public static void onGuiOverlayPost(RenderGuiOverlayEvent.Post event) {
        // The Post event fires once per overlay; filtering to the hotbar draws the flash once per
        // frame, above the hotbar.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        float alpha = ClientDodgeTracker.flashAlpha();
        if (alpha <= 0f) return;

        Minecraft mc = Minecraft.m_91087_();
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();

        // At alpha 1.0 the edge byte is 255 and at 0.5 it is 127; values above 1 would not fit the
        // alpha byte. c1 is the same white at zero alpha, so the gradient fades to clear rather
        // than toward black.
        int maxAlpha = (int)(alpha * 255f);
        int c0 = (maxAlpha << 24) | 0x00FFFFFF;
        int c1 = 0x00FFFFFF;
        // Bands are one fourteenth of the screen; a 854x480 window gives bandH 34 and bandW 61.
        int bandH = h / 14;
        int bandW = w / 14;

        GuiGraphics g = event.getGuiGraphics();

        // Top edge → transparent
        g.m_280024_(0, 0, w, bandH, c0, c1);
        // Bottom edge → transparent
        g.m_280024_(0, h - bandH, w, h, c1, c0);
        // Left edge → transparent (rotate the vertical fill)
        g.m_280168_().m_85836_();
        // Translate to the strip's center, then rotate 90 degrees. The fill is drawn centered on
        // the origin, h long and bandW thick, so it becomes a full-height vertical strip.
        g.m_280168_().m_85837_(bandW * 0.5, h * 0.5, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(90f));
        // After the rotation the gradient runs sideways. Left and right use opposite color orders
        // so both strips are opaque at the screen edge.
        g.m_280024_(-h / 2, -bandW / 2, h / 2, bandW / 2, c1, c0);
        g.m_280168_().m_85849_();
        // Right edge → transparent
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(w - bandW * 0.5, h * 0.5, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(90f));
        g.m_280024_(-h / 2, -bandW / 2, h / 2, bandW / 2, c0, c1);
        g.m_280168_().m_85849_();
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null) return;
        ResourceLocation loc = sound.m_7904_();
        // Vanilla music lives in the "music." channel; cancel it all so only the
        // KenshiMusicManager-driven tracks ever play.
        if ("minecraft".equals(loc.m_135827_()) && loc.m_135815_().startsWith("music.")) {
            AlviDor.LOGGER.debug("[AlviDor] Cancelled vanilla music: {}", loc);
            event.setSound(null);
        }
    }

    // -------------------------------------------------------------------------
    // Pain vision
    // -------------------------------------------------------------------------

    /** Tints fog toward deep red while the pain-vision effect is active. */
    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        float intensity = PainVisionEffect.getIntensity();
        if (intensity <= 0f) return;
        // Lerp toward a saturated dark red by the effect intensity.
        float targetR = 0.55f;
        float targetG = 0.0f;
        float targetB = 0.0f;
        // Intensity 1 gives exactly (0.55, 0, 0). At 0.5 a red of 0.8 becomes 0.675.
        event.setRed(   Mth.m_14179_(intensity, event.getRed(),   targetR));
        event.setGreen( Mth.m_14179_(intensity, event.getGreen(), targetG));
        event.setBlue(  Mth.m_14179_(intensity, event.getBlue(),  targetB));
    }

    /** Paints a red vignette over the screen while the pain-vision effect is active.
     *  Four gradient strips hug the edges with alpha scaled by the injury
     *  intensity. Mirrors the dodge flash's stacked-rectangle technique so no
     *  shader overhead is introduced. */
    @SubscribeEvent
    public static void onPainVignette(RenderGuiOverlayEvent.Pre event) {
        // The Pre event for the hotbar draws the vignette before the hotbar, so the hotbar stays
        // on top.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        float intensity = PainVisionEffect.getIntensity();
        if (intensity <= 0f) return;

        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn without a local player, or when m_7500_() or m_5833_() is true.
        if (mc.f_91074_ == null || mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return;

        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();

        GuiGraphics g = event.getGuiGraphics();

        // Deep-red edges → clear toward the center. Alpha scales with intensity.
        int maxAlpha = (int)(intensity * 210f);
        int c0 = (maxAlpha << 24) | 0x00AA0000; // saturated red
        int c1 = 0x00AA0000;                    // transparent red at 0 alpha
        // On a 854x480 window the bands are 120 top, 80 bottom and 85 on each side.
        int bandTop    = h / 4;
        int bandBottom = h / 6;
        int bandSide   = w / 10;

        // Top
        g.m_280024_(0, 0, w, bandTop, c0, c1);
        // Bottom
        g.m_280024_(0, h - bandBottom, w, h, c1, c0);
        // Left (rotate vertical fill)
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(bandSide * 0.5, h * 0.5, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(90f));
        g.m_280024_(-h / 2, -bandSide / 2, h / 2, bandSide / 2, c1, c0);
        g.m_280168_().m_85849_();
        // Right
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(w - bandSide * 0.5, h * 0.5, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(90f));
        g.m_280024_(-h / 2, -bandSide / 2, h / 2, bandSide / 2, c0, c1);
        g.m_280168_().m_85849_();
    }

    /** Draws a dusty orange vignette while caught in a dust storm. Same technique
     *  as the pain vignette but a less-aggressive opacity so the player can still
     *  navigate, and the color skews warm yellow-brown to read as "sand in the
     *  air" not "blood". */
    @SubscribeEvent
    public static void onDustStormVignette(RenderGuiOverlayEvent.Pre event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        float intensity = DustStormVisionEffect.getIntensity();
        if (intensity <= 0f) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return;

        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        GuiGraphics g = event.getGuiGraphics();

        // Peak alpha is 190 of 255, lower than the pain vignette's 210.
        int maxAlpha = (int)(intensity * 190f);
        int c0 = (maxAlpha << 24) | 0x00C8A468; // dusty orange (saturated at the edge)
        int c1 = 0x00C8A468;                    // same hue, transparent toward center

        // On a 854x480 window the bands are 120 top and bottom and 142 on each side.
        int bandTop    = h / 4;
        int bandBottom = h / 4;
        int bandSide   = w / 6;

        // Top
        g.m_280024_(0, 0, w, bandTop, c0, c1);
        // Bottom
        g.m_280024_(0, h - bandBottom, w, h, c1, c0);
        // Left (rotate vertical fill 90°)
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(bandSide * 0.5, h * 0.5, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(90f));
        g.m_280024_(-h / 2, -bandSide / 2, h / 2, bandSide / 2, c1, c0);
        g.m_280168_().m_85849_();
        // Right
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(w - bandSide * 0.5, h * 0.5, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(90f));
        g.m_280024_(-h / 2, -bandSide / 2, h / 2, bandSide / 2, c0, c1);
        g.m_280168_().m_85849_();
    }

}
