package com.alvidor.client.ui.screens;

import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.KContainerScreen;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.body.BodyPanel;
import com.alvidor.client.ui.body.BodyView;
import com.alvidor.factions.FactionId;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

/** Another character's screen: their doll + their info card on the right +
    their pockets, with your own inventory in the band below and their body
    panel beside the window. */
public abstract class OtherCharacterScreen<M extends AbstractContainerMenu> extends KContainerScreen<M> {
    private static final int INFO_X = 80;
    private static final int INFO_W = 92;

    protected OtherCharacterScreen(M menu, Inventory inv, Component t) { super(menu, inv, t, 176, 166); }

    // Centre the window together with the body panel beside it; "Take all"
    // sits on the band below.
    @Override protected void m_7856_() { super.m_7856_();
        int dz = BodyPanel.width(BodyPanel.Mode.FULL);
        // The total width is a 30 px margin, the window, a 4 px gap and the body panel. The height
        // adds a 4 px gap and the 100 px band below.
        int w = 30 + f_97726_ + 4 + dz, h = f_97727_ + 4 + 100;
        // Centred as a whole, then moved right 30 px. Example: screen 480, window 176, panel 120
        // gives w 330 and x 105.
        f_97735_ = (f_96543_ - w) / 2 + 30;
        // The top is never above 20 px.
        f_97736_ = Math.max(20, (f_96544_ - h) / 2 + 9);
        // Right-aligned 7 px inside the window edge, just below the top of the band.
        m_142416_(KButton.small(f_97735_ + f_97726_ - 7 - 70, f_97736_ + 170 + 3, 70,
            Component.m_237115_("alvidor.character.take_all"), b -> takeAll()));
    }

    /** Quick-move every reachable slot of the other side across. */
    private void takeAll() {
        // Only slots below otherEnd() belong to the other side. Your own inventory slots follow
        // them in the menu.
        for (int i = 0; i < otherEnd(); i++) {
            Slot s = f_97732_.f_38839_.get(i);
            // Each slot is quick-moved separately, as if shift-clicked.
            if (s.m_6657_() && s.m_6659_())  // filled and reachable slots only
                f_96541_.f_91072_.m_171799_(f_97732_.f_38840_, i, 0, ClickType.QUICK_MOVE, f_96541_.f_91074_);
        }
    }

    /** End (exclusive) of the slot range that belongs to the other side. */
    protected abstract int otherEnd();
    /** RGB of a faction's colour code, else a fixed fallback. */
    public static int factionRgb(FactionId fid) {
        String code = fid.color();
        // Takes the code's second character, e.g. 'c' from a two-character colour code. A null or
        // shorter code uses 'f'.
        char c = code != null && code.length() >= 2 ? code.charAt(1) : 'f';
        ChatFormatting fmt = ChatFormatting.m_126645_(c);
        // Unknown codes and format-only codes have no colour and fall back to 0xD8C070.
        Integer argb = fmt != null ? fmt.m_126665_() : null;
        return argb != null ? argb : 0xD8C070;
    }

    /** The character screen's tabs drawn on the frame. */
    protected abstract List<KWindow.Tab> tabs();

    /** Who the doll renders. */
    @Nullable protected abstract LivingEntity who();
    /** Info-card lines; at most four are drawn, 10px apart. */
    protected abstract java.util.List<Component> info();
    /** Faction tag square RGB; 0 = none. */
    protected int square() { return 0; }
    /** The body panel beside the window, or null for none. */
    @Nullable protected abstract BodyView body();
    /** Slots drawn as locked. */
    protected boolean locked(Slot s) { return false; }

    @Override protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        CharacterScreens.frame(g, f_97735_, f_97736_, f_97726_, f_97727_, tabs(), 0, mx, my);
        // Your own pockets in the band below.
        Ui.window(g, f_97735_, f_97736_ + 170, f_97726_, 100);
        Ui.text(g, Component.m_237115_("alvidor.character.with_you"), f_97735_ + 8, f_97736_ + 170 + 6, Tok.TEXT);
        CharacterScreens.doll(g, f_97735_, f_97736_);
        LivingEntity who = who();
        if (who != null) {
            Ui.entity(g, f_97735_ + 51, f_97736_ + 75, 30, f_97735_ + 51 - mx, f_97736_ + 25 - my, who);
        }
        CharacterScreens.slots(g, f_97735_, f_97736_, f_97732_.f_38839_, mx, my);
        // Inactive or locked slots get an empty frame with a lock cross.
        for (Slot s : f_97732_.f_38839_) {
            // Active, unlocked slots are skipped. Every other slot gets the locked frame drawn
            // over it.
            if (s.m_6659_() && !locked(s)) continue;
            Ui.slot(g, f_97735_ + s.f_40220_ - 1, f_97736_ + s.f_40221_ - 1, false);
            CharacterScreens.lockX(g, f_97735_ + s.f_40220_, f_97736_ + s.f_40221_);
        }
        if (who != null) {
            // Info card: name, then up to four info lines.
            int ix = f_97735_ + INFO_X, iy = f_97736_ + 8, iw = INFO_W;
            Ui.text(g, Ui.fit(who.m_7755_(), iw), ix, iy, Tok.TEXT);
            java.util.List<Component> info = info();
            int sq = square();
            int ly = iy + 11;
            if (sq != 0) {
                // Bordered tag-colour square on the first info line.
                g.m_280509_(ix, ly + 1, ix + 6, ly + 7, 0xFF120A05);
                // The square colour is forced opaque, since square() returns RGB only.
                g.m_280509_(ix + 1, ly + 2, ix + 5, ly + 6, 0xFF000000 | sq);
            }
            // Lines beyond the fourth are dropped.
            for (int li = 0; li < info.size() && li < 4; li++) {
                int dx = (li == 0 && sq != 0) ? 9 : 0; // the first line makes room for the square
                Ui.text(g, Ui.fit(info.get(li), iw - dx), ix + dx, ly + li * 10, Tok.TEXT_MUTED);
            }
        }
        // Their body — full body map beside the window.
        BodyView bodyView = body();
        if (bodyView != null)
            BodyPanel.render(g, f_97735_ + f_97726_ + 4, f_97736_ + 7,
                bodyView, BodyPanel.Mode.FULL, true, System.currentTimeMillis());
    }

    @Override public boolean m_6375_(double mx, double my, int b) {
        // Tab clicks are handled before the container sees the click.
        if (b == 0 && CharacterScreens.clickTabs(mx, my, f_97735_, f_97736_, tabs(), 0)) return true;
        return super.m_6375_(mx, my, b);
    }
}
