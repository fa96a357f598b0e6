package com.alvidor.dialog;

import java.util.List;

/** Static leader-dialog trees by tier (0 village / 2 faction / anything else city). Every tier shares the
 *  same menu shape with its own display keys; each branch node links back to root. */
public final class LeaderDialogs {
    private static final String C_LEAVE = "alvidor.dialog.c.leave";
    private static final String C_BACK = "alvidor.dialog.c.back";

    private LeaderDialogs() {}

    /**
     * Builds a key per tier and node, e.g. k("city", "root.bounty") gives
     * "alvidor.dialog.leader.city.root.bounty".
     */
    private static String k(String tier, String node) { return "alvidor.dialog.leader." + tier + "." + node; }

    /**
     * Every branch has a single back choice to "root", so the tree has depth one and only root can
     * end the dialog.
     */
    private static DialogTree build(String tier) {
        return DialogTree.builder("root")
                .node(new DialogNode("root", k(tier, "root"), List.of(
                        new DialogChoice(k(tier, "root.identity"), "identity"),
                        new DialogChoice(k(tier, "root.status"), "status"),
                        new DialogChoice(k(tier, "root.bounty"), "bounty"),
                        new DialogChoice(C_LEAVE, null))))
                .node(new DialogNode("identity", k(tier, "identity"), List.of(
                        new DialogChoice(C_BACK, "root"))))
                .node(new DialogNode("status", k(tier, "status"), List.of(
                        new DialogChoice(C_BACK, "root"))))
                .node(new DialogNode("bounty", k(tier, "bounty"), List.of(
                        new DialogChoice(C_BACK, "root"))))
                .build();
    }

    /**
     * Each tier is built once at class load and shared.
     */
    private static final DialogTree VILLAGE = build("village");
    private static final DialogTree CITY = build("city");
    private static final DialogTree FACTION = build("faction");

    /**
     * Only 0 and 2 are matched. Tier 1, negative tiers and any other value all get CITY.
     */
    public static DialogTree forTier(int tier) {
        return switch (tier) {
            case 0 -> VILLAGE;
            case 2 -> FACTION;
            default -> CITY;
        };
    }
}
