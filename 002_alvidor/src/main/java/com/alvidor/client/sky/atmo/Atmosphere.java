package com.alvidor.client.sky.atmo;

import com.alvidor.client.gfx.GfxConfig;
import com.alvidor.client.horizon.LodConfig;
import com.alvidor.client.sky.Astronomy;
import com.alvidor.client.sky.ShaderPackCompat;
import com.mojang.blaze3d.shaders.AbstractUniform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * The computed sky/atmosphere.
 *
 * <p>A single-scattering model (Rayleigh + Mie + ozone absorption) lit by the
 * sun and the planet/moon. From it come the sky colour per direction, the
 * direct and ambient terrain light, and the haze/fog parameters that are
 * packed into the sky shader and drive vanilla fog.
 */
@OnlyIn(Dist.CLIENT)
public final class Atmosphere {
    private Atmosphere() {}

    // -- single-scattering constants -------------------------------------
    private static final float[] RAYLEIGH = {0.08f, 0.19f, 0.460f};
    private static final float[] OZONE    = {0.022f, 0.060f, 0.003f};
    private static final float MIE_G = 0.76f;   // forward-scattering asymmetry
    private static final float SUN_POWER = 30f;   // arbitrary radiometric scale; exposure() maps it to displayable brightness
    private static final float PLANET_POWER = 0.9f;

    private static final float[] PLANET_TINT = {0.80f, 0.78f, 0.86f};

    // -- haze layer shape, in blocks --
    private static final float DUST_FLOOR = 62f;
    private static final float DUST_HEIGHT = 36f;

    // -- per-frame state --
    private static final Vector3f SUN = new Vector3f(0, 1, 0);
    private static final Vector3f MOON = new Vector3f(0, -1, 0);
    private static final float[] SUN_E = new float[3], MOON_E = new float[3];
    private static final float[] MIE = new float[4]; // rgb tint, aerosol density
    private static final float[] SKY_TINT = new float[4]; // rgb multiplier, night amount
    private static final float[] HAZE = new float[4];  // x base extinction, y layer extinction, z layer height scale, w layer floor
    private static final float[] FOG = new float[4];   // rgb colour, density
    private static float camY = 64f;
    private static float overcast; // [0,1]

    private static final float[] HORIZON = new float[3]; // scratch for the ambient blend
    private static final float[] ZENITH = new float[3];
    private static final float[] DIRECT = new float[3]; // direct light from the key light (sun by day, moon by night)
    private static final float[] SUN_TINT = new float[3]; // sun transmittance through the atmosphere
    private static final float[] AMBIENT = new float[3];
    // faint night-sky airglow added to every sky direction
    private static final float[] NIGHT_AIR = {0.0032f, 0.0048f, 0.0115f};

    // ------------------------------------------------------------------
    // Frame update — may be called several times per frame (idempotent).
    // ------------------------------------------------------------------

    private static double frameTime = Double.NaN;
    private static double frameCamera = Double.NaN;

    /**
     * Recomputes the atmosphere state. Skipped when neither the world time
     * (including the partial tick) nor the camera position changed since the
     * last call.
     */
    public static void update(ClientLevel level, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        double time = (double) level.m_46467_() + partialTick;
        // scalar fingerprint of the full camera position
        double where = cam.f_82479_ * 31.0 + cam.f_82480_ * 17.0 + cam.f_82481_;
        // The early return makes repeated calls within one frame cheap; the fog events and sky
        // rendering can all call this and read the same state.
        if (time == frameTime && where == frameCamera) return;
        frameTime = time;
        frameCamera = where;
        // Astronomy and ZoneAtmosphere must be updated before anything below reads the sun, planet
        // or zone values.
        Astronomy.update(level.m_46942_(partialTick), time);
        ZoneAtmosphere.update(level, partialTick);
        camY = (float) cam.f_82480_;
        SUN.set(Astronomy.sunDir());
        MOON.set(Astronomy.planetDir());

        float night = Astronomy.nightAmount();
        float rain = Math.max(level.m_46722_(partialTick), ZoneAtmosphere.rain());
        float thunder = level.m_46661_(partialTick);
        // Clouds alone reach at most 0.55; rain 1 with thunder 1 gives 0.85 + 0.15 = 1.0.
        overcast = Mth.m_14036_(Math.max(ZoneAtmosphere.clouds() * 0.55f,
            rain * 0.85f + thunder * 0.15f), 0f, 1f);

        // The zone supplies the sun's hue; the magnitude stays the atmosphere's.
        float[] sunTint = ZoneAtmosphere.sun();
        // A full overcast leaves 30 * 0.45 = 13.5 of the sun's power.
        float sunEnv = SUN_POWER * (1f - 0.55f * overcast);
        for (int i = 0; i < 3; i++) SUN_E[i] = sunTint[i] * sunEnv;
        // reflected planet light scales with its illuminated phase
        float planetPhase = 0.5f * (1f + Mth.m_14089_(Astronomy.planetPhaseAngle()));
        for (int i = 0; i < 3; i++) MOON_E[i] = PLANET_TINT[i] * PLANET_POWER * planetPhase * (1f - 0.60f * overcast);

        // Aerosol: the zone's dust tints the column; overcast greys it and thickens it.
        float[] haze = ZoneAtmosphere.dustTint();
        float dust = Mth.m_14036_(ZoneAtmosphere.dust(), 0f, 2f);
        // Lerp from the zone's dust tint at overcast 0 to flat grey 0.92 at overcast 1.
        for (int i = 0; i < 3; i++) MIE[i] = Mth.m_14179_(overcast, haze[i], 0.92f); // storms go grey
        // Density ranges from 0.04 (no dust, clear) to 0.04 + 0.14 + 0.14 = 0.32 (dust 2, full
        // overcast).
        MIE[3] = 0.040f + 0.070f * dust + 0.14f * overcast;

        float[] mult = ZoneAtmosphere.skyMult();
        for (int i = 0; i < 3; i++) SKY_TINT[i] = mult[i];
        SKY_TINT[3] = night;

        // Distance haze: base extinction tied to the LOD haze distance, plus a
        // dust/rain layer that thins out above its floor.
        float density = GfxConfig.airDensity;
        // An extinction of 3/D leaves e^-3, about 5%, at distance D. With hazeEnd 1024 and density
        // 1 this is 3/1024 ≈ 0.0029. Distances below 512 are treated as 512.
        float x0 = 3f / Math.max(512f, LodConfig.hazeEnd) * (0.5f + 0.5f * density);
        HAZE[0] = x0;
        HAZE[1] = (4e-4f + 0.0022f * dust + 0.0015f * rain) * density;
        HAZE[2] = DUST_HEIGHT * (1f + 0.6f * dust);
        // Layer floor in blocks; visibility() measures camera height from it.
        HAZE[3] = DUST_FLOOR;

        // Fog colour: the zone's fog colour scaled by zenith brightness. The
        // zenith is evaluated with no fog veil.
        FOG[3] = 0f;
        float[] zoneFog = ZoneAtmosphere.fogColor();
        // ZENITH is also reused by light() for the ambient term, so this call must stay before
        // light().
        sky(0, 1, 0, ZENITH);
        float luma = luma(ZENITH);
        // With luma 0.3 the multiplier is 0.51; the 0.05 floor keeps night fog from going fully
        // black.
        float fogMult = Mth.m_14036_(luma * 1.7f, 0.05f, 1f);
        for (int i = 0; i < 3; i++) FOG[i] = zoneFog[i] * fogMult;
        FOG[3] = ZoneAtmosphere.fogDensity() + 4e-3f * rain;

        // Runs last because it reads ZENITH, MIE, SUN_E/MOON_E, and sky() with the final fog
        // values.
        light(night);
    }

    // ------------------------------------------------------------------
    // Closed-form light derivation
    // ------------------------------------------------------------------

    private static void light(float night) {
        // The key light switches to the planet as soon as the sun's elevation goes negative.
        boolean byNight = SUN.y < 0f;
        Vector3f L = byNight ? MOON : SUN;
        float[] E = byNight ? MOON_E : SUN_E;
        float ms = Math.min(airmass(L.y), 14f);
        // fade the direct light out as the key light approaches the horizon
        float lift = Mth.m_14036_(L.y * 3f, 0f, 1f);
        for (int i = 0; i < 3; i++) {
            float ext = RAYLEIGH[i] + MIE[i] * MIE[3];
            float t = (float) Math.exp(-(ext * 0.55f + OZONE[i]) * ms);
            // Dividing by SUN_POWER normalises: an untinted, unclouded sun gives just the
            // transmittance t.
            DIRECT[i] = (E[i] / SUN_POWER) * t * lift;
        }
        // The transmittance is always computed for the sun, even when the planet is the key light.
        float sm = Math.min(airmass(SUN.y), 14f);
        for (int i = 0; i < 3; i++) {
            float ext = RAYLEIGH[i] + MIE[i] * MIE[3];
            SUN_TINT[i] = (float) Math.exp(-(ext * 0.55f + OZONE[i]) * sm);
        }
        // Ambient: a blend of zenith and the horizon opposite the key light.
        sky(-L.x, 0.05f, -L.z, HORIZON);
        float ambScale = byNight ? 0.5f : 0.42f;
        for (int i = 0; i < 3; i++)
            AMBIENT[i] = (0.6f * ZENITH[i] + 0.4f * HORIZON[i]) * ambScale;

        // Overcast moves part of the direct light into the ambient term.
        float cloudy = 0.85f * overcast;
        // d is taken before DIRECT is reduced, so 60% of the removed direct luma reappears as grey
        // ambient.
        float d = luma(DIRECT) * cloudy;
        for (int i = 0; i < 3; i++) {
            DIRECT[i] *= 1f - cloudy;
            AMBIENT[i] += d * 0.6f;
        }
    }

    // relative airmass along a direction with the given elevation; below-horizon directions count as horizontal
    private static float airmass(float y) {
        // Airmass is about 1 at the zenith (y = 1) and 1 / 0.025 = 40 at the horizon; callers cap
        // the toward-light path at 14.
        y = Math.max(y, 0f);
        return 1f / (y + 0.025f * (float) Math.exp(-11f * y));
    }

    // ------------------------------------------------------------------
    // Scattering phases + single-scattering estimate, summed over the
    // sun and the moon.
    // ------------------------------------------------------------------

    // Rayleigh and Henyey-Greenstein (Mie) phase functions
    private static float phaseR(float mu) { return 0.0596831f * (1f + mu * mu); }
    private static float phaseM(float mu) {
        float g2 = MIE_G * MIE_G;
        return 0.0795775f * (1f - g2)
            / (float) Math.pow(Math.max(1f + g2 - 2f * MIE_G * mu, 1e-4f), 1.5);
    }

    /**
     * Adds the light scattered toward the camera along the unit view ray
     * {@code (dx, dy, dz)} from the light at direction {@code L} with
     * irradiance {@code E} into {@code out}.
     */
    private static void scatter(float dx, float dy, float dz, Vector3f L, float[] E, float[] out) {
        // The clamp keeps rounding in the dot product inside [-1, 1].
        float mu = Mth.m_14036_(dx * L.x + dy * L.y + dz * L.z, -1f, 1f);
        float ms = Math.min(airmass(L.y), 14f);   // toward-light path
        // The view path is not capped; sky() clamps dy to ≥ 0, so it peaks at 40.
        float mv = airmass(dy);            // view path

        // fade the light's contribution out just below the horizon
        float up = smoothstep(-0.12f, 0.02f, L.y);

        float pr = phaseR(mu), pm = phaseM(mu);
        for (int i = 0; i < 3; i++) {
            float bM = MIE[i] * MIE[3];
            float ext = RAYLEIGH[i] + bM;
            // extinction along the toward-light path
            float sunT = (float) Math.exp(-(ext * 0.45f + OZONE[i]) * ms);
            float ph = (RAYLEIGH[i] * pr + bM * pm) / Math.max(ext, 1e-4f);
            // 1 - exp(-ext * mv) saturates on long view paths, so the horizon brightens but stays
            // bounded.
            out[i] += E[i] * sunT * ph * (1f - (float) Math.exp(-ext * mv)) * up;
        }
    }

    // Exposure rises as the sun sets, up to 5x at and below the horizon.
    private static float exposure() {
        // This depends only on sun elevation: exposure is 1.6 for SUN.y ≥ 0.35, rising to 8 at and
        // below the horizon.
        float storm = 1f - smoothstep(0f, 0.35f, SUN.y);
        return 1.6f * (1f + 4f * storm);
    }

    // ------------------------------------------------------------------
    // Sky colour
    // ------------------------------------------------------------------

    /**
     * Colour of the sky along direction {@code (x, y, z)}, written to
     * {@code out} (0..1, exposure and tonemap applied, blended toward the fog
     * colour by fog density).
     */
    public static float[] sky(float x, float y, float z, float[] out) {
        y = Math.max(y, 0f);                     // below the horizon reads as the horizon
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        // A zero-length direction falls back to the zenith instead of dividing by zero.
        if (len < 1e-5f) { x = 0; y = 1; z = 0; len = 1f; }
        x /= len; y /= len; z /= len;

        out[0] = out[1] = out[2] = 0f;
        scatter(x, y, z, SUN, SUN_E, out);
        scatter(x, y, z, MOON, MOON_E, out);

        // night airglow, brighter toward the horizon
        float glow = SKY_TINT[3] * (1f + 2f * (1f - y));
        float e = exposure();
        // The veil grows toward the horizon and is capped at 0.95, so at least 5% of the sky shows
        // through.
        float aero = Mth.m_14036_(1f - (float) Math.exp(-FOG[3] * 900f * (1f - 0.85f * y)), 0f, 0.95f);
        for (int i = 0; i < 3; i++) {
            float c = (out[i] + NIGHT_AIR[i] * glow) * SKY_TINT[i];
            // 1 - exp(-e * c) tonemaps into [0, 1) before the lerp toward the fog colour.
            out[i] = Mth.m_14179_(aero, 1f - (float) Math.exp(-e * c), FOG[i]);
        }
        return out;
    }

    /**
     * Binds the atmosphere uniforms to the given shader. Call after
     * {@link #update} for the current frame.
     */
    public static void pack(ShaderInstance shader) {
        set(shader.m_173356_("KcSunDir"), SUN.x, SUN.y, SUN.z);
        set(shader.m_173356_("KcSunE"), SUN_E[0], SUN_E[1], SUN_E[2]);
        set(shader.m_173356_("KcMoonDir"), MOON.x, MOON.y, MOON.z);
        set(shader.m_173356_("KcMoonE"), MOON_E[0], MOON_E[1], MOON_E[2]);
        set(shader.m_173356_("KcRayleigh"), RAYLEIGH[0], RAYLEIGH[1], RAYLEIGH[2]);
        shader.m_173356_("KcMie").m_5805_(MIE[0], MIE[1], MIE[2], MIE[3]);
        shader.m_173356_("KcSkyTint").m_5805_(SKY_TINT[0], SKY_TINT[1], SKY_TINT[2], SKY_TINT[3]);
        shader.m_173356_("KcHaze").m_5805_(HAZE[0], HAZE[1], HAZE[2], HAZE[3]);
        shader.m_173356_("KcFog").m_5805_(FOG[0], FOG[1], FOG[2], FOG[3]);
        shader.m_173356_("KcCamY").m_5985_(camY);
    }

    private static void set(AbstractUniform u, float x, float y, float z) {
        u.m_5889_(x, y, z);
    }

    // ------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------

    /** Horizon colour toward a horizontal look direction — feeds fog colour. */
    public static float[] horizonToward(float lookX, float lookZ, float[] out) {
        // sampled slightly above the horizon
        return sky(lookX, 0.04f, lookZ, out);
    }

    /** Direct light from the key light (sun by day, moon by night). */
    public static float[] direct() { return DIRECT; }
    /** Sun transmittance through the atmosphere, per channel. */
    public static float[] sunTint() { return SUN_TINT; }
    /** Open-sky ambient, per channel. */
    public static float[] ambient() { return AMBIENT; }
    /** Zenith colour. */
    public static float[] zenith() { return ZENITH; }

    /** Effective horizontal visibility in blocks from the haze and fog densities. */
    public static float visibility() {
        // At the floor the layer factor is 1. The factor grows below the floor and is capped at 6,
        // about 1.8 height scales below it.
        float layer = Math.min((float) Math.exp(-(camY - HAZE[3]) / HAZE[2]), 6f);
        float k = HAZE[0] + HAZE[1] * layer + FOG[3];
        // 3/k gives the distance with about 5% transmittance. The 1e-5 floor caps the result at
        // 300000 blocks.
        return 3f / Math.max(k, 1e-5f);
    }

    /**
     * Whether the atmosphere drives the view: overworld, no shader pack, camera
     * not in a fluid, and the player neither blinded nor darkened.
     */
    public static boolean applies(Minecraft mc) {
        if (mc.f_91073_ == null || mc.f_91073_.m_46472_() != Level.f_46428_) return false;
        if (ShaderPackCompat.shaderPackActive()) return false;
        if (mc.f_91063_.m_109153_().m_167685_() != FogType.NONE) return false;
        LocalPlayer player = mc.f_91074_;
        if (player != null && (player.m_21023_(MobEffects.f_19610_)
            || player.m_21023_(MobEffects.f_216964_))) return false;
        return true;
    }

    /** Current overcast amount. */
    public static float overcast() { return overcast; }

    private static float luma(float[] c) {
        // Rec. 709 luminance weights.
        return 0.2126f * c[0] + 0.7152f * c[1] + 0.0722f * c[2];
    }

    private static float smoothstep(float e0, float e1, float x) {
        // Callers must pass e0 ≠ e1.
        float t = Mth.m_14036_((x - e0) / (e1 - e0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
