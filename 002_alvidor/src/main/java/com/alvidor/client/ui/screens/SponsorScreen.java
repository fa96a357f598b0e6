/*
 * Builds a supporter settings window from the client's pet rows and the local player's halo and
 * perk state. build() stacks one card per pet row, then the halo, wearable and emote cards in that
 * order, using the same y arithmetic that content() uses to draw the card backgrounds and titles,
 * so the two methods must change together. Controls first write into ClientPets or HaloState so
 * the screen reflects the edit at once, then send a packet to the server; the halo speed slider
 * instead defers sending through haloDirty until the mouse is released or the screen closes. The
 * tick override rebuilds the widgets whenever ClientPets.version() differs from the version
 * recorded at the last build.
 */
package com.alvidor.client.ui.screens;

import com.alvidor.client.pet.ClientPets;
import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.KChoice;
import com.alvidor.client.ui.KSlider;
import com.alvidor.client.ui.KToggle;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Ui;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.OpenRecruitEquipPacket;
import com.alvidor.pet.network.PetActionPacket;
import com.alvidor.pet.network.PetSyncPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Supporter menu: a card per pet the local player has, plus halo, wearable
 * and emote cards for the perks the player owns. Pet controls update the
 * local rows and are sent to the server.
 */
public final class SponsorScreen extends KWindow {

    /**
     * CARD is the height of one pet card and GAP the space after it, so pet i starts at top + 17 +
     * i * 74; the third pet (i = 2) starts at top + 165.
     */
    private static final int W = 330, CARD = 70, GAP = 4;

    /** ClientPets version the widgets were last built from. */
    private int seen = -1;
    /** Set when the speed slider changed the halo settings locally without sending them yet. */
    private boolean haloDirty;

    /** One rename box per row, in row order (positions mirror the build loop). */
    private final List<EditBox> names = new ArrayList<>();

    /**
     * The action code selects the edit: 0 is the shown toggle with value 1 or 0, 1 is a rename
     * carrying the text, and 2 is a mode change carrying the choice index.
     */
    private static void send(String kind, int action, int value, String text) {
        KenshiPackets.CHANNEL.sendToServer(new PetActionPacket(kind, action, value, text));
    }

    /** Locally commits one row edit. */
    private static void patch(String kind,
                              java.util.function.UnaryOperator<PetSyncPacket.Row> f) {
        // Every row whose kind matches is replaced, and all others pass through unchanged; when no
        // row matches, the same rows are set again.
        List<PetSyncPacket.Row> l = new ArrayList<>();
        for (PetSyncPacket.Row r : ClientPets.rows()) l.add(r.kind().equals(kind) ? f.apply(r) : r);
        ClientPets.set(l);
    }

    @Override
    protected void build() {
        // Recording the version here lets the tick override detect later pet updates and rebuild.
        seen = ClientPets.version();
        // build can run again on a rebuild, so the old boxes are dropped rather than appended to.
        names.clear();
        List<PetSyncPacket.Row> rows = ClientPets.rows();
        int y0 = top + 17;
        for (int i = 0; i < rows.size(); i++) {
            PetSyncPacket.Row r = rows.get(i);
            int cy = y0 + i * (CARD + GAP);
            int x = left + 12;
            // name box, rename button and the gear button
            EditBox box = new EditBox(f_96547_, x, cy + 16, 150, 14,
                    Component.m_237115_("alvidor.pets.name_hint"));
            // Caps the rename box at 16 characters and fills it with the row's current name.
            box.m_94199_(16);
            box.m_94144_(r.name());
            names.add(m_142416_(box));
            m_142416_(KButton.small(x + 156, cy + 16, 58,
                    Component.m_237115_("alvidor.pets.rename"),
                    b -> { send(r.kind(), 1, 0, box.m_94155_());
                        status(Component.m_237115_("alvidor.pets.saved"), true); }));
            m_142416_(KButton.small(x + 218, cy + 16, 88,
                    Component.m_237115_("alvidor.pets.gear"), b -> openGear()));
            m_142416_(new KToggle(x, cy + 34, 146,
                    Component.m_237115_("alvidor.pets.shown"),
                    true, () -> row(r.kind()).enabled(), v -> {
                        // The local patch comes before the send so the card shows the new state
                        // without waiting for the server.
                        patch(r.kind(), o -> new PetSyncPacket.Row(o.kind(), o.name(), v, o.mode()));
                        send(r.kind(), 0, v ? 1 : 0, "");
                    }));
            m_142416_(new KChoice(x, cy + 50, 306,
                    List.of(Component.m_237115_("alvidor.pets.mode.auto"),
                            Component.m_237115_("alvidor.pets.mode.near"),
                            Component.m_237115_("alvidor.pets.mode.head")),
                    () -> row(r.kind()).mode(), v -> {
                        // Same pattern as the toggle: the chosen index 0, 1 or 2 replaces the
                        // row's mode, and the same index goes out as action 2.
                        patch(r.kind(), o -> new PetSyncPacket.Row(o.kind(), o.name(), o.enabled(), v));
                        send(r.kind(), 2, v, "");
                    }));
        }

        // Halo card below the pets. The speed slider applies locally and is
        // sent when the mouse is released; the other controls send at once.
        int cy = y0 + rows.size() * (CARD + GAP);
        int x = left + 12;
        Minecraft mc = Minecraft.m_91087_();
        UUID id = mc.f_91074_.m_20148_();
        if (com.alvidor.client.ui.screens.SponsorScreen.hasHalo()) {
            m_142416_(new KToggle(x, cy + 20, 146,
                    Component.m_237115_("alvidor.halo.shown"), true,
                    () -> com.alvidor.client.HaloState.settings(id).enabled(),
                    v -> change(o -> new com.alvidor.client.HaloState.Settings(
                            v, o.speed(), o.crown(), o.lasers(), o.kind()))));
            // The slider spans 0.25 to 3.0 in steps of 0.05 and starts from the halo speed
            // currently stored for this player.
            m_142416_(new KSlider(x, cy + 40, 306,
                    Component.m_237115_("alvidor.halo.speed"),
                    com.alvidor.client.HaloState.settings(id).speed(),
                    0.25, 3.0, 0.05,
                    v -> String.format(java.util.Locale.ROOT, "x%.2f", v),
                    v -> {
                        var o = com.alvidor.client.HaloState.settings(id);
                        com.alvidor.client.HaloState.acceptSettings(id,
                                new com.alvidor.client.HaloState.Settings(
                                        o.enabled(), (float) v, o.crown(), o.lasers(), o.kind()));
                        // Only the local settings change while dragging; the flag makes the
                        // mouse-release or close handler send the final value once.
                        haloDirty = true;
                    }));
            // Halo kind choice: NONE plus every halo this player may wear;
            // only shown when there is more than one halo besides NONE.
            List<com.alvidor.cosmetic.Halo> opts = haloOptions();
            // opts always starts with NONE, so a size above 2 means at least two real halos to
            // choose between.
            if (opts.size() > 2) {
                List<Component> labels = new java.util.ArrayList<>();
                for (com.alvidor.cosmetic.Halo h : opts)
                    labels.add(Component.m_237115_("alvidor.halo." + h.name().toLowerCase(Locale.ROOT)));
                m_142416_(new KChoice(x, cy + 58, 306, labels,
                        () -> Math.max(0, opts.indexOf(ownHalo())),
                        v -> change(o -> new com.alvidor.client.HaloState.Settings(
                                o.enabled(), o.speed(), o.crown(), o.lasers(),
                                opts.get(v).ordinal()))));
            }
            // Advances by the same height content() gives the halo card, so the wearable toggles
            // line up with their card.
            cy += haloCard() + GAP;
        }

        // Wearables below the halo: one toggle per owned perk (crown, lasers).
        if (hasWear()) {
            // The first toggle sits 18 pixels below the card top under the header, and each
            // further toggle 18 pixels lower, matching wearCard().
            int wy = cy + 18;
            if (has(com.alvidor.cosmetic.Perk.CROWN)) {
                m_142416_(new KToggle(x, wy, 200,
                        Component.m_237115_("alvidor.sponsor.crown"), true,
                        () -> com.alvidor.client.HaloState.settings(id).crown(),
                        v -> change(o -> new com.alvidor.client.HaloState.Settings(
                                o.enabled(), o.speed(), v, o.lasers(), o.kind()))));
                wy += 18;
            }
            if (has(com.alvidor.cosmetic.Perk.LASERS)) {
                m_142416_(new KToggle(x, wy, 200,
                        Component.m_237115_("alvidor.sponsor.lasers"), true,
                        () -> com.alvidor.client.HaloState.settings(id).lasers(),
                        v -> change(o -> new com.alvidor.client.HaloState.Settings(
                                o.enabled(), o.speed(), o.crown(), v, o.kind()))));
            }
        }
    }

    // -- halo plumbing ----------------------------------------------------

    /** The local player, or null. */
    private static net.minecraft.world.entity.player.Player me() {
        return Minecraft.m_91087_().f_91074_;
    }

    private static com.alvidor.cosmetic.Halo ownHalo() {
        net.minecraft.world.entity.player.Player p = me();
        return p == null ? com.alvidor.cosmetic.Halo.NONE
                : com.alvidor.client.HaloState.of(p);
    }

    private static List<com.alvidor.cosmetic.Halo> haloOptions() {
        List<com.alvidor.cosmetic.Halo> out = new ArrayList<>();
        net.minecraft.world.entity.player.Player p = me();
        // With no player the list stays empty, so hasHalo() and haloCard() treat the halo card as
        // absent.
        if (p == null) return out;
        out.add(com.alvidor.cosmetic.Halo.NONE);
        for (com.alvidor.cosmetic.Halo h : com.alvidor.cosmetic.Halo.values())
            if (h != com.alvidor.cosmetic.Halo.NONE
                    && com.alvidor.cosmetic.HaloSettings.haloAllowed(p, h)) out.add(h);
        return out;
    }

    /** Whether the halo card shows: some halo besides NONE is allowed. */
    private static boolean hasHalo() { return haloOptions().size() > 1; }

    private static boolean has(com.alvidor.cosmetic.Perk k) {
        net.minecraft.world.entity.player.Player p = me();
        return p != null && com.alvidor.cosmetic.SponsorPerks.has(p, k);
    }

    /** Whether any wearable perk is owned. */
    private static boolean hasWear() {
        return has(com.alvidor.cosmetic.Perk.CROWN)
                || has(com.alvidor.cosmetic.Perk.LASERS);
    }

    /** Whether the emotes perk is owned. */
    private static boolean hasEmotes() {
        return has(com.alvidor.cosmetic.Perk.EMOTES);
    }

    /** Whether this page has anything to show: a pet, a halo, a wearable or emotes. */
    public static boolean available() {
        return ClientPets.any() || hasHalo() || hasWear() || hasEmotes();
    }

    /** Applies a settings change locally and sends it. */
    private void change(java.util.function.UnaryOperator<com.alvidor.client.HaloState.Settings> f) {
        net.minecraft.world.entity.player.Player p = me();
        // Without a local player nothing is applied or sent.
        if (p == null) return;
        com.alvidor.client.HaloState.acceptSettings(p.m_20148_(),
                f.apply(com.alvidor.client.HaloState.settings(p.m_20148_())));
        sendHalo();
    }

    private void sendHalo() {
        // Sends the local player's current halo settings, if there is a player.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        com.alvidor.client.HaloState.Settings st =
                com.alvidor.client.HaloState.settings(mc.f_91074_.m_20148_());
        KenshiPackets.CHANNEL.sendToServer(new com.alvidor.network.HaloSettingsSetPacket(
                st.enabled(), st.speed(), st.crown(), st.lasers(), st.kind()));
        // Any pending slider edit is now covered by this send, so the flag is cleared.
        haloDirty = false;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // The superclass handles the release first, ending a slider drag, and only then is the
        // pending speed sent.
        boolean r = super.m_6348_(mx, my, button);
        if (haloDirty) sendHalo();
        return r;
    }

    /** Sends a pending slider edit when the screen goes away. */
    @Override
    public void m_7861_() {
        // The pending edit is flushed before the superclass finishes removing the screen.
        if (haloDirty) sendHalo();
        super.m_7861_();
    }

    /** Asks the server to open the equipment screen of an owned pet within 10 blocks. */
    private void openGear() {
        Minecraft mc = Minecraft.m_91087_();
        // Needs both a player and a level; otherwise the button does nothing.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        for (com.alvidor.pet.PetEntity e :
                mc.f_91073_.m_6443_(com.alvidor.pet.PetEntity.class,
                        mc.f_91074_.m_20191_().m_82400_(10.0),
                        p -> mc.f_91074_.m_20148_().equals(p.ownerId()))) {
            // Only the first owned pet the search yields is used, and the method returns straight
            // after sending its id.
            KenshiPackets.CHANNEL.sendToServer(new OpenRecruitEquipPacket(e.m_19879_()));
            return;
        }
        // Reached only when no pet owned by this player is within 10 blocks.
        status(Component.m_237115_("alvidor.pets.hidden"), false);
    }

    private static PetSyncPacket.Row row(String kind) {
        for (PetSyncPacket.Row r : ClientPets.rows()) if (r.kind().equals(kind)) return r;
        // A kind missing from ClientPets gets a disabled placeholder with mode 0, so its controls
        // read as off and first mode.
        return new PetSyncPacket.Row(kind, "", false, 0);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Rebuilding widgets reruns build(), which records the new version and recreates the cards
        // from the updated rows.
        if (seen != ClientPets.version()) m_232761_();
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        List<PetSyncPacket.Row> rows = ClientPets.rows();
        // The empty message is drawn only when no card of any kind would show.
        if (rows.isEmpty() && !hasHalo() && !hasWear() && !hasEmotes()) {
            Ui.textLit(g, Component.m_237115_("alvidor.sponsor.empty"),
                    left + 12, top + 24, 0xFFB0A088);
            return;
        }
        int y0 = top + 17;
        for (int i = 0; i < rows.size(); i++) {
            int cy = y0 + i * (CARD + GAP);
            Ui.dark(g, left + 7, cy, W - 14, CARD);
            Ui.textLit(g, Component.m_237115_("alvidor.pet." + rows.get(i).kind() + ".title"),
                    left + 12, cy + 4, 0xFFF2E8CC);
        }
        // Uses the same start height as build(), so the halo card frame sits behind the halo
        // controls.
        int cy = y0 + rows.size() * (CARD + GAP);
        if (hasHalo()) {
            com.alvidor.cosmetic.Halo halo = ownHalo();
            Ui.dark(g, left + 7, cy, W - 14, haloCard());
            Ui.textLit(g, Component.m_237110_("alvidor.halo.title",
                    Component.m_237115_("alvidor.halo." + halo.name().toLowerCase(Locale.ROOT))),
                    left + 12, cy + 4, 0xFFF2E8CC);
            Ui.textLit(g, Component.m_237115_("alvidor.halo.hint"),
                    left + 12, cy + haloCard() - 12, 0xFFB0A088);
            cy += haloCard() + GAP;
        }
        if (hasWear()) {
            Ui.dark(g, left + 7, cy, W - 14, wearCard());
            Ui.textLit(g, Component.m_237115_("alvidor.sponsor.wear.title"),
                    left + 12, cy + 4, 0xFFF2E8CC);
            Ui.textLit(g, Component.m_237115_("alvidor.sponsor.wear.hint"),
                    left + 12, cy + wearCard() - 12, 0xFFB0A088);
            cy += wearCard() + GAP;
        }
        if (hasEmotes()) {
            // The emote card holds no widgets; it only names the emote wheel key from the key
            // binding.
            Ui.dark(g, left + 7, cy, W - 14, EMOTE_CARD);
            Ui.textLit(g, Component.m_237115_("alvidor.sponsor.emotes.title"),
                    left + 12, cy + 4, 0xFFF2E8CC);
            Ui.textLit(g, Component.m_237110_("alvidor.sponsor.emotes.hint",
                            com.alvidor.client.input.KenshiKeyBindings.EMOTE_WHEEL.m_90863_()),
                    left + 12, cy + 18, 0xFFB0A088);
        }
    }

    /**
     * Fixed height of the emote card, which has a title and one hint line.
     */
    private static final int EMOTE_CARD = 34;

    /** Header, one row per owned wearable, and the hint line. */
    private static int wearCard() {
        int n = (has(com.alvidor.cosmetic.Perk.CROWN) ? 1 : 0)
                + (has(com.alvidor.cosmetic.Perk.LASERS) ? 1 : 0);
        // An 18-pixel header, 18 per owned wearable and a 14-pixel hint line; with both crown and
        // lasers that is 18 + 36 + 14 = 68.
        return 18 + n * 18 + 14;
    }

    /** The halo card grows when the halo kind choice is shown. */
    private static int haloCard() { return 74 + (haloOptions().size() > 2 ? 18 : 0); }

    /** Window height for the cards currently shown. */
    private static int heightNow() {
        int pets = ClientPets.rows().size();
        // Example: one pet and one allowed halo with nothing else gives 17 + 74 + 74 + 4 = 169
        // before the final padding.
        int h = 17 + pets * (CARD + GAP);
        if (hasHalo()) h += haloCard() + GAP;
        if (hasWear()) h += wearCard() + GAP;
        // A literal 4 is added here, equal to GAP.
        if (hasEmotes()) h += EMOTE_CARD + 4;
        // When no card shows, room for one card is reserved for the empty message, so the height
        // becomes 17 + 70 = 87 before padding.
        if (h == 17) h += CARD;                 // the empty message
        // Adds 14 and 7 of padding; the example with one pet and a halo ends at 190, and the empty
        // window at 108.
        return h + 14 + 7;
    }

    /**
     * The window height comes from heightNow() at construction, based on the pets and perks
     * present at that moment.
     */
    public SponsorScreen() { super(Component.m_237115_("alvidor.group.sponsor"), W, heightNow()); }
}
