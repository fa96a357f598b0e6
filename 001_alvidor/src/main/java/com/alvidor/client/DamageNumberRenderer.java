package com.alvidor.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * 3D-числа урона в мире: текст поднимается над точкой удара и гаснет
 * в последние 40% своей жизни. Серые числа ({@link #GREY}) живут меньше,
 * рисуются мельче, и одновременно их не больше {@code GREY_MAX}.
 */
@OnlyIn(Dist.CLIENT)
public final class DamageNumberRenderer {

    private DamageNumberRenderer() {}

    public static final int GREEN = 0x55FF55;
    public static final int RED = 0xFF5555;
    public static final int GREY = 0xAAAAAA;
    public static final int ORANGE = 0xFF8822;
    private static final int GREY_MAX = 16;
    /** Серые числа живут ~1.3с. **/
    private static final float GREY_LIFETIME = 26f;
    /** Серые числа мельче. **/
    private static final float GREY_SCALE_MULT = 0.72f;

    private static final float LIFETIME = 50f; // 2.5 sec
    private static final float RISE     = 0.032f;   // подъём за тик
    private static final float SCALE    = -0.027f;  // масштаб текста в мире

    private static final List<Num> NUMS = new ArrayList<>();

    private static final class Num {
        final double x, y, z;
        final String text;
        /** RGB без alpha — запекается в ARGB в {@link #render} под актуальный alpha. */
        final int color;
        final long born;          // gameTime
        final boolean grey;
        Num(double x, double y, double z, String text, int color, long born) {
            this.x = x; this.y = y; this.z = z; this.text = text; this.color = color; this.born = born;
            // Grey means an exact RGB match with GREY; alpha bits are ignored.
            this.grey = (color & 0xFFFFFF) == GREY;
        }
        /** Время жизни в тиках. **/
        float lifetime() { return grey ? GREY_LIFETIME : LIFETIME; }
    }

    /**
     * Добавить число в точке {@code (x, y, z)}.
     * NaN = «BLOCK», бесконечность = «FAIL», отрицательное = «MISS», иначе «-N».
     */
    public static void add(double x, double y, double z, float count, int color) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // NaN, infinity and negative values become words. Any other value is cut to an int with a
        // minimum of 1, so 0.4 shows -1 and 7.9 shows -7.
        String text = Float.isNaN(count) ? "BLOCK"
                : Float.isInfinite(count) ? "FAIL"
                : count < 0f ? "MISS" : "-" + Math.max(1, (int) count);
        if ((color & 0xFFFFFF) == GREY) {
            // держим не больше GREY_MAX серых: вытесняем самые старые
            int grey = 0;
            for (Num n : NUMS) if (n.grey) grey++;
            // NUMS is kept in insertion order, so the first grey entry found is the oldest.
            // Removal runs until fewer than 16 remain, leaving at most 16 after the add.
            for (; grey >= GREY_MAX; grey--) {
                for (int i = 0; i < NUMS.size(); i++) {
                    if (NUMS.get(i).grey) { NUMS.remove(i); break; }
                }
            }
        }
        NUMS.add(new Num(x, y, z, text, color, mc.f_91073_.m_46467_()));
    }

    /** Удаляет числа, чьё время жизни вышло. **/
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a level the list is emptied, so numbers from a world just left never show in the
        // next one.
        if (mc.f_91073_ == null) { NUMS.clear(); return; }
        long now = mc.f_91073_.m_46467_();
        // Grey numbers are removed at age 26 ticks, all others at 50.
        NUMS.removeIf(n -> now - n.born >= n.lifetime());
    }

    public static void render(RenderLevelStageEvent event) {
        if (NUMS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long now = mc.f_91073_.m_46467_();
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        Font font = mc.f_91062_;
        for (Num n : NUMS) {
            // Age follows world game time, so the numbers hold still while it does not advance.
            float age = now - n.born;
            float t = age / n.lifetime();
            // Full alpha until 60% of the lifetime, then a linear fall to 0. At lifetime 50 the
            // fade starts at age 30, and age 40 gives 0.5.
            float alpha = t < 0.6f ? 1f : Math.max(0f, 1f - (t - 0.6f) / 0.4f); // last 40% — Fade out
            if (alpha <= 0f) continue;
            // Alpha goes into the top byte. For example, 0.5 gives 127.
            int argb = ((int) (alpha * 255f) << 24) | (n.color & 0xFFFFFF);
            // A number rises 0.032 blocks per tick, so an ordinary one climbs 1.6 blocks over its
            // 50 ticks.
            float rise = age * RISE;
            ps.m_85836_();
            // The position is made relative to the camera.
            ps.m_85837_(n.x - cam.f_82479_, n.y + rise - cam.f_82480_, n.z - cam.f_82481_);
            ps.m_252781_(event.getCamera().m_253121_()); // билборд к камере
            float sc = n.grey ? SCALE * GREY_SCALE_MULT : SCALE;
            ps.m_85841_(sc, sc, sc);
            // Shifts left by half the text width to centre it on the point.
            float tx = -font.m_92895_(n.text) / 2f;
            // видно сквозь стены, полная яркость
            font.m_271703_(n.text, tx, 0f, argb, false, ps.m_85850_().m_252922_(),
                    buf, Font.DisplayMode.SEE_THROUGH, 0, 15728880);
            ps.m_85849_();
        }
        // Flushed once after the loop, so all numbers are drawn as one batch.
        buf.m_109911_();
    }
}
