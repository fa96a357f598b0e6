/*
 * Draws extra inventory-screen layers around the last four menu slots, which are taken to be the
 * prosthetic limb slots. Before the screen renders, it frames those slots in a titled panel. It
 * draws each empty one as either free or locked, using the latest limb data from PlayerLimbHud. It
 * also crosses out empty armor slots that the player's race profile does not allow. After the
 * screen renders, hovering an empty prosthetic slot shows a two-line tooltip. Both handlers find
 * the column as slot count minus four, and the loop index 0..3 selects the matching entry in
 * ProstheticContainer.SLOTS and LIMB_LABELS.
 */
package com.alvidor.client.event;

import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.limbo.LocalRaceCache;
import com.alvidor.client.limbo.PlayerModelRaceRegistry;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.inventory.ProstheticContainer;
import com.alvidor.race.KenshiRace;
import com.alvidor.worldgen.SrgSafeVanilla;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws a framed prosthetic column over the inventory screen, marks limb and armor slots that cannot
 * currently be used, and shows a tooltip for empty prosthetic slots.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class InventoryProstheticOverlay {

    // Kenshi UI palette (ARGB).
    private static final int C_PANEL_BG = 0xFF100C06;
    private static final int C_PANEL_BD = 0xFF4A3820;
    /**
     * Colors come in background/border pairs for each state: normal slot, hovered slot and locked
     * slot; C_LOCK_X is the cross drawn on locked slots.
     */
    private static final int C_SLOT_BG  = 0xFF0E0904;
    private static final int C_SLOT_BD  = 0xFF3A2814;
    private static final int C_HOV_BG   = 0xFF1C1408;
    private static final int C_HOV_BD   = 0xFF8A6030;
    private static final int C_LOCK_BG  = 0xFF1A0505;
    private static final int C_LOCK_BD  = 0xFF5A1010;
    private static final int C_LOCK_X   = 0xFF903030;
    private static final int C_ACCENT   = 0xFF8A7A58;

    private static final int ARMOR_SLOT_START = 5; // container slots 5..8: head, chest, legs, feet

    // Armor slots in the same order as ARMOR_SLOT_START..+3 — drives the race-lock check.
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private InventoryProstheticOverlay() {}

    /**
     * Runs in the Pre phase so that vanilla's item stacks and slot highlight are drawn on top of
     * these boxes afterwards.
     */
    @SubscribeEvent
    public static void onRenderPre(ScreenEvent.Render.Pre event) {
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;

        int lx = SrgSafeVanilla.containerScreenLeftPos(screen);
        int ty = SrgSafeVanilla.containerScreenTopPos(screen);

        InventoryMenu menu = screen.m_6262_();
        int total = menu.f_38839_.size();
        // With fewer than four slots there is no prosthetic column, and base would otherwise be
        // negative.
        if (total < 4) return;
        int base = total - 4; // the last 4 slots are the prosthetic limbs

        GuiGraphics g = event.getGuiGraphics();
        int mx = event.getMouseX();
        int my = event.getMouseY();

        Slot first = menu.f_38839_.get(base);
        Slot last = menu.f_38839_.get(base + 3);

        // Tight panel framing the column, with an accent rail and a title above it.
        int panelX = lx + first.f_40220_ - 5;
        int panelY = ty + first.f_40221_ - 5;
        // The panel starts 5 px left of and above the first slot, and its width is 5 + 16 + 5. The
        // height spans from the first slot to the last slot plus the same margins; for slots 18 px
        // apart, the last is 54 px below the first, giving 54 + 26 = 80.
        int panelW = 26;
        int panelH = last.f_40221_ - first.f_40221_ + 26;
        drawBox(g, panelX, panelY, panelW, panelH, C_PANEL_BG, C_PANEL_BD);
        // A one-pixel accent strip just inside the left border, running the full inner height of
        // the panel.
        g.m_280509_(panelX + 1, panelY + 1, panelX + 2, panelY + panelH - 1, C_ACCENT);

        drawTitle(g, panelX, panelY, panelW);

        for (int i = 0; i < 4; i++) {
            Slot slot = menu.f_38839_.get(base + i);
            int sx = lx + slot.f_40220_;
            int sy = ty + slot.f_40221_;
            // Hover uses the 16x16 item area with half-open bounds, so mx == sx + 16 already
            // counts as outside.
            boolean hov = mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16;

            // The 18x18 box at sx-1/sy-1 surrounds the 16 px slot with a 1 px border.
            if (locked(i, slot)) {
                drawBox(g, sx - 1, sy - 1, 18, 18, C_LOCK_BG, C_LOCK_BD);
                drawLockX(g, sx, sy);
            } else {
                drawBox(g, sx - 1, sy - 1, 18, 18,
                        hov ? C_HOV_BG : C_SLOT_BG, hov ? C_HOV_BD : C_SLOT_BD);
                // The item stack and its highlight are drawn by vanilla right after this event.
            }
        }

        // Mark armor slots the active race can't equip.
        drawRaceLockedArmor(g, screen, lx, ty);
    }

    /**
     * Centers the translated label over the panel. A label wider than the panel gets a negative
     * offset: a 40 px label over 26 px starts at panelX - 7.
     */
    private static void drawTitle(GuiGraphics g, int panelX, int panelY, int panelW) {
        Font font = Minecraft.m_91087_().f_91062_;
        String label = I18n.m_118938_("alvidor.gui.prosthetic.column");
        int tx = panelX + (panelW - font.m_92895_(label)) / 2;
        int ty = panelY - font.f_92710_ - 2; // sit just above the frame
        g.m_280056_(font, label, tx, ty, 0xFFFFE0A0, true);
    }

    /**
     * The race comes from LocalRaceCache first, then falls back to PlayerModelRaceRegistry keyed
     * by the local player's id. Armor slots are only marked when a race is found.
     */
    private static void drawRaceLockedArmor(GuiGraphics g, InventoryScreen screen, int lx, int ty) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        KenshiRace race = LocalRaceCache.current();
        if (race == null) race = PlayerModelRaceRegistry.get(mc.f_91074_.m_20148_());
        if (race == null) return; // unknown race → no lock

        InventoryMenu menu = screen.m_6262_();
        for (int i = 0; i < ARMOR_SLOTS.length; i++) {
            int idx = ARMOR_SLOT_START + i;
            // Returning is enough here, because every later index is larger still.
            if (idx >= menu.f_38839_.size()) return;
            if (race.profile().allowsSlot(ARMOR_SLOTS[i])) continue;
            Slot slot = menu.f_38839_.get(idx);
            // Leave occupied armor slots visible.
            if (slot.m_6657_()) continue;
            int sx = lx + slot.f_40220_;
            int sy = ty + slot.f_40221_;
            drawBox(g, sx - 1, sy - 1, 18, 18, C_LOCK_BG, C_LOCK_BD);
            drawLockX(g, sx, sy);
        }
    }

    /**
     * An empty slot counts as locked when no limb data has arrived yet (null), or when that data
     * refuses a prosthetic for ProstheticContainer.SLOTS[i]. So i must be 0..3 in column order.
     */
    private static boolean locked(int i, Slot slot) {
        if (slot.m_6657_()) return false; // leave occupied slots fully visible
        LimbHealthData limbs = PlayerLimbHud.getLastLimbs();
        return limbs == null || !limbs.canInstallProsthetic(ProstheticContainer.SLOTS[i]);
    }

    /**
     * Runs after the screen is drawn so the tooltip sits above everything. It recomputes the same
     * slot positions as onRenderPre.
     */
    @SubscribeEvent
    public static void onRenderPost(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;
        int lx = SrgSafeVanilla.containerScreenLeftPos(screen);
        int ty = SrgSafeVanilla.containerScreenTopPos(screen);
        InventoryMenu menu = screen.m_6262_();
        int total = menu.f_38839_.size();
        if (total < 4) return;
        int base = total - 4;
        int mx = event.getMouseX();
        int my = event.getMouseY();
        for (int i = 0; i < 4; i++) {
            Slot slot = menu.f_38839_.get(base + i);
            int sx = lx + slot.f_40220_;
            int sy = ty + slot.f_40221_;
            // Only the first hovered slot is handled; both the occupied and the tooltip paths
            // return at once.
            if (mx < sx || mx >= sx + 16 || my < sy || my >= sy + 16) continue;
            if (slot.m_6657_()) return; // tooltip for the installed part is handled by vanilla
            String limb = I18n.m_118938_(LIMB_LABELS[i]);
            String line2 = locked(i, slot)
                    ? I18n.m_118938_("alvidor.gui.prosthetic.blocked")
                    : I18n.m_118938_("alvidor.gui.prosthetic.empty");
            // The tooltip's first line is the limb name, and the second says whether the slot is
            // blocked or empty. This uses the same locked() rule that drew the red box.
            event.getGuiGraphics().m_280677_(Minecraft.m_91087_().f_91062_,
                    List.of(Component.m_237113_(limb), Component.m_237113_(line2)), Optional.empty(), mx, my);
            return;
        }
    }

    /**
     * Indexed by the column position, so the order here must match the slot order: right arm, left
     * arm, right leg, left leg.
     */
    private static final String[] LIMB_LABELS = {
            "alvidor.limb.right_arm_full", "alvidor.limb.left_arm_full",
            "alvidor.limb.right_leg_full", "alvidor.limb.left_leg_full"
    };

    /**
     * Fills the w×h rectangle, then draws a 1 px outline on its edges. The line end coordinates
     * are inclusive, hence x + w - 1 and y + h - 1.
     */
    private static void drawBox(GuiGraphics g, int x, int y, int w, int h, int bg, int border) {
        g.m_280509_(x, y, x + w, y + h, bg);
        g.m_280656_(x, x + w - 1, y, border);
        g.m_280656_(x, x + w - 1, y + h - 1, border);
        g.m_280315_(x, y, y + h - 1, border);
        g.m_280315_(x + w - 1, y, y + h - 1, border);
    }

    // Stepped X glyph from a few pixel runs (no font dependency).
    private static void drawLockX(GuiGraphics g, int x, int y) {
        // Each step d draws a 2x2 block on both diagonals: one moves right/down from (3,3), the
        // other left/down from (11,3). Nine steps (d = 0..8) cover pixels 3..12 of the 16 px slot.
        for (int d = 0; d <= 8; d++) {
            g.m_280509_(x + 3 + d, y + 3 + d, x + 5 + d, y + 5 + d, C_LOCK_X);
            g.m_280509_(x + 11 - d, y + 3 + d, x + 13 - d, y + 5 + d, C_LOCK_X);
        }
    }
}
