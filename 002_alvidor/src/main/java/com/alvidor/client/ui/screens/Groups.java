/*
 * Static factories that build the tab list for each window group. The squad and character lists
 * are fixed, immutable lists. world() is rebuilt on every call, so its server and PvP tabs follow
 * the client state at the moment a screen such as EventsScreen is constructed.
 */
package com.alvidor.client.ui.screens;

import com.alvidor.client.PvpClientState;
import com.alvidor.client.ui.KWindow.Tab;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Состав вкладок каждой группы; условные вкладки отбираются здесь же.
 */
public final class Groups {
    private Groups() {}

    /** Отряд: отряды, поведение, законы. */
    public static List<Tab> squad() {
        return List.of(
                new Tab(Component.m_237115_("alvidor.group.squads"), SquadsScreen::new),
                new Tab(Component.m_237115_("alvidor.group.behavior"), BehaviorScreen::new),
                new Tab(Component.m_237115_("alvidor.group.laws"), LawsScreen::new));
    }

    /** Мир: карта, дипломатия, события; не в одиночной игре — сервер; при выборе PvP — PvP. */
    public static List<Tab> world() {
        // Copied into an ArrayList because List.of is immutable and the optional tabs are appended
        // after map, diplomacy and events, in that order.
        List<Tab> t = new ArrayList<>(List.of(
                new Tab(Component.m_237115_("alvidor.group.map"), MapScreen::new),
                new Tab(Component.m_237115_("alvidor.group.diplomacy"), DiplomacyScreen::new),
                new Tab(Component.m_237115_("alvidor.group.events"), EventsScreen::new)));
        if (!Minecraft.m_91087_().m_91091_()) t.add(new Tab(Component.m_237115_("alvidor.group.server"), ServerScreen::new));
        // When both conditions hold, PvP always comes after Server.
        if (PvpClientState.choice()) t.add(new Tab(Component.m_237115_("alvidor.group.pvp"), PvpScreen::new));
        return t;
    }

    /** Персонаж: инвентарь, навыки. */
    public static List<Tab> character() {
        return List.of(
                new Tab(Component.m_237115_("alvidor.group.inventory"), CharacterScreens::openInventory),
                new Tab(Component.m_237115_("alvidor.group.skills"), SkillsScreen::new));
    }
}
