/*
 * Lists options in a window with a search box, seven visible rows, and keyboard, wheel and click
 * selection; confirming passes the chosen value to the action and goes back to the previous
 * screen. `filtered` is the current search result, `selected` indexes into `filtered` rather than
 * `options`, and `scroll` is the first visible row. select keeps the chosen row in view and turns
 * the confirm button on or off. Rows are rebuilt each frame as click regions in `rows`.
 */
package com.alvidor.client.ui.law;

import com.alvidor.client.gui.UiSearch;
import com.alvidor.client.ui.Hits;
import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

import org.lwjgl.glfw.GLFW;

/** Fenêtre de choix d'un argument dans une liste filtrable. */
final class LawPicker<T> extends KWindow {

    /** Option avec sa valeur, son libellé, un détail et une icône d'objet facultative. */
    record Option<T>(T value, Component label, Component detail, Item icon) {

        /**
         * With an empty detail, the row draws its label on a single line, centred lower in the
         * row.
         */
        Option(T value, Component label) {
            this(value, label, Component.m_237119_(), null);
        }
    }

    /**
     * Seven rows of 27 px give a list area 189 px tall.
     */
    private static final int ROWS = 7;
    private static final int ROW_H = 27;

    private final Screen back;
    private final List<Option<T>> options;
    private final Consumer<T> action;
    private final Hits rows = new Hits();
    private List<Option<T>> filtered;
    private int selected = -1;
    private int scroll;
    private String query = "";
    private KButton confirm;
    private Option<T> hovered;

    LawPicker(Screen back, Component title, List<Option<T>> options, T current, Consumer<T> action) {
        // The width is at most 470 and at most the previous screen's width minus 12; the height is
        // fixed.
        super(title, Math.min(470, back.f_96543_ - 12), 266);
        this.back = back;
        this.options = options;
        this.filtered = options;
        this.action = action;
        // Preselects the first option equal to `current`; confirm does not exist yet, so select
        // only sets the index and scroll.
        if (current != null) {
            for (int i = 0; i < options.size(); i++) {
                if (current.equals(options.get(i).value())) {
                    select(i);
                    break;
                }
            }
        }
    }

    @Override
    protected void build() {
        EditBox search = new EditBox(f_96547_, left + 8, top + 19, w - 16, 18,
                LawScreen.tr("pick.search"));
        // The query is restored before the responder is attached, so rebuilding keeps the current
        // filter and selection.
        search.m_257771_(LawScreen.tr("pick.search"));
        search.m_94199_(80);
        search.m_94144_(query);
        search.m_94151_(value -> {
            query = value;
            // The text matched is the label and detail joined by a space; every change resets
            // scroll and selects the first match, or nothing when there are no matches.
            filtered = options.stream().filter(option -> com.alvidor.client.gui.UiSearch.matches(
                    option.label().getString() + " " + option.detail().getString(), query)).toList();
            scroll = 0;
            select(filtered.isEmpty() ? -1 : 0);
        });
        m_142416_(search);
        m_264313_(search);
        m_142416_(KButton.of(left + 8, top + h - 28, 95, LawScreen.tr("back"), b -> m_7379_()));
        confirm = m_142416_(KButton.primary(left + w - 118, top + h - 28, 110,
                LawScreen.tr("read.select"), b -> choose()));
        confirm.f_93623_ = selected >= 0;
    }

    private void select(int index) {
        selected = index;
        // Keeps the selected row between scroll and scroll + 6; for example, selected 10 with
        // scroll 0 gives max(4, 0) = 4, so rows 4 to 10 are shown.
        if (selected >= 0) scroll = Math.max(selected - ROWS + 1, Math.min(scroll, selected));
        if (confirm != null) confirm.f_93623_ = selected >= 0;
    }

    private void choose() {
        if (selected < 0) return;
        // The index is read from `filtered`, not from the full list.
        action.accept(filtered.get(selected).value());
        m_7379_();
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (!filtered.isEmpty()) {
            if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) {
                // Clamped to the list bounds; from -1, both up and down land on row 0.
                select(Math.max(0, Math.min(filtered.size() - 1, selected + (key == GLFW.GLFW_KEY_UP ? -1 : 1))));
                return true;
            }
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                // Enter with no selection falls through to the window's own key handling.
                if (selected >= 0) {
                    choose();
                    return true;
                }
            }
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Only wheel movement over the list area scrolls the list; top + 43 matches where content
        // draws it.
        if (!Ui.in(mx, my, left + 8, top + 43, w - 16, ROWS * ROW_H)) {
            return super.m_6050_(mx, my, delta);
        }
        // Each notch moves three rows, clamped to 0..size−7; 20 items allow a scroll of at most
        // 13.
        scroll = Math.max(0, Math.min(Math.max(0, filtered.size() - ROWS),
                scroll - (int) Math.signum(delta) * 3));
        return true;
    }

    @Override
    protected Hits hits() {
        return rows;
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        // Click regions and the tooltip target are cleared and then rebuilt from the visible rows
        // only.
        rows.clear();
        hovered = null;
        int x = left + 8;
        int y = top + 43;
        int panel = w - 16;
        Ui.dark(g, x, y, panel, ROWS * ROW_H);
        if (filtered.isEmpty()) {
            Ui.text(g, LawScreen.tr("pick.empty"), x + 6, y + 6, Tok.TEXT_LIGHT_MUTED);
        }
        for (int i = scroll; i < Math.min(scroll + ROWS, filtered.size()); i++) {
            Option<T> option = filtered.get(i);
            int rowY = y + (i - scroll) * ROW_H;
            boolean hover = Ui.in(mx, my, x + 3, rowY, panel - 12, ROW_H);
            Ui.row(g, x + 3, rowY + 1, panel - 12, ROW_H - 2, hover, selected == i);
            int textX = x + 8;
            if (option.icon() != null) {
                g.m_280480_(option.icon().m_7968_(), textX, rowY + 5);
                textX += 22;
            }
            int textWidth = x + panel - textX - 12;
            boolean hasDetail = !option.detail().getString().isEmpty();
            Ui.text(g, Ui.fit(option.label(), textWidth), textX, rowY + (hasDetail ? 4 : 9),
                    Tok.TEXT_LIGHT);
            if (hasDetail) {
                Ui.text(g, Ui.fit(option.detail(), textWidth), textX, rowY + 15,
                        Tok.TEXT_LIGHT_MUTED);
            }
            // A tooltip is set only when the label or the detail is too wide for its space and had
            // to be cut.
            if (hover && (f_96547_.m_92852_(option.label()) > textWidth
                    || f_96547_.m_92852_(option.detail()) > textWidth)) {
                hovered = option;
            }
            // A final copy of i, so each row's click selects its own index.
            int index = i;
            rows.add(x + 3, rowY, panel - 12, ROW_H, () -> select(index));
        }
        if (filtered.size() > ROWS) {
            // Drawn only when there are more options than rows, so the divisor size − ROWS is
            // never zero; 20 items at scroll 13 give position 1 and a thumb of 7/20.
            Ui.scrollbar(g, x + panel - 5, y, ROWS * ROW_H,
                    scroll / (float) (filtered.size() - ROWS), ROWS / (float) filtered.size());
        }
    }

    @Override
    protected void overlay(GuiGraphics g, int mx, int my, float pt) {
        if (hovered != null) {
            g.m_280666_(f_96547_, List.of(hovered.label(), hovered.detail()), mx, my);
        }
    }

    @Override
    public void m_7379_() {
        // Closing returns to the previous screen; the back button and choose both go through here.
        f_96541_.m_91152_(back);
    }
}
