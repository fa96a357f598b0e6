/*
 * Draws and handles input for a four-tab management panel built from one BeaconScreenOpenPacket.
 * The tabs hold settlement settings with faction lists, raid force selection and dispatch, a
 * work-order canvas with a storage and chest-filter overlay, and city holdings cards. Render
 * methods compute geometry each frame, and some of them record rectangles (holdings buttons, list
 * boxes, law column origin, storage button) that the click and scroll handlers read later. Other
 * click walks recompute the same offsets themselves, so render code and click code must change
 * together. Settlement edits stay in screen fields until the save button sends them, while
 * applications, pardons, invites, holdings and chest-filter changes send a packet at once. open()
 * builds a new screen for each packet and carries over the tab and any unsaved draft, and the
 * confirm dialog and squad grid take clicks and Esc before the tab content.
 */
package com.alvidor.client.gui;

import com.alvidor.city.Levy;
import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItemCategory;
import com.alvidor.item.KenshiItems;
import com.alvidor.lock.LockTier;
import com.alvidor.network.BeaconApplicationRespondPacket;
import com.alvidor.network.BeaconOpenChestPacket;
import com.alvidor.network.BeaconRaidDispatchPacket;
import com.alvidor.network.BeaconScreenOpenPacket;
import com.alvidor.network.BeaconSettingsSavePacket;
import com.alvidor.network.ChestFilterSavePacket;
import com.alvidor.network.CityHoldingPacket;
import com.alvidor.network.CityLevyDispatchPacket;
import com.alvidor.network.FactionColorPacket;
import com.alvidor.network.FactionInvitePacket;
import com.alvidor.network.FactionInviteRespondPacket;
import com.alvidor.network.FactionLeavePacket;
import com.alvidor.network.FactionRenamePacket;
import com.alvidor.network.FactionTransferLeadershipPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PardonPacket;
import com.alvidor.network.WorkStatusRequestPacket;
import com.alvidor.territory.TerritoryData;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Beacon management screen with four tabs: Settlement, Raid, Naryady
 * (work orders + storage) and Holdings. All lists are read from the
 * packet the screen was opened with.
 */
public class BeaconScreen extends ScaledScreen {
    /**
     * The declaration order matters: the constructor indexes Tab.values() with data.preferredTab,
     * so reordering the constants changes which tab a packet opens.
     */
    private enum Tab { SETTLEMENT, RAID, NARYADY, HOLDINGS }
    /**
     * Starts on SETTLEMENT. The constructor may replace it from the packet, and inheritFrom
     * replaces it again with the previous screen's tab.
     */
    private Tab tab = Tab.SETTLEMENT;

    // layout
    private static final int TAB_SIDE = 6;
    /**
     * Horizontal gap between the four tab buttons. The same value goes to UiLayout in
     * renderContent and in onClick, so drawn tabs and hit boxes stay aligned.
     */
    private static final int TAB_GAP = 3;

    /**
     * These colours are passed straight to the draw calls. Several hold equal values (TAB_ON_BG,
     * CHIP_ON_BG, ROW_ON_BG, SLOT_ON_BG and BTN_HOV are the same), so editing one constant
     * recolours only the places that name it.
     */
    private static final int TITLE  = 0xFFFFE0A0;
    private static final int TEXT   = 0xFFE8DFC8;
    private static final int DIM    = 0xFF8A7A58;
    private static final int BTN_BG  = 0xFF0E0904;
    private static final int BTN_BD  = 0xFF3A2A14;
    private static final int BTN_HOV = 0xFF2A1C08;

    private static final int TAB_ON_BG   = 0xFF2A1C08;
    private static final int TAB_ON_BD   = 0xFFD4A840;
    private static final int TAB_ON_T    = 0xFFFFD070;

    // Selection ink
    private static final int CHIP_ON_BG  = 0xFF2A1C08;
    private static final int CHIP_ON_BD  = 0xFFD4A840;
    private static final int CHIP_ON_T   = 0xFFFFD070;
    private static final int ROW_ON_BG   = 0xFF2A1C08;
    private static final int ROW_BUSY_T  = 0xFFCC9955;
    private static final int LOCK_T      = 0xFFC8B478;
    private static final int BROKEN_T    = 0xFFCC4444;
    private static final int SLOT_BG     = 0xFF0E0904;
    private static final int SLOT_BD     = 0xFF3A2A14;
    private static final int SLOT_HOV_BG = 0xFF2A1C08;
    private static final int SLOT_HOV_BD = 0xFF8A6030;

    private static final int SLOT_ON_BG  = 0xFF2A1C08;
    private static final int SLOT_ON_BD  = 0xFFD4A840;
    private static final int SLOT_TEXT   = 0xFF8A7A58;
    private static final int SLOT_ON_TXT = 0xFFFFD070;

    // City/squad cards
    private static final int C_CARD_BG     = 0xFF140E06;
    private static final int C_CARD_BD     = 0xFF3A2A14;
    private static final int C_CARD_TARGET = 0xFFD4A840;
    private static final int C_HEADER_STRIP = 0xFF0E0904;
    /**
     * Aliases of the shared text colours, so the card and modal colours follow TEXT, TITLE and DIM
     * automatically.
     */
    private static final int C_NAME  = TEXT;
    private static final int C_COUNT = 0xFF5A5040;
    private static final int C_MODAL_BG  = 0xC8100C06;
    private static final int C_MODAL_BD  = 0xFF4A3820;
    private static final int C_MODAL_T1 = TITLE;
    private static final int C_MODAL_T2 = DIM;

    // Panel width is computed in layout() from the screen width.
    private int PANEL_W;
    private static final int TITLE_H = 16;
    private static final int TAB_H = 18;
    private static final int ROW_H = 20;
    private static final int ROW_GAP = 4;
    /**
     * Width of the label column in the Settlement tab. layout() places the name and faction edit
     * boxes just to its right.
     */
    private static final int LABEL_W = 110;

    /**
     * Not read anywhere in this class. The panel height comes from panelH() instead.
     */
    private static final int CONTENT_H = 480;

    // small scrolling-list row height
    private static final int LIST_ROW_H = 16;

    private static final int SLOT_SIZE = 40;
    private static final int SLOT_PAD = 4;
    private static final int SQUAD_CARD_H = 20;
    private static final int SQUAD_CARD_ROWS_VISIBLE = 5;
    private static final int MODAL_SLOT = 34;
    private static final int MODAL_PAD = 8;
    private static final int MODAL_COLS = 6;

    /**
     * The packet snapshot that every list on every tab is drawn and hit-tested from. The field is
     * final, so new server data arrives only through open(), which builds a new screen.
     */
    private final BeaconScreenOpenPacket data;

    private int panelX, panelY;
    /**
     * Rebuilt on every layout() call and seeded from the name field, so a rebuild keeps whatever
     * was typed.
     */
    private EditBox nameBox;
    // Settlement-local, unsaved edits; seeded from the packet.
    private String name;

    // ── Settlement: applications panel ──
    private int applicationScroll = 0;
    /**
     * Visible rows in the applications list. onScroll uses the same number to bound
     * applicationScroll, so both places must change together.
     */
    private static final int APPLICATION_ROWS = 2;

    // ── Settlement: faction sections ──
    private String factionName;
    /**
     * Shown only on the Settlement tab and only when data.factionLeaderName is empty. The screen
     * treats that case as the player leading their own faction.
     */
    private EditBox factionNameBox;
    // Unsaved colour pick, sent on save.
    private int factionColor;
    // Preset faction colours (RGB), drawn as one row of swatches.
    private static final int[] FACTION_COLOR_PALETTE = {
        0x4A3A5E, 0xB03030, 0x3060B0, 0x2E8C4A, 0xC8A030,
        0xC8783C, 0x30A0A0, 0xB03CA0, 0x707070, 0xE0E0E0,
    };
    /**
     * Swatch size in pixels. clickGeneral skips LABEL_H + SWATCH + SWATCH_GAP past the colour row,
     * so changing this also moves the lists below it.
     */
    private static final int SWATCH = 14;   // square chip side, px
    private static final int SWATCH_GAP = 4;

    // ── Commander rules (beacon defaults) ──
    private boolean allowOutsiders;

    /**
     * Cycled through the enum's declaration order by clickLaw. It is seeded with parsePolicy, so
     * an unknown name from the packet becomes IMPRISON.
     */
    private TerritoryData.PunishPolicy punishPolicy;

    // ── Settlement: care rules ──
    private boolean healPrisoners;

    /**
     * Like healPrisoners and repairEnabled, this is a draft value. It reaches the server only
     * through save().
     */
    private boolean feedPrisoners;

    // ── Settlement: building repair ──
    private boolean repairEnabled;

    // ── Raid: squad workers ──
    private final Set<UUID> selectedMembers = new HashSet<>();

    // ── Raid: engines ──
    private int heavy, medium, light, turrets;

    // ── Raid: target picker ──
    private String selectedTarget = "";
    /**
     * Counted in pixels, unlike the Settlement list scrolls, which count rows. renderSquadCards
     * subtracts it from the list top, and onScroll moves it 10 pixels per wheel notch.
     */
    private int squadScroll = 0;
    /**
     * A pixel offset into the filtered target list. It resets to 0 whenever the search text
     * changes.
     */
    private int targetScroll = 0;
    /**
     * Not read anywhere in this class. The visible height of the target column comes from
     * RaidLayout.tgtH.
     */
    private static final int TARGET_ROWS_VISIBLE = 6;
    /**
     * Height of a drawSect header strip, including its one-pixel bottom rule.
     */
    private static final int SECT_H = 15;
    /**
     * Height of the search row. raidLayout starts the target cards SEARCH_H + 4 below it, so this
     * constant also shrinks the target viewport.
     */
    private static final int SEARCH_H = 16;
    // ── Raid: search across the target list ──
    private String raidSearch = "";
    /**
     * Sits on the Raid tab to the left of the map button. Any edit resets targetScroll so the
     * filtered list is seen from its top.
     */
    private EditBox raidSearchBox;

    /** Squad whose member grid is shown in the modal, or null. */
    @Nullable
    private UUID expandedSquad = null;

    // ── Faction: invite box ──
    private int factionInviteScroll = 0;

    // ── Faction: members box (when player is a leader) ──
    private int factionMemberScroll = 0;

    // ── Faction: invite candidates box ──
    private int factionCandidateScroll = 0;
    /**
     * Visible rows for the incoming-invite and member lists. The candidate list sizes itself with
     * candidateRows instead.
     */
    private static final int FACTION_ROWS = 3;

    // ── Settlement: scroll-list geometry, captured while rendering ──
    // y + height, null when the list is hidden. Scroll events route a
    // wheel turn to whichever list the cursor is over.
    private int[] appBox, inviteBox, memberBox, candBox;

    // ── Rules: violators ──
    private int violatorScroll = 0;
    /**
     * Visible violator rows. renderLaw, clickLaw and onScroll all use it, so the drawn rows,
     * clickable rows and scroll bound stay equal.
     */
    private static final int VIOLATOR_ROWS = 3;

    /** Game time of the last work-status request. */
    private long statusPollAt = -1000;

    // ── Consequential confirmations ──
    private enum ConfirmKind { WAR, FACTION_ACCEPT, FACTION_LEAVE, FACTION_TRANSFER }
    /**
     * While this is non-null the confirm dialog is drawn, and onClick sends every click to
     * clickConfirmDialog. That method returns true even for clicks outside its buttons, so nothing
     * beneath reacts until Yes, No or Esc clears it.
     */
    @Nullable private ConfirmKind confirmKind = null;
    /**
     * The invite or member id used by confirmYes for FACTION_ACCEPT and FACTION_TRANSFER. WAR and
     * FACTION_LEAVE ignore it.
     */
    @Nullable private UUID confirmId;
    /**
     * The name put into the accept and transfer messages. It is set together with confirmId.
     */
    private String confirmName = "";

    // ── Storage: chest rows + per-chest filter ──
    private int chestScroll = 0;
    /**
     * The storage list shows this many rows at 18 pixels each. renderStorage, clickStorage and
     * onScroll all use this constant.
     */
    private static final int CHEST_ROWS_VISIBLE = 10;

    /**
     * Width of the gear strip at the right of each chest row. clickStorage treats the last
     * FILTER_ICON_W + 2 pixels of a row as "open filter" and the rest of the row as "open chest".
     */
    private static final int FILTER_ICON_W = 16;
    /** Non-null while the filter panel is open for the chest at this pos. */
    @Nullable private BlockPos filterChestPos;
    // Editable filter state, seeded from the chest on open and pushed
    // to the server on every change.
    private boolean filterDisabled;
    /**
     * Denied categories for the open filter. It is cleared and refilled from the chest in
     * openChestFilter and sent as a list by saveChestFilter.
     */
    private final Set<KenshiItemCategory> filterDeniedCats = EnumSet.noneOf(KenshiItemCategory.class);
    /**
     * Denied items, stored as registry id strings. Render and click both build the id the same
     * way, through BuiltInRegistries and toString, so membership tests match.
     */
    private final Set<String> filterDeniedItems = new HashSet<>();
    /**
     * Row index into the chest's present item types. It resets to 0 each time a filter is opened.
     */
    private int filterItemScroll = 0;
    /** Chest label draft, seeded on filter open and pushed on save. */
    private String filterName = "";
    /**
     * Shown only while a filter is open on the Naryady tab. Its responder updates filterName but
     * sends nothing; the name goes out on the next saveChestFilter call.
     */
    private EditBox chestNameBox;
    private static final int FILTER_ITEM_ROWS_VISIBLE = 5;
    /**
     * Item rows in the filter list are 20 pixels tall, so the list box is FILTER_ITEM_ROWS_VISIBLE
     * × 20 = 100 pixels.
     */
    private static final int FILTER_ITEM_ROW_H = 20;

    /**
     * Copies every editable value out of the packet into fields. Later edits then live only on the
     * screen, and inheritFrom can overwrite them with a previous draft.
     */
    private BeaconScreen(BeaconScreenOpenPacket data) {
        super(Component.m_237115_("alvidor.gui.beacon.title"));
        this.data = data;
        // Own the editable fields so a reopen can carry the draft.
        this.name = data.name;
        this.factionName = data.myFactionName;
        this.factionColor = data.myFactionColor;
        this.allowOutsiders = data.allowOutsiders;
        // Unknown policy names fall back to IMPRISON here rather than failing when the screen
        // opens.
        this.punishPolicy = parsePolicy(data.punishPolicy);
        this.healPrisoners = data.healPrisoners;
        this.feedPrisoners = data.feedPrisoners;
        this.repairEnabled = data.repairEnabled;
        // Every member of every garrison squad starts selected, so a beacon raid defaults to the
        // whole garrison until the player deselects troops.
        for (BeaconScreenOpenPacket.GarrisonSquad gs : data.garrisonSquads) {
            for (BeaconScreenOpenPacket.Member m : gs.members()) selectedMembers.add(m.id());
        }
        Tab[] tabs = Tab.values();
        // An out-of-range value, such as -1, keeps the SETTLEMENT default.
        if (data.preferredTab >= 0 && data.preferredTab < tabs.length) tab = tabs[data.preferredTab];
        // canvas is declared further down, but Java runs field initialisers before the constructor
        // body, so it already exists here.
        canvas.reset();
        // Choosing an animal node on the canvas hands its id to WorkOrdersTargetPick and then
        // calls m_7379_.
        canvas.setAnimalPicker(nodeId -> {
            WorkOrdersTargetPick.startAnimal(nodeId);
            m_7379_();
        });
        ClientWorkStatus.reset();
    }

    /** Unsaved Settlement edits survive a reopen of the screen; after a
     *  save only the "saved" note is carried over. */
    private boolean draftDirty = false;
    /**
     * Set by save(). If the server reopens the screen while this is true, inheritFrom shows the
     * "saved" note instead of restoring the draft.
     */
    private boolean awaitingSave = false;
    /**
     * Drawn above the save button when not empty. save() sets a "saving" text, and inheritFrom
     * sets a "saved" text on the next screen.
     */
    private String saveNote = "";
    /**
     * Not read anywhere in this class. renderHoldings uses the literal 58 for card height and 62
     * for card pitch.
     */
    private static final int HOLD_CARD_H = 58;
    private static final int HOLD_CARD_GAP = 4;

    /** Opens the screen, carrying the tab and draft over from an open BeaconScreen. */
    public static void open(BeaconScreenOpenPacket pkt) {
        Minecraft mc = Minecraft.m_91087_();
        // Only a BeaconScreen that is currently displayed counts as the previous screen. From any
        // other screen the new one starts from the packet alone.
        BeaconScreen prev = mc.f_91080_ instanceof BeaconScreen b ? b : null;
        BeaconScreen next = new BeaconScreen(pkt);
        // The tab and draft are copied before the new screen is passed to m_91152_. layout() seeds
        // the edit boxes from these fields, so the boxes show the carried values.
        if (prev != null) next.inheritFrom(prev);
        mc.m_91152_(next);
    }

    /** Adopt the previous screen's tab and, if unsaved, its draft. */
    private void inheritFrom(BeaconScreen prev) {
        // The tab carries over in every case, even when the draft does not.
        tab = prev.tab;
        // A save was sent, so the new packet's values are kept and only the note carries over. The
        // new screen's awaitingSave stays false, so renderSettlement draws the note in its
        // non-waiting colour.
        if (prev.awaitingSave) { saveNote = I18n("alvidor.gui.beacon.saved"); return; }
        // With no unsaved edits, the values seeded from the new packet stand.
        if (!prev.draftDirty) return;
        // The carried draft stays dirty, so a further reopen before saving keeps it again.
        draftDirty = true;
        name = prev.name;
        factionName = prev.factionName;
        factionColor = prev.factionColor;
        allowOutsiders = prev.allowOutsiders;
        punishPolicy = prev.punishPolicy;
        healPrisoners = prev.healPrisoners;
        feedPrisoners = prev.feedPrisoners;
        repairEnabled = prev.repairEnabled;
    }

    private static TerritoryData.PunishPolicy parsePolicy(String s) {
        // valueOf matches the exact constant name. Any other text, such as a name from a different
        // version of the enum, throws and is caught.
        try { return TerritoryData.PunishPolicy.valueOf(s); }
        catch (IllegalArgumentException e) { return TerritoryData.PunishPolicy.IMPRISON; }
    }

    // The panel height stays constant across tabs.
    private int panelH() { return 528; }

    /**
     * Reports the 528-pixel panel plus an 8-pixel margin (536) to ScaledScreen.
     */
    @Override protected int designHeight() { return panelH() + 8; }

    /**
     * Rebuilds all four edit boxes and recomputes the panel origin from the current screen size.
     * The boxes are new objects on each call, so their contents must always be reseeded from the
     * screen's fields.
     */
    @Override
    protected void layout() {
        // Any target pick in progress through WorkOrdersTargetPick is cancelled whenever the
        // layout is rebuilt.
        WorkOrdersTargetPick.cancel();
        // Panel width comes from TabStyle.panelW using the screen width and 620. Every later x
        // position is derived from it.
        PANEL_W = TabStyle.panelW(f_96543_, 620);
        panelX = (f_96543_ - PANEL_W) / 2;
        // The panel is centred vertically, but its top never goes above 4 pixels. For example, a
        // 500-pixel-tall screen gives (500 − 528) / 2 = −14, which becomes 4.
        panelY = Math.max(4, (f_96544_ - panelH()) / 2);
        // contentY = panelY + 16 + 18 + 6, which is panelY + 40. renderContent and onClick compute
        // the same value, and naryadyCanvasTop adds 11 to it.
        int contentY = panelY + TITLE_H + TAB_H + 6;
        // Edit boxes start 6 + 110 + 6 = 122 pixels right of panelX, clear of the label column.
        int fieldX = panelX + TAB_SIDE + LABEL_W + 6;
        // The box fills the rest of the left Settlement column after the label column and its
        // 6-pixel gap.
        int fieldW = settlementLeftW() - LABEL_W - 6;
        // settlementColTop(contentY) + 2 is contentY + 19, which places the box on the first row
        // that renderGeneral draws the name label beside.
        int fieldY = settlementColTop(contentY) + 2;
        nameBox = new EditBox(f_96547_, fieldX, fieldY, fieldW, 16,
            Component.m_237115_("alvidor.gui.beacon.name"));
        nameBox.m_94199_(32);
        // Hydrate from the screen's field, not the packet: the typed name
        // survives a reopen.
        nameBox.m_94144_(name);
        // The responder is attached after m_94144_ seeds the text, so seeding does not mark the
        // draft dirty. Only real typing does.
        nameBox.m_94151_(s -> { name = s; draftDirty = true; });
        m_142416_(nameBox);

        // Faction name — editable only when the player leads the faction.
        factionNameBox = new EditBox(f_96547_, fieldX,
            fieldY + ROW_H + ROW_GAP, fieldW, 16,
            Component.m_237115_("alvidor.gui.faction.name_label"));
        factionNameBox.m_94199_(24);
        factionNameBox.m_94144_(factionName);
        // Follows the same pattern as nameBox: the seed comes first and the dirty marking comes
        // after, and the rename is only sent by save() when it passes its length and changed
        // checks.
        factionNameBox.m_94151_(s -> { factionName = s; draftDirty = true; });
        m_142416_(factionNameBox);

        // Raid tab target search.
        RaidLayout rl = raidLayout(contentY);
        // The search box leaves mapBtnW() + 4 pixels at the right of the target column for the map
        // button that renderRaid draws.
        raidSearchBox = new EditBox(f_96547_, rl.tgtX(), rl.searchY(), rl.tgtW() - mapBtnW() - 4, 16,
            Component.m_237115_("alvidor.gui.raid.search_hint"));
        raidSearchBox.m_94199_(32);
        raidSearchBox.m_257771_(Component.m_237115_("alvidor.gui.raid.search_hint").m_130940_(ChatFormatting.DARK_GRAY));
        raidSearchBox.m_94144_(raidSearch);
        // A new query changes which cards exist, so the pixel scroll restarts at the top of the
        // filtered list.
        raidSearchBox.m_94151_(s -> { raidSearch = s; targetScroll = 0; });
        m_142416_(raidSearchBox);

        // Work-order picker search: hidden unless the canvas picker is open
        // (see renderContent).
        itemSearchBox = new EditBox(f_96547_, panelX + TAB_SIDE, contentY,
            PANEL_W - TAB_SIDE * 2, 14,
            Component.m_237115_("alvidor.gui.workorders.picker.hint"));
        itemSearchBox.m_94199_(32);
        itemSearchBox.m_257771_(Component.m_237115_("alvidor.gui.workorders.picker.hint").m_130940_(ChatFormatting.DARK_GRAY));
        // Every keystroke goes straight to the canvas picker filter. No screen field keeps the
        // query.
        itemSearchBox.m_94151_(canvas::setPickerQuery);
        itemSearchBox.m_94194_(false);
        // Registered with m_7787_ rather than m_142416_ and starts hidden. renderContent shows it,
        // moves it and draws it through renderItemSearchBox only while the canvas picker is open.
        m_7787_(itemSearchBox);

        // Chest filter label — only while a filter is open (see updateFieldVisibility).
        chestNameBox = new EditBox(f_96547_, panelX + TAB_SIDE, contentY + ROW_H + 4 + 6, PANEL_W - TAB_SIDE * 2, 16,
            Component.m_237115_("alvidor.gui.beacon.chest_name"));
        chestNameBox.m_94199_(32);
        chestNameBox.m_257771_(Component.m_237115_("alvidor.gui.beacon.chest_name_hint").m_130940_(ChatFormatting.DARK_GRAY));
        // The draft name is stored only locally. It is sent, trimmed, with the next filter change
        // or the filter's save button.
        chestNameBox.m_94151_(s -> filterName = s);
        m_142416_(chestNameBox);

        // Applies the current tab right away, because the boxes were just rebuilt as visible.
        updateFieldVisibility();
    }

    /**
     * Plays the tab sound only on a real change. It then refreshes the boxes so those belonging to
     * other tabs hide and drop focus.
     */
    private void setTab(Tab t) {
        if (t != tab) UiFx.tab();
        tab = t;
        updateFieldVisibility();
    }

    /**
     * Must run after any change to tab or filterChestPos. Each box is shown only for its own tab,
     * and a hidden box also loses focus so it stops taking keystrokes.
     */
    private void updateFieldVisibility() {
        nameBox.m_94194_(tab == Tab.SETTLEMENT);
        // Hiding a box does not clear its focus.
        if (tab != Tab.SETTLEMENT) nameBox.m_93692_(false);
        // Members of another faction cannot rename it, so their faction name box stays hidden even
        // on the Settlement tab.
        boolean showFactionName = tab == Tab.SETTLEMENT && data.factionLeaderName.isEmpty();
        factionNameBox.m_94194_(showFactionName);
        if (!showFactionName) factionNameBox.m_93692_(false);
        raidSearchBox.m_94194_(tab == Tab.RAID);
        if (tab != Tab.RAID) raidSearchBox.m_93692_(false);
        // The chest label box needs both the Naryady tab and an open filter. Closing the filter
        // from any path must call this method to hide it.
        boolean showChestName = tab == Tab.NARYADY && filterChestPos != null;
        chestNameBox.m_94194_(showChestName);
        if (!showChestName) chestNameBox.m_93692_(false);
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * Draws in this order: picker search sync, background, panel card, title, tab row, active tab
     * content, the lifted search box, the modals, then the registered widgets.
     */
    @Override
    protected void renderContent(GuiGraphics g, int mx, int my, float partialTick) {
        // Show and focus the picker search only while the canvas picker is open.
        if (itemSearchBox != null) {
            // The picker search box is shown only on the Naryady tab while the canvas picker is
            // open.
            boolean show = tab == Tab.NARYADY && canvas.isPickerOpen();
            // itemPickerWasOpen marks the frame on which the picker appears. The query is cleared
            // and focus is claimed only then, not on every frame it stays open.
            if (show && !itemPickerWasOpen) {
                // Fresh pick: clear a prior query so the new list isn't pre-filtered.
                itemSearchBox.m_94144_("");
                canvas.setPickerQuery("");
                itemSearchBox.m_93692_(true);
                m_7522_(itemSearchBox);
            }
            itemPickerWasOpen = show;
            if (show) {
                int cx = panelX + TAB_SIDE, cw = PANEL_W - TAB_SIDE * 2, ct = naryadyCanvasTop();
                // pickerSearchRect returns {x, y, width} for the box, measured against the canvas
                // area below the header buttons. The canvas height is at least 40 pixels, as in
                // renderNaryady.
                int[] r = canvas.pickerSearchRect(cx, ct, cw, Math.max(40, panelY + panelH() - 8 - ct));
                itemSearchBox.m_252865_(r[0]);
                itemSearchBox.m_253211_(r[1]);
                itemSearchBox.m_93674_(r[2]);
            } else if (itemSearchBox.m_94213_()) {
                // Picker closed: clear the box and drop its focus.
                itemSearchBox.m_94144_("");
                itemSearchBox.m_93692_(false);
                if (m_7222_() == itemSearchBox) m_7522_(null);
            }
            // Visibility is set last so that both branches above read the previous frame's state.
            itemSearchBox.m_94194_(show);
        }

        m_280273_(g);
        int panelH = panelH();
        TabStyle.card(g, panelX, panelY, PANEL_W, panelH);

        g.m_280653_(f_96547_, f_96539_, panelX + PANEL_W / 2, panelY + 4, TITLE);

        int tabY = panelY + TITLE_H;
        int strip = PANEL_W - TAB_SIDE * 2;
        // The strip is split into four tabs with TAB_GAP between them. The last tab takes its
        // width from tabWidthLast, and onClick uses the same UiLayout calls so the hit boxes
        // match.
        int tabW = UiLayout.tabWidth(strip, 4, TAB_GAP);
        int tabX0 = panelX + TAB_SIDE;
        drawTab(g, mx, my, UiLayout.tabX(tabX0, 0, tabW, TAB_GAP), tabY, tabW, Tab.SETTLEMENT, "alvidor.gui.beacon.tab_settlement");
        drawTab(g, mx, my, UiLayout.tabX(tabX0, 1, tabW, TAB_GAP), tabY, tabW, Tab.RAID, "alvidor.gui.beacon.tab_raid");
        drawTab(g, mx, my, UiLayout.tabX(tabX0, 2, tabW, TAB_GAP), tabY, tabW, Tab.NARYADY, "alvidor.gui.beacon.tab_naryady");
        drawTab(g, mx, my, UiLayout.tabX(tabX0, 3, tabW, TAB_GAP), tabY, UiLayout.tabWidthLast(strip, 4, TAB_GAP), Tab.HOLDINGS, "alvidor.gui.beacon.tab_holdings");

        // Same contentY formula as layout() and onClick.
        int contentY = tabY + TAB_H + 6;
        switch (tab) {
            case SETTLEMENT -> renderSettlement(g, mx, my, contentY);
            case RAID       -> renderRaid(g, mx, my, contentY);
            case NARYADY    -> renderNaryady(g, mx, my, contentY);
            case HOLDINGS   -> renderHoldings(g, mx, my, contentY);
        }
        g.m_280262_();

        // Drawn after the tab content so the canvas picker does not hide the search box.
        renderItemSearchBox(g, mx, my, partialTick);

        // Modals are drawn above everything else.
        if (expandedSquad != null || confirmKind != null) {
            // The modals are translated 300 along z inside a pushed pose so they sit above the tab
            // content. The pose is popped afterwards so later drawing is unaffected.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
            if (expandedSquad != null) renderExpandedSquadModal(g, mx, my);
            if (confirmKind != null) renderConfirmDialog(g, mx, my);
            g.m_280168_().m_85849_();
        }

        renderVanilla(g, mx, my, partialTick);
    }

    /**
     * Runs only when the box is visible. It lifts the box to z 310, above the 300 used for the
     * modals.
     */
    private void renderItemSearchBox(GuiGraphics g, int mx, int my, float partialTick) {
        if (itemSearchBox != null && itemSearchBox.m_94213_()) {
            // Lifted above the canvas so the picker does not cover the box.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0.0F, 0.0F, 310.0F);
            itemSearchBox.m_88315_(g, mx, my, partialTick);
            g.m_280168_().m_85849_();
            g.m_280262_();
            return;
        }
    }

    /**
     * The hover animation key includes the tab constant, so each tab fades independently. The
     * label is highlighted when this tab is the active one.
     */
    private void drawTab(GuiGraphics g, int mx, int my, int x, int y, int w, Tab t, String labelKey) {
        float hov = UiFx.hover("beacon:" + t, TabStyle.in(mx, my, x, y, w, TAB_H));
        TabStyle.tab(g, f_96547_, x, y, w, TAB_H, I18n(labelKey), tab == t, hov);
    }

    // Holdings: parallel lists rebuilt each frame (city key + button/card rects).
    private final List<int[]> holdCollectBtns = new ArrayList<>();
    /**
     * holdCollectBtns, holdSummonBtns, holdKeys and holdCards are appended together, so index i in
     * each refers to the i-th card drawn this frame, which is not city index i once the list is
     * scrolled.
     */
    private final List<int[]> holdSummonBtns = new ArrayList<>();
    private final List<String> holdKeys = new ArrayList<>();
    /**
     * holdScroll is the index of the first city shown. holdVisible is written by renderHoldings
     * and read by onScroll to bound the scroll, so before the first render onScroll works with a
     * page size of 1.
     */
    private int holdScroll, holdVisible = 1;
    private final List<int[]> holdCards = new ArrayList<>();

    private void renderHoldings(GuiGraphics g, int mx, int my, int y) {
        // The hit lists are rebuilt every frame. Clicks always see only the cards drawn in the
        // latest frame.
        holdCollectBtns.clear(); holdSummonBtns.clear(); holdKeys.clear(); holdCards.clear();
        int x = panelX + TAB_SIDE, w = PANEL_W - TAB_SIDE * 2;
        int bottom = panelY + panelH() - 6;
        // With no cities, no cards or hit rectangles are recorded, so clickHoldings finds nothing.
        if (data == null || data.myCities.isEmpty()) {
            g.m_280056_(f_96547_, I18n("alvidor.gui.beacon.holdings_empty"), x, y + 6, DIM, false);
            return;
        }
        TabStyle.section(g, f_96547_, x, y, w, I18n("alvidor.gui.beacon.tab_holdings"),
            I18n("alvidor.gui.beacon.holdings_hint"));
        int top = y + 16;
        // Cards are 58 pixels tall on a 62-pixel pitch. With top at panelY + 56 and bottom at
        // panelY + 522, 466 / 62 gives 7 visible cards, and the count never drops below 1.
        int visible = Math.max(1, (bottom - top) / 62);
        // Keeps the last page full. For example, 10 cities with 7 visible allow a scroll of 0 to
        // 3, and a stale larger value is pulled back here.
        holdScroll = Math.max(0, Math.min(holdScroll, Math.max(0, data.myCities.size() - visible)));
        holdVisible = visible;
        scrollThumb(g, x, top, w, visible * 62, visible, data.myCities.size(), holdScroll);
        // Stops at the end of the list or when a whole card no longer fits above the bottom
        // margin.
        for (int i = holdScroll, cy = top; i < data.myCities.size() && cy + 58 <= bottom; cy += 62, i++) {
            BeaconScreenOpenPacket.MyCity c = data.myCities.get(i);
            boolean hov = TabStyle.in(mx, my, x, cy, w, 58);
            TabStyle.drawBox(g, x, cy, w, 58, C_CARD_BG, hov ? SLOT_HOV_BD : C_CARD_BD);
            // Leaves the 96-pixel button column and margins free, so the text lines are truncated
            // to the remaining width.
            int textW = w - 96 - 8 - 12; // keep the text clear of the buttons
            g.m_280056_(f_96547_, UiLayout.truncate(c.name(), textW, f_96547_::m_92895_), x + 6, cy + 5, TITLE, false);
            String state = I18n.m_118938_("alvidor.gui.beacon.holdings_state", c.garrison(), c.guardMax(), c.ruin());
            g.m_280056_(f_96547_, UiLayout.truncate(state, textW, f_96547_::m_92895_), x + 6, cy + 17, DIM, false);
            String res = I18n(c.resourceKey());
            String yield = I18n.m_118938_("alvidor.gui.beacon.holdings_yield", res, c.perDay(), c.stock(), c.stockCap(), c.treasury());
            g.m_280056_(f_96547_, UiLayout.truncate(yield, textW, f_96547_::m_92895_), x + 6, cy + 29, TEXT, false);
            String hire = I18n.m_118938_("alvidor.gui.beacon.holdings_hire_line", c.recruits(), CityHoldingPacket.poolCap(), c.hirePrice());
            g.m_280056_(f_96547_, UiLayout.truncate(hire, textW, f_96547_::m_92895_), x + 6, cy + 41, c.recruits() > 0 ? TEXT : DIM, false);
            int bw = 96, bh = 18, bx = x + w - bw - 8;
            // Collect is drawn enabled only when there is stock or treasury, and Summon only when
            // recruits are waiting. clickHoldings sends the packet whether or not the button was
            // drawn enabled.
            boolean canCollect = c.stock() > 0 || c.treasury() > 0;
            float h1 = UiFx.hover("hold:col:" + i, TabStyle.in(mx, my, bx, cy + 8, bw, bh));
            TabStyle.button(g, f_96547_, bx, cy + 8, bw, bh, I18n("alvidor.gui.beacon.holdings_collect"), h1, canCollect);
            holdCollectBtns.add(new int[]{bx, cy + 8, bw, bh});
            boolean canSummon = c.recruits() > 0;
            float h2 = UiFx.hover("hold:sum:" + i, TabStyle.in(mx, my, bx, cy + 32, bw, bh));
            TabStyle.button(g, f_96547_, bx, cy + 32, bw, bh, I18n("alvidor.gui.beacon.holdings_summon"), h2, canSummon);
            holdSummonBtns.add(new int[]{bx, cy + 32, bw, bh});
            holdKeys.add(c.key());
            holdCards.add(new int[]{x, cy, w, 58});
        }
    }

    /**
     * Two passes over the same card lists. The first finds a click on a card body, and the second
     * handles the Collect and Summon buttons.
     */
    private boolean clickHoldings(double mx, double my) {
        // A click on the card body (not its buttons) opens the city.
        for (int i = 0; i < holdKeys.size(); i++) {
            int[] b = holdCollectBtns.get(i), s = holdSummonBtns.get(i);
            // The buttons lie inside their card, so a button hit must stop the body pass.
            // Otherwise it would be read as a click on the card.
            if (TabStyle.in((int) mx, (int) my, b[0], b[1], b[2], b[3])
                || TabStyle.in((int) mx, (int) my, s[0], s[1], s[2], s[3])) break;
            int[] card = holdCards.get(i);
            if (TabStyle.in((int) mx, (int) my, card[0], card[1], card[2], card[3])) {
                UiFx.click();
                // The action code passed with the city key is 2 for the card body, 0 for Collect
                // and 1 for Summon. These codes are sent as they stand.
                KenshiPackets.CHANNEL.sendToServer(new CityHoldingPacket(holdKeys.get(i), 2));
                return true;
            }
        }
        for (int i = 0; i < holdKeys.size(); i++) {
            int[] b = holdCollectBtns.get(i);
            if (TabStyle.in((int) mx, (int) my, b[0], b[1], b[2], b[3])) {
                KenshiPackets.CHANNEL.sendToServer(new CityHoldingPacket(holdKeys.get(i), 0));
                return true;
            }
            int[] s = holdSummonBtns.get(i);
            if (TabStyle.in((int) mx, (int) my, s[0], s[1], s[2], s[3])) {
                KenshiPackets.CHANNEL.sendToServer(new CityHoldingPacket(holdKeys.get(i), 1));
                return true;
            }
        }
        return false;
    }

    /**
     * Clips everything that draw paints to the given rectangle, then ends the clip with m_280618_
     * so later drawing is unclipped.
     */
    private void scissorRows(GuiGraphics g, int x, int y, int w, int h, Runnable draw) {
        UiScale.scissor(g, x, y, x + w, y + h);
        draw.run();
        g.m_280618_();
    }

    // ── Settlement geometry: one source for render AND click ──
    private static final int PAD = 6, COL_GAP = 10, BLOCK_GAP = 8;
    private static final int LABEL_GAP = ROW_GAP + 2;  // 6
    /**
     * Height reserved for a list label. Every list in renderGeneral and renderLaw adds it before
     * the box, and the click walks add it at the same point.
     */
    private static final int LABEL_H = 12;

    /** Left column is GENERAL (name, faction, applications); the right is
     *  LAW (rule toggles, violators). The left column takes 55% of the width. */
    private UiLayout.Cols settlementCols() { return UiLayout.columns(panelX, PANEL_W, TAB_SIDE, COL_GAP, 55); }
    /**
     * Each helper recomputes the columns from panelX and PANEL_W, so the values follow the current
     * layout without caching.
     */
    private int settlementLeftW() { return settlementCols().leftW(); }
    private int settlementRightX() { return settlementCols().rightX(); }
    private int settlementRightW() { return settlementCols().rightW(); }

    /** Content top under the section header. */
    private int settlementColTop(int contentY) {
        // 13 pixels of section header plus a 4-pixel gap. raidLayout uses the same 13 + 4 below
        // its headers.
        return contentY + 13 + 4;
    }

    /** The save button sits in its own footer row. */
    private int settlementFooterY() {
        // The save row sits 8 pixels above the panel bottom. With panelH = 528 and ROW_H = 20 that
        // is panelY + 500, the same y as the Raid dispatch button.
        return panelY + panelH() - 8 - ROW_H;
    }

    private void renderSettlement(GuiGraphics g, int mx, int my, int y) {
        UiLayout.Cols c = settlementCols();
        int leftX = c.leftX(), leftW = c.leftW(), rightX = c.rightX(), rightW = c.rightW();
        int footerY = settlementFooterY(), colBottom = footerY - 8;
        // A one-pixel divider drawn 5 pixels left of the right column, halfway through the
        // 10-pixel COL_GAP, running down to the footer rule.
        g.m_280509_(rightX - 5, y, rightX - 5 + 1, colBottom, 0xFF3D2A14);
        TabStyle.section(g, f_96547_, leftX, y, leftW, I18n("alvidor.gui.beacon.tab_general"), null);
        TabStyle.section(g, f_96547_, rightX, y, rightW, I18n("alvidor.gui.beacon.tab_law"), null);

        int top = settlementColTop(y);
        // The law column's origin and width are kept for clickSettlement, clickLaw and onScroll.
        // Until the first render they are 0, and the click and scroll code checks for that before
        // using them.
        lawTop = top;
        rightColX = rightX;
        lawW = rightW;
        // Both columns start from the same top. The y returned by renderGeneral is not used here.
        renderGeneral(g, mx, my, top);            // left: name, faction, applications
        renderLaw(g, mx, my, top);                // right: toggles, violators

        g.m_280509_(leftX, colBottom, panelX + PANEL_W - TAB_SIDE, colBottom + 1, 0xFF3D2A14);
        int fw = PANEL_W - TAB_SIDE * 2;
        float hov = UiFx.hover("beacon:save", TabStyle.in(mx, my, leftX, footerY, fw, ROW_H));
        TabStyle.button(g, f_96547_, leftX, footerY, fw, ROW_H, I18n("alvidor.gui.beacon.save"), hov, true);
        // The note colour tells the two states apart: while awaitingSave is true it shows
        // "saving"; after a reopen it shows "saved".
        if (!saveNote.isEmpty())
            g.m_280056_(f_96547_, saveNote, leftX, footerY - 10, awaitingSave ? 0xFFE0A800 : 0xFF3DB85A, false);
    }

    // Right (law) column geometry, captured in renderSettlement for clicks.
    private int rightColX, lawW, lawTop;

    /** GENERAL column (left): name, faction editors, applications, then
     *  the faction section. */
    private int renderGeneral(GuiGraphics g, int mx, int my, int y) {
        // The left edge equals the panel's content left edge. The width comes from the 55% column,
        // so all lists in this column share that width.
        int x = panelX + TAB_SIDE, w = settlementLeftW();
        // Centres the 9-pixel font in a 20-pixel row: (20 − 9) / 2 = 5. The name edit box from
        // layout() fills the rest of this row.
        g.m_280056_(f_96547_, I18n("alvidor.gui.beacon.name"), x, y + (20 - 9) / 2, TEXT, false);
        y += ROW_H + ROW_GAP;
        if (data.factionLeaderName.isEmpty()) {
            // Leader-only: faction name editor and colour swatches.
            g.m_280056_(f_96547_, I18n("alvidor.gui.faction.name_label"), x, y + (20 - 9) / 2, TEXT, false);
            y += ROW_H + ROW_GAP;
            // The colour row returns its own bottom. clickGeneral skips the same LABEL_H + SWATCH
            // + SWATCH_GAP (12 + 14 + 4 = 30 pixels) to stay in step.
            y = renderFactionColorRow(g, mx, my, x, y);
        }
        y += BLOCK_GAP;

        if (!data.applications.isEmpty()) {
            g.m_280056_(f_96547_, I18n("alvidor.gui.beacon.applications"), x, y, DIM, false);
            y += LABEL_H;
            int appBoxY = y;
            // At most two rows are shown. With one application the box is a single 16-pixel row.
            int appRows = Math.min(APPLICATION_ROWS, data.applications.size());
            TabStyle.drawBox(g, x, y, w, appRows * LIST_ROW_H, SLOT_BG, SLOT_ON_BD);
            // Application rows: name + inline ✓ accept / ✗ decline.
            int fy = y;
            // The clip is inset one pixel on each side so the rows do not paint over the box
            // border.
            scissorRows(g, x + 1, y + 1, w - 2, appRows * LIST_ROW_H - 2, () -> {
                for (int i = 0; i < appRows; i++) {
                    // applicationScroll is a row index, so row i shows application i + scroll.
                    // Indices past the list end stop the loop.
                    int idx = i + applicationScroll;
                    if (idx >= data.applications.size()) break;
                    BeaconScreenOpenPacket.Application app = data.applications.get(idx);
                    int rowY = fy + i * LIST_ROW_H;
                    g.m_280056_(f_96547_, app.name(), x + 4, rowY + 4, SLOT_ON_TXT, false);

                    // The accept glyph occupies [w − 34, w − 18) and the decline glyph the last 16
                    // pixels. clickGeneral's ranges are [w − 34, w − 16) for accept and w − 16
                    // onward for decline.
                    boolean acceptHov = TabStyle.in(mx, my, x + w - 34, rowY, 16, 16);
                    boolean declineHov = TabStyle.in(mx, my, x + w - 16, rowY, 16, 16);
                    g.m_280137_(f_96547_, "✓", x + w - 34 + 8, rowY + 4, acceptHov ? TEXT : SLOT_ON_TXT);
                    g.m_280137_(f_96547_, "✗", x + w - 16 + 8, rowY + 4, declineHov ? TEXT : BROKEN_T);
                }
            });
            // This thumb uses the row-count overload, so its height follows the 16-pixel rows of
            // this box.
            scrollThumb(g, x, appBoxY, w, appRows, data.applications.size(), applicationScroll);
            // Recorded so a wheel turn over this box scrolls it. It is reset to null when the list
            // is hidden so a stale box cannot capture the wheel.
            appBox = new int[]{appBoxY, appRows * LIST_ROW_H};
            y = appBoxY + appRows * LIST_ROW_H + BLOCK_GAP;
        } else appBox = null;

        // The faction section continues below and returns the bottom y of the whole column.
        return renderFactionSection(g, mx, my, x, y, w);
    }

    /** Preset colour swatches; a click marks the draft dirty. */
    private int renderFactionColorRow(GuiGraphics g, int mx, int my, int x, int yLabel) {
        // The label sits 4 pixels into the row. The swatches start LABEL_H below yLabel, and
        // clickFactionColorRow uses the same offset.
        g.m_280056_(f_96547_, I18n("alvidor.gui.faction.color_label"), x, yLabel + 4, DIM, false);
        int y = yLabel + LABEL_H;
        int sx = x;
        for (int c : FACTION_COLOR_PALETTE) {
            // Both sides get the top byte forced on, so a colour stored with or without it still
            // marks its swatch as selected.
            boolean selected = (0xFF000000 | c)==(0xFF000000 | factionColor);
            boolean hov = TabStyle.in(mx, my, sx, y, SWATCH, SWATCH);
            // A selected swatch keeps its border while hovered. Hover only changes unselected
            // swatches.
            int border = selected ? TITLE : (hov ? SLOT_HOV_BD : BTN_BD);
            TabStyle.drawBox(g, sx, y, SWATCH, SWATCH, 0xFF000000 | c, border);
            sx += SWATCH + SWATCH_GAP;
        }
        // Returns the y below the swatch row plus its gap. clickGeneral adds the same LABEL_H +
        // SWATCH + SWATCH_GAP.
        return y + SWATCH + SWATCH_GAP;
    }

    /**
     * Walks the same swatch positions as renderFactionColorRow. A hit stores the colour with the
     * top byte set, which is the form the selection test above compares.
     */
    private boolean clickFactionColorRow(int mx, int my, int x, int yLabel) {
        int y = yLabel + LABEL_H;
        int sx = x;
        for (int c : FACTION_COLOR_PALETTE) {
            if (TabStyle.in(mx, my, sx, y, SWATCH, SWATCH)) {
                factionColor = 0xFF000000 | c;
                draftDirty = true;
                return true;
            }
            sx += SWATCH + SWATCH_GAP;
        }
        return false;
    }

    /** Faction: invites, membership/members, candidates. Full column width. */
    private int renderFactionSection(GuiGraphics g, int mx, int my, int x, int y, int w) {
        // Incoming faction invites — name + inline ✓ join / ✗ decline.
        if (!data.incomingFactionInvites.isEmpty()) {
            g.m_280056_(f_96547_, I18n("alvidor.gui.faction.invites_incoming"), x, y, DIM, false);
            y += LABEL_H;
            int fiBoxY = y;
            // Shows up to FACTION_ROWS (3) invites at once. inviteBox records the drawn height for
            // wheel routing.
            int fiRows = Math.min(FACTION_ROWS, data.incomingFactionInvites.size());
            TabStyle.drawBox(g, x, y, w, fiRows * LIST_ROW_H, SLOT_BG, SLOT_ON_BD);
            int fy = y;
            scissorRows(g, x + 1, y + 1, w - 2, fiRows * LIST_ROW_H - 2, () -> {
                for (int i = 0; i < fiRows; i++) {
                    int idx = i + factionInviteScroll;
                    if (idx >= data.incomingFactionInvites.size()) break;
                    BeaconScreenOpenPacket.NamedId inv = data.incomingFactionInvites.get(idx);
                    int rowY = fy + i * LIST_ROW_H;
                    g.m_280056_(f_96547_, inv.name(), x + 4, rowY + 4, SLOT_ON_TXT, false);
                    boolean acceptHov = TabStyle.in(mx, my, x + w - 34, rowY, 16, 16);
                    boolean declineHov = TabStyle.in(mx, my, x + w - 16, rowY, 16, 16);
                    g.m_280137_(f_96547_, "✓", x + w - 34 + 8, rowY + 4, acceptHov ? TEXT : SLOT_ON_TXT);
                    g.m_280137_(f_96547_, "✗", x + w - 16 + 8, rowY + 4, declineHov ? TEXT : BROKEN_T);
                }
            });
            scrollThumb(g, x, fiBoxY, w, fiRows, data.incomingFactionInvites.size(), factionInviteScroll);
            // Set here and cleared in the else branch, so a wheel turn reaches this list only
            // while it is drawn.
            inviteBox = new int[]{fiBoxY, fiRows * LIST_ROW_H};
            y = fiBoxY + fiRows * LIST_ROW_H + BLOCK_GAP;
        } else inviteBox = null;

        // Member of another faction: "Member of: [leader]" + Leave.
        memberBox = null; // set only when the member list is drawn
        // A non-empty factionLeaderName means the player belongs to someone else's faction. In
        // that case only the leave control is shown, and the member and candidate lists are
        // skipped.
        if (!data.factionLeaderName.isEmpty()) {
            g.m_280056_(f_96547_, I18n("alvidor.gui.faction.member_of") + ": " + data.factionLeaderName, x, y + 4, TEXT, false);
            // The leave hit box is the last 60 × 16 pixels of the row. clickFactionSection tests
            // the same rectangle.
            boolean leaveHov = TabStyle.in(mx, my, x + w - 60, y, 60, 16);
            g.m_280056_(f_96547_, "[" + I18n("alvidor.gui.faction.leave_btn") + "]", x + w - 60, y + 4, leaveHov ? BROKEN_T : DIM, false);
            y += ROW_H + ROW_GAP;
        } else if (!data.factionMembers.isEmpty()) {
            // Leader: list of members, each with a transfer-leadership button.
            g.m_280056_(f_96547_, I18n("alvidor.gui.faction.my_faction"), x, y, DIM, false);
            y += LABEL_H;
            int fmBoxY = y;
            // Leader view, up to three rows. Each row's transfer control is hit-tested by
            // clickFactionSection within the last 70 pixels.
            int fmRows = Math.min(FACTION_ROWS, data.factionMembers.size());
            TabStyle.drawBox(g, x, y, w, fmRows * LIST_ROW_H, SLOT_BG, SLOT_BD);
            int fy = y;
            scissorRows(g, x + 1, y + 1, w - 2, fmRows * LIST_ROW_H - 2, () -> {
                for (int i = 0; i < fmRows; i++) {
                    int idx = i + factionMemberScroll;
                    if (idx >= data.factionMembers.size()) break;
                    BeaconScreenOpenPacket.NamedId m = data.factionMembers.get(idx);
                    int rowY = fy + i * LIST_ROW_H;
                    boolean hov = TabStyle.in(mx, my, x, rowY, w, LIST_ROW_H);
                    if (hov) g.m_280509_(x + 1, rowY, x + w - 1, rowY + LIST_ROW_H, SLOT_HOV_BG);
                    // The name is truncated to leave 76 pixels for the inline transfer label on
                    // the right.
                    g.m_280056_(f_96547_, truncate(m.name(), w - 76), x + 4, rowY + 4, TEXT, false);
                    // Transfer leadership — inline at the row's right edge.
                    boolean transferHov = TabStyle.in(mx, my, x + w - 70, rowY, 70, 16);
                    g.m_280056_(f_96547_, "[" + I18n("alvidor.gui.faction.transfer_btn") + "]", x + w - 70, rowY + 4, transferHov ? CHIP_ON_T : DIM, false);
                }
            });
            scrollThumb(g, x, fmBoxY, w, fmRows, data.factionMembers.size(), factionMemberScroll);
            // Recorded only in the leader branch. It was reset to null above, so it stays null
            // when this list is not drawn.
            memberBox = new int[]{fmBoxY, fmRows * LIST_ROW_H};
            y = fmBoxY + fmRows * LIST_ROW_H + BLOCK_GAP;
        }

        // ── Faction invite candidates ──
        candBox = null;
        // Only the leader can invite, so the candidate list uses the same condition as the faction
        // name box.
        if (data.factionLeaderName.isEmpty()) {
            g.m_280056_(f_96547_, I18n("alvidor.gui.faction.invite_add"), x, y, DIM, false);
            y += LABEL_H;

            // The row count is whatever fits between here and the footer, at least 2.
            // clickFactionSection calls candidateRows with the same y, so both agree.
            int fcBoxY = y, fcRows = candidateRows(y);
            // Clamped during render because the row count depends on the layout. onScroll clamps
            // again using candBox's height divided by 16.
            factionCandidateScroll = clamp(factionCandidateScroll, Math.max(0, data.factionInviteCandidates.size() - fcRows));
            TabStyle.drawBox(g, x, y, w, fcRows * LIST_ROW_H, SLOT_BG, SLOT_BD);
            // With no candidates the empty box is still drawn and candBox is still set, so the
            // layout below does not shift.
            if (data.factionInviteCandidates.isEmpty()) {
                g.m_280056_(f_96547_, I18n("alvidor.gui.beacon.no_candidates"), x + 4, y + 4, DIM, false);
            } else {
                int fy = y;
                scissorRows(g, x + 1, y + 1, w - 2, fcRows * LIST_ROW_H - 2, () -> {
                    for (int i = 0; i < fcRows; i++) {
                        int idx = i + factionCandidateScroll;
                        if (idx >= data.factionInviteCandidates.size()) break;
                        int rowY = fy + i * LIST_ROW_H;
                        boolean hov = TabStyle.in(mx, my, x, rowY, w, LIST_ROW_H);
                        if (hov) g.m_280509_(x + 1, rowY, x + w - 1, rowY + LIST_ROW_H, SLOT_HOV_BG);
                        // Candidates are plain strings. The same string, without the "+ " prefix,
                        // is sent in FactionInvitePacket when clicked.
                        g.m_280056_(f_96547_, "+ " + data.factionInviteCandidates.get(idx), x + 4, rowY + 4, TEXT, false);
                    }
                });
                scrollThumb(g, x, fcBoxY, w, fcRows, data.factionInviteCandidates.size(), factionCandidateScroll);
            }
            // Records the candidate box for wheel routing, including when the list is empty.
            candBox = new int[]{fcBoxY, fcRows * LIST_ROW_H};
            y = fcBoxY + fcRows * LIST_ROW_H + BLOCK_GAP;
        }
        return y;
    }

    /** LAW column (right): the five rule toggles, then the violators list. */
    private void renderLaw(GuiGraphics g, int mx, int my, int y) {
        // Uses the column captured by renderSettlement. If nothing has been captured yet, it falls
        // back to the full content width.
        int x = rightColX > 0 ? rightColX : panelX + TAB_SIDE;
        int w = lawW > 0 ? lawW : PANEL_W - TAB_SIDE * 2;
        // Five toggle rows, each ROW_H + ROW_GAP = 24 pixels high. clickLaw steps down by the same
        // amount, so adding or reordering rows must be done in both places.
        y = drawToggleRow(g, mx, my, x, w, y, "alvidor.gui.beacon.allow_outsiders",
            allowOutsiders ? "gui.yes" : "gui.no", allowOutsiders);
        // The policy row is always drawn in its "on" colours. Its value key is built from the
        // lower-cased enum name, so a new policy needs a matching translation key.
        y = drawToggleRow(g, mx, my, x, w, y, "alvidor.gui.beacon.punish_policy",
            "alvidor.gui.beacon.punish." + punishPolicy.name().toLowerCase(Locale.ROOT), true);
        y = drawToggleRow(g, mx, my, x, w, y, "alvidor.gui.beacon.heal_prisoners",
            healPrisoners ? "gui.yes" : "gui.no", healPrisoners);
        y = drawToggleRow(g, mx, my, x, w, y, "alvidor.gui.beacon.feed_prisoners",
            feedPrisoners ? "gui.yes" : "gui.no", feedPrisoners);
        y = drawToggleRow(g, mx, my, x, w, y, "alvidor.gui.beacon.repair_enabled",
            repairEnabled ? "gui.yes" : "gui.no", repairEnabled);
        y += BLOCK_GAP;

        if (!data.violators.isEmpty()) {
            g.m_280056_(f_96547_, I18n("alvidor.gui.beacon.violators"), x, y, DIM, false);
            y += LABEL_H;
            int vBoxY = y;
            int vRows = Math.min(VIOLATOR_ROWS, data.violators.size());
            // The violator box uses the red BROKEN_T border, unlike the other lists.
            TabStyle.drawBox(g, x, y, w, vRows * LIST_ROW_H, SLOT_BG, BROKEN_T);
            int fy = y;
            scissorRows(g, x + 1, y + 1, w - 2, vRows * LIST_ROW_H - 2, () -> {
                for (int i = 0; i < vRows; i++) {
                    int idx = i + violatorScroll;
                    if (idx >= data.violators.size()) break;
                    BeaconScreenOpenPacket.Violator v = data.violators.get(idx);
                    int rowY = fy + i * LIST_ROW_H;
                    // remaining jail time as min:sec
                    String tail = mmssShort(v.jailTicks() / 20);
                    g.m_280056_(f_96547_, v.name(), x + 4, rowY + 4, TEXT, false);
                    g.m_280056_(f_96547_, "§7" + tail, x + w - 60, rowY + 4, DIM, false);
                    // pardon — inline at the row's right edge
                    boolean pardonHov = TabStyle.in(mx, my, x + w - 20, rowY, 16, 16);
                    g.m_280137_(f_96547_, "✓", x + w - 12, rowY + 4, pardonHov ? TEXT : SLOT_ON_TXT);
                }
            });
            y = vBoxY + vRows * LIST_ROW_H + BLOCK_GAP;
        }
    }

    /**
     * Minutes are not padded and seconds always have two digits. For example, 65 gives "1:05",
     * 3600 gives "60:00" and 9 gives "0:09".
     */
    private static String mmssShort(long sec) {
        return (sec / 60) + ":" + String.format("%02d", sec % 60);
    }

    /** Toggle row spanning the full panel width. */
    private int drawToggleRow(GuiGraphics g, int mx, int my, int y, String labelKey, String valueKey, boolean on) {
        // Convenience overload that spans the full content width. It forwards to the variant that
        // takes x and w.
        return drawToggleRow(g, mx, my, panelX + TAB_SIDE, PANEL_W - TAB_SIDE * 2, y, labelKey, valueKey, on);
    }

    /** One toggle: label on the left, a dotted leader, a value chip on the
     *  right. Returns the next y. */
    private int drawToggleRow(GuiGraphics g, int mx, int my, int x, int w, int y, String labelKey, String valueKey, boolean on) {
        String label = I18n(labelKey);
        String value = I18n(valueKey);
        // The chip is the value's text width plus 14, but never more than half the row. Long
        // translations are therefore limited rather than pushing the label out.
        int chipW = Math.min(w / 2, f_96547_.m_92895_(value) + 14);
        int chipX = x + w - chipW;
        // The label may use whatever lies left of the chip, minus an 8-pixel gap, and is truncated
        // to fit.
        int room = chipX - x - 8;
        g.m_280056_(f_96547_, UiLayout.truncate(label, room, f_96547_::m_92895_), x, y + 5, on?TEXT:DIM, false);
        // dotted rule filling the gap from text end to the chip
        int dotY = y + 9;
        // Dots start 4 pixels after the truncated label and repeat every 3 pixels up to 4 pixels
        // before the chip.
        int dotFrom = x + f_96547_.m_92895_(UiLayout.truncate(label, room, f_96547_::m_92895_)) + 4;
        for (int dx = dotFrom; dx < chipX - 4; dx += 3)
            g.m_280509_(dx, dotY, dx + 1, dotY + 1, 0xFF3D2A14);
        // Hover is keyed by labelKey and measured on the chip only. clickLaw reacts to a click
        // anywhere across the row's width, not only on the chip.
        float hov = UiFx.hover("rule:" + labelKey, TabStyle.in(mx, my, chipX, y, chipW, 20));
        TabStyle.drawBox(g, chipX, y, chipW, 20,
            TabStyle.mixColor(on ? CHIP_ON_BG : BTN_BG, ROW_ON_BG, hov),
            on ? CHIP_ON_BD : TabStyle.mixColor(BTN_BD, SLOT_HOV_BD, hov));
        g.m_280137_(f_96547_, value, chipX + chipW / 2, y + 5, on?CHIP_ON_T:TEXT);
        // Returns the next row's y, 24 pixels lower.
        return y + ROW_H + ROW_GAP;
    }

    // ── Raid: sources left, targets right, force section below, then the
    //    intent row and the dispatch button. Shared by render and click. ──
    private record RaidLayout(int srcX, int srcW, int srcY, int colsH,
                              int tgtX, int tgtW, int searchY, int tgtY, int tgtH,
                              int compSectY, int compY, int compH, int buttonY) {}

    /** Width of the "on map" button next to the target search. */
    private int mapBtnW() { return f_96547_.m_92895_(I18n("alvidor.gui.raid.on_map")) + 10; }

    /**
     * With contentY = panelY + 40: buttonY is panelY + 500, colsTop panelY + 57, free 435, colsH
     * 195, compSectY panelY + 260, compY panelY + 277, compH 189, searchY panelY + 57, tgtY panelY
     * + 77 and tgtH 175.
     */
    private RaidLayout raidLayout(int y) {
        // The raid columns split 44/56, unlike the Settlement tab's 55/45. The source column is
        // the narrower left one.
        UiLayout.Cols c = UiLayout.columns(panelX, PANEL_W, TAB_SIDE, COL_GAP, 44);
        int buttonY = panelY + panelH() - 8 - ROW_H;
        // Source/target columns take 45% of the free height; the force
        // section fills the rest above the intent row.
        int colsTop = y + 13 + 4;
        int free = buttonY - 8 - colsTop;
        // The columns get 45% of the height left above the dispatch button, and at least 26
        // pixels.
        int colsH = Math.max(26, free * 45 / 100);
        int compSectY = colsTop + colsH + 8;
        int compY = compSectY + 13 + 4;
        // Subtracts the intent row (14), its hint line (12) and an 8-pixel gap so the force
        // section stops above them. The result is at least 20 pixels.
        int compH = Math.max(20, buttonY - INTENT_H - 12 - 8 - compY);
        int searchY = colsTop;
        int tgtY = searchY + SEARCH_H + 4;
        return new RaidLayout(c.leftX(), c.leftW(), colsTop, colsH,
            c.rightX(), c.rightW(), searchY, tgtY, colsH - (tgtY - colsTop),
            compSectY, compY, compH, buttonY);
    }

    /**
     * Source and target cards use a 29-pixel pitch (26 + 3). Rendering, click index maths and
     * scroll limits all derive from these two constants.
     */
    private static final int RAID_CARD_H = 26;
    private static final int RAID_CARD_GAP = 3;

    // ── Raid: order intent (capture vs sack) ──
    private boolean captureIntent = false;

    // ── Raid: source column — where troops come from ──
    /** Empty = the beacon garrison; otherwise the name of an owned city. */
    private String selectedSource = "";
    /** Troops taken from the selected city. */
    private int levyTroops = 0;
    /**
     * Counted in pixels. onScroll moves it 12 pixels per wheel notch over a total of (cities + 1)
     * × 29.
     */
    private int sourceScroll = 0;

    /**
     * Height of the sack/capture row. intentY and raidLayout both reserve it above the dispatch
     * button.
     */
    private static final int INTENT_H = 14;

    /**
     * Linear search by name. Callers read a null result as the beacon source, including when the
     * chosen city has dropped out of the packet.
     */
    @Nullable private BeaconScreenOpenPacket.MyCity selectedCity() {
        for (BeaconScreenOpenPacket.MyCity c : data.myCities)
            if (c.name().equals(selectedSource)) return c;
        return null;
    }

    /** Raid targets after the search filter. Blank shows everything;
     *  otherwise a case-insensitive name substring match. */
    private List<BeaconScreenOpenPacket.RaidTarget> filteredRaidTargets() {
        // A blank query returns the packet's own list. Otherwise a new list is built, and
        // clickRaid and onScroll call this same method so indices match the drawn cards.
        if (raidSearch.isBlank()) return data.raidTargets;
        String q = raidSearch.toLowerCase(Locale.ROOT);
        List<BeaconScreenOpenPacket.RaidTarget> out = new ArrayList<>();
        for (BeaconScreenOpenPacket.RaidTarget t : data.raidTargets)
            if (t.name().toLowerCase(Locale.ROOT).contains(q)) out.add(t);
        return out;
    }

    private void drawSect(GuiGraphics g, int x, int y, int w, String label) {
        // A filled strip SECT_H − 1 pixels tall, then a one-pixel rule along its bottom edge.
        g.m_280509_(x, y, x + w, y + SECT_H - 1, BTN_BG);
        g.m_280509_(x, y + SECT_H - 1, x + w, y + SECT_H, BTN_BD);
        g.m_280056_(f_96547_, label, x + 3, y + (SECT_H - 9) / 2, TEXT, false);
    }

    private void drawSect(GuiGraphics g, int x, int y, int w, String label, String right, int rightColor) {
        drawSect(g, x, y, w, label);
        // An empty right-hand text draws only the plain header.
        if (right.isEmpty()) return;
        int tw = f_96547_.m_92895_(right);
        g.m_280056_(f_96547_, right, x + w - tw - 3, y + (SECT_H - 9) / 2, rightColor, false);
    }

    /** Scroll thumb for a fixed-row list; invisible when everything fits. */
    private static void scrollThumb(GuiGraphics g, int x, int y, int w, int rows, int total, int scroll) {
        // Converts a row count into a pixel viewport using LIST_ROW_H.
        scrollThumb(g, x, y, w, rows * LIST_ROW_H, rows, total, scroll);
    }

    /** Scroll thumb for a list whose viewport is `boxH` tall. */
    private static void scrollThumb(GuiGraphics g, int x, int y, int w, int boxH, int rows, int total, int scroll) {
        // No thumb is drawn when every row fits or when there are no rows, which also avoids
        // dividing by zero below.
        if (total <= rows || rows <= 0) return;
        int h = boxH - 2;
        int tx = x + w - 3;
        g.m_280509_(tx, y + 1, tx + 2, y + 1 + h, 0xFF3D2A14);
        // The thumb height is proportional, with a minimum of 4. For example, a 3-row box (h = 46)
        // with 10 items gives a 13-pixel thumb, and scroll 7 places it at offset (46 − 13) × 7 / 7
        // = 33, the bottom.
        int th = Math.max(4, h * rows / total);
        int ty = y + 1 + (h - th) * scroll / Math.max(1, total - rows);
        g.m_280509_(tx, ty, tx + 2, ty + th, 0xFFE7A83C);
    }

    /** Visible rows for the invite-candidate list — as many as fit above
     *  the footer, at least two. Shared by render and click. */
    private int candidateRows(int y) {
        // For example, with 100 pixels between y and the bottom limit, 100 / 16 gives 6 rows. When
        // less than two rows fit, two are still used and the box runs past the limit.
        int bottom = settlementFooterY() - 8 - LABEL_H;
        return Math.max(2, (bottom - y) / LIST_ROW_H);
    }

    /** Vertical hit-test against a captured {y, height} list box. */
    private static boolean inBox(int[] box, double my) {
        // Tests only the y range, half-open at the bottom. A null box (list not drawn) never
        // matches.
        return box != null && my >= box[0] && my < box[0] + box[1];
    }

    /**
     * Draws the sources on the left, targets with search and map button on the right, then the
     * force section and the intent and dispatch rows. clickRaid walks the same RaidLayout.
     */
    private void renderRaid(GuiGraphics g, int mx, int my, int y) {
        RaidLayout L = raidLayout(y);

        // ── Sources ──
        TabStyle.section(g, f_96547_, L.srcX(), y, L.srcW(), I18n("alvidor.gui.raid.source"),
            data.myCities.isEmpty() ? null : String.valueOf(data.myCities.size() + 1));
        renderSources(g, mx, my, L);

        // ── Targets (header, then search box + map button on one row) ──
        TabStyle.section(g, f_96547_, L.tgtX(), y, L.tgtW(), I18n("alvidor.gui.raid.target"), null);
        int mapW = mapBtnW();

        // Map button at the column's right edge, level with the search box.
        TabStyle.button(g, f_96547_, L.tgtX() + L.tgtW() - mapW, L.searchY(), mapW, SEARCH_H, I18n("alvidor.gui.raid.on_map"),
            UiFx.hover("raid:map", TabStyle.in(mx, my, L.tgtX() + L.tgtW() - mapW, L.searchY(), mapW, SEARCH_H)), true);

        renderTargets(g, mx, my, L);

        // ── Force: city levy stepper, or beacon squads + engines ──
        boolean fromCity = !selectedSource.isEmpty();
        TabStyle.section(g, f_96547_, panelX + TAB_SIDE, L.compSectY(), PANEL_W - TAB_SIDE * 2, I18n("alvidor.gui.raid.force"),
            fromCity ? null : (selectedMembers.isEmpty() ? null : String.valueOf(selectedMembers.size())));
        if (fromCity) renderLevyForce(g, mx, my, L);
        else          renderBeaconForce(g, mx, my, L);

        // This call draws the intent row as well as the button.
        renderDispatchButton(g, mx, my, L);
    }

    /** Source cards: the beacon first, then every owned city. */
    private void renderSources(GuiGraphics g, int mx, int my, RaidLayout L) {
        // The source cards are clipped to the column viewport, and every card is drawn even when
        // it is scrolled out of view.
        int x = L.srcX(), w = L.srcW(), top = L.srcY(), h = L.colsH();
        UiScale.scissor(g, x, top, x + w, top + h);
        int cy = top - sourceScroll;
        int beaconTroops = 0;
        // The beacon's troop count is the total member count of all garrison squads. It is passed
        // as troops, max and available, so the beacon bar shows full whenever it has troops.
        for (BeaconScreenOpenPacket.GarrisonSquad gs : data.garrisonSquads) beaconTroops += gs.members().size();
        drawSourceCard(g, mx, my, x, cy, w, "", I18n("alvidor.gui.raid.source_beacon"),
            beaconTroops, beaconTroops, beaconTroops, false, false);
        cy += RAID_CARD_H + RAID_CARD_GAP;
        for (BeaconScreenOpenPacket.MyCity c : data.myCities) {
            // Each city passes its name as both key and label. The key is what selectedSource
            // stores and compares.
            drawSourceCard(g, mx, my, x, cy, w, c.name(), c.name(), c.garrison(),
                c.guardMax(), c.available(), c.cutOff(), c.levyOut());
            cy += RAID_CARD_H + RAID_CARD_GAP;
        }
        g.m_280618_();
    }

    /** One source card: name, troops/max, a status note and a fill bar. */
    private void drawSourceCard(GuiGraphics g, int mx, int my, int x, int y, int w,
                                String key, String label, int troops, int max, int available,
                                boolean cutOff, boolean out) {
        // The beacon card's key is the empty string, so it is selected when selectedSource is
        // empty.
        boolean sel = key.equals(selectedSource);
        // Usable means the city is not levied out and has troops available, or it is the beacon
        // with any troops. This only chooses the label colour.
        boolean usable = (!out && available > 0) || (key.isEmpty() && troops > 0);
        // Cards that are levied out never show hover. clickRaid denies them separately, together
        // with cities that have no troops available.
        float hov = UiFx.hover("raid:src:" + key, TabStyle.in(mx, my, x, y, w, RAID_CARD_H) && !out);
        TabStyle.cardRow(g, x, y, w, RAID_CARD_H, hov, sel);
        int room = w - BLOCK_GAP - 44;
        g.m_280056_(f_96547_, truncate(label, room), x + ROW_GAP, y + ROW_GAP, sel ? CHIP_ON_T : (usable ? TEXT : C_COUNT), false);
        // Shows troops/max, or only troops when max is 0.
        String right = max > 0 ? troops + "/" + max : String.valueOf(troops);
        // Max is floored at 1 before fracTier, so a city with guardMax 0 still gets a colour tier.
        g.m_280056_(f_96547_, right, x + w - ROW_GAP - f_96547_.m_92895_(right), y + ROW_GAP, TabStyle.tierColor(UiLayout.fracTier(troops, Math.max(1, max))), false);
        // The first matching case picks the note: levied out, then the beacon, then no troops
        // available, then the available count. For example, a city with 4 available shows the
        // can-send text formatted with 4.
        String note = out ? I18n("alvidor.gui.raid.src_out")
            : key.isEmpty() ? I18n("alvidor.gui.raid.src_beacon_note")
            : available <= 0 ? I18n("alvidor.gui.raid.src_thin")
            : String.format(I18n("alvidor.gui.raid.src_can"), available);
        g.m_280056_(f_96547_, truncate(note, w - BLOCK_GAP), x + ROW_GAP, y + ROW_GAP + 11,
            !out && (available > 0 || key.isEmpty()) ? C_COUNT : 0xFFE0A800, false);
        // The cut-off marker is right-aligned on the note line and suppressed when the levy is
        // already out.
        if (cutOff && !out) {
            String cut = I18n("alvidor.gui.raid.src_cut");
            g.m_280056_(f_96547_, cut, x + w - ROW_GAP - f_96547_.m_92895_(cut), y + ROW_GAP + 11, 0xFFE0A800, false);
        }
        // The fill bar is troops / max, or empty when max is 0 or less.
        TabStyle.bar(g, x + 1, y + RAID_CARD_H - 3, w - 2, 2, max <= 0 ? 0f : (float) troops / max, TabStyle.tierColor(UiLayout.fracTier(troops, Math.max(1, max))));
    }

    /** Target cards, clipped and scrolled like the source column. */
    private void renderTargets(GuiGraphics g, int mx, int my, RaidLayout L) {
        List<BeaconScreenOpenPacket.RaidTarget> targets = filteredRaidTargets();
        int x = L.tgtX(), w = L.tgtW(), top = L.tgtY(), h = L.tgtH();
        // Two empty states: no targets at all, or the search matched nothing.
        if (targets.isEmpty()) {
            g.m_280056_(f_96547_, I18n(data.raidTargets.isEmpty() ? "alvidor.gui.raid.no_targets"
                : "alvidor.gui.beacon.no_candidates"), x, top + 2, C_COUNT, false);
            return;
        }
        UiScale.scissor(g, x, top, x + w, top + h);
        int cy = top - targetScroll;
        for (BeaconScreenOpenPacket.RaidTarget t : targets) {
            // Only cards that overlap the viewport are drawn, but cy still advances for every
            // target so positions stay correct.
            if (cy + RAID_CARD_H >= top && cy <= top + h) drawTargetCard(g, mx, my, x, cy, w, t);
            cy += RAID_CARD_H + RAID_CARD_GAP;
        }
        g.m_280618_();
    }

    /** Target card: faction crest, name, garrison state and distance. */
    private void drawTargetCard(GuiGraphics g, int mx, int my, int x, int y, int w,
                                BeaconScreenOpenPacket.RaidTarget t) {
        // Selection compares names, so targets sharing a name would highlight together.
        boolean sel = t.name().equals(selectedTarget);
        // Busy targets show no hover. clickRaid also refuses to select them.
        float hov = UiFx.hover("raid:tgt:" + t.name(), TabStyle.in(mx, my, x, y, w, RAID_CARD_H) && !t.busy());
        TabStyle.cardRow(g, x, y, w, RAID_CARD_H, hov, sel);
        int crestW = 9;
        // Unknown faction ids are drawn as NONE through factionOfTarget.
        FactionCrest.draw(g, factionOfTarget(t), x + 4, y + 3,
            crestW, FactionCrest.heightFor(crestW));
        int tx = x + 4 + crestW + 5;
        // Non-player targets with a positive relation get a warning mark:
        // raiding them needs a war confirmation.
        int room = w - (tx - x) - 46;
        // The warning mark uses the same test as dispatch(): a non-player target with a positive
        // relation triggers the war confirmation.
        String name = (!t.player() && t.relation() > 0 ? "§6⚠ §r" : "") + t.name();
        g.m_280056_(f_96547_, truncate(name, room), tx, y + ROW_GAP, sel ? CHIP_ON_T : TEXT, false);
        // The first matching case picks the right text: busy, then player base, then
        // garrison/guardMax.
        String right = t.busy() ? I18n("alvidor.gui.raid.busy")
            : t.player() ? I18n("alvidor.gui.raid.player_base") : t.garrison() + "/" + t.guardMax();
        g.m_280056_(f_96547_, right, x + w - ROW_GAP - f_96547_.m_92895_(right), y + ROW_GAP,
            t.busy() ? ROW_BUSY_T : (t.player() ? DIM : TabStyle.tierColor(UiLayout.fracTier(t.garrison(), Math.max(1, t.guardMax())))), false);
        g.m_280056_(f_96547_, distanceLabel(t), tx, y + ROW_GAP + 11, C_COUNT, false);
    }

    /** Faction of a target; unknown ids map to NONE. */
    private static FactionId factionOfTarget(BeaconScreenOpenPacket.RaidTarget t) {
        try {
            // Looks up the enum constant by the exact id text. Text that matches no constant
            // throws IllegalArgumentException, which falls back below.
            return FactionId.valueOf(t.factionId());
        } catch (IllegalArgumentException ex) {
            return FactionId.NONE;
        }
    }

    /** Horizontal distance from the selected city (or the player), rounded down to 100 blocks. */
    private String distanceLabel(BeaconScreenOpenPacket.RaidTarget t) {
        // Measures from the selected city's centre coordinates, or from the player's position when
        // the beacon is the source.
        BeaconScreenOpenPacket.MyCity city = selectedCity();
        int sx, sz;
        if (city != null) { sx = city.cx(); sz = city.cz(); }
        else {
            LocalPlayer p = Minecraft.m_91087_().f_91074_;
            // With no local player the label is empty rather than a distance.
            if (p == null) return "";
            sx = p.m_146903_(); sz = p.m_146907_();
        }
        // The squares are computed in double so large coordinates do not overflow int. For
        // example, an offset of (300, 400) gives 500.
        int d = (int) Math.sqrt((double) (t.cx() - sx) * (t.cx() - sx) + (double) (t.cz() - sz) * (t.cz() - sz));
        // Rounds down to a multiple of 100. For example, 549 shows as "500" and anything under 100
        // shows as "0".
        return (d / 100 * 100) + I18n("alvidor.gui.city.blocks");
    }

    /** City force: a −/+/all stepper for the levy, then the reason notes. */
    private void renderLevyForce(GuiGraphics g, int mx, int my, RaidLayout L) {
        BeaconScreenOpenPacket.MyCity city = selectedCity();
        // If the selected city has vanished from the packet, nothing is drawn.
        if (city == null) return;
        int x = panelX + TAB_SIDE, w = PANEL_W - TAB_SIDE * 2, y = L.compY();
        g.m_280056_(f_96547_, I18n("alvidor.gui.city.take"), x, y + (ROW_H - 9) / 2, DIM, false);
        // The stepper cluster sits at the right edge.
        int allW = 56, step = 18, numW = 38;
        // Laid out right to left. With w = 608: allX = x + 552, plusX = x + 526, numX = x + 488
        // and minusX = x + 470. clickRaid repeats these numbers.
        int allX = x + w - allW, plusX = allX - BLOCK_GAP - step;
        int numX = plusX - numW, minusX = numX - step;
        // The enabled flags only change how the buttons look. Every press goes to adjustLevy,
        // which applies Levy.clamp and plays the deny sound when nothing changes.
        TabStyle.button(g, f_96547_, minusX, y, step, ROW_H, "−", UiFx.hover("raid:levy:-", TabStyle.in(mx, my, minusX, y, step, ROW_H)), levyTroops>1);
        TabStyle.drawBox(g, numX, y, numW, ROW_H, SLOT_BG, SLOT_BD);
        g.m_280137_(f_96547_, String.valueOf(levyTroops), numX + numW / 2, y + (ROW_H - 9) / 2 + 1, CHIP_ON_T);
        TabStyle.button(g, f_96547_, plusX, y, step, ROW_H, "+", UiFx.hover("raid:levy:+", TabStyle.in(mx, my, plusX, y, step, ROW_H)), levyTroops<city.available());
        TabStyle.button(g, f_96547_, allX, y, allW, ROW_H, I18n("alvidor.gui.city.all"), UiFx.hover("raid:levy:all", TabStyle.in(mx, my, allX, y, allW, ROW_H)), city.available()>0);
        // Wrapped reason note under the stepper.
        int ny = y + 20 + 4;
        // The first matching case picks the note: levied out, then cut off, otherwise the
        // garrison-floor note.
        String note = city.levyOut() ? "alvidor.gui.city.note.out"
            : city.cutOff() ? "alvidor.gui.city.note.cut" : "alvidor.gui.city.note.floor";
        // The note wraps to the force width at 10 pixels per line. The engines line is placed
        // below the last wrapped line.
        for (String line : UiLayout.wrapWords(I18n(note), w, f_96547_::m_92895_)) {
            g.m_280056_(f_96547_, line, x, ny, C_COUNT, false);
            ny += 10;
        }
        g.m_280056_(f_96547_, I18n("alvidor.gui.raid.no_engines_from_city"), x, ny + 2, C_COUNT, false);
    }

    /** Beacon force: scrollable squad cards, then four engine steppers
     *  in two columns. Click geometry in clickRaid mirrors this. */
    private void renderBeaconForce(GuiGraphics g, int mx, int my, RaidLayout L) {
        int x = panelX + TAB_SIDE, w = PANEL_W - TAB_SIDE * 2;
        // The engine grid is two rows on a 19-pixel pitch (38 pixels). The squad list gets the
        // rest of the force height, at least 26.
        int enginesH = 38;
        int squadsH = Math.max(26, L.compH() - enginesH - 4);
        int sy = L.compY();
        if (data.garrisonSquads.isEmpty()) {
            g.m_280056_(f_96547_, I18n("alvidor.gui.raid.no_garrison"), x, sy + 2, C_COUNT, false);
        } else {
            // Squad cards are clipped to their area and shifted up by squadScroll pixels.
            UiScale.scissor(g, x, sy, x + w, sy + squadsH);
            renderSquadCards(g, mx, my, x, sy - squadScroll, w);
            g.m_280618_();
        }
        // Engine steppers: heavy, medium, light, turret in a 2x2 grid.
        int ey = sy + squadsH + 4;
        // New icon stacks are built on every frame, in the order heavy, medium, light, turret.
        ItemStack[] items = {new ItemStack(KenshiItems.CATAPULT_HEAVY.get()), new ItemStack(KenshiItems.CATAPULT_MEDIUM.get()),
            new ItemStack(KenshiItems.CATAPULT.get()), new ItemStack(KenshiItems.BALLISTA_TURRET.get())};
        // The index order must match adjustMachine's switch (0 heavy, 1 medium, 2 light, otherwise
        // turrets) and the have array in clickRaid.
        int[] have = {data.heavy, data.medium, data.light, data.turrets};
        int[] chosen = {heavy, medium, light, turrets};
        int colW = (w - 4) / 2;
        for (int i = 0; i < 4; i++) {
            // i % 2 picks the column and i / 2 the row. Heavy is top-left, medium top-right, light
            // bottom-left and turret bottom-right.
            int cx = x + (i % 2) * (colW + 4), cy = ey + (i / 2) * 19;
            drawEngineRow(g, mx, my, cx, cy, colW, i, items[i], have[i], chosen[i]);
        }
        g.m_280262_();
    }

    private void drawEngineRow(GuiGraphics g, int mx, int my, int x, int y, int w, int idx, ItemStack icon, int have, int chosen) {
        // The row is highlighted whenever at least one engine of this type is chosen.
        TabStyle.drawBox(g, x, y, w, 17, chosen>0 ? BTN_HOV : BTN_BG, chosen>0 ? CHIP_ON_BD : BTN_BD);
        g.m_280480_(icon, x + 1, y);
        int stepW = 13, boxW = 20;
        // Laid out right to left inside the row: a 2-pixel margin, plus (13), value (20), minus
        // (13). clickRaid uses the same offsets.
        int plusX = x + w - 2 - stepW, valX = plusX - boxW, minusX = valX - stepW;
        String label = icon.m_41786_().getString() + " §7(" + have + ")";
        g.m_280056_(f_96547_, truncate(label, minusX - (x + 20)), x + 20, y + 5, chosen>0 ? CHIP_ON_T : TEXT, false);
        // Minus is drawn enabled while chosen > 0 and plus while chosen < have. adjustMachine
        // clamps to [0, have] whether or not the button is enabled.
        TabStyle.button(g, f_96547_, minusX, y + 1, stepW, 15, "−", UiFx.hover("raid:eng:-"+idx, TabStyle.in(mx, my, minusX, y, stepW, 17)), chosen>0);
        g.m_280137_(f_96547_, String.valueOf(chosen), valX + boxW / 2, y + 5, chosen>0 ? CHIP_ON_T : C_COUNT);
        TabStyle.button(g, f_96547_, plusX, y + 1, stepW, 15, "+", UiFx.hover("raid:eng:+"+idx, TabStyle.in(mx, my, plusX, y, stepW, 17)), chosen<have);
    }

    /** Sack / capture choice plus a one-line hint, above the dispatch button. */
    private void renderIntentRow(GuiGraphics g, int mx, int my, RaidLayout L) {
        int y = intentY(L);
        // The row splits into two halves with a 4-pixel gap. The right half absorbs any odd pixel.
        int x = panelX + TAB_SIDE, w = PANEL_W - TAB_SIDE * 2, half = (w - 4) / 2;
        // Sack is the active tab whenever captureIntent is false, which is the default.
        TabStyle.tab(g, f_96547_, x, y, half, INTENT_H, I18n("alvidor.gui.raid.intent_sack"),
            !captureIntent, UiFx.hover("raid:sack", TabStyle.in(mx, my, x, y, half, INTENT_H)));
        TabStyle.tab(g, f_96547_, x + half + 4, y, w - half - 4, INTENT_H,
            I18n("alvidor.gui.raid.intent_capture"), captureIntent,
            UiFx.hover("raid:capture", TabStyle.in(mx, my, x + half + 4, y, w - half - 4, INTENT_H)));
        String hint = I18n(captureIntent ? "alvidor.gui.raid.intent_capture_hint"
            : "alvidor.gui.raid.intent_sack_hint");
        g.m_280056_(f_96547_, truncate(hint, w), x, y + INTENT_H + 2, C_COUNT, false);
    }

    /**
     * The intent row sits 26 pixels above the button: 14 for the row and 12 for the hint line. For
     * example, a button at panelY + 500 gives panelY + 474.
     */
    private int intentY(RaidLayout L) { return L.buttonY() - INTENT_H - 12; }

    /** Dispatch button at the panel foot; its label names what is missing. */
    private void renderDispatchButton(GuiGraphics g, int mx, int my, RaidLayout L) {
        renderIntentRow(g, mx, my, L);
        int x = panelX + TAB_SIDE, w = PANEL_W - TAB_SIDE * 2, y = L.buttonY();
        g.m_280509_(x, y - 4, x + w, y - 4 + 1, 0xFF3D2A14);
        BeaconScreenOpenPacket.MyCity city = selectedCity();
        boolean can = canDispatch();
        String label;
        // The first matching case picks the label. For example, a city that is levied out shows
        // the "out" text even with a target and a levy chosen.
        if (selectedTarget.isEmpty()) label = I18n("alvidor.gui.raid.pick_target_first");
        else if (city != null && city.levyOut()) label = I18n("alvidor.gui.city.send.out");
        else if (city != null && city.available() <= 0) label = I18n("alvidor.gui.city.send.no_troops");
        else if (city == null && selectedMembers.isEmpty()) label = I18n("alvidor.gui.raid.pick_troops_first");
        else label = String.format(I18n("alvidor.gui.raid.dispatch_n"),
            city != null ? levyTroops : selectedMembers.size(), selectedTarget);
        TabStyle.button(g, f_96547_, x, y, w, ROW_H, truncate(label, w - BLOCK_GAP),
            UiFx.hover("raid:send", can && TabStyle.in(mx, my, x, y, w, ROW_H)), can);
    }

    private boolean canDispatch() {
        if (selectedTarget.isEmpty()) return false;
        BeaconScreenOpenPacket.MyCity city = selectedCity();
        // A city needs a levy that is not out and a troop count from 1 up to what is available.
        if (city != null) return !city.levyOut() && levyTroops > 0
            && levyTroops <= city.available();
        // A beacon raid needs at least one selected member. Chosen engines alone are not enough.
        return !selectedMembers.isEmpty();
    }

    /**
     * Not called anywhere in this class. The Raid tab's button is drawn by renderDispatchButton.
     */
    private void drawRaidDispatchButton(GuiGraphics g, int mx, int my, int x, int y, int w, String label, boolean enabled) {
        boolean hov = enabled && TabStyle.in(mx, my, x, y, w, 20);
        int bg = !enabled ? BTN_BG : hov ? BTN_HOV : BTN_BG;
        int bd = !enabled ? BTN_BD : BTN_BD;
        TabStyle.drawBox(g, x, y, w, 20, bg, bd);
        String sl = truncate(label, w - BLOCK_GAP);
        g.m_280137_(f_96547_, sl, x+w/2, y+6, enabled ? TEXT : DIM);
    }

    /** Vertical list of per-squad cards with selection counts and a ▸ expander. */
    private void renderSquadCards(GuiGraphics g, int mx, int my, int listX, int listY, int listW) {
        for (int idx = 0; idx < data.garrisonSquads.size(); idx++) {
            BeaconScreenOpenPacket.GarrisonSquad gs = data.garrisonSquads.get(idx);
            // Squad cards are 18 pixels tall on a 20-pixel pitch. clickRaid and onScroll divide by
            // the same 20.
            int rowY = listY + idx * 20;
            int selCount = 0;
            for (BeaconScreenOpenPacket.Member m : gs.members()) {
                if (selectedMembers.contains(m.id())) selCount++;
            }
            // An empty squad counts as fully selected, since 0 equals 0. toggleSquad uses the same
            // test.
            boolean allSel = selCount == gs.members().size();
            boolean anySel = selCount > 0;
            float hov = UiFx.hover("raid:squad:" + gs.squadId(), TabStyle.in(mx, my, listX, rowY, listW, 18));
            TabStyle.cardRow(g, listX, rowY, listW, 18, hov, allSel);
            String name = truncate(gs.name(), listW - 60);
            g.m_280056_(f_96547_, name, listX + 4, rowY + 5, allSel ? CHIP_ON_T : C_NAME, false);
            String cnt = selCount + "/" + gs.members().size();
            g.m_280056_(f_96547_, cnt, listX + listW - 40, rowY + 5, anySel ? CHIP_ON_T : C_COUNT, false);
            // The expander is the last 16 pixels of the card. toggleSquad opens the modal for
            // clicks at x + w − 16 or beyond.
            boolean expandHov = TabStyle.in(mx, my, listX + listW - 16, rowY, 16, 18);
            g.m_280137_(f_96547_, "▸", listX + listW -  8, rowY + 5, expandHov ? CHIP_ON_T : DIM);
        }
    }

    // ── Expanded modal ──

    @Nullable private BeaconScreenOpenPacket.GarrisonSquad findGarrisonSquad(UUID id) {
        // Returns null when the squad is no longer in the packet. The modal's render and click
        // code then close the modal.
        for (BeaconScreenOpenPacket.GarrisonSquad gs : data.garrisonSquads) {
            if (gs.squadId().equals(id)) return gs;
        }
        return null;
    }

    private void renderExpandedSquadModal(GuiGraphics g, int mx, int my) {
        BeaconScreenOpenPacket.GarrisonSquad gs = findGarrisonSquad(expandedSquad);
        if (gs == null) { expandedSquad = null; return; }
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x88000000);
        // Up to 6 columns. For example, 8 members give 6 columns and 2 rows, gridW 224, modalW 240
        // and modalH 108. An empty squad gets a minimal 180 × 70 box with no cells.
        int cols = Math.min(6, Math.max(1, gs.members().size()));
        int rows = Math.max(1, (gs.members().size() + cols - 1) / cols);
        int gridW = cols * 38 - 4;
        int modalW = Math.max(180, gridW + 16);
        int headerH = 20;
        int modalH = headerH + rows * 38 - 4 + 16;
        // The modal is centred on the whole screen, not on the panel.
        int dx = (f_96543_ - modalW) / 2, dy = (f_96544_ - modalH) / 2;
        TabStyle.drawBox(g, dx, dy, modalW, modalH, C_CARD_BG, BTN_BD);
        g.m_280509_(dx + 1, dy + 1, dx + modalW - 1, dy + headerH, C_HEADER_STRIP);
        g.m_280056_(f_96547_, truncate(gs.name(), modalW - 40), dx + 8, dy + 6, C_NAME, false);
        boolean closeHov = TabStyle.in(mx, my, dx + modalW - 18, dy + 2, 16, 16);
        // The close glyph's 16 × 16 hit box is the same rectangle clickExpandedSquad tests.
        g.m_280137_(f_96547_, "✕", dx + modalW - 10, dy + 6, closeHov ? BROKEN_T : DIM);
        int gx = dx + 8, gy = dy + headerH + 8;
        for (int j = 0; j < gs.members().size(); j++) {
            BeaconScreenOpenPacket.Member m = gs.members().get(j);
            // Cells are 34 pixels on a 38-pixel pitch, filled row by row. clickExpandedSquad
            // repeats this indexing.
            int sx = gx + (j % cols) * 38, sy = gy + (j / cols) * 38;
            boolean on = selectedMembers.contains(m.id());
            boolean shov = TabStyle.in(mx, my, sx, sy, 34, 34);
            TabStyle.drawBox(g, sx, sy, 34, 34, on ? SLOT_ON_BG : (shov ? SLOT_HOV_BG : SLOT_BG),
                on ? SLOT_ON_BD : (shov ? SLOT_HOV_BD : SLOT_BD));
            if (!m.weapon().m_41619_()) g.m_280480_(m.weapon(), sx + 9, sy + 3);
            // Names are truncated to 32 pixels to fit inside the 34-pixel cell, then centred.
            String label = truncate(m.name(), 32);
            g.m_280056_(f_96547_, label, sx + (34 - f_96547_.m_92895_(label)) / 2, sy + 34 - 9,
                on ? SLOT_ON_TXT : (shov ? SLOT_HOV_BD : SLOT_TEXT), false);
        }
    }

    // ── Confirm dialog ──

    private String[] confirmLines() {
        // Called only while confirmKind is set. Both renderContent and onClick check that before
        // reaching here.
        return switch (confirmKind) {
            case WAR -> {
                BeaconScreenOpenPacket.RaidTarget t = selectedTargetRecord();
                yield new String[]{
                    I18n("alvidor.gui.raid.war_confirm_title"),
                    String.format(I18n("alvidor.gui.raid.war_confirm_line1"), t != null ? t.name() : ""),
                    I18n("alvidor.gui.raid.war_confirm_line2"),
                    I18n("alvidor.gui.raid.war_confirm_line3")};
            }
            case FACTION_ACCEPT -> new String[]{
                I18n("alvidor.gui.faction.accept_title"),
                String.format(I18n("alvidor.gui.faction.accept_line1"), confirmName),
                I18n("alvidor.gui.faction.accept_line2")};
            case FACTION_LEAVE -> new String[]{
                I18n("alvidor.gui.faction.leave_title"),
                I18n("alvidor.gui.faction.leave_line1"),
                I18n("alvidor.gui.faction.leave_line2")};
            case FACTION_TRANSFER -> new String[]{
                I18n("alvidor.gui.faction.transfer_title"),
                String.format(I18n("alvidor.gui.faction.transfer_line1"), confirmName)};
        };
    }

    private void renderConfirmDialog(GuiGraphics g, int mx, int my) {
        String[] lines = confirmLines();
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x88000000);
        // Height grows 11 pixels per line after the first. For example, 4 lines give 20 + 33 + 44
        // = 97 and 2 lines give 75.
        int dw = 300, dh = 20 + Math.max(0, lines.length - 1) * 11 + 44;
        int dx = (f_96543_ - dw) / 2, dy = (f_96544_ - dh) / 2;
        TabStyle.drawBox(g, dx, dy, dw, dh, C_MODAL_BG, C_MODAL_BD);
        g.m_280137_(f_96547_, lines[0], dx + dw/2, dy + 8, C_MODAL_T1);
        for (int i = 1; i < lines.length; i++) {
            g.m_280137_(f_96547_, lines[i], dx + dw/2, dy + 8 + i * 11, C_MODAL_T2);
        }
        int btnW = 100, btnH = 24, btnY = dy + dh - btnH - 10;
        // Yes sits left of centre and No right of centre, each 100 pixels wide with 8 pixels from
        // the middle.
        int yesX = dx + dw/2 - btnW - 8, noX = dx + dw/2 + 8;
        boolean yH = TabStyle.in(mx, my, yesX, btnY, btnW, btnH);
        boolean nH = TabStyle.in(mx, my, noX,  btnY, btnW, btnH);
        TabStyle.drawBox(g, yesX, btnY, btnW, btnH, yH?0xFF4A1A1A:0xFF2A0F0F, yH?0xFFCC5555:0xFF662222);
        TabStyle.drawBox(g, noX,  btnY, btnW, btnH, nH?0xFF1A4A1A:0xFF0F2A0F, nH?0xFF55CC55:0xFF226622);
        g.m_280137_(f_96547_, I18n("alvidor.gui.yes"), yesX + btnW/2, btnY + 8, yH ? 0xFFEE8888 : 0xFFAA4444);
        g.m_280137_(f_96547_, I18n("alvidor.gui.no"), noX + btnW/2, btnY + 8, nH ? 0xFF88EE88 : 0xFF44AA44);
    }

    /**
     * Recomputes the dialog geometry exactly as renderConfirmDialog does, so both must change
     * together.
     */
    private boolean clickConfirmDialog(int mx, int my) {
        String[] lines = confirmLines();
        int dw = 300, dh = 20 + Math.max(0, lines.length - 1) * 11 + 44;
        int dx = (f_96543_ - dw) / 2, dy = (f_96544_ - dh) / 2;
        int btnW = 100, btnH = 24, btnY = dy + dh - btnH - 10;
        int yesX = dx + dw/2 - btnW - 8, noX = dx + dw/2 + 8;
        if (TabStyle.in(mx, my, yesX, btnY, btnW, btnH)) { confirmYes(); return true; }
        if (TabStyle.in(mx, my, noX,  btnY, btnW, btnH)) { confirmKind = null; return true; }
        // Clicks outside the two buttons are consumed and the dialog stays open.
        return true;
    }

    private void confirmYes() {
        switch (confirmKind) {
            // The war confirmation runs the real dispatch, which sends the raid packet and calls
            // m_7379_.
            case WAR -> reallyDispatch();
            case FACTION_ACCEPT -> KenshiPackets.CHANNEL.sendToServer(new FactionInviteRespondPacket(confirmId, true));
            case FACTION_LEAVE -> KenshiPackets.CHANNEL.sendToServer(new FactionLeavePacket());
            case FACTION_TRANSFER -> KenshiPackets.CHANNEL.sendToServer(new FactionTransferLeadershipPacket(confirmId));
        }
        // Cleared after the action so the dialog disappears.
        confirmKind = null;
    }

    @Nullable private BeaconScreenOpenPacket.RaidTarget selectedTargetRecord() {
        // Searches the unfiltered target list, so the current search text does not affect which
        // target is found.
        for (BeaconScreenOpenPacket.RaidTarget t : data.raidTargets) if (t.name().equals(selectedTarget)) return t;
        return null;
    }

    private String truncate(String s, int maxW) {
        // Text wider than maxW is cut to maxW − 4 pixels and ".." is appended. For example, maxW
        // 50 keeps about 46 pixels of text plus the dots.
        return f_96547_.m_92895_(s) > maxW ? f_96547_.m_92834_(s, Math.max(0, maxW - 4)) + ".." : s;
    }

    private void renderStorage(GuiGraphics g, int mx, int my, int y) {
        // While a filter is open, the editor replaces the chest list entirely.
        if (filterChestPos != null) { renderChestFilter(g, mx, my, y); return; }
        int x = panelX + TAB_SIDE, w = PANEL_W - TAB_SIDE * 2;
        // Ten rows of 18 pixels give a 180-pixel box. clickStorage tests the same height.
        int boxY = y, boxH = CHEST_ROWS_VISIBLE * 18;
        TabStyle.drawBox(g, x, y, w, boxH, SLOT_BG, SLOT_BD);
        if (data.chests.isEmpty()) {
            g.m_280056_(f_96547_, I18n("alvidor.gui.beacon.no_chests"), x + 4, y + 4, DIM, false);
            return;
        }
        int fy = y;
        scissorRows(g, x + 1, y + 1, w - 2, boxH - 2, () -> {
            for (int i = 0; i < CHEST_ROWS_VISIBLE; i++) {
                // chestScroll is a row index into data.chests.
                int idx = i + chestScroll;
                if (idx >= data.chests.size()) break;
                BeaconScreenOpenPacket.ChestEntry c = data.chests.get(idx);
                int rowY = fy + i * 18;
                // Hover excludes the 18-pixel gear strip at the right, matching clickStorage's
                // split between opening the chest and opening the filter.
                boolean hov = TabStyle.in(mx, my, x, rowY, w - 18, 18);
                if (hov) g.m_280509_(x + 1, rowY, x + w - 19, rowY + 18, SLOT_HOV_BG);
                // The number is the chest's position in the packet list plus one, so it can change
                // when the list changes.
                g.m_280056_(f_96547_, I18n("alvidor.gui.beacon.chest_entry") + " " + (idx + 1) + "  (" + c.label() + ")", x + 4, rowY + 5, TEXT, false);
                g.m_280056_(f_96547_, statusLabel(c.status()), x + w - 90, rowY + 5, statusColor(c.status()), false);

                // Reflects the chest as sent by the server, not the unsaved filter state on this
                // screen.
                boolean filterOn = !c.deniedCategories().isEmpty() || !c.deniedItemIds().isEmpty();
                // Gear icon ⚙ — red while the chest is disabled, gold while
                // any rule is set, otherwise dim (bright on hover).
                boolean gearHov = TabStyle.in(mx, my, x + w - FILTER_ICON_W - 2, rowY, FILTER_ICON_W, 18);
                int gearColor = c.disabled() ? BROKEN_T : (filterOn ? CHIP_ON_T : (gearHov ? TEXT : DIM));
                g.m_280137_(f_96547_, "⚙", x + w - FILTER_ICON_W / 2 - 2, rowY + 5, gearColor);
            }
        });

    }

    /** Per-chest filter editor: usable toggle, category and item toggles, save. */
    private void renderChestFilter(GuiGraphics g, int mx, int my, int y) {
        int x = panelX + TAB_SIDE, w = PANEL_W - TAB_SIDE * 2;
        // If the chest is no longer in the packet, the filter closes and the name box is hidden.
        BeaconScreenOpenPacket.ChestEntry entry = currentFilterEntry();
        if (entry == null) { filterChestPos = null; updateFieldVisibility(); return; }

        // The back button's 50 × 20 box matches the one clickChestFilter tests first.
        boolean backHov = TabStyle.in(mx, my, x, y, 50, 20);
        TabStyle.drawBox(g, x, y, 50, 20, backHov ? BTN_HOV : BTN_BG, BTN_BD);
        g.m_280137_(f_96547_, "← " + I18n("gui.back"), x + 25, y + 6, TEXT);
        g.m_280056_(f_96547_, entry.label(), x + 56, y + 6, DIM, false);
        // The back row takes 30 pixels and the name box row another 30. clickChestFilter skips the
        // same 60 pixels before the usable toggle.
        y += 30;
        // Room for the chest name box.
        y += 30;

        // Usable toggle — when off, the chest is out of service.
        boolean usableHov = TabStyle.in(mx, my, x, y, w, 20);
        // The toggle shows the "on" colours while the chest is usable, that is while
        // filterDisabled is false.
        TabStyle.drawBox(g, x, y, w, 20, filterDisabled ? BTN_BG : CHIP_ON_BG,
            filterDisabled ? (usableHov ? SLOT_HOV_BD : BTN_BD) : CHIP_ON_BD);
        g.m_280137_(f_96547_, I18n("alvidor.gui.beacon.filter_usable") + ": " + I18n(filterDisabled ? "gui.no" : "gui.yes"),
            x + w / 2, y + 6, filterDisabled ? DIM : CHIP_ON_T);
        y += 30;

        // Category toggles, 2 columns.
        g.m_280056_(f_96547_, I18n("alvidor.gui.beacon.filter_categories"), x, y, DIM, false);
        y += LABEL_H;
        KenshiItemCategory[] cats = KenshiItemCategory.values();
        int colW = (w - 4) / 2;
        // Categories go two per row on a 24-pixel pitch. clickChestFilter repeats this indexing.
        for (int i = 0; i < cats.length; i++) {
            int col = i % 2, row = i / 2;
            int cx = x + col * (colW + 4), cy = y + row * 24;
            boolean denied = filterDeniedCats.contains(cats[i]);
            boolean hov = TabStyle.in(mx, my, cx, cy, colW, 20);
            TabStyle.drawBox(g, cx, cy, colW, 20, denied ? BTN_BG : CHIP_ON_BG, denied ? (hov ? SLOT_HOV_BD : BTN_BD) : CHIP_ON_BD);
            g.m_280137_(f_96547_, I18n(cats[i].labelKey()), cx + colW / 2, cy + 6, denied ? DIM : CHIP_ON_T);
        }
        // Advances by the number of category rows, rounded up. For example, 7 categories give 4
        // rows, so 96 + 6 pixels.
        y += ((cats.length + 1) / 2) * 24 + 6;

        // Item toggles — the item types currently in the chest.
        g.m_280056_(f_96547_, I18n("alvidor.gui.beacon.filter_items"), x, y, DIM, false);
        y += LABEL_H;
        // The item list box is 5 rows of 20 pixels, 100 pixels in all.
        int listBoxY = y, listH = FILTER_ITEM_ROWS_VISIBLE * FILTER_ITEM_ROW_H;
        TabStyle.drawBox(g, x, y, w, listH, SLOT_BG, SLOT_BD);

        if (entry.presentTypes().isEmpty()) {
            g.m_280056_(f_96547_, "—", x + 4, y + 4, DIM, false);
        } else {
            int fy = y;
            scissorRows(g, x + 1, y + 1, w - 2, listH - 2, () -> {
                for (int i = 0; i < FILTER_ITEM_ROWS_VISIBLE; i++) {
                    int idx = i + filterItemScroll;
                    if (idx >= entry.presentTypes().size()) break;
                    ItemStack stack = entry.presentTypes().get(idx);
                    // The item id string is built the same way in clickChestFilter, so the denied
                    // test and the toggle refer to the same entry.
                    String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
                    boolean denied = filterDeniedItems.contains(id);
                    int rowY = fy + i * FILTER_ITEM_ROW_H;
                    boolean hov = TabStyle.in(mx, my, x, rowY, w, FILTER_ITEM_ROW_H);
                    if (hov) g.m_280509_(x + 1, rowY, x + w - 1, rowY + FILTER_ITEM_ROW_H, SLOT_HOV_BG);
                    g.m_280480_(stack, x + 3, rowY + 2);
                    g.m_280056_(f_96547_, stack.m_41786_().getString(), x + 22, rowY + 6, denied ? BROKEN_T : TEXT, false);
                    g.m_280056_(f_96547_, I18n(denied ? "alvidor.gui.beacon.filter_denied" : "alvidor.gui.beacon.filter_allowed"),
                        x + w - 60, rowY + 6, denied ? BROKEN_T : CHIP_ON_T, false);
                }
            });
        }
        // The save button sits 10 pixels below the list. clickChestFilter adds the same listH +
        // 10.
        y = listBoxY + listH + 10;

        drawButton(g, mx, my, x, y, w, "alvidor.gui.beacon.save");
    }

    @Nullable private BeaconScreenOpenPacket.ChestEntry currentFilterEntry() {
        for (BeaconScreenOpenPacket.ChestEntry c : data.chests) {
            // With filterChestPos null, no equals test matches, so null is returned.
            if (c.pos().equals(filterChestPos)) return c;
        }
        return null;
    }

    /** Status text from the encoded "STATE:TIER" token; empty means open. */
    private String statusLabel(String status) {
        // An empty status means the chest is open. Otherwise the status holds a state, optionally
        // followed by a colon and a lock tier.
        if (status.isEmpty()) return I18n("alvidor.gui.beacon.chest_open");
        // Splits at the first colon into at most two parts. For example, "BROKEN:T" gives the
        // broken text followed by T's tier label in parentheses.
        String[] parts = status.split(":", 2);
        String tierLabel = "";
        if (parts.length > 1) {
            // A tier name that matches no LockTier constant leaves the parentheses empty instead
            // of failing.
            try { tierLabel = I18n(LockTier.valueOf(parts[1]).labelKey()); }
            catch (IllegalArgumentException ignored) {}
        }
        // Any state other than exactly "BROKEN" is shown with the locked text.
        return I18n(parts[0].equals("BROKEN") ? "alvidor.gui.beacon.chest_broken" : "alvidor.gui.beacon.chest_locked")
            + " (" + tierLabel + ")";
    }

    private int statusColor(String status) {
        if (status.isEmpty()) return DIM;
        // Compares the prefix, while statusLabel compares the whole state text.
        return status.startsWith("BROKEN") ? BROKEN_T : LOCK_T;
    }

    // ── Naryady: work-order canvas ──

    private final WorkGraphCanvas canvas = new WorkGraphCanvas();

    /** Search box for the canvas picker + whether the picker was open last
     *  frame, so focus is only claimed when the picker opens. */
    private EditBox itemSearchBox;

    /**
     * Remembers whether the picker was shown last frame. renderContent uses it to clear and focus
     * the search only on the frame the picker opens.
     */
    private boolean itemPickerWasOpen;

    private void renderNaryady(GuiGraphics g, int mx, int my, int y) {
        // Re-request the work status once a second while the tab is shown.
        long now = (f_96541_ != null && f_96541_.f_91073_ != null) ? f_96541_.f_91073_.m_46467_() : 0L;
        // Polls every 20 game ticks. Because statusPollAt starts at −1000, the first frame of the
        // tab always sends a request.
        if (now - statusPollAt >= 20) { statusPollAt = now; KenshiPackets.CHANNEL.sendToServer(new WorkStatusRequestPacket()); }
        // Help button opens the canvas help overlay.
        int x = panelX + TAB_SIDE, w = PANEL_W - TAB_SIDE * 2;
        String label = I18n("alvidor.gui.workorders.help.button");
        // Buttons are sized to their text plus 14 pixels. clickNaryady recomputes the help width
        // the same way.
        int bw = f_96547_.m_92895_(label) + 14;
        float hov = UiFx.hover("beacon:help", TabStyle.in(mx, my, x, y - 1, bw, 12));
        TabStyle.button(g, f_96547_, x, y - 1, bw, 12, label, hov, true);
        // Storage button — folds the chest list out over the canvas.
        String st = I18n("alvidor.gui.beacon.tab_storage") + " · " + data.chests.size();
        int sw = f_96547_.m_92895_(st) + 14;
        // The storage button's x and width are stored for clickNaryady, which has no other source
        // for them. They stay 0 until this tab has rendered.
        storeBtnX = x + bw + 4;
        float shov = UiFx.hover("beacon:store", TabStyle.in(mx, my, storeBtnX, y - 1, sw, 12));
        TabStyle.button(g, f_96547_, storeBtnX, y - 1, sw, 12, st, shov, true);
        storeBtnW = sw;
        // The canvas starts 11 pixels below the header buttons, which matches naryadyCanvasTop.
        int top = y + 11;
        // The canvas fills down to 8 pixels above the panel bottom, at least 40 pixels.
        canvas.render(g, f_96547_, x, top, w, Math.max(40, panelY + panelH() - 8 - top), mx, my,
            data.workOrders, data.territoryStorages);
        // The overlay dims the canvas, then draws the filter or the chest list at top + 6, which
        // is y + 17. clickNaryady passes y + 17 to match.
        if (storageOpen || filterChestPos != null) {
            g.m_280509_(panelX + 1, top, panelX + PANEL_W - 1, panelY + panelH() - 1, 0x88000000);
            if (filterChestPos != null) renderChestFilter(g, mx, my, top + 6);
            else renderStorage(g, mx, my, top + 6);
        }
    }

    // ── Storage folded over the canvas, toggled by the header button. ──
    private boolean storageOpen = false;
    /**
     * Copied from the last renderNaryady frame and used for the storage button's hit test.
     */
    private int storeBtnX, storeBtnW;

    /** Mirrors renderNaryady's geometry (storage content at y + 17). While
     *  storage is open it swallows every click so the hidden canvas gets none. */
    private boolean clickNaryady(int mx, int my, int y, int button) {
        // Clicks are taken in this order: storage button, open filter, open storage list, help
        // button, then the canvas.
        int x = panelX + TAB_SIDE, w = PANEL_W - TAB_SIDE * 2;
        // Toggles the storage overlay. Closing it also closes any open filter and hides the chest
        // name box.
        if (TabStyle.in(mx, my, storeBtnX, y - 1, storeBtnW, 12)) {
            storageOpen = !storageOpen;
            if (!storageOpen) filterChestPos = null;
            updateFieldVisibility();
            UiFx.click();
            return true;
        }
        if (filterChestPos != null) return clickChestFilter(mx, my, y + 17);
        if (storageOpen) {
            if (clickStorage(mx, my, y + 17)) return true;
            return true;                                     // swallow: the panel hides the canvas
        }
        // The help button reacts only to the left button and only while help is not already open.
        if (button == 0 && !canvas.isHelpOpen()) {
            int bw = f_96547_.m_92895_(I18n("alvidor.gui.workorders.help.button")) + 14;
            if (TabStyle.in(mx, my, x, y - 1, bw, 12)) { canvas.openHelp(); return true; }
        }
        int top = y + 11;
        // The canvas gets the remaining clicks with the same geometry as render. Choosing a graph
        // target starts a WorkOrdersTargetPick and then calls m_7379_.
        return canvas.mouseClicked(mx, my, button, x, top, w, Math.max(40, panelY + panelH() - 8 - top), data.workOrders, data.eligibleForWork,
            (nodeId, storage) -> { WorkOrdersTargetPick.startGraph(nodeId, storage); m_7379_(); });
    }

    /**
     * Plain 20-pixel button, used for the filter's save control.
     */
    private void drawButton(GuiGraphics g, int mx, int my, int x, int y, int w, String labelKey) {
        boolean hov = TabStyle.in(mx, my, x, y, w, 20);
        TabStyle.drawBox(g, x, y, w, 20, hov ? BTN_HOV : BTN_BG, BTN_BD);
        g.m_280137_(f_96547_, I18n(labelKey), x + w / 2, y + 6, TEXT);
    }

    // Non-left clicks go straight to the vanilla widgets, except on the
    // Naryady canvas. Open modals take the click first, then the tab row,
    // then the active tab; unclaimed clicks fall through to the widgets.
    @Override
    protected boolean onClick(double mxD, double myD, int button) {
        // On other tabs, right and middle clicks skip the custom controls. The Naryady canvas
        // receives every button.
        if (button != 0 && tab != Tab.NARYADY) return clickVanilla(mxD, myD, button);
        int mx = (int) mxD, my = (int) myD;
        // The confirm dialog is checked before the squad modal, matching the Esc order in m_7933_.
        if (confirmKind != null) return clickConfirmDialog(mx, my);
        if (expandedSquad != null) return clickExpandedSquad(mx, my);

        // Tab-row hits mirror the render geometry.
        int tabY = panelY + TITLE_H;
        int strip = PANEL_W - TAB_SIDE * 2;
        int tabW = UiLayout.tabWidth(strip, 4, TAB_GAP);
        int tabX0 = panelX + TAB_SIDE;
        // Same tab geometry as renderContent, so any change there must be repeated here.
        if (TabStyle.in(mx, my, UiLayout.tabX(tabX0, 0, tabW, TAB_GAP), tabY, tabW, TAB_H)) { setTab(Tab.SETTLEMENT); return true; }
        if (TabStyle.in(mx, my, UiLayout.tabX(tabX0, 1, tabW, TAB_GAP), tabY, tabW, TAB_H)) { setTab(Tab.RAID); return true; }
        if (TabStyle.in(mx, my, UiLayout.tabX(tabX0, 2, tabW, TAB_GAP), tabY, tabW, TAB_H)) { setTab(Tab.NARYADY); return true; }
        if (TabStyle.in(mx, my, UiLayout.tabX(tabX0, 3, tabW, TAB_GAP), tabY, UiLayout.tabWidthLast(strip, 4, TAB_GAP), TAB_H)) { setTab(Tab.HOLDINGS); return true; }

        int contentY = tabY + TAB_H + 6;
        return switch (tab) {
            // Each tab's walk returns false when nothing was hit, so the click then reaches the
            // edit boxes.
            case SETTLEMENT -> clickSettlement(mx, my, contentY) || clickVanilla(mxD, myD, button);
            case RAID       -> clickRaid(mx, my, contentY) || clickVanilla(mxD, myD, button);
            case NARYADY    -> clickNaryady(mx, my, contentY, button) || clickVanilla(mxD, myD, button);
            case HOLDINGS   -> clickHoldings(mx, my) || clickVanilla(mxD, myD, button);
        };
    }

    @Override
    protected boolean onDrag(double mxD, double myD, int button, double dragX, double dragY) {
        // On the Naryady tab every drag goes to the canvas and is reported as handled, whatever
        // the button and whether or not the storage overlay is open.
        if (tab == Tab.NARYADY) { canvas.mouseDragged(mxD, myD, panelX + TAB_SIDE, naryadyCanvasTop()); return true; }
        return dragVanilla(mxD, myD, button, dragX, dragY);
    }

    /** Shared top of the Naryady canvas for drag, release and picker placement. */
    private int naryadyCanvasTop() { return panelY + TITLE_H + TAB_H + 6 + 11; }

    @Override
    protected boolean onRelease(double mxD, double myD, int button) {
        // Releases mirror drags: on Naryady they go only to the canvas.
        if (tab == Tab.NARYADY) { canvas.mouseReleased(mxD, myD, panelX + TAB_SIDE, naryadyCanvasTop()); return true; }
        return releaseVanilla(mxD, myD, button);
    }

    /** Settlement clicks: the footer save button, then the law or general column. */
    private boolean clickSettlement(int mx, int my, int y) {
        // The save row spans the whole content width at the footer y that renderSettlement draws
        // it on.
        int fy = settlementFooterY();
        if (TabStyle.in(mx,my,panelX+TAB_SIDE,fy,PANEL_W-TAB_SIDE*2, ROW_H)) {
            UiFx.click(); save();
            return true;
        }
        // The column is chosen by x alone. Anything right of the captured law column's left edge
        // goes to clickLaw with the captured top.
        if (rightColX > 0 && mx >= rightColX) return clickLaw(mx, my, lawTop);
        return clickGeneral(mx, my, settlementColTop(y));
    }

    /** GENERAL click walk (left column) — mirrors renderGeneral; returns
     *  true when a control consumed the click. */
    private boolean clickGeneral(int mx, int my, int y) {
        int x = panelX + TAB_SIDE, w = settlementLeftW();
        // Skips the name row. That row's edit box handles its own clicks through clickVanilla.
        y += ROW_H + ROW_GAP;                                           // name
        if (data.factionLeaderName.isEmpty()) {
            y += ROW_H + ROW_GAP;                                       // faction name editor
            if (clickFactionColorRow(mx, my, x, y)) return true;        // swatches
            // Skips the colour row by the same 30 pixels (LABEL_H + SWATCH + SWATCH_GAP) that
            // renderFactionColorRow returns.
            y += LABEL_H + SWATCH + SWATCH_GAP;
        }
        y += BLOCK_GAP;
        if (!data.applications.isEmpty()) {
            y += LABEL_H;
            int appRows = Math.min(APPLICATION_ROWS, data.applications.size());
            // Half-open test against the drawn application box.
            if (mx>=x && mx<x+w && my>=y && my<y+appRows*LIST_ROW_H) {
                // The row index includes applicationScroll, so the click acts on the application
                // shown in that row.
                int row = (my - y) / LIST_ROW_H + applicationScroll;
                if (row >= 0 && row < data.applications.size()) {
                    BeaconScreenOpenPacket.Application app = data.applications.get(row);
                    // Accept covers [w − 34, w − 16) and decline covers w − 16 onward, matching
                    // the drawn ✓ and ✗ glyphs.
                    boolean accept = mx >= x+w-34 && mx < x+w-16;
                    boolean decline = mx >= x+w-16;
                    if (accept || decline) {
                        KenshiPackets.CHANNEL.sendToServer(new BeaconApplicationRespondPacket(app.id(), accept));
                    }
                    // A click anywhere on a live row is consumed, even on the name, so it does not
                    // fall through to the widgets.
                    return true;
                }
            }
            y += appRows * LIST_ROW_H + BLOCK_GAP;
        }
        // clickFactionSection returns −1 when it handled the click, and any other value means
        // nothing was hit.
        return clickFactionSection(mx, my, x, y, w) < 0;
    }

    /** LAW click walk (right column) — mirrors renderLaw. */
    private boolean clickLaw(int mx, int my, int y) {
        int x = rightColX > 0 ? rightColX : panelX + TAB_SIDE, w = lawW > 0 ? lawW : PANEL_W - TAB_SIDE * 2;
        // Each toggle reacts anywhere across its row, on the same 24-pixel steps renderLaw uses.
        if (TabStyle.in(mx,my,x,y,w, 20)) { allowOutsiders = !allowOutsiders; draftDirty = true; UiFx.click(); return true; }
        y += ROW_H + ROW_GAP;
        if (TabStyle.in(mx,my,x,y,w, 20)) {
            TerritoryData.PunishPolicy[] vals = TerritoryData.PunishPolicy.values();
            // Advances to the next policy in declaration order, and the last wraps around to the
            // first.
            punishPolicy = vals[(punishPolicy.ordinal() + 1) % vals.length];
            draftDirty = true; UiFx.click();
            return true;
        }
        y += ROW_H + ROW_GAP;
        if (TabStyle.in(mx,my,x,y,w, 20)) { healPrisoners = !healPrisoners; draftDirty = true; UiFx.click(); return true; }
        y += ROW_H + ROW_GAP;
        if (TabStyle.in(mx,my,x,y,w, 20)) { feedPrisoners = !feedPrisoners; draftDirty = true; UiFx.click(); return true; }
        y += ROW_H + ROW_GAP;
        if (TabStyle.in(mx,my,x,y,w, 20)) { repairEnabled = !repairEnabled; draftDirty = true; UiFx.click(); return true; }
        // Includes the BLOCK_GAP that renderLaw adds after the last toggle.
        y += ROW_H + ROW_GAP + BLOCK_GAP;

        if (!data.violators.isEmpty()) {
            y += LABEL_H;
            int vRows = Math.min(VIOLATOR_ROWS, data.violators.size());
            if (mx>=x && mx<x+w && my>=y && my<y+vRows*LIST_ROW_H) {
                int row = (my - y) / LIST_ROW_H + violatorScroll;
                if (row >= 0 && row < data.violators.size()) {
                    BeaconScreenOpenPacket.Violator v = data.violators.get(row);
                    // Only the pardon glyph's range sends PardonPacket, but the whole row consumes
                    // the click.
                    if (mx >= x+w-20 && mx < x+w-4) KenshiPackets.CHANNEL.sendToServer(new PardonPacket(v.id()));
                    return true;
                }
            }
            y += vRows * LIST_ROW_H + BLOCK_GAP;
        }
        return false;
    }

    /** FACTION click walk (left column) — mirrors renderFactionSection.
     *  Returns the next y when nothing consumed the click, or -1 if a hit
     *  was handled here. */
    private int clickFactionSection(int mx, int my, int x, int y, int w) {
        if (!data.incomingFactionInvites.isEmpty()) {
            y += LABEL_H;
            int fiRows = Math.min(FACTION_ROWS, data.incomingFactionInvites.size());
            if (mx>=x && mx<x+w && my>=y && my<y+fiRows*LIST_ROW_H) {
                int row = (my - y) / LIST_ROW_H + factionInviteScroll;
                if (row >= 0 && row < data.incomingFactionInvites.size()) {
                    BeaconScreenOpenPacket.NamedId inv = data.incomingFactionInvites.get(row);
                    boolean accept = mx >= x+w-34 && mx < x+w-16;
                    boolean decline = mx >= x+w-16;
                    // Accepting opens a confirmation first, while declining is sent straight away.
                    if (accept) { confirmKind = ConfirmKind.FACTION_ACCEPT; confirmId = inv.id(); confirmName = inv.name(); }
                    else if (decline) KenshiPackets.CHANNEL.sendToServer(new FactionInviteRespondPacket(inv.id(), false));
                    // −1 tells clickGeneral the click was handled. This also applies to rows where
                    // neither glyph was hit.
                    return -1;                    }
            }
            y += fiRows * LIST_ROW_H + BLOCK_GAP;
        }

        // Leave button at x+w-60.
        if (!data.factionLeaderName.isEmpty()) {
            // Same 60 × 16 box as the drawn leave label. Leaving also goes through a confirmation.
            if (TabStyle.in(mx,my,x+w-60,y,60,16)) {
                confirmKind = ConfirmKind.FACTION_LEAVE;
                return -1;            }
            y += ROW_H + ROW_GAP;
        } else if (!data.factionMembers.isEmpty()) {
            // Leader branch: the transfer button on a member row asks to confirm.
            y += LABEL_H;
            int fmRows = Math.min(FACTION_ROWS, data.factionMembers.size());
            // Only the 70-pixel transfer strip at the row's right edge reacts. Clicking the
            // member's name does nothing.
            if (mx>=x+w-70 && mx<x+w && my>=y && my<y+fmRows*LIST_ROW_H) {
                int row = (my - y) / LIST_ROW_H + factionMemberScroll;
                if (row >= 0 && row < data.factionMembers.size()) {
                    BeaconScreenOpenPacket.NamedId m = data.factionMembers.get(row);
                    confirmKind = ConfirmKind.FACTION_TRANSFER;
                    confirmId = m.id(); confirmName = m.name();
                    return -1;                }
            }
            y += fmRows * LIST_ROW_H + BLOCK_GAP;
        }

        if (data.factionLeaderName.isEmpty()) {
            y += LABEL_H;
            // Uses the same y as renderFactionSection's call, so the clickable rows equal the
            // drawn rows.
            int fcRows = candidateRows(y);
            if (mx>=x && mx<x+w && my>=y && my<y+fcRows*LIST_ROW_H) {
                int row = (my - y) / LIST_ROW_H + factionCandidateScroll;
                if (row >= 0 && row < data.factionInviteCandidates.size()) {
                    // An invite is sent immediately, without confirmation, for any click on a
                    // candidate row.
                    KenshiPackets.CHANNEL.sendToServer(new FactionInvitePacket(data.factionInviteCandidates.get(row)));
                    return -1;                }
            }
            y += fcRows * LIST_ROW_H + BLOCK_GAP;
        }
        return y;
    }

    private boolean clickRaid(int mx, int my, int baseY) {
        RaidLayout L = raidLayout(baseY);

        // Sources: the beacon first, then the cities; unusable cities deny.
        if (TabStyle.in(mx, my, L.srcX(), L.srcY(), L.srcW(), L.colsH())) {
            // Converts the click to a card index using the 29-pixel pitch and the pixel scroll.
            // For example, an offset of 60 gives index 2, the second city. Clicks in the gap below
            // a card count for that card.
            int idx = (my - L.srcY() + sourceScroll) / (RAID_CARD_H + RAID_CARD_GAP);
            if (idx == 0) return pickSource("");
            if (idx >= 1 && idx - 1 < data.myCities.size()) {
                BeaconScreenOpenPacket.MyCity c = data.myCities.get(idx - 1);
                // Cities that are levied out or have no troops available play the deny sound and
                // are not selected.
                if (c.levyOut() || c.available() <= 0) { UiFx.deny(); return true; }
                return pickSource(c.name());
            }
        }

        // Map button — pick the target on the map instead.
        int mapW = mapBtnW();
        // Opens the map picker. Its callback stores the chosen name as the target and returns to
        // the Raid tab.
        if (TabStyle.in(mx, my, L.tgtX() + L.tgtW() - mapW, L.searchY(), mapW, SEARCH_H)) {
            UiFx.click();
            KenshiMapScreen.openForTargetPick(this, name -> { selectedTarget = name; setTab(Tab.RAID); });
            return true;
        }
        // Targets: use the same filtered list the render laid out.
        List<BeaconScreenOpenPacket.RaidTarget> targets = filteredRaidTargets();
        if (TabStyle.in(mx, my, L.tgtX(), L.tgtY(), L.tgtW(), L.tgtH())) {
            // Indexes the filtered list that renderTargets drew, using the same pitch and pixel
            // scroll.
            int idx = (my - L.tgtY() + targetScroll) / (RAID_CARD_H + RAID_CARD_GAP);
            if (idx >= 0 && idx < targets.size()) {
                BeaconScreenOpenPacket.RaidTarget t = targets.get(idx);
                if (t.busy()) { UiFx.deny(); return true; }
                // Clicking the selected target again clears the selection.
                selectedTarget = t.name().equals(selectedTarget) ? "" : t.name();
                UiFx.click();
                return true;
            }
        }

        // Force: levy stepper (city) or squads + engines (beacon).
        int x = panelX + TAB_SIDE, w = PANEL_W - TAB_SIDE * 2;
        BeaconScreenOpenPacket.MyCity city = selectedCity();
        if (city != null) {
            int sy = L.compY();
            // These are the same right-to-left stepper numbers as renderLevyForce.
            int allW = 56, step = 18, allX = x + w - allW, plusX = allX - BLOCK_GAP - step, numW = 38, numX = plusX - numW, minusX = numX - step;
            if (TabStyle.in(mx, my, minusX, sy, step, ROW_H))   return adjustLevy(-1, city);
            if (TabStyle.in(mx, my, plusX, sy, step, ROW_H))    return adjustLevy(+1, city);
            // "All" asks for a delta that lands on the city's available count. adjustLevy then
            // applies Levy.clamp to the result.
            if (TabStyle.in(mx, my, allX, sy, allW, ROW_H)) return adjustLevy(city.available() - levyTroops, city);
        } else {
            int enginesH = 38;
            int squadsH = Math.max(26, L.compH() - enginesH - 4);
            int sy = L.compY();
            if (TabStyle.in(mx, my, x, sy, w, squadsH)) {
                // Uses the same 20-pixel squad pitch as renderSquadCards, shifted by squadScroll
                // pixels.
                int idx = (my - sy + squadScroll) / 20;
                if (idx >= 0 && idx < data.garrisonSquads.size()) {
                    return toggleSquad(idx, mx, x, w);
                }
            }
            int[] have = {data.heavy, data.medium, data.light, data.turrets};
            int ey = sy + squadsH + 4;
            int colW = (w - 4) / 2;
            for (int i = 0; i < 4; i++) {
                int cx = x + (i % 2) * (colW + 4), cy = ey + (i / 2) * 19;
                int stepW = 13, boxW = 20;
                int plusX = cx + colW - 2 - stepW, valX = plusX - boxW, minusX = valX - stepW;
                // Engine clicks clamp silently with adjustMachine. Unlike the levy stepper, no
                // deny sound plays at the limits.
                if (TabStyle.in(mx, my, minusX, cy, stepW, 17)) { adjustMachine(i, -1, have[i]); UiFx.click(); return true; }
                if (TabStyle.in(mx, my, plusX, cy, stepW, 17)) { adjustMachine(i, +1, have[i]); UiFx.click(); return true; }
            }
        }

        // Intent row — two choices, then the dispatch button.
        int iy = intentY(L);
        int half = (w - 4) / 2;
        // The intent halves are hit-tested with the same split as renderIntentRow.
        if (TabStyle.in(mx, my, x, iy, half, INTENT_H))             { captureIntent = false; UiFx.click(); return true; }
        if (TabStyle.in(mx, my, x + half + 4, iy, w - half - 4, INTENT_H)) { captureIntent = true; UiFx.click(); return true; }
        if (TabStyle.in(mx, my, x, L.buttonY(), w, ROW_H)) {
            // The same check that drew the button decides whether a click dispatches.
            if (!canDispatch()) { UiFx.deny(); return true; }
            UiFx.click(); dispatch();
            return true;
        }
        return false;
    }

    private boolean pickSource(String key) {
        // Clicking the chosen source again changes nothing.
        if (key.equals(selectedSource)) return true;
        selectedSource = key;
        // A newly picked city starts at half its available troops.
        BeaconScreenOpenPacket.MyCity c = selectedCity();
        // A new city starts at half its available troops, at least 1, then goes through
        // Levy.clamp. For example, 7 available gives 3 before the clamp. The beacon source sets 0.
        levyTroops = c == null ? 0
            : Levy.clamp(Math.max(1, c.available() / 2), c.garrison(), c.guardMax());
        UiFx.click();
        return true;
    }

    /** Steps the levy within Levy.clamp's bounds; a step that changes
     *  nothing plays the deny sound. */
    private boolean adjustLevy(int delta, BeaconScreenOpenPacket.MyCity city) {
        // Limits come from Levy.clamp with the city's garrison and guardMax, not from available.
        // canDispatch checks available separately.
        int next = Levy.clamp(levyTroops + delta, city.garrison(), city.guardMax());
        if (next == levyTroops) { UiFx.deny(); return true; }
        levyTroops = next;
        UiFx.click();
        return true;
    }

    /** Squad card click: [▸] on the right expands the member grid,
     *  anywhere else toggles whole-squad select/deselect. */
    private boolean toggleSquad(int idx, int mx, int x, int w) {
        BeaconScreenOpenPacket.GarrisonSquad gs = data.garrisonSquads.get(idx);
        // The expander strip opens the member modal without changing the selection.
        if (mx >= x + w - 16) {
            expandedSquad = gs.squadId();
            UiFx.click();
            return true;
        }
        int selCount = 0;
        for (BeaconScreenOpenPacket.Member m : gs.members()) {
            if (selectedMembers.contains(m.id())) selCount++;
        }
        // Whole-squad toggle: a fully selected squad is cleared, and a partly or wholly unselected
        // squad becomes fully selected.
        boolean allSel = selCount == gs.members().size();
        for (BeaconScreenOpenPacket.Member m : gs.members()) {
            if (allSel) selectedMembers.remove(m.id());
            else        selectedMembers.add(m.id());
        }
        UiFx.click();
        return true;
    }

    /** Modal click: hit the × close, a member cell, or close if outside. */
    private boolean clickExpandedSquad(int mx, int my) {
        // If the squad has vanished, the click closes the modal.
        BeaconScreenOpenPacket.GarrisonSquad gs = findGarrisonSquad(expandedSquad);
        if (gs == null) { expandedSquad = null; return true; }
        // Recomputes the modal geometry exactly as renderExpandedSquadModal does.
        int cols = Math.min(6, Math.max(1, gs.members().size()));
        int rows = Math.max(1, (gs.members().size() + cols - 1) / cols);
        int gridW = cols * 38 - 4;
        int modalW = Math.max(180, gridW + 16);
        int headerH = 20;
        int modalH = headerH + rows * 38 - 4 + 16;
        int dx = (f_96543_ - modalW) / 2, dy = (f_96544_ - modalH) / 2;

        // × close
        if (TabStyle.in(mx, my, dx + modalW - 18, dy + 2, 16, 16)) { expandedSquad = null; return true; }
        // Member cells: toggle
        int gx = dx + 8, gy = dy + headerH + 8;
        for (int j = 0; j < gs.members().size(); j++) {
            int sx = gx + (j % cols) * 38, sy = gy + (j / cols) * 38;
            if (TabStyle.in(mx, my, sx, sy, 34, 34)) {
                UUID id = gs.members().get(j).id();
                // Set.remove returns false when the id was absent, so one call both tests
                // membership and toggles.
                if (!selectedMembers.remove(id)) selectedMembers.add(id);
                return true;
            }
        }
        // Click outside modal closes
        if (!TabStyle.in(mx, my, dx, dy, modalW, modalH)) {
            expandedSquad = null; return true;
        }
        // Clicks inside the modal but not on a cell are consumed so the panel beneath does not
        // react.
        return true;
    }

    /** Storage click: the gear opens the filter editor, the row body opens the chest. */
    private boolean clickStorage(int mx, int my, int y) {
        if (filterChestPos != null) return clickChestFilter(mx, my, y);
        int x = panelX + TAB_SIDE, w = PANEL_W - TAB_SIDE * 2;
        // Half-open test against the 180-pixel chest box.
        if (mx >= x && mx < x + w && my >= y && my < y + CHEST_ROWS_VISIBLE * 18) {
            int row = (my - y) / 18 + chestScroll;
            if (row >= 0 && row < data.chests.size()) {
                BeaconScreenOpenPacket.ChestEntry c = data.chests.get(row);
                // The last FILTER_ICON_W + 2 pixels of the row open the filter editor. The rest of
                // the row sends BeaconOpenChestPacket.
                if (mx >= x + w - FILTER_ICON_W - 2) openChestFilter(c);
                else KenshiPackets.CHANNEL.sendToServer(new BeaconOpenChestPacket(c.pos()));
                return true;
            }
        }
        return false;
    }

    private void openChestFilter(BeaconScreenOpenPacket.ChestEntry c) {
        // Seeds every editable filter field from the chest as sent in the packet.
        filterChestPos = c.pos();
        filterDisabled = c.disabled();
        filterDeniedCats.clear(); filterDeniedCats.addAll(c.deniedCategories());
        filterDeniedItems.clear(); filterDeniedItems.addAll(c.deniedItemIds());
        // The item scroll restarts at the top for each chest.
        filterItemScroll = 0;
        // Seed the label draft and show its box.
        filterName = c.name();
        chestNameBox.m_94144_(filterName);
        // Shows the chest name box now that filterChestPos is set.
        updateFieldVisibility();
    }

    /** Filter editor clicks — mirrors renderChestFilter's geometry. */
    private boolean clickChestFilter(int mx, int my, int y) {
        int x = panelX + TAB_SIDE, w = PANEL_W - TAB_SIDE * 2;
        BeaconScreenOpenPacket.ChestEntry entry = currentFilterEntry();
        // If the chest has vanished, the filter closes.
        if (entry == null) { filterChestPos = null; return true; }

        // The back button closes the filter without sending it. Changes were already sent when
        // each toggle was made.
        if (TabStyle.in(mx, my, x, y, 50, 20)) { filterChestPos = null; updateFieldVisibility(); return true; } // back arrow
        y += 30;
        y += 30;  // chest name box row
        // The usable toggle saves immediately.
        if (TabStyle.in(mx, my, x, y, w, 20)) {
            // Toggling usability sends the whole filter at once.
            filterDisabled = !filterDisabled;
            saveChestFilter();
            return true;
        }
        // Skips the usable row and the category label, matching render's y += 30 and y += LABEL_H.
        y += 30 + LABEL_H;
        KenshiItemCategory[] cats = KenshiItemCategory.values();
        int colW = (w - 4) / 2;
        for (int i = 0; i < cats.length; i++) {
            int col = i % 2, row = i / 2;
            int cx = x + col * (colW + 4), cy = y + row * 24;
            if (TabStyle.in(mx, my, cx, cy, colW, 20)) {
                // Removes the category if it is denied and adds it otherwise, then sends the
                // filter.
                if (!filterDeniedCats.remove(cats[i])) filterDeniedCats.add(cats[i]);
                saveChestFilter();
                return true;
            }
        }
        // Skips the category rows, gap and item label, which is the same total render adds.
        y += ((cats.length + 1) / 2) * 24 + 6 + LABEL_H;
        int listH = FILTER_ITEM_ROWS_VISIBLE * FILTER_ITEM_ROW_H;
        if (mx >= x && mx < x + w && my >= y && my < y + listH) {
            int row = (my - y) / FILTER_ITEM_ROW_H + filterItemScroll;
            if (row >= 0 && row < entry.presentTypes().size()) {
                String id = BuiltInRegistries.f_257033_
                    .m_7981_(entry.presentTypes().get(row).m_41720_()).toString();
                // Same remove-or-add toggle for one item id, followed by an immediate save.
                if (!filterDeniedItems.remove(id)) filterDeniedItems.add(id);
                saveChestFilter();
                return true;
            }
        }
        y += listH + 10;
        // The save button sends the filter, which picks up any edited name, and then closes the
        // editor.
        if (TabStyle.in(mx, my, x, y, w, 20)) {
            saveChestFilter();
            filterChestPos = null;
            updateFieldVisibility();
            return true;
        }
        return false;
    }

    /** Sends the whole filter, including the current name draft. */
    private void saveChestFilter() {
        // Sends nothing when no filter is open.
        if (filterChestPos == null) return;
        // The sets are copied into new lists, and the name is trimmed before sending.
        KenshiPackets.CHANNEL.sendToServer(new ChestFilterSavePacket(
            filterChestPos, filterDisabled, new ArrayList<>(filterDeniedCats), new ArrayList<>(filterDeniedItems), filterName.trim()));
    }

    // ── Raid mutation helpers ──

    private void adjustMachine(int i, int delta, int max) {
        // Index 3, or any other value, changes turrets.
        switch (i) {
            // Each count stays within [0, have]. For example, minus at 0 stays 0 and plus at have
            // stays have.
            case 0 -> heavy = clamp(heavy + delta, max);
            case 1 -> medium = clamp(medium + delta, max);
            case 2 -> light = clamp(light + delta, max);
            default -> turrets = clamp(turrets + delta, max);
        }
    }

    /**
     * Bounds v to [0, max], with 0 winning. For example, clamp(−1, 5) is 0, clamp(7, 5) is 5, and
     * any negative max gives 0.
     */
    private static int clamp(int v, int max) { return Math.max(0, Math.min(max, v)); }

    @Override
    protected boolean onScroll(double mx, double my, double deltaY) {
            // Only the sign of the wheel delta is used. A positive delta lowers each scroll value,
            // moving toward the top.
            int d = (int) Math.signum(deltaY);
            switch (tab) {
                case SETTLEMENT -> {
                    // The law column scrolls violators; on the left, the list under the cursor.
                    if (rightColX > 0 && mx >= rightColX) {
                        // Anywhere right of the law column's left edge scrolls the violators, even
                        // below the list.
                        violatorScroll = clamp(violatorScroll - d, Math.max(0, data.violators.size() - VIOLATOR_ROWS));
                    } else if (inBox(appBox, my)) {
                        applicationScroll = clamp(applicationScroll - d, Math.max(0, data.applications.size() - APPLICATION_ROWS));
                    } else if (inBox(inviteBox, my)) {
                        factionInviteScroll = clamp(factionInviteScroll - d, Math.max(0, data.incomingFactionInvites.size() - FACTION_ROWS));
                    } else if (inBox(memberBox, my)) {
                        factionMemberScroll = clamp(factionMemberScroll - d, Math.max(0, data.factionMembers.size() - FACTION_ROWS));
                    } else if (inBox(candBox, my)) {
                        // The candidate page size is the box height divided by 16 (LIST_ROW_H),
                        // the same row count render used.
                        factionCandidateScroll = clamp(factionCandidateScroll - d, Math.max(0, data.factionInviteCandidates.size() - candBox[1] / 16));
                    }
                }
                case RAID -> {
                    // Sources, targets and the squad list each scroll under the cursor.
                    RaidLayout L = raidLayout(panelY + TITLE_H + TAB_H + 6);
                    final int STEP = RAID_CARD_H + RAID_CARD_GAP;  // card row height
                    if (TabStyle.in((int) mx, (int) my, L.srcX(), L.srcY(), L.srcW(), L.colsH())) {
                        // Sources scroll 12 pixels per notch. The content height counts the beacon
                        // card, so it is (cities + 1) × 29.
                        sourceScroll = UiLayout.clampScroll(sourceScroll - d * 12, (data.myCities.size() + 1) * STEP, L.colsH());
                    } else if (TabStyle.in((int) mx, (int) my, L.tgtX(), L.tgtY(), L.tgtW(), L.tgtH())) {
                        targetScroll = UiLayout.clampScroll(targetScroll - d * 12, filteredRaidTargets().size() * STEP, L.tgtH());
                    } else if (selectedSource.isEmpty()) {
                        int enginesH = 38, squadsH = Math.max(26, L.compH() - enginesH - 4);
                        if (TabStyle.in((int) mx, (int) my, panelX + TAB_SIDE, L.compY(), PANEL_W - TAB_SIDE * 2, squadsH)) {
                            // Squads scroll 10 pixels per notch over a content height of squads ×
                            // 20. This applies only when the beacon is the source.
                            squadScroll = UiLayout.clampScroll(squadScroll - d * 10, data.garrisonSquads.size() * 20, squadsH);
                        }
                    }
                }
                case NARYADY -> {
                    if (filterChestPos != null) {
                        BeaconScreenOpenPacket.ChestEntry entry = currentFilterEntry();
                        int n = entry == null ? 0 : entry.presentTypes().size();
                        // The filter's item list scrolls by rows and is bounded by the chest's
                        // present types.
                        filterItemScroll = clamp(filterItemScroll - d, Math.max(0, n - FILTER_ITEM_ROWS_VISIBLE));
                        return true;
                    }
                    if (storageOpen) {
                        chestScroll = clamp(chestScroll - d, Math.max(0, data.chests.size() - CHEST_ROWS_VISIBLE));
                        return true;
                    }
                    // The help overlay and the picker take the wheel before the canvas zoom.
                    if (canvas.isHelpOpen()) {
                        canvas.scrollHelp(-d);
                        return true;
                    }
                    if (canvas.isPickerOpen()) { canvas.scrollPicker(-d); return true; }
                    // When no overlay wants the wheel, the canvas zooms around the cursor.
                    canvas.zoom(d, (int) mx, (int) my, panelX + TAB_SIDE, naryadyCanvasTop());
                }
                case HOLDINGS -> {
                    // Uses the page size recorded by the last renderHoldings frame.
                    holdScroll = clamp(holdScroll - d, Math.max(0, (data == null ? 0 : data.myCities.size()) - holdVisible));
                }
                default -> { return scrollVanilla(mx, my, deltaY); }
            }
            // The tab branches report every wheel turn as handled, whether or not anything
            // scrolled.
            return true;
        }

    /**
     * Esc is handled layer by layer, innermost first. Other keys reach the canvas shortcuts only
     * on Naryady when the picker is closed and its search box is not focused.
     */
    @Override
        public boolean m_7933_(int keyCode, int scanCode, int mods) {
            // Esc closes the innermost layer first: confirm, squad modal,
            // canvas help, canvas picker.
            if (keyCode == 256) {
                if (confirmKind != null) { confirmKind = null; return true; }
                if (expandedSquad != null) { expandedSquad = null; return true; }
                if (tab == Tab.NARYADY && canvas.isHelpOpen()) { canvas.closeHelp(); return true; }
                if (tab == Tab.NARYADY && canvas.isPickerOpen()) { canvas.closePicker(); return true; }
            }
            // Canvas shortcut keys, unless the picker search box is being typed into.
            if (tab == Tab.NARYADY && !canvas.isPickerOpen()
                && (itemSearchBox == null || !itemSearchBox.m_93696_())
                && canvas.keyPressed(keyCode)) return true;
            // Unhandled keys, including Esc with no layer open, go to the superclass.
            return super.m_7933_(keyCode, scanCode, mods);
        }

    // ── Save action ──

    private void save() {
            // Sends the name box's current text together with the five law toggles. The policy
            // goes as its enum name.
            KenshiPackets.CHANNEL.sendToServer(new BeaconSettingsSavePacket(
                    nameBox.m_94155_(), allowOutsiders, punishPolicy.name(),
                    healPrisoners, feedPrisoners, repairEnabled));
            // Faction rename and recolour are sent separately, only by the
            // leader and only when the value changed.
            if (data.factionLeaderName.isEmpty()) {
                // A rename is sent only for at least 3 characters after strip() and only when the
                // name differs from the packet's. Shorter or unchanged names are dropped without
                // any message.
                String cleaned = factionNameBox.m_94155_().strip();
                if (cleaned.length() >= 3 && !cleaned.equals(data.myFactionName)) {
                    KenshiPackets.CHANNEL.sendToServer(new FactionRenamePacket(cleaned));
                }
                // The colour is compared with the packet's value, and a packet is sent only on a
                // change.
                if (factionColor != data.myFactionColor) {
                    KenshiPackets.CHANNEL.sendToServer(new FactionColorPacket(factionColor));
                }
            }
            // The draft is cleared and awaitingSave is set, so the reopen that follows shows the
            // saved note instead of the old draft.
            draftDirty = false;
            awaitingSave = true;
            saveNote = I18n("alvidor.gui.beacon.saving");
    }

    // ── Raid dispatch ──

    private void dispatch() {
            // Raiding a non-player target with a positive relation needs a
            // war confirmation first.
            BeaconScreenOpenPacket.RaidTarget t = selectedTargetRecord();
            // Only non-player targets with a positive relation need the war dialog. Its Yes button
            // calls reallyDispatch.
            if (t != null && !t.player() && t.relation() > 0) {
                confirmKind = ConfirmKind.WAR;
                return;
            }
            reallyDispatch();
    }

    private void reallyDispatch() {
            BeaconScreenOpenPacket.MyCity city = selectedCity();
            if (city != null) {
                // A city source sends a levy by city name with the chosen troop count. Engines are
                // not included.
                KenshiPackets.CHANNEL.sendToServer(new CityLevyDispatchPacket(
                        city.name(), selectedTarget, levyTroops, captureIntent));
            } else {
                // The beacon source sends a copy of the selected member ids, the four engine
                // counts and the intent.
                KenshiPackets.CHANNEL.sendToServer(new BeaconRaidDispatchPacket(
                        new ArrayList<>(selectedMembers), selectedTarget,
                        heavy, medium, light, turrets, captureIntent));
            }
            // After either packet is sent, m_7379_ is called.
            m_7379_();
    }

    /**
     * The method and the imported class share the name I18n. Calls like I18n.m_118938_(key, args)
     * elsewhere resolve to the class, and this one-argument helper wraps it.
     */
    private static String I18n(String key) {
        return I18n.m_118938_(key);
    }
}
