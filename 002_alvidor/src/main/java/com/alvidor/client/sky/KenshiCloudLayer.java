/*
 * Draws a drifting cloud texture on the sky dome and shares the same cloud state with the shadow
 * shader. render() clears drawn, sets up the textures once, updates the cloud front and
 * atmosphere, works out texture offsets from elapsed time and camera position, fills the shader
 * uniforms, draws the dome and only then sets drawn. packShadow() reuses cover, the offsets and
 * drawn from the last render, so its values match the sky only when it runs after render in the
 * same frame. release() clears prepared so the next render redoes the texture setup.
 */
package com.alvidor.client.sky;

import com.alvidor.client.gfx.GfxConfig;
import com.alvidor.client.sky.atmo.Atmosphere;
import com.alvidor.client.sky.cloud.CloudFront;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL30;

/**
 * Cloud texture drawn on the sky dome with a dedicated shader; the layer drifts
 * with a slowly turning wind direction and follows the camera.
 */
@OnlyIn(Dist.CLIENT)
public final class KenshiCloudLayer {

    private KenshiCloudLayer() {}

    private static final ResourceLocation CLOUDS = new ResourceLocation("alvidor", "textures/environment/kenshi_clouds.png");
    private static final ResourceLocation NORMAL = new ResourceLocation("alvidor", "textures/environment/kenshi_clouds_normal.png");
    private static final ResourceLocation TILE = new ResourceLocation("alvidor", "textures/environment/kenshi_clouds_tile.png");

    /** Altitude of the cloud layer. */
    private static final float ALTITUDE = 900f;
    /** Texture scale of the layer. */
    private static final float SCALE = 0.32f;
    /** Wind drift in texture units per second. */
    private static final float WIND = 0.0008f;
    /** Horizon sharpening multiplier. */
    private static final float MULT = 3.0f;

    /**
     * Captured when the class loads, and every time-based drift is measured from it.
     */
    private static final long START = System.nanoTime();

    /**
     * Written by render and read back by packShadow.
     */
    private static float offsetU;
    private static float offsetV;
    /** Current cloud cover, 0..1. */
    private static float cover;
    /** The sky pass drew clouds this frame (shadow pass mirrors the shader). */
    private static boolean drawn;

    /** Directional cover -> additive density offset. */
    private static float densityOffset(float c) {
        // Used by both the sky uniform and the shadow uniform, so both shaders see the same
        // density for a given cover.
        return Mth.m_14179_(c, -0.78f, 0.28f);
    }
    /**
     * Set by prepare and cleared by release, and packShadow refuses to bind textures until it is
     * set.
     */
    private static boolean prepared;

    public static void render(ClientLevel level, float tickDelta, Matrix4f modelView, Matrix4f projection, Camera camera) {
        // Cleared first so that any early return leaves packShadow writing zero cover for this
        // frame.
        drawn = false;
        ShaderInstance shader = SkyShaders.clouds();
        if (shader == null || GfxConfig.cloudQuality <= 0) {
            return;
        }
        prepare();
        CloudFront.update(level, tickDelta);
        cover = Mth.m_14036_(CloudFront.cover(), 0f, 1f);
        double seconds = (System.nanoTime() - START) / 1.0e9;
        // The wind heading starts at 0.6 radians and turns at 0.0007 radians per second.
        float dir = (float) (seconds * 0.0007) + 0.6f;
        Vec3 cam = camera.m_90583_();
        // The first term integrates a wind of speed WIND along the turning heading, so the drift
        // is zero at START. The second term makes the layer follow the camera: moving 900 blocks
        // in x shifts U by 0.32. The % 1024 keeps the magnitude small for float precision, and
        // with a repeating texture a whole-number wrap leaves the picture unchanged.
        offsetU = (float) ((WIND / 0.0007 * (Math.sin(dir) - Math.sin(0.6)) + (cam.f_82479_ / ALTITUDE) * SCALE) % 1024.0);
        offsetV = (float) ((WIND / 0.0007 * (Math.cos(0.6) - Math.cos(dir)) + (cam.f_82481_ / ALTITUDE) * SCALE) % 1024.0);

        Atmosphere.update(level, tickDelta);
        float[] sun = Atmosphere.direct();
        float[] sky = Atmosphere.zenith();
        float[] amb = Atmosphere.ambient();
        float rain = CloudFront.rain();
        shader.m_173350_("CloudTex", texture(CLOUDS));
        shader.m_173350_("CloudNormal", texture(NORMAL));
        shader.m_173350_("CloudTile", texture(TILE));
        Atmosphere.pack(shader);
        shader.m_173356_("CloudOffset").m_7971_(offsetU, offsetV);
        // Time wraps at 100000 seconds so the float sent to the shader keeps its fractional
        // precision.
        shader.m_173356_("CloudTime").m_5985_((float) (seconds % 100000.0));
        shader.m_173356_("CloudScale").m_5985_(SCALE);
        shader.m_173356_("CloudCover").m_5985_(densityOffset(cover));
        shader.m_173356_("CloudMult").m_5985_(MULT);
        // Darkness goes from 0.35 with no rain to 0.70 at rain 1.
        shader.m_173356_("CloudDarkness").m_5985_(0.35f + 0.35f * rain);
        // Sun strength is 1.15 with no rain and halves to 0.575 at rain 1.
        float sunK = 1.15f * (1f - 0.5f * rain);
        // Sky colour is a blend of zenith and ambient light.
        shader.m_173356_("CloudSun").m_5889_(sun[0] * sunK, sun[1] * sunK, sun[2] * sunK);
        shader.m_173356_("CloudSky").m_5889_(
            sky[0] * 0.75f + amb[0] * 0.5f,
            sky[1] * 0.75f + amb[1] * 0.5f,
            sky[2] * 0.75f + amb[2] * 0.5f);
        // The flash is either 0.6, while the level's value is above zero, or 0.
        shader.m_173356_("CloudFlash").m_5985_(Mth.m_14036_(level.m_104819_() > 0 ? 0.6f : 0f, 0f, 1f));

        VertexBuffer dome = SkyDome.get();
        // Bind, draw and unbind must stay in this order, so the dome's buffer is not left bound
        // for other renderers.
        dome.m_85921_();
        dome.m_253207_(modelView, projection, shader);
        VertexBuffer.m_85931_();
        // Set only after a completed draw, which is what lets packShadow enable the shadows.
        drawn = true;
    }

    /**
     * Writes the cloud map and its projected area into the shadow shader's
     * uniforms. Zero cover when no clouds were drawn.
     */
    public static void packShadow(ShaderInstance s) {
        if (!drawn || !GfxConfig.cloudShadows || !prepared) {
            // An all-zero vector marks the cloud shadow as off for the shadow shader.
            s.m_173356_("KcCloud").m_5805_(0f, 0f, 0f, 0f);
            return;
        }
        s.m_173350_("KcCloudMap", texture(CLOUDS));
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        s.m_173356_("KcCloud").m_5805_(1f, densityOffset(cover),
            GfxConfig.cloudShadowStrength, (float) cam.f_82480_);
        // 0.00035555556 equals SCALE / ALTITUDE (0.32 / 900), the same world-to-texture factor
        // that render applies to camera x and z.
        s.m_173356_("KcCloudArea").m_5889_(offsetU, offsetV, 0.00035555556f);
        s.m_173356_("KcCloudLayer").m_7971_(ALTITUDE, 3.0f);
    }

    /**
     * Resolves the registered texture for this location and returns its GL id for binding as a
     * sampler.
     */
    private static int texture(ResourceLocation id) {
        AbstractTexture texture = Minecraft.m_91087_().m_91097_().m_118506_(id);
        return texture.m_117963_();
    }

    /** Generates mipmaps and sets trilinear, repeating sampling once. */
    private static void prepare() {
        if (prepared) {
            return;
        }
        for (ResourceLocation id : new ResourceLocation[] {CLOUDS, NORMAL, TILE}) {
            GlStateManager._bindTexture(texture(id));
            GL30.glGenerateMipmap(GL30.GL_TEXTURE_2D);
            GlStateManager._texParameter(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_LINEAR_MIPMAP_LINEAR);
            GlStateManager._texParameter(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_LINEAR);
            GlStateManager._texParameter(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_S, GL30.GL_REPEAT);
            GlStateManager._texParameter(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_T, GL30.GL_REPEAT);
        }
        // Unbinding afterwards stops later texture-parameter calls from changing the last cloud
        // texture.
        GlStateManager._bindTexture(0);
        prepared = true;
    }

    /**
     * The next render then redoes the mipmap and sampler setup, and shadows stay off until clouds
     * are drawn again.
     */
    public static void release() {
        prepared = false;
        drawn = false;
    }
}
