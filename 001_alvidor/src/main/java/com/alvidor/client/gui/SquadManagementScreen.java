/*
 * Draws and drives a two-column squad screen: squads whose category is CITY are laid out on the
 * right and all others on the left, each as a card with a header, a member grid and, for city
 * squads, a footer row of role pills. Card geometry is rebuilt into the cards list from SquadState
 * whenever its sync version or a column's scroll changes, and the press handler rebuilds it again
 * before hit-testing. A left press starts a member drag (slot) or a squad drag (header strip), or
 * opens a modal; release commits the drag by editing SquadState locally and sending a packet.
 * While any drag or modal is active, idle() is false, which turns off hover highlights and the
 * member tooltip. A squad on a live raid march gets a fixed-height status card with a retreat
 * glyph instead of a grid, and it can neither be dragged nor receive members.
 */
package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.command.MobTypes;
import com.alvidor.network.KenshiPackets;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.SquadCategoryPacket;
import com.alvidor.squad.network.SquadCreatePacket;
import com.alvidor.squad.network.SquadDeletePacket;
import com.alvidor.squad.network.SquadMemberMovePacket;
import com.alvidor.squad.network.SquadMemberRenamePacket;
import com.alvidor.squad.network.SquadRaidRecallPacket;
import com.alvidor.squad.network.SquadRenamePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Squad management — two columns keyed by category: SORTIE on the left, CITY on the right.
 * Drag a card header onto the opposite column to switch its category. City squads pick
 * a role via a pill row.
 * Member drag-drop persists to the server via SquadMemberMovePacket.
 */
public class SquadManagementScreen extends Screen {

    // Theme colours.
    private static final int C_SEPARATOR = 0xFF3D2A14;
    private static final int C_CARD_BG = 0xFF140E06;
    private static final int C_CARD_BD = 0xFF3A2A14;
    private static final int C_CARD_TARGET = 0xFFD4A840;
    private static final int C_HEADER_STRIP = 0xFF0E0904;
    private static final int C_NAME = 0xFFE8DFC8;
    private static final int C_COUNT = 0xFF5A5040;
    private static final int C_SLOT_BG = 0xFF0E0904;
    private static final int C_SLOT_BD = 0xFF3A2A14;
    private static final int C_SLOT_HOV_BG = 0xFF2A1C08;
    private static final int C_SLOT_HOV_BD = 0xFF8A6030;
    private static final int C_SLOT_TEXT = 0xFF8A7A58;
    private static final int C_SLOT_HOV_T = 0xFFFFD070;
    /**
     * The ghost and modal backgrounds carry alpha 0xC8, so unlike the opaque 0xFF colours they let
     * the screen behind show through.
     */
    private static final int C_GHOST_BG = 0xC8100C06;
    private static final int C_GHOST_BD = 0xFF3D2A14;
    private static final int C_DRAG_BG = 0xFF2A1C08;
    private static final int C_DRAG_BD = 0xFFD4A840;
    private static final int C_INSERT = 0xFFD4A840;
    private static final int C_COL_HEAD = 0xFF0E0904;
    private static final int C_COL_TXT = 0xFFFFE0A0;
    private static final int C_COL_SUB = 0xFF5A5040;
    private static final int C_COL_DROP  = TabStyle.alpha(C_DRAG_BD, 85); // translucent gold over a column
    private static final int C_ROLE_BG = 0xFF0E0904;
    private static final int C_ROLE_BD = 0xFF3A2A14;
    private static final int C_ROLE_ON_BG = 0xFF2A1C08;
    private static final int C_ROLE_ON_BD = 0xFFD4A840;
    private static final int C_ROLE_TXT = 0xFF8A7A58;
    private static final int C_ROLE_ON_TXT = 0xFFFFD070;
    private static final int C_DISMISS_BG = 0xFF0E0904;
    private static final int C_DISMISS_BD = 0xFF3A2A14;
    private static final int C_DIS_ACT_BG = 0xFF2A1C08;
    private static final int C_DIS_ACT_BD = 0xFFCC4444;
    private static final int C_DIS_TEXT = 0xFF8A7A58;
    private static final int C_DIS_ACT_T = 0xFFCC4444;
    private static final int C_MODAL_BG = 0xC8100C06;
    private static final int C_MODAL_BD = 0xFF4A3820;
    private static final int C_MODAL_T1 = 0xFFFFE0A0;
    private static final int C_MODAL_T2 = 0xFF8A7A58;

    /**
     * PAD only insets the rename modal's text field; the panel margins in the setup method use
     * literal 10s.
     */
    private static final int PAD = 10;
    private static final int COL_GAP = 14;       // gap between the two columns
    private static final int COL_HEAD_H = 22;
    private static final int HEADER_H = 18;
    private static final int CARD_PAD = 6;
    private static final int CARD_GAP = 6;
    /**
     * Grid pitch is SLOT_SIZE + SLOT_PAD = 37 px in both directions, and every slot, insert-bar
     * and hit-test calculation uses that same pitch.
     */
    private static final int SLOT_SIZE = 34;
    private static final int SLOT_PAD = 3;
    private static final int ROLE_H = 15;
    private static final int ROLE_GAP = 3;
    /**
     * The dismiss and retreat dialogs share this size, and their click handlers recompute the same
     * centred geometry, so both sides must change together.
     */
    private static final int DIAL_W = 280;
    private static final int DIAL_H = 100;
    private static final int BTN_W = 100;
    private static final int BTN_H = 22;
    private static final int RENAME_W = 240;
    private static final int RENAME_H = 72;

    // Drag
    private enum DragKind { NONE, MEMBER, SQUAD }
    /**
     * dragSquadIdx and dragMembIdx index into SquadState.squads and the source squad's members;
     * they only mean something while dragKind is not NONE, and release or Escape resets them to
     * -1.
     */
    private DragKind dragKind = DragKind.NONE;
    private int dragSquadIdx = -1;
    private int dragMembIdx  = -1;     // member index in source squad

    // Drop indicators
    private int dropSquadIdx = -1;     // member drop: target squad index
    /**
     * The drop indicators are cleared and resolved again on every frame and once more on release,
     * so they always reflect the current cursor position.
     */
    private int dropInsertIdx = -1;    // member drop: insertion point within target
    private boolean dropOnDismiss = false;
    /**
     * Only written by resolveSquadDrop; -1 means the cursor is in the gap between columns or above
     * or below the content area.
     */
    private int dropColumn = -1;       // squad drop: target COLUMN (0 = sortie, 1 = city)

    // Dismiss confirmation
    private record ConfirmData(int squadIdx, int membIdx) {}
    /**
     * Holds indices rather than names, so renderConfirmModal checks both against the current list
     * sizes and drops the dialog if either has gone out of range.
     */
    private ConfirmData confirmData = null;

    // Squad / member rename
    private int renameSquadIdx = -1;       // -1 = closed
    /**
     * Together with renameSquadIdx this picks the commit path: a non-null UUID sends a member
     * rename, null renames the squad at renameSquadIdx.
     */
    private UUID renameMemberId = null;    // null = renaming the squad itself
    private int renameMemberIdx = -1;
    private EditBox renameBox;

    // Retreat confirmation
    private boolean retreatConfirm = false;

    /**
     * Assigned in the setup override from the current screen size; nothing else writes them.
     */
    private int panelX, panelY, panelW, panelH;
    private int contentX, contentY, contentW, contentH;
    private int colW, perRow;
    /**
     * Both columns are colW wide and COL_GAP apart, so a column's right edge is colX[col] + colW.
     */
    private final int[] colX = new int[2];   // [0] = sortie (left), [1] = city (right)

    /**
     * Scroll is subtracted from card y during relayout and clamped by the wheel handler to the
     * range 0..(column height minus visible list height).
     */
    private final int[] scroll = new int[2];      // per-column vertical scroll
    /**
     * Sum of card heights in each column, each card including its trailing CARD_GAP; the wheel
     * handler derives the scroll limit from it.
     */
    private final int[] colTotalH = new int[2];

    /** Laid-out card; {@code y} already has its column's scroll applied. */
    private static final class CardRect {
        /**
         * Index into SquadState.squads, not a position in cards; hidden squads leave gaps in this
         * sequence.
         */
        int squadIdx;
        int col;
        int x, y, w, h;
        int gridRows;
        boolean city;       // has a role-pill footer
        boolean raiding;    // in-flight raiding squad — shows live march status, no grid
    }
    /**
     * Rebuilt in SquadState order by relayout; every hit test walks it in that order, so the first
     * matching card wins.
     */
    private final List<CardRect> cards = new ArrayList<>();

    public SquadManagementScreen() {
        super(Component.m_237119_());
    }

    /**
     * Computes panel, button and column geometry from the screen size. Example: if contentW is
     * 500, colW = (500 - 14) / 2 = 243, innerW = 243 - 12 = 231 and perRow = (231 + 3) / 37 = 6.
     */
    @Override
    protected void m_7856_() {
        panelW = TabStyle.panelW(this.f_96543_, 760);
        panelH = TabStyle.panelH(this.f_96544_);
        panelX = (this.f_96543_ - panelW) / 2;
        panelY = 30;

        // The dismiss zone sits 10 px in from the panel's bottom-right corner, and the create
        // button shares its row and height on the bottom-left.
        dismissH = 40;
        dismissW = 180;
        dismissX =panelX + panelW - 10 - dismissW;
        dismissY =panelY + panelH - 10 - dismissH;
        createBtnW = 150; createBtnH = dismissH;
        createBtnX = panelX + 10; createBtnY = dismissY;

        contentX = panelX + 10;
        contentY = panelY + 30;
        contentW = panelW - 2 * 10;
        // contentH leaves 30 px for the title area, the bottom button row, and another 30 px of
        // spacing.
        contentH = panelH - 30 - dismissH - 30;

        colW = (contentW - COL_GAP) / 2;
        colX[0] = contentX;
        colX[1] = contentX + colW + COL_GAP;

        int innerW = colW - CARD_PAD * 2;
        // n slots fit when n*34 + (n-1)*3 <= innerW, which rearranges to (innerW + 3) / 37; the
        // max keeps at least one slot per row so the row arithmetic never divides by zero.
        perRow = Math.max(1, (innerW + SLOT_PAD) / (SLOT_SIZE + SLOT_PAD));

        // Created once here; renderRenameModal moves and resizes it on every frame to the centred
        // modal.
        renameBox = new EditBox(this.f_96547_, 0, 0, 220, 14, Component.m_237119_());
        renameBox.m_94199_(32);
        renameBox.m_94182_(false);
    }

    /**
     * Declared after the setup override but written only by it; the draw code and the click code
     * both read them.
     */
    private int dismissX, dismissY, dismissW, dismissH;
    private int createBtnX, createBtnY, createBtnW, createBtnH;

    // ---------------------------------------------------------------- rendering

    // Cheap relayout guard — render only re-lays out when the sync version or a
    // column's scroll changes.
    private int lastLayoutSyncVersion = -1;
    /**
     * Sentinel values that no real scroll or sync version matches, so the first render always lays
     * out.
     */
    private int lastLayoutScroll0 = Integer.MIN_VALUE, lastLayoutScroll1 = Integer.MIN_VALUE;

    /**
     * Local edits such as a category change or a delete do not bump SquadState.syncVersion, which
     * is why the input handlers call relayout() directly instead of this method.
     */
    private void relayoutIfNeeded() {
        if (lastLayoutSyncVersion == SquadState.syncVersion
                && lastLayoutScroll0 == scroll[0] && lastLayoutScroll1 == scroll[1]) return;
        relayout();
        lastLayoutSyncVersion = SquadState.syncVersion;
        lastLayoutScroll0 = scroll[0]; lastLayoutScroll1 = scroll[1];
    }

    private void relayout() {
        // Stacks cards per column from listTop. Example: two left-column squads 80 and 120 px tall
        // with scroll 0 sit at listTop and listTop + 86, and colTotalH[0] = 80 + 6 + 120 + 6 =
        // 212.
        cards.clear();
        // A squad with a live march renders in its category column as a fixed-height
        // status card; it never shows the member grid.
        UUID raidingId = raidingSquadId();
        int listTop = contentY + COL_HEAD_H + 4;
        int[] colY = { listTop, listTop };
        for (int i = 0; i < SquadState.squads.size(); i++) {
            SquadState.SquadEntry e = SquadState.squads.get(i);
            // Compared by UUID, so a squad that moves position in the list while marching still
            // gets its status card.
            boolean raiding = raidingId != null && raidingId.equals(e.id);
            // While a raid is active, empty squads other than the raiding one are hidden.
            if (raidingId != null && !raiding && e.members.isEmpty()) continue;
            // Any category other than CITY, including unknown ordinals, lands in the left column.
            int col = (e.categoryOrd == Squad.Category.CITY.ordinal()) ? 1 : 0;
            CardRect cr = new CardRect();
            cr.squadIdx = i;
            cr.col = col;
            cr.city = (col == 1);
            cr.raiding = raiding;
            cr.w = colW;
            // Ceiling division: 7 members with perRow 6 gives (7 + 5) / 6 = 2 rows. An empty squad
            // still gets one row so it has room to receive a dropped member.
            cr.gridRows = e.members.isEmpty() ? 1 : (e.members.size() + perRow - 1) / perRow;
            cr.h = cardHeight(cr);
            cr.x = colX[col];
            // Scroll is folded in here, so each CardRect holds screen coordinates and the hit
            // tests need no further offset.
            cr.y = colY[col] - scroll[col];
            cards.add(cr);
            colY[col] += cr.h + CARD_GAP;
        }
        // Totals include the last card's trailing CARD_GAP.
        colTotalH[0] = colY[0] - listTop;
        colTotalH[1] = colY[1] - listTop;
    }

    private static final int RAID_STATUS_H = 40;

    /** The squad currently marching out, or {@code null} when idle. */
    private UUID raidingSquadId() {
        // Returns a UUID only while RaidMapState reports a march; every raiding check in this
        // screen goes through this method.
        return RaidMapState.hasMarch ? RaidMapState.raidSquadId : null;
    }

    /**
     * Example for a non-raiding card with two grid rows: 18 + 4 + 2*37 + 6 = 102 px; a city card
     * adds ROLE_H + 4 = 19 for 121 px.
     */
    private int cardHeight(CardRect cr) {
        if (cr.raiding) return 68;   // fixed — status only, no member grid
        int gridH = cr.gridRows * (SLOT_SIZE + SLOT_PAD);
        int h = HEADER_H + 4 + gridH + CARD_PAD;
        if (cr.city) h += ROLE_H + 4;   // role-pill footer
        return h;
    }

    /**
     * Left empty on purpose; the render method paints its own 0x88000000 dim over the whole screen
     * instead.
     */
    @Override
    public void m_280273_(GuiGraphics g) { /* suppress vanilla background */ }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float delta) {
        // Layout comes first so the drop resolvers below test against current card rects.
        relayoutIfNeeded();

        // Reset drop indicators
        dropSquadIdx = -1; dropInsertIdx = -1; dropOnDismiss = false; dropColumn = -1;
        // Only one resolver runs at a time because dragKind holds a single value.
        if (dragKind == DragKind.MEMBER) resolveMemberDrop(mx, my);   if (dragKind == DragKind.SQUAD)  resolveSquadDrop(mx, my);

        UiFx.frame();
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x88000000);
        TabStyle.card(g, panelX, panelY, panelW, panelH);
        // One-pixel separator under the panel title, 26 px below the panel top.
        g.m_280509_(panelX + 10, panelY + 26, panelX + panelW - 10, panelY + 27, C_SEPARATOR);

        // Column headers (not scrolled)
        renderColHeader(g, 0, I18n.m_118938_("alvidor.gui.ai.col.sortie", new Object[0]), I18n.m_118938_("alvidor.gui.squads.col.sortie.sub", new Object[0]));
        renderColHeader(g, 1, I18n.m_118938_("alvidor.gui.ai.col.city", new Object[0]), I18n.m_118938_("alvidor.gui.ai.col.city.sub", new Object[0]));

        // Highlight the target column while dragging a squad, then the cards on top.
        if (dragKind == DragKind.SQUAD && dropColumn >= 0) {
            // The tint appears only when the target column differs from the dragged squad's
            // current one, because dropping on its own column changes nothing.
            SquadState.SquadEntry dragged = SquadState.squads.get(dragSquadIdx);
            int curCol = (dragged.categoryOrd == Squad.Category.CITY.ordinal()) ? 1 : 0;
            if (dropColumn != curCol) {
                g.m_280509_(colX[dropColumn], contentY, colX[dropColumn] + colW, contentY + contentH, C_COL_DROP);
            }
        }

        // Cards are clipped to the area below the column headers; cards entirely outside that band
        // are skipped before drawing, using the same bounds as cardVisible.
        int clipTop = contentY + COL_HEAD_H + 4;
        UiScale.scissor(g, contentX, clipTop, contentX + contentW, contentY + contentH);
        for (CardRect cr : cards) {
            if (cr.y + cr.h <= clipTop || cr.y >= contentY + contentH) continue;
            renderCard(g, mx, my, cr);
        }
        g.m_280618_();

        // Overlay buttons
        g.m_280262_();
        // Drawn after the clipped list so the buttons are never cut off by the scissor.
        renderDismissZone(g, mx, my);
        renderCreateButton(g, mx, my);

        // Dragged items and modals (drawn last so they sit on top)
        if (dragKind == DragKind.MEMBER) renderDraggedMember(g, mx, my);
        // Drag previews and modals are drawn last, in this order, so a modal covers any drag
        // preview.
        if (dragKind == DragKind.SQUAD)  renderDraggedSquad(g, mx, my);
        if (confirmData != null)   renderConfirmModal(g, mx, my);
        if (renameSquadIdx >= 0)        renderRenameModal(g, mx, my);
        if (retreatConfirm)             renderRetreatConfirm(g, mx, my);

        // Tooltips are suppressed during drags and modals so they never cover a dialog.
        if (idle()) renderMemberTooltip(g, mx, my);

        super.m_88315_(g, mx, my, delta);
    }

    /**
     * The badge counts every entry in SquadState.squads whose category matches this column,
     * including squads hidden during a raid; a count of zero passes null so no badge is shown.
     */
    private void renderColHeader(GuiGraphics g, int col, String title, String sub) {
        int x = colX[col];
        int y = contentY;
        // count squads in this column
        int n = 0;
        for (SquadState.SquadEntry sq : SquadState.squads) {
            boolean city = sq.categoryOrd == Squad.Category.CITY.ordinal();
            if ((col == 1) == city) n++;
        }
        TabStyle.section(g, f_96547_, x, y, colW, title, n > 0 ? String.valueOf(n) : null);
        g.m_280056_(f_96547_, sub, x + 4, y + 13 + 2, C_COL_SUB, false);
    }

    private void renderCard(GuiGraphics g, int mx, int my, CardRect cr) {
        SquadState.SquadEntry sq = SquadState.squads.get(cr.squadIdx);
        // A card is a drop target only during a member drag, because dropSquadIdx stays -1 in
        // every other state.
        boolean isTarget = dropSquadIdx == cr.squadIdx;
        int x = cr.x, y = cr.y, w = cr.w;

        // Border precedence: a raiding card always gets its own colour, then the member-drop
        // target highlight, then the normal border.
        TabStyle.drawBox(g, x, y, w, cr.h, C_CARD_BG, cr.raiding ? 0xFFCC9955 : (isTarget ? C_CARD_TARGET : C_CARD_BD));
        g.m_280509_(x + 1, y + 1, x + w - 1, y + HEADER_H, C_HEADER_STRIP);

        // Name (+ edit glyph)
        String name = truncate(sq.name, w - 90);
        // The name is truncated to leave 90 px for the glyphs and the count on the right.
        g.m_280056_(f_96547_, name, x + 6, y + 5, cr.raiding ? C_SLOT_HOV_T : C_NAME, false);
        // The press handler recomputes this x as cr.x + CARD_PAD + width + 4; CARD_PAD equals the
        // 6 used here, so the clickable area matches the drawn glyph.
        int renameBtnX = x + 6 + f_96547_.m_92895_(name) + 4;
        String renameBtn = "[✎]";
        boolean renameHov = idle() && mx >= renameBtnX && mx < renameBtnX + f_96547_.m_92895_(renameBtn) + 2
                         && my >= y + 2 && my < y + HEADER_H - 2;
        g.m_280056_(f_96547_, renameBtn, renameBtnX, y + 5, renameHov ? 0xFFD4A840 : 0xFF3A2A14, false);
        // The retreat and delete glyphs never appear together: a raiding card shows only retreat,
        // and delete needs an empty, unfolded, non-raiding squad.
        if (cr.raiding) {
            // Retreat glyph on a raiding squad — recalls the column home.
            String retreatBtn = "[⚑]";
            // Uses the shared retreatBtnX helper so the drawn and clicked positions cannot drift
            // apart.
            int retreatX = retreatBtnX(cr, sq);
            boolean retHov = idle() && mx >= retreatX && mx < retreatX + f_96547_.m_92895_(retreatBtn) + 2
                          && my >= y + 2 && my < y + HEADER_H - 2;
            g.m_280056_(f_96547_, retreatBtn, retreatX, y + 5,
                    retHov ? 0xFFE0A800 : TabStyle.mixColor(0xFFE0A800, C_CARD_BG, 0.45f), false);
        } else if (sq.members.isEmpty() && !sq.folded) {
            // The delete glyph follows the edit glyph with a 4 px gap; the press handler repeats
            // the same arithmetic.
            String delBtn = "[✕]";
            int delBtnX = renameBtnX + f_96547_.m_92895_(renameBtn) + 4;
            boolean delHov = idle() && mx >= delBtnX && mx < delBtnX + f_96547_.m_92895_(delBtn) + 2
                          && my >= y + 2 && my < y + HEADER_H - 2;
            g.m_280056_(f_96547_, delBtn, delBtnX, y + 5, delHov ? 0xFFCC4444 : TabStyle.mixColor(0xFFCC4444, C_CARD_BG, 0.55f), false);
        }
        // The /10 matches the cross-squad capacity check in commitMemberDrop; a folded squad shows
        // a grey label instead of a count.
        String cnt = sq.folded ? "§7" + I18n.m_118938_("alvidor.gui.squads.folded", new Object[0]) : (sq.members.size() + "/10");
        g.m_280056_(f_96547_, cnt, x + w - 6 - f_96547_.m_92895_(cnt), y + 5, C_COUNT, false);

        // ── raiding: a fixed-height live status panel — no member grid ──
        if (cr.raiding) {
            // The status line is centred below the header, and the early return keeps a raiding
            // card free of a grid, an insert bar and role pills.
            String status = rt(RaidMapState.statusKey());
            int statusY = y + HEADER_H + 4 + 15;
            g.m_280137_(f_96547_, status, x + w / 2, statusY, C_SLOT_HOV_T);
            return;
        }

        int slotsX = x + CARD_PAD;
        int slotsY = y + HEADER_H + 4;

        // Member grid
        for (int j = 0; j < sq.members.size(); j++) {
            // The source slot of an active member drag is drawn as an empty ghost box so the
            // member appears lifted out of the grid.
            boolean ghost = dragKind == DragKind.MEMBER && dragSquadIdx == cr.squadIdx && dragMembIdx == j;
            // Example with perRow 6: member 7 is in column 1, row 1, so it is drawn at slotsX +
            // 37, slotsY + 37.
            int sx = slotsX + (j % perRow) * (SLOT_SIZE + SLOT_PAD);
            int sy = slotsY + (j / perRow) * (SLOT_SIZE + SLOT_PAD);
            // memberWeapons may be shorter than members; missing entries fall back to
            // ItemStack.f_41583_ so renderSlot always gets a stack.
            ItemStack weapon = j < sq.memberWeapons.size() ? sq.memberWeapons.get(j) : ItemStack.f_41583_;
            renderSlot(g, mx, my, sx, sy, sq.members.get(j), weapon, ghost);
        }

        // Insert indicator
        if (isTarget && dropInsertIdx >= 0) {
            // The bar sits 2 px left of the slot at dropInsertIdx; for index n, where n is the
            // member count, it marks where the next slot would go.
            int ix = slotsX + (dropInsertIdx % perRow) * (SLOT_SIZE + SLOT_PAD) - 2;
            int iy = slotsY + (dropInsertIdx / perRow) * (SLOT_SIZE + SLOT_PAD);
            g.m_280509_(ix, iy - 2, ix + 3, iy + SLOT_SIZE + 2, C_INSERT);
        }

        // City role pills
        if (cr.city) {
            // Pills sit 4 px above the card's bottom edge, inside the ROLE_H + 4 that cardHeight
            // added for city cards.
            int ry = y + cr.h - ROLE_H - 4;
            Squad.CityRole[] roles = Squad.CityRole.values();
            // The pills split the inner width evenly after the gaps; with three roles and w = 243
            // each would be (243 - 12 - 6) / 3 = 75 px.
            int rw = (w - CARD_PAD * 2 - ROLE_GAP * (roles.length - 1)) / roles.length;
            for (int r = 0; r < roles.length; r++) {
                int rx = x + CARD_PAD + r * (rw + ROLE_GAP);
                // A pill is active when its ordinal equals the stored cityRoleOrd, so an
                // out-of-range ordinal leaves every pill inactive.
                boolean on = sq.cityRoleOrd == r;
                boolean hov = idle() && mx >= rx && mx < rx + rw && my >= ry && my < ry + ROLE_H;
                TabStyle.drawBox(g, rx, ry, rw, ROLE_H,
                        on ? C_ROLE_ON_BG : C_ROLE_BG, on ? C_ROLE_ON_BD : (hov ? 0xFF8A6030 : C_ROLE_BD));
                String lbl = truncate(I18n.m_118938_(roles[r].displayKey(), new Object[0]), rw - 4);
                g.m_280137_(f_96547_, lbl, rx + rw / 2, ry + 4, on ? C_ROLE_ON_TXT : (hov ? C_SLOT_HOV_T : C_ROLE_TXT));
            }
        }
    }

    /**
     * Slots with a weapon draw the icon at the top and the name at y + 22; slots without one
     * centre the name vertically at y + 12 and allow 2 px more text width.
     */
    private void renderSlot(GuiGraphics g, int mx, int my, int x, int y,
                             String name, ItemStack weapon, boolean ghost) {
        if (ghost) {
            TabStyle.drawBox(g, x, y, SLOT_SIZE, SLOT_SIZE, C_GHOST_BG, C_GHOST_BD);
            return;
        }
        // Hover is checked only when idle, so a slot under a dragged member does not light up.
        boolean hov = idle() && mx >= x && mx < x + SLOT_SIZE && my >= y && my < y + SLOT_SIZE;
        TabStyle.drawBox(g, x, y, SLOT_SIZE, SLOT_SIZE,
                hov ? C_SLOT_HOV_BG : C_SLOT_BG, hov ? C_SLOT_HOV_BD : C_SLOT_BD);
        if (!weapon.m_41619_()) {
            g.m_280480_(weapon, x + (SLOT_SIZE - 16) / 2, y + 3);
            String label = truncate(name, SLOT_SIZE - 2);
            g.m_280056_(f_96547_, label, x + (SLOT_SIZE - f_96547_.m_92895_(label)) / 2, y + 22,
                    hov ? C_SLOT_HOV_T : C_SLOT_TEXT, false);
        } else {
            String label = truncate(name, SLOT_SIZE - 4);
            g.m_280056_(f_96547_, label, x + (SLOT_SIZE - f_96547_.m_92895_(label)) / 2, y + 12,
                    hov ? C_SLOT_HOV_T : C_SLOT_TEXT, false);
        }
    }

    /**
     * The hover state uses the same rectangle that the press handler tests with TabStyle.in.
     */
    private void renderCreateButton(GuiGraphics g, int mx, int my) {
        boolean hov = idle() && mx >= createBtnX && mx < createBtnX + createBtnW
                && my >= createBtnY && my < createBtnY + createBtnH;
        TabStyle.drawBox(g, createBtnX, createBtnY, createBtnW, createBtnH,
                hov ? C_SLOT_HOV_BG : C_SLOT_BG, hov ? 0xFF3DB85A : TabStyle.mixColor(0xFF3DB85A, C_CARD_BG, 0.5f));
        g.m_280137_(f_96547_, "+ " + I18n.m_118938_("alvidor.gui.squads.create", new Object[0]),
                createBtnX + createBtnW / 2, createBtnY + (createBtnH - 9) / 2,
                hov ? 0xFF3DB85A : TabStyle.mixColor(0xFF3DB85A, C_SLOT_TEXT, 0.4f));
    }

    /**
     * The zone switches to red with a "release here" label only while a member drag is over it.
     */
    private void renderDismissZone(GuiGraphics g, int mx, int my) {
        boolean active = dragKind == DragKind.MEMBER && dropOnDismiss;
        TabStyle.drawBox(g, dismissX, dismissY, dismissW, dismissH,
                active ? C_DIS_ACT_BG : C_DISMISS_BG,
                active ? C_DIS_ACT_BD : C_DISMISS_BD);
        String label = I18n.m_118938_(active ? "alvidor.gui.squads.release_here" : "alvidor.gui.squads.dismiss", new Object[0]);
        g.m_280137_(f_96547_, label, dismissX + dismissW / 2, dismissY + (dismissH - 9) / 2,
                active ? C_DIS_ACT_T : C_DIS_TEXT);
    }

    private void renderDraggedMember(GuiGraphics g, int mx, int my) {
        // Guards against indices that went stale if SquadState changed mid-drag; the preview is
        // then simply not drawn.
        if (dragSquadIdx < 0) return;
        SquadState.SquadEntry sq = SquadState.squads.get(dragSquadIdx);
        if (dragMembIdx >= sq.members.size()) return;
        String name = sq.members.get(dragMembIdx);
        ItemStack weapon = dragMembIdx < sq.memberWeapons.size() ? sq.memberWeapons.get(dragMembIdx) : ItemStack.f_41583_;
        int bx = mx - SLOT_SIZE / 2;
        int by = my - SLOT_SIZE / 2;
        TabStyle.drawBox(g, bx, by, SLOT_SIZE, SLOT_SIZE, C_DRAG_BG, C_INSERT);
        if (!weapon.m_41619_()) g.m_280480_(weapon, bx + (SLOT_SIZE - 16) / 2, by + 3);
        String label = truncate(name, SLOT_SIZE - 4);
        g.m_280056_(f_96547_, label, bx + (SLOT_SIZE - f_96547_.m_92895_(label)) / 2, by + 22, C_SLOT_HOV_T, true);
    }

    private void renderDraggedSquad(GuiGraphics g, int mx, int my) {
        if (dragSquadIdx < 0) return;
        SquadState.SquadEntry sq = SquadState.squads.get(dragSquadIdx);
        // The squad drag preview is a fixed 140 px header chip, offset so the cursor sits 10 px in
        // from its left edge.
        int w = 140, h = HEADER_H + 2;
        int bx = mx - 10;
        int by = my - h / 2;
        TabStyle.drawBox(g, bx, by, w, h, C_DRAG_BG, C_INSERT);
        g.m_280056_(f_96547_, truncate(sq.name, w - 8), bx + 5, by + 6, C_SLOT_HOV_T, true);
    }

    /**
     * The dialog box is drawn before validation, but a stale index clears confirmData, so the
     * dialog vanishes on the next frame.
     */
    private void renderConfirmModal(GuiGraphics g, int mx, int my) {
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x88000000);
        int dx = (this.f_96543_ - DIAL_W) / 2;
        int dy = (this.f_96544_ - DIAL_H) / 2;
        TabStyle.drawBox(g, dx, dy, DIAL_W, DIAL_H, C_MODAL_BG, C_MODAL_BD);
        if (confirmData.squadIdx() >= SquadState.squads.size()) { confirmData = null; return; }
        SquadState.SquadEntry sq = SquadState.squads.get(confirmData.squadIdx());
        if (confirmData.membIdx() >= sq.members.size()) { confirmData = null; return; }
        String mbr = sq.members.get(confirmData.membIdx());
        g.m_280137_(f_96547_, I18n.m_118938_("alvidor.gui.squads.dismiss_q", new Object[]{mbr}), dx + DIAL_W / 2, dy + 14, C_MODAL_T1);
        g.m_280137_(f_96547_, I18n.m_118938_("alvidor.gui.squads.dismiss_from", new Object[]{sq.name}), dx + DIAL_W / 2, dy + 26, C_MODAL_T2);

        // This button geometry is repeated in handleConfirmClick; both must change together.
        int btnY = dy + DIAL_H - BTN_H - 12;
        int yesX = dx + DIAL_W / 2 - BTN_W - 8;
        int noX  = dx + DIAL_W / 2 + 8;
        boolean yH = TabStyle.in(mx, my, yesX, btnY, BTN_W, BTN_H);
        boolean nH = TabStyle.in(mx, my, noX,  btnY, BTN_W, BTN_H);
        TabStyle.drawBox(g, yesX, btnY, BTN_W, BTN_H,
                yH ? C_SLOT_HOV_BG : C_SLOT_BG, yH ? 0xFF3DB85A : TabStyle.mixColor(0xFF3DB85A, C_CARD_BG, 0.5f));
        TabStyle.drawBox(g, noX,  btnY, BTN_W, BTN_H,
                nH ? C_SLOT_HOV_BG : C_SLOT_BG, nH ? 0xFFCC4444 : TabStyle.mixColor(0xFFCC4444, C_CARD_BG, 0.5f));
        g.m_280137_(f_96547_, I18n.m_118938_("alvidor.gui.squads.yes_dismiss", new Object[0]), yesX + BTN_W / 2, btnY + 6, yH ? 0xFF3DB85A : TabStyle.mixColor(0xFF3DB85A, C_SLOT_TEXT, 0.4f));
        g.m_280137_(f_96547_, I18n.m_118938_("alvidor.gui.no", new Object[0]),       noX  + BTN_W / 2, btnY + 6, nH ? 0xFFCC4444 : TabStyle.mixColor(0xFFCC4444, C_SLOT_TEXT, 0.4f));
    }

    private void renderRenameModal(GuiGraphics g, int mx, int my) {
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x88000000);
        int dx = (this.f_96543_ - RENAME_W) / 2;
        int dy = (this.f_96544_ - RENAME_H) / 2;
        TabStyle.drawBox(g, dx, dy, RENAME_W, RENAME_H, C_MODAL_BG, C_MODAL_BD);
        // The title key follows renameMemberId, the same field commitRename uses to choose between
        // the member and squad packets.
        g.m_280137_(f_96547_, I18n.m_118938_(renameMemberId != null ? "alvidor.gui.squads.rename_member" : "alvidor.gui.squads.rename", new Object[0]), dx + RENAME_W / 2, dy + 6, C_MODAL_T1);

        // Text field
        int ebX = dx + PAD, ebY = dy + 22, ebW = RENAME_W - PAD * 2;
        TabStyle.drawBox(g, ebX - 2, ebY - 2, ebW + 4, 18, C_HEADER_STRIP, C_CARD_BD);
        // The modal is centred on the current screen size, so the box is repositioned on every
        // frame rather than once.
        renameBox.m_252865_(ebX);
        renameBox.m_253211_(ebY);
        renameBox.m_93674_(ebW);
        renameBox.m_88315_(g, mx, my, 0);

        // OK / Cancel buttons
        int btnY = dy + RENAME_H - BTN_H - 6;
        // Buttons here are 6 px from the centre, not 8 as in the other dialogs; handleRenameClick
        // uses the same 6.
        int yesX = dx + RENAME_W / 2 - BTN_W - 6;
        int noX  = dx + RENAME_W / 2 + 6;
        boolean yH = TabStyle.in(mx, my, yesX, btnY, BTN_W, BTN_H);
        boolean nH = TabStyle.in(mx, my, noX,  btnY, BTN_W, BTN_H);
        TabStyle.drawBox(g, yesX, btnY, BTN_W, BTN_H,
                yH ? C_SLOT_HOV_BG : C_SLOT_BG, yH ? 0xFF3DB85A : TabStyle.mixColor(0xFF3DB85A, C_CARD_BG, 0.5f));
        TabStyle.drawBox(g, noX,  btnY, BTN_W, BTN_H,
                nH ? C_SLOT_HOV_BG : C_SLOT_BG, nH ? 0xFFCC4444 : TabStyle.mixColor(0xFFCC4444, C_CARD_BG, 0.5f));
        g.m_280137_(f_96547_, "OK",                       yesX + BTN_W / 2, btnY + 6, yH ? 0xFF3DB85A : TabStyle.mixColor(0xFF3DB85A, C_SLOT_TEXT, 0.4f));
        g.m_280137_(f_96547_, I18n.m_118938_("alvidor.gui.cancel", new Object[0]),          noX  + BTN_W / 2, btnY + 6, nH ? 0xFFCC4444 : TabStyle.mixColor(0xFFCC4444, C_SLOT_TEXT, 0.4f));
    }

    // ---------------------------------------------------------------- raid retreat

    /** Translates {@code key} under the current locale, without arguments. */
    private static String rt(String key) { return I18n.m_118938_(key, new Object[0]); }

    /** X of the retreat (⚑) glyph on a raiding card, just after the edit glyph. */
    private int retreatBtnX(CardRect cr, SquadState.SquadEntry sq) {
        // Must mirror renderCard's header arithmetic, where CARD_PAD equals the 6 px name inset:
        // name, 4 px gap, edit glyph, 4 px gap.
        String name = truncate(sq.name, cr.w - 90);
        return cr.x + CARD_PAD + f_96547_.m_92895_(name) + 4 + f_96547_.m_92895_("[✎]") + 4;
    }

    private void renderRetreatConfirm(GuiGraphics g, int mx, int my) {
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x88000000);
        int dx = (this.f_96543_ - DIAL_W) / 2;
        int dy = (this.f_96544_ - DIAL_H) / 2;
        TabStyle.drawBox(g, dx, dy, DIAL_W, DIAL_H, C_MODAL_BG, C_MODAL_BD);
        g.m_280137_(f_96547_, rt("alvidor.gui.squads.retreat_confirm_title"), dx + DIAL_W / 2, dy + 14, C_MODAL_T1);
        g.m_280137_(f_96547_, rt("alvidor.gui.squads.retreat_confirm_line"), dx + DIAL_W / 2, dy + 26, C_MODAL_T2);

        // Repeated in handleRetreatConfirmClick; both must change together.
        int btnY = dy + DIAL_H - BTN_H - 12;
        int yesX = dx + DIAL_W / 2 - BTN_W - 8;
        int noX  = dx + DIAL_W / 2 + 8;
        boolean yH = TabStyle.in(mx, my, yesX, btnY, BTN_W, BTN_H);
        boolean nH = TabStyle.in(mx, my, noX,  btnY, BTN_W, BTN_H);
        TabStyle.drawBox(g, yesX, btnY, BTN_W, BTN_H, yH ? C_SLOT_HOV_BG : C_SLOT_BG, yH ? 0xFF3DB85A : TabStyle.mixColor(0xFF3DB85A, C_CARD_BG, 0.5f));
        TabStyle.drawBox(g, noX,  btnY, BTN_W, BTN_H, nH ? C_SLOT_HOV_BG : C_SLOT_BG, nH ? 0xFFCC4444 : TabStyle.mixColor(0xFFCC4444, C_CARD_BG, 0.5f));
        g.m_280137_(f_96547_, rt("alvidor.gui.squads.yes_retreat"), yesX + BTN_W / 2, btnY + 6, yH ? 0xFF3DB85A : TabStyle.mixColor(0xFF3DB85A, C_SLOT_TEXT, 0.4f));
        g.m_280137_(f_96547_, rt("alvidor.gui.no"),           noX  + BTN_W / 2, btnY + 6, nH ? 0xFFCC4444 : TabStyle.mixColor(0xFFCC4444, C_SLOT_TEXT, 0.4f));
    }

    /**
     * A click outside both buttons leaves the dialog open. Confirming only sends the recall packet
     * and changes no local squad state.
     */
    private void handleRetreatConfirmClick(int mx, int my) {
        int dx = (this.f_96543_ - DIAL_W) / 2;
        int dy = (this.f_96544_ - DIAL_H) / 2;
        int btnY = dy + DIAL_H - BTN_H - 12;
        int yesX = dx + DIAL_W / 2 - BTN_W - 8;
        int noX  = dx + DIAL_W / 2 + 8;
        if (TabStyle.in(mx, my, yesX, btnY, BTN_W, BTN_H)) {
            KenshiPackets.CHANNEL.sendToServer(new SquadRaidRecallPacket());
            retreatConfirm = false;
        } else if (TabStyle.in(mx, my, noX, btnY, BTN_W, BTN_H)) {
            retreatConfirm = false;
        }
    }

    private void openMemberRename(int squadIdx, int membIdx) {
        SquadState.SquadEntry sq = SquadState.squads.get(squadIdx);
        // Both the name list and the UUID list must cover the index, because the commit path sends
        // the UUID.
        if (membIdx >= sq.members.size() || membIdx >= sq.memberUUIDs.size()) return;
        renameSquadIdx = squadIdx;
        renameMemberId = sq.memberUUIDs.get(membIdx);
        renameMemberIdx = membIdx;
        // The box is prefilled with MobTypes.baseName of the displayed name rather than the raw
        // member string.
        renameBox.m_94144_(MobTypes.baseName(sq.members.get(membIdx)));
        renameBox.m_93692_(true);
    }

    private void openRename(int squadIdx) {
        // Clearing the member UUID first makes commitRename treat this as a squad rename.
        renameMemberId = null;
        renameSquadIdx = squadIdx;
        renameBox.m_94144_(SquadState.squads.get(squadIdx).name);
        renameBox.m_93692_(true);
    }

    private void commitRename() {
        // The squad list may have changed while the modal was open; an out-of-range index closes
        // the modal without sending anything.
        if (renameSquadIdx < 0 || renameSquadIdx >= SquadState.squads.size()) { renameSquadIdx = -1; return; }

        // Stripped text that is empty is discarded, but the modal still closes on both paths.
        String newName = renameBox.m_94155_().strip();
        // Member renames are only sent to the server; the displayed name stays as it is until
        // SquadState is updated from elsewhere.
        if (renameMemberId != null) {
            if (!newName.isEmpty()) KenshiPackets.CHANNEL.sendToServer(new SquadMemberRenamePacket(renameMemberId, newName));
            renameMemberId = null;
            renameSquadIdx = -1;
            return;
        }

        if (!newName.isEmpty()) {
            SquadState.SquadEntry entry = SquadState.squads.get(renameSquadIdx);
            // The local name is changed even when the entry has no id, in which case nothing is
            // sent.
            if (entry.id != null) KenshiPackets.CHANNEL.sendToServer(new SquadRenamePacket(entry.id, newName));
            entry.name = newName;
        }
        renameSquadIdx = -1;
    }

    private void renderMemberTooltip(GuiGraphics g, int mx, int my) {
        int hit = hitTestSlot(mx, my);
        if (hit < 0) return;
        // Unpacks hitTestSlot's result. Example: hit = (2 << 16) | 5 = 131077 gives squad 2,
        // member 5.
        SquadState.SquadEntry sq = SquadState.squads.get((hit >> 16) & 0xFFFF);
        int j = hit & 0xFFFF;
        if (j >= sq.members.size()) return;
        g.m_280666_(f_96547_, List.of(
                Component.m_237113_(sq.members.get(j)),
                Component.m_237115_("alvidor.gui.squads.rename_member_hint")
                        .m_130940_(ChatFormatting.GRAY)), mx, my);
    }

    /**
     * This gate decides hover highlights, the tooltip and the right-press rename; any open modal
     * or active drag makes it false.
     */
    private boolean idle() {
        return dragKind == DragKind.NONE
           && confirmData == null
           && renameSquadIdx < 0
           && !retreatConfirm;
    }

    // ---------------------------------------------------------------- mouse input

    @Override
    public boolean m_6375_(double mxD, double myD, int button) {
        // A right press opens a member rename only when idle. The relayout first makes the hit
        // test match the current squad list, and raiding cards are excluded.
        if (button == 1 && renameSquadIdx < 0 && confirmData == null && !retreatConfirm && dragKind == DragKind.NONE) {
            relayout();
            int hit = hitTestSlot((int) mxD, (int) myD);
            if (hit >= 0 && !isRaidingCard((hit >> 16) & 0xFFFF)) {
                openMemberRename((hit >> 16) & 0xFFFF, hit & 0xFFFF);
                return true;
            }
        }
        // After this line only the left button is handled.
        if (button != 0) return super.m_6375_(mxD, myD, button);
        int mx = (int) mxD, my = (int) myD;

        // Modal priority on left press: retreat confirm, then rename, then dismiss confirm; each
        // consumes the click so nothing behind it reacts.
        if (retreatConfirm) { handleRetreatConfirmClick(mx, my); return true; }
        relayout();

        if (renameSquadIdx >= 0) { handleRenameClick(mx, my); return true; }
        if (confirmData != null) { handleConfirmClick(mx, my); return true; }

        // +Create button
        if (TabStyle.in(mx, my, createBtnX, createBtnY, createBtnW, createBtnH)) {
            // Only sends the request; no local entry is added here.
            KenshiPackets.CHANNEL.sendToServer(new SquadCreatePacket());
            return true;
        }

        // Per-card clicks (rename, retreat, delete, city role pills)
        for (CardRect cr : cards) {
            // Hidden cards are skipped so scrolled-off header glyphs cannot be clicked through the
            // clip area.
            if (!cardVisible(cr)) continue;
            SquadState.SquadEntry sq = SquadState.squads.get(cr.squadIdx);
            // Rename glyph
            int renameBtnX = cr.x + CARD_PAD + f_96547_.m_92895_(truncate(sq.name, cr.w - 90)) + 4;
            // Both the rename x and its hit height of HEADER_H - 4 mirror the drawn glyph in
            // renderCard.
            if (TabStyle.in(mx, my, renameBtnX, cr.y + 2, f_96547_.m_92895_("[✎]") + 2, HEADER_H - 4)) {
                openRename(cr.squadIdx);
                return true;
            }
            // Raiding card: the retreat glyph recalls the whole squad home.
            if (cr.raiding) {
                // A hit only opens the confirmation dialog; the recall is sent from
                // handleRetreatConfirmClick.
                int retreatX = retreatBtnX(cr, sq);
                if (TabStyle.in(mx, my, retreatX, cr.y + 2, f_96547_.m_92895_("[⚑]") + 2, HEADER_H - 4)) {
                    retreatConfirm = true;
                    return true;
                }
            }
            // Delete X (empty)
            if (!cr.raiding && sq.members.isEmpty() && !sq.folded) {
                // The conditions repeat renderCard's, so the hidden delete glyph is never
                // clickable.
                int delBtnX = renameBtnX + f_96547_.m_92895_("[✎]") + 4;
                if (TabStyle.in(mx, my, delBtnX, cr.y + 2, f_96547_.m_92895_("[✕]") + 2, HEADER_H - 4)) {
                    // The entry is removed locally and the layout rebuilt before sending, so
                    // indices held in cards refer to the new list. A squad without an id cannot be
                    // deleted, though the click is still consumed.
                    if (sq.id != null) { SquadState.squads.remove(cr.squadIdx); relayout(); KenshiPackets.CHANNEL.sendToServer(new SquadDeletePacket(sq.id)); }
                    return true;
                }
            }
            // City role pills
            if (cr.city) {
                // Pill geometry repeats renderCard's city footer; changing one without the other
                // misaligns the clicks.
                int ry = cr.y + cr.h - ROLE_H - 4;
                Squad.CityRole[] roles = Squad.CityRole.values();
                int rw = (cr.w - CARD_PAD * 2 - ROLE_GAP * (roles.length - 1)) / roles.length;
                for (int r = 0; r < roles.length; r++) {
                    int rx = cr.x + CARD_PAD + r * (rw + ROLE_GAP);
                    if (TabStyle.in(mx, my, rx, ry, rw, ROLE_H)) {
                        // Local role update first, then a packet that keeps the category at CITY
                        // and sends the chosen ordinal r.
                        sq.cityRoleOrd = r;
                        if (sq.id != null) KenshiPackets.CHANNEL.sendToServer(
                                new SquadCategoryPacket(sq.id, Squad.Category.CITY.ordinal(), r));
                        return true;
                    }
                }
            }
        }

        // Member drag start (slot hit test)
        int hit = hitTestSlot(mx, my);
        // Slots are tested before headers, so a press inside a grid always starts a member drag,
        // never a squad drag.
        if (hit >= 0 && !isRaidingCard((hit >> 16) & 0xFFFF)) {
            dragSquadIdx = (hit >> 16) & 0xFFFF;
            dragMembIdx  =  hit & 0xFFFF;
            dragKind = DragKind.MEMBER;
            return true;
        }
        // Squad drag start (header strip only)
        for (CardRect cr : cards) {
            // Header glyph clicks have already returned above, so only the rest of the header
            // strip starts a squad drag.
            if (!cardVisible(cr) || cr.raiding) continue;   // a raiding squad can't be re-categorised
            if (TabStyle.in(mx, my, cr.x, cr.y, cr.w, HEADER_H)) {
                dragSquadIdx = cr.squadIdx;
                dragKind = DragKind.SQUAD;
                return true;
            }
        }
        return super.m_6375_(mxD, myD, button);
    }

    /**
     * Returns false for a squad that has no laid-out card, for example an empty squad hidden
     * during a raid.
     */
    private boolean isRaidingCard(int squadIdx) {
        for (CardRect cr : cards) if (cr.squadIdx == squadIdx) return cr.raiding;
        return false;
    }

    /**
     * Release commits the active drag, then resets the drag state and relayouts so the cards
     * reflect the edited lists.
     */
    @Override
    public boolean m_6348_(double mxD, double myD, int button) {
        if (button != 0) return super.m_6348_(mxD, myD, button);
        int mx = (int) mxD, my = (int) myD;
        if (dragKind == DragKind.MEMBER) {
            // The commit runs before the indices are reset because it reads dragSquadIdx and
            // dragMembIdx.
            commitMemberDrop(mx, my);
            dragKind = DragKind.NONE; dragMembIdx = -1; dragSquadIdx = -1;
            relayout();
            return true;
        }
        if (dragKind == DragKind.SQUAD)  {
            commitSquadDrop(mx, my);
            dragKind = DragKind.NONE; dragSquadIdx = -1;
            relayout();
            return true;
        }
        return super.m_6348_(mxD, myD, button);
    }

    /**
     * Returns true during a drag so movement events are consumed; the cursor position itself is
     * read in render.
     */
    @Override
    public boolean m_7979_(double mx, double my, int button, double ddx, double ddy) {
        return dragKind != DragKind.NONE;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // The column under the cursor scrolls; each wheel unit moves 18 px. Example: colTotalH 500
        // with contentH 300 gives max = 500 - 274 = 226.
        if (confirmData != null) return true;
        int col = mx >= colX[1] ? 1 : 0;
        int max = Math.max(0, colTotalH[col] - (contentH - COL_HEAD_H - 4));
        // Clamping to 0..max keeps the first card from leaving the top and stops scrolling past
        // the last card; a column shorter than the view gets max 0 and does not scroll.
        scroll[col] = (int) Math.max(0, Math.min(max, scroll[col] - delta * 18));
        return true;
    }

    // ---------------------------------------------------------------- keyboard

    private static final int GLFW_KEY_ENTER = 257, GLFW_KEY_ESCAPE = 256, GLFW_KEY_KP_ENTER = 335;

    /**
     * While renaming, every key is consumed: the two Enter keys commit, Escape cancels, and all
     * others go to the text box.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int mods) {
        if (renameSquadIdx >= 0) {
            if (keyCode == GLFW_KEY_ENTER || keyCode == GLFW_KEY_KP_ENTER) { commitRename(); return true; }
            if (keyCode == GLFW_KEY_ESCAPE)    { renameSquadIdx = -1; renameMemberId = null; return true; }
            renameBox.m_7933_(keyCode, scanCode, mods);
            return true;
        }
        // Escape closes the innermost state first (retreat dialog, dismiss dialog, then an active
        // drag) and only otherwise reaches super.
        if (keyCode == GLFW_KEY_ESCAPE) {
            if (retreatConfirm) { retreatConfirm = false; return true; }
            if (confirmData != null) { confirmData = null; return true; }
            if (dragKind != DragKind.NONE) {
                dragKind = DragKind.NONE; dragMembIdx = -1; dragSquadIdx = -1;
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, mods);
    }

    @Override
    public boolean m_5534_(char c, int mods) {
        // Typed characters reach the box only while the rename modal is open.
        if (renameSquadIdx >= 0) { renameBox.m_5534_(c, mods); return true; }
        return super.m_5534_(c, mods);
    }

    @Override
    public boolean m_7043_() { return false; }

    // ---------------------------------------------------------------- helpers

    private boolean cardVisible(CardRect cr) {
        // Same bounds as the render-time cull, so clicks and drops can only land on cards that are
        // at least partly drawn.
        int clipTop = contentY + COL_HEAD_H + 4;
        return cr.y + cr.h > clipTop && cr.y < contentY + contentH;
    }

    private void resolveMemberDrop(int mx, int my) {
        // The dismiss zone is tested before the cards and wins over them.
        if (TabStyle.in(mx, my, dismissX, dismissY, dismissW, dismissH)) {
            dropOnDismiss = true; return;
        }
        for (CardRect cr : cards) {
            // Raiding cards never become member-drop targets.
            if (!cardVisible(cr) || cr.raiding) continue;
            if (TabStyle.in(mx, my, cr.x, cr.y, cr.w, cr.h)) {
                dropSquadIdx = cr.squadIdx;
                dropInsertIdx = nearestInsertIdx(cr, mx, my);
                return;
            }
        }
    }

    /** Returns the nearest insertion index (0..n) in {@code cr}'s grid for member ghost drop. */
    private int nearestInsertIdx(CardRect cr,int mx,int my) {
        // Returns 0..n inclusive, where n is the member count; n means append after the last
        // member.
        SquadState.SquadEntry sq=SquadState.squads.get(cr.squadIdx);
        int n=sq.members.size();
        // An empty card has a single possible position.
        if(n==0) return 0;  // empty card — always insert at 0

        int slotsX=cr.x+CARD_PAD;
        int slotsY=cr.y+HEADER_H+4;
        // The candidate for index j is the left edge of slot j at its vertical centre, so the
        // nearest edge decides which two members the drop falls between.
        int best=n;
        double bestD=Double.MAX_VALUE;

        // Check slot-left of each position (0..n)
        for(int j=0;j<=n;j++){
            // j == n gives the left edge of the next free slot, which allows dropping after the
            // last member. Example: n = 3, perRow 6, cursor just right of slot 2 is nearest to j =
            // 3.
            int cxp=slotsX+(j%perRow)*(SLOT_SIZE+SLOT_PAD);
            int cyp=slotsY+(j/perRow)*(SLOT_SIZE+SLOT_PAD)+SLOT_SIZE/2;
            double d=Math.hypot(mx-cxp,my-cyp);
            if(d<bestD){
                bestD=d;
                best=j;
            }
        }
        return best;
    }

    /** Hit-tests the two columns and records the target column under the cursor. */
    private void resolveSquadDrop(int mx, int my) {
        // Outside the content band vertically, or in the COL_GAP between columns, dropColumn stays
        // -1 and the drop is ignored.
        if (my < contentY || my >= contentY + contentH) return;
        if (mx >= colX[0] && mx < colX[0] + colW) dropColumn = 0;
        else if (mx >= colX[1] && mx < colX[1] + colW) dropColumn = 1;
    }

    /** Drop handler for whole-squad drag — moves the squad to the category of the column it
     *  was dropped on and sends the change to the server. */
    private void commitSquadDrop(int mx, int my) {
        // Re-resolves at the release position instead of trusting the last frame's indicator.
        resolveSquadDrop(mx, my);
        if (dropColumn < 0 || dragSquadIdx < 0) return;
        SquadState.SquadEntry sq = SquadState.squads.get(dragSquadIdx);
        // Column 1 maps to CITY and column 0 to SORTIE.
        int targetCat = (dropColumn == 1) ? Squad.Category.CITY.ordinal() : Squad.Category.SORTIE.ordinal();
        // Dropping a squad on its own column sends nothing.
        if (sq.categoryOrd == targetCat) return;
        // The current cityRoleOrd is sent along, so the squad keeps its role across category
        // changes; without an id only the local copy changes.
        sq.categoryOrd = targetCat;                       // optimistic local update
        if (sq.id != null) KenshiPackets.CHANNEL.sendToServer(
                new SquadCategoryPacket(sq.id, targetCat, sq.cityRoleOrd));
    }

    /** Drop handler for member drag — Sync to server for persistence. */
    private void commitMemberDrop(int mx, int my) {
        // A dismiss drop only records the indices; the actual removal waits for the confirm
        // dialog.
        resolveMemberDrop(mx, my);
        if (dropOnDismiss) {
            confirmData = new ConfirmData(dragSquadIdx, dragMembIdx);
            return;
        }
        // A release over no card and not on the dismiss zone cancels the drag with no changes.
        if (dropSquadIdx < 0) return;

        SquadState.SquadEntry src = SquadState.squads.get(dragSquadIdx);
        SquadState.SquadEntry dest = SquadState.squads.get(dropSquadIdx);
        // Protects against a source list that shrank during the drag.
        if (dragMembIdx >= src.members.size()) return;

        String mbr = src.members.get(dragMembIdx);
        UUID mbrUUID = dragMembIdx < src.memberUUIDs.size() ? src.memberUUIDs.get(dragMembIdx) : null;
        ItemStack mbrWeapon = dragMembIdx < src.memberWeapons.size() ? src.memberWeapons.get(dragMembIdx) : ItemStack.f_41583_;
        // Falls back to appending when no insert point was resolved.
        int ins = dropInsertIdx >= 0 ? dropInsertIdx : dest.members.size();

        // A reorder within one squad is purely local. Example: [A, B, C, D], dragging B (index 1)
        // to insert point 3: removing B gives [A, C, D], then adj = 3 - 1 = 2 gives [A, C, B, D].
        if (dropSquadIdx == dragSquadIdx) {
            // Same-squad move — no server call needed
            src.members.remove(dragMembIdx);
            if (mbrUUID != null) src.memberUUIDs.remove(dragMembIdx);
            if (dragMembIdx < src.memberWeapons.size()) src.memberWeapons.remove(dragMembIdx);
            // Insert points after the source shift down by one once the source is removed; min
            // keeps the index inside the shortened list.
            int adj = Math.min(dragMembIdx < ins ? ins - 1 : ins, src.members.size());
            src.members.add(adj, mbr);
            if (mbrUUID != null) src.memberUUIDs.add(adj, mbrUUID);
            // The weapons list may be shorter than members, so its insert index is clamped
            // separately.
            src.memberWeapons.add(Math.min(adj, src.memberWeapons.size()), mbrWeapon);
        } else {
            // Cross-squad move — check capacity and persist via packet
            if (dest.members.size() < 10 && mbrUUID != null
                    && src.id != null && dest.id != null) {
                // Optimistic local update
                src.members.remove(dragMembIdx);
                // Moves across squads need room below 10 members, a member UUID and both squad
                // ids; if any is missing the drop is silently ignored.
                src.memberUUIDs.remove(dragMembIdx);
                if (dragMembIdx < src.memberWeapons.size()) src.memberWeapons.remove(dragMembIdx);
                // The index is clamped to the destination's size, and the same finalIns is sent so
                // the server's insert position matches the local one.
                int finalIns = Math.min(ins, dest.members.size());
                dest.members.add(finalIns, mbr);
                dest.memberUUIDs.add(finalIns, mbrUUID);
                dest.memberWeapons.add(Math.min(finalIns, dest.memberWeapons.size()), mbrWeapon);
                // Persist the move on the server
                KenshiPackets.CHANNEL.sendToServer(
                        new SquadMemberMovePacket(mbrUUID, src.id, dest.id, finalIns));
            }
        }
    }

    /**
     * Removes the member from each parallel list only where that list is long enough, then sends
     * the two-argument SquadMemberMovePacket with the member UUID and the source squad id.
     */
    private void handleConfirmClick(int mx, int my) {
        int btnY = (this.f_96544_ - DIAL_H) / 2 + DIAL_H - BTN_H - 12;
        int dx = (this.f_96543_ - DIAL_W) / 2;
        int yesX = dx + DIAL_W / 2 - BTN_W - 8;
        int noX  = dx + DIAL_W / 2 + 8;

        if (TabStyle.in(mx, my, yesX, btnY, BTN_W, BTN_H)) {
            SquadState.SquadEntry entry = SquadState.squads.get(confirmData.squadIdx());
            int membIdx = confirmData.membIdx();
            UUID mbrUUID = membIdx < entry.memberUUIDs.size() ? entry.memberUUIDs.get(membIdx) : null;
            if (membIdx < entry.members.size()) entry.members.remove(membIdx);
            if (membIdx < entry.memberUUIDs.size()) entry.memberUUIDs.remove(membIdx);
            if (membIdx < entry.memberWeapons.size()) entry.memberWeapons.remove(membIdx);
            // Without a UUID or a squad id only the local lists change.
            if (mbrUUID != null && entry.id != null)
                KenshiPackets.CHANNEL.sendToServer(
                        new SquadMemberMovePacket(mbrUUID, entry.id));
            confirmData = null;
        } else if (TabStyle.in(mx, my, noX, btnY, BTN_W, BTN_H)) {
            confirmData = null;
        }
    }

    /**
     * A click outside both buttons leaves the modal open; Cancel clears both fields so the next
     * open starts clean.
     */
    private void handleRenameClick(int mx, int my) {
        int dx = (this.f_96543_ - RENAME_W) / 2;
        int dy = (this.f_96544_ - RENAME_H) / 2;
        int btnY = dy + RENAME_H - BTN_H - 6;
        int yesX = dx + RENAME_W / 2 - BTN_W - 6;
        int noX  = dx + RENAME_W / 2 + 6;

        if (TabStyle.in(mx, my, yesX, btnY, BTN_W, BTN_H)) {
            commitRename();
        } else if (TabStyle.in(mx, my, noX, btnY, BTN_W, BTN_H)) {
            renameSquadIdx = -1; renameMemberId = null;
        }
    }

    /** Returns packed (squadIdx << 16 | memberIdx), or -1. Mouse coords in screen-space. */
    private int hitTestSlot(int mx, int my) {
        // Packs squadIdx << 16 | memberIdx; unpacking with & 0xFFFF assumes both indices stay
        // below 65536. Raiding cards are not skipped here, so callers check isRaidingCard
        // themselves.
        for (CardRect cr : cards) {
            if (!cardVisible(cr)) continue;
            SquadState.SquadEntry sq = SquadState.squads.get(cr.squadIdx);
            int slotsX = cr.x + CARD_PAD;
            int slotsY = cr.y + HEADER_H + 4;
            for (int j = 0; j < sq.members.size(); j++) {
                int sx = slotsX + (j % perRow) * (SLOT_SIZE + SLOT_PAD);
                int sy = slotsY + (j / perRow) * (SLOT_SIZE + SLOT_PAD);
                if (TabStyle.in(mx, my, sx, sy, SLOT_SIZE, SLOT_SIZE)) return (cr.squadIdx << 16) | j;
            }
        }
        return -1;
    }

    /**
     * Below 6 px returns an empty string. Otherwise it trims one character at a time until text
     * plus the ellipsis fits, but always keeps at least one character, so the result can still be
     * wider than maxPx.
     */
    private String truncate(String text, int maxPx) {
        if (maxPx < 6) return "";
        if (f_96547_.m_92895_(text) <= maxPx) return text;
        while (text.length() > 1 && f_96547_.m_92895_(text + "…") > maxPx)
            text = text.substring(0, text.length() - 1);
        return text + "…";
    }
}
