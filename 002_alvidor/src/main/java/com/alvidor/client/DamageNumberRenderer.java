/*
 * Keeps a client-side list of floating damage labels and draws them in the world. Callers add a
 * label with a position, an amount and a color. tick drops labels older than their lifetime, and
 * render draws each remaining label every frame, rising and fading while it faces the camera. The
 * list is shared static state, and grey labels are capped in number, live shorter and are drawn
 * smaller.
 */
package com.alvidor.client;

import com.alvidor.dev.TrailerClock;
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

/** Плавающие цифры урона над целями. */
@OnlyIn(Dist.CLIENT)
public final class DamageNumberRenderer {
    private DamageNumberRenderer() {}

    public static final int GREEN = 0x55FF55;
    public static final int RED = 0xFF5555;
    public static final int GREY = 0xAAAAAA;
    public static final int ORANGE = 0xFFAA22;
    /** Цвета глянцевых ударов: по конечности и по голове. */
    public static final int GLANCE_LIMB = 0xA9BCC8;
    public static final int GLANCE_HEAD = 0xE6C86A;
    /** Глянцевое по конечности мельче обычного, по голове - крупнее. */
    private static final float GLANCE_LIMB_SCALE = 0.7F;
    private static final float GLANCE_HEAD_SCALE = 1.1F;
    private static final int GREY_MAX = 16;
    private static final float GREY_LIFETIME = 26;
    private static final float GREY_SCALE_MULT = 0.72F;

    private record Num(double x, double y, double z, String text, int color, long born, boolean grey,
                       float scale) {
        float lifetime() {
            return grey ? GREY_LIFETIME : LIFETIME;
        }
    }

    private static final float LIFETIME = 50;
    private static final float RISE = 0.032F;
    private static final float SCALE = -0.027F;
    private static final List<Num> NUMS = new ArrayList<>();

    public static void add(double x, double y, double z, float amount, int color) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // The amount picks the label: NaN shows BLOCK, an infinity shows FAIL and any negative
        // value shows MISS. Otherwise the label is the whole part with a minus sign, at least 1,
        // so 0.4 shows -1 and 7.9 shows -7.
        String text = Float.isNaN(amount) ? "BLOCK"
                : Float.isInfinite(amount) ? "FAIL"
                : amount < 0 ? "MISS" : "-" + Math.max(1, (int) amount);
        // Серых цифр держим не больше GREY_MAX: лишние самые старые убираем.
        if ((color & 0x00FFFFFF) == GREY) {
            // When the new label is grey, the oldest grey labels in list order are dropped until
            // fewer than GREY_MAX remain. With 16 grey labels present, one is removed and the add
            // brings the count back to 16.
            int greyCount = 0;
            for (Num n : NUMS) if (n.grey) greyCount++;
            while (greyCount >= GREY_MAX) {
                for (int i = 0; i < NUMS.size(); i++)
                    if (NUMS.get(i).grey) { NUMS.remove(i); break; }
                greyCount--;
            }
        }
        // amount -2 / -3 - глянцевый удар по конечности / по голове.
        float scale = amount == -2 ? GLANCE_LIMB_SCALE : amount == -3 ? GLANCE_HEAD_SCALE : 1.0F;
        // The grey flag is taken from the color's low 24 bits, so an alpha byte does not change
        // it. The birth time is the world time that tick and render use to age the label.
        NUMS.add(new Num(x, y, z, text, color, mc.f_91073_.m_46467_(), (color & 0x00FFFFFF) == GREY, scale));
    }

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) { NUMS.clear(); return; }
        long now = mc.f_91073_.m_46467_();
        // A label expires once its age reaches its lifetime: 50 for normal labels, 26 for grey
        // ones.
        NUMS.removeIf(n -> now - n.born >= n.lifetime());
    }

    public static void render(RenderLevelStageEvent event) {
        if (TrailerClock.camActive) return; // трейлер: цифры не в кадр
        if (NUMS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long now = mc.f_91073_.m_46467_();
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        Font font = mc.f_91062_;
        for (Num n : NUMS) {
            float age = now - n.born;
            float t = age / n.lifetime();
            // Opacity stays full for the first 60% of the lifetime and then falls linearly to
            // zero. A normal label at age 40 has t = 0.8 and alpha 0.5, which gives an alpha byte
            // of 127.
            float alpha = t < 0.6F ? 1.0F : Math.max(0, 1.0F - (t - 0.6F) / 0.4F);
            if (alpha <= 0) continue;
            int argb = ((int) (alpha * 255) << 24) | (n.color & 0x00FFFFFF);

            // The label climbs 0.032 per unit of age, so a normal label ends 1.6 blocks above its
            // start.
            float rise = age * RISE;
            ps.m_85836_();
            // The pose is moved to the label's position relative to the camera, then turned with
            // the camera's rotation so the text faces the viewer.
            ps.m_85837_(n.x - cam.f_82479_, n.y + rise - cam.f_82480_, n.z - cam.f_82481_);
            ps.m_252781_(event.getCamera().m_253121_());
            // Grey labels are drawn at 72% of the base size, and glance labels apply their own
            // multiplier on top; a limb glance is 0.7 times the base.
            float sc = (n.grey ? SCALE * GREY_SCALE_MULT : SCALE) * n.scale;
            ps.m_85841_(sc, sc, sc);
            // Shifting left by half the text width centers the label on its point.
            float tx = -font.m_92895_(n.text) / 2.0F;
            font.m_271703_(n.text, tx, 0, argb, false, ps.m_85850_().m_252922_(), buf,
                Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
            ps.m_85849_();
        }
        // Buffered text for all labels is submitted once, after the loop.
        buf.m_109911_();
    }
}
