/*
 * Drives a client screen that lets the player browse factions in four drill-down levels. The
 * current level is held in `level`, and the screen reads the static DiplomacyState and
 * EventLogState lists, which fill in after the two request packets sent during setup. Each frame,
 * the render method draws the current level and caches two kinds of geometry, the invite buttons
 * and the bribe button, which the click handler reads back. Other click targets are worked out
 * again from the same layout constants, so any change to render geometry must be matched in the
 * click and scroll code. Each scrolled list keeps its own pixel offset, which the wheel handler
 * clamps to the list's content height.
 */
package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.factions.BribePricing;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.network.DiplomacyDataPacket;
import com.alvidor.network.DiplomacyRequestPacket;
import com.alvidor.network.EventsDataPacket;
import com.alvidor.network.EventsRequestPacket;
import com.alvidor.network.FactionBribePacket;
import com.alvidor.network.FactionInviteRespondPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * Экран «Дипломатия»: обозреватель фракций в несколько уровней.
 *   • Уровень 1 — сетка всех фракций с гербом и шкалой отношения к тебе;
 *     сверху — строка поиска и блок приглашений (принять / отклонить).
 *   • Уровень 2 — досье фракции: вкладки «Обзор» / «Отношения» /
 *     «События» / «Города».
 *   • Город → его посёлки (сеткой). Посёлок — карточка с силами.
 *
 * Данные запрашиваются пакетами при открытии экрана.
 */
public class DiplomacyScreen extends Screen {

    // ── уровни экрана ────────────────────────────────────────────
    private enum Level { FACTIONS, FACTION, CITY, VILLAGE }
    /**
     * Tabs of the faction dossier, drawn left to right at strip indices 0 to 3;
     * factionLevelClicked hit-tests them in the same order.
     */
    private enum FactionTab { OVERVIEW, RELATIONS, EVENTS, CITIES }

    // ── геометрия сетки фракций ──────────────────────────────────
    private static final int CARD_MIN_W = 168, CARD_H = 42, GAP = 6, CREST_W = 20;
    private static final int ROW_H = 20;
    /**
     * Size of the back button; render and the click handler both place it at (panelX + PAD - 2,
     * panelY + 4), so they must stay in step.
     */
    private static final int BACK_W = 60, BACK_H = 16;
    /**
     * TAB_H sets the tab strip height, the content top below it (tabY + TAB_H + 6) and the tab
     * viewport height in the scroll handler.
     */
    private static final int TAB_H = 18, TAB_GAP = 3;
    /**
     * Inner margin: every level's content starts at panelX + PAD and is panelW - 2 * PAD wide.
     */
    private static final int PAD = 8;
    /**
     * Set in the setup method and then read by drawing, hit-testing and scroll clamping.
     */
    private int panelX, panelY, panelW, panelH;

    /**
     * Moves down from FACTIONS to FACTION to CITY to VILLAGE by card clicks and back up one step
     * through the back button; it also jumps to FACTIONS when the selected item is no longer in
     * loaded data.
     */
    private Level level = Level.FACTIONS;
    /**
     * Reset to OVERVIEW whenever a faction card is opened.
     */
    private FactionTab factionTab = FactionTab.OVERVIEW;
    /**
     * Selections are stored as a faction name and settlement keys, not as objects, so each frame
     * looks them up again in the current DiplomacyState lists and picks up refreshed data.
     */
    private String selFaction, selCityKey, selVillageKey;
    /**
     * Pixel offsets subtracted from row positions; only the scroll handler changes them, clamping
     * each one, apart from the resets when a new faction or city is opened.
     */
    private int factionsScroll, relScroll, eventScroll, cityTabScroll, villagesScroll;
    /** Поиск по имени фракции. */
    private static final int SEARCH_H = 16;
    /**
     * Created in the setup method; render shows it only on the faction list and unfocuses it
     * elsewhere.
     */
    private EditBox searchBox;
    /**
     * Kept outside the box so the text survives when the setup method builds a new box; the
     * responder below writes every edit back here.
     */
    private String search = "";
    /** Ключи живых анимируемых контролов — выметаем минувшие (UiFx.keepOnly). */
    private final Set<String> liveKeys = new HashSet<>();

    /**
     * Takes no arguments; every piece of data comes from the shared state classes.
     */
    public DiplomacyScreen() {
        // The title component is built from a translation key; render draws its own per-level
        // title instead.
        super(Component.m_237115_("alvidor.gui.diplomacy.title"));
    }

    /**
     * Sizes the panel from the window, builds the search box inside the search strip (18 px title
     * plus 8 px gap below panelY, inset 4 px), then asks the server for diplomacy and event data;
     * render shows "loading" until the faction list is non-empty.
     */
    @Override
    protected void m_7856_() {
        // панель — от размеров окна (UiLayout)
        this.panelW = UiLayout.panelW(this.f_96543_, 520);
        // The 30 passed here matches the fixed panelY set two lines down.
        this.panelH = UiLayout.panelH(this.f_96544_, 30, PAD);
        this.panelX = UiLayout.panelX(this.f_96543_, this.panelW);
        this.panelY = 30;
        // поиск — под шапкой, во всю ширину списка
        this.searchBox = new EditBox(this.f_96547_,
                this.panelX + PAD + 4, this.panelY + 18 + 8 + 4, this.panelW - PAD * 2 - 8, 10,
                Component.m_237115_("alvidor.gui.diplomacy.search_hint"));
        this.searchBox.m_94182_(false);   // без рамки — свой стиль TabStyle.drawBox
        this.searchBox.m_94199_(32);
        this.searchBox.m_94202_(0xFFE8DFC8);
        this.searchBox.m_257771_(Component.m_237115_("alvidor.gui.diplomacy.search_hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
        // Puts back the text typed before the box was rebuilt.
        this.searchBox.m_94144_(this.search);
        // Any edit resets the grid to its top, so a shorter filtered list is not left scrolled
        // past its end.
        this.searchBox.m_94151_(s -> { this.search = s; this.factionsScroll = 0; });
        // Registering the box as a child lets it receive input and focus alongside the screen's
        // own click handling.
        this.m_142416_(searchBox);
        // Both requests go out on every setup; the screen itself does not wait for the replies.
        KenshiPackets.CHANNEL.sendToServer(new DiplomacyRequestPacket());
        KenshiPackets.CHANNEL.sendToServer(new EventsRequestPacket());
    }

    // ── выборки данных ───────────────────────────────────────────
    private DiplomacyDataPacket.FactionDTO factionByName(String name) {
        // Linear scan by internal faction name; the first match wins, and null means the data is
        // not loaded yet or the faction is gone.
        for (var f : DiplomacyState.factions) if (f.factionName.equals(name)) return f;
        return null;
    }
    /**
     * Same scan by settlement key, returning null when not found.
     */
    private DiplomacyDataPacket.SettlementDTO settlementByKey(String key) {
        for (var s : DiplomacyState.settlements) if (s.key.equals(key)) return s;
        return null;
    }

    /**
     * Filters by display name and sorts; render, click and scroll all call this, so grid indices
     * line up between them.
     */
    private List<DiplomacyDataPacket.FactionDTO> visibleFactions() {
        return UiSearch.filterSorted(DiplomacyState.factions, search, f -> f.displayName);
    }

    /**
     * Towns owned by the faction, sorted by name; the list is rebuilt on every call, and a frame
     * may call it several times.
     */
    private List<DiplomacyDataPacket.SettlementDTO> citiesOf(String factionName) {
        List<DiplomacyDataPacket.SettlementDTO> out = new ArrayList<>();
        for (var s : DiplomacyState.settlements) if (s.town && s.factionName.equals(factionName)) out.add(s);
        out.sort(UiSearch.byName(s -> s.name));
        return out;
    }

    /**
     * A non-town settlement of the city's faction is listed under the city only when that city is
     * its nearest town of any faction; a village whose nearest town belongs to another faction is
     * listed under none of its own faction's cities.
     */
    private List<DiplomacyDataPacket.SettlementDTO> villagesOf(
            DiplomacyDataPacket.SettlementDTO city) {
        List<DiplomacyDataPacket.SettlementDTO> out = new ArrayList<>();
        for (var s : DiplomacyState.settlements) {
            if (s.town || !s.factionName.equals(city.factionName)) continue;
            if (nearestCityKey(s).equals(city.key)) out.add(s);
        }
        out.sort(UiSearch.byName(s -> s.name));
        return out;
    }

    /** Ключ ближайшего к посёлку города (любой фракции); пусто, если городов нет. */
    private String nearestCityKey(DiplomacyDataPacket.SettlementDTO village) {
        String best = null;
        long bestD = Long.MAX_VALUE;
        for (var c : DiplomacyState.settlements) {
            if (!c.town) continue;
            long dx = c.cx - village.cx, dz = c.cz - village.cz;
            long d = dx * dx + dz * dz;
            if (d < bestD) { bestD = d; best = c.key; }
        }
        return best == null ? "" : best;
    }

    /** Имя WorldFaction → FactionId для герба; неизвестное имя — FactionId.NONE. */
    private static FactionId factionIdOf(String worldFactionName) {
        try {
            return WorldFaction.valueOf(
                    worldFactionName.toUpperCase(Locale.ROOT)).toFactionId();
        } catch (IllegalArgumentException | NullPointerException e) {
            return FactionId.NONE;
        }
    }

    // ── рендер ───────────────────────────────────────────────────
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        UiFx.frame();
        liveKeys.clear();
        this.m_280273_(g);
        TabStyle.card(g, panelX, panelY, panelW, panelH);
        String title;
        switch (level) {
            case FACTIONS -> title = I18n.m_118938_("alvidor.gui.diplomacy.title");
            // Title falls back to "?" while the selected faction or city is not found in current
            // data.
            case FACTION  -> title = factionByName(selFaction) != null
                    ? factionByName(selFaction).displayName : "?";
            case CITY     -> title = settlementByKey(selCityKey) != null
                    ? settlementByKey(selCityKey).name : "?";
            default       -> title = I18n.m_118938_("alvidor.gui.diplomacy.village_title");
        }
        g.m_280137_(this.f_96547_, title, panelX + panelW / 2, panelY + 6, 0xFFFFE0A0);
        // The back button is drawn on every level except the faction list, in the same rectangle
        // the click handler tests.
        if (level != Level.FACTIONS) {
            float hov = hover("back", UiLayout.in(mx, my, panelX + PAD - 2, panelY + 4, BACK_W, BACK_H));
            TabStyle.button(g, this.f_96547_, panelX + PAD - 2, panelY + 4, BACK_W, BACK_H,
                    I18n.m_118938_("alvidor.gui.diplomacy.back"), hov, true);
        }
        int listX = panelX + PAD, listW = panelW - PAD * 2;
        // The dossier draws its own tabs and sets up its own per-tab clipping, so it returns
        // before the shared list scissor below.
        if (level == Level.FACTION) {
            renderFactionLevel(g, listX, listW, mx, my);   // вкладки — со своим скиссором
            // Hides and unfocuses the search box while the dossier is shown.
            if (searchBox != null) { searchBox.m_94194_(false); searchBox.m_93692_(false); }
            UiFx.keepOnly(liveKeys);
            return;                                         // панель уже нарисована
        }
        // The list area starts below the 18 px title and an 8 px gap; viewportH() repeats this
        // height for the scroll clamps.
        int listY = panelY + 18 + 8, listH = panelH - (18 + 8) - PAD;
        // Clips scrolled cards to the list area; the call after the switch ends the clip before
        // the search box is drawn.
        UiScale.scissor(g, listX, listY, listX + listW, listY + listH);
        switch (level) {
            case FACTIONS -> renderFactionList(g, listX, listY, listW, listH, mx, my);
            case CITY     -> renderCityCard(g, listX, listY, listW, listH, mx, my);
            // FACTION has no case here because it returned above.
            case VILLAGE  -> renderVillageCard(g, listX, listY, listW);
        }
        g.m_280618_();
        if (searchBox != null) {
            // The search box is visible and drawn only on the faction list; on other levels it
            // also loses focus.
            searchBox.m_94194_(level == Level.FACTIONS);   // поиск — только у списка фракций
            if (level == Level.FACTIONS) searchBox.m_88315_(g, mx, my, pt);
            else searchBox.m_93692_(false);
        }
        UiFx.keepOnly(liveKeys);
    }

    /** Наведение с регистрацией ключа. */
    private float hover(String key, boolean hovered) {
        liveKeys.add(key);
        return UiFx.hover(key, hovered);
    }

    /** Уровень 1: блок приглашений + сетка фракций. */
    private void renderFactionList(GuiGraphics g, int x, int y0, int w, int h,
                                   int mx, int my) {
        // While no factions have arrived, only a loading line is drawn: no search strip, invites
        // or grid.
        if (DiplomacyState.factions.isEmpty()) {
            g.m_280137_(this.f_96547_, I18n.m_118938_("alvidor.gui.diplomacy.loading"),
                    x + w / 2, y0 + h / 2, 0xFF8A7A58);
            return;
        }
        List<DiplomacyDataPacket.FactionDTO> shown = visibleFactions();
        // строка поиска со счётчиком «показано/всего»
        boolean focused = searchBox != null && searchBox.m_93696_();
        // The 16 px strip height also appears as the literal 16 in the click and scroll layout
        // math.
        int sbH = 16;
        TabStyle.drawBox(g, x, y0, w, sbH, 0xFF0E0904,
                focused ? 0xFFD4A840 : 0xFF3A2A14);
        // Shown-over-total counter, for example "3/12"; it turns red when the filter matches
        // nothing.
        String counter = shown.size() + "/" + DiplomacyState.factions.size();
        g.m_280056_(f_96547_, counter, x + w - 4 - f_96547_.m_92895_(counter),
                y0 + 4, shown.isEmpty() ? 0xFFCC4444 : 0xFF8A7A58, false);
        // приглашения — отдельным блоком над сеткой
        int top = y0 + sbH + 4;
        // Invites push the grid down; the click and scroll handlers rebuild this offset through
        // invitesHeight().
        top = renderInvites(g, x, top, w, mx, my);
        if (shown.isEmpty()) {
            g.m_280137_(f_96547_, I18n.m_118938_("alvidor.gui.diplomacy.nothing_found"),
                    x + w / 2, top + 12, 0xFF5A5040);
            return;
        }
        // Up to 3 columns, each at least CARD_MIN_W wide; cardW then spreads the width across
        // them.
        int cols = UiLayout.gridCols(w, CARD_MIN_W, GAP, 3);
        int cardW = UiLayout.gridCardW(w, cols, GAP);
        // Works out the hovered card index from the mouse, taking the scroll offset into account;
        // the click handler makes the same call.
        int hovIdx = UiLayout.gridIndexAt(mx, my, x, top,
                cols, cardW, CARD_H, GAP, shown.size(), factionsScroll);
        for (int i = 0; i < shown.size(); i++) {
            int cx = UiLayout.gridX(x, i % cols, cardW, GAP);
            // Row top minus the scroll offset; row = i / cols, column = i % cols.
            int cy = UiLayout.gridY(top, i / cols, CARD_H, GAP) - factionsScroll;
            // Skips cards that lie entirely outside the list area; partly visible ones are cut by
            // the scissor.
            if (cy + CARD_H < y0 || cy > y0 + h) continue;
            factionCard(g, shown.get(i), cx, cy, cardW, hovIdx == i);
        }
    }

    /** Геометрия строк приглашений и их кнопок. */
    private static final int INV_H = 22, INV_BTN_W = 62, INV_BTN_H = 14;
    /** Кнопка приглашения (кэш отрисовки под клики: лидер + accept). */
    private record InviteBtn(UUID leader, boolean accept,
                             int x, int y, int w, int h) {}
    /**
     * Rebuilt on every renderInvites call, so only buttons from the latest frame are clickable.
     */
    private final List<InviteBtn> inviteBtns = new ArrayList<>();

    /** Строки-приглашения над сеткой. Возвращает y ПОД блоком. */
    private int renderInvites(GuiGraphics g, int x, int y0, int w, int mx, int my) {
        // Cleared before the empty check so that, once the invites are gone, no old rectangle
        // stays hit-testable.
        inviteBtns.clear();
        if (DiplomacyState.invites.isEmpty()) return y0;
        TabStyle.section(g, f_96547_, x, y0, w,
                I18n.m_118938_("alvidor.gui.diplomacy.invites_header"),
                String.valueOf(DiplomacyState.invites.size()));
        int y = y0 + 13 + 2;
        for (var inv : DiplomacyState.invites) {
            TabStyle.drawBox(g, x, y, w, INV_H, 0xFF140E06, 0xFF8A6030);
            String label = I18n.m_118938_("alvidor.gui.diplomacy.invite_from",
                    inv.leaderName(), inv.factionName());
            // The label is cut to the width left of the two buttons (2 * INV_BTN_W plus 20 px of
            // margins).
            g.m_280056_(f_96547_,
                    UiLayout.truncate(label, w - INV_BTN_W * 2 - 20, f_96547_::m_92895_),
                    x + 6, y + 7, 0xFFE8DFC8, false);
            // справа — две кнопки
            int bx = x + w - INV_BTN_W * 2 - 10, by = y + (INV_H - INV_BTN_H) / 2;
            // Accept starts at x + w - 134 and decline at 4 px past it, so decline ends 6 px from
            // the right edge.
            drawInviteBtn(g, bx, by, I18n.m_118938_("alvidor.gui.diplomacy.invite_accept"),
                    true, inv.leader(), mx, my);
            int bx2 = bx + INV_BTN_W + 4;
            drawInviteBtn(g, bx2, by, I18n.m_118938_("alvidor.gui.diplomacy.invite_decline"),
                    false, inv.leader(), mx, my);
            // Row pitch INV_H + 2; invitesHeight() relies on the same pitch.
            y += INV_H + 2;
        }
        return y + 6;
    }

    /**
     * The hover key includes the leader's UUID and the accept flag, so each button animates on its
     * own; the border colour blends from dark toward green or red, from 35% at rest to 100% fully
     * hovered. The rectangle is then recorded for clicks.
     */
    private void drawInviteBtn(GuiGraphics g, int x, int y, String label,
                               boolean ok, UUID leader, int mx, int my) {
        boolean h = UiLayout.in(mx, my, x, y, INV_BTN_W, INV_BTN_H);
        float hov = hover("inv:" + leader + ":" + ok, h);
        int bd = TabStyle.mixColor(ok ? 0xFF3A2A14 : 0xFF3A2A14,
                ok ? 0xFF3DB85A : 0xFFCC4444, 0.35f + 0.65f * hov);
        TabStyle.drawBox(g, x, y, INV_BTN_W, INV_BTN_H,
                TabStyle.mixColor(0xFF140E06, 0xFF2A1C08, hov), bd);
        g.m_280137_(f_96547_, label, x + INV_BTN_W / 2, y + 3,
                ok ? 0xFF3DB85A : 0xFFCC4444);
        // Records the rectangle exactly as drawn so the click handler hit-tests the same area.
        inviteBtns.add(new InviteBtn(leader, ok, x, y, INV_BTN_W, INV_BTN_H));
    }

    /** Карточка фракции: ГЕРБ + имя + шкала отношения к тебе + армия/города. */
    private void factionCard(GuiGraphics g, DiplomacyDataPacket.FactionDTO f,
                             int x, int y, int w, boolean hovered) {
        // Keyed by internal faction name, so the hover state follows the faction even when
        // filtering moves its card.
        float hov = hover("faction:" + f.factionName, hovered);
        TabStyle.cardRow(g, x, y, w, CARD_H, hov, false);
        FactionCrest.drawFramed(g, factionIdOf(f.factionName), x + 4, y + 4, CREST_W);
        int tx = x + 4 + CREST_W + 6;
        // Text column width: from just right of the crest to 5 px short of the card's right edge.
        int tw = x + w - 5 - tx;
        // The faction colour is forced opaque before being used for the name.
        int nameCol = TabStyle.opaque(f.color);
        // A crown prefix marks factions whose leader is alive; it counts toward truncation.
        String name = UiLayout.truncate((f.leaderAlive ? "♛ " : "") + f.displayName, tw, f_96547_::m_92895_);
        g.m_280056_(f_96547_, name, tx, y + 5, nameCol, false);
        // шкала отношения к тебе
        TabStyle.barSigned(g, tx, y + 17, tw, 5, f.relationToPlayer);
        String rel = relationLabel(f.relationToPlayer) + " " + f.relationToPlayer;
        g.m_280056_(f_96547_, UiLayout.truncate(rel, tw, f_96547_::m_92895_),
                tx, y + 25, relationColor(f.relationToPlayer), false);
        // армия = сумма гарнизонов городов фракции; ∞ — если SteelRingClient.infinite
        List<DiplomacyDataPacket.SettlementDTO> cities = citiesOf(f.factionName);
        int guard = 0, guardMax = 0;
        for (var c : cities) { guard += c.guard; guardMax += c.guardMax; }
        // The army text shows the city count and either the summed garrison or "∞" when
        // SteelRingClient.infinite says so.
        String army = I18n.m_118938_("alvidor.gui.diplomacy.card_army",
                cities.size(),
                SteelRingClient.infinite(f.factionName) ? "∞" : String.valueOf(guard));
        // Right-aligned on the same row as the relation text.
        g.m_280056_(f_96547_, UiLayout.truncate(army, tw, f_96547_::m_92895_),
                x + w - 5 - f_96547_.m_92895_(UiLayout.truncate(army, tw, f_96547_::m_92895_)),
                y + 25, TabStyle.tierColor(UiLayout.fracTier(guard, guardMax)), false);
    }

    /** Уровень 2: шапка + вкладки + контент вкладки. */
    private void renderFactionLevel(GuiGraphics g, int x, int w, int mx, int my) {
        // Looked up again every frame from the stored name.
        var f = factionByName(selFaction);
        if (f == null) {   // данные ещё не пришли (или фракция исчезла)
            // Empty data means it is still loading; otherwise the faction has vanished from a
            // refreshed list, so the screen drops back to the list.
            if (DiplomacyState.factions.isEmpty()) g.m_280137_(this.f_96547_,
                    I18n.m_118938_("alvidor.gui.diplomacy.loading"),
                    panelX + panelW / 2, panelY + panelH / 2, 0xFF8A7A58);
            else level = Level.FACTIONS;
            return;
        }
        // The tab strip sits where the list area begins on other levels.
        int tabY = panelY + 18 + 8;
        // The first three tabs share tabWidth; the last uses tabWidthLast so the strip reaches the
        // right edge, and the click test lets the last tab run to x + w.
        int tabW = UiLayout.tabWidth(w, 4, TAB_GAP);
        drawFactionTab(g, mx, my, UiLayout.tabX(x, 0, tabW, TAB_GAP), tabY, tabW,
                FactionTab.OVERVIEW, I18n.m_118938_("alvidor.gui.diplomacy.tab.overview"));
        drawFactionTab(g, mx, my, UiLayout.tabX(x, 1, tabW, TAB_GAP), tabY, tabW,
                FactionTab.RELATIONS, I18n.m_118938_("alvidor.gui.diplomacy.tab.relations"));
        drawFactionTab(g, mx, my, UiLayout.tabX(x, 2, tabW, TAB_GAP), tabY, tabW,
                FactionTab.EVENTS, I18n.m_118938_("alvidor.gui.diplomacy.tab.events"));
        drawFactionTab(g, mx, my, UiLayout.tabX(x, 3, tabW, TAB_GAP), tabY,
                UiLayout.tabWidthLast(w, 4, TAB_GAP), FactionTab.CITIES,
                I18n.m_118938_("alvidor.gui.diplomacy.tab.cities", citiesOf(selFaction).size()));

        // Content starts 6 px below the tab strip; the scroll handler's viewport uses the same
        // offsets.
        int contentY = tabY + TAB_H + 6;
        int contentH = panelY + panelH - contentY - PAD;
        // The overview is drawn without a scissor or scroll; the other tabs clip to the content
        // area.
        switch (factionTab) {
            case OVERVIEW -> renderOverviewTab(g, f, x, contentY, w, mx, my);
            case RELATIONS -> {
                UiScale.scissor(g, x, contentY, x + w, contentY + contentH);
                renderRelationsTab(g, f, x, contentY, w, contentH);
                g.m_280618_();
            }
            case EVENTS -> {
                UiScale.scissor(g, x, contentY, x + w, contentY + contentH);
                renderEventsTab(g, f, x, contentY, w, contentH);
                g.m_280618_();
            }
            case CITIES -> {
                UiScale.scissor(g, x, contentY, x + w, contentY + contentH);
                renderCitiesTab(g, x, contentY, w, contentH, mx, my);
                g.m_280618_();
            }
        }
    }

    private void drawFactionTab(GuiGraphics g, int mx, int my, int x, int y, int w,
                                FactionTab t, String label) {
        // One hover key per tab constant, for example "ftab:EVENTS".
        float hov = hover("ftab:" + t, UiLayout.in(mx, my, x, y, w, TAB_H));
        TabStyle.tab(g, this.f_96547_, x, y, w, TAB_H, label, factionTab == t, hov);
    }

    /** «Обзор»: две колонки — ГОСУДАРСТВО (столица, города, армия) и
     *  ТЫ (герб, отношение, лидер, взятка). */
    private void renderOverviewTab(GuiGraphics g, DiplomacyDataPacket.FactionDTO f,
                                   int x, int y0, int w, int mx, int my) {
        // Two 200 px-minimum columns when width allows; otherwise rightX equals x and the "you"
        // block is stacked below the realm block.
        int cols = UiLayout.gridCols(w, 200, GAP, 2);
        int colW = UiLayout.gridCardW(w, cols, GAP);
        int rightX = cols > 1 ? UiLayout.gridX(x, 1, colW, GAP) : x;

        // — левая: ГОСУДАРСТВО —
        TabStyle.section(g, this.f_96547_, x, y0, colW,
                I18n.m_118938_("alvidor.gui.diplomacy.block.realm"), null);
        // 17 px is the section-header offset used by every block in this screen.
        int y = y0 + 17;
        // Capital can be missing; a placeholder is shown and the coordinates row is skipped.
        var capital = settlementByKey(f.capitalKey);
        TabStyle.row(g, this.f_96547_, x + 4, y, colW - 8,
                I18n.m_118938_("alvidor.gui.diplomacy.label.capital"),
                capital != null ? capital.name
                        : I18n.m_118938_("alvidor.gui.diplomacy.capital_unknown"),
                capital != null ? 0xFFE8DFC8 : 0xFF5A5040);
        y += 12;
        if (capital != null) {
            TabStyle.row(g, this.f_96547_, x + 4, y, colW - 8,
                    I18n.m_118938_("alvidor.gui.diplomacy.label.coords"),
                    capital.cx + ", " + capital.cz, 0xFF8A7A58);
            y += 12;
        }
        // Summed the same way as on the faction card so both views agree.
        List<DiplomacyDataPacket.SettlementDTO> cities = citiesOf(selFaction);
        int guardSum = 0, guardMaxSum = 0;
        for (var c : cities) { guardSum += c.guard; guardMaxSum += c.guardMax; }
        TabStyle.row(g, this.f_96547_, x + 4, y, colW - 8,
                I18n.m_118938_("alvidor.gui.diplomacy.label.cities"),
                String.valueOf(cities.size()), 0xFFE8DFC8);
        y += 12;
        // армия фракции — сумма гарнизонов её городов
        TabStyle.row(g, this.f_96547_, x + 4, y, colW - 8,
                I18n.m_118938_("alvidor.gui.diplomacy.label.army"),
                SteelRingClient.army(selFaction, guardSum, guardMaxSum),
                TabStyle.tierColor(UiLayout.fracTier(guardSum, guardMaxSum)));
        y += 11;
        // Fill is guard / max, for example 30/40 = 0.75; a zero max gives 0 instead of dividing by
        // zero.
        TabStyle.bar(g, x + 4, y, colW - 8, 5,
                guardMaxSum > 0 ? (float) guardSum / guardMaxSum : 0f,
                TabStyle.tierColor(UiLayout.fracTier(guardSum, guardMaxSum)));

        // — правая: ТЫ (герб + отношение + бар + лидер + взятка) —
        int ry = cols > 1 ? y0 : y + 14;
        TabStyle.section(g, this.f_96547_, rightX, ry, colW,
                I18n.m_118938_("alvidor.gui.diplomacy.block.you"), null);
        int y2 = ry + 17;
        FactionCrest.drawFramed(g, factionIdOf(f.factionName), rightX + 4, y2, 30);
        // Text column to the right of the 30 px crest with an 8 px gap.
        int ix = rightX + 4 + 30 + 8, iw = colW - 8 - 30 - 8;
        TabStyle.row(g, this.f_96547_, ix, y2 + 2, iw,
                I18n.m_118938_("alvidor.gui.diplomacy.label.relation"),
                relationLabel(f.relationToPlayer), relationColor(f.relationToPlayer));
        TabStyle.barSigned(g, ix, y2 + 14, iw, 6, f.relationToPlayer);
        TabStyle.row(g, this.f_96547_, ix, y2 + 23, iw,
                I18n.m_118938_("alvidor.gui.diplomacy.label.value"),
                String.valueOf(f.relationToPlayer), relationColor(f.relationToPlayer));
        // Shows the leader's name only when alive; otherwise a greyed "no leader" label.
        TabStyle.row(g, this.f_96547_, ix, y2 + 35, iw,
                I18n.m_118938_("alvidor.gui.diplomacy.label.leader"),
                f.leaderAlive ? f.leaderName
                        : I18n.m_118938_("alvidor.gui.diplomacy.faction_leader_none"),
                f.leaderAlive ? 0xFFE8DFC8 : 0xFF5A5040);
        // bribe-блок под отношением
        renderBribe(g, f, rightX + 4, y2 + FactionCrest.framedHeight(30) + 6,
                colW - 8, mx, my);
    }

    /**
     * Блок «ВЗЯТКА»: базовая цена, каждый фактор BribePricing с множителем,
     * итог в катах и кнопка покупки шага. При запрете — текст причины.
     */
    private void renderBribe(GuiGraphics g, DiplomacyDataPacket.FactionDTO f,
                             int x, int y0, int w, int mx, int my) {
        // Reset first so that, on the blocked path, the click handler cannot use a rectangle from
        // an earlier frame.
        bribeShown = false;
        // The quote comes with the faction data; this block only displays it and does no pricing
        // of its own.
        var q = f.bribe;
        TabStyle.section(g, this.f_96547_, x, y0, w,
                I18n.m_118938_("alvidor.gui.diplomacy.block.bribe"), null);
        int y = y0 + 17;
        // When bribing is refused, the reason key is shown word-wrapped at 10 px per line; an
        // empty key falls back to the raider reason.
        if (!q.allowed()) {
            String why = q.blockKey().isEmpty()
                    ? "alvidor.gui.diplomacy.bribe.block.raider" : q.blockKey();
            for (FormattedText line :
                    f_96547_.m_92865_().m_92432_(I18n.m_118938_(why),
                            w, Style.f_131099_)) {
                g.m_280056_(f_96547_, line.getString(), x, y, 0xFF5A5040, false);
                y += 10;
            }
            return;
        }
        // база и множители факторов
        TabStyle.row(g, f_96547_, x, y, w,
                I18n.m_118938_("alvidor.gui.diplomacy.bribe.base"),
                String.valueOf(200), 0xFFE8DFC8);       // базовая цена
        // One 11 px row per line: the base, then each factor.
        y += 11;
        // Factors above ×1.01 are highlighted, so a multiplier that prints as ×1.0 stays dim.
        for (var wgt : q.factors()) {
            String name = factorLabel(wgt);
            String mult = factorMult(wgt.mult());
            TabStyle.row(g, f_96547_, x, y, w, name, mult,
                    wgt.mult() > 1.01f ? 0xFFE0A800 : 0xFF8A7A58);
            y += 11;
        }
        // A 1 px divider, then the total in kats from the quote.
        g.m_280509_(x, y, x + w, y + 1, 0xFF3D2A14); y += 3;
        TabStyle.row(g, f_96547_, x, y, w,
                I18n.m_118938_("alvidor.gui.diplomacy.bribe.total"),
                I18n.m_118938_("alvidor.gui.diplomacy.bribe.kats", q.cost()),
                0xFFFFD070);
        y += 13;
        // кнопка покупки шага — клик в mouseClicked (кэш bribeBtn*)
        bribeShown = true;
        // The cost shown on the button is the value sent with the bribe packet.
        bribeCost = q.cost();
        bribeBtnX = x; bribeBtnY = y; bribeBtnW = w;
        // Hover is tested against the same cached rectangle the click uses.
        float hov = hover("bribe", UiLayout.in(mx, my, bribeBtnX, bribeBtnY, bribeBtnW, BRIBE_BTN_H));
        TabStyle.button(g, f_96547_, bribeBtnX, bribeBtnY, bribeBtnW, BRIBE_BTN_H,
                I18n.m_118938_("alvidor.gui.diplomacy.bribe_button", q.step(), q.cost()),
                hov, true);
    }

    /** Кэш кнопки покупки шага (рисуется в renderBribe, клик — в mouseClicked). */
    private static final int BRIBE_BTN_H = 16;
    /**
     * True only after a frame drew the allowed bribe button; the click handler also requires the
     * overview tab to be open.
     */
    private boolean bribeShown;
    /**
     * Geometry and price from the last allowed render of the bribe block.
     */
    private int bribeBtnX, bribeBtnY, bribeBtnW, bribeCost;

    /** Подпись фактора по ключу локализации его вида; у WAR — без числа. */
    private static String factorLabel(DiplomacyDataPacket.BribeFactorDTO w) {
        // Maps the wire's weight index onto BribePricing.Weight constants.
        var kinds = BribePricing.Weight.values();
        // Clamps the index into range, so with 5 kinds an index of 7 becomes 4 and -1 becomes 0.
        var kind  = kinds[Math.max(0, Math.min(kinds.length - 1, w.weight()))];
        // The key is suffixed with the lower-case constant name.
        String key = "alvidor.gui.diplomacy.bribe.factor." + kind.name().toLowerCase(Locale.ROOT);
        // The WAR label has no argument; every other factor passes arg() into its translation.
        return kind == BribePricing.Weight.WAR
                ? I18n.m_118938_(key) : I18n.m_118938_(key, w.arg());
    }

    /** Множитель в виде «×1.7». */
    private static String factorMult(float mult) {
        // One decimal with Locale.ROOT so the separator is a dot: 1.75f becomes "×1.8".
        return "×" + String.format(Locale.ROOT, "%.1f", mult);
    }

    /**
     * Sorts a copy so the packet's own list keeps its order; ascending puts the lowest relations
     * first.
     */
    private List<DiplomacyDataPacket.FactionRelationDTO>
            sortedRelations(DiplomacyDataPacket.FactionDTO f) {
        ArrayList<DiplomacyDataPacket.FactionRelationDTO> rels =
                new ArrayList<>(f.relations);
        rels.sort(Comparator.comparingInt(r -> r.relation));
        return rels;
    }

    /** «Отношения»: отношения фракции к остальным, по возрастанию. */
    private static final int REL_ROW_H = 22;

    private void renderRelationsTab(GuiGraphics g, DiplomacyDataPacket.FactionDTO f,
                                    int x, int y0, int w, int h) {
        var rels = sortedRelations(f);
        if (rels.isEmpty()) {
            g.m_280056_(this.f_96547_, I18n.m_118938_("alvidor.gui.diplomacy.no_data"), x, y0,
                    0xFF8A7A58, false);
            return;
        }
        // Rows start above the viewport by the scroll offset.
        int y = y0 - relScroll;
        for (var r : rels) {
            // Draws only rows that overlap the viewport; the y counter still advances for skipped
            // rows.
            if (y + REL_ROW_H > y0 && y < y0 + h) {
                TabStyle.drawBox(g, x, y, w, REL_ROW_H, 0xFF140E06, 0xFF3A2A14);
                // Small crest for the other faction, also resolved through factionIdOf.
                FactionCrest.draw(g, factionIdOf(r.otherFactionName), x + 4, y + 3, 8, 13);
                int tx = x + 16;
                // The name gets at most half the width minus 24 px, leaving room for the
                // right-aligned value.
                String label = UiLayout.truncate(r.otherDisplayName, w / 2 - 24, this.f_96547_::m_92895_);
                g.m_280056_(this.f_96547_, label, tx, y + 3, 0xFFE8DFC8, false);
                String val = relationLabel(r.relation) + " " + r.relation;
                g.m_280056_(this.f_96547_, val, x + w - 4 - this.f_96547_.m_92895_(val),
                        y + 3, relationColor(r.relation), false);
                TabStyle.barSigned(g, tx, y + 14, w - 20, 5, r.relation);
            }
            // Row pitch 24 (22 + 2); the scroll handler uses relations.size() * 24 as the content
            // height.
            y += REL_ROW_H + 2;
        }
    }

    /** «События»: записи EventLogState с именем фракции в аргументах или,
     *  для записей без ключа, в старой текстовой строке. */
    private static final int EVENT_ROW_H = 12;

    /**
     * An entry matches when its args contain the faction's display name, or, for entries with a
     * null or empty key, when its legacy text contains it.
     */
    private List<EventsDataPacket.E> eventsOf(DiplomacyDataPacket.FactionDTO f) {
        List<EventsDataPacket.E> out = new ArrayList<>();
        for (var e : EventLogState.events) {
            if (e.args().contains(f.displayName)
                    || ((e.key() == null || e.key().isEmpty()) && e.legacyText().contains(f.displayName))) {
                out.add(e);
            }
        }
        return out;
    }

    private void renderEventsTab(GuiGraphics g, DiplomacyDataPacket.FactionDTO f,
                                 int x, int y0, int w, int h) {
        List<EventsDataPacket.E> events = eventsOf(f);
        if (events.isEmpty()) {
            g.m_280056_(this.f_96547_, I18n.m_118938_("alvidor.gui.diplomacy.nothing_yet"), x, y0,
                    0xFF8A7A58, false);
            return;
        }
        // No gap between rows; the scroll height is events × EVENT_ROW_H.
        int y = y0 - eventScroll;
        for (var e : events) {
            // Also draws a row starting up to one row height above the viewport, so a partly
            // scrolled row stays visible under the clip.
            if (y >= y0 - EVENT_ROW_H && y < y0 + h) {
                // 2 px accent strip at each row's left edge.
                g.m_280509_(x, y + 2, x + 2, y + EVENT_ROW_H - 2, 0xFF3D2A14);
                g.m_280056_(this.f_96547_,
                        UiLayout.truncate(EventLogState.textOf(e), w - 8, this.f_96547_::m_92895_),
                        x + 6, y + 2, 0xFF8A7A58, false);
            }
            y += EVENT_ROW_H;
        }
    }

    /** «Города»: сетка городов фракции — клик по карточке открывает город. */
    private void renderCitiesTab(GuiGraphics g, int x, int y0, int w, int h,
                                 int mx, int my) {
        // The cities tab uses the same list, order and grid as the click handler.
        List<DiplomacyDataPacket.SettlementDTO> cities = citiesOf(selFaction);
        if (cities.isEmpty()) {
            g.m_280056_(this.f_96547_, I18n.m_118938_("alvidor.gui.diplomacy.no_cities"), x, y0,
                    0xFF8A7A58, false);
            return;
        }
        // Min width 150 and card height 34 are repeated in the click and scroll code for this
        // grid.
        int cols = UiLayout.gridCols(w, 150, GAP, 3);
        int cardW = UiLayout.gridCardW(w, cols, GAP);
        int hovIdx = UiLayout.gridIndexAt(mx, my, x, y0,
                cols, cardW, 34, GAP, cities.size(), cityTabScroll);
        for (int i = 0; i < cities.size(); i++) {
            var c = cities.get(i);
            int cx = UiLayout.gridX(x, i % cols, cardW, GAP);
            // Cards move up by cityTabScroll.
            int cy = UiLayout.gridY(y0, i / cols, 34, GAP) - cityTabScroll;
            if (cy + 34 < y0 || cy > y0 + h) continue;
            // Hover keys are prefixed "city:" so they cannot clash with village keys for the same
            // settlement.
            settlementCard(g, c, cx, cy, cardW, hovIdx == i, "city:" + c.key);
        }
    }

    /** Карточка города/посёлка: имя + мини-бар гарнизона. */
    private void settlementCard(GuiGraphics g, DiplomacyDataPacket.SettlementDTO c,
                                int x, int y, int w, boolean hovered, String key) {
        float hov = hover(key, hovered);
        int h = 34;
        TabStyle.cardRow(g, x, y, w, h, hov, false);
        // A star marks a living leader; the name passes through SteelRingClient.glitch before
        // truncation.
        String name = UiLayout.truncate((c.leaderAlive ? "★ " : "") + SteelRingClient.glitch(c.name), w - 10, this.f_96547_::m_92895_);
        // The name is drawn red when SteelRingClient.seized reports the settlement.
        g.m_280056_(this.f_96547_, name, x + 5, y + 5, SteelRingClient.seized(c.name) ? 0xFFE3122B : 0xFFE8DFC8, false);
        // The tier from guard/max picks the colour for both the text and the bar.
        int tier = UiLayout.fracTier(c.guard, c.guardMax);
        // гарнизон; подпись — через SteelRingClient.army
        TabStyle.row(g, this.f_96547_, x + 5, y + 17, w - 10,
                I18n.m_118938_("alvidor.gui.diplomacy.label.garrison"),
                SteelRingClient.army(c.factionName, c.guard, c.guardMax), TabStyle.tierColor(tier));
        // A zero max gives an empty bar.
        TabStyle.bar(g, x + 5, y + 27, w - 10, 4,
                c.guardMax > 0 ? (float) c.guard / c.guardMax : 0f, TabStyle.tierColor(tier));
    }

    /** Уровень 3: карточка города + его посёлки (сеткой). */
    private void renderCityCard(GuiGraphics g, int x, int y0, int w, int h,
                                int mx, int my) {
        // Same lost-selection fallback as the faction level: loading while empty, back to the list
        // otherwise.
        var c = settlementByKey(selCityKey);
        if (c == null) {
            if (DiplomacyState.settlements.isEmpty()) g.m_280137_(this.f_96547_,
                    I18n.m_118938_("alvidor.gui.diplomacy.loading"),
                    x + w / 2, y0 + h / 2, 0xFF8A7A58);
            else level = Level.FACTIONS;
            return;
        }
        // The header returns the y below itself; its height is mirrored by
        // settlementHeaderHeight() for clicks.
        int y = settlementHeader(g, c, x, y0, w);
        List<DiplomacyDataPacket.SettlementDTO> villages = villagesOf(c);
        TabStyle.section(g, this.f_96547_, x, y, w,
                I18n.m_118938_("alvidor.gui.diplomacy.villages_block"),
                String.valueOf(villages.size()));
        // 17 = 13 + 4, the same offset the click handler adds after the header height.
        int listTop = y + 17;
        if (villages.isEmpty()) {
            g.m_280056_(this.f_96547_, I18n.m_118938_("alvidor.gui.diplomacy.no_villages"),
                    x + 4, listTop, 0xFF5A5040, false);
            return;
        }
        // Same grid constants as the CITY branch of the click handler and the scroll clamp.
        int cols = UiLayout.gridCols(w, 150, GAP, 3);
        int cardW = UiLayout.gridCardW(w, cols, GAP);
        int hovIdx = UiLayout.gridIndexAt(mx, my, x, listTop,
                cols, cardW, 34, GAP, villages.size(), villagesScroll);
        for (int i = 0; i < villages.size(); i++) {
            var v = villages.get(i);
            int cx = UiLayout.gridX(x, i % cols, cardW, GAP);
            int cy = UiLayout.gridY(listTop, i / cols, 34, GAP) - villagesScroll;
            if (cy + 34 < y0 || cy > y0 + h) continue;
            settlementCard(g, v, cx, cy, cardW, hovIdx == i, "village:" + v.key);
        }
    }

    /** Посёлок на полную вкладку — та же шапка поселения, что у города. */
    private void renderVillageCard(GuiGraphics g, int x, int y0, int w) {
        // The village level draws only the settlement header, with no cards or scroll.
        var v = settlementByKey(selVillageKey);
        if (v == null) {
            if (DiplomacyState.settlements.isEmpty()) g.m_280137_(this.f_96547_,
                    I18n.m_118938_("alvidor.gui.diplomacy.loading"),
                    x + w / 2, y0 + 40, 0xFF8A7A58);
            else level = Level.FACTIONS;
            return;
        }
        // The returned y is not needed because nothing follows the header.
        settlementHeader(g, v, x, y0, w);
    }

    /** Общая шапка поселения — один вид и для ГОРОДА, и для ПОСЁЛКА:
     *  секция с координатами, герб фракции со шкалами гарнизона/патрулей, лидер.
     *  Возвращает y ПОД шапкой. */
    private int settlementHeader(GuiGraphics g, DiplomacyDataPacket.SettlementDTO c,
                                 int x, int y0, int w) {
        // The section's right-hand text is the settlement's coordinates.
        TabStyle.section(g, this.f_96547_, x, y0, w,
                I18n.m_118938_("alvidor.gui.diplomacy.block.settlement"),
                c.cx + ", " + c.cz);
        int y = y0 + 17;
        FactionCrest.drawFramed(g, factionIdOf(c.factionName), x + 4, y, CREST_W);
        // Info column beside the crest, ending 4 px short of the right edge.
        int ix = x + 4 + CREST_W + 8, iw = w - (ix - x) - 4;
        int gt = UiLayout.fracTier(c.guard, c.guardMax);
        TabStyle.row(g, this.f_96547_, ix, y, iw,
                I18n.m_118938_("alvidor.gui.diplomacy.label.garrison"),
                SteelRingClient.army(c.factionName, c.guard, c.guardMax), TabStyle.tierColor(gt));
        TabStyle.bar(g, ix, y + 10, iw, 4,
                c.guardMax > 0 ? (float) c.guard / c.guardMax : 0f, TabStyle.tierColor(gt));
        // Patrols get their own tier from patrol/patrolMax, independent of the garrison.
        int pt = UiLayout.fracTier(c.patrol, c.patrolMax);
        TabStyle.row(g, this.f_96547_, ix, y + 17, iw,
                I18n.m_118938_("alvidor.gui.diplomacy.label.patrols"),
                c.patrol + "/" + c.patrolMax, TabStyle.tierColor(pt));
        TabStyle.bar(g, ix, y + 27, iw, 4,
                c.patrolMax > 0 ? (float) c.patrol / c.patrolMax : 0f, TabStyle.tierColor(pt));
        // The leader row sits below the framed crest, whose height comes from FactionCrest.
        int y2 = y + FactionCrest.framedHeight(CREST_W) + 4;
        TabStyle.row(g, this.f_96547_, x + 4, y2, w - 8,
                I18n.m_118938_("alvidor.gui.diplomacy.label.leader"),
                c.leaderAlive ? c.leaderName
                        : I18n.m_118938_("alvidor.gui.diplomacy.settlement_leader_none"),
                c.leaderAlive ? 0xFFE8DFC8 : 0xFF5A5040);
        // Total height is 17 + framed crest + 4 + 16; settlementHeaderHeight() must return the
        // same sum.
        return y2 + 16;
    }

    // ── подписи отношений ────────────────────────────────────────
    private static String relationLabel(int r) {
        // FactionManager.relationTier groups the raw value; this switch covers all four tiers with
        // no default.
        return switch (FactionManager.relationTier(r)) {
            case ALLY    -> I18n.m_118938_("alvidor.gui.diplomacy.rel.ally");
            case NEUTRAL -> I18n.m_118938_("alvidor.gui.diplomacy.rel.neutral");
            case ENEMY   -> I18n.m_118938_("alvidor.gui.diplomacy.rel.enemy");
            case WAR     -> I18n.m_118938_("alvidor.gui.diplomacy.rel.war");
        };
    }

    private static int relationColor(int r) {
        // Colours follow the same tiers, from green for allies to red for war.
        return switch (FactionManager.relationTier(r)) {
            case ALLY    -> 0xFF3DB85A;
            case NEUTRAL -> 0xFFC8B478;
            case ENEMY   -> 0xFFE0A800;
            case WAR     -> 0xFFCC4444;
        };
    }

    // ── клик: навигация по уровням + кнопки приглашений ─────────
    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Hit tests use integer pixels, like render.
        int mxi = (int) mx, myi = (int) my;
        // «Назад»
        if (level != Level.FACTIONS
                && UiLayout.in(mxi, myi, panelX + PAD - 2, panelY + 4, BACK_W, BACK_H)) {
            // CITY returns to FACTION and VILLAGE to CITY; FACTION falls to the list. Selections
            // are kept, so going back reopens the same items.
            level = switch (level) {
                case CITY -> Level.FACTION;
                case VILLAGE -> Level.CITY;  // из посёлка — назад в город
                default -> Level.FACTIONS;
            };
            UiFx.click();
            return true;
        }
        int listX = panelX + PAD, listW = panelW - PAD * 2;
        switch (level) {
            case FACTIONS -> {
                // кнопки приглашений (кэш отрисовки)
                for (var b : inviteBtns) {
                    // Tests the rectangles cached by the last renderInvites.
                    if (!UiLayout.in(mxi, myi, b.x(), b.y(), b.w(), b.h())) continue;
                    // Sends the leader's UUID and whether the invite was accepted.
                    KenshiPackets.CHANNEL.sendToServer(
                            new FactionInviteRespondPacket(b.leader(), b.accept()));
                    // removeIf drops every pending invite from that leader, not only the clicked
                    // row.
                    DiplomacyState.invites.removeIf(i -> i.leader().equals(b.leader()));   // UI-реакция до пакета
                    // Remaining rows shift after the removal, so the old rectangles are discarded
                    // until the next render rebuilds them.
                    inviteBtns.clear();
                    UiFx.click();
                    return true;
                }
                // сетка фракций (под строкой поиска и приглашениями)
                List<DiplomacyDataPacket.FactionDTO> shown = visibleFactions();
                int cols = UiLayout.gridCols(listW, CARD_MIN_W, GAP, 3);
                int cardW = UiLayout.gridCardW(listW, cols, GAP);
                // Grid top = list top + 16 px search strip + 4 px gap + invites block, mirroring
                // renderFactionList.
                int idx = UiLayout.gridIndexAt(mxi, myi, listX,
                        panelY + 18 + 8 + 16 + 4 + invitesHeight(),
                        cols, cardW, CARD_H, GAP, shown.size(), factionsScroll);
                // A negative index means the click missed every card, and the click goes on to the
                // default handling.
                if (idx >= 0) {
                    selFaction = shown.get(idx).factionName;
                    level = Level.FACTION;
                    factionTab = FactionTab.OVERVIEW;
                    // новое досье — прокрутки вкладок с начала
                    cityTabScroll = eventScroll = relScroll = 0;
                    UiFx.click();
                    return true;
                }
            }
            // The dossier's handler consumes every click on this level.
            case FACTION -> { return factionLevelClicked(mxi, myi); }
            case CITY -> {
                var c = settlementByKey(selCityKey);
                if (c != null) {
                    List<DiplomacyDataPacket.SettlementDTO> villages = villagesOf(c);
                    // Rebuilds renderCityCard's grid top from the header height plus the 13 + 4
                    // section offset.
                    int listTop = panelY + 18 + 8 + settlementHeaderHeight() + 13 + 4;
                    int cols = UiLayout.gridCols(listW, 150, GAP, 3);
                    int cardW = UiLayout.gridCardW(listW, cols, GAP);
                    int idx = UiLayout.gridIndexAt(mxi, myi, listX, listTop,
                            cols, cardW, 34, GAP, villages.size(), villagesScroll);
                    if (idx >= 0) {
                        // Stores the key; the village level looks it up again each frame.
                        selVillageKey = villages.get(idx).key;
                        level = Level.VILLAGE;
                        UiFx.click();
                        return true;
                    }
                }
            }
        }
        // Reached on a missed faction-list click, an empty or missed city click, and on the
        // VILLAGE level.
        return super.m_6375_(mx, my, btn);
    }

    /** Высота шапки поселения — совпадает с settlementHeader(). */
    private int settlementHeaderHeight() {
        // Must stay equal to the height settlementHeader returns minus y0.
        return 17 + FactionCrest.framedHeight(CREST_W) + 4 + 16;
    }

    /** Высота блока приглашений (0, если пусто) — совпадает с renderInvites(). */
    private int invitesHeight() {
        // 15 px header + 24 px per invite + 6 px tail, or 0 when empty; one invite gives 45.
        int n = DiplomacyState.invites.size();
        return n == 0 ? 0 : 15 + n * (INV_H + 2) + 6;
    }

    /** Клики уровня 2: переключение вкладок и вход в город. */
    private boolean factionLevelClicked(int mx, int my) {
        // Same geometry as renderFactionLevel.
        int x = panelX + PAD, w = panelW - PAD * 2;
        int tabY = panelY + 18 + 8;
        int tabW = UiLayout.tabWidth(w, 4, TAB_GAP);
        // A click anywhere in the strip's row is consumed, even in a gap between tabs.
        if (my >= tabY && my < tabY + TAB_H) {
            FactionTab before = factionTab;
            // The first three tabs span tabX..tabX + tabW; the last runs to the list's right edge.
            if (mx >= UiLayout.tabX(x, 0, tabW, TAB_GAP) && mx < UiLayout.tabX(x, 0, tabW, TAB_GAP) + tabW) factionTab = FactionTab.OVERVIEW;
            else if (mx >= UiLayout.tabX(x, 1, tabW, TAB_GAP) && mx < UiLayout.tabX(x, 1, tabW, TAB_GAP) + tabW) factionTab = FactionTab.RELATIONS;
            else if (mx >= UiLayout.tabX(x, 2, tabW, TAB_GAP) && mx < UiLayout.tabX(x, 2, tabW, TAB_GAP) + tabW) factionTab = FactionTab.EVENTS;
            else if (mx >= UiLayout.tabX(x, 3, tabW, TAB_GAP) && mx < x + w) factionTab = FactionTab.CITIES;   // последняя вкладка тянется до края
            if (before != factionTab) UiFx.tab();   // щелчок С ПЕРЕКЛЮЧЕНИЕМ (повтор без звука)
            return true;
        }
        // кнопка взятки (Обзор) — по геометрии, сохранённой в renderBribe
        if (factionTab == FactionTab.OVERVIEW && bribeShown
                && UiLayout.in(mx, my, bribeBtnX, bribeBtnY, bribeBtnW, BRIBE_BTN_H)) {
            // Sends the faction name with the cost cached from the rendered quote.
            KenshiPackets.CHANNEL.sendToServer(new FactionBribePacket(selFaction, bribeCost));
            UiFx.click();
            return true;
        }
        // City cards are hit-tested only while the cities tab is open, with the same grid as
        // renderCitiesTab.
        if (factionTab == FactionTab.CITIES) {
            int contentY = tabY + TAB_H + 6;
            List<DiplomacyDataPacket.SettlementDTO> cities = citiesOf(selFaction);
            int cols = UiLayout.gridCols(w, 150, GAP, 3);
            int cardW = UiLayout.gridCardW(w, cols, GAP);
            int idx = UiLayout.gridIndexAt(mx, my, x, contentY,
                    cols, cardW, 34, GAP, cities.size(), cityTabScroll);
            if (idx >= 0) {
                selCityKey = cities.get(idx).key;
                level = Level.CITY;
                // Opening a city starts its village grid at the top.
                villagesScroll = 0;
                UiFx.click();
                return true;
            }
        }
        return true;   // внутри панели — не пробиваем
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // 20 px per wheel unit; a positive delta lowers the offset, so delta 1 at offset 0 gives
        // -20, clamped back to 0.
        int step = (int) (delta * 20);
        int listW = panelW - PAD * 2;
        // Content height adds the invites block and the 16 + 4 search strip to the grid, matching
        // the render layout.
        if (level == Level.FACTIONS) {
            int cols = UiLayout.gridCols(listW, CARD_MIN_W, GAP, 3);
            factionsScroll = UiLayout.clampScroll(factionsScroll - step,
                    UiLayout.gridH(visibleFactions().size(), cols, CARD_H, GAP) + invitesHeight() + 16 + 4,
                    viewportH());
            return true;
        }
        // The viewport shrinks by the header and the 17 px village section, so only the grid
        // scrolls.
        if (level == Level.CITY) {
            var c = settlementByKey(selCityKey);
            int n = c != null ? villagesOf(c).size() : 0;
            int cols = UiLayout.gridCols(listW, 150, GAP, 3);
            villagesScroll = UiLayout.clampScroll(villagesScroll - step,
                    UiLayout.gridH(n, cols, 34, GAP),
                    viewportH() - settlementHeaderHeight() - 13 - 4);
            return true;
        }
        // Other levels swallow the wheel without scrolling.
        if (level != Level.FACTION) return true;
        var f = factionByName(selFaction);
        if (f == null) return true;
        // Height of the tab content area below the tab strip, as in renderFactionLevel.
        int viewportH = panelY + panelH - (panelY + 18 + 8 + TAB_H + 6) - PAD;
        switch (factionTab) {
            // Content height is relations × 24, the row pitch used in renderRelationsTab.
            case RELATIONS -> relScroll = UiLayout.clampScroll(relScroll - step,
                    f.relations.size() * (REL_ROW_H + 2), viewportH);
            case EVENTS -> eventScroll = UiLayout.clampScroll(eventScroll - step,
                    eventsOf(f).size() * EVENT_ROW_H, viewportH);
            case CITIES -> cityTabScroll = UiLayout.clampScroll(cityTabScroll - step,
                    UiLayout.gridH(citiesOf(selFaction).size(), UiLayout.gridCols(listW, 150, GAP, 3), 34, GAP),
                    viewportH);
            // The overview has no scroll.
            default -> {}
        }
        return true;
    }

    /**
     * List area height below the 18 px title and 8 px gap, minus the bottom margin.
     */
    private int viewportH() {
        return panelH - (18 + 8) - PAD;
    }

    @Override
    public boolean m_7043_() { return false; }
}
