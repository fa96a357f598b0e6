/*
 * Replaces vanilla rain with a shader-drawn cube of drops tiled around the camera, plus its own
 * splash particles and drip sounds. amount() gives the rain strength used by both entry points.
 * render() draws each frame through draw(), which builds the static drop buffer once and fills the
 * rain shader's uniforms. tick() spawns splashes, plays sound and refreshes the height map texture
 * that draw passes to the shader. Both render and tick return false outside the overworld or while
 * a shader pack is active, so vanilla takes over; render also does so for good after its first
 * exception.
 */
package com.alvidor.client.sky;

import com.alvidor.AlviDor;
import com.alvidor.client.sky.atmo.Atmosphere;
import com.alvidor.client.sky.atmo.ZoneAtmosphere;
import com.alvidor.dev.TrailerClock;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.FloatBuffer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

/**
 * Свой дождь: капли в кубе вокруг камеры рисует шейдер rain, а частицы
 * и звук капель заменяют ванильные.
 */
@OnlyIn(Dist.CLIENT)
public final class RainRenderer {

    /**
     * Each drop is four vertices, so the static buffer holds 24000 vertices, built once in
     * ensureBuffer.
     */
    private static final int DROPS = 6000;
    /** Размер куба капель по XZ и по Y. */
    private static final float BOX_XZ = 40f;
    /**
     * Sent as RainBox (BOX_XZ, BOX_Y, BOX_XZ) and also used as the modulus for RainCamMod, so both
     * uses see the same box size.
     */
    private static final float BOX_Y = 30f;
    /** Сторона карты высот (MOTION_BLOCKING) вокруг камеры. */
    private static final int MAP = 64;
    /** Ниже этой силы дождь не рисуется. */
    private static final float MIN_AMOUNT = 0.01f;

    private RainRenderer() {}

    /**
     * Captured at class load; render measures shader time in seconds from this point.
     */
    private static final long START = System.nanoTime();

    /**
     * Null until the first draw; release() closes it and sets it back to null, so the next draw
     * rebuilds it.
     */
    private static VertexBuffer drops;
    private static final ResourceLocation DROP_TEX =
            new ResourceLocation("alvidor", "textures/environment/kenshi_rain.png");

    /** Карта высот: GL-текстура + нативный буфер под glTexSubImage2D. */
    private static int heightTexture;
    /**
     * Native buffer of MAP*MAP floats, allocated once and filled row by row (z outer, x inner) on
     * each upload.
     */
    private static FloatBuffer heights;
    /**
     * World X of the map's first column, which is the camera block X minus 32; draw sends it
     * relative to the camera.
     */
    private static int mapOriginX;
    private static int mapOriginZ;
    /**
     * Set after each upload; cleared by tick when rain is too weak and by release, so draw then
     * sends a zero flag instead of the map.
     */
    private static boolean mapReady;

    /**
     * Set by the first RuntimeException in draw; nothing here clears it, so render keeps returning
     * false afterwards.
     */
    private static boolean broken;
    /** Счётчик звука капель. */
    private static int rainSoundTime;
    /**
     * Scratch array: it first receives the horizon colour, then is overwritten in place with the
     * final drop colour.
     */
    private static final float[] COLOUR = new float[3];

    /** Сила дождя (0..1) - общая формула для render и tick. */
    public static float amount(ClientLevel level, float partialTick) {
        // Только в верхнем мире и если трейлерный режим не выключил дождь.
        if (level.m_46472_() != Level.f_46428_ || TrailerClock.noRain) {
            // Zero makes both render and tick treat the rain as too weak.
            return 0f;
        }
        // Vanilla rain is scaled by the zone cap, but the cap is never taken below 0.15; for
        // example, rain 1.0 with cap 0.05 gives 0.15.
        float vanilla = level.m_46722_(partialTick) * Math.max(ZoneAtmosphere.rainCap(), 0.15f);
        // Zone rain can lift the result above the scaled vanilla value; for example, vanilla 0.15
        // and zone 0.6 give 0.6.
        return Mth.m_14036_(Math.max(vanilla, ZoneAtmosphere.rain()), 0f, 1f);
    }

    /** @return true если дождь обработан своим пайплайном - LevelRenderer ваниль не рисует. */
    public static boolean render(ClientLevel level, int ticks, float partialTick,
                                 double camX, double camY, double camZ) {
        // Returning false lets vanilla rain draw instead.
        if (broken || ShaderPackCompat.shaderPackActive()) {
            return false;
        }
        // Null when the rain shader failed to load or was never registered in
        // SkyShaders.onRegisterShaders.
        ShaderInstance shader = SkyShaders.rain();
        if (shader == null || level.m_46472_() != Level.f_46428_) {
            return false;
        }
        float amount = amount(level, partialTick);
        if (amount < MIN_AMOUNT) {
            // Тихо - ваниль всё равно не рисовала бы.
            return true;
        }
        try {
            draw(level, shader, amount, (System.nanoTime() - START) / 1e9f, camX, camY, camZ);
            return true;
        } catch (RuntimeException e) {
            // From here on, render returns false at its first check and vanilla rain is used.
            broken = true;
            AlviDor.LOGGER.error("[rain] свой дождь упал - до перезапуска ванильный", e);
            return false;
        }
    }

    /**
     * Uploads every rain uniform, then draws the whole drop buffer in one call; the finally block
     * restores the changed GL state even if the draw throws.
     */
    private static void draw(ClientLevel level, ShaderInstance shader, float amount,
                             float time, double camX, double camY, double camZ) {
        ensureBuffer();
        Atmosphere.update(level, Minecraft.m_91087_().m_91296_());

        // Цвет капель - от яркости горизонта и тонировки зоны, сила растёт с дождём.
        float[] tint = ZoneAtmosphere.rainTint();
        // Only the brightness of this horizon colour is used below.
        Atmosphere.horizonToward(0f, 1f, COLOUR);
        // Rec. 709 luminance weights.
        float luma = 0.2126f * COLOUR[0] + 0.7152f * COLOUR[1] + 0.0722f * COLOUR[2];
        // Keeps drops visible in dark scenes; for example, luma 0.05 becomes 0.12.
        float bright = Mth.m_14036_(luma, 0.12f, 1f);
        // Goes from 0.176 at amount 0 to 0.32 at amount 1.
        float strength = 0.32f * (0.55f + 0.45f * amount);
        for (int i = 0; i < 3; i++) {
            // Dividing by green (at least 0.3) makes green equal bright*strength; for example,
            // tint (0.6,0.8,1.0), bright 0.5 and amount 1 give (0.12,0.16,0.2).
            COLOUR[i] = tint[i] * bright * strength / Math.max(tint[1], 0.3f);
        }

        // Текстура капель со сглаживанием, без мип-карт.
        AbstractTexture tex = Minecraft.m_91087_().m_91097_().m_118506_(DROP_TEX);
        tex.m_117960_(true, false);
        shader.m_173350_("RainTex", tex.m_117963_());

        shader.m_173356_("RainBox").m_5889_(BOX_XZ, BOX_Y, BOX_XZ);
        // Камера по модулю размера куба - капли тайлятся вокруг неё.
        shader.m_173356_("RainCamMod").m_5889_(
                (float) mod(camX, BOX_XZ), (float) mod(camY, BOX_Y), (float) mod(camZ, BOX_XZ));
        shader.m_173356_("RainCamY").m_5985_((float) camY);
        // Время по модулю 3600 с - чтобы float не терял точность.
        shader.m_173356_("RainTime").m_5985_((float) mod(time, 3600));
        // Пелена: от тонкого дождика (0.15) до ливня (1.0).
        shader.m_173356_("RainAmount").m_5985_(Mth.m_14036_(0.15f + 0.85f * amount, 0f, 1f));
        shader.m_173356_("RainColor").m_5805_(COLOUR[0], COLOUR[1], COLOUR[2], 1f);
        // Ветер медленно поворачивается и крепнет с облачностью.
        float windAngle = (float) (time * 0.01);
        // Wind speed is 0.08 at overcast 0 and 0.26 at overcast 1.
        float wind = 0.08f + 0.18f * Atmosphere.overcast();
        shader.m_173356_("RainWind").m_7971_(
                Mth.m_14089_(windAngle) * wind, Mth.m_14031_(windAngle) * wind);

        // The fourth component of RainHeightInfo is 1 when a map is bound and 0 in the else
        // branch.
        if (mapReady && heightTexture != 0) {
            shader.m_173350_("RainHeight", heightTexture);
            // Offset from the camera to the map origin; for example, camera x 100.5 gives origin
            // 68 and offset -32.5.
            shader.m_173356_("RainHeightInfo").m_5805_(
                    (float) (mapOriginX - camX), (float) (mapOriginZ - camZ), MAP, 1f);
        } else {
            shader.m_173356_("RainHeightInfo").m_5805_(0f, 0f, MAP, 0f);
        }

        RenderSystem.enableDepthTest();
        // Depth test stays on so drops are hidden behind geometry, but drops write no depth.
        RenderSystem.depthMask(false);
        // Culling is off so the quads show from both sides.
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // Аддитивное смешивание: src + dst - свет ложится на сцену.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
        try {
            drops.m_85921_();
            drops.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(),
                    shader);
        } finally {
            // Default blend, cull and depth mask are restored here; depth test is left enabled.
            VertexBuffer.m_85931_();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
        }
    }

    /**
     * Uses a fixed seed, so the drop layout is the same on every run and after every rebuild.
     */
    private static void ensureBuffer() {
        if (drops != null) {
            return;
        }
        // Капля - 4 вершины в одной случайной точке XZ: целая часть Y - номер угла,
        // дробная - случайная фаза (не выше 0.999, чтобы не перескочить на следующий угол).
        RandomSource random = RandomSource.m_216335_(24301L);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        for (int i = 0; i < DROPS; i++) {
            float x = random.m_188501_();
            float z = random.m_188501_();
            float h = Math.min(random.m_188501_(), 0.999f);
            for (int c = 0; c < 4; c++) {
                // All four vertices share x and z; for example, h 0.25 gives y values 0.25, 1.25,
                // 2.25 and 3.25.
                bb.m_5483_(x, c + h, z).m_5752_();
            }
        }
        // STATIC usage because the data is uploaded once and never changed.
        drops = new VertexBuffer(VertexBuffer.Usage.STATIC);
        drops.m_85921_();
        drops.m_231221_(bb.m_231175_());
        VertexBuffer.m_85931_();
    }

    // === Частицы и звук капель ===

    /** @return true если капли и звук обработаны здесь - ванильные не нужны. */
    public static boolean tick(ClientLevel level, int ticks, net.minecraft.client.Camera camera) {
        // Returning false lets vanilla splashes and sound run instead; unlike render, this does
        // not check broken.
        if (level.m_46472_() != Level.f_46428_ || ShaderPackCompat.shaderPackActive()) {
            return false;
        }
        float amount = amount(level, 1f);
        if (amount < MIN_AMOUNT) {
            // Makes draw ignore the stale map until rain returns and a fresh map is uploaded.
            mapReady = false;
            return true;
        }
        Minecraft mc = Minecraft.m_91087_();
        BlockPos at = BlockPos.m_274446_(camera.m_90583_());
        // The map is recentred on the camera block every tick while it rains.
        updateHeights(level, at);

        // f is the amount, halved unless the static check on Minecraft passes.
        float f = amount / (Minecraft.m_91405_() ? 1f : 2f);
        // Seeded by tick number, so the same tick always yields the same splash positions.
        RandomSource random = RandomSource.m_216335_(ticks * 312987231L);
        BlockPos last = null;
        // The cast happens before the division; for example, f 0.5 gives 25 splashes, or 12 with
        // DECREASED particles.
        int count = (int) (100f * f * f)
                / (mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.DECREASED ? 2 : 1);
        for (int j = 0; j < count; j++) {
            BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING,
                    at.m_7918_(random.m_188503_(21) - 10, 0, random.m_188503_(21) - 10));
            // Skips columns whose top is not above level.m_141937_() or lies more than 10 blocks
            // from the camera Y.
            if (top.m_123342_() > level.m_141937_() && Math.abs(top.m_123342_() - at.m_123342_()) <= 10) {
                // last is the block below the top and is kept for the sound even if the loop
                // breaks right after.
                last = top.m_7495_();
                // At MINIMAL particles, the first valid column is used only for sound and no
                // particle is spawned.
                if (mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL) {
                    break;
                }
                double dx = random.m_188500_();
                double dz = random.m_188500_();
                BlockState state = level.m_8055_(last);
                // Splashes sit at the higher of the block shape height at (dx, dz) and the fluid
                // height of that block.
                double h = Math.max(
                        state.m_60812_(level, last).m_83290_(Direction.Axis.Y, dx, dz),
                        level.m_6425_(last).m_76155_(level, last));
                level.m_7106_(ParticleTypes.f_123761_, last.m_123341_() + dx, last.m_123342_() + h,
                        last.m_123343_() + dz, 0, 0, 0);
            }
        }
        // The counter is compared before it is incremented and is reset after each sound, so every
        // silent tick raises the chance of the next sound.
        if (last != null && random.m_188503_(3) < rainSoundTime++) {
            rainSoundTime = 0;
            // Под крышей звук тише и ниже.
            boolean roof = last.m_123342_() > at.m_123342_() + 1
                    && level.m_5452_(Heightmap.Types.MOTION_BLOCKING, at).m_123342_() > at.m_123342_();
            // Volume runs from 40% to 100% of the base with amount; for example, open sky at
            // amount 0.5 gives 0.2*0.7=0.14.
            level.m_245747_(last, roof ? SoundEvents.f_12542_ : SoundEvents.f_12541_,
                    SoundSource.WEATHER, (roof ? 0.1f : 0.2f) * (0.4f + 0.6f * amount),
                    roof ? 0.5f : 1f, false);
        }
        return true;
    }

    /**
     * On the first call, creates a nearest-filtered texture and the native buffer. Every call then
     * recentres a 64x64 window on the block and uploads its heights.
     */
    private static void updateHeights(ClientLevel level, BlockPos at) {
        if (heightTexture == 0) {
            heightTexture = GlStateManager._genTexture();
            GlStateManager._bindTexture(heightTexture);
            GlStateManager._texParameter(3553, 10241, GL11.GL_NEAREST);
            GlStateManager._texParameter(3553, 10240, GL11.GL_NEAREST);
            GlStateManager._texParameter(3553, 10242, 33071);
            GlStateManager._texParameter(3553, 10243, 33071);
            // R32F: одна float-высота на тексель.
            GL11.glTexImage2D(3553, 0, 33326, MAP, MAP, 0, GL11.GL_RED,
                    GL11.GL_FLOAT, (FloatBuffer) null);
            heights = MemoryUtil.memAllocFloat(MAP * MAP);
        }
        // The window spans the camera block -32 to +31 on each axis.
        mapOriginX = at.m_123341_() - MAP / 2;
        mapOriginZ = at.m_123343_() - MAP / 2;
        // Resets the position so the loop refills from index 0.
        heights.clear();
        for (int z = 0; z < MAP; z++) {
            for (int x = 0; x < MAP; x++) {
                heights.put(level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                        mapOriginX + x, mapOriginZ + z));
            }
        }
        // Sets the limit to the 4096 floats written, so the upload reads exactly the map.
        heights.flip();
        GlStateManager._bindTexture(heightTexture);
        // Pixel store state is reset so state left by other code cannot shift the rows.
        GlStateManager._pixelStore(3314, 0); // ROW_LENGTH
        GlStateManager._pixelStore(3316, 0); // SKIP_PIXELS
        GlStateManager._pixelStore(3315, 0); // SKIP_ROWS
        GlStateManager._pixelStore(3317, 4); // ALIGNMENT
        GL11.glTexSubImage2D(3553, 0, 0, 0, MAP, MAP, GL11.GL_RED, GL11.GL_FLOAT, heights);
        GlStateManager._bindTexture(0);
        mapReady = true;
    }

    /**
     * The height texture stays allocated and updateHeights reuses it; only the drop buffer is
     * rebuilt on the next draw.
     */
    public static void release() {
        if (drops != null) {
            drops.close();
            drops = null;
        }
        // heightTexture и heights не освобождаются.
        mapReady = false;
    }

    /**
     * Floored modulo that stays in [0, m) for positive m; for example, mod(-5, 40) is 35, while -5
     * % 40 is -5.
     */
    private static double mod(double v, double m) {
        return v - Math.floor(v / m) * m;
    }
}
