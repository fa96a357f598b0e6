package com.alvidor.client.gfx;

import com.alvidor.AlviDor;
import com.alvidor.client.sky.ShaderPackCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Полнофреймовый HDR: цветовая текстура цели мира переводится в RGBA16F,
 * когда HDR включён, и обратно в RGBA8, когда выключен.
 */
@OnlyIn(Dist.CLIENT)
public final class HdrFrame {

    private HdrFrame() {}

    /** HDR включён в настройках, PostFX исправен и пакет шейдеров не активен. */
    public static boolean active() {
        // The config is loaded on every call, and prepare calls this every frame.
        GfxConfig.load();
        return GfxConfig.enabled && GfxConfig.hdr
                && !PostFx.isBroken() && !ShaderPackCompat.shaderPackActive();
    }

    /** Последнее проверенное состояние { цель, текстура, w, h, HDR }. */
    private static int checkedTexture = -1, checkedWidth, checkedHeight;
    private static RenderTarget checkedTarget;
    private static boolean checkedHdr;

    /**
     * Привести цель мира к текущему состоянию HDR. Ничего не делает, пока цель,
     * её текстура, размер и состояние HDR не изменились.
     */
    public static void prepare(Minecraft mc) {
        RenderTarget main = mc.m_91385_();
        // A zero-size target is skipped without updating the checked state, so the next call tries
        // again.
        if (main == null || main.f_83915_ <= 0 || main.f_83916_ <= 0) return;
        int tex = main.m_83975_();
        boolean hdr = active();
        // The GL format is checked again only when the target object, texture id, size or HDR
        // state changes.
        if (main == checkedTarget && tex == checkedTexture
                && main.f_83915_ == checkedWidth && main.f_83916_ == checkedHeight
                && hdr == checkedHdr) return;
        match(tex, main.f_83915_, main.f_83916_, hdr);
        // This is recorded even when match returned early for a non-positive texture id.
        checkedTarget = main; checkedTexture = tex;
        checkedWidth = main.f_83915_; checkedHeight = main.f_83916_; checkedHdr = hdr;
    }

    private static boolean warned;

    /** Переаллоцировать текстуру, если её внутренний формат не совпадает с нужным. */
    private static void match(int texture, int width, int height, boolean hdr) {
        if (texture <= 0) return;
        RenderSystem.assertOnRenderThread();
        GlStateManager._bindTexture(texture);
        // The real format is read from GL, so a texture reallocated since the last check is still
        // caught.
        int cur = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
        int want = hdr ? GL30.GL_RGBA16F : GL11.GL_RGBA8;
        if (cur != want) {
            // Null data reallocates storage with undefined contents, so the previous image is
            // lost.
            GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, want, width, height, 0,
                    GL11.GL_RGBA, hdr ? GL11.GL_FLOAT : GL11.GL_UNSIGNED_BYTE, (IntBuffer) null);
            // The flag is shared by all targets, so only the first reallocation is logged.
            if (!warned) {
                warned = true;
                AlviDor.LOGGER.warn("[gfx] таргет мира теперь {} на {}x{}",
                        hdr ? "RGBA16F" : "RGBA8", width, height);
            }
        }
        GlStateManager._bindTexture(0);
    }

    /** Новая цель с прозрачным цветом очистки: float при HDR, иначе обычная. */
    public static TextureTarget target(int width, int height, boolean hdr) {
        // With HDR the target keeps RGBA16F even after a resize, through FloatTarget.
        TextureTarget made = hdr ? new FloatTarget(width, height)
                : new TextureTarget(width, height, false, Minecraft.f_91002_);
        // The clear color is fully transparent black.
        made.m_83931_(0f, 0f, 0f, 0f);
        return made;
    }

    /** TextureTarget, который держит цвет float и после изменения размера. */
    public static final class FloatTarget extends TextureTarget {
        public FloatTarget(int width, int height) {
            super(width, height, false, Minecraft.f_91002_);
        }
        @Override
        public void m_83950_(int width, int height, boolean clearError) {
            super.m_83950_(width, height, clearError);
            // Runs after super, so RGBA16F is forced whatever format the resize left.
            match(m_83975_(), this.f_83915_, this.f_83916_, true);
        }
    }
}
