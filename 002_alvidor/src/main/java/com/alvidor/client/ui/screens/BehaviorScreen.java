/*
 * Window for squad AI settings. The constructor sizes the height from the number of SquadAiConfig
 * toggles. build adds a KChoice for the follow style and one KToggle per toggle. Each control
 * reads AiConfigState, writes its change there and sends an AiConfigSetPacket to the server.
 * content draws the two column panels, headings and role notes. Its heading positions repeat
 * build's spacing (17 header, 14, 20 follow row, 12 per row), so changing one side requires
 * changing the other.
 */
package com.alvidor.client.ui.screens;

import com.alvidor.client.gui.AiConfigState;
import com.alvidor.client.ui.KChoice;
import com.alvidor.client.ui.KToggle;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;
import com.alvidor.network.KenshiPackets;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.squad.SquadOrder;
import com.alvidor.squad.network.AiConfigSetPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Squad behaviour settings in two columns: follow style and AI toggles on the left,
 * notes on city roles on the right.
 */
public class BehaviorScreen extends KWindow {
    /**
     * Two 290 px columns with a 6 px gap, plus 7 px margins on each side, add up to 600.
     */
    private static final int W = 600;
    private static final int COL = 290;

    public BehaviorScreen() {
        // The height of 0 is a placeholder that size() replaces once the toggle count is known.
        super(Component.m_237115_("alvidor.group.behavior"), W, 0, Groups.squad(), 1);
        SquadAiConfig.Toggle[] t = SquadAiConfig.Toggle.values();
        // Header and follow row, one 12px row per toggle, the chores subheading and the bottom border.
        size(W, 75 + t.length * 12 + 10 + 7);
    }

    @Override
    protected void build() {
        // Controls sit 5 px inside the left column and leave 5 px on its right, hence COL - 10.
        int x = left + 7 + 5, cw = COL - 10;
        int y = top + 17 + 14;

        SquadOrder.FollowStyle[] styles = SquadOrder.FollowStyle.values();
        List<Component> opts = new ArrayList<>();
        for (SquadOrder.FollowStyle s : styles)
            opts.add(Component.m_237115_(s.displayKey()));
        // The follow chooser is right-aligned in the column. Its setter updates the local state
        // before sending, so the display changes without waiting for the server.
        m_142416_(new KChoice(x + cw - 150, y, 150, opts,
                () -> AiConfigState.followOrd,
                ord -> {
                    AiConfigState.followOrd = ord;
                    KenshiPackets.CHANNEL.sendToServer(AiConfigSetPacket.follow(ord));
                }));
        // Skips the 20 px follow row and the 12 px aggro subheading.
        y += 20 + 12;

        SquadAiConfig.Toggle[] t = SquadAiConfig.Toggle.values();
        boolean chores = false; // leave room for the subheading before the first non-aggro toggle
        for (int i = 0; i < t.length; i++) {
            // This assumes the aggro toggles come first in the enum. The first non-aggro toggle
            // gets an extra 12 px for the chores heading.
            if (!t[i].aggroTrigger && !chores) {
                chores = true;
                y += 12;
            }
            int idx = i; // toggles are addressed by their index in the enum
            // The getter reads false for indexes beyond AiConfigState.toggles. The setter then
            // skips the local write but still sends the packet.
            m_142416_(new KToggle(x, y, cw, Component.m_237115_(t[i].displayKey()), true,
                    () -> idx < AiConfigState.toggles.length && AiConfigState.toggles[idx],
                    v -> {
                        if (idx < AiConfigState.toggles.length)
                            AiConfigState.toggles[idx] = v;
                        KenshiPackets.CHANNEL.sendToServer(AiConfigSetPacket.toggle(idx, v));
                    }));
            y += 12;
        }
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        int x0 = left + 7, y0 = top + 17;
        // Inner height without the 17 px header and the 7 px bottom border.
        int ih = h - 17 - 7;
        Ui.dark(g, x0, y0, COL, ih);
        Ui.dark(g, x0 + COL + 6, y0, COL, ih);

        Ui.textLit(g, Component.m_237115_("alvidor.behavior.sortie"), x0 + 5, y0 + 3, Tok.TEXT);
        int y = y0 + 14;
        Ui.textLit(g, Component.m_237115_("alvidor.gui.ai.follow"), x0 + 5, y + 3, Tok.TEXT_LIGHT);
        y += 20;
        Ui.textLit(g, Component.m_237115_("alvidor.gui.ai.grp.aggro"), x0 + 5, y, Tok.TEXT_LIGHT_MUTED);
        SquadAiConfig.Toggle[] t = SquadAiConfig.Toggle.values();
        // first counts the leading aggro toggles, so the chores heading lands where build left its
        // gap. For example, 3 aggro toggles put it 12 + 36 px below the aggro heading.
        int first = 0;
        while (first < t.length && t[first].aggroTrigger)
            first++;
        Ui.textLit(g, Component.m_237115_("alvidor.gui.ai.grp.chores"), x0 + 5, y + 12 + first * 12, Tok.TEXT_LIGHT_MUTED);

        int rx = x0 + COL + 6 + 5, rw = COL - 10;
        Ui.textLit(g, Component.m_237115_("alvidor.behavior.city"), rx, y0 + 3, Tok.TEXT);
        int ry = y0 + 16;
        // para returns the height it drew, so the notes stack with 4 px after the intro and 3 px
        // after each role.
        ry += Ui.para(g, Component.m_237115_("alvidor.gui.ai.role_note"), rx, ry, rw, Tok.TEXT_LIGHT_MUTED, true) + 4;
        for (String k : new String[]{"alvidor.gui.ai.role_guard", "alvidor.gui.ai.role_work",
                "alvidor.gui.ai.role_daily"})
            ry += Ui.para(g, Component.m_237115_(k), rx, ry, rw, Tok.TEXT_LIGHT, true) + 3;
    }
}
