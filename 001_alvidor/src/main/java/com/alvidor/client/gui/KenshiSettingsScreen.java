package com.alvidor.client.gui;

import com.alvidor.client.camera.CombatLockOn;
import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.factions.FactionId;
import com.alvidor.network.FriendlyFactionPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.skills.KenshiSkill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * AlviDor settings screen: a flat panel with a 1px border and corner accents, clickable sub-tab headers, a search
 * box and one scrollable content column of toggles, sliders and buttons.
 *
 * <p><b>Layout:</b> the panel width is the lesser of {@link #PW_MAX} and what {@link TabStyle} allows for the screen.
 * A scrollbar is drawn when the content overflows the viewport. Rows scroll under fixed top chrome (sub-tabs + search)
 * and a fixed bottom close button.</p>
 *
 * <p><b>Sub-tabs:</b> General, Camera and Friendly Factions share the content column. The search box filters every
 * tab: with a query it shows matching rows grouped by section as "Tab · Section" across all tabs. Rows that are
 * neither the immersive-camera master switch nor marked always-active are greyed while the master is off.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class KenshiSettingsScreen extends Screen {

    /** Max panel width. The actual width {@link #PW} is set in {@link #m_7856_()}. */
    private static final int PW_MAX  = 460;
    private int PW;
    /** Height of the search row. */
    private static final int SEARCH_H  = 16;

    /** Top chrome height (sub-tab strip and search row). */
    private static final int HEADER_H   = 46;
    /** Bottom strip holding the close button. */
    private static final int FOOTER_H   = 30;
    /** Height of one widget row. */
    private static final int ROW_H      = 21;
    /** Height of a section-title row. */
    private static final int SEC_H      = 14;
    /** Horizontal inset of the content column from the panel edge. */
    private static final int CONTENT_X  = 10;

    /** Tabs switched by clickable headers at the top of the panel. Each tab is its own rebuild over the single shared
     * {@link #rows} content column. */
    private enum SubTab {
        /**
         * Declaration order sets the header order left to right and the order of tabs in search
         * results.
         */
        GENERAL, CAMERA, FRIENDLY;
        String label() { return I18n.m_118938_("alvidor.gui.settings.tab."
                + name().toLowerCase(Locale.ROOT), new Object[0]); }
    }
    private SubTab subTab = SubTab.GENERAL;
    private static final int   SUBTAB_W = 100, SUBTAB_H = 16, SUBTAB_GAP = 4;

    // ---- search ------------------------------------------------------------
    private EditBox searchBox;
    private String  query = "";               // lowercased trimmed query; empty = unfiltered
    /** Pending group heading, emitted lazily by {@link #emitHeader} so an empty group has no orphan header. */
    private String  pendingHeader;
    /** "Tab · " prefix prepended to a section title; non-empty only while showing every tab in a search. */
    private String  tabPrefix = "";
    /** Visible-widget count for the current query, for the "no matches" empty state. */
    private int     found;

    // ---- layout metrics (set in m_7856_) -----------------------------------
    private int panelX, panelY, panelH;
    private int viewportTop, viewportBottom, viewportH;
    private int contentH;                      // total content height (for the scrollbar)
    private int scroll;                        // how far the content has been scrolled (px, 0..max)

    // ---- widgets & placement bookkeeping -----------------------------------
    /** A placed row: either a section header or a widget. */
    private static final class Row {
        final int contentY;                   // content-space y (pre-scroll)
        final String header;                  // non-null → this is a section header row, widget is null
        final AbstractWidget widget;
        boolean alwaysActive;                 // true → never greyed
        boolean masterToggle;                 // true → the one switch that drives enablement (stays usable)
        Row(int contentY, String header, AbstractWidget widget) {
            this.contentY = contentY; this.header = header; this.widget = widget;
        }
    }
    private final List<Row> rows = new ArrayList<>();
    private StyledButton closeButton;

    /** Panel opacity, animated toward near-invisible while a slider is being dragged so the HUD behind it shows. */
    private float  panelAlpha = 1.0f;
    private boolean draggingSlider = false;

    public KenshiSettingsScreen() { super(Component.m_237115_("alvidor.gui.settings.title")); }

    // ===================== build ===================================================================

    @Override
    protected void m_7856_() {
        // Active from init until m_7861_, which sets it back to false.
        HudEditContext.setActive(true);
        rows.clear();
        PW     = TabStyle.panelW(this.f_96543_, PW_MAX);
        panelH = TabStyle.panelH(this.f_96544_);
        panelX = TabStyle.panelX(this.f_96543_, PW);
        // HEADER_H 46 covers the sub-tabs at +5 (16 px high) and the search row at +26 (16 px
        // high), which ends at +42.
        panelY = 30;
        viewportTop = panelY + HEADER_H;
        viewportBottom = panelY + panelH - FOOTER_H;
        viewportH = viewportBottom - viewportTop;

        int cx = panelX + CONTENT_X;
        int ww = PW - CONTENT_X * 2;
        int y  = 0;                                               // running content-space y

        // Search box (filters every tab). Created once and kept across m_7856_() re-inits so the in-progress query
        // survives rebuilds; repositioned each build.
        if (searchBox == null) {
            searchBox = new EditBox(this.f_96547_, 0, 0, 10, 10, Component.m_237115_("alvidor.gui.settings.search_hint"));
            searchBox.m_94182_(false);                            // background painted by hand
            // The search query is capped at 32 characters.
            searchBox.m_94199_(32);
            searchBox.m_94202_(0xFFE8DFC8);                       // pale text typed over the dark field
            // Grey hint shown while the box is empty.
            searchBox.m_257771_(Component.m_237115_("alvidor.gui.settings.search_hint")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            searchBox.m_94151_(s -> {
                String q = s.trim().toLowerCase(Locale.ROOT);
                // Ignores a callback whose trimmed, lowercased text equals the current query. This
                // also stops the setValue("") in switchSubTab from rebuilding a second time,
                // because query is cleared before the box is reset.
                if (q.equals(query)) return;                      // ignore echo / no-op
                query = q;
                scroll = 0;
                // Clear every registered widget before re-running init, or each rebuild would add
                // duplicates. The search box survives because the field still holds it, and init
                // registers it again.
                m_169413_();                                      // drop the old widgets
                m_7856_();                                        // rebuild rows for the new filter
            });
        }
        searchBox.m_252865_(panelX + 12);
        searchBox.m_253211_(searchY() + 4);
        // 12 px inset each side plus 40 px on the right keep the match count, drawn right-aligned
        // at PW - 12, clear of the typed text.
        searchBox.m_93674_(PW - 12 - 12 - 40);
        this.m_142416_(searchBox);
        // Keep keyboard focus on the search box across rebuilds while a query is active.
        if (!query.isEmpty()) this.m_7522_(searchBox);

        // Emit the rows of the active tab, or of every tab while searching, into the single content column.
        found = 0; rightCol = false;              // (re)init the two-column state for this build pass
        pendingHeader = null;
        if (query.isEmpty()) {
            tabPrefix = "";
            y = buildTab(subTab, y, cx, ww);
        } else {
            for (SubTab t : SubTab.values()) {
                // Each tab's section titles read "Tab · Section" while all tabs are listed
                // together.
                tabPrefix = t.label() + " · ";
                y = buildTab(t, y, cx, ww);
            }
            // Reset so later sections built outside search mode get no prefix.
            tabPrefix = "";
        }
        contentH = y;
        // Re-clamp after every rebuild, because a narrower filter can shrink contentH below the
        // old scroll position.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, contentH - viewportH));

        // Fixed-bottom Close button (separate from the scrolling content).
        closeButton = new StyledButton(this.f_96543_ / 2 - 50, panelY + panelH - FOOTER_H + 5, 100, 20,
                I18n.m_118938_("alvidor.gui.close", new Object[0]), this::m_7379_);
        this.m_142416_(closeButton);
    }

    /** Build one sub-tab's rows starting at content-y {@code y}; returns the y after the tab. The caller decides which tabs
     * to show (the active one, or all of them in search mode) and sets {@link #tabPrefix} for the titles. */
    private int buildTab(SubTab t, int y, int cx, int ww) {
        return switch (t) {
            case GENERAL  -> initGeneral(y, cx, ww);
            case CAMERA   -> initCamera(y, cx, ww);
            case FRIENDLY -> initFriendlyFactions(y, cx, ww);
        };
    }

    /** True when a widget with this label survives the current search filter. */
    private boolean matches(String label) {
        // query is already trimmed and lowercased, so this is a case-insensitive substring test on
        // the label only.
        return query.isEmpty() || label.toLowerCase(Locale.ROOT).contains(query);
    }

    /** Emits a pending group heading (deferring it until the group has a reachable widget, so an empty group drops its
     * title). Returns the new content-y — incremented only when a header is actually flushed. Called by {@link #slider}/{@link #toggle}. */
    private int emitHeader(int y) {
        if (pendingHeader == null) return y;
        // A pending left cell must be closed first. Otherwise the title would land on the same y
        // as a half-filled toggle row.
        y = flushCols(y);                       // a section title starts on a fresh, left-aligned row
        rows.add(new Row(y, pendingHeader, null));
        pendingHeader = null;
        return y + SEC_H;
    }

    /** y of the search row (below the sub-tab headers). */
    private int searchY() { return panelY + 26; }

    // ===================== tab definitions =========================================================

    private int initGeneral(int y, int cx, int ww) {
        // Help sits outside the master gate through buttonAlways, so the guide can always be
        // opened.
        y = section(y, I18n.m_118938_("alvidor.gui.settings.sec.help", new Object[0]));
        y = buttonAlways(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.open_guide", new Object[0]),
                () -> Minecraft.m_91087_().m_91152_(new IntroGuideScreen()));
        y = flushCols(y);

        // Display toggles that are not gated by the immersive-camera master switch.
        y = section(y, I18n.m_118938_("alvidor.gui.settings.sec.display", new Object[0]));
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.show_body", new Object[0]),
                KenshiClientConfig.showBody, v -> KenshiClientConfig.showBody = v);
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.vanilla_arms", new Object[0]),
                KenshiClientConfig.showVanillaArms, v -> KenshiClientConfig.showVanillaArms = v);
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.blood", new Object[0]),
                KenshiClientConfig.bloodEnabled, v -> {
                    KenshiClientConfig.bloodEnabled = v;
                    // Reloads the level renderer so the blood change also shows on geometry built
                    // before the toggle.
                    if (Minecraft.m_91087_().f_91060_ != null) Minecraft.m_91087_().f_91060_.m_109818_();
                });
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.lock_on", new Object[0]),
                KenshiClientConfig.combatLockOn, v -> {
                    KenshiClientConfig.combatLockOn = v;
                    // Turning lock-on off also drops any current target, so none stays locked.
                    if (!v) CombatLockOn.clear();
                });
        y = flushCols(y);                       // close the 2-wide panel before the (1-wide) HUD sliders

        // HUD scale, with the recommended-GUI-scale button next to the scale slider.
        y = section(y, I18n.m_118938_("alvidor.gui.settings.sec.hud", new Object[0]));
        // HUD scale stays usable with the immersive camera off.
        y = sliderAlways(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.hud_scale", new Object[0]),
                KenshiClientConfig.hudScale, KenshiClientConfig.RNG_hudScale, v -> KenshiClientConfig.hudScale = v);
        y = buttonAlways(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.gui_scale_fix", new Object[0]),
                KenshiSettingsScreen::applyRecommendedGuiScale);
        y = buttonAlways(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.hud_layout", new Object[0]),
                () -> Minecraft.m_91087_().m_91152_(new HudLayoutScreen()));
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.hp_hud", new Object[0]),
                KenshiClientConfig.hudPlayerLimb, v -> KenshiClientConfig.hudPlayerLimb = v);
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.npc_info_hud", new Object[0]),
                KenshiClientConfig.hudNpcInfo, v -> KenshiClientConfig.hudNpcInfo = v);
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.crowd_instancing", new Object[0]),
                KenshiClientConfig.mistRenderer, v -> KenshiClientConfig.mistRenderer = v);
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.occlusion_culling", new Object[0]),
                KenshiClientConfig.occlusionCulling, v -> KenshiClientConfig.occlusionCulling = v);
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.minimap", new Object[0]),
                KenshiClientConfig.hudMinimap, v -> KenshiClientConfig.hudMinimap = v);
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.map_show_player", new Object[0]),
                KenshiClientConfig.mapShowPlayer, v -> KenshiClientConfig.mapShowPlayer = v);
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.biome_title", new Object[0]),
                KenshiClientConfig.hudBiomeTitle, v -> KenshiClientConfig.hudBiomeTitle = v);
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.skill_popups", new Object[0]),
                KenshiClientConfig.hudSkillXp, v -> KenshiClientConfig.hudSkillXp = v);
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.wanted_hud", new Object[0]),
                KenshiClientConfig.hudWanted, v -> KenshiClientConfig.hudWanted = v);
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.kenshi_chat", new Object[0]),
                KenshiClientConfig.hudKenshiChat, v -> KenshiClientConfig.hudKenshiChat = v);
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.keybind_hints", new Object[0]),
                KenshiClientConfig.showKeybindHints, v -> KenshiClientConfig.showKeybindHints = v);
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.alt_toggle", new Object[0]),
                KenshiClientConfig.altToggle, v -> KenshiClientConfig.altToggle = v);
        return y;
    }

    /** Friendly-fire faction list. Toggling one applies it locally and sends a {@link FriendlyFactionPacket} to the
     * server. */
    private int initFriendlyFactions(int y, int cx, int ww) {
        // Starts with a flush because in search mode the previous tab may end on an unpaired left
        // cell.
        y = flushCols(y);
        y = section(y, I18n.m_118938_("alvidor.gui.settings.sec.friendly", new Object[0]));
        // The player's own squad and own faction come first; each toggle is applied locally and sent to the server.
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.hit_own_squad", new Object[0]),
                FriendlyFactionsState.hitsOwnSquad(), v -> {
                    FriendlyFactionsState.setHitsOwnSquadLocal(v);
                    // The "@own_squad" and "@own_faction" keys go through toggleOwn, separate from
                    // the per-faction toggle packets.
                    KenshiPackets.CHANNEL.sendToServer(FriendlyFactionPacket.toggleOwn("@own_squad", v));
                });
        y = toggleC(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.hit_own_faction", new Object[0]),
                FriendlyFactionsState.hitsOwnFaction(), v -> {
                    FriendlyFactionsState.setHitsOwnFactionLocal(v);
                    KenshiPackets.CHANNEL.sendToServer(FriendlyFactionPacket.toggleOwn("@own_faction", v));
                });
        // Every other faction, sorted by display name.
        List<FactionId> list = new ArrayList<>(List.of(FactionId.values()));
        // NONE and PLAYER get no row. Every other FactionId gets one, so new constants appear here
        // automatically.
        list.removeIf(f -> f == FactionId.NONE || f == FactionId.PLAYER);   // no default, and not "me vs me"
        // Sorted by display name, so row order follows names rather than enum order.
        list.sort(Comparator.comparing(FactionId::displayName));
        for (FactionId f : list) {
            y = toggleC(y, cx, ww, f.displayName(), FriendlyFactionsState.isFriendly(f), v -> {
                FriendlyFactionsState.setLocal(f, v);
                KenshiPackets.CHANNEL.sendToServer(FriendlyFactionPacket.toggle(f, v));
            });
        }
        // Closes a trailing left cell so contentH covers it.
        return flushCols(y);                    // close any partial last row
    }

    /** Sets the vanilla GUI scale to 2, saves the options and resizes the display. */
    private static void applyRecommendedGuiScale() {
        Minecraft mc = Minecraft.m_91087_();
        // Sets the vanilla GUI scale option to 2, saves options, then resizes the window so the
        // new scale applies at once.
        mc.f_91066_.m_231928_().m_231514_(2);
        mc.f_91066_.m_92169_();
        mc.m_5741_();
    }

    private int initCamera(int y, int cx, int ww) {
        // Same flush as the friendly tab, so a left cell from the general tab cannot share a row
        // with the camera title.
        y = flushCols(y);
        // The immersive-camera master switch. It stays usable when off, so the camera can be turned back on; the other
        // camera rows are greyed while it is off.
        y = section(y, I18n.m_118938_("alvidor.gui.settings.sec.camera", new Object[0]));
        // The only master-flagged row. Its value is read in layoutRows() to grey every other gated
        // row.
        y = toggleMaster(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.immersive_cam", new Object[0]),
                KenshiClientConfig.immersiveCamEnabled, v -> KenshiClientConfig.immersiveCamEnabled = v);

        // Walk First-Person — camera framing + local avatar pose while standing/walking.
        y = flushCols(y);
        y = section(y, I18n.m_118938_("alvidor.gui.settings.sec.walk", new Object[0]));
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.cam_fwd", new Object[0]),
                KenshiClientConfig.walkCamForward, KenshiClientConfig.RNG_walkCamForward,
                v -> KenshiClientConfig.walkCamForward = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.cam_up", new Object[0]),
                KenshiClientConfig.walkCamUp, KenshiClientConfig.RNG_walkCamUp, v -> KenshiClientConfig.walkCamUp = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.cam_side", new Object[0]),
                KenshiClientConfig.walkCamSide, KenshiClientConfig.RNG_walkCamSide, v -> KenshiClientConfig.walkCamSide = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.body_fwd", new Object[0]),
                KenshiClientConfig.walkBodyFwd, KenshiClientConfig.RNG_walkBodyFwd,
                v -> KenshiClientConfig.walkBodyFwd = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.body_up", new Object[0]),
                KenshiClientConfig.walkBodyUp, KenshiClientConfig.RNG_walkBodyUp, v -> KenshiClientConfig.walkBodyUp = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.body_side", new Object[0]),
                KenshiClientConfig.walkBodySide, KenshiClientConfig.RNG_walkBodySide,
                v -> KenshiClientConfig.walkBodySide = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.body_scale", new Object[0]),
                KenshiClientConfig.walkBodyScale, KenshiClientConfig.RNG_walkBodyScale,
                v -> KenshiClientConfig.walkBodyScale = v);

        // Crawl — camera framing while prone.
        y = flushCols(y);
        y = section(y, I18n.m_118938_("alvidor.gui.settings.sec.crawl", new Object[0]));
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.eye_height", new Object[0]),
                KenshiClientConfig.crawlCamY, KenshiClientConfig.RNG_crawlCamY, v -> KenshiClientConfig.crawlCamY = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.pivot_fwd", new Object[0]),
                KenshiClientConfig.crawlPivotFwd, KenshiClientConfig.RNG_crawlPivotFwd,
                v -> KenshiClientConfig.crawlPivotFwd = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.pivot_up", new Object[0]),
                KenshiClientConfig.crawlPivotUp, KenshiClientConfig.RNG_crawlPivotUp, v -> KenshiClientConfig.crawlPivotUp = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.pivot_side", new Object[0]),
                KenshiClientConfig.crawlPivotSide, KenshiClientConfig.RNG_crawlPivotSide,
                v -> KenshiClientConfig.crawlPivotSide = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.body_tilt", new Object[0]),
                KenshiClientConfig.crawlBodyTilt, KenshiClientConfig.RNG_crawlBodyTilt,
                v -> KenshiClientConfig.crawlBodyTilt = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.body_scale2", new Object[0]),
                KenshiClientConfig.crawlScale, KenshiClientConfig.RNG_crawlScale,
                v -> KenshiClientConfig.crawlScale = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.arm_pitch", new Object[0]),
                KenshiClientConfig.crawlArmPitch, KenshiClientConfig.RNG_crawlArmPitch,
                v -> KenshiClientConfig.crawlArmPitch = v);

        // KO — camera framing while knocked out.
        y = flushCols(y);
        y = section(y, I18n.m_118938_("alvidor.gui.settings.sec.ko", new Object[0]));
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.eye_height", new Object[0]),
                KenshiClientConfig.koCamY, KenshiClientConfig.RNG_koCamY, v -> KenshiClientConfig.koCamY = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.cam_back", new Object[0]),
                KenshiClientConfig.koCamBack, KenshiClientConfig.RNG_koCamBack, v -> KenshiClientConfig.koCamBack = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.cam_height", new Object[0]),
                KenshiClientConfig.koCamUp, KenshiClientConfig.RNG_koCamUp, v -> KenshiClientConfig.koCamUp = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.offset_side", new Object[0]),
                KenshiClientConfig.koCamSide, KenshiClientConfig.RNG_koCamSide, v -> KenshiClientConfig.koCamSide = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.pitch", new Object[0]),
                KenshiClientConfig.koCamPitch, KenshiClientConfig.RNG_koCamPitch, v -> KenshiClientConfig.koCamPitch = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.orbit_yaw", new Object[0]),
                KenshiClientConfig.koOrbitYaw, KenshiClientConfig.RNG_koOrbitYaw,
                v -> KenshiClientConfig.koOrbitYaw = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.body_tilt", new Object[0]),
                KenshiClientConfig.koBodyTilt, KenshiClientConfig.RNG_koBodyTilt,
                v -> KenshiClientConfig.koBodyTilt = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.body_fwd", new Object[0]),
                KenshiClientConfig.koPivotFwd, KenshiClientConfig.RNG_koPivotFwd,
                v -> KenshiClientConfig.koPivotFwd = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.body_along", new Object[0]),
                KenshiClientConfig.koPivotUp, KenshiClientConfig.RNG_koPivotUp, v -> KenshiClientConfig.koPivotUp = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.body_side", new Object[0]),
                KenshiClientConfig.koPivotSide, KenshiClientConfig.RNG_koPivotSide, v -> KenshiClientConfig.koPivotSide = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.body_scale2", new Object[0]),
                KenshiClientConfig.koScale, KenshiClientConfig.RNG_koScale, v -> KenshiClientConfig.koScale = v);

        // Helmet — helmet rendering on the camera.
        y = flushCols(y);
        y = section(y, I18n.m_118938_("alvidor.gui.settings.sec.helmet", new Object[0]));
        // The plain toggle here is gated, unlike the toggleC rows in the general tab.
        y = toggle(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.helmet_on_cam", new Object[0]),
                KenshiClientConfig.helmetOnCamera, v -> KenshiClientConfig.helmetOnCamera = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.helmet_fwd", new Object[0]),
                KenshiClientConfig.helmetCamFwd, KenshiClientConfig.RNG_helmetCamFwd,
                v -> KenshiClientConfig.helmetCamFwd = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.helmet_up", new Object[0]),
                KenshiClientConfig.helmetCamUp, KenshiClientConfig.RNG_helmetCamUp, v -> KenshiClientConfig.helmetCamUp = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.helmet_side", new Object[0]),
                KenshiClientConfig.helmetCamSide, KenshiClientConfig.RNG_helmetCamSide,
                v -> KenshiClientConfig.helmetCamSide = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.helmet_scale", new Object[0]),
                KenshiClientConfig.helmetCamScale, KenshiClientConfig.RNG_helmetCamScale,
                v -> KenshiClientConfig.helmetCamScale = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.helmet_pitch", new Object[0]),
                KenshiClientConfig.helmetCamPitch, KenshiClientConfig.RNG_helmetCamPitch,
                v -> KenshiClientConfig.helmetCamPitch = v);
        y = slider(y, cx, ww, I18n.m_118938_("alvidor.gui.settings.helmet_yaw", new Object[0]),
                KenshiClientConfig.helmetCamYaw, KenshiClientConfig.RNG_helmetCamYaw,
                v -> KenshiClientConfig.helmetCamYaw = v);
        return y;
    }

    // ===================== row builders (search-aware) =============================================
    // Each builder FILTERS itself by query, DEFERS a pending section title until a widget survives, and returns the
    // unchanged y when the row is hidden so a filtered screen stays gap-free.

    /** Registers a pending section title under the current {@link #tabPrefix}. Without a query it is emitted at once;
     * while searching it is deferred until a matching row is added. */
    private int section(int y, String title) {
        // Each section overwrites the pending title. In search mode, a group with no matching row
        // therefore loses its title when the next section arrives, and nothing is emitted for it.
        pendingHeader = tabPrefix + title;
        // Without a query every title is emitted at once, even for a section that ends up with no
        // rows.
        return query.isEmpty() ? emitHeader(y) : y;
    }

    private int slider(int y, int cx, int ww, String label, double cur, double[] range, DoubleConsumer set) {
        if (!matches(label)) return y;
        y = emitHeader(y);
        found++;
        // The y given here ignores scroll. layoutRows() moves every widget to viewportTop +
        // contentY - scroll each frame.
        KenshiSlider s = new KenshiSlider(cx, viewportTop + y, ww, 20, label, cur, range[0], range[1], set);
        this.m_7787_(s);
        rows.add(new Row(y, null, s));
        return y + ROW_H;
    }

    /** A slider that stays usable even when the immersive-camera master switch is off (e.g. the HUD scale). */
    private int sliderAlways(int y, int cx, int ww, String label, double cur, double[] range, DoubleConsumer set) {
        // Compare the row count because a filtered-out slider adds no row. Marking the last row
        // blindly would flag an unrelated widget.
        int before = rows.size();
        int ny = slider(y, cx, ww, label, cur, range, set);
        if (rows.size() > before) rows.get(rows.size() - 1).alwaysActive = true;
        return ny;
    }

    /** When true, the next two-across toggle goes in the right column of the current row. Reset by {@link #flushCols}. */
    private boolean rightCol = false;

    /** Two-across toggle: places toggles in two half-width columns, alternating left and right. The row advances only
     * after a right cell. */
    private int toggleC(int y, int cx, int ww, String label, boolean cur, Consumer<Boolean> set) {
        if (!matches(label)) return y;
        y = emitHeader(y);
        int gap = 6;
        // Example: PW 460 gives ww 440 and colW (440 - 6) / 2 = 217, so the right cell starts at
        // cx + 223.
        int colW = (ww - gap) / 2;                                   // each column's width
        int x = rightCol ? cx + colW + gap : cx;                     // right column starts just past the gap
        int ny = toggle(y, x, colW, label, cur, set);
        // The row toggle just added is always the last one, because the label already passed
        // matches() above.
        rows.get(rows.size() - 1).alwaysActive = true;               // these toggles are never greyed
        boolean wasRight = rightCol;
        rightCol = !rightCol;
        // A left cell returns the unchanged y so its right partner shares the row. Only the right
        // cell advances by ROW_H, and flushCols adds the height for an unpaired left cell.
        return wasRight ? ny : y;                                    // right cell reuses the same row; left advances
    }

    /** Closes a half-width column row and resets the pairing flag (call before a section title and at section end). */
    private int flushCols(int y) {
        if (!rightCol) return y;
        rightCol = false;
        // A left cell never advanced y, so closing it here adds its row height.
        return y + ROW_H;                                    // advance past the row a left cell started
    }

    private int toggle(int y, int cx, int ww, String label, boolean cur, Consumer<Boolean> set) {
        if (!matches(label)) return y;
        y = emitHeader(y);
        found++;
        StyledToggle t = new StyledToggle(cx, viewportTop + y, ww, 20, label, cur, v -> {
            set.accept(v);
            // Every toggle change is saved immediately. Sliders save on mouse release instead.
            KenshiClientConfig.save();
        });
        this.m_7787_(t);
        rows.add(new Row(y, null, t));
        return y + ROW_H;
    }

    /** A push-button row that runs {@code onClick} and is never greyed. */
    private int buttonAlways(int y, int cx, int ww, String label, Runnable onClick) {
        if (!matches(label)) return y;
        y = emitHeader(y);
        found++;
        StyledButton b = new StyledButton(cx, viewportTop + y, ww, 20, label, onClick);
        this.m_7787_(b);
        Row row = new Row(y, null, b);
        row.alwaysActive = true;
        rows.add(row);
        return y + ROW_H;
    }

    /** A toggle that stays usable even when the immersive-camera master switch is off. */
    private int toggleAlways(int y, int cx, int ww, String label, boolean cur,
                             Consumer<Boolean> set) {
        int before = rows.size();
        int ny = toggle(y, cx, ww, label, cur, set);
        if (rows.size() > before) rows.get(rows.size() - 1).alwaysActive = true;
        return ny;
    }

    /** The immersive-camera master. Stays active while off, so the first-person camera can be re-enabled from here;
     * disabling it greys every other gated row. */
    private int toggleMaster(int y, int cx, int ww, String label, boolean cur,
                             Consumer<Boolean> set) {
        // Same guard as sliderAlways: only flag a row this call actually added.
        int before = rows.size();
        int ny = toggle(y, cx, ww, label, cur, set);
        if (rows.size() > before) rows.get(rows.size() - 1).masterToggle = true;
        return ny;
    }

    // ===================== sub-tab switch ==========================================================

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Switch sub-tabs first (clickable headers), then fall through to the content widgets (search box, toggles,
        // close) when the click isn't on a header.
        if (button == 0) {
            SubTab[] tabs = SubTab.values();
            for (int i = 0; i < tabs.length; i++) {
                // Header hit-test runs before the widgets, so a click on a tab is consumed and
                // never reaches a content widget.
                if (TabStyle.in((int) mx, (int) my, subTabX(i), subTabY(), SUBTAB_W, SUBTAB_H)) {
                    switchSubTab(tabs[i]);
                    return true;
                }
            }
        }
        // The fixed close button takes precedence over rows scrolled partly beneath the footer.
        if (closeButton != null && closeButton.m_6375_(mx, my, button)) return true;
        // The slider fade is only armed when a widget actually handled the click.
        boolean handled = super.m_6375_(mx, my, button);
        if (handled) {
            for (Row r : rows) {            // dragging a slider fades the panel out so the HUD beneath shows
                // Only a visible slider under the cursor counts. Hidden rows keep their widgets
                // registered and could otherwise match.
                if (r.widget instanceof KenshiSlider s && s.f_93624_ && s.m_5953_(mx, my)) {
                    draggingSlider = true;
                    break;
                }
            }
        }
        return handled;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Read the flag before clearing it so the save still happens for the drag that just ended.
        boolean wasDragging = draggingSlider;   // save the slider's position on mouse-up
        draggingSlider = false;
        if (wasDragging) KenshiClientConfig.save();
        return super.m_6348_(mx, my, button);
    }

    private int subTabX(int index) {
        int totalW = SubTab.values().length * SUBTAB_W + (SubTab.values().length - 1) * SUBTAB_GAP;
        // Example: three tabs span 3 * 100 + 2 * 4 = 308 px. With PW 460 the strip starts at
        // panelX + 76, and tab i sits at +104 * i.
        int startX = panelX + (PW - totalW) / 2;
        return startX + index * (SUBTAB_W + SUBTAB_GAP);
    }

    private int subTabY() { return panelY + 5; }

    private void switchSubTab(SubTab t) {
        // No-op only when this tab is already active AND not in a search. While searching, clicking the active tab must
        // still fall through to clear the query + rebuild so the full (unfiltered) tab list returns.
        boolean searching = !query.isEmpty();
        // Re-clicking the active tab rebuilds only while searching, which clears the query and
        // restores the unfiltered tab.
        if (t == subTab && !searching) return;
        subTab = t;
        // Clear query before resetting the box text. The box responder then sees an empty string
        // equal to query and returns, so no extra rebuild fires.
        query  = "";
        // Unfocus the box as well, or init would see no query but the box would still take
        // keystrokes.
        if (searchBox != null) { searchBox.m_94144_(""); searchBox.m_93692_(false); }
        scroll = 0;
        m_169413_();                        // drop the old widgets before rebuilding
        m_7856_();
    }

    // ===================== scrolling ===============================================================

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Bounds are inclusive. Only wheel events over the content column scroll it; others go to
        // the default handling.
        if (mx >= panelX && mx <= panelX + PW && my >= viewportTop && my <= viewportBottom) {
            int max = Math.max(0, contentH - viewportH);
            // One wheel notch moves 18 px. The clamp keeps scroll between 0 and contentH -
            // viewportH.
            scroll = Mth.m_14045_(scroll - (int) (delta * 18), 0, max);
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    /** Positions every widget for the current scroll and culls the ones out of the viewport. Master-toggle and
     * {@code alwaysActive} rows stay active; all other widgets are greyed when the master is off and clicks suppressed. */
    private void layoutRows() {
        boolean immersive = KenshiClientConfig.immersiveCamEnabled;
        for (Row r : rows) {
            if (r.widget == null) continue;                       // header row has no widget
            int wy = viewportTop + r.contentY - scroll;
            r.widget.m_253211_(wy);
            // A row counts as visible while any part of its 20 px height overlaps the viewport.
            // The scissor clips the overhang.
            r.widget.f_93624_ = wy + 20 > viewportTop && wy < viewportBottom;
            if (r.masterToggle || r.alwaysActive) {
                // Master and always-active rows follow visibility only, so an off master can still
                // be switched back on.
                r.widget.f_93623_ = r.widget.f_93624_;            // stays usable regardless of the master
            } else {
                // Gated rows are drawn but inactive while the master is off, so they show greyed
                // and ignore clicks.
                r.widget.f_93623_ = r.widget.f_93624_ && immersive;   // greyed (but drawn) when the master is off
            }
        }
    }

    // ===================== render ==================================================================

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        UiFx.frame();
        m_280273_(g);                                          // dim background
        layoutRows();

        // Fade the whole panel toward near-invisible while a slider is dragged so the live HUD underneath shows.
        float targetAlpha = draggingSlider ? 0.06f : 1.0f;
        // Eases 30% of the way to the target each frame. Example from 1.0 toward 0.06: 0.718,
        // 0.521, 0.383, so the 0.5 threshold is crossed on the third frame.
        panelAlpha = Mth.m_14179_(0.30f, panelAlpha, targetAlpha);
        // Fill tops out at alpha 224. At panelAlpha 0.06 it is 13, while the edge is 255 * 0.12 =
        // 30.
        int fillA = (int) (224 * panelAlpha);
        int edgeA = (int) (255 * Math.min(panelAlpha * 2f, 1f));   // frame line tracks -> slightly faster
        g.m_280509_(panelX + 1, panelY + 1, panelX + PW - 1, panelY + panelH - 1, TabStyle.alpha(0xC8100C06, fillA));
        g.m_280637_(panelX, panelY, PW, panelH, TabStyle.alpha(0xFF4A3820, edgeA));
        // Corners, search box and styled headings all switch off below 0.5, leaving only the faint
        // frame while dragging.
        if (panelAlpha > 0.5f) TabStyle.corners(g, panelX, panelY, PW, panelH, 0xFFE7A83C, 0xC8100C06);

        // Sub-tab headers + the search box + match count (search box and count hidden while dragging).
        SubTab[] tabs = SubTab.values();
        for (int i = 0; i < tabs.length; i++) {
            int bx = subTabX(i), by = subTabY();
            // While searching, every tab is shown, so no header is marked active.
            boolean active = tabs[i] == subTab && query.isEmpty();
            float hov = UiFx.hover("settings:sub:" + tabs[i], TabStyle.in(mx, my, bx, by, SUBTAB_W, SUBTAB_H));
            TabStyle.tab(g, this.f_96547_, bx, by, SUBTAB_W, SUBTAB_H, tabs[i].label(), active, hov);
        }
        if (panelAlpha > 0.5f) {
            boolean focused = searchBox != null && searchBox.m_93696_();
            TabStyle.drawBox(g, panelX + 8, searchY(), PW - 16, SEARCH_H, 0xFF0E0904,
                    focused ? 0xFFD4A840 : 0xFF3A2A14);
            if (searchBox != null) searchBox.m_88315_(g, mx, my, pt);
            if (!query.isEmpty()) {
                // The count turns red at zero matches.
                String count = String.valueOf(found);
                g.m_280056_(this.f_96547_, count, panelX + PW - 12 - this.f_96547_.m_92895_(count), searchY() + 4,
                        found == 0 ? 0xFFCC4444 : 0xFF8A7A58, false);
            }
        }
        // Empty-state text appears only with a query. An empty unfiltered tab shows nothing.
        if (!query.isEmpty() && found == 0) {
            g.m_280137_(this.f_96547_, I18n.m_118938_("alvidor.gui.settings.nothing_found", new Object[0]),
                    panelX + PW / 2, viewportTop + viewportH / 2, 0xFF8A7A58);
        }

        // Widgets + section headers, scissored to the viewport so scrolled-out rows never bleed into the chrome. Skip
        // drawing the widgets while dragging a slider.
        UiScale.scissor(g, panelX + 1, viewportTop, panelX + PW - 1, viewportBottom);
        int secA = (int) (255 * panelAlpha);     // section heading fades with the panel
        for (Row r : rows) {
            int ry = viewportTop + r.contentY - scroll;
            if (r.header != null) {
                if (ry + SEC_H > viewportTop && ry < viewportBottom) {
                    // Above half opacity the styled heading is used. Below it, plain text fades
                    // with secA so headings stay faintly readable.
                    if (panelAlpha > 0.5f) TabStyle.section(g, this.f_96547_, panelX + CONTENT_X, ry, PW - CONTENT_X * 2, r.header, null);
                    else                   g.m_280056_(this.f_96547_, r.header, panelX + CONTENT_X, ry + 3, TabStyle.alpha(0xFF8A7A58, secA), false);
                }
            } else if (r.widget != null && r.widget.f_93624_ && !draggingSlider) {
                r.widget.m_88315_(g, mx, my, pt);
            }
        }
        // Releases the viewport scissor before the scrollbar and footer.
        g.m_280618_();

        // Scrollbar (only when content overflows the viewport).
        int max = Math.max(0, contentH - viewportH);
        if (max > 0) {
            int trackX = panelX + PW - 4;
            g.m_280509_(trackX, viewportTop, trackX + 2, viewportBottom, 0x88000000);
            // Thumb height is proportional to the visible fraction, with at least 16 px. Example:
            // viewportH 300 and contentH 600 give barH 150.
            int barH = Math.max(16, (int) ((float) viewportH / contentH * viewportH));
            // Continuing that example: max is 300, so scroll 150 puts the thumb 150 / 300 * (300 -
            // 150) = 75 px below the track top.
            int barY = viewportTop + (int) ((float) scroll / max * (viewportH - barH));
            g.m_280509_(trackX, barY, trackX + 2, barY + barH, 0xFF8A6030);
        }

        // Drawn after the scissor is released so the fixed footer is never clipped.
        closeButton.m_88315_(g, mx, my, pt);                  // fixed chrome, drawn over the clipped content
    }

    @Override
    public void m_7861_() {
        HudEditContext.setActive(false);
        KenshiClientConfig.save();
        // If the player is knocked out or crawling, refresh the local player's dimensions so changed settings apply.
        Minecraft mc = Minecraft.m_91087_();
        // No player means no world, so there are no dimensions to refresh.
        if (mc.f_91074_ != null) {
            LimbHealthData _lh = PlayerLimbHud.getLastLimbs();
            // The toughness level is passed into both the knocked-out and crawling checks.
            int _tl = SkillXpHud.getLevel(KenshiSkill.TOUGHNESS);
            // Refreshes dimensions only in the knocked-out or crawling poses, which the KO and
            // crawl sliders affect.
            if (_lh != null && (_lh.isKnockedOut(_tl) || _lh.isCrawling(_tl))) mc.f_91074_.m_6210_();
        }
        super.m_7861_();
    }

    @Override
    public void m_86600_() {                                  // 20 Hz tick — drive the search caret blink
        if (searchBox != null) searchBox.m_94120_();
    }

    @Override
    public boolean m_7043_() { return false; }                 // doesn't pause the game

    // ===================== styled widgets ==========================================================

    private static final class StyledToggle extends AbstractWidget {
        private final String label;
        private boolean on;
        private final Consumer<Boolean> set;
        StyledToggle(int x, int y, int w, int h, String label, boolean on,
                              Consumer<Boolean> set) {
            super(x, y, w, h, Component.m_237113_(label));
            this.label = label; this.on = on; this.set = set;
        }
        @Override public void m_5716_(double mx, double my) {
            // The state flips before the callback, so set receives the new value.
            on = !on; set.accept(on);
            UiFx.click();
        }
        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            Font font = Minecraft.m_91087_().f_91062_;
            // The hover key uses identity, so every rebuild starts with fresh hover state.
            float hov = UiFx.hover("settings:toggle:" + System.identityHashCode(this),
                    m_198029_() && f_93623_);
            TabStyle.toggleRow(g, font, m_252754_(), m_252907_(), f_93618_, f_93619_, label, on, hov, f_93623_);
        }
        @Override
        protected void m_168797_(NarrationElementOutput out) { m_168802_(out); }
    }

    /** Push-button in the same flat-accent style, firing a {@link Runnable} on click. */
    private static final class StyledButton extends AbstractWidget {
        private final String label;
        private final Runnable onClick;
        StyledButton(int x, int y, int w, int h, String label, Runnable onClick) {
            super(x, y, w, h, Component.m_237113_(label));
            this.label = label; this.onClick = onClick;
        }
        @Override public void m_5716_(double mx, double my) {
            UiFx.click();
            onClick.run();
        }
        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            Font font = Minecraft.m_91087_().f_91062_;
            float hov = UiFx.hover("settings:button:" + System.identityHashCode(this),
                    m_198029_() && f_93623_);
            TabStyle.button(g, font, m_252754_(), m_252907_(), f_93618_, f_93619_, label, hov, f_93623_);
        }
        @Override
        protected void m_168797_(NarrationElementOutput out) { m_168802_(out); }
    }

    private static final class KenshiSlider extends AbstractSliderButton {
        private final String label;
        private final double minVal, maxVal;
        private final DoubleConsumer onChange;
        KenshiSlider(int x, int y, int w, int h, String label, double current,
                              double min, double max, DoubleConsumer onChange) {
            // The initial position is normalised into 0..1. Example: current 0.5 in range 0..2
            // starts at 0.25.
            super(x, y, w, h, Component.m_237119_(), (current - min) / (max - min));
            this.label = label; this.minVal = min; this.maxVal = max; this.onChange = onChange;
            // Sets the message once at construction, since no value has been applied yet.
            m_5695_();
        }
        /**
         * Maps the 0..1 position back to the range. Example: 0.25 in range -1..1 gives -0.5.
         */
        private double mappedValue() { return minVal + this.f_93577_ * (maxVal - minVal); }
        @Override
        protected void m_5695_() {
            // Message text for narration. The drawn value is formatted separately in m_87963_.
            m_93666_(Component.m_237113_(String.format("%s: %.2f", label, mappedValue())));
        }
        @Override
        public void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            Font font = Minecraft.m_91087_().f_91062_;
            float hov = UiFx.hover("settings:slider:" + System.identityHashCode(this),
                    m_198029_() && f_93623_);
            TabStyle.slider(g, font, m_252754_(), m_252907_(), f_93618_, f_93619_,
                    label, String.format(Locale.ROOT, "%.2f", mappedValue()), (float) this.f_93577_, hov, f_93623_);
        }
        @Override
        public void m_5716_(double mx, double my) { setFromMouse(mx); }
        @Override
        protected void m_7212_(double mx, double my, double dx, double dy) { setFromMouse(mx); }

        /** Drive the value from the mouse x, using the track bounds from {@link TabStyle} and clamping positions past
         * either end of the track to 0/1. */
        private void setFromMouse(double mx) {
            int tx = TabStyle.sliderTrackX(m_252754_());
            int tw = TabStyle.sliderTrackW(f_93618_);
            // Max(1, ...) keeps the divisor positive on a very narrow track. Example: tx 100, tw
            // 104, mouse x 150 gives 50 / 100 = 0.5.
            double nv = Mth.m_14008_((mx - tx) / Math.max(1, tw - 4), 0.0, 1.0);
            // An unchanged position skips applyValue, so no redundant onChange call is made.
            if (nv != f_93577_) {
                this.f_93577_ = nv;
                m_5697_();
                m_5695_();
            }
        }
        @Override
        protected void m_5697_() {
            // Snap to a 0.01 step (the slider displays %.2f), so the stored value matches what's shown.
            double v = Math.round(mappedValue() / 0.01) * 0.01;
            // Rounding can cross a bound. Example: min 0.004 rounds down to 0.0, which this clamps
            // back to 0.004.
            v = Math.max(minVal, Math.min(maxVal, v));     // re-clamp the rounded step back into range
            onChange.accept(v);
        }

        @Override
        public void m_7691_(double mouseX, double mouseY) {   // mouse released
            super.m_7691_(mouseX, mouseY);
            // Dragging stores values in memory through onChange. The file write happens here, on
            // release.
            KenshiClientConfig.save();   // persist the final dragged value
        }
    }
}
