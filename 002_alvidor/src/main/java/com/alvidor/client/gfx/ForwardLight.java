/*
 * Runs each frame at the AFTER_SKY stage. It updates the atmosphere and sun state, decides whether
 * its own sun lighting is active, and zeroes the Kc uniforms and samplers on every terrain program
 * that declares KcCamY. Only while that lighting is active does it render the shadow maps, advance
 * the lamp grid and pack the sun, shadow, warp, cloud-shadow and lamp uniforms into the same
 * programs. While it is inactive, it disposes of any shadow maps. The active flag it sets is read
 * by active() and also by pack().
 */
package com.alvidor.client.gfx;

import com.alvidor.client.render.crowd.CrowdShaders;
import com.alvidor.client.sky.KenshiCloudLayer;
import com.alvidor.client.sky.ShaderPackCompat;
import com.alvidor.client.sky.atmo.Atmosphere;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/** Every frame (AFTER_SKY): resets the AlviDor uniforms on the terrain
 *  programs and, when our sun lighting is active, renders the shadow maps
 *  and packs sun, shadow, lamp and cloud-shadow uniforms. */
@OnlyIn(Dist.CLIENT)
public final class ForwardLight {

    /** True when our sun lighting is active this frame. */
    private static boolean active;
    /**
     * Camera X and Z are folded into this period before upload, which keeps the shader values
     * small. For example, x = -1.25 gives floor -2, floorMod(-2, 3072) = 3070, and adding the
     * fraction 0.75 gives 3070.75.
     */
    private static final double WARP_PERIOD = 3072.0;
    /**
     * The warp clock loops every 12288 seconds, so the float time stays bounded.
     */
    private static final long WARP_TIME_MS = 12288000L;

    private ForwardLight() {}

    public static boolean active() { return active; }

    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        // skip while the shadow pass itself is rendering
        if (SunShadows.inShadowPass()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        // Config is loaded before its flags are read below.
        GfxConfig.load();
        float partialTick = event.getPartialTick();
        // Both are updated every frame, even when our lighting ends up inactive, because
        // Atmosphere.pack still runs on each program.
        Atmosphere.update(level, partialTick);
        SunLight.update(level, partialTick);
        boolean sky = SunLight.hasSky(level);
        // a shader pack takes over lighting
        active = GfxConfig.enabled && GfxConfig.sunLight && sky
                && !ShaderPackCompat.shaderPackActive();

        // reset our uniforms on every terrain program; vanilla fog stays on
        // unless our atmosphere applies
        ShaderInstance[] shaders = terrainShaders();
        // KcVanillaFog is 0 when our atmosphere applies and 1 otherwise.
        boolean air = Atmosphere.applies(mc);
        for (ShaderInstance s : shaders) {
            if (s == null) continue;
            Atmosphere.pack(s);
            s.m_173356_("KcVanillaFog").m_142617_(air ? 0 : 1);
            // Each program starts the frame with lighting off and samplers set to 0, so no binding
            // from an earlier frame lingers.
            s.m_173356_("KcLightOn").m_142617_(0);
            s.m_173350_("KcShadow", 0);
            s.m_173350_("KcCloudMap", 0);
            s.m_173350_("KcLamps", 0);
            s.m_173350_("KcBodyShadow", 0);
        }
        // An inactive frame returns with the zeroed uniforms in place.
        if (!active) {
            // release the shadow maps while our lighting is off
            if (SunShadows.ready()) SunShadows.dispose();
            return;
        }

        // Reports whether the shadow maps are usable this frame; pack() falls back to unbound
        // shadows when they are not.
        boolean shadows = SunShadows.render(mc, level, event.getCamera(), partialTick);
        LampGrid.frame(level, event.getCamera(), partialTick);
        Vec3 eye = event.getCamera().m_90583_();
        for (ShaderInstance s : shaders) {
            if (s == null) continue;
            pack(s, shadows);
            LampGrid.pack(s, eye);
        }
    }

    /**
     * Sets KcLightOn from the shared active flag. The sun mix is clamped to 0..1, so sunStrength
     * 0.5 gives 0.7 and 1.0 gives 1.0.
     */
    public static void pack(ShaderInstance s, boolean shadows) {
        s.m_173356_("KcLightOn").m_142617_(active ? 1 : 0);
        Vector3f dir = SunLight.dir();
        s.m_173356_("KcLightDir").m_5889_(dir.x(), dir.y(), dir.z());
        float[] dc = Atmosphere.direct();
        float[] ac = Atmosphere.ambient();
        s.m_173356_("KcLightCol").m_5889_(dc[0], dc[1], dc[2]);
        s.m_173356_("KcAmbient").m_5889_(ac[0], ac[1], ac[2]);
        s.m_173356_("KcSunMix").m_5985_(Mth.m_14036_(GfxConfig.sunStrength * 1.4f, 0f, 1f));

        // Needs both a successful render this frame and at least one shadow map.
        if (shadows && SunShadows.count() > 0) {
            s.m_173350_("KcShadow", SunShadows.atlasTexture());
            // body shadow map once it exists; until then alias the atlas
            // so the binding stays valid
            int body = SunShadows.bodyTexture();
            s.m_173350_("KcBodyShadow", body != 0 ? body : SunShadows.atlasTexture());
            s.m_173356_("KcBodyMat").m_5679_(SunShadows.bodySample());
            // The texel UV is sent only when a body map exists; otherwise it is 0.
            s.m_173356_("KcBodyInfo").m_5805_(body != 0 ? SunShadows.bodyTexelUv() : 0f,
                    0.06f / SunShadows.bodyRange(), SunShadows.bodyReach(),
                    SunShadows.bodyTexelBlocks() * 1.5f);
            s.m_173356_("KcShadowMat").m_5679_(SunShadows.sample(0));
            // Halved at night, so a strength of 0.8 becomes 0.4.
            float strength = GfxConfig.sunShadowStrength * (SunShadows.night() ? 0.5f : 1f);
            float range = Math.max(1f, SunShadows.depthRange(0));
            s.m_173356_("KcShadowInfo").m_5805_(SunShadows.texel(0),
                    SunShadows.far(0), strength, range);
            // max(1, ...) avoids dividing by zero. Softness is clamped to 0..3, so sunShadowSoft 1
            // gives 2.2 and 2 gives 3.4, clamped to 3.
            s.m_173356_("KcShadowBias").m_5805_(1f / Math.max(1, SunShadows.resolution()),
                    0.25f, Mth.m_14036_(1f + GfxConfig.sunShadowSoft * 1.2f, 0f, 3f), 0.2f);
        } else {
            // Unbound samplers with neutral info values.
            s.m_173350_("KcShadow", 0);
            s.m_173356_("KcShadowInfo").m_5805_(0.1f, 1f, 0f, 1f);
            s.m_173350_("KcBodyShadow", 0);
            s.m_173356_("KcBodyInfo").m_5805_(0f, 0f, 0f, 0f);
        }
        // Warp and cloud shadow are packed whether or not shadows rendered.
        packWarp(s);
        KenshiCloudLayer.packShadow(s);
    }

    /** Packs the camera X/Z folded to a 3072-block period, a looping time
     *  in seconds and the configured warp strength. */
    private static void packWarp(ShaderInstance s) {
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        float t = (float) (Util.m_137550_() % WARP_TIME_MS) / 1000f;
        s.m_173356_("KcShadowWarp").m_5805_(
                (float)Math.floorMod((long)Math.floor(cam.f_82479_), (long)WARP_PERIOD)
                        + (float)(cam.f_82479_ - Math.floor(cam.f_82479_)),
                (float)Math.floorMod((long)Math.floor(cam.f_82481_), (long)WARP_PERIOD)
                        + (float)(cam.f_82481_ - Math.floor(cam.f_82481_)),
                t, 0.45f * GfxConfig.shadowWarp);
    }

    /**
     * Reused on every call; a slot holds null wherever shader() rejected the program.
     */
    private static final ShaderInstance[] TERRAIN = new ShaderInstance[10];

    private static ShaderInstance[] terrainShaders() {
        TERRAIN[0] = shader(GameRenderer.m_172640_());
        TERRAIN[1] = shader(GameRenderer.m_172646_());
        TERRAIN[2] = shader(GameRenderer.m_172643_());
        TERRAIN[3] = shader(GameRenderer.m_172649_());
        TERRAIN[4] = shader(GameRenderer.m_172667_());
        TERRAIN[5] = shader(GameRenderer.m_172664_());
        TERRAIN[6] = shader(GameRenderer.m_172661_());
        TERRAIN[7] = shader(GameRenderer.m_172679_());
        TERRAIN[8] = shader(GameRenderer.m_172670_());
        TERRAIN[9] = shader(CrowdShaders.shader());
        return TERRAIN;
    }

    /**
     * Programs that are missing or lack a KcCamY uniform become null, so both loops in
     * onRenderLevel skip them.
     */
    @Nullable
    private static ShaderInstance shader(@Nullable ShaderInstance s) {
        return (s != null && s.m_173348_("KcCamY") != null) ? s : null;
    }
}
