package com.alvidor.client.gfx;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Динамические источники света для шейдеров мира: параметры ламп из
 * {@link PointLights} упаковываются в текстуру KcLamps, а кубы видимости
 * вокруг каждой лампы - в текстуру KcLampDyn.
 */
@OnlyIn(Dist.CLIENT)
public final class LampGrid {

    private LampGrid() {}

    /** Число текселей RGBA на одну лампу. */
    static final int DYN_TEXELS = 4;
    /**
     * One row of 16 RGBA texels at 4 texels per lamp holds four lamps. This matches DYN_KEY and
     * the four strips in DYN_H.
     */
    static final int TEX_W = 16;

    // Куб видимости DYN_D^3 раскладывается срезами по Z в сетку DYN_TILES x 3,
    // каждая лампа занимает полосу высотой DYN_LAMP_H.
    static final int DYN_D = 2 * LampVisibility.R + 1;
    /** Срезов в одном ряду. */
    static final int DYN_TILES = 8;
    /**
     * With R = 8: DYN_D = 17 and DYN_W = 136. The 17 slices fill rows of 8, 8 and 1, so DYN_LAMP_H
     * = 51 and DYN_H = 204.
     */
    static final int DYN_W = DYN_D * DYN_TILES;
    static final int DYN_LAMP_H = 3 * DYN_D;
    static final int DYN_H = DYN_LAMP_H * 4;

    private static int lampTex = -1;

    private static int dynTex = -1;
    // Параметры ламп для KcLamps.
    private static final java.nio.FloatBuffer DYN = MemoryUtil.memAllocFloat(TEX_W * DYN_TEXELS);
    // Полоса одной лампы для KcLampDyn.
    private static final java.nio.ByteBuffer DYN_VIS =
            MemoryUtil.memAlloc(DYN_W * DYN_LAMP_H);
    // Блок, для которого посчитан куб каждого слота; куб пересчитывается при смене блока.
    private static final long[] DYN_KEY = new long[4];
    // Уровень яркости, с которым посчитан куб каждого слота.
    private static final int[] DYN_EMIT = new int[4];
    /**
     * Scratch cube, reused for each slot as it is recomputed.
     */
    private static final byte[] DYN_CUBE = new byte[LampVisibility.D3];
    // Диагностика для F3: сколько кубов пересчитано и время последнего.
    private static int cubes;
    private static long cubeNanos;

    private static boolean on() {
        // Lamps need all three switches on.
        return GfxConfig.enabled && GfxConfig.warmBlockLight && GfxConfig.handLights;
    }

    /** Обновить лампы и их текстуры. Вызывается каждый кадр. */
    public static void frame(ClientLevel level, Camera camera, float partialTick) {
        if (!on()) {
            // When off, the textures stay allocated, but pack binds 0 and reports zero lamps.
            PointLights.reset();
            return;
        }
        PointLights.frame(level, camera, partialTick);
        // The textures are created lazily on the first enabled frame.
        if (lampTex < 0) createTextures();
        writeDynamic(level, camera.m_90583_());
    }

    /** Сбросить посчитанные кубы и лампы. */
    public static void reset() {
        // Every slot is marked stale, so the next frame recomputes its cube.
        java.util.Arrays.fill(DYN_KEY, Long.MIN_VALUE);
        PointLights.reset();
    }

    /** Передать текстуры и uniform'ы ламп в шейдер. */
    public static void pack(ShaderInstance shader, Vec3 eye) {
        boolean use = on() && lampTex >= 0;
        float handLamps = GfxConfig.warmBlockLight ? 1f : 0f;
        shader.m_173350_("KcLamps", use ? lampTex : 0);
        shader.m_173350_("KcLampDyn", use ? dynTex : 0);
        // Fractional part of the eye position, e.g. x = -3.25 gives floor -4 and 0.75.
        shader.m_173356_("KcLampGrid").m_5805_(
                (float) (eye.f_82479_ - Math.floor(eye.f_82479_)),
                (float) (eye.f_82480_ - Math.floor(eye.f_82480_)),
                (float) (eye.f_82481_ - Math.floor(eye.f_82481_)),
                1f);
        // Время в секундах, зацикленное на час.
        float clock = Util.m_137550_() % 3600000L / 1000f;
        shader.m_173356_("KcLampInfo").m_5805_(
                use ? PointLights.dynamicCount() : 0f, clock, handLamps,
                GfxConfig.pointLightStrength);
    }

    /**
     * Записать параметры ламп в KcLamps; куб видимости лампы пересчитывается
     * только когда она перешла в другой блок или сменила уровень яркости.
     */
    private static void writeDynamic(ClientLevel level, Vec3 eye) {
        // All 64 floats are cleared (capacity << 2 bytes), so unused slots and unwritten fields
        // read as zero.
        MemoryUtil.memSet(MemoryUtil.memAddress(DYN, 0), 0, ((DYN.capacity())<<2));
        int n = PointLights.dynamicCount();
        int ex = (int) Math.floor(eye.f_82479_), ey = (int) Math.floor(eye.f_82480_), ez = (int) Math.floor(eye.f_82481_);
        for (int i = 0; i < n; i++) {
            float e = PointLights.dynamic(i, 7);
            // Brightness 0..1 becomes a 0..15 level, e.g. 0.5 gives 8.
            int emit = Math.round(e * 15f);
            // Each lamp takes 16 floats. Fields 0-3 are raw, 4-6 are color times brightness, 7 is
            // phase, 8 is raw, 9 is the level, and 12-14 are the cube center.
            int o = i * DYN_TEXELS * 4;
            DYN.put(o, PointLights.dynamic(i, 0));
            DYN.put(o + 1, PointLights.dynamic(i, 1));
            DYN.put(o + 2, PointLights.dynamic(i, 2));
            DYN.put(o + 3, PointLights.dynamic(i, 3));
            DYN.put(o + 4, PointLights.dynamic(i, 4) * e);
            DYN.put(o + 5, PointLights.dynamic(i, 5) * e);
            DYN.put(o + 6, PointLights.dynamic(i, 6) * e);
            // Фаза мерцания: своя для каждого слота, 0 - без мерцания.
            float phase = PointLights.dynamic(i, 9) > 0.5f ? 1f + ((i * 0.371f) % 1f) : 0f;
            DYN.put(o + 7, phase);
            DYN.put(o + 8, PointLights.dynamic(i, 8));
            DYN.put(o + 9, emit);
            // Блок, в котором стоит лампа (её позиция задана относительно глаза).
            long key = BlockPos.m_121882_(
                    (int) Math.floor(eye.f_82479_ + PointLights.dynamic(i, 0)),
                    (int) Math.floor(eye.f_82480_ + PointLights.dynamic(i, 1)),
                    (int) Math.floor(eye.f_82481_ + PointLights.dynamic(i, 2)));
            // A cube is recomputed only when its lamp changes block or level. Block edits around a
            // lamp that stays put are not seen until reset or a move.
            if (DYN_KEY[i] != key || DYN_EMIT[i] != emit) {
                DYN_KEY[i] = key;
                DYN_EMIT[i] = emit;
                long t0 = System.nanoTime();
                LampVisibility.compute(level, BlockPos.m_121983_(key), BlockPos.m_122008_(key),
                        BlockPos.m_122015_(key), emit, DYN_CUBE);
                writeDynCube(i);
                // Only the time of the most recent recompute is kept.
                cubeNanos = System.nanoTime() - t0;
                cubes++;
            }
            // Центр куба относительно блока глаза.
            DYN.put(o + 12, BlockPos.m_121983_(DYN_KEY[i]) - ex);
            DYN.put(o + 13, BlockPos.m_122008_(DYN_KEY[i]) - ey);
            DYN.put(o + 14, BlockPos.m_122015_(DYN_KEY[i]) - ez);
        }
        GlStateManager._bindTexture(lampTex);
        // Float rows, so alignment 4.
        unpack(4);
        DYN.position(0);
        // The whole row is uploaded every frame, zeroed slots included.
        org.lwjgl.opengl.GL11.glTexSubImage2D(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0,
                0, 0, TEX_W, 1, org.lwjgl.opengl.GL11.GL_RGBA,
                org.lwjgl.opengl.GL11.GL_FLOAT, DYN);
        GlStateManager._bindTexture(0);
    }

    private static void writeDynCube(int slot) {
        // Срезы куба по Z раскладываются плиткой по DYN_TILES в ряд.
        for (int z = 0; z < DYN_D; z++) {
            // For example, slice z = 9 lands at tx = 17, ty = 17.
            int tx = (z % DYN_TILES) * DYN_D, ty = (z / DYN_TILES) * DYN_D;
            for (int y = 0; y < DYN_D; y++) {
                int at = (ty + y) * DYN_W + tx;
                for (int x = 0; x < DYN_D; x++)
                    DYN_VIS.put(at + x, DYN_CUBE[LampVisibility.index(x - LampVisibility.R,
                            y - LampVisibility.R, z - LampVisibility.R)]);
            }
        }
        GlStateManager._bindTexture(dynTex);
        // Byte rows are uploaded with alignment 1, so any row width is read tightly packed.
        unpack(1);
        DYN_VIS.position(0);
        // Each slot overwrites only its own strip, starting at y = slot * 51.
        org.lwjgl.opengl.GL11.glTexSubImage2D(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0,
                0, slot * DYN_LAMP_H, DYN_W, DYN_LAMP_H,
                org.lwjgl.opengl.GL11.GL_RED,
                org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, DYN_VIS);
        GlStateManager._bindTexture(0);
    }

    private static void createTextures() {
        lampTex = texture(GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, TEX_W, 1, 0,
                GL11.GL_RGBA, GL11.GL_FLOAT, (java.nio.FloatBuffer) null);
        dynTex = texture(GL11.GL_LINEAR);
        org.lwjgl.opengl.GL11.glTexImage2D(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0,
                GL30.GL_R8, DYN_W, DYN_H, 0,
                org.lwjgl.opengl.GL11.GL_RED,
                org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        GlStateManager._bindTexture(0);
        // New textures have undefined contents, so every slot is marked stale to force its cube to
        // upload.
        java.util.Arrays.fill(DYN_KEY, Long.MIN_VALUE);
    }

    private static int texture(int filter) {
        int id = GlStateManager._genTexture();
        GlStateManager._bindTexture(id);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        return id;
    }

    private static void unpack(int row) {
        // Unpack state left by other code is cleared, so uploads read the buffer from its start,
        // tightly packed.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, row);
    }

    /** Строка HUD F3. */
    public static String line() {
        return String.format(Locale.ROOT,
                "лампы мира - ванильный свет · %s · кубов видимости %d (последний %.0f мкс)",
                PointLights.line(), cubes, cubeNanos / 1e3f);
    }
}
