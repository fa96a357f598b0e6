package com.alvidor.client.ui.screens.beacon;

import com.alvidor.client.gui.ClientWorkGraph;
import com.alvidor.client.gui.WorkGraphCanvas;
import com.alvidor.client.gui.WorkOrdersTargetPick;
import com.alvidor.client.ui.Hits;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.KeyHint;
import com.alvidor.client.ui.Ui;
import com.alvidor.network.BeaconOpenChestPacket;
import com.alvidor.network.BeaconScreenOpenPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.WorkStatusRequestPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * <b>Наряды</b> — вкладка маяка с графом нарядов ({@link WorkGraphCanvas}). Сверху —
 * кнопка помощи, кнопка «Сейфы» (оверлей со списком хранилищ территории) и подсказка
 * клавиш; тело — холст графа с поиском по меню выбора.
 */
public class NaryadyScreen extends KWindow implements BeaconSession.BeaconWindow {

    private static final int W = 600, H = 320;
    private static final int BAR = 16;

    private final Hits hits = new Hits();
    private EditBox pickerSearch;
    private boolean pickerWasOpen;

    // ── оверлей сейфов территории: список хранилищ со статусом, «открыть» и «фильтр».
    private boolean storagesOpen;
    /**
     * Starting far below zero makes the first tick poll at once, even at world time 0. If world
     * time later falls below polledAt, polling pauses until the time passes polledAt + 20.
     */
    private long polledAt = -1000;
    private int storeScroll;

    public NaryadyScreen() {
        super(Component.m_237115_("alvidor.group.naryady"), W, H, BeaconSession.tabs(), 2);
        // This must match the tab index 2 passed to the constructor above.
        BeaconSession.tab = 2;
        titleRight(Component.m_237113_(BeaconSession.data.name));
        BeaconSession.canvas.reset();
        BeaconSession.canvas.setAnimalPicker(id -> {
            WorkOrdersTargetPick.startAnimal(id);
            m_7379_();
        });
    }

    private int cx() { return left + 7; }
    private int cy() { return top + 17 + BAR; }
    private int cw() { return w - 14; }
    /** Высота тела = окно − шапка(17) − BAR(16) − нижний отступ(7). */
    private int ch() { return h - 17 - BAR - 7; }

    @Override
    protected void build() {
        // поле поиска меню выбора; скрыто, пока меню закрыто, позицию ставит syncPickerSearch.
        pickerSearch = new EditBox(f_96547_, cx(), cy(), 100, 14,
                Component.m_237115_("alvidor.gui.workorders.picker.hint"));
        pickerSearch.m_94199_(32);
        pickerSearch.m_257771_(Component.m_237115_("alvidor.gui.workorders.picker.hint"));
        pickerSearch.m_94151_(BeaconSession.canvas::setPickerQuery);
        pickerSearch.m_94194_(false);
        m_7787_(pickerSearch);
    }

    @Override public void m_86600_() {
        // опрос статуса работ ({@link WorkStatusRequestPacket}) не чаще раза в 20 тиков мира.
        long now = f_96541_.f_91073_ == null ? 0 : f_96541_.f_91073_.m_46467_();
        if (now - polledAt >= 20) {
            polledAt = now;
            KenshiPackets.CHANNEL.sendToServer(new WorkStatusRequestPacket());
        }
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        hits.clear();
        var d = BeaconSession.data;
        var canvas = BeaconSession.canvas;

        // кнопка помощи.
        int bx = cx(), by = top + 17;
        Component help = Component.m_237115_("alvidor.gui.workorders.help.button");
        int hw = f_96547_.m_92852_(help) + 14;
        hits.button(g, bx, by, hw, Ui.Kind.NORMAL, help, mx, my, canvas::openHelp);

        // «Сейфы» — переключает оверлей хранилищ территории.
        Component st = Component.m_237110_("alvidor.naryady.storages", d.chests.size());
        int sw = f_96547_.m_92852_(st) + 14;
        hits.button(g, bx + hw + 4, by, sw, storagesOpen ? Ui.Kind.PRIMARY : Ui.Kind.NORMAL, st,
                mx, my, () -> storagesOpen = !storagesOpen);

        // подсказка управления холстом, прижата к правому краю.
        java.util.List<KeyHint.Pair> keys = java.util.List.of(
                KeyHint.p(KeyHint.rmb(), "alvidor.naryady.k.menu"),
                KeyHint.p(net.minecraft.network.chat.Component.m_237113_("Ctrl+C/V"),
                        "alvidor.naryady.k.copy"),
                KeyHint.p(net.minecraft.network.chat.Component.m_237113_("Ctrl+Z"),
                        "alvidor.naryady.k.undo"),
                KeyHint.p(net.minecraft.network.chat.Component.m_237113_("Del"),
                        "alvidor.naryady.k.delete"));
        KeyHint.draw(g, left + w - 7 - KeyHint.width(keys), by + 1, keys, 0xFFF2E8CC, false);

        boolean overlay = storagesOpen;
        // под открытым оверлеем курсор холсту не передаётся.
        canvas.render(g, f_96547_, cx(), cy(), cw(), ch(), overlay ? -1 : mx, overlay ? -1 : my,
                d.workOrders, d.territoryStorages);

        g.m_280262_();

        // пустой холст — подсказка; без исполнителей и нарядов — другой текст.
        if (!overlay && ClientWorkGraph.get().nodes().isEmpty() && !canvas.isHelpOpen()) {
            int ew = Math.min(360, cw() - 40);
            Ui.para(g, Component.m_237115_(d.eligibleForWork.isEmpty() && d.workOrders.isEmpty()
                    ? "alvidor.naryady.empty_noone" : "alvidor.naryady.empty"),
                    cx() + (cw() - ew) / 2, cy() + ch() / 2 - 20, ew, 0xFFB0A088, false);
        }

        // поиск рисуется на Z=310, оверлей сейфов — на 320 поверх него.
        syncPickerSearch();
        if (pickerSearch.m_94213_()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 310);
            pickerSearch.m_88315_(g, mx, my, pt);
            g.m_280168_().m_85849_();
            g.m_280262_();
        }

        if (storagesOpen) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 320);
            storages(g, mx, my);
            g.m_280168_().m_85849_();
        }
    }

    /** Показывает поле поиска, пока открыто меню выбора холста (и нет оверлея сейфов),
     *  ставит его в прямоугольник, который отдаёт холст; при закрытии чистит и снимает фокус. */
    private void syncPickerSearch() {
        WorkGraphCanvas canvas = BeaconSession.canvas;
        boolean show = !storagesOpen && canvas.isPickerOpen();
        // The reset and focus happen only when the menu opens. Doing them on every frame while it
        // stays open would wipe what the user is typing.
        if (show && !pickerWasOpen) {
            pickerSearch.m_94144_("");
            canvas.setPickerQuery("");                 // новое меню — с пустым запросом
            pickerSearch.m_93692_(true);               // курсор сразу в поиске — сразу печатать
            m_7522_(pickerSearch);
        }
        if (show) {
            int[] r = canvas.pickerSearchRect(cx(), cy(), cw(), ch());
            pickerSearch.m_252865_(r[0]);
            pickerSearch.m_253211_(r[1]);
            pickerSearch.m_93674_(r[2]);
        } else if (pickerSearch.m_94213_()) {
            pickerSearch.m_94144_("");                 // закрыли — буфер пуст при следующем открытии
            pickerSearch.m_93692_(false);
            // Focus is released only if the search field holds it, so focus on anything else is
            // left alone.
            if (m_7222_() == pickerSearch) m_7522_(null);
        }
        pickerSearch.m_94194_(show);
        pickerWasOpen = show;
    }

    /** Список сейфов территории: имя, состояние (выключен / с фильтром / замок) и кнопки
     *  «открыть» и «фильтр»; прокручивается колесом. */
    private void storages(GuiGraphics g, int mx, int my) {
        var d = BeaconSession.data;
        // The 360 px panel is centred in the body, and its height leaves 6 px above and below.
        int pw = 360, x = cx() + (cw() - pw) / 2, y = cy() + 6, ph = ch() - 12;
        Ui.window(g, x, y, pw, ph);
        Ui.title(g, x, y, Component.m_237115_("alvidor.naryady.storages_title"));
        Ui.titleRight(g, x, y, pw, Component.m_237115_("alvidor.naryady.storages_hint"));
        int lx = x + 7, ly = y + 17, lw = pw - 14, lh = ph - 24;
        Ui.dark(g, lx, ly, lw, lh);
        if (d.chests.isEmpty()) {
            Ui.textLit(g, Component.m_237115_("alvidor.gui.beacon.no_chests"), lx + 5, ly + 5, 0xFFB0A088);
            return;
        }
        int rowH = 18, total = d.chests.size() * rowH;
        // The wheel handler changes storeScroll with no bounds, so it is clamped here on every
        // frame to 0..total−lh. For example, 20 chests × 18 = 360 px in a 260 px list gives a
        // maximum of 100. With 10 chests (180 px) the maximum is 0.
        storeScroll = Math.max(0, Math.min(storeScroll, Math.max(0, total - lh)));
        g.m_280588_(lx + 1, ly + 1, lx + lw - 1, ly + lh - 1);
        hits.clip(lx + 1, ly + 1, lw - 2, lh - 2);
        int ry = ly + 2 - storeScroll;
        for (var c : d.chests) {
            var st = ChestFilterScreen.state(c);
            boolean filtered = !st.cats().isEmpty() || !st.items().isEmpty();
            // The row background is 6 px narrower to leave room for the scrollbar, but the hover
            // test uses the full row width.
            Ui.row(g, lx + 2, ry, lw - 4 - 6, rowH - 2, Ui.in(mx, my, lx + 2, ry, lw - 4, rowH - 2), false);
            // своё имя из ChestFilterScreen, иначе подпись сундука.
            Component name = st.name().isBlank() ? Component.m_237113_(c.label())
                    : Component.m_237113_(st.name());
            // выключен важнее фильтра, фильтр — важнее состояния замка.
            Component state = st.disabled() ? Component.m_237115_("alvidor.naryady.off")
                    : filtered ? Component.m_237115_("alvidor.naryady.filtered")
                               : lock(c.status());
            // имя у левого края, состояние и обе кнопки прижаты к правому.
            int rx = lx + lw - 6 - 6, bw = 64;
            // With lw = 346 and bw = 64, the name gets 346 − 128 − 100 = 118 px. The state text
            // ends at rx − 136 and the "open" button starts 4 px to its right.
            Ui.textLit(g, Ui.fit(name, lw - 2 * bw - 100), lx + 6, ry + 4,
                    st.disabled() ? 0xFFB0A088 : 0xFFE6DCC3);
            Ui.textRight(g, Ui.fit(state, 80), rx - 2 * bw - 8, ry + 4,
                    st.disabled() ? 0xFFE06A52 : filtered ? 0xFFBEB840 : 0xFFB0A088, false);
            // Each row's button callback keeps the position of its own chest.
            net.minecraft.core.BlockPos pos = c.pos();
            hits.button(g, rx - 2 * bw - 4, ry + 1, bw, Ui.Kind.NORMAL, Component.m_237115_("alvidor.naryady.open"), mx, my, () ->
                    KenshiPackets.CHANNEL.sendToServer(new BeaconOpenChestPacket(pos)));
            hits.button(g, rx - bw, ry + 1, bw, Ui.Kind.NORMAL, Component.m_237115_("alvidor.naryady.filter"), mx, my, () ->
                    f_96541_.m_91152_(new ChestFilterScreen(this, c)));
            ry += rowH;
        }
        hits.unclip();
        g.m_280618_();
        if (total > lh) {
            Ui.scrollbar(g, lx + lw - 1 - 6, ly + 1, lh - 2,
                    (float) storeScroll / Math.max(1, total - lh), (float) lh / total);
        }
    }

    private static Component lock(String status) {
        if (status.isEmpty()) return Component.m_237115_("alvidor.gui.beacon.chest_open");
        // The status is split into at most two parts, so any extra ':' stays in the tier part. An
        // unknown tier name leaves tier at its initial value instead of throwing. A first part
        // other than "BROKEN" always counts as locked.
        String[] p = status.split(":", 2);
        Component tier = Component.m_237119_();
        if (p.length > 1) try {
            tier = Component.m_237115_(com.alvidor.lock.LockTier.valueOf(p[1]).labelKey());
        } catch (IllegalArgumentException ignored) { }
        return Component.m_237115_(p[0].equals("BROKEN") ? "alvidor.gui.beacon.chest_broken" : "alvidor.gui.beacon.chest_locked")
                .m_130946_(" (").m_7220_(tier).m_130946_(")");
    }

    private boolean onCanvas(double mx, double my) {
        return !storagesOpen && Ui.in(mx, my, cx(), cy(), cw(), ch());
    }

    @Override
    public boolean m_6375_(double mx, double my, int b) {
        // клик по видимому полю поиска забирает фокус себе.
        if (pickerSearch.m_94213_() && pickerSearch.m_6375_(mx, my, b)) {
            m_7522_(pickerSearch);
            return true;
        }
        // кнопки помощи, «Сейфы» и строк оверлея.
        if (b == 0 && hits.click(mx, my)) return true;
        if (storagesOpen) {
            // клик по телу вне кнопок закрывает оверлей; вне тела — обычная обработка окна
            if (!Ui.in(mx, my, cx(), cy(), cw(), ch())) return super.m_6375_(mx, my, b);
            storagesOpen = false;
            return true;
        }
        // The window gets the click before the canvas. The canvas only sees clicks inside the body
        // and only when no overlay is open.
        if (super.m_6375_(mx, my, b)) return true;
        var d = BeaconSession.data;
        return onCanvas(mx, my) && BeaconSession.canvas.mouseClicked(mx, my, b, cx(), cy(), cw(), ch(),
                d.workOrders, d.eligibleForWork, (node, storage) -> {
                    WorkOrdersTargetPick.startGraph(node, storage);
                    m_7379_();
                });
    }

    @Override
    public boolean m_7979_(double mx, double my, int b, double dx, double dy) {
        if (!storagesOpen) BeaconSession.canvas.mouseDragged(mx, my, cx(), cy());
        // The drag is consumed even while the overlay is open.
        return true;
    }

    @Override
    public boolean m_6348_(double mx, double my, int b) {
        if (!storagesOpen) BeaconSession.canvas.mouseReleased(mx, my, cx(), cy());
        return super.m_6348_(mx, my, b);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        int d = (int) Math.signum(delta);
        var canvas = BeaconSession.canvas;
        // This can go negative or past the end. The next draw of storages() clamps it. While the
        // chest list is empty that draw returns before the clamp, so the value stays as it is
        // until rows return.
        if (storagesOpen) storeScroll -= d * 12;
        // под помощью колесо крутит её текст, под меню выбора — само меню.
        else if (canvas.isHelpOpen()) canvas.scrollHelp(-d);
        else if (canvas.isPickerOpen()) canvas.scrollPicker(-d);
        else canvas.zoom(d, (int) mx, (int) my, cx(), cy());
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        var canvas = BeaconSession.canvas;
        // Escape closes the overlay first, then help, then the picker, one per press. Only with
        // none of them open does it reach the window.
        if (key == GLFW.GLFW_KEY_ESCAPE) { // GLFW_KEY_ESCAPE — гасит оверлей, не экран
            if (storagesOpen) { storagesOpen = false; return true; }
            if (canvas.isHelpOpen()) { canvas.closeHelp(); return true; }
            if (canvas.isPickerOpen()) { canvas.closePicker(); return true; }
        }
        // клавиши холста — только без оверлея, меню выбора и фокуса в поиске.
        if (!storagesOpen && !canvas.isPickerOpen() && !pickerSearch.m_93696_()
                && canvas.keyPressed(key)) return true;
        return super.m_7933_(key, scan, mods);
    }
}
