package com.alvidor.client.gui;

import com.alvidor.dialog.DialogChoice;
import com.alvidor.dialog.DialogNode;
import com.alvidor.dialog.DialogText;
import com.alvidor.dialog.DialogTree;
import com.alvidor.dialog.IDialogable;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.item.EconomyHelper;
import com.alvidor.network.DialogStatePacket;
import com.alvidor.network.EnterKenshiWorldPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.OpenRecruitEquipPacket;
import com.alvidor.network.PayAdvicePacket;
import com.alvidor.network.PrisonerRecruitConfirmPacket;
import com.alvidor.network.RecruitConfirmPacket;
import com.alvidor.network.SetRaceModelChoicePacket;
import com.alvidor.network.TradeRequestPacket;
import com.alvidor.network.TraderLoreRequestPacket;
import com.alvidor.network.TraderLoreResponsePacket;
import com.alvidor.network.TurnInPrisonerPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;

import org.lwjgl.glfw.GLFW;

/**
 * Conversation UI, scaled by the shared {@link ScaledScreen}.
 * <p>Layout:
 * <ul>
 *   <li>Two stacked boxes, both centered horizontally.</li>
 *   <li>Responder box (top): title bar with mob name, mob avatar and the
 *       dialog text rendered with word-wrap.</li>
 *   <li>Traveller box (bottom): title bar with player name, player avatar and
 *       faction (left column), numbered choice list (right column).</li>
 * </ul>
 *
 * <p>Click on a numbered choice or press {@code 1}–{@code 9} to advance the
 * tree; a choice without a next node or pressing ESC closes the screen.
 */
public class DialogScreen extends ScaledScreen {

    // Palette (ARGB).
    private static final int C_PANEL_BG   = 0xFF100C06; // box interior
    private static final int C_PANEL_BD   = 0xFF4A3820; // thin border
    private static final int C_HEADER_BG  = 0xFF0E0A04; // title-bar fill
    private static final int C_SEPARATOR  = 0xFF3D2A14; // dividers
    private static final int C_DIVIDER    = 0xFF3D2A14;
    private static final int C_MOB_NAME   = 0xFFD4BA84; // responder title
    private static final int C_MOB_TEXT   = 0xFFD4C4A0; // responder body
    private static final int C_PLR_NAME   = 0xFFBBA880; // traveller title
    private static final int C_FACTION    = 0xFF6A5A3A; // faction label
    private static final int C_CHOICE_N   = 0xFF6A5A3A; // choice "1." / "2."
    private static final int C_CHOICE     = 0xFF8A7A5A; // choice body text
    private static final int C_CHOICE_H   = 0xFFFFD070; // hover
    private static final int C_CHOICE_BG  = 0x33D4A840; // hover bg
    private static final int C_HINT       = 0xFF4A3A22; // numeric hotkey hint

    // Geometry, all in raw design pixels (pre-scale).
    private static final int PAD            = 10;
    private static final int HEADER_H       = 18;
    private static final int AVATAR_SZ      = 60;   // avatar height
    private static final int AVATAR_COL     = 80;   // avatar column width
    private static final int AVATAR_SCL     = 58;   // InventoryScreen scale
    private static final int AVATAR_FOOT    = 117;  // foot anchor inside content
    private static final int FAC_GAP        = 4;    // below avatar
    private static final int CHOICE_PAD     = 3;    // y-padding inside row
    private static final int CHOICE_GAP     = 2;
    private static final int BOX_GAP        = 8;

    private final LivingEntity mobEntity;
    private final DialogTree tree;
    private DialogNode currentNode;
    /**
     * Rebuilt by renderChoices every frame and read by onClick, so clicks only hit rows as last
     * drawn.
     */
    private final List<int[]> choiceRects = new ArrayList<>(); // {x,y,w,h} per choice

    /** Override text for the current node, used by the trader-lore flow so the node text
     *  can be swapped for the fetched lore without editing {@link DialogTree}. */
    private Component rawTextOverride = null;

    // Node/text the screen was last re-initialised for; a change triggers a re-init.
    private Object fittedNode;
    private Object fittedText;

    /**
     * Sends the open state at once; m_7379_ sends the matching close, and every exit in pickChoice
     * goes through m_7379_.
     */
    public DialogScreen(LivingEntity mob, DialogTree tree) {
        super(Component.m_237119_());
        this.mobEntity = mob;
        this.tree = tree;
        this.currentNode = tree.getRoot();
        // Tell the server the dialog with this mob is open.
        KenshiPackets.CHANNEL.sendToServer(new DialogStatePacket(mob.m_19879_(), true));
    }

    @Override
    public boolean m_7043_() {
        // Dialog doesn't pause the game.
        return false;
    }

    @Override
    public void m_7379_() {
        // Close state is sent before the superclass closes the screen, while the mob id is still
        // at hand.
        KenshiPackets.CHANNEL.sendToServer(new DialogStatePacket(mobEntity.m_19879_(), false));
        super.m_7379_();
    }

    @Override
    protected void layout() {
    }

    @Override
    protected int designHeight() {
        // Measure the same height renderContent() draws, via the shared section functions.
        Minecraft mc = Minecraft.m_91087_();
        // Without a font nothing can be measured yet, so the height is 0.
        if (mc.f_91062_ == null) return 0;
        // Must use the same responder width as renderContent (half the screen width), or the
        // measured height and the drawn height drift apart.
        int moH = HEADER_H + moContentH(mc, f_96543_ / 2) + 1;
        int plH = HEADER_H + plContentH(mc) + 1;
        // The +1 on each box matches the moH/plH sums in renderContent.
        return moH + BOX_GAP + plH + 20;
    }

    /** Responder box content height at responder width {@code moW}. One place used by both
     *  {@link #designHeight} (sizing) and {@link #renderContent} (drawing). */
    private int moContentH(Minecraft mc, int moW) {
        // The responder body renders to the right of the avatar:
        // "[x-1][ AVATAR_COL ][x-1][ PAD ][body][PAD]".
        int moTW = moW - 1 - AVATAR_COL - 1 - PAD - PAD;
        Component t = rawTextOverride != null ? rawTextOverride
                : (currentNode == null ? null : DialogText.of(mobEntity, currentNode.text()));
        // No node and no override gives zero lines, leaving only the avatar minimum.
        int lines = (t == null) ? 0 : mc.f_91062_.m_92923_(t, moTW).size();
        // At least as tall as the avatar.
        return Math.max(AVATAR_SZ,
                PAD + lines * (mc.f_91062_.f_92710_ + 2) + PAD);
    }

    /** Traveller box content height: the taller of the avatar block and the choice block. */
    private int plContentH(Minecraft mc) {
        int lh = mc.f_91062_.f_92710_;
        int rowH = lh + CHOICE_PAD * 2;
        int nC = currentNode == null ? 0 : currentNode.choices().size();
        // Example: lh = 9 gives rowH = 15; 3 choices take 45 + 2 * 2 = 49.
        int rawChoicesH = nC > 0 ? nC * rowH + (nC - 1) * CHOICE_GAP : 0;
        // The trailing lh + PAD reserve the hint line that renderChoices places at the bottom.
        // With the example above: 10 + 49 + 10 + 9 + 10 = 88, taller than the avatar block 60 + 4
        // + 9 + 10 = 83.
        int choicesBlockH = PAD + rawChoicesH + PAD + lh + PAD;
        int avatarBlockH = AVATAR_SZ + FAC_GAP + lh + PAD;
        return Math.max(avatarBlockH, choicesBlockH);
    }

    @Override
    protected void renderContent(GuiGraphics gg, int mx, int my, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        // After a node/text swap, re-initialise the screen on the next loop iteration so the
        // layout matches the new content.
        if (currentNode != fittedNode || rawTextOverride != fittedText) {
            fittedNode = currentNode;
            fittedText = rawTextOverride;
            mc.m_6937_(() -> { if (mc.f_91080_ == this) m_6575_(mc, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_()); });
        }
        final int lh      = mc.f_91062_.f_92710_;
        final int rowH    = lh + CHOICE_PAD * 2;

        // Same width designHeight passes to moContentH.
        int moW = f_96543_ / 2;

        // ── Sized content — computed BEFORE boxes so height is exact ────────
        int moTW = moW - 1 - AVATAR_COL - 1 - PAD - PAD;
        Component moText = rawTextOverride != null ? rawTextOverride
                : (currentNode == null ? null : DialogText.of(mobEntity, currentNode.text()));
        java.util.List<FormattedCharSequence> moLines = (moText == null)
                ? java.util.List.of() : mc.f_91062_.m_92923_(moText, moTW);

        int moCH = moContentH(mc, moW);
        int moH  = HEADER_H + moCH + 1;
        int moX  = (f_96543_ - moW) / 2;

        java.util.List<DialogChoice> choices = currentNode == null
                ? java.util.List.of() : currentNode.choices();
        String hint = buildHint(choices.size());
        // Player panel width grows to fit the longest choice line; choices are measured
        // by their plain text via DialogText.string.
        int maxTextW = mc.f_91062_.m_92895_(hint);
        for (int i = 0; i < choices.size(); i++) {
            maxTextW = Math.max(maxTextW, mc.f_91062_.m_92895_((i + 1) + ". "
                + DialogText.string(mobEntity, choices.get(i).text())));
        }
        // Capped at screen width minus 20. Example: maxTextW = 120 gives 1 + 80 + 1 + 10 + 120 +
        // 10 + 1 = 223.
        int plW = Math.min(1 + AVATAR_COL + 1 + PAD + maxTextW + PAD + 1, f_96543_ - 20);
        // Mirrors the width sum above, so uncapped plTW = maxTextW + 1.
        int plTW = plW - 1 - AVATAR_COL - 1 - PAD - PAD;
        int plCH = plContentH(mc);
        int plH = HEADER_H + plCH + 1;
        int plX  = (f_96543_ - plW) / 2;
        // Boxes stack upward from the bottom: the player box sits PAD above the screen edge and
        // the responder box BOX_GAP above that.
        int plY  = f_96544_ - plH - PAD;
        int moY  = plY - BOX_GAP - moH;

        // ── Responder box (top) ─────────────────────────────────────────────
        drawBox(gg, moX, moY, moW, moH);
        drawHeader(gg, mc, moX, moY, moW, getMobName(), C_MOB_NAME);

        int moCY = moY + HEADER_H;       // content top
        // +1 keeps the avatar column inside the left border.
        renderAvatar(gg, moX + 1, moCY, moCH, mobEntity);

        // Vertical divider between avatar and text column.
        gg.m_280509_(moX + 1 + AVATAR_COL, moCY, moX + 2 + AVATAR_COL, moCY + moCH, C_SEPARATOR);

        // Mob body text — wrapped within the text column width.
        int moTX = moX + 2 + AVATAR_COL + PAD;
        int moTY = moCY + PAD;
        for (FormattedCharSequence line : moLines) {
            gg.m_280649_(mc.f_91062_, line, moTX, moTY, C_MOB_TEXT, false);
            moTY += lh + 2;
        }

        // ── Traveller box (bottom) ──────────────────────────────────────────
        drawBox(gg, plX, plY, plW, plH);
        // Fallback name used when no local player exists.
        String pName = mc.f_91074_ != null ? mc.f_91074_.m_7755_().getString()
                : I18n.m_118938_("alvidor.dialog.traveller");
        drawHeader(gg, mc, plX, plY, plW, pName, C_PLR_NAME);

        int plCY = plY + HEADER_H;
        // A null player draws no avatar; renderAvatar returns early.
        renderAvatar(gg, plX + 1, plCY, plCH, mc.f_91074_);

        // Faction name below avatar.
        gg.m_280137_(mc.f_91062_, getPlayerFaction(), plX + 1 + AVATAR_COL / 2, plCY + AVATAR_SZ + FAC_GAP, C_FACTION);

        // Vertical divider between avatar and choice column.
        gg.m_280509_(plX + 1 + AVATAR_COL, plCY, plX + 2 + AVATAR_COL, plCY + plCH, C_SEPARATOR);

        // Choice list, starting at the top of the content area.
        int chTX = plX + 2 + AVATAR_COL + PAD;
        int chTY = plCY + PAD;
        // plCH is passed so the hint line lands at the bottom of the content area, as plContentH
        // reserved.
        renderChoices(gg, mc, chTX, chTY, plTW, plCH, rowH, hint, mx, my);

        renderVanilla(gg, mx, my, partial);
    }

    // ─────────────────────────── Rendering ──────────────────────────────────

    private static void drawBox(GuiGraphics gg, int x, int y, int w, int h) {
        // The four border strips each stop 1 px short of the ends, so the corner pixels stay
        // undrawn.
        gg.m_280509_(x + 1,         y,           x + w - 1,     y + 1,         C_PANEL_BD);
        gg.m_280509_(x + 1,         y + h - 1,   x + w - 1,     y + h,         C_PANEL_BD);
        gg.m_280509_(x,             y + 1,       x + 1,         y + h - 1,     C_PANEL_BD);
        gg.m_280509_(x + w - 1,     y + 1,       x + w,         y + h - 1,     C_PANEL_BD);
        gg.m_280509_(x + 1,         y + 1,       x + w - 1,     y + h - 1,     C_PANEL_BG);
    }

    private static void drawHeader(GuiGraphics gg, Minecraft mc,
                                    int bx, int by, int bw, String name, int nameColor) {
        // The header fill starts inside the border; its last row is then painted over as the
        // separator.
        gg.m_280509_(bx + 1, by + 1, bx + bw - 1, by + HEADER_H, C_HEADER_BG);
        gg.m_280509_(bx + 1, by + HEADER_H - 1, bx + bw - 1, by + HEADER_H, C_SEPARATOR);
        // Name is centred vertically; with a 9 px font it sits (18 - 9) / 2 = 4 px down.
        gg.m_280137_(mc.f_91062_, name, bx + bw / 2, by + (HEADER_H - mc.f_91062_.f_92710_) / 2, nameColor);
    }

    private static void renderAvatar(GuiGraphics gg, int colX, int contentY, int contentH, LivingEntity entity) {
        if (entity == null) return;
        // Skip removed entities (the local player is always drawn).
        if (entity != Minecraft.m_91087_().f_91074_ && entity.m_213877_()) return;
        // Clip never exceeds the content height, so a short box cuts the avatar further.
        int clipH = Math.min(AVATAR_SZ, contentH);
        // Clip to column so oversized rigs can't bleed into the text region.
        UiScale.scissor(gg, colX, contentY, colX + AVATAR_COL, contentY + clipH);
        int center = colX + AVATAR_COL / 2;
        // Feet are anchored at contentY + 117 while the clip ends at most 60 px down, so only the
        // upper part of the model shows.
        InventoryScreen.m_274545_(gg, center, contentY + AVATAR_FOOT, AVATAR_SCL, 0, 0, entity);
        // Ends the scissor started above; it must run on every path after the scissor call.
        gg.m_280618_();
    }

    private void renderChoices(GuiGraphics gg, Minecraft mc,
                               int tx, int ty, int tw, int contentH, int rowH,
                               String hint, int mx, int my) {
        // Cleared even when there is no node, so rows from an earlier node cannot stay clickable.
        choiceRects.clear();
        if (currentNode == null) return;
        var choices = currentNode.choices();
        int cy = ty;
        for (int i = 0; i < choices.size(); i++) {
            var ch = choices.get(i);
            // The hit rect reaches 2 px beyond the text column on each side.
            int[] rect = new int[] { tx - 2, cy, tw + 4, rowH };
            choiceRects.add(rect);

            // Edges are inclusive; CHOICE_GAP keeps neighbouring rows from sharing a pixel row.
            boolean hov = mx >= rect[0] && mx <= rect[0] + rect[2]
                       && my >= rect[1] && my <= rect[1] + rect[3];
            if (hov) gg.m_280509_(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3], C_CHOICE_BG);

            String num = (i + 1) + ". ";
            int nw = mc.f_91062_.m_92895_(num);
            gg.m_280056_(mc.f_91062_, num, tx, cy + CHOICE_PAD, hov ? 0xFFD4A840 : C_CHOICE_N, false);
            // Choice text as a plain string, measured the same way as the panel sizing above.
            gg.m_280056_(mc.f_91062_, DialogText.string(mobEntity, ch.text()), tx + nw, cy + CHOICE_PAD,
                          hov ? C_CHOICE_H : C_CHOICE, false);
            cy += rowH + CHOICE_GAP;
        }

        // Hint line at bottom.
        int hintY = ty + contentH - mc.f_91062_.f_92710_ - PAD * 2;
        gg.m_280056_(mc.f_91062_, hint, tx, hintY, C_HINT, false);
    }

    // ─────────────────────────── Helpers ────────────────────────────────────

    private static String buildHint(int n) {
        // "Press 1-N to respond" — uses lang key with placeholder.
        return I18n.m_118938_("alvidor.dialog.hint", Math.min(n, 9));
    }

    private static String getPlayerFaction() {
        // Fixed placeholder faction name.
        return "Nameless";
    }

    private String getMobName() {
        // The display name from IDialogable is used as a translation key.
        if (mobEntity instanceof IDialogable d) {
            return I18n.m_118938_(d.getDialogDisplayName());
        }
        // A custom name takes precedence over the entity's default name.
        return mobEntity.m_8077_()
                ? mobEntity.m_7770_().getString()
                : mobEntity.m_7755_().getString();
    }

    // ─────────────────────────── Input ──────────────────────────────────────

    @Override
    protected boolean onClick(double mx, double my, int button) {
        if (button == 0 && currentNode != null) {
            var choices = currentNode.choices();
            // Bounded by both lists because the rects come from the last frame and the node may
            // have changed since.
            for (int i = 0; i < choiceRects.size() && i < choices.size(); i++) {
                int[] r = choiceRects.get(i);
                if (mx >= r[0] && mx <= r[0] + r[2] && my >= r[1] && my <= r[1] + r[3]) {
                    pickChoice(i);
                    return true;
                }
            }
        }
        // Clicks that miss every row, or use another button, go to the vanilla widgets.
        return clickVanilla(mx, my, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9 && currentNode != null) {
            // Example: key 3 gives index 2, the third choice; keys past the choice count fall
            // through to super.
            int idx = key - GLFW.GLFW_KEY_1;
            if (idx < currentNode.choices().size()) {
                pickChoice(idx);
                return true;
            }
        }
        // The superclass handles ESC, which closes the screen.
        return super.m_7933_(key, scan, mods);
    }

    private void pickChoice(int idx) {
        if (currentNode == null) return;
        var choices = currentNode.choices();
        if (idx < 0 || idx >= choices.size()) return;
        var next = choices.get(idx).nextNodeId();
        // Clear any lore override before moving on.
        rawTextOverride = null;
        // A choice with no next id ends the conversation.
        if (next == null) { m_7379_(); return; }

        // Lore-on-demand: the response is async and swaps the text when it arrives.
        // MUST check before tree.getNode(next) since the sentinel isn't a real node id.
        if ("__trader_lore__".equals(next)) {
            // The screen stays open so showTraderLore can find it when the response arrives.
            KenshiPackets.CHANNEL.sendToServer(new TraderLoreRequestPacket(mobEntity.m_19879_()));
            return; // screen update happens when response packet arrives
        }

        // Special sentinels — send the request to the server, then dismiss the dialog.
        if ("__trade__".equals(next)) {
            KenshiPackets.CHANNEL.sendToServer(new TradeRequestPacket(mobEntity.m_19879_()));
            m_7379_();
            return;
        }
        if ("__recruit__".equals(next)) {
            KenshiPackets.CHANNEL.sendToServer(new RecruitConfirmPacket(mobEntity.m_19879_()));
            m_7379_();
            return;
        }
        // Open the equip screen for this mob.
        if ("__equip__".equals(next)) {
            KenshiPackets.CHANNEL.sendToServer(new OpenRecruitEquipPacket(mobEntity.m_19879_()));
            m_7379_();
            return;
        }
        // Prisoner recruit.
        if ("__prisoner_recruit__".equals(next)) {
            KenshiPackets.CHANNEL.sendToServer(new PrisonerRecruitConfirmPacket(mobEntity.m_19879_()));
            m_7379_();
            return;
        }
        // Enter the world.
        if ("__enter_world__".equals(next)) {
            KenshiPackets.CHANNEL.sendToServer(new EnterKenshiWorldPacket());
            m_7379_();
            return;
        }
        // Spawn-city pick — "__spawn_city__<id>" sends the chosen city id.
        if (next != null && next.startsWith("__spawn_city__")) {
            // Example: "__spawn_city__abc" sends "abc".
            KenshiPackets.CHANNEL.sendToServer(new EnterKenshiWorldPacket(
                    next.substring("__spawn_city__".length())));
            m_7379_();
            return;
        }
        // Hand over the prisoner.
        if ("__turn_in_criminal__".equals(next)) {
            KenshiPackets.CHANNEL.sendToServer(new TurnInPrisonerPacket(mobEntity.m_19879_()));
            m_7379_();
            return;
        }
        // Pay for advice — the client checks the player has 100 kats, then moves to the
        // "followup" node rather than closing.
        if ("__pay_advice__".equals(next)) {
            LocalPlayer lp = Minecraft.m_91087_().f_91074_;
            if (lp == null) return;
            // The balance is checked locally before sending; falling short sends nothing, closes
            // the dialog and posts the message.
            if (EconomyHelper.katBalance(lp.m_150109_()) < 100L) {
                // Not enough kats: close the dialog and tell the player.
                m_7379_();
                lp.m_5661_(Component.m_237115_("alvidor.msg.dialog.no_kats").m_130940_(ChatFormatting.RED), false);
                return;
            }
            KenshiPackets.CHANNEL.sendToServer(new PayAdvicePacket());
            // The payment packet has already gone out at this point; a tree without a "followup"
            // node just closes the screen.
            DialogNode followup = tree.getNode("followup");
            if (followup == null) { m_7379_(); return; }
            currentNode = followup;
            return;
        }
        // Model-choice buttons — send packet but do NOT close; show a confirmation warning.
        if ("__keep_model__".equals(next) || "__own_skin__".equals(next)) {
            KenshiPackets.CHANNEL.sendToServer(
                    new SetRaceModelChoicePacket("__keep_model__".equals(next)));
            DialogNode warn = tree.getNode("warning");
            if (warn == null) { m_7379_(); return; }
            currentNode = warn;
            return;
        }

        // Any other id is treated as a node id; an unknown id closes the screen.
        DialogNode node = tree.getNode(next);
        if (node == null) { m_7379_(); return; }
        currentNode = node;
    }

    /**
     * Shows trader lore from a {@link TraderLoreResponsePacket} in the currently open
     * {@link DialogScreen}, with a "Good." choice that returns to the root node.
     *
     * <p>Does nothing if the open screen is no longer a dialog.
     */
    public static void showTraderLore(TraderLoreResponsePacket pkt) {
        Minecraft mc = Minecraft.m_91087_();
        // The response can arrive after the dialog was closed or replaced.
        if (!(mc.f_91080_ instanceof DialogScreen ds)) return;

        // Build the lore text from city state + faction relation.
        Component text;
        // No city faction means the wild-area text, with no relation part.
        if (pkt.cityFaction == FactionId.NONE) {
            text = Component.m_237115_("alvidor.dialog.trader.lore_wild");
        } else {
            Component place = Component.m_237110_("alvidor.dialog.trader.lore_place",
                    new Object[]{pkt.cityName, pkt.cityFaction.displayName()});
            // The switch is exhaustive over the relation tiers, so every tier needs a key here.
            String relKey = switch (FactionManager.relationTier(pkt.relToPlayer)) {
                case ALLY    -> "alvidor.dialog.trader.lore_rel_ally";
                case NEUTRAL -> "alvidor.dialog.trader.lore_rel_neutral";
                case ENEMY   -> "alvidor.dialog.trader.lore_rel_enemy";
                case WAR     -> "alvidor.dialog.trader.lore_rel_war";
            };
            // Copies the place text, then appends a space and the relation sentence.
            text = place.m_6881_().m_130946_(" ").m_7220_(Component.m_237115_(relKey));
            if (pkt.rivalFaction != FactionId.NONE) {
                String rivalKey = FactionManager.relationTier(pkt.rivalRelation) == FactionManager.RelationTier.WAR
                        ? "alvidor.dialog.trader.lore_rival_war"
                        : "alvidor.dialog.trader.lore_rival_enemy";
                text = text.m_6881_().m_130946_(" ").m_7220_(
                        Component.m_237110_(rivalKey,
                                new Object[]{pkt.cityFaction.displayName(), pkt.rivalFaction.displayName()}));
            }
        }

        // Replace text + switch to a synthetic node that offers a "Good." back to root.
        ds.rawTextOverride = text;
        // Empty node text; the override set above supplies what is shown. The fields change by
        // reference, so the next renderContent re-initialises the screen, and picking "Good."
        // clears the override and returns to root.
        ds.currentNode = new DialogNode(
                "__trader_lore_result__", "",
                java.util.List.of(new DialogChoice(
                        "alvidor.dialog.c.good", ds.tree.getRoot().id())));
    }
}
