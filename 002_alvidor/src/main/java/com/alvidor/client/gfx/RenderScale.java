package com.alvidor.client.gfx;

import com.alvidor.AlviDor;
import com.alvidor.client.sky.ShaderPackCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import javax.annotation.Nullable;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * Рендер мира в увеличенном разрешении. На время мира главный render target
 * подменяется увеличенным буфером (через {@link #redirect}, который читает
 * {@code MinecraftRenderTargetMixin}), а в {@link #end} буфер сжимается обратно
 * в настоящий главный таргет. Интерфейс рисуется после мира, в своём размере.
 *
 * На графике «Шикарно» и при активном пакете шейдеров масштаб не применяется.
 */
@OnlyIn(Dist.CLIENT)
public final class RenderScale {

    private RenderScale(){}

    /** Увеличенный таргет подставлен вместо главного на текущий кадр. */
    private static boolean active;

    /** Исходный главный таргет, на время кадра заменённый {@link #big}. */
    @Nullable
    private static RenderTarget real;

    /** Сам увеличенный таргет. Null, когда режим выключен. */
    @Nullable
    private static ScaledTarget big;

    /**
     * Each warning flag makes its message print only once per run; dispose() never resets them.
     */
    private static boolean warnedFabulous;
    private static boolean warnedDrift;
    private static boolean warnedCapped;
    private static boolean redirectChecked;
    // Подмена главного таргета не сработала - режим выключен до перезапуска.
    private static boolean redirectBroken;

    private static float loggedScale;
    private static int loggedWidth;

    /**
     * Увеличенный таргет, который при привязке всегда выставляет свой вьюпорт.
     */
    private static final class ScaledTarget extends TextureTarget {

        ScaledTarget(int width, int height) {
            super(width, height, true, Minecraft.f_91002_);
        }

        // Вьюпорт выставляется при любой привязке, даже если вызывающий его не просил.
        @Override
        public void m_83947_(boolean viewport) {
            // Passes true whatever the caller asked, so binding the scaled target always sets its
            // viewport.
            super.m_83947_(true);
        }
    }

    /**
     * Таргет, который миксин подставляет как главный на время мира, или {@code null},
     * когда главный остаётся стандартным.
     */
    @Nullable
    public static RenderTarget redirect() {
        // Null between frames too, from end() until the next successful begin().
        return active ? big : null;
    }

    public static boolean active() {
        return active;
    }

    /**
     * Размеры увеличенного таргета; 0, если его нет.
     */

    public static int width() {
        return big != null ? big.f_83915_ : 0;
    }

    public static int height() {
        return big != null ? big.f_83916_ : 0;
    }

    /**
     * Готовит увеличенный таргет на кадр: создаёт или меняет его размер, очищает
     * и привязывает для записи.
     */
    public static void begin(Minecraft mc) {
        if (active) {
            // Прошлый кадр не дошёл до end() - просто сбрасываем состояние.
            active = false;
            real = null;
        }
        // Nothing here resets redirectBroken, so after a failed check begin() does nothing until
        // restart.
        if (redirectBroken) return;

        GfxConfig.load();
        float scale = wanted();
        // The 0.001 margin treats a scale of 1.0 read back with float error as off.
        if (scale <= 1.001F) {
            // Масштаб не нужен - освобождаем таргет, если он был.
            if (big != null) dispose();
            return;
        }
        // Returns without disposing, so an existing target stays allocated but unused while
        // Fabulous is selected.
        if (mc.f_91066_.m_232060_().m_231551_() == GraphicsStatus.FABULOUS) {
            if (!warnedFabulous) {
                warnedFabulous = true;
                AlviDor.LOGGER.warn("[gfx] масштаб рендера отходит в сторону на графике «Шикарно»: цепочка прозрачности композитит в таргет полного размера, и увеличенная картинка стёрла бы её. На «Красиво» масштаб работает.");
            }
            return;
        }
        RenderTarget main = mc.m_91385_();
        // A zero-sized main target, such as a minimised window, skips scaling for this frame.
        if (main == null || main.f_83915_ <= 0 || main.f_83916_ <= 0) return;

        // For example 1920x1080 at scale 1.5 gives 2880x1620. max(1, ...) keeps a tiny window from
        // rounding to zero.
        int width = Math.max(1, Math.round(main.f_83915_ * scale));
        int height = Math.max(1, Math.round(main.f_83916_ * scale));

        int limit = RenderSystem.maxSupportedTextureSize();
        if (width > limit || height > limit) {
            // Ужимаем масштаб до предельного размера текстуры.
            float fit = Math.min((float) limit / main.f_83915_, (float) limit / main.f_83916_);
            if (!warnedCapped) {
                warnedCapped = true;
                AlviDor.LOGGER.warn("[gfx] масштаб рендера {} не влезает в предел текстуры {} px - прижат до {}",
                    scale, limit, fit);
            }
            // If the limit leaves no real upscale, the target is released rather than kept at
            // frame size.
            if (fit <= 1.001F) {
                dispose();
                return;
            }
            width = Math.max(1, Math.round(main.f_83915_ * fit));
            height = Math.max(1, Math.round(main.f_83916_ * fit));
        }

        if (big == null) {
            big = new ScaledTarget(width, height);
        } else if (big.f_83915_ != width || big.f_83916_ != height) {
            big.m_83941_(width, height, Minecraft.f_91002_);
        }
        // Линейная фильтрация для сглаженного сжатия.
        big.m_83936_(9729);

        // real is set before active so that end() always has a target to blit into.
        real = main;
        big.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
        big.m_83954_(Minecraft.f_91002_);
        big.m_83947_(true);
        active = true;

        if (!redirectChecked) {
            redirectChecked = true;
            // Геттер главного таргета должен теперь отдавать увеличенный таргет;
            // если нет - миксина в сборке нет, и режим выключается.
            if (mc.m_91385_() != big) {
                redirectBroken = true;
                AlviDor.LOGGER.error("[gfx] масштаб рендера выключен: getMainRenderTarget() не ответил увеличенным таргетом, мир рисовался бы в размер окна и был бы накрыт пустым буфером. Миксина MinecraftRenderTargetMixin нет в этой сборке.");
                dispose();
                // Rebinds the window target, because big was bound for writing above.
                main.m_83947_(true);
                return;
            }
        }

        // Logs again only when the scale or the frame width changes. A change in height alone is
        // not logged.
        if (loggedScale != scale || loggedWidth != main.f_83915_) {
            loggedScale = scale;
            loggedWidth = main.f_83915_;
            AlviDor.LOGGER.warn("[gfx] масштаб рендера {}: мир рисуется {}x{}, кадр {}x{} ({}% пикселей). Интерфейс рисуется после мира, в своём размере.",
                scale, big.f_83915_, big.f_83916_, main.f_83915_, main.f_83916_,
                Math.round(100.0 * big.f_83915_ * big.f_83916_
                    / ((double) main.f_83915_ * main.f_83916_)));
        }
    }

    /** Масштаб из настроек; 1, если режим выключен или активен пакет шейдеров. */
    private static float wanted() {
        if (!GfxConfig.enabled || !GfxConfig.renderScaleOn) return 1.0F;
        if (ShaderPackCompat.shaderPackActive()) return 1.0F;
        return GfxConfig.renderScale;
    }

    /**
     * Заново привязывает увеличенный таргет; один раз предупреждает, если вьюпорт
     * на стадии {@code stage} оказался сбит.
     */
    public static void claim(String stage) {
        if (!active || big == null) return;
        // warnedDrift only limits the log. The rebind below runs on every call.
        if (!warnedDrift
            && (GlStateManager.Viewport.m_157128_() != big.f_83917_
            || GlStateManager.Viewport.m_157129_() != big.f_83918_)) {
            warnedDrift = true;
            AlviDor.LOGGER.warn("[gfx] масштаб рендера: вьюпорт был {}x{} на стадии {}, ждали {}x{} - что-то нарисовало, не привязав таргет мира заново. Вьюпорт восстановлен; имя стадии стоит переслать.",
                GlStateManager.Viewport.m_157128_(), GlStateManager.Viewport.m_157129_(),
                stage, big.f_83917_, big.f_83918_);
        }
        big.m_83947_(true);
    }

    public static void onStage(RenderLevelStageEvent event) {
        claim(event.getStage().toString());
    }

    /**
     * Сжимает увеличенный таргет в настоящий главный и восстанавливает состояние GL.
     */
    public static void end() {
        if (!active || real == null || big == null) return;
        // active is cleared before binding, so from here redirect() returns null and the real main
        // target is visible again.
        active = false;
        RenderTarget main = real;
        real = null;
        main.m_83947_(true);
        // The blit writes at the real target's full size, which shrinks the scaled picture.
        big.m_83957_(main.f_83915_, main.f_83916_, true);
        // Leaves depth and blend state at these values for whatever draws after the world, such as
        // the interface.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Also clears redirectChecked and the logged values, so the next enable checks the redirect
     * and logs again. redirectBroken and the warning flags are kept.
     */
    public static void dispose() {
        if (big != null) {
            big.m_83930_();
            big = null;
        }
        active = false;
        real = null;
        loggedScale = 0.0F;
        loggedWidth = 0;
        // Проверка подмены повторится при следующем включении.
        redirectChecked = false;
    }
}
