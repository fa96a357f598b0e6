package com.alvidor.client.ui.screens.beacon;

import com.alvidor.client.ui.law.LawScreen;
import com.alvidor.network.LawPacket;

/**
 * Кодекс как вкладка терминала — та же книжка, но с вкладками из
 * {@link BeaconSession#tabs()}.
 */
public final class BeaconLawScreen extends LawScreen implements BeaconSession.BeaconWindow {

    public BeaconLawScreen() {
        super(null, LawPacket.Action.READ, "", BeaconSession.tabs(), 4);
        // Index 4 is this screen's position in BeaconSession.tabs(); storing it makes a reopen
        // come back to the law tab.
        BeaconSession.tab = 4;
    }
}
