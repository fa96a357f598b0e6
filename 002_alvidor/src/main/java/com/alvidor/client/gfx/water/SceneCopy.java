package com.alvidor.client.gfx.water;

import com.alvidor.AlviDor;
import com.alvidor.client.gfx.HdrFrame;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * Копии сцены для water.fsh: цвет и глубина текущего кадра.
 *
 * Буферы пересоздаются при смене размера, формата цвета (HDR) или наличия
 * стенсила у основного буфера.
 */
@OnlyIn(Dist.CLIENT)
public final class SceneCopy {

    /** Копия цвета; null — ещё не создана. */
    @Nullable
    private static TextureTarget colour;

    /** FBO копии глубины; 0 — не создан. */
    private static int depthFramebuffer;

    /** Текстура копии глубины; 0 — не создана. */
    private static int depthTexture;

    /** Текстура глубины создана вместе со стенсилом. */
    private static boolean depthStencil;

    /**
     * Records the HDR flag the colour copy was built with, so a change in HdrFrame.active() forces
     * a rebuild.
     */
    private static boolean colourIsFloat;

    /** Уже ругнулись — дальше не пробуем и не шумим каждый кадр. */
    private static boolean refused;

    /** Обе копии сняты в этом кадре. */
    private static boolean fresh;

    private SceneCopy() {}

    /** Готовы ли обе копии для текущего кадра. */
    public static boolean valid() {
        // fresh is set only by a successful capture and cleared by stale() and release().
        return fresh && colour != null && depthTexture != 0;
    }

    /** id текстуры копии цвета, или 0, если её ещё нет. */
    public static int colourTexture() {
        TextureTarget t = colour;
        return t == null ? 0 : t.m_83975_();
    }

    /** id текстуры копии глубины, или 0. */
    public static int depthTexture() {
        return depthTexture;
    }

    /** Пометить копии как устаревшие до следующего снятия. */
    public static void stale() {
        fresh = false;
    }

    /**
     * Снять обе копии из основного буфера кадра.
     *
     * @return true — обе копии сняты и готовы; false — снять не вышло
     *         (нет буфера, ошибка GL или копирование уже отключено).
     */
    public static boolean capture(Minecraft mc) {
        if (refused) {
            return false;
        }
        RenderTarget main = mc.m_91385_();
        if (main == null || main.f_83915_ <= 0 || main.f_83916_ <= 0) {
            return false;
        }
        boolean hdr = HdrFrame.active();
        boolean stencil = main.isStencilEnabled();
        boolean rebuild = colour == null || colour.f_83915_ != main.f_83915_ || colour.f_83916_ != main.f_83916_
                || colourIsFloat != hdr || depthFramebuffer == 0 || depthStencil != stencil;
        if (rebuild) {
            // Frees the old GL objects before new ones are made, so nothing leaks on resize or
            // format change.
            release();
            colour = HdrFrame.target(main.f_83915_, main.f_83916_, hdr);
            colour.m_83936_(GL11.GL_LINEAR);
            createDepth(main.f_83915_, main.f_83916_, stencil);
            colourIsFloat = hdr;
        }
        if (colour == null || depthFramebuffer == 0) {
            return false;
        }
        if (rebuild) {
            // Сбросить накопившиеся ошибки GL, чтобы проверка ниже видела только блит.
            for (int i = 0; i < 16 && GL11.glGetError() != 0; i++) {
            }
        }
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, colour.f_83920_);
        // Limits drawing to attachment 0 so the colour blit writes into the copy.
        GL30.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
        // Source and target rectangles are equal, because a rebuild makes the copy the same size
        // as the main buffer. GL_NEAREST is required for depth blits, and for colour it gives an
        // exact 1:1 copy.
        GlStateManager._glBlitFrameBuffer(
                0, 0, main.f_83915_, main.f_83916_,
                0, 0, main.f_83915_, main.f_83916_,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // A depth blit fails with a GL error if the two depth formats differ; the check below
        // catches that and turns copying off.
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, depthFramebuffer);
        GlStateManager._glBlitFrameBuffer(
                0, 0, main.f_83915_, main.f_83916_,
                0, 0, main.f_83915_, main.f_83916_,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        // Errors are read only on rebuild frames, so later frames assume the same setup keeps
        // working and skip glGetError.
        int err = rebuild ? GL11.glGetError() : 0;
        // Вернуть основной буфер на запись.
        main.m_83947_(true);
        if (err != 0) {
            // Stays set until release(), so after one failure no further blits or log lines
            // happen.
            refused = true;
            AlviDor.LOGGER.error(
                    "[gfx] копия глубины кадра не удалась (GL {}); вода дальше рисуется без преломления и без поглощения по глубине",
                    err);
            fresh = false;
            return false;
        }
        fresh = true;
        return true;
    }

    /** Создаёт depth-копию и FBO, в который она пишется. */
    private static void createDepth(int width, int height, boolean stencil) {
        depthTexture = TextureUtil.generateTextureId();
        GlStateManager._bindTexture(depthTexture);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // Without compare mode, the shader reads raw depth values instead of shadow comparison
        // results.
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        if (stencil) {
            // With stencil, the packed depth-stencil format is used and is attached below as a
            // depth-stencil attachment, so the copy matches a main buffer that has stencil.
            GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH32F_STENCIL8,
                    width, height, 0, GL30.GL_DEPTH_STENCIL, GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV, null);
        } else {
            GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT,
                    width, height, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, null);
        }
        GlStateManager._bindTexture(0);

        depthFramebuffer = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, depthFramebuffer);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER,
                stencil ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT,
                GL11.GL_TEXTURE_2D, depthTexture, 0);
        // Цветовых вложений у этого FBO нет.
        GL11.glDrawBuffer(GL11.GL_NONE);
        GL11.glReadBuffer(GL11.GL_NONE);
        // Kept so the next capture rebuilds if the main buffer's stencil flag changes.
        depthStencil = stencil;
    }

    /** Освободить все буферы. */
    public static void release() {
        TextureTarget t = colour;
        if (t != null) {
            t.m_83930_();
            colour = null;
        }
        if (depthFramebuffer != 0) {
            GlStateManager._glDeleteFramebuffers(depthFramebuffer);
            depthFramebuffer = 0;
        }
        if (depthTexture != 0) {
            TextureUtil.releaseTextureId(depthTexture);
            depthTexture = 0;
        }
        // After release(), a later capture will try again even if it failed before.
        refused = false;
        fresh = false;
    }
}
