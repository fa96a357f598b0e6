/*
 * Runs a conversation with one entity as two stacked windows. The upper window shows the entity's
 * portrait and the current node's text, or a server-pushed line. The lower one shows the player's
 * portrait, faction and a numbered choice list. Clicks and keys 1–9 both go through pickChoice.
 * That method either moves to another tree node or closes. For reserved ids it sends a server
 * packet and usually closes. The open and closed state is reported with DialogStatePacket, and
 * inDialog makes each transition send only once. showLine and showTraderLore let packet handlers
 * swap in a synthetic node on the open screen.
 */
package com.alvidor.client.gui;

import com.alvidor.client.ui.KeyHint;
import com.alvidor.client.ui.Names;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;
import com.alvidor.dialog.DialogChoice;
import com.alvidor.dialog.DialogNode;
import com.alvidor.dialog.DialogText;
import com.alvidor.dialog.DialogTree;
import com.alvidor.dialog.IDialogable;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.item.EconomyHelper;
import com.alvidor.network.BarberPacket;
import com.alvidor.network.DialogStatePacket;
import com.alvidor.network.EnterKenshiWorldPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.OpenRecruitEquipPacket;
import com.alvidor.network.PayAdvicePacket;
import com.alvidor.network.PrisonerRecruitConfirmPacket;
import com.alvidor.network.RecruitConfirmPacket;
import com.alvidor.network.TradeRequestPacket;
import com.alvidor.network.TraderLoreRequestPacket;
import com.alvidor.network.TraderLoreResponsePacket;
import com.alvidor.network.TurnInPrisonerPacket;
import com.alvidor.squad.network.SquadRestOrderPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import org.lwjgl.glfw.GLFW;

public class DialogScreen extends Screen {

    /**
     * W is the maximum window width, PORT the square portrait size and ROW the height of each
     * choice row.
     */
    private static final int W = 440, PORT = 58, ROW = 14;

    private final LivingEntity mobEntity;
    private final DialogTree tree;
    /**
     * Null means no text and no choices; pickChoice, showLine and showTraderLore replace it.
     */
    private DialogNode currentNode;
    /** re-hit rects for the highlighted choice list, captured each render. */
    private final List<int[]> choiceRects = new ArrayList<>();

    /**
     * Non-null when the server pushes a one-off line (trader lore) that
     * replaces the mob's current node text. Shown verbatim.
     */
    private Component rawTextOverride = null;

    /** True while the server has been told this dialog is open. */
    private boolean inDialog = true;

    /**
     * inDialog starts true, matching the open state sent here.
     */
    public DialogScreen(LivingEntity mob, DialogTree tree) {
        super(Component.m_237119_());
        this.mobEntity = mob;
        this.tree = tree;
        this.currentNode = tree.getRoot();
        // The matching false state is sent from m_7861_, which runs on every path that takes this
        // screen off the display.
        KenshiPackets.CHANNEL.sendToServer(new DialogStatePacket(mob.m_19879_(), true));
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() {
        // The parent clears the screen, which sends the closed state through m_7861_.
        super.m_7379_();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Init can run more than once; the open state is resent only if a removal had marked the
        // dialog closed.
        if (!inDialog) {
            inDialog = true;
            KenshiPackets.CHANNEL.sendToServer(new DialogStatePacket(mobEntity.m_19879_(), true));
        }
    }

    @Override
    public void m_7861_() {
        // Guarded so the closed state goes out once even if removal repeats.
        if (inDialog) {
            inDialog = false;
            KenshiPackets.CHANNEL.sendToServer(new DialogStatePacket(mobEntity.m_19879_(), false));
        }
        super.m_7861_();
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        Ui.scrim(g, this.f_96543_, this.f_96544_);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);

        // On narrow screens the window leaves 8 px each side; e.g. width 300 gives w 284 at x 8.
        int w = Math.min(W, this.f_96543_ - 16);
        int x = (this.f_96543_ - w) / 2;
        // Subtracts the 7 px side insets, the portrait, its 6 px gap and 10 px slack; at full
        // width 440 − 14 − 58 − 6 − 10 = 352.
        int tw = w - 14 - PORT - 6 - 10; // text column width

        // Precedence: a pushed line, then empty text when there is no node, then the node's own
        // text.
        Component moText = rawTextOverride != null ? rawTextOverride
                : currentNode == null ? Component.m_237119_()
                : DialogText.of(mobEntity, currentNode.text());
        List<DialogChoice> choices = currentNode == null ? List.of() : currentNode.choices();

        int moIn = Math.max(PORT, Ui.paraHeight(moText, tw) + 8);
        // The choice area is at least five rows (70 px); e.g. seven choices need 7 × 14 + 6 = 104.
        int plIn = Math.max(ROW * 5, choices.size() * ROW + 6);

        // Both heights add a 17 px title strip and bottom padding; the player window also reserves
        // 6 + 11 px for the key-hint line.
        int moH = 17 + moIn + 7;
        int plH = 17 + plIn + 6 + 11 + 7;
        // The windows are stacked from the bottom up: the player window sits 8 px above the screen
        // edge, and the mob window 6 px above it.
        int plY = this.f_96544_ - plH - 8;
        int moY = plY - 6 - moH;

        // ── MOB WINDOW ─────────────────────────────────────────────────
        Ui.window(g, x, moY, w, moH);
        Ui.title(g, x, moY, Component.m_237113_(getMobName()));
        portrait(g, x + 7, moY + 17, mobEntity);

        int txX = x + 7 + PORT + 6;
        Ui.para(g, moText, txX, moY + 17 + 3, tw, Tok.TEXT, false);

        // ── PLAYER WINDOW ──────────────────────────────────────────────
        Ui.window(g, x, plY, w, plH);
        String pName = this.f_96541_.f_91074_ != null
                ? this.f_96541_.f_91074_.m_7755_().getString()
                : I18n.m_118938_("alvidor.dialog.traveller");
        Ui.title(g, x, plY, Component.m_237113_(pName));
        portrait(g, x + 7, plY + 17, this.f_96541_.f_91074_);
        Ui.textCenter(g, Ui.fit(Component.m_237113_(getPlayerFaction()), PORT), x + 7 + PORT / 2,
                plY + 17 + PORT + 2, Tok.TEXT_MUTED, false);

        // choices — a dark recess the rows sit in.
        int cx = x + 7 + PORT + 6, cw = w - 14 - PORT - 6;
        int cy = plY + 17;
        Ui.dark(g, cx, cy, cw, plIn);
        // Rebuilt every frame so clicks test the rows as last drawn; entry i is {x, y, w, h} for
        // choice i.
        choiceRects.clear();
        for (int i = 0; i < choices.size(); i++) {
            int ry = cy + 3 + i * ROW;
            int[] r = new int[] {cx + 2, ry, cw - 4, ROW - 1};
            choiceRects.add(r);
            boolean hov = Ui.in(mouseX, mouseY, r[0], r[1], r[2], r[3]);
            Ui.row(g, r[0], r[1], r[2], r[3], hov, false);
            // Only the first nine rows get a key badge, matching the 1–9 keys; later rows can
            // still be clicked.
            if (i < 9) Ui.key(g, cx + 5, ry + 1, Component.m_237113_(String.valueOf(i + 1)));
            Ui.textLit(g, Ui.fit(Component.m_237113_(DialogText.string(mobEntity, choices.get(i).text())), cw - 30),
                            cx + 20, ry + 3, hov ? Tok.TEXT : Tok.TEXT_LIGHT);
        }

        // The range is clamped to 1..9; twelve choices show "1-9" and zero show "1-1".
        List<KeyHint.Pair> hint = List.of(
                KeyHint.p(Component.m_237113_("1-" + Math.max(1, Math.min(9, choices.size()))),
                        "alvidor.dialog.hint.pick"),
                KeyHint.p(KeyHint.esc(), "alvidor.dialog.hint.leave"));
        KeyHint.draw(g, cx, plY + 17 + plIn + 4, hint, Tok.TEXT, false);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** A dark box with the entity drawn inside, clipped to it. */
    private void portrait(GuiGraphics g, int x, int y, LivingEntity e) {
        Ui.dark(g, x, y, PORT, PORT);
        // Only the frame is drawn when the entity is null, or when it is not the local player and
        // m_213877_ is true.
        if (e == null || (e != this.f_96541_.f_91074_ && e.m_213877_())) {
            return;
        }
        // The clip sits 1 px inside the box so the frame stays visible; m_280618_ must follow to
        // pop it.
        g.m_280588_(x + 1, y + 1, x + PORT - 1, y + PORT - 1);
        Ui.entity(g, x + PORT / 2, y + PORT + 52, 50, 0f, 0f, e);
        g.m_280618_();
    }

    private String getPlayerFaction() {
        LocalPlayer p = this.f_96541_.f_91074_;
        // With no local player the faction label is empty.
        return p == null ? "" : Names.of(PlayerFactionNamesState.nameOf(p.m_20148_(),
                FactionId.PLAYER.displayName()));
    }

    private String getMobName() {
        if (mobEntity instanceof IDialogable d) {
            return I18n.m_118938_(d.getDialogDisplayName());
        }
        return mobEntity.m_8077_() ? mobEntity.m_7770_().getString() : mobEntity.m_7755_().getString();
    }

    // ── Input ────────────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && currentNode != null) {
            List<DialogChoice> choices = currentNode.choices();
            // Bounded by both lists because the rects come from the last render and the node may
            // have changed since. Edges count as hits because both comparisons include them.
            for (int i = 0; i < choiceRects.size() && i < choices.size(); i++) {
                int[] r = choiceRects.get(i);
                if (mouseX >= r[0] && mouseX <= r[0] + r[2]
                        && mouseY >= r[1] && mouseY <= r[1] + r[3]) {
                    pickChoice(i);
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /** number keys 1-9 pick a choice. */
    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9 && currentNode != null) {
            // GLFW key codes for 1–9 are consecutive, so key 3 gives index 2. Indices beyond the
            // choice count fall through to the parent's key handling.
            int idx = key - GLFW.GLFW_KEY_1;
            if (idx < currentNode.choices().size()) {
                pickChoice(idx);
                return true;
            }
        }
        return super.m_7933_(key, scan, mods);
    }

    private void pickChoice(int idx) {
        if (currentNode == null) return;
        List<DialogChoice> choices = currentNode.choices();
        // Out-of-range indices are ignored.
        if (idx < 0 || idx >= choices.size()) return;
        DialogChoice choice = choices.get(idx);
        String next = choice.nextNodeId();

        // picking a choice clears any pushed line.
        rawTextOverride = null;

        // A choice with no next id ends the conversation; the synthetic leave choice from showLine
        // relies on this.
        if (next == null) {
            m_7379_();
            return;
        }

        // Trader lore: ask the server, which comes back with a reply.
        if ("__trader_lore__".equals(next)) {
            // Reserved ids are tested before the tree lookup. Lore keeps the dialog open, and the
            // reply arrives through showTraderLore.
            KenshiPackets.CHANNEL.sendToServer(
                    new TraderLoreRequestPacket(mobEntity.m_19879_()));
            return;
        }

        // The barber.
        if ("__barber__".equals(next)) {
            // The barber request also leaves the dialog open.
            KenshiPackets.CHANNEL.sendToServer(
                    new BarberPacket(mobEntity.m_19879_(), -1));
            return;
        }

        // Trade and recruit go to the server; close dialog.
        if ("__trade__".equals(next)) {
            // Each request is sent before m_7379_, so it leaves ahead of the closed-state packet.
            KenshiPackets.CHANNEL.sendToServer(
                    new TradeRequestPacket(mobEntity.m_19879_()));
            m_7379_();
            return;
        }
        if ("__recruit__".equals(next)) {
            KenshiPackets.CHANNEL.sendToServer(
                    new RecruitConfirmPacket(mobEntity.m_19879_()));
            m_7379_();
            return;
        }

        // Order a squad member to rest; the server applies the rules.
        if ("__rest__".equals(next)) {
            KenshiPackets.CHANNEL.sendToServer(
                    new SquadRestOrderPacket(mobEntity.m_19879_()));
            m_7379_();
            return;
        }

        // Open the recruit equip screen.
        if ("__equip__".equals(next)) {
            KenshiPackets.CHANNEL.sendToServer(
                    new OpenRecruitEquipPacket(mobEntity.m_19879_()));
            m_7379_();
            return;
        }

        // Recruit a prisoner.
        if ("__prisoner_recruit__".equals(next)) {
            KenshiPackets.CHANNEL.sendToServer(
                    new PrisonerRecruitConfirmPacket(mobEntity.m_19879_()));
            m_7379_();
            return;
        }

        // Enter the world.
        if ("__enter_world__".equals(next)) {
            KenshiPackets.CHANNEL.sendToServer(
                    new EnterKenshiWorldPacket());
            m_7379_();
            return;
        }
        // Enter the world at a named spawn city.
        // Encoded as `__spawn_city__<name>`.
        if (next != null && next.startsWith("__spawn_city__")) {
            // Everything after the prefix is the city name; e.g. "__spawn_city__North" sends
            // "North".
            String cityName = next.substring("__spawn_city__".length());
            KenshiPackets.CHANNEL.sendToServer(
                    new EnterKenshiWorldPacket(cityName));
            m_7379_();
            return;
        }

        // Hand a prisoner in to the guard.
        if ("__turn_in_criminal__".equals(next)) {
            KenshiPackets.CHANNEL.sendToServer(
                    new TurnInPrisonerPacket(mobEntity.m_19879_()));
            m_7379_();
            return;
        }
        // Paid advice: checks kats first, sends to server.
        if ("__pay_advice__".equals(next)) {
            LocalPlayer lp = Minecraft.m_91087_().f_91074_;
            if (lp == null) return;
            // The balance is checked on the client. Below 100 kats the dialog closes and a red
            // message shows locally, with no packet; e.g. 99 kats is refused.
            long kats = EconomyHelper.katBalance(lp.m_150109_());
            if (kats < 100L) {
                m_7379_();
                lp.m_5661_(Component.m_237115_("alvidor.msg.dialog.no_kats")
                        .m_130940_(ChatFormatting.RED), false);
                return;
            }
            KenshiPackets.CHANNEL.sendToServer(
                    new PayAdvicePacket());
            // Advance to followup.
            DialogNode followup = tree.getNode("followup");
            if (followup == null) { m_7379_(); return; }
            currentNode = followup;
            return;
        }

        // An ordinary id that isn't in the tree closes the dialog rather than leaving the old node
        // showing.
        DialogNode node = tree.getNode(next);
        if (node == null) {
            m_7379_();
            return;
        }
        currentNode = node;
    }

    // ── Server-pushed lines ──────────────────────────────────────────────

    /**
     * Shows a one-off line in the dialog for the given entity. If the
     * player no longer has the dialog open for this entity, the line is
     * dropped.
     */
    public static void showLine(int speaker, Component line) {
        // Does nothing unless a DialogScreen is showing for the entity with this exact id.
        if (!(Minecraft.m_91087_().f_91080_ instanceof DialogScreen ds)) return;
        if (ds.mobEntity.m_19879_() != speaker) return;
        // The line stays until the next pick, because pickChoice clears the override first.
        ds.rawTextOverride = line;
        // One-shot replies end on a single leave choice, which closes the dialog.
        ds.currentNode = new DialogNode(
                "__server_line__",
                "",
                List.of(new DialogChoice("alvidor.dialog.c.leave", null)));
    }

    /**
     * Builds and shows the trader-lore reply on the currently-open
     * dialog. Swaps the active node to a synthetic one-shot whose single
     * choice returns to the tree root.
     */
    public static void showTraderLore(TraderLoreResponsePacket pkt) {
        Minecraft mc = Minecraft.m_91087_();
        // Unlike showLine there is no speaker check; the reply goes to whichever dialog is open.
        if (!(mc.f_91080_ instanceof DialogScreen ds)) return;

        Component text;
        // With no city faction only the wild line shows. Otherwise a place line, a relation
        // sentence and an optional rival sentence are joined with single spaces.
        if (pkt.cityFaction == FactionId.NONE) {
            text = Component.m_237115_("alvidor.dialog.trader.lore_wild");
        } else {
            text = Component.m_237110_("alvidor.dialog.trader.lore_place",
                    Names.of(pkt.cityName), Names.of(pkt.cityFaction.displayName()));
            String relKey = switch (FactionManager.relationTier(pkt.relToPlayer)) {
                case ALLY    -> "alvidor.dialog.trader.lore_rel_ally";
                case NEUTRAL -> "alvidor.dialog.trader.lore_rel_neutral";
                case ENEMY   -> "alvidor.dialog.trader.lore_rel_enemy";
                case WAR     -> "alvidor.dialog.trader.lore_rel_war";
            };
            text = text.m_6881_().m_130946_(" ").m_7220_(Component.m_237115_(relKey));
            if (pkt.rivalFaction != FactionId.NONE) {
                // The WAR tier picks the war wording; any other rival tier picks the enemy
                // wording.
                String rivalKey =
                    FactionManager.relationTier(pkt.rivalRelation)
                        == FactionManager.RelationTier.WAR
                        ? "alvidor.dialog.trader.lore_rival_war"
                        : "alvidor.dialog.trader.lore_rival_enemy";
                text = text.m_6881_().m_130946_(" ").m_7220_(Component.m_237110_(rivalKey,
                        Names.of(pkt.cityFaction.displayName()),
                        Names.of(pkt.rivalFaction.displayName())));
            }
        }

        ds.rawTextOverride = text;
        // The single choice leads to the root's id, so picking it clears the lore text and returns
        // to the tree's start.
        ds.currentNode = new DialogNode(
                "__trader_lore_result__",
                "",
                List.of(new DialogChoice(
                        "alvidor.dialog.c.good",
                        ds.tree.getRoot().id())));
    }
}
