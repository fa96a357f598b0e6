/*
 * Draws the state of the mount (a KenshiAnimalEntity) as a limb ring with a name strip at the
 * bottom right of the screen. While HUD edit mode is on and no such mount is found, it draws a
 * preview ring with standard limbs instead. Every call to render clears `shown` first, so shown()
 * tells whether the most recent pass drew anything. Both drawing paths report the "mount_hud"
 * rectangle to HudPos.
 */
package com.alvidor.client.ui.hud;

import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.client.gui.HudEditContext;
import com.alvidor.client.gui.HudPos;
import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.gui.StatusHud;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.body.BodyPanel;
import com.alvidor.client.ui.body.BodyView;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.config.KenshiClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public final class MountHud {

    private MountHud() {
    }

    /**
     * Written only by render and read through shown(), so it reflects the latest frame.
     */
    private static boolean shown;

    public static int top(int sh) {
        return StatusHud.top(sh);
    }

    private static int mountX(int sw) {
        // Leaves 6 + 106 + 6 px at the right edge, then the 48 px ring; for example, sw = 480
        // gives x = 314.
        return sw - 6 - 106 - 6 - 48;
    }

    public static boolean shown() {
        return shown;
    }

    /** Dessine l'état de la monture du joueur en bas à droite de l'écran. */
    public static void render(GuiGraphics g, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        // Cleared before any early return, so a skipped frame reads as not shown.
        shown = false;
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !KenshiClientConfig.hudMount) return;

        if (HudEditContext.active() && !(mc.f_91074_.m_20202_() instanceof KenshiAnimalEntity)) {
            // En mode édition du HUD sans monture: aperçu avec des membres standard.
            BodyView pv = new BodyView();
            pv.limbs = LimbHealthData.standard();
            int px = mountX(sw);
            // The ring is 48 px tall with an 8 px bottom margin; sh = 270 gives y = 214, so the
            // ring centre is at y + 24 = 238.
            int py = sh - 8 - 48;
            shown = true;
            BodyPanel.ring(g, px + 24, py + 24, pv, false, System.currentTimeMillis());
            // The rectangle starts 14 px above the ring to include the name strip, so its height
            // is 14 + 48 = 62.
            HudPos.reportRect("mount_hud", px, py - 14, 48, 62);
            return;
        }

        // Both tests run on the same entity: it must be a KenshiAnimalEntity to get its body and a
        // LivingEntity to get its name.
        if (!(mc.f_91074_.m_20202_() instanceof KenshiAnimalEntity animal)
                || !(mc.f_91074_.m_20202_() instanceof LivingEntity living)) return;
        // Without synced body data nothing is drawn and `shown` stays false.
        if (!animal.body().hasClientData()) return;

        BodyView v = new BodyView();
        v.limbs = animal.body().get();
        v.name = living.m_7755_().getString();
        v.bleedLevel = PlayerLimbHud.bleedLevel(v.limbs.getTotalBleedRate());

        int x = mountX(sw);
        int y = sh - 8 - 48;
        shown = true;

        BodyPanel.ring(g, x + 24, y + 24, v, false, System.currentTimeMillis());

        // Le nom de la monture, au-dessus de l'anneau.
        Component name = Ui.fit(living.m_7755_(), 92);
        // The 12 px pad holds the 2 px bar at x and the text that starts at x + 6.
        int nw = Ui.font().m_92852_(name) + 12;
        HudArt.scrim(g, x, y - 14, nw, 11, false);
        g.m_280509_(x, y - 13, x + 2, y - 4, Tok.HUD_BRASS);
        Ui.textLit(g, name, x + 6, y - 12, Tok.HUD_CREAM);
        // The width is never below the ring's 48 px, so a short name still covers the whole ring.
        HudPos.reportRect("mount_hud", x, y - 14, Math.max(nw, 48), 62);
    }
}
