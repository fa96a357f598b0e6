/*
 * Builds the in-game pause menu on KWindow as a two-column grid of buttons that open section
 * screens. A button's label ends with its current key binding when it has one. The window grows by
 * one row when SponsorScreen.available() is true, and build() adds a matching full-width row, so
 * both checks must agree. Surrender goes through a Confirm dialog listing losses() before a
 * SurrenderPacket is sent. Quit or disconnect goes through quitToTitle, which other code can also
 * call directly, and shouldReplace decides whether this screen is used in place of the vanilla
 * PauseScreen.
 */
package com.alvidor.client.menu;

import com.alvidor.client.gui.SquadState;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.client.ui.Confirm;
import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.KeyHint;
import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.guide.GuideScreen;
import com.alvidor.client.ui.screens.BehaviorScreen;
import com.alvidor.client.ui.screens.CharacterScreens;
import com.alvidor.client.ui.screens.DiplomacyScreen;
import com.alvidor.client.ui.screens.EventsScreen;
import com.alvidor.client.ui.screens.LawsScreen;
import com.alvidor.client.ui.screens.MapScreen;
import com.alvidor.client.ui.screens.SettingsScreen;
import com.alvidor.client.ui.screens.SkillsScreen;
import com.alvidor.client.ui.screens.SponsorScreen;
import com.alvidor.client.ui.screens.SquadsScreen;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.SurrenderPacket;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.realmsclient.RealmsMainScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.ShareToLanScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The pause menu laid out on {@link KWindow}: section buttons with their
 * key bindings, LAN sharing, surrender and quit.
 */
@OnlyIn(Dist.CLIENT)
public class KenshiPauseScreen extends KWindow {

    /**
     * W is the window width and COL the width of one column: 7 px margin + 154 + 8 px gap + 154 +
     * 7 px margin = 330, so the columns fill the window exactly, and the full-width sponsor row
     * uses W - 14 = 316.
     */
    private static final int W = 330, COL = 154;
    /**
     * Set on the first quit press, so a second click before the screen changes cannot run
     * quitToTitle twice.
     */
    private boolean leaving;

    public KenshiPauseScreen() {
        // Base height 198 holds the title, six rows of section buttons and the danger row; the
        // extra 24 px reserves the sponsor row that build() adds under the same condition.
        super(Component.m_237115_("alvidor.menu.pause.title"),
                W, 198 + (SponsorScreen.available() ? 24 : 0));
    }

    /** A button label carrying its live binding, visually separated. */
    private Component label(String key, KeyMapping km) {
        // With no binding the suffix is an empty component, so the label is just the translated
        // text; otherwise a middle dot and the KeyHint form of the binding are appended.
        Component k = km == null ? Component.m_237119_()
                : Component.m_237113_(" \u00b7 ").m_7220_(KeyHint.of(km));
        return Component.m_237115_(key).m_7220_(k);
    }

    @Override protected void build() {
        Minecraft mc = f_96541_;
        var K = KenshiKeyBindings.class;
        // lx and rx are the left and right column x positions; y starts below the title bar and
        // advances 24 px per row.
        int lx = left + 7, rx = left + 7 + COL + 8, y = top + 17;
        add(KButton.primary(lx, y, COL, Component.m_237115_("alvidor.menu.pause.resume"),
                b -> resume()));
        // Bindings are read each time build() runs, so a rebound key shows the next time the menu
        // is built.
        add(KButton.of(rx, y, COL, label("alvidor.group.map", KenshiKeyBindings.OPEN_MAP),
                b -> mc.m_91152_(new MapScreen())));
        y += 24;
        // Inventory shows the game's own options key binding rather than a KenshiKeyBindings
        // entry.
        add(KButton.of(lx, y, COL, label("alvidor.group.inventory", mc.f_91066_.f_92092_),
                b -> mc.m_91152_(CharacterScreens.openInventory())));
        // Diplomacy, events and laws pass null and so get no key suffix.
        add(KButton.of(rx, y, COL, label("alvidor.group.diplomacy", null),
                b -> mc.m_91152_(new DiplomacyScreen())));
        y += 24;
        add(KButton.of(lx, y, COL, label("alvidor.group.skills", KenshiKeyBindings.OPEN_SKILLS),
                b -> mc.m_91152_(new SkillsScreen())));
        add(KButton.of(rx, y, COL, label("alvidor.group.events", null),
                b -> mc.m_91152_(new EventsScreen())));
        y += 24;
        add(KButton.of(lx, y, COL, label("alvidor.group.squads", KenshiKeyBindings.SQUAD_MANAGEMENT),
                b -> mc.m_91152_(new SquadsScreen())));
        add(KButton.of(rx, y, COL, label("alvidor.group.guide", KenshiKeyBindings.OPEN_GUIDE),
                b -> mc.m_91152_(new GuideScreen(this, null))));
        y += 24;
        add(KButton.of(lx, y, COL, label("alvidor.group.behavior", KenshiKeyBindings.OPEN_AI),
                b -> mc.m_91152_(new BehaviorScreen())));
        add(KButton.of(rx, y, COL, label("alvidor.group.settings", KenshiKeyBindings.OPEN_SETTINGS),
                b -> mc.m_91152_(new SettingsScreen(this))));
        y += 24;
        add(KButton.of(lx, y, COL, label("alvidor.group.laws", null),
                b -> mc.m_91152_(new LawsScreen())));
        // Sharing needs a local game whose server object is non-null and whose m_6992_ check is
        // false. Otherwise the button stays in its slot but is disabled with the share_no message.
        boolean canShare = mc.m_91091_() && mc.m_91092_() != null
                && !mc.m_91092_().m_6992_();
        KButton share = add(KButton.of(rx, y, COL, Component.m_237115_("alvidor.menu.pause.share"),
                b -> mc.m_91152_(new ShareToLanScreen(this))));
        if (!canShare) {
            share.disable(Component.m_237115_("alvidor.menu.pause.share_no"));
        }
        if (SponsorScreen.available()) {
            y += 24;
            add(KButton.of(lx, y, W - 14, Component.m_237115_("alvidor.group.sponsor"),
                    b -> mc.m_91152_(new SponsorScreen())));
        }
        // A 30 px step instead of 24 sets the surrender and quit row apart from the section
        // buttons.
        y += 30;
        add(KButton.danger(lx, y, COL, Component.m_237115_("alvidor.menu.pause.surrender"),
                b -> surrender()));
        // m_91090_ picks the quit label for a local game and the disconnect label otherwise, the
        // same test quitToTitle uses to choose saving over disconnecting.
        add(KButton.of(rx, y, COL, Component.m_237115_(mc.m_91090_()
                        ? "alvidor.menu.pause.quit" : "alvidor.menu.pause.disconnect"),
                b -> leave()));
    }

    /**
     * Registers the button as a child widget and returns it, so the share button can be disabled
     * after it is added.
     */
    private KButton add(KButton b) { return m_142416_(b); }

    /** Surrender behind the shared death confirm, losses spelled out. */
    private void surrender() {
        // Losses are computed when the dialog opens, so the squad count reflects SquadState at
        // that moment.
        List<Confirm.Line> L = losses();
        f_96541_.m_91152_(new Confirm(this, Component.m_237115_("alvidor.surrender.q"),
                Component.m_237115_("alvidor.surrender.intro"), L,
                Component.m_237115_("alvidor.surrender.no"),
                Component.m_237115_("alvidor.surrender.yes"), Ui.Kind.DANGER,
                () -> {
                    // On confirm the client only sends the request and closes the screen; nothing
                    // else changes locally here.
                    KenshiPackets.CHANNEL.sendToServer(new SurrenderPacket());
                    f_96541_.m_91152_(null);
                }));
    }

    /** What surrendering / dying actually costs you. */
    public static List<Confirm.Line> losses() {
        // Adds up members over every squad, e.g. squads of 3 and 2 give 5 in the squad line; with
        // 0 members that line is left out.
        int fighters = 0;
        for (SquadState.SquadEntry e : SquadState.squads) fighters += e.members.size();
        List<Confirm.Line> L = new ArrayList<>();
        L.add(Confirm.Line.loss(Component.m_237115_("alvidor.death.loss.items")));
        L.add(Confirm.Line.loss(Component.m_237115_("alvidor.death.loss.skills")));
        if (fighters > 0) {
            L.add(Confirm.Line.loss(Component.m_237110_(
                    "alvidor.death.loss.squad", fighters)));
        }
        L.add(Confirm.Line.loss(Component.m_237115_("alvidor.death.loss.city")));
        L.add(Confirm.Line.loss(Component.m_237115_("alvidor.death.loss.relations")));
        // Wanted status is added as a gain line, not a loss.
        L.add(Confirm.Line.gain(Component.m_237115_("alvidor.death.gain.wanted")));
        return L;
    }

    /**
     * Empty because this window draws nothing beyond its buttons.
     */
    @Override protected void content(GuiGraphics g, int mx, int my, float pt) { }

    /**
     * Returning true marks this as a pausing screen, like the vanilla pause menu.
     */
    @Override public boolean m_7043_() { return true; }

    private void resume() {
        // Closes the screen before the mouse call on f_91067_, which hands control back to
        // gameplay.
        f_96541_.m_91152_(null);
        f_96541_.f_91067_.m_91601_();
    }

    private void leave() {
        if (leaving) return;
        leaving = true;
        onDisconnect();
    }

    /** Replaces the vanilla pause screen unless F3 (key 292) is held. */
    public static boolean shouldReplace(Screen opening) {
        // Only vanilla pause screens are intercepted. The key check needs the window handle, so
        // with no client or window the vanilla screen is kept.
        if (!(opening instanceof PauseScreen)) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91268_() == null) return false;
        // m_84830_ polls the live key state on the window, so the check reflects the moment the
        // screen is about to open.
        return !InputConstants.m_84830_(mc.m_91268_().m_85439_(), 292);
    }

    /** Quit or disconnect back to the title screen. */
    private void onDisconnect() {
        quitToTitle(f_96541_);
    }

    /** The one way back to the title screen, save + disconnect included. */
    public static void quitToTitle(Minecraft mc) {
        // Both flags are read before the level is torn down, so the screen chosen at the end
        // reflects the session as it was.
        boolean local = mc.m_91090_();
        boolean realms = mc.m_91294_();
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
        }
        // A local game is cleared behind a saving-level message screen and a remote one through
        // m_91399_. Afterwards a local game returns to the title, realms to the realms screen over
        // the title, and any other server to the multiplayer list.
        if (local) {
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        } else {
            mc.m_91399_();
        }
        TitleScreen title = new TitleScreen();
        if (local) {
            mc.m_91152_(title);
        } else if (realms) {
            mc.m_91152_(new RealmsMainScreen(title));
        } else {
            mc.m_91152_(new JoinMultiplayerScreen(title));
        }
    }
}
