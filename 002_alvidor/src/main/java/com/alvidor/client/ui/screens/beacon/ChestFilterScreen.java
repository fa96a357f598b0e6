/*
 * Edits one chest's rules: its name, whether it is usable, and the item categories and item ids it
 * denies. The initial values come from state(), which prefers what this client last sent over the
 * snapshot entry. Each toggle calls save(), which caches the values by chest position and sends
 * them to the server. A typed name is sent only on close. The cache lives until
 * BeaconSession.open() calls forget(), so reopening the screen before a new snapshot shows the
 * last sent values. Below the category toggles, a scrollable list shows the item types present in
 * the chest, and clicking a row switches its deny state.
 */
package com.alvidor.client.ui.screens.beacon;

import com.alvidor.client.ui.Hits;
import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.KToggle;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;
import com.alvidor.item.KenshiItemCategory;
import com.alvidor.network.BeaconScreenOpenPacket;
import com.alvidor.network.ChestFilterSavePacket;
import com.alvidor.network.KenshiPackets;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Per-chest rules: a player-chosen name, whether the chest may be used,
 * and which item categories and items are denied.
 */
public class ChestFilterScreen extends KWindow implements BeaconSession.BeaconWindow {
    /** Настройки ящика, которые уже ушли на сервер. Переживают пересоздание
     *  окна, пока сеанс не получит новый снимок. */
    public record State(String name, boolean disabled, Set<KenshiItemCategory> cats, Set<String> items) {
    }

    /**
     * Keyed by chest position; an entry here takes precedence over the snapshot in state().
     */
    private static final Map<BlockPos, State> SENT = new HashMap<>();

    /**
     * Without a cached entry, builds a State from fresh copies of the entry's deny lists, so later
     * edits never reach the packet's own collections.
     */
    static State state(BeaconScreenOpenPacket.ChestEntry c) {
        var s = SENT.get(c.pos());
        if (s != null) return s;
        var cats = EnumSet.noneOf(KenshiItemCategory.class);
        cats.addAll(c.deniedCategories());
        return new State(c.name(), c.disabled(), cats, new HashSet<>(c.deniedItemIds()));
    }

    /**
     * Called from BeaconSession.open() whenever a new snapshot arrives.
     */
    static void forget() {
        SENT.clear();
    }

    private final Screen back; // экран, из которого открыли
    private final BeaconScreenOpenPacket.ChestEntry entry;

    private String name;
    /** stored as-is, shown inverted as "usable" */
    private boolean disabled;
    /**
     * Working copies made in the constructor, so edits do not change the cached State until save()
     * replaces it.
     */
    private final Set<KenshiItemCategory> cats;
    private final Set<String> items;

    private final Hits hits = new Hits();
    /**
     * Pixel offset of the item list; wheel input may push it out of range, and content() clamps it
     * on the next frame.
     */
    private int itemScroll;

    public ChestFilterScreen(Screen back, BeaconScreenOpenPacket.ChestEntry entry) {
        super(Component.m_237115_("alvidor.chest.filter_title"), 360, 300);
        this.back = back;
        this.entry = entry;
        var s = state(entry);
        this.name = s.name();
        this.disabled = s.disabled();
        this.cats = EnumSet.noneOf(KenshiItemCategory.class);
        this.cats.addAll(s.cats());
        this.items = new HashSet<>(s.items());
        titleRight(Component.m_237113_(entry.label()));
    }

    @Override
    protected void build() {
        // If w is 360, cw is 336.
        int x = left + 12, y = top + 17 + 5, cw = w - 24;

        // chest name
        var box = new EditBox(f_96547_, x + 90, y, cw - 90, 12, Component.m_237115_("alvidor.gui.beacon.chest_name"));
        // Typing only updates the name field and never calls save(); the name is sent on close.
        box.m_94199_(32);
        box.m_257771_(Component.m_237115_("alvidor.gui.beacon.chest_name_hint"));
        box.m_94144_(name);
        box.m_94151_(v -> name = v);
        m_142416_(box);

        // whether the chest may be used
        m_142416_(new KToggle(x, y + 18, cw,
                Component.m_237115_("alvidor.gui.beacon.filter_usable"), true,
                () -> !disabled, v -> {
            // The toggle shows "usable", so switching it on stores disabled as false.
            disabled = !v;
            save();
        }));

        // category toggles, shown as allowed, stored as a deny set; two per row
        var all = KenshiItemCategory.values();
        // Two columns with an 8px gap: if cw is 336, col is 164, and category 3 sits at x + 172, y
        // + 62.
        int col = (cw - 8) / 2;
        for (int i = 0; i < all.length; i++) {
            KenshiItemCategory c = all[i];
            m_142416_(new KToggle(x + (i % 2) * (col + 8), y + 50 + (i / 2) * 12, col,
                    Component.m_237115_(c.labelKey()), true, () -> !cats.contains(c), v -> {
                // On means allowed, so the category leaves the deny set.
                if (v) cats.remove(c);
                else cats.add(c);
                save();
            }));
        }

        m_142416_(KButton.of(left + w - 7 - 100, top + h - 7 - 20, 100, Component.m_237115_("gui.back"), b -> m_7379_()));
    }

    /**
     * Category rows are rounded up, e.g. 7 categories take 4 rows, 48px, and the list starts 16px
     * below them.
     */
    private int itemsY() {
        return top + 17 + 5 + 50 + ((KenshiItemCategory.values().length + 1) / 2) * 12 + 16;
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        hits.clear();
        int x0 = left + 7, y0 = top + 17, cw = w - 14;
        Ui.dark(g, x0, y0, cw, h - 24 - 20 - 4);

        int x = x0 + 5;
        Ui.textLit(g, Component.m_237115_("alvidor.gui.beacon.chest_name"), x, y0 + 7, Tok.TEXT_LIGHT_MUTED);
        Ui.textLit(g, Component.m_237115_("alvidor.chest.allowed_cats"), x, y0 + 5 + 38, Tok.TEXT);

        int iy = itemsY();
        Ui.textLit(g, Component.m_237115_("alvidor.chest.allowed_items"), x, iy - 12, Tok.TEXT);
        var types = this.entry.presentTypes();
        // The list height runs from itemsY() down to 8px above the back button.
        int lh = top + h - 7 - 20 - 8 - iy, rowH = 18;
        if (types.isEmpty()) {
            Ui.textLit(g, Component.m_237115_("alvidor.chest.no_items"), x, iy + 2, Tok.TEXT_LIGHT_MUTED);
            return;
        }
        int total = types.size() * rowH;
        // Example: 10 types give 180px; with lh of 100, the scroll stays within 0..80.
        itemScroll = Math.max(0, Math.min(itemScroll, Math.max(0, total - lh)));
        // Drawing and hit areas share the list rectangle.
        g.m_280588_(x0 + 1, iy, x0 + cw - 1, iy + lh);
        hits.clip(x0 + 1, iy, cw - 2, lh);
        int ry = iy - itemScroll;
        for (ItemStack st : types) {
            // The registry id string is the key stored in the deny set.
            var id = BuiltInRegistries.f_257033_.m_7981_(st.m_41720_()).toString();
            boolean ok = !items.contains(id);
            Ui.row(g, x0 + 3, ry, cw - 6 - 6, rowH - 1, Ui.in(mx, my, x0 + 3, ry, cw - 6, rowH - 1), false);
            g.m_280480_(st, x0 + 6, ry);
            Ui.textLit(g, Ui.fit(st.m_41786_(), cw - 70), x0 + 26, ry + 5, ok ? Tok.TEXT_LIGHT : Tok.TEXT_LIGHT_MUTED);
            Ui.toggle(g, x0 + cw - 10 - 6 - 18, ry + 4, ok, false);
            hits.add(x0 + 3, ry, cw - 6, rowH - 1, () -> {
                // remove() returns false when the id is absent, so one click either allows or
                // denies the item.
                if (!items.remove(id)) items.add(id);
                save();
            });
            ry += rowH;
        }
        hits.unclip();
        g.m_280618_();
        // The thumb position is the scrolled fraction and its size is the visible share of the
        // list.
        if (total > lh)
            Ui.scrollbar(g, x0 + cw - 1 - 6, iy, lh, (float) itemScroll / Math.max(1, total - lh), (float) lh / total);
    }

    private void save() {
        // Caches and sends the same values, with the name trimmed; the cache holds copies of the
        // sets.
        SENT.put(entry.pos(), new State(name.trim(), disabled, java.util.Set.copyOf(cats), java.util.Set.copyOf(items)));
        KenshiPackets.CHANNEL.sendToServer(new ChestFilterSavePacket(entry.pos(), disabled,
                new ArrayList<>(cats), new ArrayList<>(items), name.trim()));
    }

    @Override
    public boolean m_6050_(double mx, double my, double d) {
        // One wheel step moves the list by 12px, whatever the step's size.
        itemScroll -= (int) Math.signum(d) * 12;
        return true;
    }

    @Override
    public boolean m_6375_(double mx, double my, int b) {
        // Widgets get the click first; list rows respond only to button 0.
        if (super.m_6375_(mx, my, b)) return true;
        return b == 0 && hits.click(mx, my);
    }

    @Override
    public void m_7379_() {
        // Набранное имя само не отправляется; сохраняем его при закрытии,
        // только если оно отличается от уже отправленного.
        if (!name.trim().equals(state(entry).name())) save();
        // Returns to the screen this one was opened from.
        f_96541_.m_91152_(back);
    }
}
