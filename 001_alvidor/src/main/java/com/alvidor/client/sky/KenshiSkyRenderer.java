/*
 * Draws a custom sky each frame as a stack of layers: a gradient dome, rotating nebulae and stars,
 * a sun disk, a textured planet and moon, a dust haze and meteors. The GL state is restored
 * afterwards. render is the entry point. It declines, returning false so vanilla draws the sky,
 * when the sky shaders are not ready or a shader pack is active, and otherwise times the frame.
 * draw refreshes Astronomy once per frame, and every layer then reads the sun, planet and moon
 * directions from it. The static matrices and vectors are scratch state shared by all calls, so
 * sky renders must not overlap.
 */
package com.alvidor.client.sky;

import com.alvidor.AlviDor;
import com.alvidor.client.diag.FrameProfiler;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Координатор небосвода Кеншо. Опирается на ванильный день/ночь: цвет зенита,
 * цвет тумана и закат берутся у ванили, а ночь, звёзды, туманности, планета,
 * луна, пыль и метеоры рисуются собственными шейдерами.
 *
 * <p>Система координат неба — как у ванили: звёздный слой поворачивается
 * вокруг оси Z на {@code timeOfDay * 2π}.
 */
@OnlyIn(Dist.CLIENT)
public final class KenshiSkyRenderer {

    /**
     * Base dust density before weather and night adjust it in drawDust: rain raises it by up to
     * 25% and night lowers it by up to half.
     */
    private static final float DUST_DENSITY = 0.62f;
    /**
     * Passed unchanged as the DustPower uniform.
     */
    private static final float DUST_SCALE   = 0.055f;
    /**
     * Height scale of the body haze falloff: at elevation y = 0.16 the haze is exp(-1), about 0.37
     * of its strength.
     */
    private static final float HAZE_SCALE   = 0.16f;

    /**
     * Holds only static members and is never instantiated.
     */
    private KenshiSkyRenderer() {}

    /**
     * Bound to texture slot 0 by drawPlanet just before its billboard is drawn.
     */
    private static final ResourceLocation PLANET_TEX =
            new ResourceLocation("alvidor", "textures/environment/kenshi_planet.png");
    /**
     * Bound to texture slot 0 by drawMoon, replacing whatever the planet bound.
     */
    private static final ResourceLocation MOON_TEX =
            new ResourceLocation("alvidor", "textures/environment/kenshi_planet2.png");

    /** Единичный вектор направления по азимуту и высоте в градусах. */
    private static float[] nebulaDir(float azimuthDeg, float elevationDeg) {
        // 0.017453292 is π/180, so degrees become radians; for example, 90 degrees becomes about
        // 1.5708.
        float az = azimuthDeg * 0.017453292f;
        float el = elevationDeg * 0.017453292f;
        float ce = Mth.m_14089_(el);
        // y depends only on elevation, and the horizontal pair is scaled by the elevation cosine,
        // so the result has unit length; elevation 90 gives (0, 1, 0) for any azimuth.
        return new float[] { ce * Mth.m_14031_(az), Mth.m_14031_(el), ce * Mth.m_14089_(az) };
    }

    /** Направления трёх цветных пятен туманности. */
    private static final float[][] NEBULA_PATCH_DIR = {
            nebulaDir(100, 55),
            nebulaDir(260, 35),
            nebulaDir(10, 65),
    };

    /** Поставщик шейдера небесных тел для билбордов. */
    private static final Supplier<ShaderInstance> BODY_SHADER = SkyShaders::body;

    /**
     * Scratch matrix rebuilt each frame as the base matrix rotated by the time of day; used only
     * for nebulae and stars.
     */
    private static final Matrix4f STAR_MATRIX = new Matrix4f();
    /**
     * Scratch copy of the pose matrix scaled by SKY_RADIUS, reused each frame instead of
     * allocating.
     */
    private static final Matrix4f BASE_MATRIX = new Matrix4f();

    /**
     * A billboard centred on a unit direction therefore ends up 100 units from the camera after
     * the base scale.
     */
    private static final float SKY_RADIUS = 100f;

    /**
     * Scratch basis shared by setPhase and drawBillboard; each of them recomputes it from the body
     * direction before use, so no value carries over between calls.
     */
    private static final Vector3f BODY_RIGHT = new Vector3f();
    private static final Vector3f BODY_UP    = new Vector3f();
    /**
     * Written only by setPhase and sent as the LightDir uniform.
     */
    private static final Vector3f LIGHT_DIR  = new Vector3f();

    /**
     * Returns true whenever this class handled the frame, including frames where drawing failed
     * and was skipped; false hands the sky to vanilla.
     */
    public static boolean render(ClientLevel level, float partialTick, PoseStack poseStack,
                                 Camera camera, Matrix4f projection) {
        // Shaders not loaded yet: fall back to the vanilla sky.
        if (!SkyShaders.ready()) return false;
        // При активном шейдерпаке небо остаётся ванильным.
        if (ShaderPackCompat.shaderPackActive()) return false;

        final String SLOT = "небо";
        // Timing starts only after both early exits, so declined frames are not profiled; the
        // finally block records the slot even if draw throws something it does not catch.
        long t = FrameProfiler.begin();
        try {
            return draw(level, partialTick, poseStack, camera, projection);
        } finally {
            FrameProfiler.end(SLOT, t);
        }
    }

    /**
     * Собственно отрисовка всех слоёв неба.
     *
     * @return {@code true}, если кадр неба обработан здесь; {@code false} —
     *         рисовать ванильное небо.
     */
    private static boolean draw(ClientLevel level, float partialTick,
                                 PoseStack poseStack, Camera camera,
                                 Matrix4f projection) {
        float timeOfDay = level.m_46942_(partialTick);
        // partialTick is added so the shader animations advance smoothly between ticks instead of
        // stepping once per tick.
        double worldTime = level.m_46467_() + partialTick;
        // Must run before any direction, night amount or occlusion query below, because every
        // layer reads the values computed here.
        Astronomy.update(timeOfDay, worldTime);

        // Нечисловое направление испортило бы весь кадр — отдаём его ванили.
        if (!isFinite(Astronomy.sunDir()) || !isFinite(Astronomy.planetDir())
                || !isFinite(Astronomy.moonDir())) {
            AlviDor.LOGGER.error("[AlviDor] Небо: нечисловое направление (солнце/планета/луна), кадр отдан ванили. время={}", worldTime);
            // This return comes before any GL state changes, so nothing has to be restored.
            return false;
        }
        float night = Astronomy.nightAmount();
        float rain  = level.m_46722_(partialTick);      // 0..1 — сила дождя
        // thunder only feeds the dust StormAmount uniform.
        float thunder = level.m_46661_(partialTick);

        // Copies the current pose matrix and scales it, so geometry built at unit size lands at
        // SKY_RADIUS.
        BASE_MATRIX.set(poseStack.m_85850_().m_252922_()).scale(SKY_RADIUS);
        Matrix4f base = BASE_MATRIX;

        // Цвета зенита, тумана и заката берутся у ванили.
        Vec3 skyColor = level.m_171660_(camera.m_90583_(), partialTick);
        // Read from RenderSystem at this point in the frame; it colours the horizon, the ground,
        // the body haze and the dust.
        float[] fog = RenderSystem.getShaderFogColor();
        float fr = fog[0], fg = fog[1], fb = fog[2];
        // May be null. The defaults below then keep alpha at 0, so the sunset term contributes
        // nothing.
        float[] sunset = level.m_104583_().m_7518_(timeOfDay, partialTick);
        float sr = 0.9f, sg = 0.45f, sb = 0.2f, sa = 0f;
        if (sunset != null) {
            sr = sunset[0]; sg = sunset[1]; sb = sunset[2];
            // Full rain halves the sunset strength: alpha 0.8 with rain 1 gives 0.4.
            sa = sunset[3] * (1f - 0.5f * rain);
        }

        // Layers neither write nor test depth, so each one simply paints over the previous in call
        // order.
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        // Купол рисуется изнутри, поэтому отсечение граней отключено.
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        // Clears any leftover tint before the layers set their own colours through uniforms.
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        try {
            // The dome goes first because later layers blend over it; dust and meteors come last
            // so they sit on top.
            drawBase(base, projection, skyColor, fr, fg, fb, sr, sg, sb, sa, night);

            // Звёзды и туманности вращаются вместе с ванильным небом.
            STAR_MATRIX.set(base).rotateZ(timeOfDay * ((float) Math.PI * 2f));

            // At night of 0.01 or below, nebulae and stars are skipped entirely.
            if (night > 0.01f) {
                // Nebulae are drawn before stars so the stars sit on top of them.
                drawNebulae(STAR_MATRIX, projection, worldTime, night, rain);
                drawStars(STAR_MATRIX, projection, worldTime, night, rain);
            }

            // Draws nothing unless the sun is above the visibility threshold checked inside
            // drawSun.
            drawSun(base, rain, fr, fg, fb);

            drawPlanetAndMoon(base, night, rain, fr, fg, fb);

            drawDust(base, projection, fr, fg, fb, worldTime, rain, thunder);

            if (night > 0.01f) {
                MeteorField.render(base, projection, worldTime, night);
            }
        } catch (RuntimeException e) {
            // Кадр пропускается; состояние GL восстанавливается в finally.
            AlviDor.LOGGER.error("[AlviDor] Небо: исключение в отрисовке, кадр пропущен", e);
            // Returning true keeps vanilla from drawing over a partly drawn sky; the frame is
            // simply lost.
            return true;
        } finally {
            // Runs on every exit path, including exceptions. It leaves culling, depth test and
            // depth writes enabled regardless of what they were before this method ran.
            com.mojang.blaze3d.systems.RenderSystem.enableCull();
            com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
            com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
        return true;
    }

    // Базовый купол: градиент зенит — горизонт — земля, закат и ночная подсветка.

    private static void drawBase(Matrix4f mv, Matrix4f proj, Vec3 sky,
                                 float fr, float fg, float fb,
                                 float sr, float sg, float sb, float sa,
                                 float night) {
        // Fills every base-shader uniform, then draws the shared dome mesh with it.
        ShaderInstance s = SkyShaders.base();
        Vector3f sun = Astronomy.sunDir();
        s.m_173356_("ZenithColor").m_5889_((float) sky.f_82479_, (float) sky.f_82480_, (float) sky.f_82481_);
        s.m_173356_("HorizonColor").m_5889_(fr, fg, fb);
        // The ground is the fog colour darkened to 45%; for example, fog red 0.8 gives 0.36.
        s.m_173356_("GroundColor").m_5889_(fr * 0.45f, fg * 0.45f, fb * 0.45f);
        s.m_173356_("HorizonPower").m_5985_(0.13f);

        s.m_173356_("SunDir").m_5889_(sun.x, sun.y, sun.z);
        s.m_173356_("SunsetColor").m_5889_(sr, sg, sb);
        s.m_173356_("SunsetAmount").m_5985_(sa);
        // A bluish lift that scales linearly with night and peaks at (0.042, 0.058, 0.135) at full
        // night.
        s.m_173356_("NightLift").m_5889_(0.042f * night, 0.058f * night, 0.135f * night);
        s.m_173356_("NightHorizonGlow").m_5889_(0.075f * night, 0.045f * night, 0.018f * night);
        s.m_173356_("NightAmount").m_5985_(night);

        VertexBuffer dome = SkyDome.get();
        // Bind, draw with the given matrices and shader, then unbind. The nebula, star and dust
        // layers repeat the same sequence.
        dome.m_85921_();
        dome.m_253207_(mv, proj, s);
        VertexBuffer.m_85931_();
    }

    // Туманности вдоль полосы Млечного Пути и три цветных пятна.

    private static void drawNebulae(Matrix4f mv, Matrix4f proj, double worldTime,
                                    float night, float rain) {
        ShaderInstance s = SkyShaders.nebula();
        // The band normal is passed unrotated because the star matrix supplies the sky rotation.
        Vector3f band = StarField.BAND_NORMAL;
        // Time is slowed to 0.05 and wrapped so the float uniform keeps its precision over long
        // worlds.
        s.m_173356_("NebulaTime").m_5985_(wrapTime(worldTime * 0.05));
        // Rain dims the nebulae by up to 85%: night 1 with rain 1 gives 0.15.
        s.m_173356_("NightAmount").m_5985_(night * (1f - 0.85f * rain));
        s.m_173356_("ColorDeep").m_5889_(0.16f, 0.13f, 0.34f);
        s.m_173356_("ColorGlow").m_5889_(0.46f, 0.24f, 0.42f);
        s.m_173356_("ColorCore").m_5889_(0.78f, 0.66f, 0.52f);
        s.m_173356_("BandNormal").m_5889_(band.x, band.y, band.z);
        s.m_173356_("NebulaGain").m_5985_(2.2f);
        // Patch directions are in the rotated star space, so the patches turn with the stars.
        s.m_173356_("Patch1Dir").m_5889_(NEBULA_PATCH_DIR[0][0], NEBULA_PATCH_DIR[0][1], NEBULA_PATCH_DIR[0][2]);
        s.m_173356_("Patch1Color").m_5889_(0.58f, 0.32f, 0.86f);
        s.m_173356_("Patch2Dir").m_5889_(NEBULA_PATCH_DIR[1][0], NEBULA_PATCH_DIR[1][1], NEBULA_PATCH_DIR[1][2]);
        s.m_173356_("Patch2Color").m_5889_(0.2f, 0.62f, 0.72f);
        s.m_173356_("Patch3Dir").m_5889_(NEBULA_PATCH_DIR[2][0], NEBULA_PATCH_DIR[2][1], NEBULA_PATCH_DIR[2][2]);
        s.m_173356_("Patch3Color").m_5889_(0.84f, 0.36f, 0.48f);

        VertexBuffer dome = SkyDome.get();
        dome.m_85921_();
        dome.m_253207_(mv, proj, s);
        VertexBuffer.m_85931_();
    }

    // Звёздное поле.

    private static void drawStars(Matrix4f mv, Matrix4f proj, double worldTime,
                                  float night, float rain) {
        ShaderInstance s = SkyShaders.stars();
        // Rain hides the stars by up to 90%, slightly more than the nebulae.
        s.m_173356_("NightAmount").m_5985_(night * (1f - 0.9f * rain));
        // Star time runs at 0.12 of world time, faster than the 0.05 used for nebulae and dust.
        s.m_173356_("StarTime").m_5985_(wrapTime(worldTime * 0.12));
        s.m_173356_("StarGain").m_5985_(3.4f);

        VertexBuffer stars = StarField.get();
        stars.m_85921_();
        stars.m_253207_(mv, proj, s);
        VertexBuffer.m_85931_();
    }

    /** Солнечный диск: у горизонта краснеет и размывается, в дождь тускнеет. */
    private static void drawSun(Matrix4f mv, float rain, float fr, float fg, float fb) {
        Vector3f dir = Astronomy.sunDir();
        // Visible is 0 below y = -0.14 and 1 above 0.02; for example, y = -0.06 gives t = 0.5 and
        // visible = 0.5.
        float visible = smooth(-0.14f, 0.02f, dir.y);
        if (visible <= 0.002f) return;

        ShaderInstance s = SkyShaders.body();
        // low is 1 at or below the horizon and 0 from y = 0.3125 upward (3.2 × 0.3125 = 1); it
        // reddens the colour and softens the edge.
        float low = 1f - Mth.m_14036_(dir.y * 3.2f, 0f, 1f);
        // As low rises from 0 to 1, green falls from 0.96 to 0.62 and blue from 0.88 to 0.34,
        // turning the disk orange.
        float g = Mth.m_14179_(low, 0.96f, 0.62f);
        float b = Mth.m_14179_(low, 0.88f, 0.34f);
        // The sun is untextured and emissive; detail, seed and atmosphere are zeroed because the
        // planet and moon set those uniforms on the same shader.
        s.m_173356_("UseTexture").m_5985_(0f);
        s.m_173356_("BodyColor").m_5889_(1f, g, b);
        s.m_173356_("BodyColor2").m_5889_(1f, g, b);
        s.m_173356_("Emissive").m_5985_(1f);
        // Rain cuts the sun's alpha by up to 55%.
        s.m_173356_("BodyAlpha").m_5985_(visible * (1f - 0.55f * rain));
        s.m_173356_("Detail").m_5985_(0f);
        s.m_173356_("BodySeed").m_5985_(0f);

        s.m_173356_("Terminator").m_5985_(0.1f);
        // The edge softens from 0.1 high in the sky to 0.32 at the horizon.
        s.m_173356_("EdgeSoftness").m_5985_(0.1f + 0.22f * low);
        s.m_173356_("AtmoAmount").m_5985_(0f);
        // Sun haze uses strength 0.4, while the planet and moon use 1.
        setBodyHaze(s, dir.y, fr, fg, fb, 0.4f);
        // Fixed angular radius, giving a half-size of tan(0.098), about 0.098 on the unit sphere.
        drawBillboard(mv, dir, 0.098f);
    }

    /**
     * Дымка на телах у горизонта: экспоненциальный спад {@code exp(-y/scale)}
     * по высоте, ограниченный сверху 0.85.
     */
    private static void setBodyHaze(ShaderInstance s, float elevationY,
                                    float fr, float fg, float fb, float strength) {
        // Negative elevations count as zero, so haze is strongest at and below the horizon; y =
        // 0.16 with strength 1 gives about 0.37.
        float haze = (float) Math.exp(-Math.max(elevationY, 0f) / HAZE_SCALE) * strength;
        s.m_173356_("HazeColor").m_5889_(fr, fg, fb);
        // Capped at 0.85 so a low body is never fully washed out.
        s.m_173356_("HazeAmount").m_5985_(Mth.m_14036_(haze, 0f, 0.85f));
    }

    /**
     * Планета и луна. Порядок отрисовки зависит от того, какое тело ближе:
     * ближнее рисуется последним. Закрытая луна не рисуется.
     */
    private static void drawPlanetAndMoon(Matrix4f mv, float night, float rain,
                                          float fr, float fg, float fb) {

        Vector3f planet = Astronomy.planetDir();
        // Ranges from 0.15 by day to 1 at full night and is cut by up to 70% in rain; for example,
        // night 0.5 with no rain gives 0.575.
        float visible = (0.15f + 0.85f * night) * (1f - 0.7f * rain);
        // Fades the body in between y = -0.03 and 0.05.
        float planetHorizon = smooth(-0.03f, 0.05f, planet.y);
        float planetAlpha = visible * planetHorizon;

        // moonAlpha is computed even for an occluded moon, so an occluded moon above the horizon
        // still passes the early-return test below.
        boolean moonShown = !Astronomy.moonOccluded();
        Vector3f moon = Astronomy.moonDir();
        float moonAlpha = visible * smooth(-0.03f, 0.05f, moon.y);

        if (planetAlpha <= 0.003f && moonAlpha <= 0.003f) return;

        // The body drawn second covers the first, so when the moon is in front the planet goes
        // first, and otherwise the order is reversed.
        if (Astronomy.moonInFront()) {
            if (planetAlpha > 0.003f) drawPlanet(mv, planetAlpha, fr, fg, fb);
            if (moonShown && moonAlpha > 0.003f) drawMoon(mv, moonAlpha, fr, fg, fb);
        } else {
            if (moonShown && moonAlpha > 0.003f) drawMoon(mv, moonAlpha, fr, fg, fb);
            if (planetAlpha > 0.003f) drawPlanet(mv, planetAlpha, fr, fg, fb);
        }
    }

    private static void drawPlanet(Matrix4f mv, float alpha, float fr, float fg, float fb) {
        ShaderInstance s = SkyShaders.body();
        // Must be bound before drawBillboard, because the draw happens immediately there.
        RenderSystem.setShaderTexture(0, PLANET_TEX);
        s.m_173356_("UseTexture").m_5985_(1f);
        s.m_173356_("BodyColor").m_5889_(1.05f, 1.0f, 0.94f);
        s.m_173356_("BodyColor2").m_5889_(0.38f, 0.33f, 0.3f);
        s.m_173356_("Emissive").m_5985_(0f);
        s.m_173356_("BodyAlpha").m_5985_(alpha);
        s.m_173356_("Detail").m_5985_(1f);
        s.m_173356_("BodySeed").m_5985_(3.7f);
        s.m_173356_("Terminator").m_5985_(0.07f);
        s.m_173356_("EdgeSoftness").m_5985_(0.02f);
        s.m_173356_("AtmoColor").m_5889_(0.62f, 0.55f, 0.42f);
        s.m_173356_("AtmoAmount").m_5985_(0.5f);
        // Phase comes from the planet's own sun tangent and phase angle.
        setPhase(s, Astronomy.planetDir(), Astronomy.planetSunTangent(),
                Astronomy.planetPhaseAngle());
        setBodyHaze(s, Astronomy.planetDir().y, fr, fg, fb, 1f);
        // The billboard size follows the planet's angular radius, clamped inside drawBillboard.
        drawBillboard(mv, Astronomy.planetDir(), Astronomy.planetAngularRadius());
    }

    private static void drawMoon(Matrix4f mv, float alpha, float fr, float fg, float fb) {
        ShaderInstance s = SkyShaders.body();
        RenderSystem.setShaderTexture(0, MOON_TEX);
        s.m_173356_("UseTexture").m_5985_(1f);
        s.m_173356_("BodyColor").m_5889_(1.1f, 1.08f, 1.05f);
        s.m_173356_("BodyColor2").m_5889_(0.34f, 0.32f, 0.31f);
        s.m_173356_("Emissive").m_5985_(0f);
        s.m_173356_("BodyAlpha").m_5985_(alpha);
        s.m_173356_("Detail").m_5985_(1f);
        s.m_173356_("BodySeed").m_5985_(11.3f);
        s.m_173356_("Terminator").m_5985_(0.05f);
        s.m_173356_("EdgeSoftness").m_5985_(0.05f);
        s.m_173356_("AtmoAmount").m_5985_(0f);
        setPhase(s, Astronomy.moonDir(), Astronomy.moonSunTangent(), Astronomy.moonPhaseAngle());
        setBodyHaze(s, Astronomy.moonDir().y, fr, fg, fb, 1f);
        drawBillboard(mv, Astronomy.moonDir(), Astronomy.moonAngularRadius());
    }

    /**
     * Направление света на диске в базисе RIGHT/UP билборда по касательной к
     * солнцу и фазовому углу. При вырожденном результате берётся (1,0,0).
     */
    private static void setPhase(ShaderInstance s, Vector3f dir, Vector3f tangent, float phaseAngle) {
        // Builds the same RIGHT/UP basis as drawBillboard, so the light vector lines up with the
        // quad's texture axes.
        Astronomy.basisRight(dir, BODY_RIGHT);
        BODY_UP.set(dir).cross(BODY_RIGHT).normalize();
        float sinA = Mth.m_14031_(phaseAngle);
        float cosA = Mth.m_14089_(phaseAngle);
        // The sun tangent is projected on the basis and scaled by sinA, while -cosA goes on z;
        // phase 0 gives (0, 0, -1).
        LIGHT_DIR.set(sinA * tangent.dot(BODY_RIGHT), sinA * tangent.dot(BODY_UP), -cosA);
        // A near-zero vector, such as a phase near π/2 with a tangent along dir, would not
        // normalize, so it falls back to (1, 0, 0).
        if (LIGHT_DIR.lengthSquared() < 1e-6f) LIGHT_DIR.set(1f, 0f, 0f);
        LIGHT_DIR.normalize();
        s.m_173356_("LightDir").m_5889_(LIGHT_DIR.x, LIGHT_DIR.y, LIGHT_DIR.z);
    }

    /** Квадрат, обращённый к центру купола, с полуразмером tan(угловой радиус). */
    private static void drawBillboard(Matrix4f mv, Vector3f dir, float angularRadius) {
        Astronomy.basisRight(dir, BODY_RIGHT);
        BODY_UP.set(dir).cross(BODY_RIGHT).normalize();
        // Clamped to 1.2 rad so tan stays finite, since it grows without bound near π/2; 0.098
        // gives a half-size of about 0.0983.
        float s = (float) Math.tan(Math.min(angularRadius, 1.2f));
        float rx = BODY_RIGHT.x * s, ry = BODY_RIGHT.y * s, rz = BODY_RIGHT.z * s;
        float ux = BODY_UP.x * s, uy = BODY_UP.y * s, uz = BODY_UP.z * s;
        // Центр квадрата — точка на единичной сфере в направлении тела.
        float cx = dir.x, cy = dir.y, cz = dir.z;

        // Sets the body shader whose uniforms were filled just before this call.
        RenderSystem.setShader(BODY_SHADER);
        Tesselator t = Tesselator.m_85913_();
        BufferBuilder bb = t.m_85915_();
        // Each vertex carries a position and a UV, four vertices per quad.
        bb.m_166779_(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.f_85817_);
        // Corners go bottom-left, bottom-right, top-right, top-left in the RIGHT/UP basis, with
        // UVs from 0 to 1 matching.
        bb.m_252986_(mv, cx - rx - ux, cy - ry - uy, cz - rz - uz).m_7421_(0f, 0f).m_5752_();
        bb.m_252986_(mv, cx + rx - ux, cy + ry - uy, cz + rz - uz).m_7421_(1f, 0f).m_5752_();
        bb.m_252986_(mv, cx + rx + ux, cy + ry + uy, cz + rz + uz).m_7421_(1f, 1f).m_5752_();
        bb.m_252986_(mv, cx - rx + ux, cy - ry + uy, cz - rz + uz).m_7421_(0f, 1f).m_5752_();
        // Finishes the buffer and draws it immediately with the current shader and texture.
        BufferUploader.m_231202_(bb.m_231175_());
    }

    // Пылевая дымка с подсветкой от низкого солнца; гуще в дождь и грозу.
    private static void drawDust(Matrix4f mv, Matrix4f proj, float fr, float fg, float fb,
                                 double worldTime, float rain, float thunder) {
        ShaderInstance s = SkyShaders.dust();
        Vector3f sun = Astronomy.sunDir();
        // Dust is the fog colour shifted warm: red up 6% plus 0.03, blue down 8%, each clamped to
        // 0..1.
        float dr = Mth.m_14036_(fr * 1.06f + 0.03f, 0f, 1f);
        float dg = Mth.m_14036_(fg * 1.00f, 0f, 1f);
        float db = Mth.m_14036_(fb * 0.92f, 0f, 1f);
        float sunHigh = Mth.m_14036_(sun.y, 0f, 1f);
        float sunUp = smooth(-0.16f, 0.02f, sun.y);
        // The glow is strongest with the sun low but up: sun.y 0.5 gives 0.3 + 0.45 = 0.75, and
        // sun.y 0.02 gives about 1.18.
        float glow = (0.3f + 0.9f * (1f - sunHigh)) * sunUp;
        s.m_173356_("DustColor").m_5889_(dr, dg, db);
        s.m_173356_("SunColor").m_5889_(1.0f, 0.80f, 0.52f);
        s.m_173356_("SunDir").m_5889_(sun.x, sun.y, sun.z);
        // For example, night 1 with rain 1 gives 0.62 × 1.25 × 0.5 = 0.3875.
        s.m_173356_("DustDensity").m_5985_(DUST_DENSITY * (1f + 0.25f * rain)
                * (1f - 0.5f * Astronomy.nightAmount()));
        s.m_173356_("DustPower").m_5985_(DUST_SCALE);
        s.m_173356_("GlowStrength").m_5985_(glow * (1f - 0.6f * rain));
        s.m_173356_("DustTime").m_5985_(wrapTime(worldTime * 0.05));
        // With rain and thunder each in 0..1 the sum peaks at 0.5, below the 0.6 cap.
        s.m_173356_("StormAmount").m_5985_(Mth.m_14036_(rain * 0.28f + thunder * 0.22f, 0f, 0.6f));

        VertexBuffer dome = SkyDome.get();
        dome.m_85921_();
        dome.m_253207_(mv, proj, s);
        VertexBuffer.m_85931_();
    }

    /** Освобождает GL-ресурсы неба и очищает метеоры. */
    public static void release() {
        SkyDome.release();
        StarField.release();
        MeteorField.clear();
    }

    // Вспомогательное

    /**
     * Сворачивает время в диапазон [0, 2π), чтобы uniform типа {@code float}
     * не терял точность при большом {@code worldTime}.
     */
    private static float wrapTime(double scaledTime) {
        double two_pi = Math.PI * 2.0;
        // Subtracts whole multiples of 2π, and floor keeps negative input in range too; for
        // example, -1 becomes about 5.283.
        return (float) (scaledTime - Math.floor(scaledTime / two_pi) * two_pi);
    }

    private static boolean isFinite(Vector3f v) {
        // False if any component is NaN or infinite.
        return Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z);
    }

    /** Плавная ступень (smoothstep) между e0 и e1. */
    private static float smooth(float e0, float e1, float x) {
        // The edges must differ. x below e0 gives 0 and x above e1 gives 1.
        float t = Mth.m_14036_((x - e0) / (e1 - e0), 0f, 1f);
        // 3t² − 2t³ has zero slope at both ends; for example, t = 0.25 gives 0.15625.
        return t * t * (3f - 2f * t);
    }
}
