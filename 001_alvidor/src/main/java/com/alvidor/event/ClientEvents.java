package com.alvidor.event;

import com.alvidor.AlviDor;
import com.alvidor.client.ClientDodgeTracker;
import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.ClientLimbVisibilityTracker;
import com.alvidor.client.ClientPlayerCards;
import com.alvidor.client.DamageNumberRenderer;
import com.alvidor.client.HaloState;
import com.alvidor.client.KenshiAtmosphereClient;
import com.alvidor.client.KenshiMusicManager;
import com.alvidor.client.MapClientCache;
import com.alvidor.client.anim.GhostTrail;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.camera.CombatLockOn;
import com.alvidor.client.diag.RenderPassTimer;
import com.alvidor.client.effect.DustStormVisionEffect;
import com.alvidor.client.effect.PainVisionEffect;
import com.alvidor.client.gui.HudLayoutConfig;
import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.gui.ServerStatsState;
import com.alvidor.client.gui.SkillXpHud;
import com.alvidor.client.lod.EntityOcclusion;
import com.alvidor.client.lod.LodBudget;
import com.alvidor.client.render.mist.MistRenderer;
import com.alvidor.client.renderer.WeaponTrailRenderer;
import com.alvidor.client.sky.KenshiSkyRenderer;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.weather.AmbientParticleSpawner;
import com.alvidor.weather.WeatherParticleSpawner;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Клиент-сайд события:
 *  - тик атмосфера-рендерера, эффектов, музыки и частиц погоды
 *  - подмена фог-параметров (ванильный фог заменяем на наш)
 *  - тики трекеров эффектов (dodge/damage numbers)
 *  - рендер чисел урона после прохода сущностей (AFTER_ENTITIES)
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientEvents {

    private ClientEvents() {}

    /**
     * Runs once per client tick on the Forge bus; every tracker below advances at the same rate as
     * the game tick.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires at both START and END of each tick. Without this filter, every
        // tracker below would advance twice per tick.
        if (event.phase != TickEvent.Phase.END) return;
        KenshiAtmosphereClient.tick();
        DamageNumberRenderer.tick();
        ClientDodgeTracker.tick();
        CombatLockOn.tick();
        MapClientCache.loadFromDisk();
        PainVisionEffect.tick();
        DustStormVisionEffect.tick();
        KenshiMusicManager.tick();          // Kenshi ambient music system

        // Частицы погоды и окружения — рядом с камерой, только когда игра не на паузе.
        Minecraft mc = Minecraft.m_91087_();
        // No particles spawn while paused, or before both a level and a camera entity exist, such
        // as on the title screen.
        if (!mc.m_91104_() && mc.f_91073_ != null && mc.m_91288_() != null) {
            WeatherParticleSpawner.update(mc.f_91073_, mc.m_91288_(), mc.m_91296_());
            AmbientParticleSpawner.update(mc.f_91073_, mc.m_91288_());
        }
    }

    /**
     * Called once for every render stage of a frame. The timer sees all stages, while budgets and
     * mist react only to AFTER_SKY and AFTER_ENTITIES.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // замер времени работы каждой стадии рендера
        RenderPassTimer.onStage(event.getStage());
        // Начало кадра на AFTER_SKY: сброс покадрового бюджета сложности графики.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // AFTER_SKY is the first of the two stages handled here, so per-frame budgets are
            // reset before any work at AFTER_ENTITIES draws from them.
            LodBudget.onFrameStart();
            // сброс бюджета лучей окклюзии сущностей
            EntityOcclusion.onFrameStart();
            // начало прохода тумана по миру
            MistRenderer.beginWorldPass();
        }
        // Mist queued since AFTER_SKY is drawn with the current pose and projection. flush must
        // come before endWorldPass, which closes the pass. Damage numbers render in this same
        // stage.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            // отрисовать накопленный за проход туман и закрыть проход
            MistRenderer.flush(event.getPoseStack().m_85850_().m_252922_(), event.getProjectionMatrix());
            MistRenderer.endWorldPass();
            DamageNumberRenderer.render(event);
        }
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        // range[0] is the near plane and range[1] the far plane. Null means no override, so
        // vanilla fog stays for every mode.
        float[] range = KenshiAtmosphereClient.getFogRange();
        if (range == null) return;   // без мода — ванильный фог

        // Подменяем только туман ландшафта (FOG_TERRAIN); небо не трогаем.
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        event.setNearPlaneDistance(range[0]);
        event.setFarPlaneDistance(range[1]);
        event.setCanceled(true);   // применить наши near/far
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        // color holds red, green and blue in that order. Null leaves the vanilla fog colour.
        float[] color = KenshiAtmosphereClient.getFogColor();
        if (color == null) return;
        event.setRed(color[0]);
        event.setGreen(color[1]);
        event.setBlue(color[2]);
    }

    /** Cleanup при выходе из мира — иначе состояние предыдущего мира
     *  остаётся висеть в новом. */
    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Сохраняем конфиг + раскладку HUD на диск:
        // при следующем входе (новый мир / сервер) видим ту же расстановку,
        // которую игрок выставил в этой сессии.
        KenshiClientConfig.save();
        HudLayoutConfig.save();
        KenshiAnimEngine.clear();              // сброс traversal-трекеров
        CombatLockOn.clear();                  // сброс lock-on цели
        WeaponTrailRenderer.clear();           // сброс weapon trails
        GhostTrail.clear();                    // эхо движения
        HaloState.clear();                     // death-halo state
        KenshiSkyRenderer.release();           // освобождение ресурсов неба
    }

    /** onClientLogout срабатывает не всегда, если игрок закрыл окно напрямую
     *  (Alt+F4). Сохраняем конфиг и раскладку HUD ещё и здесь. */
    @SubscribeEvent
    public static void onGameShutdown(GameShuttingDownEvent event) {
        // Same two saves as on logout. When both events fire, the files are simply written twice.
        KenshiClientConfig.save();
        HudLayoutConfig.save();
    }

    /** Очистка HUD client-state при входе в мир — иначе после перезахода
     *  HUD показывает старые данные до прихода sync-пакета. */
    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // These clears run at login, before the server's sync packets fill the state again.
        PlayerLimbHud.clearLocalState();
        // reset XP HUD progress (avoids showing a stale world after re-entry)
        SkillXpHud.clearLocalState();
        ClientKoPoseTracker.clear();   // KO rotation
        ClientLimbVisibilityTracker.clear();
        ClientPlayerCards.clear();
        ServerStatsState.clear();
        // reread client config values from disk on login
        KenshiClientConfig.load();
        // then reload animation tuning
        KenshiAnimEngine.loadTuning();
    }

    /** Скрываем ванильную полоску сердец для игрока в survival/adventure
     *  (не creative / spectator) — у мода свой HUD здоровья. */
    @SubscribeEvent
    public static void onGuiOverlayPre(RenderGuiOverlayEvent.Pre event) {
        // With no local player (no world loaded), survivalView is false and nothing is cancelled.
        Minecraft mc = Minecraft.m_91087_();
        boolean survivalView = mc.f_91074_ != null
                && !mc.f_91074_.m_7500_() && !mc.f_91074_.m_5833_();
        if (!survivalView) return;
        NamedGuiOverlay overlay = event.getOverlay();
        // Only the vanilla health overlay is cancelled; food, armour and the rest still draw.
        if (overlay == VanillaGuiOverlay.PLAYER_HEALTH.type()) {
            event.setCanceled(true);
        }
    }

    /** Brief white screen-edge flash driven by
     *  {@link ClientDodgeTracker#flashAlpha()}. Rendered on
     *  {@link RenderGuiOverlayEvent.Post} of the hotbar. */
    @SubscribeEvent
    public static void onGuiOverlayPost(RenderGuiOverlayEvent.Post event) {
        // Drawn in Post of the hotbar, so the flash lies over the hotbar. The pain and dust
        // vignettes use Pre and lie under it.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        float alpha = ClientDodgeTracker.flashAlpha();
        if (alpha <= 0.0F) return;
        Minecraft mc = Minecraft.m_91087_();
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        // Alpha 0.5 gives (int) 127.5 = 127, so argb = 0x7FFFFFFF. The low 24 bits stay white.
        int argb = ((int) (alpha * 255) << 24) | 0xFFFFFF; // white flash
        int transparent = 0x00FFFFFF;
        // Strip depth is a fourteenth of the scaled height: h = 480 gives 34.
        int edge = h / 14;
        GuiGraphics g = event.getGuiGraphics();
        // top + bottom
        g.m_280024_(0, 0, w, edge, argb, transparent);
        // The bottom strip swaps the two colours so its opaque end sits on the screen edge.
        g.m_280024_(0, h - edge, w, h, transparent, argb);
        // left + right (rotate via push/pop pose so we re-use the gradient fill).
        int side = w / 14;
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(side * 0.5, h * 0.5, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(90));
        // After the turn, the first colour lands on the inner side. So the left strip starts
        // transparent and the right strip starts opaque, keeping the opaque end at the screen
        // edge.
        g.m_280024_(-h / 2, -side / 2, h / 2, side / 2, transparent, argb);
        // Each push is popped before the next strip, so no translation or rotation carries into
        // later overlays.
        g.m_280168_().m_85849_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(w - side * 0.5, h * 0.5, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(90));
        g.m_280024_(-h / 2, -side / 2, h / 2, side / 2, argb, transparent);
        g.m_280168_().m_85849_();
    }

    /**
     * Отменяет ВАНИЛЬНУЮ фоновую музыку (звуки minecraft:music.*) — иначе она
     * накладывалась бы поверх нашего Kenshi-трека. Дешёвая проверка идентификатора
     * каждого звука при старте; setSound(null) убирает его — ничего больше.
     */
    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        // Null when no sound is set on the event, for example after another handler has cleared
        // it.
        SoundInstance sound = event.getSound();
        if (sound == null) return;
        ResourceLocation loc = sound.m_7904_();
        // Match on namespace plus the "music." prefix. minecraft:music.game is dropped;
        // minecraft:music_disc.cat is kept because its path has an underscore at that point.
        if ("minecraft".equals(loc.m_135827_()) && loc.m_135815_().startsWith("music.")) {
            AlviDor.LOGGER.debug("[AlviDor] Cancelled vanilla music: {}", loc);
            event.setSound(null);
        }
    }

    /**
     * Тонирование тумана в красный при боли: lerp текущего цвета тумана к красному
     * по интенсивности — чем больнее, тем сильнее мир сдвигается в красный.
     */
    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        // Lerps from whatever colour the event holds when this runs, including one set by
        // onFogColor. Intensity 0.5 with red 0.8 gives 0.8 + 0.5 × (0.55 − 0.8) = 0.675; green 0.6
        // gives 0.3.
        float intensity = PainVisionEffect.getIntensity();
        if (intensity <= 0f) return;
        event.setRed(Mth.m_14179_(intensity, event.getRed(), 0.55f));
        event.setGreen(Mth.m_14179_(intensity, event.getGreen(), 0.0f));
        event.setBlue(Mth.m_14179_(intensity, event.getBlue(), 0.0f));
    }

    /**
     * Красная виньетка при боли рисуется перед слоем HOTBAR —
     * 2D-оверлей по краям экрана.
     */
    @SubscribeEvent
    public static void onPainVignette(RenderGuiOverlayEvent.Pre event) {
        // Drawn in Pre of the hotbar, so the hotbar stays on top of the vignette.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        float intensity = PainVisionEffect.getIntensity();
        if (intensity <= 0f) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return;   // в creative / spectator не рисуем

        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        GuiGraphics g = event.getGuiGraphics();

        // Peak alpha is 210 of 255: intensity 1 gives 0xD2AA0000, and intensity 0.5 gives 105
        // (0x69).
        int solid = ((int) (intensity * 210) << 24) | 0xAA0000;
        int transparent = 0x00AA0000;

        // The top edge is deeper than the bottom: h = 480 gives 120 at the top and 80 at the
        // bottom. Side strips take a tenth of the width.
        int top = h / 4;
        int bottom = h / 6;
        int side = w / 10;

        // top + bottom edges
        g.m_280024_(0, 0, w, top, solid, transparent);
        g.m_280024_(0, h - bottom, w, h, transparent, solid);
        // left + right edges
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(side * 0.5, h * 0.5, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(90));
        // Same turn as the dodge flash. Left starts transparent and right starts solid, so the
        // solid end meets the screen edge.
        g.m_280024_(-h / 2, -side / 2, h / 2, side / 2, transparent, solid);
        g.m_280168_().m_85849_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(w - side * 0.5, h * 0.5, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(90));
        g.m_280024_(-h / 2, -side / 2, h / 2, side / 2, solid, transparent);
        g.m_280168_().m_85849_();
    }

    /**
     * Песчаная виньетка при пыльной буре — мир мутнеет на периферии экрана
     * (жёлтая пыль вместо красной крови). Рисуется перед HOTBAR, как боль.
     */
    @SubscribeEvent
    public static void onDustStormVignette(RenderGuiOverlayEvent.Pre event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        float intensity = DustStormVisionEffect.getIntensity();
        if (intensity <= 0f) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return;   // как боль — в creative / spectator не рисуем

        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        GuiGraphics g = event.getGuiGraphics();

        // основной цвет = сухой песок (#C8A468); намеренно мягче боли (0.9× intensity)
        int solid = ((int) (intensity * 190) << 24) | 0xC8A468;
        int transparent = 0x00C8A468;

        int top = h / 4;
        int bottom = h / 4;
        // Wider than the pain vignette: top and bottom are both a quarter of the height, and sides
        // a sixth of the width (w = 854 gives 142).
        int side = w / 6;

        g.m_280024_(0, 0, w, top, solid, transparent);
        g.m_280024_(0, h - bottom, w, h, transparent, solid);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(side * 0.5, h * 0.5, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(90));
        g.m_280024_(-h / 2, -side / 2, h / 2, side / 2, transparent, solid);
        g.m_280168_().m_85849_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(w - side * 0.5, h * 0.5, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(90));
        g.m_280024_(-h / 2, -side / 2, h / 2, side / 2, solid, transparent);
        g.m_280168_().m_85849_();
    }

}
