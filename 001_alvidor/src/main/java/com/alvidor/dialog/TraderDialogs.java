/*
 * Defines the one merchant dialog tree, built once as a static field and handed out by merchant().
 * Root leads to a recipes menu with five category pages and to a faction menu with one squads
 * page. Each back choice climbs exactly one level: pages return to their menu, and menus return to
 * root.
 */
package com.alvidor.dialog;

import java.util.List;

/** The trader's menu tree: trade, trader lore, recipe categories and faction info. */
public final class TraderDialogs {
    private static final String C_LEAVE = "alvidor.dialog.c.leave";
    /**
     * This is a trader-specific back key, not the shared "alvidor.dialog.c.back" the leader
     * trees use.
     */
    private static final String C_BACK = "alvidor.dialog.trader.back";

    private TraderDialogs() {}

    /**
     * Prefixes every trader key; for example k("recipes.misc.text") gives
     * "alvidor.dialog.trader.recipes.misc.text".
     */
    private static String k(String node) { return "alvidor.dialog.trader." + node; }

    /**
     * Node ids use underscores while keys use dots, so the node recipes_medicine shows
     * recipes.medicine.text; back targets must name the ids. The targets __trade__ and
     * __trader_lore__ name no node in this tree.
     */
    private static final DialogTree MERCHANT = DialogTree.builder("root")
            .node(new DialogNode("root", k("root"), List.of(
                    new DialogChoice(k("root.trade"), "__trade__"),
                    new DialogChoice(k("root.lore"), "__trader_lore__"),
                    new DialogChoice(k("root.recipes"), "recipes"),
                    new DialogChoice(k("root.faction"), "faction"),
                    new DialogChoice(C_LEAVE, null))))
            .node(new DialogNode("faction", k("faction"), List.of(
                    new DialogChoice(k("faction.squads"), "faction_squads"),
                    new DialogChoice(C_BACK, "root"))))
            .node(new DialogNode("faction_squads", k("faction.squads.text"), List.of(
                    new DialogChoice(C_BACK, "faction"))))
            .node(new DialogNode("recipes", k("recipes"), List.of(
                    new DialogChoice(k("recipes.medicine"), "recipes_medicine"),
                    new DialogChoice(k("recipes.construction"), "recipes_construction"),
                    new DialogChoice(k("recipes.mining"), "recipes_mining"),
                    new DialogChoice(k("recipes.weapons"), "recipes_weapons"),
                    new DialogChoice(k("recipes.misc"), "recipes_misc"),
                    new DialogChoice(C_BACK, "root"))))
            .node(new DialogNode("recipes_medicine", k("recipes.medicine.text"), List.of(
                    new DialogChoice(C_BACK, "recipes"))))
            .node(new DialogNode("recipes_construction", k("recipes.construction.text"), List.of(
                    new DialogChoice(C_BACK, "recipes"))))
            .node(new DialogNode("recipes_mining", k("recipes.mining.text"), List.of(
                    new DialogChoice(C_BACK, "recipes"))))
            .node(new DialogNode("recipes_weapons", k("recipes.weapons.text"), List.of(
                    new DialogChoice(C_BACK, "recipes"))))
            .node(new DialogNode("recipes_misc", k("recipes.misc.text"), List.of(
                    new DialogChoice(C_BACK, "recipes"))))
            .build();

    /**
     * Every call returns the same MERCHANT instance.
     */
    public static DialogTree merchant() { return MERCHANT; }
}
