/*
 * Draws the squads held in SquadState.squads as cards in two scrollable columns, placing each by
 * its category, and turns clicks and drags on those cards into squad packets for the server.
 * layout() rebuilds the Card list from the shared squad list on every frame and on every press or
 * release, so drawing, hit-testing and dropping all use the same current geometry. A press either
 * acts at once (rename prompts, delete, city role) or records a drag by both list index and UUID.
 * The release re-resolves that drag after layout() and hands it to dropSquad or dropMember.
 * Several actions edit the local entry before sending, so the window shows the change until the
 * next sync replaces it.
 */
package com.alvidor.client.ui.screens;

import com.alvidor.client.gui.SquadState;
import com.alvidor.client.ui.Confirm;
import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.KeyHint;
import com.alvidor.client.ui.Notify;
import com.alvidor.client.ui.Portrait;
import com.alvidor.client.ui.Prompt;
import com.alvidor.client.ui.Sounds;
import com.alvidor.client.ui.Ui;
import com.alvidor.command.MobTypes;
import com.alvidor.network.KenshiPackets;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.SquadCategoryPacket;
import com.alvidor.squad.network.SquadCreatePacket;
import com.alvidor.squad.network.SquadDeletePacket;
import com.alvidor.squad.network.SquadMemberMovePacket;
import com.alvidor.squad.network.SquadMemberRenamePacket;
import com.alvidor.squad.network.SquadRenamePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Squads window.
 *
 *  • Two COLUMNS — sortie squads and city squads. Drag a squad's header onto
 *    the other column to change its category.
 *  • Drag a member within a squad to reorder, onto another squad to move them,
 *    or onto the release zone to free them. Right-click a member to rename.
 *  • A campaigning squad shows a single banner instead of its members.
 */
public class SquadsScreen extends KWindow {

    private static final int W = 600, H = 300;
    /**
     * PER_ROW, STEP and STEP_Y place member portraits in a grid, e.g. member 7 sits at column 7 %
     * 6 = 1 and row 7 / 6 = 1, so it is offset 4 + 46 px across and 50 px down from the start of
     * the member area; HEAD is the card header height.
     */
    private static final int COL_W = 290, PER_ROW = 6, STEP = 46, STEP_Y = 50, HEAD = 13;
    /**
     * Shown as the denominator of each squad's count and checked before a member is moved into
     * another squad.
     */
    private static final int MAX_MEMBERS = 10;

    /**
     * One Card per squad entry in list order, rebuilt by layout(); each rectangle is already
     * shifted by its column's scroll.
     */
    private final List<Card> cards = new ArrayList<>();
    /**
     * Pixel offset for column 0 (sortie) and column 1 (city), kept between 0 and total minus
     * (listH - 16) by the scroll handler.
     */
    private final int[] scroll = new int[2];       // per column
    /**
     * Content height of each column from the last layout(), used only to bound scrolling.
     */
    private final int[] total = new int[2];
    /**
     * Index of the dragged squad in SquadState.squads and of the dragged member within it; -1
     * means no drag. These indexes can go stale after a sync, so layout() recomputes them from
     * dragId and dragWho.
     */
    private int dragSquad = -1, dragMember = -1;
    /** The dragged squad's id and member, so a drag follows them when a sync rebuilds the list. */
    private UUID dragId, dragWho;
    /**
     * True when the squad header is being dragged to change category; dragMember is then ignored.
     */
    private boolean dragHeader;
    /**
     * Vertical extent of the column area, set in build() and shared by drawing, hit-tests and
     * drops.
     */
    private int listTop, listH;

    public SquadsScreen() {
        super(Component.m_237115_("alvidor.group.squads"), W, H, Groups.squad(), 0);
    }

    @Override
    protected void build() {
        // The list begins 17 px below the window top, and listH leaves 7 px margin, the 20 px
        // button row and a 4 px gap at the bottom, i.e. h minus 48.
        listTop = top + 17;
        listH = h - 17 - 7 - 20 - 4;
        // The button row shares its y with the release zone drawn in content() and tested in
        // dropMember(); the zone width w - 14 - 150 - 4 leaves room for this 150 px button plus a
        // 4 px gap.
        int by = top + h - 7 - 20;
        // The create button only sends SquadCreatePacket; no local entry is added here, so a new
        // card appears only once SquadState changes.
        m_142416_(KButton.of(left + w - 7 - 150, by, 150, Component.m_237115_("alvidor.squads.create"),
                b -> send((KButton) b, () -> KenshiPackets.CHANNEL.sendToServer(new SquadCreatePacket()))));
    }

    /**
     * Left edge of column c: column 0 at left + 7, column 1 at left + 7 + 296 = left + 303.
     */
    private int colX(int c) { return left + 7 + c * (COL_W + 6); }

    private void layout() {
        // While a drag is active, find its squad again by id, because a sync may have replaced or
        // reordered the list; if the squad or the dragged member is gone, the whole drag is
        // cancelled.
        if (dragSquad >= 0) {
            dragSquad = -1;
            for (int i = 0; i < SquadState.squads.size(); i++) if (Objects.equals(SquadState.squads.get(i).id, dragId)) dragSquad = i;
            if (dragSquad >= 0 && !dragHeader) dragMember = SquadState.squads.get(dragSquad).memberUUIDs.indexOf(dragWho);
            if (dragSquad < 0 || (!dragHeader && dragMember < 0)) { dragSquad = -1; dragMember = -1; dragHeader = false; }
        }
        cards.clear();
        // Running y for each column, starting 14 px below the list top to leave space for the
        // column title.
        int[] y = { listTop + 14, listTop + 14 };
        for (int i = 0; i < SquadState.squads.size(); i++) {
            SquadState.SquadEntry e = SquadState.squads.get(i);
            boolean raiding = e.campaign();
            // Any category other than CITY lands in the sortie column.
            int col = (e.categoryOrd == Squad.Category.CITY.ordinal()) ? 1 : 0;
            // At least one row, so an empty squad still has room; 7 members give (7 + 5) / 6 = 2
            // rows.
            int rows = Math.max(1, (e.members.size() + PER_ROW - 1) / PER_ROW);
            // Header plus either a 16 px banner or the portrait rows, plus 16 px for the role
            // selector on non-campaigning city cards, plus 3 px padding; a sortie squad of 7 gives
            // 13 + 102 + 3 = 118, and the next card in that column starts 122 px lower.
            int ch = HEAD + (raiding ? 16 : rows * STEP_Y + 2) + (col == 1 && !raiding ? 16 : 0) + 3;
            cards.add(new Card(i, col, colX(col) + 3, y[col] - scroll[col], COL_W - 6, ch, col == 1, raiding));
            y[col] += ch + 4;
        }
        // Column heights exclude the 14 px title offset, so each is the sum of its card heights
        // and 4 px gaps.
        total[0] = y[0] - listTop - 14; total[1] = y[1] - listTop - 14;
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        // Laid out every frame, so cards follow the latest SquadState without any explicit
        // refresh.
        layout();

        // ---- Two columns ---------------------------------------------------
        for (int c = 0; c < 2; c++) {
            Ui.dark(g, colX(c), listTop, COL_W, listH);
            // A column title is highlighted while a dragged header is over that column, marking it
            // as the drop target.
            Ui.textLit(g, Component.m_237115_(c == 0 ? "alvidor.squads.sortie" : "alvidor.squads.city"),
                    colX(c) + 5, listTop + 3,
                    dragHeader && dropColumn(mx, my) == c ? 0xFF7A6448 : 0xFFF2E8CC);
        }
        // This call and the one after the loop bracket card drawing with the list rectangle below
        // the column titles, so scrolled cards do not paint over the titles.
        g.m_280588_(left + 7, listTop + 13, left + w - 7, listTop + listH - 1);
        for (Card cr : cards) card(g, cr, mx, my);
        g.m_280618_();

        // empty hints per column
        for (int c = 0; c < 2; c++) {
            boolean any = false;
            // A column counts as empty when no card's x falls inside its bounds.
            for (Card cr : cards) if (cr.x >= colX(c) && cr.x < colX(c) + COL_W) { any = true; break; }
            if (!any) Ui.para(g, Component.m_237115_(c == 0 ? "alvidor.squads.empty_sortie"
                            : "alvidor.squads.empty_city"),
                    colX(c) + 5, listTop + 17, COL_W - 10, 0xFFB0A088, false);
        }

        // ---- Release zone (drop a member here to free them, with a warning) --
        int zx = left + 7, zy = top + h - 7 - 20, zw = w - 14 - 150 - 4;
        // The release zone reacts only to member drags, never to header drags.
        boolean over = dragSquad >= 0 && !dragHeader && Ui.in(mx, my, zx, zy, zw, 20);
        Ui.dark(g, zx, zy, zw, 20);
        if (over) g.m_280509_(zx + 1, zy + 1, zx + zw - 1, zy + 20 - 1, 0xFF8A2A1A);
        Ui.textCenter(g, Component.m_237115_("alvidor.squads.release_zone"), zx + zw / 2, zy + 6,
                over ? 0xFFFFFFFF : 0xFFB0A088, true);
    }

    private void card(GuiGraphics g, Card cr, int mx, int my) {
        SquadState.SquadEntry e = SquadState.squads.get(cr.idx);
        // Other squads' cards under a dragged member get a highlighted border; capacity is only
        // checked on drop.
        boolean target = dragSquad >= 0 && !dragHeader && dragSquad != cr.idx && Ui.in(mx, my, cr.x, cr.y, cr.w, cr.h);
        g.m_280509_(cr.x, cr.y, cr.x + cr.w, cr.y + cr.h, 0xFF3E2A1D);
        boolean war = cr.raiding && e.campaignKind != 2;   // war/raid = red, caravan stays default
        int bd = target ? 0xFF7A6448 : war ? 0xFF8A2A1A : 0xFF0B0704;
        g.m_280509_(cr.x, cr.y, cr.x + cr.w, cr.y + 1, bd);
        g.m_280509_(cr.x, cr.y + cr.h - 1, cr.x + cr.w, cr.y + cr.h, bd);
        g.m_280509_(cr.x, cr.y, cr.x + 1, cr.y + cr.h, bd);
        g.m_280509_(cr.x + cr.w - 1, cr.y, cr.x + cr.w, cr.y + cr.h, bd);

        Ui.textLit(g, "≡", cr.x + 4, cr.y + 3, 0xFFB0A088);
        Component name = Ui.fit(Component.m_237113_(e.name), 120);
        Ui.textLit(g, name, cr.x + 12, cr.y + 3, 0xFFE6DCC3);
        // x of the pencil icon, 2 px after the fitted name; the press handler recomputes the same
        // value, so both must change together.
        int nx = cr.x + 14 + Ui.font().m_92852_(name);
        Ui.textLit(g, "✎", nx, cr.y + 3, Ui.in(mx, my, nx, cr.y + 1, 9, 11) ? 0xFF7A6448 : 0xFFB0A088);
        // The delete icon appears only for empty squads that are not campaigning, the same
        // condition the press handler checks.
        if (e.members.isEmpty() && !cr.raiding)
            Ui.textLit(g, "✕", nx + 12, cr.y + 3, Ui.in(mx, my, nx + 12, cr.y + 1, 9, 11) ? 0xFFE06A52 : 0xFFB0A088);
        // Count + stance (the city role for city squads).
        String stance = cr.city
                ? I18n("alvidor.squads.role."
                        + Squad.CityRole.values()[Math.min(e.cityRoleOrd,
                                Squad.CityRole.values().length - 1)]
                        .name().toLowerCase(Locale.ROOT))
                : e.attackDisplay;
        Component right = Component.m_237113_(e.members.size() + "/" + MAX_MEMBERS + " · " + stance);
        // The right-hand text is fitted to the width left after the name and its icons, with 30 px
        // spare.
        Ui.textRight(g, Ui.fit(right, cr.w - (nx - cr.x) - 30), cr.x + cr.w - 4, cr.y + 3,
                war ? 0xFFE06A52 : 0xFFB0A088, true);

        int y = cr.y + HEAD;
        // Campaigning cards stop after the banner, which also matches the shorter height layout()
        // gave them.
        if (cr.raiding) {   // raiding/campaigning: a single banner, no members, no role
            Component banner = Component.m_237115_(e.campaignKind == 2
                    ? "alvidor.squads.in_caravan" : "alvidor.squads.in_raid");
            Ui.textLit(g, banner, cr.x + 5, y + 3, war ? 0xFFBEB840 : 0xFFE6DCC3);
            return;
        }
        if (cr.city) {   // city role selector
            Squad.CityRole[] roles = Squad.CityRole.values();
            // Splits the width minus 8 px margin and 2 px gaps evenly, e.g. a card width of 284
            // with three roles gives (284 - 8 - 4) / 3 = 90 px per button.
            int rw = (cr.w - 8 - (roles.length - 1) * 2) / roles.length;
            for (int r = 0; r < roles.length; r++) {
                int rx = cr.x + 4 + r * (rw + 2);
                boolean sel = (r == e.cityRoleOrd);
                boolean h = Ui.in(mx, my, rx, y, rw, 14);
                Ui.button(g, rx, y, rw, 14, sel ? Ui.Kind.PRIMARY : Ui.Kind.NORMAL, h && !sel, sel, false);
                Ui.buttonLabel(g, rx, y, rw, 14,
                        Component.m_237115_("alvidor.squads.role." + roles[r].name().toLowerCase(Locale.ROOT)), sel, false);
            }
            y += 16;
        }
        for (int j = 0; j < e.members.size(); j++) {
            // The slot of the member being dragged is drawn as a dark placeholder while the
            // overlay draws its portrait at the cursor.
            if (dragSquad == cr.idx && dragMember == j && !dragHeader) {
                g.m_280509_(cr.x + 4 + (j % PER_ROW) * STEP, y + (j / PER_ROW) * STEP_Y,
                        cr.x + 4 + (j % PER_ROW) * STEP + 44,
                        y + (j / PER_ROW) * STEP_Y + 48, 0xFF0C0704);
                continue;
            }
            int px = cr.x + 4 + (j % PER_ROW) * STEP, py = y + (j / PER_ROW) * STEP_Y;
            // memberUUIDs and memberWeapons can be shorter than members; a missing entry gives a
            // null entity or an empty stack.
            LivingEntity le =
                    j < e.memberUUIDs.size() ? Portrait.find(e.memberUUIDs.get(j)) : null;
            ItemStack wpn =
                    j < e.memberWeapons.size() ? e.memberWeapons.get(j) : ItemStack.f_41583_;
            Portrait.draw(g, px, py, shortName(e.members.get(j)), le, wpn,
                    Ui.in(mx, my, px, py, 44, 48), false, mx, my);
        }
    }

    @Override
    protected void overlay(GuiGraphics g, int mx, int my, float pt) {
        // The overlay draws the dragged portrait offset so the cursor sits near its centre.
        if (dragSquad >= 0 && !dragHeader) {   // drag portrait
            SquadState.SquadEntry e = SquadState.squads.get(dragSquad);
            // Guards against the member list having shrunk since the drag started.
            if (dragMember >= e.members.size()) return;
            LivingEntity le =
                    dragMember >= e.memberUUIDs.size() ? null : Portrait.find(e.memberUUIDs.get(dragMember));
            Portrait.draw(g, mx - 16, my - 17, shortName(e.members.get(dragMember)),
                    le, ItemStack.f_41583_, true, false, mx, my);
            return;
        }
        if (dragHeader && dragSquad >= 0) {
            Ui.hudPlate(g, mx + 6, my, 120, 14);
            Ui.textLit(g, Ui.fit(Component.m_237113_(SquadState.squads.get(dragSquad).name), 112),
                    mx + 10, my + 3, 0xFFF2E8CC);
            return;
        }
        // hovering a member → detailed tooltip (name · worst health · hunger)
        int[] hit = hitMember(mx, my);
        if (hit != null) {
            SquadState.SquadEntry e = SquadState.squads.get(hit[0]);
            LivingEntity le =
                    hit[1] < e.memberUUIDs.size() ? Portrait.find(e.memberUUIDs.get(hit[1])) : null;
            List<Component> tip = new ArrayList<>();
            tip.add(Component.m_237113_(e.members.get(hit[1])));
            // Negative values mean the data is unavailable and that line is omitted; hunger below
            // 15 is coloured as a warning.
            float wst = Portrait.worst(le);
            if (wst >= 0f) tip.add(Component.m_237110_("alvidor.squads.tip_worst",
                    Math.round(wst * 100)).m_130938_(s -> s.m_178520_(Portrait.worstColor(wst))));
            int hg = Portrait.hunger(le);
            if (hg >= 0) tip.add(Component.m_237110_("alvidor.squads.tip_fed", hg)
                    .m_130938_(s -> s.m_178520_(hg < 15 ? 0xFFE06A52 : 0xFFB0A088)));
            if (le == null) tip.add(Component.m_237115_("alvidor.squads.tip_far")
                    .m_130938_(s -> s.m_178520_(0xFFB0A088)));
            tip.add(Component.m_237110_("alvidor.squads.tip_actions", KeyHint.rmb())
                    .m_130938_(s -> s.m_178520_(0xFFB0A088)));
            g.m_280666_(f_96547_, tip, mx, my);
        }
    }

    // --- input ----------------------------------------------------------------

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Widgets handled by the superclass, such as the create button, take precedence; layout()
        // then makes the hit-tests match current geometry.
        if (super.m_6375_(mx, my, btn)) return true;
        layout();

        // Right-click a member → rename.
        int[] hit = hitMember(mx, my);
        // A right-click renames by UUID; a member without one cannot be renamed, but the click is
        // still consumed.
        if (btn == 1 && hit != null) {
            SquadState.SquadEntry e = SquadState.squads.get(hit[0]);
            if (hit[1] < e.memberUUIDs.size()) {
                UUID id = e.memberUUIDs.get(hit[1]);
                f_96541_.m_91152_(new Prompt(this,
                        Component.m_237115_("alvidor.squads.rename_member"),
                        MobTypes.baseName(e.members.get(hit[1])), 32,
                        Component.m_237115_("alvidor.ui.rename"),
                        v -> KenshiPackets.CHANNEL.sendToServer(new SquadMemberRenamePacket(id, v))));
            }
            return true;
        }
        // Buttons other than the first two are not handled.
        if (btn != 0) return false;

        for (Card cr : cards) {
            SquadState.SquadEntry e = SquadState.squads.get(cr.idx);
            Component name = Ui.fit(Component.m_237113_(e.name), 120);
            int nx = cr.x + 14 + Ui.font().m_92852_(name);
            // Header icons of cards scrolled under the column titles or below the list are
            // ignored.
            if (my < listTop + 13 || my > listTop + listH) continue;
            if (Ui.in(mx, my, nx, cr.y + 1, 9, 11)) {
                f_96541_.m_91152_(new Prompt(this,
                        Component.m_237115_("alvidor.squads.rename"), e.name, 32,
                        Component.m_237115_("alvidor.ui.rename"),
                        v -> { if (e.id != null) KenshiPackets.CHANNEL.sendToServer(new SquadRenamePacket(e.id, v)); }));
                return true;
            }
            if (e.members.isEmpty() && !cr.raiding && Ui.in(mx, my, nx + 12, cr.y + 1, 9, 11) && e.id != null) {
                // The entry is removed locally before sending, and the handler returns at once
                // because the remaining card indexes are now stale.
                SquadState.squads.remove(cr.idx); KenshiPackets.CHANNEL.sendToServer(new SquadDeletePacket(e.id));
                return true;
            }
            int y = cr.y + HEAD;
            // A role click updates the local ordinal and sends the CITY category together with the
            // new role.
            if (cr.city && !cr.raiding && my >= y && my < y + 14) {
                Squad.CityRole[] roles = Squad.CityRole.values();
                int rw = (cr.w - 8 - (roles.length - 1) * 2) / roles.length;
                for (int r = 0; r < roles.length; r++) {
                    if (Ui.in(mx, my, cr.x + 4 + r * (rw + 2), y, rw, 14)) {
                        e.cityRoleOrd = r;
                        if (e.id != null) KenshiPackets.CHANNEL.sendToServer(new SquadCategoryPacket(e.id,
                                Squad.Category.CITY.ordinal(), r));
                        Sounds.click();
                        return true;
                    }
                }
            }
        }

        // A member drag stores both the index and the member's UUID so layout() can follow the
        // member through a sync.
        if (hit != null && !raiding(hit[0])) {
            SquadState.SquadEntry e = SquadState.squads.get(hit[0]);
            dragSquad = hit[0]; dragMember = hit[1]; dragHeader = false; dragId = e.id;
            dragWho = hit[1] < e.memberUUIDs.size() ? e.memberUUIDs.get(hit[1]) : null;
            return true;
        }
        for (Card cr : cards) {
            // Only the HEAD-px header strip starts a header drag, and only below the column
            // titles, so hidden headers cannot be grabbed.
            if (!cr.raiding && Ui.in(mx, my, cr.x, cr.y, cr.w, HEAD) && my > listTop + 13) {
                dragSquad = cr.idx; dragHeader = true; dragId = SquadState.squads.get(dragSquad).id; return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mx, double my, int btn) {
        // layout() may cancel the drag if its squad or member vanished, hence the second check;
        // drag state is cleared in every case.
        if (btn == 0 && dragSquad >= 0) {
            layout();
            if (dragSquad >= 0) { if (dragHeader) dropSquad(mx, my); else dropMember(mx, my); }
            dragMember = -1; dragSquad = -1; dragHeader = false;
            return true;
        }
        return super.m_6348_(mx, my, btn);
    }

    @Override
    public boolean m_6050_(double mx, double my, double d) {
        // The column under the cursor scrolls 18 px per unit of d; with total 400 and listH 229,
        // max is 400 - 213 = 187.
        int c = mx >= colX(1) ? 1 : 0;
        int max = Math.max(0, total[c] - (listH - 16));
        scroll[c] = (int) Math.max(0, Math.min(max, scroll[c] - d * 18));
        return true;
    }

    // --- drag/drop ------------------------------------------------------------

    private int dropColumn(double mx, double my) {
        // Returns -1 outside the list vertically or left of column 0.
        if (my < listTop || my > listTop + listH) return -1;
        return mx >= colX(1) ? 1 : mx >= colX(0) ? 0 : -1;
    }

    private void dropSquad(double mx, double my) {
        int c = dropColumn(mx, my);
        if (c < 0) return;
        SquadState.SquadEntry e = SquadState.squads.get(dragSquad);
        int cat = c == 1 ? Squad.Category.CITY.ordinal() : Squad.Category.SORTIE.ordinal();
        // Nothing happens if the category is unchanged or the entry has no id; the current city
        // role is sent with the new category.
        if (e.categoryOrd == cat || e.id == null) return;
        e.categoryOrd = cat; // optimistic local update
        KenshiPackets.CHANNEL.sendToServer(new SquadCategoryPacket(e.id, cat, e.cityRoleOrd));
    }

    private void dropMember(double mx, double my) {
        SquadState.SquadEntry src = SquadState.squads.get(dragSquad);
        // Guards against indexes left stale by a sync between press and release.
        if (dragMember >= src.members.size() || dragMember >= src.memberUUIDs.size()) return;
        UUID who = src.memberUUIDs.get(dragMember);
        String name = src.members.get(dragMember);

        // 1) Release zone — free the member (with a warning confirm).
        int zx = left + 7, zy = top + h - 7 - 20, zw = w - 14 - 150 - 4;
        if (Ui.in(mx, my, zx, zy, zw, 20)) {
            if (src.id == null) return;
            UUID sid = src.id;
            // Only the confirming choice sends the release packet; the count line shows the squad
            // size after the member is removed.
            f_96541_.m_91152_(new Confirm(this,
                    Component.m_237110_("alvidor.squads.release_q", name),
                    null, List.of(
                            Confirm.Line.loss(Component.m_237115_("alvidor.squads.release_loss")),
                            Confirm.Line.loss(Component.m_237110_("alvidor.squads.release_count",
                                    src.name, src.members.size() - 1, MAX_MEMBERS))),
                    Component.m_237115_("alvidor.squads.keep"),
                    Component.m_237115_("alvidor.squads.release"), Ui.Kind.DANGER,
                    () -> KenshiPackets.CHANNEL.sendToServer(new SquadMemberMovePacket(who, sid))));
            return;
        }

        // 2) Another member slot in SOURCE → reorder (stays in the squad).
        int[] hm = hitMember(mx, my);
        // Remove then insert at the target index, e.g. moving index 1 to 4 in [a,b,c,d,e] gives
        // [a,c,d,e] and then [a,c,d,e,b].
        if (hm != null && hm[0] == dragSquad && hm[1] != dragMember && src.id != null) {
            int to = hm[1];
            src.members.add(to, src.members.remove(dragMember));
            src.memberUUIDs.add(to, src.memberUUIDs.remove(dragMember));
            // The weapons list can be shorter, so its insertion index is clamped to its size.
            if (dragMember < src.memberWeapons.size()) {
                ItemStack wpn = src.memberWeapons.remove(dragMember);
                src.memberWeapons.add(Math.min(to, src.memberWeapons.size()), wpn);
            }
            KenshiPackets.CHANNEL.sendToServer(new SquadMemberMovePacket(who, src.id, src.id, to));
            return;
        }
        // 3) Another card → move to that squad (cap = MAX_MEMBERS).
        for (Card cr : cards) {
            if (cr.idx != dragSquad && !cr.raiding && Ui.in(mx, my, cr.x, cr.y, cr.w, cr.h)) {
                SquadState.SquadEntry dst = SquadState.squads.get(cr.idx);
                // A full target squad only triggers a notice; nothing is sent.
                if (dst.members.size() >= MAX_MEMBERS) {
                    Notify.reply(Component.m_237110_(
                            "alvidor.squads.full", dst.name), false);
                    return;
                }
                if (src.id == null || dst.id == null) return;
                // The local move appends the name and UUID to the target but not the weapon; the
                // packet's position is the target's new last index.
                src.members.remove(dragMember); src.memberUUIDs.remove(dragMember);
                if (dragMember < src.memberWeapons.size()) src.memberWeapons.remove(dragMember);
                dst.members.add(name); dst.memberUUIDs.add(who);
                KenshiPackets.CHANNEL.sendToServer(new SquadMemberMovePacket(who, src.id, dst.id, dst.members.size() - 1)); // optimistic local update
                return;
            }
        }
    }

    /**
     * Returns false for an index that has no card.
     */
    private boolean raiding(int idx) { for (Card c : cards) if (c.idx == idx) return c.raiding; return false; }

    private int[] hitMember(double mx, double my) {
        // Points outside the visible list area never hit a member.
        if (my < listTop + 13 || my > listTop + listH) return null;
        for (Card cr : cards) {
            if (cr.raiding) continue;   // campaigning squads aren't member-dragged
            SquadState.SquadEntry e = SquadState.squads.get(cr.idx);
            // Members start below the header and, on city cards, below the role row, matching the
            // y used in card().
            int y = cr.y + HEAD + (cr.city ? 16 : 0);
            for (int j = 0; j < e.members.size(); j++)
                if (Ui.in(mx, my, cr.x + 4 + (j % PER_ROW) * STEP, y + (j / PER_ROW) * STEP_Y, 44, 48))
                    return new int[] { cr.idx, j };
        }
        return null;
    }

    private record Card(int idx, int col, int x, int y, int w, int h, boolean city, boolean raiding) {}
    /**
     * Falls back to the full name when the base name is empty.
     */
    private static String shortName(String n) { String b = MobTypes.baseName(n); return b.isEmpty() ? n : b; }

    /**
     * Plain String form of a translation key, needed where the stance text is built by
     * concatenation.
     */
    private static String I18n(String k) { return I18n.m_118938_(k); }
}
