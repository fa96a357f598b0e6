/*
 * Darkens the fog while the camera is in the Dark Waters area of the overworld, and shows a title
 * once on each entry. The fog distance and fog color handlers both read one density from
 * DarkWaters.fog at the camera's position. When that density is zero or less, they leave other
 * handlers' fog untouched. A client tick compares whether the player is in the zone with the
 * previous tick to detect entry.
 */
package com.alvidor.client;

import com.alvidor.client.gui.BiomeTitleHud;
import com.alvidor.worldgen.DarkWaters;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Тёмные Воды: плотный тёмный туман в координатной зоне (см. DarkWaters)
 * и надпись при входе в неё.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class DarkWatersClient {
    private DarkWatersClient() {}

    /**
     * Whether the player was in the zone on the previous client tick, so the title fires only on
     * the change from outside to inside.
     */
    private static boolean was;

    /** Зона = координаты + измерение верхнего мира. */
    public static boolean inside() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.f_91073_ != null
            && mc.f_91073_.m_46472_().equals(Level.f_46428_)
            && DarkWaters.inside(mc.f_91074_.m_20185_(), mc.f_91074_.m_20189_());
    }

    private static float density() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null
                || !mc.f_91073_.m_46472_().equals(Level.f_46428_)) return 0;
        // Плотность считаем по позиции камеры.
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        return (float) DarkWaters.fog(cam.f_82479_, cam.f_82481_);
    }

    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog e) {
        float f = density();
        if (f <= 0) return;     // вне зоны чужой туман не трогаем
        // Дальность тумана по f^1.6: от обычной (не меньше 120) до 7 блоков.
        float far = Mth.m_14179_((float) Math.pow(f, 1.6), Math.max(e.getFarPlaneDistance(), 120), 7);
        e.setNearPlaneDistance(0);
        e.setFarPlaneDistance(Math.min(e.getFarPlaneDistance(), far));
        // Forge applies changed fog distances only when this event is cancelled.
        e.setCanceled(true);
    }

    /** Цвет тумана тянем к почти чёрному. */
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor e) {
        float f = density();
        if (f <= 0) return;
        // Each channel is blended toward a near-black tint by the density. At f = 1 the color is
        // exactly 0.004, 0.006, 0.009; at f = 0.5 it is half the original plus half of that tint.
        float k = 1 - f;
        e.setRed(e.getRed() * k + 0.004F * f);
        e.setGreen(e.getGreen() * k + 0.006F * f);
        e.setBlue(e.getBlue() * k + 0.009F * f);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        // Only the END phase is handled, so the check runs once per tick.
        if (e.phase != TickEvent.Phase.END) return;
        boolean now = inside();
        if (now && !was) {
            // Вход в зону - надпись-омен.
            BiomeTitleHud.omen(
                I18n.m_118938_("alvidor.darkwaters.title"),
                I18n.m_118938_("alvidor.darkwaters.subtitle"));
        }
        was = now;
    }
}
