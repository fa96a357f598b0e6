package com.alvidor.client.sky;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Custom sky drawn for dimensions with the NORMAL sky type: a milky haze ring
 * around the horizon, two textured planets (planet + orbiting moon), and at
 * night colored nebulae, dark gas patches, a star field with a Milky-Way-like
 * band, and occasional meteors.
 */
public final class KenshiSky {

    private KenshiSky() {}

    // Planet and moon textures.
    private static final ResourceLocation PLANET =
            new ResourceLocation("alvidor", "textures/environment/kenshi_planet.png");
    private static final ResourceLocation PLANET2 =
            new ResourceLocation("alvidor", "textures/environment/kenshi_planet2.png");
    // Nebula texture, also reused (tinted black) for the dark patches.
    private static final ResourceLocation NEBULA =
            new ResourceLocation("alvidor", "textures/environment/nebula.png");

    /// Colorful nebulae: {azimuthDeg, elevationDeg, size, r, g, b}
    private static final float NEBULA_R = 120f;
    private static final float[][] NEBULAE = {
            {120f,  52f, 62f, 0.55f, 0.34f, 0.85f}, // deep blue-violet
            {250f,  38f, 52f, 0.24f, 0.62f, 0.72f}, // teal
            { 20f,  68f, 74f, 0.82f, 0.40f, 0.52f}, // rose
            {305f,  58f, 46f, 0.72f, 0.58f, 0.30f}, // amber
    };

    /// Static dark gas patches, drawn black with alpha blending at night.
    private static final float DARK_R = 124f;
    private static final int DARK_COUNT = 14;
    /// {azimuthDeg, elevationDeg, size, alpha}

    private static final float[][] DARK_PATCHES = new float[DARK_COUNT][4];
    static {
        // The fixed seed keeps the layout the same every run: azimuth 0 to 360, elevation -8 to 77
        // degrees, size 30 to 75, alpha 0.30 to 0.60.
        java.util.Random darkRng = new java.util.Random(75047344229455L);
        for (int i = 0; i < DARK_COUNT; i++) {
            DARK_PATCHES[i] = new float[] {
                    darkRng.nextFloat() * 360f,
                    -8f + darkRng.nextFloat() * 85f,
                    30f + darkRng.nextFloat() * 45f,
                    0.30f + darkRng.nextFloat() * 0.30f};
        }
    }
    private static final int METEOR_MAX = 3; ///concurrent shooting stars (fixed slots)

    /**
     * Slots are allocated once and reused. A spawn only overwrites an inactive slot.
     */
    private static final Meteor[] METEORS = new Meteor[METEOR_MAX];
    private static final java.util.Random METEOR_RNG = new java.util.Random();
    private static long nextMeteorTime = -1; ///next spawn time (game time), -1 = not scheduled yet

    static {
        for (int i = 0; i < METEOR_MAX; i++) METEORS[i] = new Meteor();
    }

    private static final float DOME_R = 130f; ///planet distance
    /**
     * Sizes are half-widths, because the quad spans ±size. The planet quad is about 61 units wide
     * at distance 130.
     */
    private static final float PLANET_SIZE = 46f / 1.5f;
    private static final float MOON_SIZE = 14f / 1.5f;
    /// Moon orbit radius around the planet; ORBIT_LIFT tilts the orbit vertically.
    private static final float MOON_ORBIT = 54f;
    private static final float ORBIT_SPEED = 0.00008f; ///rad per game tick
    private static final float ORBIT_LIFT = 0.14f;

    private static final float SKY_TILT = 0.18f; ///z component of the sun / planet direction
    /// Milky haze ring around the horizon, from -6 to +24 deg elevation; alpha
    /// is set only on the bottom edge so it fades out upward.
    private static final float HAZE_R = 100f;

    private static final int HAZE_SEG = 48;
    private static final float STAR_R = 118f;
    private static final int STAR_COUNT = 500; /// 1 quad each
    private static final float STAR_SIZE = 0.22f;
    /// Precomputed deterministic field: {dx, dy, dz, brightness} per star.
    /// ~45% cluster into a tilted band (Milky-Way streak), the rest scatter.

    private static final float[] STARS = new float[STAR_COUNT * 4];
    private static final Vector3f WORLD_UP = new Vector3f(0f, 1f, 0f);
    static {
        // The fixed seed gives the same star field every run.
        java.util.Random rng = new java.util.Random(1262833235L);
        Vector3f bandN = new Vector3f(0.35f, 0.86f, 0.37f).normalize();
        for (int i = 0; i < STAR_COUNT; i++) {
            boolean inBand = rng.nextFloat() < 0.45f;
            float dx, dy, dz, len;
            int tries = 0;
            // Cube samples are normalized onto the unit sphere. A band star must land within |dot|
            // 0.16 of the band plane, roughly 9 degrees either side.
            do {
                dx = rng.nextFloat() * 2f - 1f;
                dy = rng.nextFloat() * 2f - 1f;
                dz = rng.nextFloat() * 2f - 1f;
                len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (len < 1e-3f) { dy = 1f; len = 1f; }
                dx /= len; dy /= len; dz /= len;
                /// Retry (up to 8 times) stars below the horizon and band stars too far from the band plane.
            } while (++tries < 8 && (dy < 0.02f
                    || (inBand && Math.abs(dx * bandN.x + dy * bandN.y + dz * bandN.z) > 0.16f)));
            // Band stars are brighter, 0.55 to 1.0, against 0.35 to 0.85 for scattered ones.
            float bright = inBand ? 0.55f + rng.nextFloat() * 0.45f : 0.35f + rng.nextFloat() * 0.50f;
            STARS[i * 4] = dx;
            // After eight failed tries the last sample is kept as it is, so it may still sit below
            // the horizon. Clamping y to 0.02 lifts it but leaves the vector slightly off unit
            // length, which renderStars corrects by normalizing.
            STARS[i * 4 + 1] = Math.max(0.02f, dy);
            STARS[i * 4 + 2] = dz;
            STARS[i * 4 + 3] = bright;
        }
    }

    /// Called from the sky render pass. Marks the sky as handled so
    /// renderFromEvent doesn't draw it a second time.

    private static boolean drawnThisSky = false;

    public static void renderInSkyPass() {
        // Only a successful draw sets the flag, so a skipped sky pass still leaves the drawing to
        // renderFromEvent.
        if (core()) drawnThisSky = true;
    }

    /// Fallback: draws the sky if the sky pass didn't, then resets the per-sky flag.

    public static void renderFromEvent() {
        if (!drawnThisSky) core();
        // The flag must be cleared here every frame. If it stayed true, the next frame's fallback
        // would be skipped even when the sky pass drew nothing.
        drawnThisSky = false;
    }

    /// Returns false if nothing was drawn (no level / sky type not NORMAL).

    private static boolean core() {
        Minecraft mc = Minecraft.m_91087_();
        net.minecraft.client.multiplayer.ClientLevel level = mc.f_91073_;
        if (level == null) return false;
        // Only draw for dimensions with the NORMAL sky type.

        if (level.m_104583_().m_108883_() != net.minecraft.client.renderer.DimensionSpecialEffects.SkyType.NORMAL)
            return false;

        float partial = mc.m_91296_();
        long gameTime = level.m_46467_();
        float rain = level.m_46722_(partial);
        // The value is doubled, then clamped. A raw 0.3 gives 0.6, and anything from 0.5 up counts
        // as full night.
        float night = Mth.m_14036_(level.m_104811_(partial) * 2f, 0f, 1f); ///1 = night
        float day = 1f - night;

        Camera camera = mc.f_91063_.m_109153_();
        // A fresh stack holds only the camera rotation and no translation, so the sky stays
        // centered on the viewer.
        PoseStack ps = new PoseStack();
        // Camera pitch about +X, then yaw about +Y.
        ps.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));
        ps.m_252781_(Axis.f_252436_.m_252977_(camera.m_90590_() + 180f));
        Matrix4f m = ps.m_85850_().m_252922_(); ///rotation only

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // These settings keep the sky from occluding anything or being clipped. Culling off shows
        // quads regardless of vertex winding.
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        float a = level.m_46942_(partial) * (float) (Math.PI * 2);
        Vector3f sunDir = new Vector3f(Mth.m_14031_(a), Mth.m_14089_(a), SKY_TILT).normalize();
        RenderSystem.defaultBlendFunc();

        // Depth test and depth writes are off, so draw order alone sets the layering: planets
        // first, then dark patches over them, haze over both, and nebulae, stars and meteors on
        // top. The radii only set apparent size and position, never occlusion.
        renderPlanets(m, level, gameTime, partial, rain);
        renderDarkClouds(m, rain, night); ///black gas patches (alpha blend)
        renderHaze(m, day, rain, sunDir); /// milky horizon ring
        if (night > 0.01f) {
            ///nebulae: additive blend

            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            renderNebulae(m, night, gameTime, partial);
            RenderSystem.defaultBlendFunc();
            renderStars(m, night);
            /// Meteors last (additive): rare streaks flying across the sky.

            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            renderMeteors(m, level, gameTime, partial, night);
            RenderSystem.defaultBlendFunc();
        }

        // Every path past the setup must reach this restore, or later rendering runs with depth
        // and culling disabled.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        return true;
    }

    private static void renderHaze(Matrix4f m, float day, float rain, Vector3f sunDir) {
        float br = Mth.m_14179_(day, 0.06f, 0.80f); ///horizon milk color
        float bg = Mth.m_14179_(day, 0.07f, 0.68f);
        float bb3 = Mth.m_14179_(day, 0.12f, 0.54f);
        // Full day without rain gives alpha 0.65. Full night in full rain gives 0.20 * 0.7 = 0.14.
        float baseA = (0.20f + 0.45f * day) * (1f - 0.3f * rain);
        /// Sun side only STRENGTHENS milk/alpha (no blue dip -> stays milk, not white).

        float glow = smooth(0.55f, 0f, Math.abs(sunDir.y)); ///only while the sun is near the horizon
        Vector3f sunH = new Vector3f(sunDir.x, 0f, sunDir.z);
        // With the sun straight up or down its horizontal part vanishes. Falling back to +Z avoids
        // normalizing a zero vector.
        if (sunH.lengthSquared() < 1e-4f) sunH.set(0f, 0f, 1f);
        sunH.normalize();
        /// Band from -6 to +24 deg elevation.

        float loY = Mth.m_14031_(-6f * (float) (Math.PI / 180f)), loC = Mth.m_14089_(-6f * (float) (Math.PI / 180f));
        float hiY = Mth.m_14031_(24f * (float) (Math.PI / 180f)), hiC = Mth.m_14089_(24f * (float) (Math.PI / 180f));

        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator ts = Tesselator.m_85913_();
        BufferBuilder bb = ts.m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int j = 0; j < HAZE_SEG; j++) {
            float t0 = (float) (2 * Math.PI * j / HAZE_SEG);
            float t1 = (float) (2 * Math.PI * (j + 1) / HAZE_SEG);
            // The bottom edge runs t0 to t1 and the top edge t1 to t0, so the four vertices go
            // round the quad without crossing.
            hazeVert(bb, m, t0, loC, loY, br, bg, bb3, baseA, glow, sunH, true);
            hazeVert(bb, m, t1, loC, loY, br, bg, bb3, baseA, glow, sunH, true);
            hazeVert(bb, m, t1, hiC, hiY, br, bg, bb3, baseA, glow, sunH, false);
            hazeVert(bb, m, t0, hiC, hiY, br, bg, bb3, baseA, glow, sunH, false);
        }
        ts.m_85914_();
    }

    private static void hazeVert(BufferBuilder bb, Matrix4f m, float theta, float cosE, float sinE,
            float br, float bg, float bb3, float baseA, float glow, Vector3f sunH, boolean bottom) {
        float dx = cosE * Mth.m_14031_(theta), dz = cosE * Mth.m_14089_(theta);
        float align = Math.max(0f, dx * sunH.x + dz * sunH.z);
        // glow is 1 with the sun on the horizon and 0 once |sunDir.y| reaches 0.55; a value of
        // 0.275 gives 0.5. Cubing the alignment narrows the brightening to the sun's side: an
        // align of 0.5 contributes only 0.125.
        float g = glow * align * align * align;
        float r = Mth.m_14036_(br + 0.9f * g, 0f, 1f);
        float gg = Mth.m_14036_(bg + 0.5f * g, 0f, 1f);
        float bl = Mth.m_14036_(bb3 + 0.22f * g, 0f, 1f);
        float a = bottom ? Mth.m_14036_(baseA + 0.55f * g, 0f, 1f) : 0f; ///top edge transparent
        bb.m_252986_(m, dx * HAZE_R, sinE * HAZE_R, dz * HAZE_R).m_85950_(r, gg, bl, a).m_5752_();
    }

    /// 1 white quad per star; each star's brightness goes into the alpha channel.

    private static void renderStars(Matrix4f m, float night) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator ts = Tesselator.m_85913_();
        BufferBuilder bb = ts.m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < STAR_COUNT; i++) {
            float dx = STARS[i * 4], dy = STARS[i * 4 + 1], dz = STARS[i * 4 + 2];
            float a = STARS[i * 4 + 3] * night; ///per-star alpha = intrinsic brightness x night
            if (a <= 0.02f) continue; /// skip stars too faint to see

            Vector3f n = new Vector3f(dx, dy, dz);
            if (n.lengthSquared() < 1e-4f) continue;
            n.normalize();
            Vector3f right = WORLD_UP.cross(n, new Vector3f());
            if (right.lengthSquared() < 1e-4f) right.set(1f, 0f, 0f);
            right.normalize().mul(STAR_SIZE);
            Vector3f up = new Vector3f(n).cross(right, new Vector3f()).normalize().mul(STAR_SIZE);
            float cx = n.x * STAR_R, cy = n.y * STAR_R, cz = n.z * STAR_R;
            bb.m_252986_(m, cx - right.x - up.x, cy - right.y - up.y, cz - right.z - up.z).m_85950_(1f, 1f, 1f, a).m_5752_();
            bb.m_252986_(m, cx + right.x - up.x, cy + right.y - up.y, cz + right.z - up.z).m_85950_(1f, 1f, 1f, a).m_5752_();
            bb.m_252986_(m, cx + right.x + up.x, cy + right.y + up.y, cz + right.z + up.z).m_85950_(1f, 1f, 1f, a).m_5752_();
            bb.m_252986_(m, cx - right.x + up.x, cy - right.y + up.y, cz - right.z + up.z).m_85950_(1f, 1f, 1f, a).m_5752_();
        }
        ts.m_85914_();
    }

    private static void renderPlanets(Matrix4f m, ClientLevel level, long gameTime, float partial, float rain) {
        float a = level.m_46942_(partial) * (float) (Math.PI * 2);
        // The y component is the negative of sunDir.y in core, so the planet stands above the
        // horizon while the sun is below it.
        Vector3f dir = new Vector3f(Mth.m_14031_(a), -Mth.m_14089_(a), SKY_TILT).normalize();
        // Fades from 0 at dir.y = -0.006 to full at +0.006.
        float rise = smooth(-0.006f, 0.006f, dir.y); ///fades in within a narrow band at the horizon

        float bodyA = rise * (1f - 0.6f * rain); ///rain DIMS but the planet is still visible
        // The moon is skipped here too, even where its orbit lifts it above the horizon.
        if (bodyA <= 0.001f) return;
        Vector3f bigCenter = new Vector3f(dir).mul(DOME_R);

        // ob and of are horizontal and perpendicular, so the moon circles the planet in a
        // horizontal plane. The lift term tilts that plane by up to 0.14 * 54 = 7.56 units.
        Vector3f ob = WORLD_UP.cross(dir, new Vector3f());
        if (ob.lengthSquared() < 1e-4f) ob.set(1f, 0f, 0f);
        ob.normalize();
        Vector3f of = ob.cross(WORLD_UP, new Vector3f()).normalize();
        // At 0.00008 rad per tick, one orbit takes about 78,500 ticks.
        double theta = (gameTime + partial) * ORBIT_SPEED;
        float ct = (float) Math.cos(theta), st = (float) Math.sin(theta);
        Vector3f moonCenter = new Vector3f(bigCenter)
                .add(ob.x * ct * MOON_ORBIT, ob.y * ct * MOON_ORBIT, ob.z * ct * MOON_ORBIT)
                .add(of.x * st * MOON_ORBIT, of.y * st * MOON_ORBIT, of.z * st * MOON_ORBIT)
                .add(0f, ct * ORBIT_LIFT * MOON_ORBIT, 0f);
        // With no depth test, the body farther along dir is drawn first and the nearer one covers
        // it.
        boolean moonBehind = moonCenter.dot(dir) > bigCenter.dot(dir);

        RenderSystem.setShader(GameRenderer::m_172820_);
        if (moonBehind) {
            drawBody(m, PLANET2, moonCenter, MOON_SIZE, bodyA);
            drawBody(m, PLANET, bigCenter, PLANET_SIZE, bodyA);
        } else {
            drawBody(m, PLANET, bigCenter, PLANET_SIZE, bodyA);
            drawBody(m, PLANET2, moonCenter, MOON_SIZE, bodyA);
        }
    }

    private static void drawBody(Matrix4f m, ResourceLocation tex, Vector3f center, float size, float alpha) {
        RenderSystem.setShaderTexture(0, tex);
        quad(m, center, size, 1f, 1f, 1f, alpha);
    }

    /// Textured billboard quad facing the origin.

    private static void quad(Matrix4f m, Vector3f center, float size, float r, float g, float b, float a) {
        Vector3f n = new Vector3f(center).normalize();
        Vector3f right = WORLD_UP.cross(n, new Vector3f());
        if (right.lengthSquared() < 1e-4f) right.set(1f, 0f, 0f);
        right.normalize();
        Vector3f up = new Vector3f(n).cross(right, new Vector3f()).normalize();
        float rx = right.x * size, ry = right.y * size, rz = right.z * size;
        float ux = up.x * size, uy = up.y * size, uz = up.z * size;
        float cx = center.x, cy = center.y, cz = center.z;
        Tesselator ts = Tesselator.m_85913_();
        BufferBuilder bb = ts.m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // v is 1 on the lower edge. Each vertex writes uv before color, and that order must match
        // the vertex format's element order.
        bb.m_252986_(m, cx - rx - ux, cy - ry - uy, cz - rz - uz).m_7421_(0f, 1f).m_85950_(r, g, b, a).m_5752_();
        bb.m_252986_(m, cx + rx - ux, cy + ry - uy, cz + rz - uz).m_7421_(1f, 1f).m_85950_(r, g, b, a).m_5752_();
        bb.m_252986_(m, cx + rx + ux, cy + ry + uy, cz + rz + uz).m_7421_(1f, 0f).m_85950_(r, g, b, a).m_5752_();
        bb.m_252986_(m, cx - rx + ux, cy - ry + uy, cz - rz + uz).m_7421_(0f, 0f).m_85950_(r, g, b, a).m_5752_();
        ts.m_85914_();
    }

    /// Meteors: a great-circle arc with a moving head and a tapering,
    /// quadratically fading tail.

    private static final float METEOR_R = 122f;

    /// Static dark gas patches: one black quad each, standard alpha blend,
    /// night only.

    private static void renderDarkClouds(Matrix4f m, float rain, float night) {
        if (night <= 0.01f) return;
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, NEBULA);
        for (float[] p : DARK_PATCHES) {
            float az = p[0] * ((float) Math.PI / 180f);
            float el = p[1] * ((float) Math.PI / 180f);
            float ce = Mth.m_14089_(el);
            Vector3f center = new Vector3f(ce * Mth.m_14031_(az), Mth.m_14031_(el), ce * Mth.m_14089_(az)).mul(DARK_R);
            float a = p[3] * (1f - 0.3f * rain) * night;
            // Black under standard blending darkens whatever was drawn before it, including the
            // planets.
            quad(m, center, p[2], 0f, 0f, 0f, a); /// pure black
        }
    }

    /// Colored nebulae slowly drifting in azimuth; one quad each.

    private static void renderNebulae(Matrix4f m, float night, long gameTime, float partial) {
        RenderSystem.setShader(GameRenderer::m_172820_);
        /// Linear filtering so the stretched texture stays a soft, smooth cloud.

        net.minecraft.client.renderer.texture.AbstractTexture tex =
                Minecraft.m_91087_().m_91097_().m_118506_(NEBULA);
        // The nebula texture must be bound first, because the filter calls below act on whatever
        // texture is bound. The setting stays on the texture, so the dark patches, which reuse it,
        // are also linearly filtered on later frames.
        tex.m_117966_();
        com.mojang.blaze3d.platform.GlStateManager._texParameter(3553, 10241, 9729); /// MIN_FILTER=LINEAR
        com.mojang.blaze3d.platform.GlStateManager._texParameter(3553, 10240, 9729); /// MAG_FILTER=LINEAR
        RenderSystem.setShaderTexture(0, NEBULA);
        // At 0.00002 rad per tick, the nebulae turn once in about 314,000 ticks.
        float drift = (gameTime + partial) * 0.00002f; ///slow uniform azimuth drift
        for (float[] nb : NEBULAE) {
            float az = nb[0] * ((float) Math.PI / 180f) + drift;
            float el = nb[1] * ((float) Math.PI / 180f);
            float ce = Mth.m_14089_(el);
            Vector3f center = new Vector3f(ce * Mth.m_14031_(az), Mth.m_14031_(el), ce * Mth.m_14089_(az)).mul(NEBULA_R);
            float a = night * 0.30f; /// LOW intensity -> not foggy, lets the stars shine.

            // Intensity is folded into rgb and alpha stays 1. Under the SRC_ALPHA, ONE blend the
            // quad adds its rgb to the sky. At full night the violet nebula adds about 0.17, 0.10,
            // 0.26.
            quad(m, center, nb[2], nb[3] * a, nb[4] * a, nb[5] * a, 1f);
        }
    }

    private static void renderMeteors(Matrix4f m, ClientLevel level, long gameTime, float partial, float night) {
        /// Spawn logic (game time): one attempt every 200-899 ticks, only succeeds at night.

        if (nextMeteorTime < 0) nextMeteorTime = gameTime + 100 + METEOR_RNG.nextInt(400);
        // The first attempt lands 100 to 499 ticks after the first call, and later ones every 200
        // to 899 ticks. An attempt that falls outside night is used up without a meteor.
        if (gameTime >= nextMeteorTime) {
            // spawnMeteor does nothing when all three slots are busy.
            if (night > 0.3f) spawnMeteor(gameTime);
            nextMeteorTime = gameTime + 200 + METEOR_RNG.nextInt(700);
        }
        boolean any = false;
        for (Meteor me : METEORS) {
            // A meteor is retired once its progress reaches 1, before drawing, so nothing is drawn
            // past its lifetime.
            if (me.active && (gameTime + partial - me.born) / me.life >= 1f) me.active = false;
            any |= me.active;
        }
        if (!any) return;
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator ts = Tesselator.m_85913_();
        BufferBuilder bb = ts.m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (Meteor me : METEORS) {
            if (!me.active) continue;
            float age = gameTime + partial - me.born;
            float p = age / me.life;
            // The fade ramps in over the first 12% of life and out from 60% to the end. At p =
            // 0.06 the ramp-in is 0.5.
            float fade = smooth(0f, 0.12f, p) * (1f - smooth(0.6f, 1f, p)) * me.bright * night;
            float headPhi = p * me.arc; /// head position along the arc
            float tailArc = me.arc * 0.20f; /// tail = 20% of the arc

            // a and b are unit and perpendicular, so this normal is unit. Offsetting along it
            // widens the streak across its path.
            Vector3f planeN = new Vector3f(me.a).cross(me.b, new Vector3f()).normalize(); ///plane normal (for thickness)

            // Width shrinks from 0.18 at the head to 0.02 at the tail end. Alpha falls with f
            // squared, so the tail midpoint gets 0.25 of the head.
            int K = 10;
            for (int k = 0; k < K; k++) {
                float f0 = 1f - (float) k / K, f1 = 1f - (float) (k + 1) / K; ///1 at head, 0 at tail end
                // Early in life headPhi is below the tail length. Tail points then clamp to the
                // arc start, and those segments collapse to zero length.
                Vector3f d0 = meteorDir(me, headPhi - (1f - f0) * tailArc);
                Vector3f d1 = meteorDir(me, headPhi - (1f - f1) * tailArc);
                float w0 = 0.16f * f0 + 0.02f, w1 = 0.16f * f1 + 0.02f;
                float a0 = fade * f0 * f0, a1 = fade * f1 * f1; /// quadratic fade

                meteorSeg(bb, m, d0, w0, a0, d1, w1, a1, planeN);

            }
        }
        ts.m_85914_();
    }

    private static Vector3f meteorDir(Meteor me, float phi) {
        /// The tail never extends before the start of the arc.

        if (phi < 0f) phi = 0f;
        float c = Mth.m_14089_(phi), s = Mth.m_14031_(phi);
        return new Vector3f(me.a.x * c + me.b.x * s, me.a.y * c + me.b.y * s, me.a.z * c + me.b.z * s).normalize();
    }

    /// One streak segment: consecutive segments share endpoints. The normal is
    /// solved once per meteor; the fade is folded into the alpha, so the plain
    /// position/color format is enough.

    private static void meteorSeg(BufferBuilder bb, Matrix4f m, Vector3f d0, float w0, float a0,
            Vector3f d1, float w1, float a1, Vector3f planeN) {
        float x0 = d0.x * METEOR_R, y0 = d0.y * METEOR_R, z0 = d0.z * METEOR_R;
        float x1 = d1.x * METEOR_R, y1 = d1.y * METEOR_R, z1 = d1.z * METEOR_R;
        float nx = planeN.x, ny = planeN.y, nz = planeN.z;
        bb.m_252986_(m, x0 + nx * w0, y0 + ny * w0, z0 + nz * w0).m_85950_(1f, 1f, 1f, a0).m_5752_();
        bb.m_252986_(m, x0 - nx * w0, y0 - ny * w0, z0 - nz * w0).m_85950_(1f, 1f, 1f, a0).m_5752_();
        bb.m_252986_(m, x1 - nx * w1, y1 - ny * w1, z1 - nz * w1).m_85950_(1f, 1f, 1f, a1).m_5752_();
        bb.m_252986_(m, x1 + nx * w1, y1 + ny * w1, z1 + nz * w1).m_85950_(1f, 1f, 1f, a1).m_5752_();
    }

    /// Spawn into a free slot: a random great circle through two random sky
    /// directions; b is made orthonormal to a so the arc is a cos/sin blend.

    private static void spawnMeteor(long gameTime) {
        for (Meteor me : METEORS) {
            if (me.active) continue;
            Vector3f a = randSkyDir();
            Vector3f t = randSkyDir();
            // This removes the part of t along a.
            Vector3f b = new Vector3f(t).sub(new Vector3f(a).mul(a.dot(t)));
            if (b.lengthSquared() < 1e-3f) b.set(a.z, a.x, -a.y); ///edge case: nearly colinear

            b.normalize();
            me.a.set(a);
            me.b.set(b);
            me.arc = 0.3f + METEOR_RNG.nextFloat() * 0.35f; ///0.3..0.65 rad ~ 17..37 deg
            me.life = 10 + METEOR_RNG.nextInt(9); ///10..18 ticks — visibly FAST

            me.bright = 0.8f + METEOR_RNG.nextFloat() * 0.5f;
            me.born = gameTime;
            me.active = true;
            return;
        }
    }

    /**
     * Samples near zero length or below about 11.5 degrees elevation are rejected before
     * normalizing.
     */
    private static Vector3f randSkyDir() {
        float dx, dy, dz, len;
        do {
            dx = METEOR_RNG.nextFloat() * 2f - 1f;
            dy = METEOR_RNG.nextFloat() * 2f - 1f;
            dz = METEOR_RNG.nextFloat() * 2f - 1f;
            len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        } while (len < 1e-3f || dy / len < 0.2f); /// only >=~12 deg altitude (no below-horizon start)

        return new Vector3f(dx / len, dy / len, dz / len);
    }

    private static float smooth(float e0, float e1, float x) {
        // Edges may come in either order. With e0 above e1, as in the haze glow, the result falls
        // from 1 to 0. e0 must differ from e1.
        float t = Mth.m_14036_((x - e0) / (e1 - e0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    private static final class Meteor {
        boolean active;
        /**
         * born is the spawn's game tick and life its duration in ticks. Progress is (now - born) /
         * life.
         */
        long born;
        int life;
        final Vector3f a = new Vector3f(); ///start direction of the arc, unit

        final Vector3f b = new Vector3f(); ///b = perpendicular to a in the plane, unit

        float arc; ///total arc length (rad)

        float bright;
    }
}
