/*
 * Turns a depth texture into a blurred, mipmapped two-channel moment texture for soft shadows,
 * through two post passes that ping-pong between two float targets. update() builds the chain on
 * demand, storing the depth texture id in a static field that the first pass reads through a
 * supplier each time it runs. The first pass reads the moments target and the depth sampler and
 * writes scratch. The blur pass writes back into moments, whose mip levels are then rebuilt. If
 * shader loading fails, the class stays off for the rest of the session.
 */
package com.alvidor.client.gfx;

import com.alvidor.AlviDor;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.IntBuffer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL30;

/**
 * Мягкие тени: переводит текстуру глубины в моменты (шейдер shadow_moments),
 * размывает их (shadow_blur) и строит мип-уровни.
 */
@OnlyIn(Dist.CLIENT)
public final class ShadowMoments {

    private ShadowMoments(){}

    /** Итоговые моменты с мип-уровнями. Null - цепь ещё не построена. */
    @Nullable
    private static MomentTarget moments;
    /** Промежуточный таргет без мип-уровней. */
    @Nullable
    private static MomentTarget scratch;

    @Nullable private static PostPass toMoments;
    @Nullable private static PostPass blurDown;
    /** Разрешение, под которое построена цепь. */
    private static int builtRes;
    /** Предельное разрешение моментов. */
    private static final int MAX_RES = 2048;
    /** Текстура глубины, которую читает проход моментов. */
    private static int source;
    /** Шейдеры не загрузились - выключено до перезапуска. */
    private static boolean broken;

    /**
     * Returns 0 until ensure() has built the chain, and again after dispose() or a load failure.
     */
    public static int texture() {
        return moments != null ? moments.m_83975_() : 0;
    }

    /**
     * Пересчитывает моменты по текстуре глубины {@code depthTexture}. false - цепь
     * недоступна.
     */
    public static boolean update(int depthTexture, int res, float atlasW, float atlasH,
                                 float range, float blurTexels) {
        if (broken) return false;
        // The chain is keyed by the clamped size: a request of 4096 builds 2048, and later 4096
        // requests reuse that chain without rebuilding.
        if (!ensure(Math.min(res, MAX_RES))) return false;
        // This must be set before the passes run, because the DepthSampler supplier reads it
        // lazily during processing.
        source = depthTexture;

        // Uniforms are pushed on every call, so atlas scale, range and blur width can change from
        // frame to frame without a rebuild.
        EffectInstance effect = toMoments.m_110074_();
        effect.m_108960_("AtlasScale").m_7971_(atlasW, atlasH);
        effect.m_108960_("SrcTexel").m_7971_(1.0F / res, 1.0F / res);
        effect.m_108960_("Range").m_5985_(range);
        effect.m_108960_("Step").m_5985_(blurTexels);
        blurDown.m_110074_().m_108960_("Step").m_5985_(blurTexels);

        // Order matters: the blur pass reads scratch, which the moments pass has just filled.
        toMoments.m_110065_(0.0F);
        blurDown.m_110065_(0.0F);

        // Мип-уровни строятся заново после размытия (3553 = GL_TEXTURE_2D).
        GlStateManager._bindTexture(moments.m_83975_());
        GL30.glGenerateMipmap(3553);
        GlStateManager._bindTexture(0);
        // Возвращаем привязку главного таргета.
        Minecraft.m_91087_().m_91385_().m_83947_(true);
        return true;
    }

    private static boolean ensure(int res) {
        if (moments != null && builtRes == res) return true;
        // Any older chain is released before building, so a size change never keeps two sets of GL
        // textures alive.
        dispose();
        try {
            // Таргеты моментов без буфера глубины.
            moments = new MomentTarget(res, true);
            scratch = new MomentTarget(res, false);
            Matrix4f ortho = new Matrix4f().setOrtho(0.0F, res, 0.0F, res, 0.1F, 1000.0F);
            ResourceManager resources = Minecraft.m_91087_().m_91098_();

            toMoments = new PostPass(resources, "alvidor:shadow_moments", moments, scratch);
            // The supplier is evaluated when the pass runs, not here, which is why source can
            // change after construction.
            toMoments.m_110069_("DepthSampler", () -> source, res * 2, res);
            toMoments.m_253214_(ortho);

            blurDown = new PostPass(resources, "alvidor:shadow_blur", scratch, moments);
            blurDown.m_253214_(ortho);

            builtRes = res;
            AlviDor.LOGGER.warn("[gfx] мягкие тени: моменты {}x{}", res, res);
            return true;
        } catch (Exception e) {
            AlviDor.LOGGER.error(
                "[gfx] шейдеры мягких теней не загрузились - тени выключены до перезапуска", e);
            // Nothing resets this flag, so update() returns false from now on, even after
            // dispose().
            broken = true;
            dispose();
            return false;
        }
    }

    /**
     * Leaves broken and source untouched, so the next update() rebuilds the chain unless loading
     * has failed before.
     */
    public static void dispose() {
        if (toMoments != null) toMoments.close();
        if (blurDown != null) blurDown.close();
        toMoments = null;
        blurDown = null;
        if (moments != null) moments.m_83930_();
        if (scratch != null) scratch.m_83930_();
        moments = null;
        scratch = null;
        builtRes = 0;
    }

    /**
     * {@code TextureTarget} с форматом RG32F для моментов.
     */
    private static final class MomentTarget extends TextureTarget {

        /**
         * If the base constructor calls m_83936_, this field is still false at that point, and
         * reformat() sets the real filters afterwards.
         */
        private final boolean mipmapped;

        MomentTarget(int res, boolean mipmapped) {
            super(res, res, false, Minecraft.f_91002_);
            this.mipmapped = mipmapped;
            reformat();
        }

        private void reformat() {
            // Replaces the texture storage allocated by the base class with the float format,
            // keeping the same width and height.
            GlStateManager._bindTexture(this.m_83975_());
            // GL_RG32F / GL_RG / GL_FLOAT, линейная фильтрация, GL_CLAMP_TO_EDGE.
            GlStateManager._texImage2D(3553, 0, 33328, this.f_83915_, this.f_83916_, 0, 33319, 5126, (IntBuffer) null);
            GlStateManager._texParameter(3553, 10240, 9729);
            GlStateManager._texParameter(3553, 10241, this.mipmapped ? 9987 : 9729);
            GlStateManager._texParameter(3553, 10242, 33071);
            GlStateManager._texParameter(3553, 10243, 33071);
            if (this.mipmapped) {
                GL30.glGenerateMipmap(3553);
            }
            GlStateManager._bindTexture(0);
        }

        /**
         * Re-applies this target's own filters after the base setter, so a generic filter change
         * does not drop mipmap sampling on the moments texture.
         */
        @Override
        public void m_83936_(int filter) {
            super.m_83936_(filter);
            // Возвращаем свои фильтры, в том числе мип-фильтр.
            if (this.m_83975_() > 0) {
                GlStateManager._bindTexture(this.m_83975_());
                GlStateManager._texParameter(3553, 10241, this.mipmapped ? 9987 : 9729);
                GlStateManager._texParameter(3553, 10240, 9729);
                GlStateManager._bindTexture(0);
            }
        }
    }
}
