/*
 * Draws a custom sky each frame in a fixed order: a base dome, rotating nebulae and stars at
 * night, a sun disc, a textured planet and moon, clouds, a dust layer and meteors. Positions come
 * from Astronomy and colours from Atmosphere, both updated at the start of every frame. Depth
 * writes, depth testing and culling are turned off for the whole pass, so each later layer simply
 * paints over the earlier ones. Scratch vectors, matrices and tint arrays are static and reused on
 * every frame. The render state is restored even when a step throws.
 */
package com.alvidor.client.sky;

import com.alvidor.AlviDor;
import com.alvidor.client.diag.FrameProfiler;
import com.alvidor.client.sky.atmo.Atmosphere;
import com.alvidor.client.sky.atmo.ZoneAtmosphere;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Static-only sky renderer; all state lives in static fields and is overwritten on every call to
 * render.
 */
@OnlyIn(Dist.CLIENT)
public final class KenshiSkyRenderer {
    /**
     * Base multiplier for the DustDensity uniform, later scaled by zone dust, rain and night.
     */
    private static final float DUST_DENSITY = 0.62f;
    private static final float DUST_SCALE = 0.055f;
    /**
     * Elevation scale of the exponential haze on sky bodies: haze falls to about 37% of its
     * strength when a body's direction has y equal to this value.
     */
    private static final float HAZE_SCALE = 0.16f;

    private KenshiSkyRenderer() {}

    private static final ResourceLocation PLANET_TEX =
            new ResourceLocation("alvidor", "textures/environment/kenshi_planet.png");
    private static final ResourceLocation MOON_TEX =
            new ResourceLocation("alvidor", "textures/environment/kenshi_planet2.png");

    /**
     * Bound with RenderSystem.setShader in drawBillboard; uniforms are written beforehand on the
     * instance from SkyShaders.body().
     */
    private static final Supplier<ShaderInstance> BODY_SHADER = SkyShaders::body;
    /**
     * Both matrices are reused every frame: BASE_MATRIX holds the pose scaled to sky radius, and
     * STAR_MATRIX holds that base rotated by the time of day.
     */
    private static final Matrix4f STAR_MATRIX = new Matrix4f();
    private static final Matrix4f BASE_MATRIX = new Matrix4f();
    /**
     * Directions are unit vectors, so scaling the pose by this value places every drawn point on a
     * sphere of radius 100 around the camera.
     */
    private static final float SKY_RADIUS = 100.0f;
    /**
     * Scratch basis vectors shared by setPhase and drawBillboard; each of those methods recomputes
     * them from its own direction before use.
     */
    private static final Vector3f BODY_RIGHT = new Vector3f();
    private static final Vector3f BODY_UP = new Vector3f();
    private static final Vector3f LIGHT_DIR = new Vector3f();

    /**
     * Returning false means nothing was drawn here: shaders are not ready, a shader pack is
     * active, or a direction was not finite. The profiler span is closed in finally, so it is
     * timed even if drawing throws.
     */
    public static boolean render(ClientLevel level, float partialTick,
                                 PoseStack poseStack, Camera camera, Matrix4f projectionMatrix) {
        if (!SkyShaders.ready()) return false;
        if (ShaderPackCompat.shaderPackActive()) return false;
        long profStart = FrameProfiler.begin();
        try {
            return draw(level, partialTick, poseStack, camera, projectionMatrix);
        } finally {
            FrameProfiler.end("небо", profStart);
        }
    }

    private static boolean draw(ClientLevel level, float partialTick,
                                PoseStack poseStack, Camera camera, Matrix4f projectionMatrix) {
        // spinTime is stored here before any body is drawn, because spin() reads it instead of
        // taking time as a parameter.
        float timeOfDay = level.m_46942_(partialTick);
        double worldTime = level.m_46467_() + partialTick;
        spinTime = worldTime;
        Astronomy.update(timeOfDay, worldTime);
        // A NaN or infinite direction would produce broken billboards and basis vectors, so the
        // frame is abandoned before any GL state has been changed.
        if (!isFinite(Astronomy.sunDir()) || !isFinite(Astronomy.planetDir())
                || !isFinite(Astronomy.moonDir())) {
            AlviDor.LOGGER.error("[AlviDor] Небо: нечисловое направление (солнце/планета/луна), кадр отдан ванили. время={}", worldTime);
            return false;
        }
        float night = Astronomy.nightAmount();
        float rain = level.m_46722_(partialTick);
        float thunder = level.m_46661_(partialTick);

        BASE_MATRIX.set(poseStack.m_85850_().m_252922_()).scale(SKY_RADIUS);
        Matrix4f base = BASE_MATRIX;
        Atmosphere.update(level, partialTick);
        // The fog colour is read once here and shared by the sun, the planet, the moon and the
        // dust, so all of them blend toward the same tint.
        float[] fog = RenderSystem.getShaderFogColor();
        float fogR = fog[0], fogG = fog[1], fogB = fog[2];

        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // Any RuntimeException is logged and the rest of the frame is skipped. The method still
        // returns true, so whatever layers were already drawn remain on screen.
        try {
            drawBase(base, projectionMatrix, worldTime);
            // The stars turn one full circle about Z as the time of day goes from 0 to 1. For
            // example, 0.25 gives a rotation of π/2.
            STAR_MATRIX.set(base).rotateZ(timeOfDay * (float) (Math.PI * 2.0));
            // Stars and nebulae are skipped entirely when night is at or below 0.01, because their
            // uniforms fade to near zero anyway.
            if (night > 0.01f) {
                drawNebulae(STAR_MATRIX, projectionMatrix, worldTime, night, rain);
                drawStars(STAR_MATRIX, projectionMatrix, worldTime, night, rain);
            }
            drawSun(base, rain, fogR, fogG, fogB);
            drawPlanetAndMoon(base, night, rain, fogR, fogG, fogB);
            // The clouds come after the bodies and before the dust, so the dust haze also covers
            // the clouds.
            KenshiCloudLayer.render(level, partialTick, base, projectionMatrix, camera);
            drawDust(base, projectionMatrix, fogR, fogG, fogB, worldTime, rain, thunder);
            if (night > 0.01f) {
                MeteorField.render(base, projectionMatrix, worldTime, night);
            }
        } catch (RuntimeException e) {
            AlviDor.LOGGER.error("[AlviDor] Небо: исключение в отрисовке, кадр пропущен", e);
        } finally {
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
        return true;
    }

    /**
     * Packs the atmosphere uniforms into the base shader and draws the shared dome buffer,
     * unbinding it afterwards.
     */
    private static void drawBase(Matrix4f mv, Matrix4f proj, double worldTime) {
        ShaderInstance shader = SkyShaders.base();
        Atmosphere.pack(shader);
        shader.m_173356_("SkyTime").m_5985_(wrapTime(worldTime * 0.05));
        VertexBuffer dome = SkyDome.get();
        dome.m_85921_();
        dome.m_253207_(mv, proj, shader);
        VertexBuffer.m_85931_();
    }

    private static void drawNebulae(Matrix4f mv, Matrix4f proj, double worldTime,
                                    float night, float rain) {
        ShaderInstance shader = SkyShaders.nebula();
        Vector3f band = StarField.BAND_NORMAL;
        shader.m_173356_("NebulaTime").m_5985_(wrapTime(worldTime * 0.05));
        // Rain dims the nebulae: full night with full rain gives 1 × (1 − 0.85) = 0.15.
        shader.m_173356_("NightAmount").m_5985_(night * (1f - 0.85f * rain));
        shader.m_173356_("ColorDeep").m_5889_(0.16f, 0.13f, 0.34f);
        shader.m_173356_("ColorGlow").m_5889_(0.46f, 0.24f, 0.42f);
        shader.m_173356_("ColorCore").m_5889_(0.78f, 0.66f, 0.52f);
        shader.m_173356_("BandNormal").m_5889_(band.x, band.y, band.z);
        shader.m_173356_("NebulaGain").m_5985_(2.2f);
        shader.m_173356_("Patch1Dir").m_5889_(NEBULA_PATCH_DIR[0][0], NEBULA_PATCH_DIR[0][1], NEBULA_PATCH_DIR[0][2]);
        shader.m_173356_("Patch1Color").m_5889_(0.58f, 0.32f, 0.86f);
        shader.m_173356_("Patch2Dir").m_5889_(NEBULA_PATCH_DIR[1][0], NEBULA_PATCH_DIR[1][1], NEBULA_PATCH_DIR[1][2]);
        shader.m_173356_("Patch2Color").m_5889_(0.20f, 0.62f, 0.72f);
        shader.m_173356_("Patch3Dir").m_5889_(NEBULA_PATCH_DIR[2][0], NEBULA_PATCH_DIR[2][1], NEBULA_PATCH_DIR[2][2]);
        shader.m_173356_("Patch3Color").m_5889_(0.84f, 0.36f, 0.48f);
        VertexBuffer dome = SkyDome.get();
        dome.m_85921_();
        dome.m_253207_(mv, proj, shader);
        VertexBuffer.m_85931_();
    }

    /**
     * Built once when the class initialises. Each entry is the direction triple produced by
     * nebulaDir from an azimuth and an elevation in degrees, and it feeds one patch uniform.
     */
    private static final float[][] NEBULA_PATCH_DIR = {
        nebulaDir(100f, 55f), nebulaDir(260f, 35f), nebulaDir(10f, 65f),
    };

    /**
     * Converts both angles to radians. The horizontal components share the factor ce, taken from
     * the elevation, so the x and z values turn with azimuth while y depends only on elevation.
     */
    private static float[] nebulaDir(float azimuthDeg, float elevationDeg) {
        float az = azimuthDeg * (float) (Math.PI / 180.0);
        float el = elevationDeg * (float) (Math.PI / 180.0);
        float ce = Mth.m_14089_(el);
        return new float[] { ce * Mth.m_14031_(az), Mth.m_14031_(el), ce * Mth.m_14089_(az) };
    }

    private static void drawStars(Matrix4f mv, Matrix4f proj, double worldTime,
                                  float night, float rain) {
        ShaderInstance shader = SkyShaders.stars();
        // Stars fade more strongly with rain than the nebulae do, using a factor of 0.9 instead of
        // 0.85.
        shader.m_173356_("NightAmount").m_5985_(night * (1f - 0.9f * rain));
        shader.m_173356_("StarTime").m_5985_(wrapTime(worldTime * 0.12));
        shader.m_173356_("StarGain").m_5985_(3.4f);
        VertexBuffer stars = StarField.get();
        stars.m_85921_();
        stars.m_253207_(mv, proj, shader);
        VertexBuffer.m_85931_();
    }

    private static void drawSun(Matrix4f mv, float rain, float fogR, float fogG, float fogB) {
        Vector3f dir = Astronomy.sunDir();
        // The disc fades in as the sun rises. At dir.y = −0.06, t = 0.08/0.16 = 0.5, which gives
        // 0.5; at −0.14 or below it is 0, and the method returns early below 0.002.
        float visible = smooth(-0.14f, 0.02f, dir.y);
        if (visible <= 0.002f) return;
        ShaderInstance shader = SkyShaders.body();
        float low = 1f - Mth.m_14036_(dir.y * 3.2f, 0f, 1f);
        float[] tint = sunDiscTint(dir.y, SUN_TINT);
        // How far the disc moves toward the atmosphere tint. The value runs from 0.25 when low is
        // 0 up to 1 when low is 1. With a tint green of 0.5, g is 0.875 at the first end and 0.5
        // at the second; red is fixed at 1.
        float toward = 0.25f + 0.75f * low;
        float g = 1f - (1f - tint[1]) * toward;
        float b = 1f - (1f - tint[2]) * toward;
        shader.m_173356_("UseTexture").m_5985_(0f);
        shader.m_173356_("BodyColor").m_5889_(1f, g, b);
        shader.m_173356_("BodyColor2").m_5889_(1f, g, b);
        shader.m_173356_("Emissive").m_5985_(1f);
        shader.m_173356_("BodyAlpha").m_5985_(visible * (1f - 0.55f * rain));
        shader.m_173356_("Detail").m_5985_(0f);
        shader.m_173356_("BodySeed").m_5985_(0f);
        shader.m_173356_("Terminator").m_5985_(0.1f);
        shader.m_173356_("EdgeSoftness").m_5985_(0.1f + 0.22f * low);
        shader.m_173356_("AtmoAmount").m_5985_(0f);
        // A strength of 0.12 gives the sun much weaker horizon haze than the planet and moon,
        // which use 1.
        setBodyHaze(shader, dir.y, fogR, fogG, fogB, 0.12f);
        drawBillboard(mv, dir, Astronomy.SUN_ANGULAR_RADIUS);
    }

    /**
     * Shared output buffer for sunDiscTint; drawSun and drawDust each overwrite it before reading
     * it.
     */
    private static final float[] SUN_TINT = new float[3];

    /**
     * Scales the atmosphere sun tint so its brightest channel becomes 1. For example, (0.8, 0.4,
     * 0.2) becomes (1, 0.5, 0.25). When every channel is below 1e-4, a fixed orange is written
     * instead of dividing by almost zero. The result goes into out, which is also returned.
     */
    public static float[] sunDiscTint(float sunY, float[] out) {
        float[] d = Atmosphere.sunTint();
        float m = Math.max(d[0], Math.max(d[1], d[2]));
        if (m < 1.0e-4f) {
            out[0] = 1f; out[1] = 0.62f; out[2] = 0.34f;
            return out;
        }
        out[0] = d[0] / m; out[1] = d[1] / m; out[2] = d[2] / m;
        return out;
    }

    private static void setBodyHaze(ShaderInstance shader, float elevationY,
                                    float fogR, float fogG, float fogB, float strength) {
        // Directions below the horizon count as elevation 0, so they get the full strength. At
        // elevation 0.16 with strength 1 the raw haze is e^−1 ≈ 0.37, which is then passed through
        // m_14036_ with bounds 0 and 0.85.
        float haze = (float) Math.exp(-Math.max(elevationY, 0f) / HAZE_SCALE) * strength;
        shader.m_173356_("HazeColor").m_5889_(fogR, fogG, fogB);
        shader.m_173356_("HazeAmount").m_5985_(Mth.m_14036_(haze, 0f, 0.85f));
    }

    private static final float[] INSCATTER = new float[3];

    /**
     * Samples the atmosphere sky colour in the body's direction into the shared INSCATTER buffer
     * and passes it to the shader.
     */
    private static void setBodyInscatter(ShaderInstance shader, Vector3f dir) {
        Atmosphere.sky(dir.x, dir.y, dir.z, INSCATTER);
        shader.m_173356_("Inscatter").m_5889_(INSCATTER[0], INSCATTER[1], INSCATTER[2]);
    }

    private static void drawPlanetAndMoon(Matrix4f mv, float night, float rain,
                                          float fogR, float fogG, float fogB) {
        Vector3f planet = Astronomy.planetDir();
        // Full night with no rain gives 1. Day with full rain gives 0.15 × 0.3 = 0.045, so the
        // bodies stay faintly visible by day.
        float visibility = (0.15f + 0.85f * night) * (1f - 0.7f * rain);
        // The horizon fade runs from y = −0.03 to y = 0.05. At y = 0.01, t = 0.5, which gives 0.5.
        float horizon = smooth(-0.03f, 0.05f, planet.y);
        float planetAlpha = visibility * horizon;
        // An occluded moon is never drawn, whatever its alpha is.
        boolean moonVisible = !Astronomy.moonOccluded();
        Vector3f moon = Astronomy.moonDir();
        float moonAlpha = visibility * smooth(-0.03f, 0.05f, moon.y);
        // Returns early when neither body would be visible, which avoids binding textures and
        // shaders for nothing.
        if (planetAlpha <= 0.003f && moonAlpha <= 0.003f) return;

        // Draw order decides which body covers the other
        if (Astronomy.moonInFront()) {
            if (planetAlpha > 0.003f) drawPlanet(mv, planetAlpha, fogR, fogG, fogB);
            if (moonVisible && moonAlpha > 0.003f) drawMoon(mv, moonAlpha, fogR, fogG, fogB);
        } else {
            if (moonVisible && moonAlpha > 0.003f) drawMoon(mv, moonAlpha, fogR, fogG, fogB);
            if (planetAlpha > 0.003f) drawPlanet(mv, planetAlpha, fogR, fogG, fogB);
        }
    }

    /**
     * Configures the shared body shader for a textured, lit, slowly spinning planet with a thin
     * atmosphere rim, then draws its billboard. The texture and all uniforms must be set before
     * drawBillboard issues the draw.
     */
    private static void drawPlanet(Matrix4f mv, float alpha, float fogR, float fogG, float fogB) {
        ShaderInstance shader = SkyShaders.body();
        bindBodyTexture(PLANET_TEX);
        shader.m_173356_("UseTexture").m_5985_(1f);
        // Slow spin. For example, a world time of 100000 gives 100000 × 0.00004 = 4 radians before
        // the wrap to 2π.
        shader.m_173356_("BodySpin").m_5985_(spin(0.00004));
        shader.m_173356_("BodyColor").m_5889_(1f, 0.95f, 0.9f);
        shader.m_173356_("BodyColor2").m_5889_(0.38f, 0.33f, 0.3f);
        shader.m_173356_("Emissive").m_5985_(0f);
        shader.m_173356_("BodyAlpha").m_5985_(alpha);
        shader.m_173356_("Detail").m_5985_(1f);
        shader.m_173356_("BodySeed").m_5985_(3.7f);
        shader.m_173356_("Terminator").m_5985_(0.07f);
        shader.m_173356_("EdgeSoftness").m_5985_(0.02f);
        shader.m_173356_("AtmoColor").m_5889_(0.62f, 0.55f, 0.42f);
        shader.m_173356_("AtmoAmount").m_5985_(0.15f);
        setPhase(shader, Astronomy.planetDir(), Astronomy.planetSunTangent(),
                Astronomy.planetPhaseAngle());
        setBodyHaze(shader, Astronomy.planetDir().y, fogR, fogG, fogB, 1f);
        setBodyInscatter(shader, Astronomy.planetDir());
        drawBillboard(mv, Astronomy.planetDir(), Astronomy.planetAngularRadius());
    }

    private static void drawMoon(Matrix4f mv, float alpha, float fogR, float fogG, float fogB) {
        ShaderInstance shader = SkyShaders.body();
        bindBodyTexture(MOON_TEX);
        shader.m_173356_("UseTexture").m_5985_(1f);
        // The moon spins about twice as fast as the planet, with a fixed offset of 1.3 radians so
        // the two surfaces do not line up.
        shader.m_173356_("BodySpin").m_5985_(spin(0.00009) + 1.3f);
        shader.m_173356_("BodyColor").m_5889_(0.98f, 0.96f, 0.94f);
        shader.m_173356_("BodyColor2").m_5889_(0.34f, 0.32f, 0.31f);
        shader.m_173356_("Emissive").m_5985_(0f);
        shader.m_173356_("BodyAlpha").m_5985_(alpha);
        shader.m_173356_("Detail").m_5985_(1f);
        shader.m_173356_("BodySeed").m_5985_(11.3f);
        shader.m_173356_("Terminator").m_5985_(0.05f);
        shader.m_173356_("EdgeSoftness").m_5985_(0.05f);
        shader.m_173356_("AtmoAmount").m_5985_(0f);
        setPhase(shader, Astronomy.moonDir(), Astronomy.moonSunTangent(),
                Astronomy.moonPhaseAngle());
        setBodyHaze(shader, Astronomy.moonDir().y, fogR, fogG, fogB, 1f);
        setBodyInscatter(shader, Astronomy.moonDir());
        drawBillboard(mv, Astronomy.moonDir(), Astronomy.moonAngularRadius());
    }

    /**
     * Builds the same right and up basis that drawBillboard uses, then expresses the light in that
     * frame. The sun tangent is projected on right and up and scaled by sin of the phase angle,
     * and z is −cos. A phase of 0 therefore gives (0, 0, −1). The (1, 0, 0) fallback stops
     * normalize from dividing a near-zero vector.
     */
    private static void setPhase(ShaderInstance shader, Vector3f dir, Vector3f tangent, float phaseAngle) {
        Astronomy.basisRight(dir, BODY_RIGHT);
        BODY_UP.set(dir).cross(BODY_RIGHT).normalize();
        float sinA = Mth.m_14031_(phaseAngle);
        float cosA = Mth.m_14089_(phaseAngle);
        LIGHT_DIR.set(
                sinA * tangent.dot(BODY_RIGHT),
                sinA * tangent.dot(BODY_UP),
                -cosA);
        if (LIGHT_DIR.lengthSquared() < 1.0e-6f) LIGHT_DIR.set(1f, 0f, 0f);
        LIGHT_DIR.normalize();
        shader.m_173356_("LightDir").m_5889_(LIGHT_DIR.x, LIGHT_DIR.y, LIGHT_DIR.z);
    }

    /**
     * Textures whose mipmaps and filtering have already been set up; release clears it, so
     * textures loaded again get set up again.
     */
    private static final Set<ResourceLocation> MIPPED = new HashSet<>();

    private static double spinTime;

    /**
     * setShaderTexture alone does not change the GL binding, so the texture is bound directly
     * before glGenerateMipmap and _texParameter, which act on the currently bound 2D texture.
     * Set.add returns true only the first time a location is seen.
     */
    private static void bindBodyTexture(ResourceLocation tex) {
        RenderSystem.setShaderTexture(0, tex);
        // Mipmaps and filtering are set up once per texture
        if (MIPPED.add(tex)) {
            AbstractTexture t = Minecraft.m_91087_().m_91097_().m_118506_(tex);
            GlStateManager._bindTexture(t.m_117963_());
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        }
    }

    /**
     * Turns the frame's spinTime into an angle in [0, 2π) for non-negative times, so the float
     * uniform never grows without limit.
     */
    private static float spin(double perTick) {
        return (float) ((spinTime * perTick) % (Math.PI * 2.0));
    }

    /**
     * Draws a square on the plane tangent to the unit sphere at dir. Its half-size is
     * tan(angularRadius), which makes the body cover that angular radius seen from the centre. The
     * cap of 1.2 keeps tan finite, at about 2.57. For example, a radius of 0.05 gives about 0.05,
     * which is 5 units after the ×100 pose scale.
     */
    private static void drawBillboard(Matrix4f mv, Vector3f dir, float angularRadius) {
        Vector3f right = BODY_RIGHT, up = BODY_UP;
        Astronomy.basisRight(dir, right);
        up.set(dir).cross(right).normalize();
        float s = (float) Math.tan(Math.min(angularRadius, 1.2f));
        float rx = right.x * s, ry = right.y * s, rz = right.z * s;
        float ux = up.x * s, uy = up.y * s, uz = up.z * s;
        float cx = dir.x, cy = dir.y, cz = dir.z;

        RenderSystem.setShader(BODY_SHADER);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder bb = tesselator.m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The corners go anticlockwise from −right−up, with UVs running 0 to 1 across the quad, so
        // the texture is upright along the up vector.
        bb.m_252986_(mv, cx - rx - ux, cy - ry - uy, cz - rz - uz).m_7421_(0f, 0f).m_5752_();
        bb.m_252986_(mv, cx + rx - ux, cy + ry - uy, cz + rz - uz).m_7421_(1f, 0f).m_5752_();
        bb.m_252986_(mv, cx + rx + ux, cy + ry + uy, cz + rz + uz).m_7421_(1f, 1f).m_5752_();
        bb.m_252986_(mv, cx - rx + ux, cy - ry + uy, cz - rz + uz).m_7421_(0f, 1f).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
    }

    private static void drawDust(Matrix4f mv, Matrix4f proj, float fogR, float fogG, float fogB,
                                 double worldTime, float rain, float thunder) {
        ShaderInstance shader = SkyShaders.dust();
        Vector3f sun = Astronomy.sunDir();
        // The dust colour follows the fog but is pushed warmer, with red raised by 6% plus 0.03
        // and blue cut by 8%.
        float dr = Mth.m_14036_(fogR * 1.06f + 0.03f, 0f, 1f);
        float dg = Mth.m_14036_(fogG * 1.00f, 0f, 1f);
        float db = Mth.m_14036_(fogB * 0.92f, 0f, 1f);
        float sunHigh = Mth.m_14036_(sun.y, 0f, 1f);
        // The sun glow fades with the same kind of ramp as the sun disc but starts slightly lower.
        // At y = 0, t = 0.16/0.18 ≈ 0.89, which gives about 0.97.
        float sunUp = smooth(-0.16f, 0.02f, sun.y);
        float glow = (0.3f + 0.9f * (1f - sunHigh)) * sunUp;
        shader.m_173356_("DustColor").m_5889_(dr, dg, db);
        float[] tint = sunDiscTint(sun.y, SUN_TINT);
        float low = 1f - Mth.m_14036_(sun.y * 3.2f, 0f, 1f);
        // This is the same tint blend as the sun disc, but with a floor of 0.3 instead of 0.25,
        // and it also affects the red channel.
        float toward = 0.3f + 0.7f * low;
        shader.m_173356_("SunColor").m_5889_(
            1f - (1f - tint[0]) * toward,
            1f - (1f - tint[1]) * toward,
            1f - (1f - tint[2]) * toward);
        shader.m_173356_("SunDir").m_5889_(sun.x, sun.y, sun.z);
        float zoneDust = Mth.m_14036_(ZoneAtmosphere.dust(), 0f, 1.5f);
        // With zone dust 1, no rain and day, this is 0.62 × 0.7 = 0.434. Full night halves it, and
        // full rain raises it by a quarter.
        shader.m_173356_("DustDensity").m_5985_(KenshiSkyRenderer.DUST_DENSITY * (0.35f + 0.35f * zoneDust)
            * (1f + 0.25f * rain) * (1f - 0.5f * Astronomy.nightAmount()));
        shader.m_173356_("DustPower").m_5985_(KenshiSkyRenderer.DUST_SCALE);
        shader.m_173356_("GlowStrength").m_5985_(glow * (1f - 0.6f * rain));
        shader.m_173356_("DustTime").m_5985_(wrapTime(worldTime * 0.05));
        // Rain and thunder add storm turbulence: full rain and full thunder give 0.5 before
        // m_14036_ with bounds 0 and 0.6.
        shader.m_173356_("StormAmount").m_5985_(Mth.m_14036_(rain * 0.28f + thunder * 0.22f, 0f, 0.6f));
        VertexBuffer dome = SkyDome.get();
        dome.m_85921_();
        dome.m_253207_(mv, proj, shader);
        VertexBuffer.m_85931_();
    }

    /**
     * Frees the cached sky buffers and clears the per-texture mip records, so the next render
     * builds them again.
     */
    public static void release() {
        SkyDome.release();
        StarField.release();
        MeteorField.clear();
        RainRenderer.release();
        KenshiCloudLayer.release();
        MIPPED.clear();
    }

    // Keeps shader time values small enough for float precision
    private static float wrapTime(double scaledTime) {
        // The period is 1000 × 2π, and results lie in [0, 6283.19). For example, 7000 becomes 7000
        // − 6283.19 = 716.81.
        final double period = 6283.185307179586;
        return (float) (scaledTime - Math.floor(scaledTime / period) * period);
    }

    private static boolean isFinite(Vector3f v) {
        return Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z);
    }

    /**
     * Smoothstep: x is mapped to t between e0 and e1, then eased by t²(3 − 2t), which gives 0 at
     * e0, 1 at e1 and 0.5 at the midpoint.
     */
    private static float smooth(float e0, float e1, float x) {
        float t = Mth.m_14036_((x - e0) / (e1 - e0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
