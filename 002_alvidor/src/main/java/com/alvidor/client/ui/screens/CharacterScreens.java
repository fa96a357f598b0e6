package com.alvidor.client.ui.screens;

import com.alvidor.client.event.InventoryProstheticOverlay;
import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Sounds;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.body.BodyPanel;
import com.alvidor.client.ui.body.BodyView;
import com.alvidor.combat.limb.LimbHealthData;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Character screens. Replaces the vanilla survival inventory with a framed window that has
 * group tabs, the vanilla {@link InventoryMenu} slots and a body panel on the right.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CharacterScreens {
    /** Extra space on the left of the vanilla image inside the frame. */
    static final int LEFT = 30;

    /** Gap between the inventory and the body panel. */
    static final int GAP = 4;

    private CharacterScreens() {
    }

    // Inventory

    /** Creates the inventory screen for the local player. */
    public static Screen openInventory() {
        Minecraft mc = Minecraft.m_91087_();
        return new Inventory(mc.f_91074_);
    }

    /**
     * Swaps the vanilla {@code InventoryScreen} for {@link Inventory} outside creative mode.
     */
    @SubscribeEvent
    public static void onOpen(ScreenEvent.Opening e) {
        // The exact class check leaves subclasses alone, including Inventory itself, so this
        // handler never replaces its own replacement.
        if (e.getNewScreen() == null || e.getNewScreen().getClass() != InventoryScreen.class)
            return;
        Player p = Minecraft.m_91087_().f_91074_;
        // Creative mode, or a missing player, keeps the vanilla screen.
        if (p != null && !p.m_7500_())
            e.setNewScreen(new Inventory(p));
    }

    /** Suppresses the vanilla effect list next to inventory screens. */
    @SubscribeEvent
    public static void onEffects(ScreenEvent.RenderInventoryMobEffects e) {
        // Cancelled for every screen that fires this event, not only Inventory.
        e.setCanceled(true);
    }

    /**
     * The inventory screen: vanilla slots and player model in a framed window with tabs and a body panel.
     */
    public static final class Inventory extends InventoryScreen {
        private final List<KWindow.Tab> tabs = Groups.character();

        public Inventory(Player player) {
            super(player);
        }

        /** Width of the body panel in full mode. */
        private int bodyW() {
            return BodyPanel.width(BodyPanel.Mode.FULL);
        }

        @Override
        protected void m_7856_() {
            super.m_7856_();
            // Centre the whole frame, including the left margin and the body panel.
            int total = LEFT + f_97726_ + GAP + bodyW();
            f_97735_ = (f_96543_ - total) / 2 + LEFT;
            // Keep room above the window for the tabs.
            f_97736_ = Math.max(20, (f_96544_ - 330) / 2 + 18);
            // Drop the vanilla image buttons (recipe book toggle).
            f_169369_.removeIf(r -> r instanceof ImageButton);
            m_6702_().removeIf(c -> c instanceof ImageButton);

            if (m_5564_().m_100385_())
                m_5564_().m_100384_();
        }

        @Override
        protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
            frame(g, f_97735_, f_97736_, f_97726_, f_97727_, tabs, 0, mx, my);
            doll(g, f_97735_, f_97736_);
            // X 51 is the middle of the doll box drawn at leftPos + 25 with width 53. The mouse
            // offsets are measured from that point.
            InventoryScreen.m_274545_(g, f_97735_ + 51, f_97736_ + 75, 30,
                    f_97735_ + 51 - mx, f_97736_ + 25 - my, f_96541_.f_91074_);
            slots(g, f_97735_, f_97736_, f_97732_.f_38839_, mx, my);
            arrow(g, f_97735_ + 135, f_97736_ + 29);
            InventoryProstheticOverlay.drawSlots(g, this, mx, my);
            // Body panel from the last limb data received for the HUD.
            LimbHealthData limbs = PlayerLimbHud.getLastLimbs();
            // The body panel is skipped until limb data has arrived.
            if (limbs != null && f_96541_.f_91074_ != null) {
                BodyView view = PlayerLimbHud.buildView(f_96541_, limbs, System.currentTimeMillis());
                BodyPanel.render(g, f_97735_ + f_97726_ + GAP,
                        f_97736_ + 7, view, BodyPanel.Mode.FULL,
                        true, System.currentTimeMillis());
            }
        }

        @Override
        public boolean m_6375_(double mx, double my, int button) {
            // Only the left button can switch tabs. Every other click goes to the vanilla
            // handling.
            if (button == 0 && clickTabs(mx, my, f_97735_, f_97736_, tabs, 0))
                return true;
            return super.m_6375_(mx, my, button);
        }

        @Override
        public void m_280273_(GuiGraphics g) {
            Ui.scrim(g, f_96543_, f_96544_);
        }
    }

    // Shared parts

    /**
     * Draws the window frame around the inventory and the body panel, with the tab row above it.
     */
    public static void frame(GuiGraphics g, int leftPos, int topPos, int imageWidth, int imageHeight,
                             List<KWindow.Tab> tabs, int sel, int mx, int my) {
        // The frame starts 7 px of border plus LEFT to the left of the image. clickTabs computes
        // the same origin, so the two must change together.
        int x = leftPos - LEFT - 7;
        int total = LEFT + 7 + imageWidth + GAP + BodyPanel.width(BodyPanel.Mode.FULL) + 7;
        Ui.window(g, x, topPos, total, imageHeight);

        int tx = x + 4;
        for (int i = 0; i < tabs.size(); i++) {
            // A tab is its label width plus 14, with 2 px between tabs. clickTabs repeats this
            // arithmetic to find the tab under the cursor.
            int tw = Ui.font().m_92852_(tabs.get(i).label()) + 14;
            boolean active = i == sel;
            Ui.tab(g, tx, topPos, tw, tabs.get(i).label(), active,
                    Ui.in(mx, my, tx, topPos - 18, tw, 18));
            tx += tw + 2;
        }
    }

    /** Handles a click on the tab row; true if the click hit a tab. */
    public static boolean clickTabs(double mx, double my, int leftPos, int topPos,
                                    List<KWindow.Tab> tabs, int sel) {
        if (my < topPos - 18 || my >= topPos)
            return false;
        int tx = leftPos - LEFT - 7 + 4;
        for (int i = 0; i < tabs.size(); i++) {
            int tw = Ui.font().m_92852_(tabs.get(i).label()) + 14;
            if (mx >= tx && mx < tx + tw) {
                // Clicking the tab already open consumes the click without a sound or reopening
                // the screen.
                if (i != sel) {
                    Sounds.tab();
                    Minecraft.m_91087_().m_91152_(tabs.get(i).open().get());
                }
                return true;
            }
            tx += tw + 2;
        }
        return false;
    }

    /** Dark background behind the player model. */
    public static void doll(GuiGraphics g, int leftPos, int topPos) {
        Ui.dark(g, leftPos + 25, topPos + 7, 53, 74);
    }

    /** Slot backgrounds for every active slot. */
    public static void slots(GuiGraphics g, int leftPos, int topPos, List<Slot> slots, int mx, int my) {
        for (Slot s : slots)
            if (s.m_6659_())
                Ui.slot(g, leftPos + s.f_40220_ - 1, topPos + s.f_40221_ - 1, false);
    }

    /** Crafting result arrow. */
    public static void arrow(GuiGraphics g, int x, int y) {
        Ui.arrow(g, x, y - 1, 16, 11, 0, Tok.SLOT_SHADE);
    }

    /** Draws a cross over a locked slot. */
    public static void lockX(GuiGraphics g, int x, int y) {
        // Nine 2x2 squares step diagonally, so each stroke of the X runs from offset 3 to 13 on
        // both axes.
        for (int d = 0; d <= 8; d++) {
            g.m_280509_(x + 3 + d, y + 3 + d, x + 5 + d, y + 5 + d, Tok.BTN_OFF_SHADE);
            g.m_280509_(x + 11 - d, y + 3 + d, x + 13 - d, y + 5 + d, Tok.BTN_OFF_SHADE);
        }
    }

    public static Component title() {
        return Component.m_237115_("alvidor.group.inventory");
    }

}
