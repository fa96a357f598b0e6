/*
 * Runs a post-processing chain over the main framebuffer once the level has been drawn: optional
 * bloom at reduced size (bright extract, horizontal blur, vertical blur), a grade pass that mixes
 * in bloom and HDR, and optional FXAA, then blits the last output back into main. onRenderLevel
 * drives each frame, calling prepare to build the passes and targets lazily and to tear them down
 * through dispose whenever size, buffer or settings change. packGrade fills the grade uniforms
 * just before that pass runs. The static built* fields record what the chain was built with, and
 * broken stays set after a load failure until the reload listener clears it.
 */
package com.alvidor.client.gfx;

import com.alvidor.AlviDor;
import com.alvidor.client.sky.Astronomy;
import com.alvidor.client.sky.ShaderPackCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL30;

/**
 * Постобработка кадра после отрисовки мира: свечение (bloom), цветокор и FXAA. Результат копируется
 * обратно в основной буфер. При активном шейдерпаке или выключенной графике цепочка не работает.
 */
@OnlyIn(Dist.CLIENT)
public final class PostFx {

    private PostFx() {}

    /** Выход цветокора. */
    @Nullable private static TextureTarget graded;
    /** Выход FXAA. */
    @Nullable private static TextureTarget smoothed;
    /** Промежуточные цели свечения в уменьшенном размере. */
    @Nullable private static TextureTarget bright;
    /**
     * blurred and bloom share the reduced size of bright; bright feeds blurred, which feeds bloom.
     */
    @Nullable private static TextureTarget blurred;
    @Nullable private static TextureTarget bloom;

    /**
     * Each pass stays null when its stage was not built, so onRenderLevel null-checks it before
     * use.
     */
    @Nullable private static PostPass brightPass; // main -> bright   (threshold/knee)
    @Nullable private static PostPass blurAcross; // bright -> blurred (horizontal)
    @Nullable private static PostPass blurDown;   // blurred -> bloom  (vertical)
    @Nullable private static PostPass gradePass;  // main -> graded    (samples bloom)
    @Nullable private static PostPass fxaaPass;   // graded -> smoothed

    /** {@code true}, пока цепочка собрана. */
    private static boolean built;
    /** С какими настройками собрана цепочка. */
    private static boolean builtWithBloom;
    /**
     * These flags are compared with the current wishes in prepare; any mismatch forces a full
     * rebuild.
     */
    private static boolean builtWithGrade;
    private static boolean builtWithFxaa;
    private static boolean builtHdr;

    /** Делитель размера для целей свечения, с которым собрана цепочка. */
    private static int builtBloomScale = 2;
    /**
     * Compared with the main buffer size each frame, so a window resize rebuilds every target.
     */
    private static int builtWidth;
    private static int builtHeight;
    /** Основной буфер, для которого собрана цепочка; при его смене цепочка пересобирается. */
    @Nullable private static RenderTarget builtTarget;
    /** {@code true} после ошибки загрузки шейдеров; до перезагрузки ресурсов цепочка не запускается. */
    private static boolean broken;
    /** Чтобы предупреждение о простое писалось в лог один раз, а не каждый кадр. */
    private static boolean standDownLogged;
    /** Значение {@code SpanMax} для {@code fxaa}. */
    private static final float SPAN_MAX = 8f;

    /** Сколько раз цепочка отработала полностью. */
    private static long runs;

    public static long runs() { return runs; }
    public static boolean isBroken() { return broken; }

    /**
     * Only the AFTER_LEVEL stage does work; every other stage, and any frame after a load failure,
     * returns at once.
     */
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || broken) return;

        // Config is loaded here each frame before any setting is read, so toggles apply on the
        // next frame.
        GfxConfig.load();
        boolean packActive = ShaderPackCompat.shaderPackActive();
        if (!GfxConfig.enabled || packActive) {
            // Standing down frees all targets; built becomes false, so prepare rebuilds from
            // scratch once the chain is wanted again.
            if (built) dispose();
            if (!standDownLogged) {
                standDownLogged = true;
                AlviDor.LOGGER.warn("[gfx] пост-цепочка стоит в сторонке: enabled={}, шейдерпак={}",
                        GfxConfig.enabled, packActive);
            }
            return;
        }
        // Cleared so that a later stand-down is logged again.
        standDownLogged = false;

        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        if (main == null || main.f_83915_ <= 0 || main.f_83916_ <= 0) return;

        // prepare returns false when neither grade nor FXAA is wanted or the shaders failed; the
        // frame is then left untouched.
        if (!prepare(mc, main)) return;

        float partial = event.getPartialTick();

        if (mc.f_91073_ != null) SunLight.update(mc.f_91073_, partial);

        // Example: a configured threshold of 1.2 is used as is with HDR, but becomes 0.85 without
        // it.
        if (builtWithBloom && brightPass != null && blurAcross != null && blurDown != null) {
            // без HDR порог яркости не выше 0.85
            brightPass.m_110074_().m_108960_("Threshold").m_5985_(
                    builtHdr ? GfxConfig.bloomThreshold
                             : Math.min(GfxConfig.bloomThreshold, 0.85f));
            brightPass.m_110074_().m_108960_("Knee").m_5985_(GfxConfig.bloomKnee);
            brightPass.m_110065_(partial);

            // размытие в два прохода: по горизонтали, затем по вертикали
            blurAcross.m_110074_().m_108960_("BlurDir").m_7971_(1.0f, 0.0f);
            blurAcross.m_110074_().m_108960_("Radius").m_5985_(GfxConfig.bloomRadius);
            blurAcross.m_110065_(partial);

            // Must run after blurAcross, since it reads blurred, which that pass has just written.
            blurDown.m_110074_().m_108960_("BlurDir").m_7971_(0.0f, 1.0f);
            blurDown.m_110074_().m_108960_("Radius").m_5985_(GfxConfig.bloomRadius);
            blurDown.m_110065_(partial);
        }

        // graded exists in every built chain, so the else branch still gives FXAA and the final
        // copy a filled input.
        if (builtWithGrade && gradePass != null) {
            packGrade(gradePass, main, mc);
            gradePass.m_110065_(partial);
        } else if (graded != null) {
            // без цветокора FXAA берёт кадр как есть
            copyColour(main, graded);
        }

        if (builtWithFxaa && fxaaPass != null) {
            fxaaPass.m_110074_().m_108960_("EdgeThreshold").m_5985_(GfxConfig.fxaaEdge);
            fxaaPass.m_110065_(partial);
        }

        // With FXAA the smoothed target is copied back, otherwise graded; for example, grade on
        // and FXAA off copies graded.
        RenderTarget out = builtWithFxaa && smoothed != null ? smoothed : graded;
        if (out != null) {
            copyColour(out, main);
            // Counts only frames whose result actually reached the main buffer.
            runs++;
        }

        // возвращаем основной буфер и стандартное состояние GL
        main.m_83947_(true);
        // Restores depth test, depth writes and default blending so later rendering in the frame
        // does not inherit the passes' state.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /** Заполняет параметры шейдера цветокора из конфигурации и состояния мира. */
    private static void packGrade(PostPass pass, RenderTarget main, Minecraft mc) {
        EffectInstance effect = pass.m_110074_();
        // при выключенном цветокоре его параметры нейтральны
        boolean gradeOn = GfxConfig.grade;
        // Zero when built without bloom, the case in which BloomSampler is bound to the main
        // buffer itself.
        effect.m_108960_("BloomIntensity").m_5985_(builtWithBloom ? GfxConfig.bloomIntensity : 0.0f);
        // With grade off the pass can still run because of bloom or HDR, so exposure, saturation
        // and contrast of 1 and lift and tint of 0 are passed instead.
        effect.m_108960_("Exposure").m_5985_(gradeOn ? GfxConfig.exposure : 1.0f);
        effect.m_108960_("TintColor").m_5889_(GfxConfig.tint[0], GfxConfig.tint[1], GfxConfig.tint[2]);
        effect.m_108960_("TintStrength").m_5985_(gradeOn ? GfxConfig.tintStrength : 0.0f);
        effect.m_108960_("Saturation").m_5985_(gradeOn ? GfxConfig.saturation : 1.0f);
        effect.m_108960_("Contrast").m_5985_(gradeOn ? GfxConfig.contrast : 1.0f);
        effect.m_108960_("Lift").m_5985_(gradeOn ? GfxConfig.lift : 0.0f);

        // Taken from builtHdr rather than HdrFrame.active(), so it matches the format of the
        // targets actually built.
        effect.m_108960_("HdrOn").m_142617_(builtHdr ? 1 : 0);
        effect.m_108960_("HdrKnee").m_5985_(GfxConfig.hdrKnee);

        // ночная коррекция только в мирах с небом
        float night = mc.f_91073_ != null && SunLight.hasSky(mc.f_91073_)
                ? Astronomy.nightAmount() : 0f;
        // Example: nightGrade 0.5 with nightAmount 0.8 gives 0.4; in a level without sky it is
        // always 0.
        effect.m_108960_("NightGrade").m_5985_(GfxConfig.nightGrade * night);
        effect.m_108960_("NightTint").m_5889_(GfxConfig.nightTint[0], GfxConfig.nightTint[1], GfxConfig.nightTint[2]);
        effect.m_108960_("NightToe").m_5985_(GfxConfig.nightToe);

        effect.m_108960_("VignetteStrength").m_5985_(gradeOn ? GfxConfig.vignette : 0.0f);
        effect.m_108960_("VignetteSoftness").m_5985_(GfxConfig.vignetteSoftness);
        // onRenderLevel already returns on zero height, so the 1.0 fallback is not reached from
        // there.
        effect.m_108960_("Aspect").m_5985_(main.f_83916_ > 0 ? (float) main.f_83915_ / (float) main.f_83916_ : 1.0f);

        effect.m_108960_("ShadowBalance").m_5889_(GfxConfig.shadowBalance[0], GfxConfig.shadowBalance[1], GfxConfig.shadowBalance[2]);
        effect.m_108960_("MidBalance").m_5889_(GfxConfig.midBalance[0], GfxConfig.midBalance[1], GfxConfig.midBalance[2]);
        effect.m_108960_("HighBalance").m_5889_(GfxConfig.highBalance[0], GfxConfig.highBalance[1], GfxConfig.highBalance[2]);
        effect.m_108960_("BalanceOn").m_5985_(gradeOn && GfxConfig.balanceOn ? 1.0f : 0.0f);

        effect.m_108960_("GrainAmount").m_5985_(gradeOn ? GfxConfig.grain : 0.0f);
        // время зерна в секундах, по кругу каждые 64 с
        effect.m_108960_("GrainTime").m_5985_((System.nanoTime() / 1_000_000L % 64_000) / 1000.0f);
        effect.m_108960_("Aberration").m_5985_(gradeOn ? GfxConfig.aberration : 0.0f);
        // ToneMap is an int mode; 0 is sent whenever grade is off.
        effect.m_108960_("ToneMap").m_142617_(gradeOn ? GfxConfig.toneMap : 0);
    }

    /**
     * Собирает цепочку под текущие настройки и основной буфер; устаревшую пересобирает.
     * Возвращает {@code false}, если обрабатывать нечего или шейдеры не загрузились.
     */
    private static boolean prepare(Minecraft mc, RenderTarget main) {
        boolean hdr = HdrFrame.active();
        boolean wantBloom = GfxConfig.bloom;
        // свечение и HDR смешиваются в проходе цветокора
        boolean wantGrade = GfxConfig.grade || hdr || wantBloom;
        boolean wantFxaa = GfxConfig.fxaa;

        // Only an existing chain can be stale; an unbuilt one skips straight to building.
        boolean stale = built &&
                      (builtWidth != main.f_83915_ || builtHeight != main.f_83916_
                      || builtTarget != main
                      || builtWithBloom != wantBloom || builtWithGrade != wantGrade
                      || builtWithFxaa != wantFxaa
                      || builtHdr != hdr
                      || builtBloomScale != GfxConfig.bloomScale);
        if (stale) dispose();
        if (built) return true;

        if (!wantGrade && !wantFxaa) return false;

        try {
            ResourceManager resources = mc.m_91098_();
            // Example: 1920x1080 with bloomScale 2 gives 960x540 bloom targets; the max keeps each
            // side at least 1 pixel for very large divisors.
            int bw = Math.max(1, main.f_83915_ / GfxConfig.bloomScale);
            int bh = Math.max(1, main.f_83916_ / GfxConfig.bloomScale);

            // Built unconditionally because it is both the FXAA input and, without FXAA, the final
            // output.
            graded = target(main.f_83915_, main.f_83916_);

            Matrix4f fullOrtho = ortho(main.f_83915_, main.f_83916_);

            if (wantBloom) {
                // Unlike graded and smoothed, the bloom targets come from HdrFrame and follow the
                // hdr flag.
                bright = HdrFrame.target(bw, bh, hdr);
                blurred = HdrFrame.target(bw, bh, hdr);
                bloom = HdrFrame.target(bw, bh, hdr);
                // GL_LINEAR: уменьшенные цели читаются с фильтрацией
                bright.m_83936_(9729);
                blurred.m_83936_(9729);
                bloom.m_83936_(9729);
                // The bloom passes draw into the reduced targets, so they need a projection of the
                // reduced size, not fullOrtho.
                Matrix4f bOrtho = ortho(bw, bh);
                brightPass = new PostPass(resources, "alvidor:bloom_bright", main, bright);
                blurAcross = new PostPass(resources, "alvidor:bloom_blur", bright, blurred);
                blurDown = new PostPass(resources, "alvidor:bloom_blur", blurred, bloom);
                brightPass.m_253214_(bOrtho);
                blurAcross.m_253214_(bOrtho);
                blurDown.m_253214_(bOrtho);
            }

            if (wantGrade) {
                gradePass = new PostPass(resources, "alvidor:grade", main, graded);
                // без свечения сэмплер получает основной буфер
                RenderTarget bloomTex = wantBloom && bloom != null ? bloom : main;
                gradePass.m_110069_("BloomSampler", bloomTex::m_83975_, bloomTex.f_83915_, bloomTex.f_83916_);
                gradePass.m_253214_(fullOrtho);
            }

            if (wantFxaa) {
                // Switched to linear filtering only when FXAA will sample it.
                graded.m_83936_(9729); // GL_LINEAR
                smoothed = target(main.f_83915_, main.f_83916_);
                fxaaPass = new PostPass(resources, "alvidor:fxaa", graded, smoothed);
                fxaaPass.m_110074_().m_108960_("SpanMax").m_5985_(SPAN_MAX);
                fxaaPass.m_253214_(fullOrtho);
            }

            // The built* state is written only after every pass has been created, so an exception
            // leaves built false.
            built = true;
            builtWidth = main.f_83915_;
            builtHeight = main.f_83916_;
            builtTarget = main;
            builtWithBloom = wantBloom;
            builtWithGrade = wantGrade;
            builtWithFxaa = wantFxaa;
            builtHdr = hdr;
            builtBloomScale = GfxConfig.bloomScale;
            AlviDor.LOGGER.warn("[gfx] пост-цепочка готова {}x{}: grade {}, свечение {}, fxaa {}, hdr {}",
                    main.f_83915_, main.f_83916_, wantGrade ? "вкл" : "выкл",
                    wantBloom ? "вкл в половину размера" : "выкл",
                    wantFxaa ? "вкл" : "выкл", hdr ? "вкл" : "выкл");
            return true;
        } catch (Exception e) {
            AlviDor.LOGGER.error("[gfx] шейдеры пост-цепочки не загрузились; кадр идёт без обработки", e);
            // dispose then frees whatever part of the chain had been created before the exception.
            broken = true; // до перезагрузки ресурсов повторных попыток нет
            dispose();
            return false;
        }
    }

    /** Копирует цвет из одного буфера в другой блитом. */
    private static void copyColour(RenderTarget from, RenderTarget to) {
        // Source and destination are both full-size here, so the nearest-filter blit copies pixel
        // for pixel.
        GlStateManager._glBindFramebuffer(36008, from.f_83920_); // GL_READ_FRAMEBUFFER
        GlStateManager._glBindFramebuffer(36009, to.f_83920_);   // GL_DRAW_FRAMEBUFFER
        GL30.glDrawBuffers(36064);                               // GL_COLOR_ATTACHMENT0
        GlStateManager._glBlitFrameBuffer(
                0, 0, from.f_83915_, from.f_83916_,
                0, 0, to.f_83915_, to.f_83916_,
                16384, 9728);                                    // GL_COLOR_BUFFER_BIT, GL_NEAREST
        // Leaves no framebuffer bound, which is why onRenderLevel binds main again after the final
        // copy.
        GlStateManager._glBindFramebuffer(36160, 0);             // GL_FRAMEBUFFER
    }

    private static TextureTarget target(int w, int h) {
        // Created without a depth attachment; the passes write colour only.
        TextureTarget t = new TextureTarget(w, h, false, Minecraft.f_91002_);
        // Clear colour is transparent black.
        t.m_83931_(0.0f, 0.0f, 0.0f, 0.0f);
        return t;
    }

    /** Пиксельная ортопроекция для прохода. */
    private static Matrix4f ortho(int w, int h) {
        // Maps 0..w and 0..h to the target's pixels, so passes draw a quad covering exactly the
        // target.
        return new Matrix4f().setOrtho(0.0f, w, 0.0f, h, 0.1f, 1000f);
    }

    private static void dispose() {
        // Passes are closed before the targets they read from and write to are destroyed.
        for (PostPass pass : new PostPass[]{brightPass, blurAcross, blurDown, gradePass, fxaaPass}) {
            if (pass != null) pass.close();
        }
        brightPass = blurAcross = blurDown = gradePass = fxaaPass = null;

        for (TextureTarget target : new TextureTarget[]{graded, smoothed, bright, blurred, bloom}) {
            if (target != null) target.m_83930_();
        }
        graded = smoothed = bright = blurred = bloom = null;

        // Clearing builtTarget and built makes the next prepare call build anew.
        builtTarget = null;
        built = false;
    }

    /** При перезагрузке ресурсов цепочка пересобирается и получает новую попытку после ошибки. */
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // Runs on every resource reload: the chain is dropped and the broken flag cleared, so the
        // next AFTER_LEVEL frame tries to load the shaders again.
        event.registerReloadListener((ResourceManagerReloadListener) resources -> {
            dispose();
            broken = false;
        });
    }
}
