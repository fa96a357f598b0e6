/*
 * Holds the beacon terminal's client-side state in static fields, so the terminal's tab windows
 * share it and it lasts between openings. open() receives each server snapshot and stores it. It
 * drops cached chest settings, marks guide progress and refreshes the editable draft. It resets
 * tab and work-order picking only when no terminal window is on screen, then shows the window for
 * the current tab. tabs() lists the seven tabs in the same order as the tab numbers that open()
 * switches on.
 */
package com.alvidor.client.ui.screens.beacon;

import com.alvidor.client.gui.ClientWorkStatus;
import com.alvidor.client.gui.WorkGraphCanvas;
import com.alvidor.client.gui.WorkOrdersTargetPick;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.guide.GuideProgress;
import com.alvidor.client.ui.war.WarScreen;
import com.alvidor.network.BeaconScreenOpenPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Сеанс терминала — состояние, которое удерживается между его окнами.
 *
 * <p>Если терминал открывается заново поверх своего же окна ({@link BeaconWindow})
 * и есть неотправленные правки, они не затираются пришедшим снимком.
 */
public final class BeaconSession {
    /** Метка окон терминала. */
    public interface BeaconWindow {
    }

    /**
     * Never instantiated; all state is static.
     */
    private BeaconSession() {
    }

    // --- снимок ---

    static BeaconScreenOpenPacket data;
    /**
     * Returns the packet last passed to open(), or null before the first open.
     */
    public static BeaconScreenOpenPacket snapshot() {
        return data;
    }

    // --- чернила ---

    static String name;
    /**
     * Draft copies of snapshot values that terminal windows edit; open() overwrites them unless
     * edits are pending on a reopen.
     */
    static String factionName;
    static int factionColor;
    static boolean heal;
    static boolean feed;
    static int gear;
    /** Есть правки, которых сервер ещё не видел; пока флаг стоит, повторное
     *  открытие поверх окна терминала не перезаписывает их снимком. */
    static boolean draftDirty;
    /** Сохранение отправлено; при следующем открытии окно покажет «сохранено». */
    static boolean awaitingSave;

    public static void open(BeaconScreenOpenPacket pkt) {
        var mc = Minecraft.m_91087_();
        // True only when a terminal window is already on screen; this decides which state survives
        // the new snapshot.
        boolean reopen = mc.f_91080_ instanceof BeaconWindow;
        boolean saved = awaitingSave;
        data = pkt;
        // Cached chest settings are dropped so chest screens read the new snapshot's values again.
        ChestFilterScreen.forget();

        if (!GuideProgress.done("beacon")) GuideProgress.mark("beacon");

        if (!pkt.myCities.isEmpty() && !GuideProgress.done("city")) GuideProgress.mark("city");

        // Example: on a reopen with draftDirty set, the typed name is kept; on a first open, or a
        // reopen with no pending edits, all six values come from the packet and the flag clears.
        if (!reopen || !draftDirty) {
            name = pkt.name;
            factionName = pkt.myFactionName;
            factionColor = pkt.myFactionColor;
            heal = pkt.healPrisoners;
            feed = pkt.feedPrisoners;
            gear = pkt.gear;
            draftDirty = false;
        }

        // Only a fresh open resets these, so a refresh over a terminal window keeps the player on
        // the same tab and selection.
        if (!reopen) {
            source = "";
            target = "";
            levy = 1;
            // Clamped to 0..3, so 5 gives 3 and -1 gives 0; tabs 4 to 6 are reached only when a
            // window sets tab itself, as BeaconLawScreen's constructor does.
            tab = Math.max(0, Math.min(3, pkt.preferredTab));
            WorkOrdersTargetPick.cancel();
            ClientWorkStatus.reset();
        }

        awaitingSave = false;
        // Numbers follow the order of tabs(); any other value falls back to the settlement window.
        var w = switch (tab) {
            case 1 -> (KWindow) new WarScreen();
            case 2 -> new NaryadyScreen();
            case 3 -> new HoldingsScreen();
            case 4 -> new BeaconLawScreen();
            case 5 -> new TradeTabScreen();
            case 6 -> new ReserveTabScreen();
            default -> new SettlementScreen();
        };
        mc.m_91152_(w);
        // The status goes to the window after it has been shown.
        if (saved) w.status(Component.m_237115_("alvidor.gui.beacon.saved"), true);
    }

    // --- вкладки ---

    /** Вкладки терминала; порядок совпадает с номерами {@link #tab}. */
    public static List<KWindow.Tab> tabs() {
        return List.of(
                new KWindow.Tab(Component.m_237115_("alvidor.group.settlement"), SettlementScreen::new),
                new KWindow.Tab(Component.m_237115_("alvidor.group.war"), WarScreen::new),
                new KWindow.Tab(Component.m_237115_("alvidor.group.naryady"), NaryadyScreen::new),
                new KWindow.Tab(Component.m_237115_("alvidor.group.holdings"), HoldingsScreen::new),
                new KWindow.Tab(Component.m_237115_("alvidor.law.book"), BeaconLawScreen::new),
                new KWindow.Tab(Component.m_237115_("alvidor.trade.title"), TradeTabScreen::new),
                new KWindow.Tab(Component.m_237115_("alvidor.reserve.title"), ReserveTabScreen::new));
    }

    /**
     * Index into tabs(), set on a fresh open and by windows themselves, and read by open() to pick
     * the window.
     */
    static int tab;

    /**
     * Reset to empty strings and 1 on each fresh open, but kept on a reopen.
     */
    static String source = "";
    static String target = "";
    static int levy = 1;

    /**
     * open() never resets these, so their state carries over between terminal openings.
     */
    static boolean capture = true;
    static final WorkGraphCanvas canvas = new WorkGraphCanvas();
}
