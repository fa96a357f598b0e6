package com.alvidor.client.flight;

import com.alvidor.client.gui.GunnerAimHud;
import com.alvidor.client.ui.KeyHint;
import com.alvidor.config.KenshiClientConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** The flight crosshair while the jet orientation is active: a dashed cone rim, a
 *  center cross, the stick's aim ring with a leader line from the center, and key
 *  hints below the rim. */
@Mod.EventBusSubscriber(modid = "alvidor", value = Dist.CLIENT)
public final class FlightAimHud {
    private FlightAimHud() {}

    @SubscribeEvent
    public static void onCrosshair(RenderGuiOverlayEvent.Pre event) {
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) return;
        if (!JetFlightClient.orientActive()) return;   // not flying → vanilla crosshair
        // The cancel comes before the early return below, so the vanilla crosshair stays hidden
        // even when nothing else is drawn.
        event.setCanceled(true);                        // the cone HUD replaces the crosshair
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) return;
        GuiGraphics g = event.getGuiGraphics();
        int W = event.getWindow().m_85445_(), H = event.getWindow().m_85446_();
        int cx = W / 2, cy = H / 2;
        // Pixels per unit of tangent: a direction tan θ off axis lands focal·tan θ px from center.
        // For example, H = 240 and an angle of 70° give 120 / tan 35° ≈ 171.
        float focal = (float) ((H / 2.0) / Math.tan(Math.toRadians(mc.f_91066_.m_231837_().m_231551_() / 2.0)));
        // Radius of the CONE edge on screen, e.g. 171 · tan 26° ≈ 83 px.
        float cone = focal * (float) Math.tan(Math.toRadians(JetFlightClient.CONE));

        // dashed cone rim — the circle the stick is capped to
        int teal = 0xFFF0E4D4;
        int seg = 48;
        // Of 48 segments every other one is drawn: 24 dashes of 7.5° each.
        for (int i = 0; i < seg; i += 2) {
            float a0 = i * 6.2831855f / seg, a1 = (i + 1) * 6.2831855f / seg;
            GunnerAimHud.line(g, cx + cone * Mth.m_14089_(a0), cy + cone * Mth.m_14031_(a0),
                    cx + cone * Mth.m_14089_(a1), cy + cone * Mth.m_14031_(a1), 0.5f, 0xFFD9CCB4);
        }
        // center cross
        g.m_280509_(cx - 4, cy, cx - 1, cy + 1, teal);
        g.m_280509_(cx + 2, cy, cx + 5, cy + 1, teal);
        g.m_280509_(cx, cy - 4, cx + 1, cy - 1, teal);
        g.m_280509_(cx, cy + 2, cx + 1, cy + 5, teal);
        // the stick: leader line + aim ring at the stick's projection
        Vector3f d = JetFlightClient.aimLocal();
        // Keeps the divide off zero; aimLocal always returns z = 1.
        if (d.z > 0.05f) {
            // The minus signs undo the stick's sign, so the ring moves the way the mouse moved
            // (stickX falls as dx rises).
            float ex = cx - d.x / d.z * focal, ey = cy - d.y / d.z * focal;
            float dx = ex - cx, dy = ey - cy, len = Mth.m_14116_(dx*dx+dy*dy);
            // The leader runs from 6 px off center to 5 px short of the 3.5 px ring, and only once
            // the ring is more than 8 px out.
            if (len > 8) GunnerAimHud.line(g, cx + dx/len*6, cy + dy/len*6,
                    ex - dx/len*5, ey - dy/len*5, 0.4f, 0xFFD9CCB4);
            for (int i = 0; i < 16; i++) {
                float a0 = i * 6.2831855f / 16, a1 = (i + 1) * 6.2831855f / 16;
                GunnerAimHud.line(g, ex + 3.5f*Mth.m_14089_(a0), ey + 3.5f*Mth.m_14031_(a0),
                        ex + 3.5f*Mth.m_14089_(a1), ey + 3.5f*Mth.m_14031_(a1), 1f, 0xFFD8B040);
            }
        }

        // key hints below the rim
        if (!KenshiClientConfig.showKeybindHints) return;
        Options o = mc.f_91066_;
        // Placed 8 px below the bottom of the rim, so the hints move with CONE and the view angle.
        KeyHint.drawCentered(g, cx, (int)(cy + cone) + 8, List.of(
                KeyHint.p(Component.m_237119_()
                        .m_7220_(KeyHint.of(o.f_92086_)).m_130946_("/").m_7220_(KeyHint.of(o.f_92088_)), "alvidor.hint.jet_roll"),
                KeyHint.p(KeyHint.of(o.f_92089_), "alvidor.hint.jet_engine")), teal, true);
    }
}
