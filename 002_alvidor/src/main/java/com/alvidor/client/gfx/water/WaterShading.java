/*
 * Keeps per-frame water and puddle state and pushes it into the world shaders.
 * RenderLevelStageEvent drives it in two stages. At AFTER_SKY it reloads GfxConfig, advances rain,
 * wetness and puddle fill in tick, marks last frame's scene copies stale and fills uniforms on
 * four shaders through pack. At AFTER_BLOCK_ENTITIES it tries SceneCopy.capture and gives the
 * water shader the screen size, inverse projection and scene samplers. pack zeroes the scene
 * samplers first, so shaders drawn before the capture never sample last frame's copies.
 */
package com.alvidor.client.gfx.water;

import com.alvidor.client.gfx.GfxConfig;
import com.alvidor.client.gfx.SunShadows;
import com.alvidor.client.sky.ShaderPackCompat;
import com.alvidor.weather.WeatherParticleSpawner;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;
import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Передаёт шейдерам воды и луж их uniform-ы: настройки, погоду, участки
 * атласа и копии сцены (см. {@link SceneCopy}).
 */
@OnlyIn(Dist.CLIENT)
public final class WaterShading {

    private WaterShading() {}

    /** Мокрость поверхностей: 0 — сухо, 1 — насквозь мокро. */
    private static float wetness;

    /** Наполненность луж: копится медленнее мокрости и медленнее высыхает. */
    private static float water;

    /** Мир, для которого посчитано состояние; при смене мира оно сбрасывается. */
    private static ClientLevel wetFor;

    /** Время прошлого кадра для расчёта шага. */
    private static long lastNanos;

    /** Не чаще этого интервала пересчитываем влажность биома. */
    private static final long BIOME_EVERY_NANOS = 1_000_000_000L;

    public static float wetness() {
        return wetness;
    }

    public static float water() {
        return water;
    }

    /** Сила дождя в этом кадре с учётом биома. */
    public static float rain() {
        // Holds the value tick computed at the last AFTER_SKY stage; it is 0 until the first tick
        // runs.
        return rainNow;
    }

    /**
     * Starts at 1.0, so rain is taken at full strength until the first biome sample.
     */
    public static float biomeWetness() {
        return biomeWet;
    }

    /** Сколько кадров нарисовано с включённой водой. */
    public static long frames() {
        // Counts only AFTER_BLOCK_ENTITIES passes where the water shader has our uniforms and
        // water is on, captured or not.
        return frames;
    }

    /** Сняты ли копии сцены в этом кадре. */
    public static boolean sceneLive() {
        return SceneCopy.valid();
    }

    /**
     * One matrix overwritten each frame rather than allocated per call.
     */
    private static final Matrix4f INV = new Matrix4f();
    private static float rainNow;

    private static float biomeWet = 1.0f;
    private static long biomeNanos;
    private static long frames;

    /** Сила дождя = max(гроза, дождь) ванили × влажность биома, в пределах 0..1. */
    private static float rainAt(ClientLevel world, float partialTick) {
        long now = System.nanoTime();
        // biomeNanos == 0 forces a sample on the first call; after that the biome is re-read at
        // most once per second.
        if (biomeNanos == 0 || now - biomeNanos >= BIOME_EVERY_NANOS) {
            biomeNanos = now;
            biomeWet = sampleBiomeWetness();
        }
        float rain = Math.max(world.m_46722_(partialTick), world.m_46661_(partialTick));
        // Example: rain 0.6 in a NONE biome gives 0.6 × 0.85 = 0.51; in a DUST biome the result is
        // always 0.
        return Mth.m_14036_(rain * biomeWet, 0.0f, 1.0f);
    }

    /** Влажность биома под игроком по виду его погодных частиц. */
    private static float sampleBiomeWetness() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return 1.0f;
        var source = KenshiBiomeSource.getActiveInstance();
        if (source == null) return 1.0f;
        KenshiBiomeType biome = source.biomeTypeAt(
                (int) mc.f_91074_.m_20185_(), (int) mc.f_91074_.m_20189_());
        // Example results: MIST keeps rain unchanged, NONE scales it to 85 %, DUST removes it.
        return switch (WeatherParticleSpawner.kindFor(biome)) {
            case MIST -> 1.0f;
            case NONE -> 0.85f;
            case DUST -> 0.0f;
        };
    }

    /** Обновляет мокрость и наполненность луж за прошедшее время кадра. */
    private static void tick(ClientLevel world, float partialTick) {
        long now = System.nanoTime();
        // The first call steps by 0. A stall is capped at 0.5 s, so a 3 s hitch changes the state
        // only as much as 0.5 s would.
        float dt = (lastNanos == 0) ? 0f : Math.min((now - lastNanos) / 1e9f, 0.5f);
        lastNanos = now;
        rainNow = rainAt(world, partialTick);

        // On a world change it returns before the pause check, so a fresh world takes the current
        // rain even while paused, with puddles at 80 % of it.
        if (world != wetFor) { // новый мир: сразу принимаем текущую погоду
            wetFor = world;
            wetness = rainNow;
            water = rainNow * 0.8f;
            return;
        }
        // lastNanos was already advanced above, so paused time is not counted as dt after
        // resuming.
        if (Minecraft.m_91087_().m_91104_()) return; // в паузе состояние не меняется
        wetness = nextWetness(wetness, dt, rainNow, GfxConfig.puddleWetSeconds, GfxConfig.puddleDrySeconds);
        water = nextWater(water, dt, rainNow, GfxConfig.puddleFillSeconds, GfxConfig.puddleDrySeconds);
    }

    /** Следующее значение мокрости: растёт под дождём, иначе высыхает. */
    static float nextWetness(float prev, float dt, float rain, float wetSeconds, float drySeconds) {
        // Rain at or below 0.02 counts as dry, and drying does not depend on rain strength.
        // Example: prev 0.2, dt 0.1, rain 0.5, wetSeconds 10 gives 0.205.
        return rain > 0.02f
                ? Math.min(1.0f, prev + dt * rain / wetSeconds)
                : Math.max(0.0f, prev - dt / drySeconds);
    }

    /** Следующая наполненность луж: копится под дождём, высыхает в 1.6 раза медленнее мокрости. */
    static float nextWater(float prev, float dt, float rain, float fillSeconds, float drySeconds) {
        // Example: with drySeconds 60, full puddles take 96 s to empty, against 60 s for wetness.
        return rain > 0.02f
                ? Math.min(1.0f, prev + dt * rain / fillSeconds)
                : Math.max(0.0f, prev - dt / (drySeconds * 1.6f));
    }

    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (SunShadows.inShadowPass()) return; // теневой проход пропускаем

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel world = mc.f_91073_;
        if (world == null) return;

        // tick must run before pack because pack reads rainNow, wetness and water.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            com.alvidor.client.gfx.GfxConfig.load();
            tick(world, event.getPartialTick());
            // Копии прошлого кадра больше не годятся.
            SceneCopy.stale();
            // Each of the four shaders goes through pack, which skips any shader without the
            // KcCamY uniform.
            net.minecraft.client.renderer.ShaderInstance solid = GameRenderer.m_172640_();
            net.minecraft.client.renderer.ShaderInstance water = GameRenderer.m_172649_();
            pack(solid, mc);
            pack(water, mc);
            pack(GameRenderer.m_172643_(), mc);
            pack(GameRenderer.m_172646_(), mc);
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            ShaderInstance water = GameRenderer.m_172649_();
            // Returning here also skips the frames counter.
            if (!ours(water)) return;
            boolean waterOn = com.alvidor.client.gfx.GfxConfig.water > 0 && !ShaderPackCompat.shaderPackActive();
            // Capture is tried only at a water setting of 1 or more. Between 0 and 1 water is
            // shaded, but live stays false and the samplers stay 0.
            boolean live = waterOn
                    && com.alvidor.client.gfx.GfxConfig.water >= 1
                    && SceneCopy.capture(mc);
            RenderTarget main = mc.m_91385_();
            // The third component tells the shader whether the scene copies are valid this frame.
            water.m_173356_("KcScreen").m_5805_(main.f_83915_, main.f_83916_, live ? 1f : 0f, 0f);
            INV.set(event.getProjectionMatrix()).invert();
            water.m_173356_("KcInvProj").m_5679_(INV);
            // Без копий сцены сэмплеры получают 0.
            water.m_173350_("KcSceneColor", live ? SceneCopy.colourTexture() : 0);
            water.m_173350_("KcSceneDepth", live ? SceneCopy.depthTexture() : 0);
            if (waterOn) frames++;
        }
    }

    /** Есть ли на шейдере наши uniform-ы. */
    private static boolean ours(net.minecraft.client.renderer.ShaderInstance shader) {
        // The KcCamY uniform serves as the marker that a shader carries this mod's uniforms.
        return shader != null && shader.m_173348_("KcCamY") != null;
    }

    private static void pack(net.minecraft.client.renderer.ShaderInstance shader, Minecraft mc) {
        if (!ours(shader)) return;
        // При активном шейдерпаке эффекты выключены.
        boolean waterOn = com.alvidor.client.gfx.GfxConfig.water > 0 && !ShaderPackCompat.shaderPackActive();
        // Milliseconds wrap every hour, so time runs 0..3600 s and keeps float precision.
        float time = (net.minecraft.Util.m_137550_() % 3_600_000L) / 1000f;

        shader.m_173356_("KcWater").m_5805_(
                waterOn ? 1.0f : 0.0f,
                com.alvidor.client.gfx.GfxConfig.water,
                time,
                rainNow);

        TextureAtlas atlas = mc.m_91304_().m_119428_(InventoryMenu.f_39692_);
        // Each named atlas sprite is passed to the shader as four floats through rect.
        rect(shader, "KcWaterStill", atlas.m_118316_(new ResourceLocation("block/water_still")));
        rect(shader, "KcWaterFlow", atlas.m_118316_(new ResourceLocation("block/water_flow")));
        rect(shader, "KcGrassTop", atlas.m_118316_(new ResourceLocation("block/grass_block_top")));

        // The wave scale is floored at 0.25, then divided by 2.5. Example: 1.0 gives 0.4, and 0.1
        // is raised to 0.25, giving 0.1.
        shader.m_173356_("KcWaterShape").m_5805_(
                com.alvidor.client.gfx.GfxConfig.waterWaves,
                Math.max(0.25f, com.alvidor.client.gfx.GfxConfig.waterWaveScale) / 2.5f,
                com.alvidor.client.gfx.GfxConfig.waterWaveSpeed,
                com.alvidor.client.gfx.GfxConfig.waterRoughness);
        shader.m_173356_("KcWaterLook").m_5805_(
                com.alvidor.client.gfx.GfxConfig.waterReflection,
                com.alvidor.client.gfx.GfxConfig.waterClarity,
                com.alvidor.client.gfx.GfxConfig.waterRefraction,
                1.0f);

        float[] tint = com.alvidor.client.gfx.GfxConfig.waterTint;
        // The tint falls back to white (1, 1, 1) when the array is null or has fewer than three
        // entries.
        shader.m_173356_("KcWaterTint").m_5889_(
                tint != null && tint.length >= 3 ? tint[0] : 1f,
                tint != null && tint.length >= 3 ? tint[1] : 1f,
                tint != null && tint.length >= 3 ? tint[2] : 1f);

        // The camera position is wrapped through mod before the narrowing to float.
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        shader.m_173356_("KcWaterCam").m_5889_(
                (float) mod(cam.f_82479_),
                (float) mod(cam.f_82480_),
                (float) mod(cam.f_82481_));

        // With puddles off, wetness and fill go out as 0, but rain and time are still passed.
        boolean puddlesOn = com.alvidor.client.gfx.GfxConfig.puddles > 0 && !ShaderPackCompat.shaderPackActive();
        shader.m_173356_("KcWet").m_5805_(
                puddlesOn ? wetness : 0f,
                puddlesOn ? water : 0f,
                rainNow,
                time);
        shader.m_173356_("KcWetCfg").m_5805_(
                com.alvidor.client.gfx.GfxConfig.puddleCoverage,
                com.alvidor.client.gfx.GfxConfig.puddleScale,
                com.alvidor.client.gfx.GfxConfig.puddleDarkening,
                com.alvidor.client.gfx.GfxConfig.puddleRipples);
        shader.m_173356_("KcWetRefl").m_7971_(
                com.alvidor.client.gfx.GfxConfig.puddleReflection,
                com.alvidor.client.gfx.GfxConfig.puddleDistance);
        // Сбросить копии сцены до их снятия в этом кадре.
        if (shader.m_173348_("KcScreen") != null) {
            shader.m_173350_("KcSceneColor", 0);
            shader.m_173350_("KcSceneDepth", 0);
        }
    }

    /** Координата по модулю 8192, чтобы во float не терялась точность вдали от начала мира. */
    private static double mod(double v) {
        // The result lies in [0, 8192). Example: 10000 gives 1808, and -10 gives -10 + 8192 =
        // 8182, because floor rounds toward negative infinity.
        return v - Math.floor(v / 8192.0) * 8192.0;
    }

    /**
     * Writes four values read from the sprite into the named vec4 uniform, in the order the calls
     * list them.
     */
    private static void rect(ShaderInstance shader, String name, TextureAtlasSprite sprite) {
        shader.m_173356_(name).m_5805_(
                sprite.m_118409_(), sprite.m_118411_(), sprite.m_118410_(), sprite.m_118412_());
    }
}
