package com.alvidor.client.gfx;

import com.alvidor.AlviDor;
import com.alvidor.client.sky.ShaderPackCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.IntSupplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * God rays: after the level is rendered, a post pass marches the depth buffer
 * towards the sun at a reduced resolution, and the result is added onto the
 * main target.
 *
 * <p>The effect stands down while a shader pack is active or the config
 * switches it off, and stops for good when the pipeline fails to build, until
 * the next resource reload.
 */
@OnlyIn(Dist.CLIENT)
public final class SunShafts {
    private static final double SKIP_PHASE_RATIO = 32.0;

    private SunShafts() {}

    /** Width of the fade just before the cut-off angle in {@link #facing}. */
    private static final double FADE_RADIANS = Math.toRadians(10.0);

    /** Smallest cut-off angle {@link #facing} works with. */
    private static final double MIN_CUT_RADIANS = Math.toRadians(60.0);

    /** Sun height and sky access at or below which the pass is skipped. */
    private static final float UNDERGROUND = 0.02f;

    /** Beams at the reduced size; null until built. */
    @Nullable
    private static TextureTarget shafts;
    /** Fullscreen pass marching the depth buffer; null until built. */
    @Nullable
    private static PostPass march;
    /** Blends the beams onto the main target. */
    @Nullable
    private static EffectInstance apply;

    /** What the current targets were built for. */
    private static int builtDivisor;
    private static boolean builtHdr;
    @Nullable
    private static RenderTarget builtTarget;

    /**
     * Set when a build throws. onRenderLevel does nothing while it is set.
     */
    private static boolean broken;
    /** The stand-down has been logged since the effect last ran. */
    private static boolean standDownLogged;
    /** Frames the pass has completed. */
    private static long runs;

    /** Texture ids handed to the apply shader. */
    @Nullable
    private static IntSupplier shaftTexture;
    @Nullable
    private static IntSupplier depthTexture;

    /** Scratch state reused every frame. */
    private static final float[] DIRECTION = new float[3];
    /**
     * This frame's clip-to-direction matrix. It is written in onRenderLevel and read again in
     * draw, so nothing between them may overwrite it.
     */
    private static final Matrix4f INVERSE = new Matrix4f();
    private static final Matrix4f SCRATCH = new Matrix4f();
    private static final Matrix4f ORTHO = new Matrix4f();
    private static final Vector4f SUN_CLIP = new Vector4f();

    /** Scratch for the frustum corner directions. */
    private static final Vector4f CORNER = new Vector4f();
    /**
     * Unit direction of each frustum corner, three floats per corner in NDC ring order.
     */
    private static final float[] CORNERS = new float[12];
    /** The four clip-space frustum corners, in ring order. */
    private static final float[] NDC_X = {-1, 1, 1, -1};
    private static final float[] NDC_Y = {-1, -1, 1, 1};

    /** Whether the pass has stopped after a failed build. */
    public static boolean isBroken() {
        return broken;
    }

    /** Frames rendered so far. */
    public static long runs() {
        return runs;
    }

    public static void onRenderLevel(RenderLevelStageEvent event) {
        // While broken is set, nothing else runs. Only the reload listener clears it.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || broken) {
            return;
        }
        GfxConfig.load();

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        boolean pack = ShaderPackCompat.shaderPackActive();

        // Standing down is logged once until the effect runs again
        if (!GfxConfig.enabled || !GfxConfig.sunShafts || level == null || pack) {
            // Resources are freed while standing down, and the next frame that runs builds them
            // again.
            if (shafts != null) {
                dispose();
            }
            // Without a level, nothing is logged and the flag stays clear.
            if (!standDownLogged && level != null) {
                standDownLogged = true;
                AlviDor.LOGGER.warn(
                        "[gfx] божественные лучи стоят в сторонке: enabled={}, sunShafts={}, шейдерпак={}",
                        GfxConfig.enabled, GfxConfig.sunShafts, pack);
            }
            return;
        }
        // This lets the next stand-down be logged again.
        standDownLogged = false;

        if (!SunLight.hasSky(level)) {
            return;
        }
        float height = SunLight.height();
        if (height <= UNDERGROUND) {
            return;
        }
        float exposure = SunLight.skyAccess();
        if (exposure <= UNDERGROUND) {
            return;
        }

        float partial = event.getPartialTick();
        // facing and viewAngleToSun read DIRECTION, so it must be filled before they run.
        DIRECTION[0] = SunLight.dir().x();
        DIRECTION[1] = SunLight.dir().y();
        DIRECTION[2] = SunLight.dir().z();
        float[] colour = SunLight.colour();

        // Less sky access moves the strength towards the indoor setting
        float intensity = GfxConfig.sunShaftStrength
                * Mth.m_14179_(1f - exposure, 1f, GfxConfig.sunShaftIndoor);
        // A colour summing to about zero would add nothing.
        if (intensity <= 0.0001f || colour[0] + colour[1] + colour[2] <= 0.0001f) {
            return;
        }

        // JOML's mul multiplies on the right, so the result applies the inverse projection first
        // and then the inverse view rotation. It maps clip space to camera-relative world
        // directions with no translation.
        INVERSE.set(RenderSystem.getInverseViewRotationMatrix());
        SCRATCH.set(event.getProjectionMatrix()).invert();
        INVERSE.mul(SCRATCH);

        // Facing is per-pixel in the shader; the CPU only checks how much of
        // the frustum can face the sun at all
        intensity *= facing(INVERSE, GfxConfig.sunShaftAnisotropy);
        if (intensity <= 0.0001f) {
            return;
        }

        RenderTarget main = mc.m_91385_();
        // prepare may set broken and return false. The field checks also cover a pass that did not
        // come out complete.
        if (main == null || main.f_83915_ <= 0 || main.f_83916_ <= 0
                || !prepare(mc, main) || march == null || apply == null || shafts == null) {
            return;
        }

        // Rain and thunder thicken the medium
        float rain = Math.max(level.m_46722_(partial), level.m_46661_(partial));
        // For example, full rain or thunder gives three times the configured density.
        float density = GfxConfig.sunShaftDensity * (1f + 2f * rain);

        EffectInstance marching = march.m_110074_();
        marching.m_108960_("InverseViewProjection").m_5679_(INVERSE);

        // Project the sun direction to screen space; a sun behind the camera
        // has no usable position
        SCRATCH.set(INVERSE).invert();
        SUN_CLIP.set(DIRECTION[0], DIRECTION[1], DIRECTION[2], 0f);
        SCRATCH.transform(SUN_CLIP);
        if (SUN_CLIP.w <= 0.0001f) {
            return;
        }
        // This maps NDC -1..1 to 0..1. A sun off screen gives values outside that range, and they
        // are passed on unclamped.
        float u = SUN_CLIP.x / SUN_CLIP.w * 0.5f + 0.5f;
        float v = SUN_CLIP.y / SUN_CLIP.w * 0.5f + 0.5f;

        marching.m_108960_("SunScreen").m_7971_(u, v);
        marching.m_108960_("SunDirection").m_5889_(DIRECTION[0], DIRECTION[1], DIRECTION[2]);
        marching.m_108960_("SunColour").m_5889_(colour[0], colour[1], colour[2]);
        marching.m_108960_("Density").m_5985_(density);
        marching.m_108960_("Anisotropy").m_5985_(GfxConfig.sunShaftAnisotropy);
        marching.m_108960_("Steps").m_142617_(GfxConfig.sunShaftSteps);

        march.m_110065_(partial);
        draw(main, intensity);

        // This is counted once the march pass has run, even if draw returned early.
        runs++;

        // Put back the state later rendering expects
        main.m_83947_(true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * How much of the view can face the sun, as a factor to scale intensity
     * by: 1 while the sun is close enough to the frustum, fading to 0 as the
     * angle to it reaches the cut-off derived from the anisotropy.
     */
    private static float facing(Matrix4f inverse, float anisotropy) {
        // The sign of the anisotropy is ignored here. The cap at 0.99 keeps 1 - g above zero.
        double g = Math.min(Math.abs(anisotropy), 0.99);
        // This also keeps the division by 2g below away from zero.
        if (g < 0.001) {
            return 1f;
        }

        // Cosine of the cut-off angle for this anisotropy
        double cut = (1 + g * g - Math.cbrt(1024.0) * (1 - g) * (1 - g)) / (2 * g);
        if (cut <= -1) {
            return 1f;
        }
        // Capping at 1 keeps acos in its domain. From about g = 0.72 up, the 60° floor decides the
        // cut-off.
        double cutAngle = Math.max(Math.acos(Math.min(cut, 1)), MIN_CUT_RADIANS);
        double angle = viewAngleToSun(inverse);

        if (angle <= cutAngle - FADE_RADIANS) {
            return 1f;
        }
        if (angle >= cutAngle) {
            return 0f;
        }
        // The fade is linear over the last 10°, so five degrees short of the cut-off gives 0.5.
        return (float) ((cutAngle - angle) / FADE_RADIANS);
    }

    /**
     * Angle from the sun to the closest direction inside the view frustum;
     * zero when the sun is inside it or the matrix is degenerate.
     */
    private static double viewAngleToSun(Matrix4f inverse) {
        float cx = 0;
        float cy = 0;
        float cz = 0;
        for (int c = 0; c < 4; c++) {
            // Corners are taken at NDC depth 0. Because the matrix has no translation, each point
            // divided by w and normalised is a view direction.
            CORNER.set(NDC_X[c], NDC_Y[c], 0f, 1f);
            inverse.transform(CORNER);
            float w = CORNER.w;
            if (!Float.isFinite(w) || Math.abs(w) < 1.0e-9f) {
                return 0;
            }
            float x = CORNER.x / w;
            float y = CORNER.y / w;
            float z = CORNER.z / w;
            float len = (float) Math.sqrt(x * x + y * y + z * z);
            if (!(len > 1.0e-6f)) {
                return 0;
            }
            CORNERS[c * 3] = x / len;
            CORNERS[c * 3 + 1] = y / len;
            CORNERS[c * 3 + 2] = z / len;
            cx += CORNERS[c * 3];
            cy += CORNERS[c * 3 + 1];
            cz += CORNERS[c * 3 + 2];
        }
        // Mean corner direction: the frustum's axis
        float clen = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (!(clen > 1.0e-6f)) {
            return 0;
        }
        cx /= clen;
        cy /= clen;
        cz /= clen;

        boolean contained = true;
        float sx = DIRECTION[0];
        float sy = DIRECTION[1];
        float sz = DIRECTION[2];
        // A cosine of -1 means 180°, the widest angle possible, until a candidate beats it.
        double best = -1;
        for (int e = 0; e < 4; e++) {
            int a = e * 3;
            // The & 3 wraps corner 3 back to corner 0, so the four edges close the ring. This
            // needs NDC_X and NDC_Y to stay in ring order.
            int b = ((e + 1) & 3) * 3;
            // Normal of the plane through the two corners of this edge
            float nx = CORNERS[a + 1] * CORNERS[b + 2] - CORNERS[a + 2] * CORNERS[b + 1];
            float ny = CORNERS[a + 2] * CORNERS[b] - CORNERS[a] * CORNERS[b + 2];
            float nz = CORNERS[a] * CORNERS[b + 1] - CORNERS[a + 1] * CORNERS[b];
            float n = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (!(n > 1.0e-6f)) {
                return 0;
            }
            nx /= n;
            ny /= n;
            nz /= n;
            float ns = nx * sx + ny * sy + nz * sz;
            // The sun is outside when it lies on the other side of the plane
            // than the axis
            float ny2 = nx * cx + ny * cy + nz * cz;
            // Comparing against the axis side makes the test independent of the corners' winding.
            boolean sunOutside = ny2 >= 0 ? ns < 0 : ns > 0;
            if (sunOutside) {
                contained = false;
                // The sun projected onto the plane
                float dx = sx - nx * ns;
                float dy = sy - ny * ns;
                float dz = sz - nz * ns;
                float lenP = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (lenP > 1.0e-6f) {
                    dx /= lenP;
                    dy /= lenP;
                    dz /= lenP;
                    // Counts only if it lies between the edge's two corners
                    if (turn(CORNERS[a], CORNERS[a + 1], CORNERS[a + 2], dx, dy, dz, nx, ny, nz)
                            && turn(dx, dy, dz, CORNERS[b], CORNERS[b + 1], CORNERS[b + 2], nx, ny, nz)) {
                        best = Math.max(best, dx * sx + dy * sy + dz * sz);
                    }
                }
            }
            // The corners themselves are candidates too
            best = Math.max(best, CORNERS[a] * sx + CORNERS[a + 1] * sy + CORNERS[a + 2] * sz);
        }
        if (contained) {
            return 0;
        }
        // Float rounding can push the dot product just past ±1, so it is clamped before acos.
        return Math.acos(Math.max(-1, Math.min(1, best)));
    }

    /**
     * Whether the cross product of c and d points the same way as n.
     */
    private static boolean turn(float cx, float cy, float cz,
                                float dx, float dy, float dz, float nx, float ny, float nz) {
        // The >= makes a point lying exactly on a corner count as between.
        return (cy * dz - cz * dy) * nx
                + (cz * dx - cx * dz) * ny
                + (cx * dy - cy * dx) * nz >= 0f;
    }

    /**
     * Add the beams into the main target.
     */
    private static void draw(RenderTarget main, float intensity) {
        // Local copies are null-checked once and then used for the whole draw.
        TextureTarget source = shafts;
        EffectInstance effect = apply;
        if (source == null || effect == null || shaftTexture == null || depthTexture == null) {
            return;
        }

        main.m_83947_(true);
        // Write only the first colour attachment
        GL30.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        effect.m_108954_("ShaftSampler", shaftTexture);
        effect.m_108954_("DepthSampler", depthTexture);
        ORTHO.setOrtho(0f, main.f_83915_, 0f, main.f_83916_, 0.1f, 1000f);
        effect.m_108960_("ProjMat").m_5679_(ORTHO);
        effect.m_108960_("OutSize").m_7971_(main.f_83915_, main.f_83916_);
        effect.m_108960_("ShaftSize").m_7971_(source.f_83915_, source.f_83916_);
        effect.m_108960_("InverseViewProjection").m_5679_(INVERSE);
        effect.m_108960_("Intensity").m_5985_(intensity);
        effect.m_108966_();

        // Beams are an additive quantity
        RenderSystem.enableBlend();
        RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
        // ONE, ONE adds the shader output unweighted to what the main target already holds.
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);

        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        buffer.m_5483_(0, 0, 500).m_5752_();
        buffer.m_5483_(main.f_83915_, 0, 500).m_5752_();
        buffer.m_5483_(main.f_83915_, main.f_83916_, 500).m_5752_();
        buffer.m_5483_(0, main.f_83916_, 500).m_5752_();
        BufferUploader.m_231209_(buffer.m_231175_());
        effect.m_108965_();
    }

    /**
     * (Re)build the shafts target and the march pass, reporting whether the
     * pipeline is usable this frame. A change of size, scale, HDR mode or main
     * target rebuilds them.
     */
    private static boolean prepare(Minecraft mc, RenderTarget main) {
        int divisor = GfxConfig.sunShaftScale;
        // Each side is kept at one pixel or more. For example, 1920 / 4 gives 480, and 3 / 4 gives
        // 1.
        int w = Math.max(1, main.f_83915_ / divisor);
        int h = Math.max(1, main.f_83916_ / divisor);
        boolean hdr = HdrFrame.active();

        boolean stale = shafts != null && (shafts.f_83915_ != w || shafts.f_83916_ != h
                || builtDivisor != divisor || builtHdr != hdr || builtTarget != main);
        if (stale) {
            dispose();
        }
        if (shafts != null) {
            return true;
        }

        try {
            shafts = HdrFrame.target(w, h, hdr);
            // The beams target is sampled with GL_NEAREST.
            shafts.m_83936_(GL11.GL_NEAREST);

            march = new PostPass(mc.m_91098_(), "alvidor:sun_shafts", main, shafts);
            // Depth is sampled from the main target at full size, while the output is the reduced
            // target.
            march.m_110069_("DepthSampler", main::m_83980_, main.f_83915_, main.f_83916_);
            // The pass renders at the reduced size
            march.m_253214_(new Matrix4f().setOrtho(0f, w, 0f, h, 0.1f, 1000f));

            apply = new EffectInstance(mc.m_91098_(), "alvidor:sun_shafts_apply");

            // These are bound to the current objects. dispose clears them together with the
            // targets.
            shaftTexture = shafts::m_83975_;
            depthTexture = main::m_83980_;
            builtDivisor = divisor;
            builtHdr = hdr;
            builtTarget = main;
            AlviDor.LOGGER.warn("[gfx] божественные лучи готовы {}x{}, {} шагов, hdr {}", w, h,
                    GfxConfig.sunShaftSteps, hdr ? "вкл" : "выкл");
            return true;
        } catch (Exception e) {
            // Disable rather than retry every frame
            AlviDor.LOGGER.error(
                    "[gfx] шейдеры божественных лучей не загрузились; лучей не будет", e);
            // broken is set before dispose, so partly built objects are released and no rebuild is
            // tried until a reload.
            broken = true;
            dispose();
            return false;
        }
    }

    /**
     * Safe to call with nothing built. builtDivisor and builtHdr are kept, but with shafts null
     * the stale check does not read them.
     */
    private static void dispose() {
        if (march != null) {
            march.close();
            march = null;
        }
        if (apply != null) {
            apply.close();
            apply = null;
        }
        if (shafts != null) {
            shafts.m_83930_();
            shafts = null;
        }
        shaftTexture = null;
        depthTexture = null;
        builtTarget = null;
    }

    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // After a resource reload, rebuild from scratch and give a failed
        // pipeline another try
        event.registerReloadListener((ResourceManagerReloadListener) resources -> {
            // Targets are rebuilt on the next frame, and a failed build gets one more try.
            dispose();
            broken = false;
        });
    }
}
