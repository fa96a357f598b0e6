package com.alvidor.client.gui;

import java.util.List;

/** In-screen help for the work-graph editor: what each node does, how wires
 *  work, worked examples, keys and troubleshooting. Key prefix
 *  {@code alvidor.gui.workorders.help.}. */
public final class WorkGraphHelp {
    private WorkGraphHelp() {}

    /**
     * Every key below begins with this prefix.
     */
    private static final String P = "alvidor.gui.workorders.help.";

    /** {@code titleKey} + bullet keys. An EMPTY bullet is a spacer line. */
    public record Section(String titleKey, List<String> body) {}

    /**
     * List.of keeps order and cannot be modified. The empty bullets are left unprefixed so they
     * stay spacers rather than keys.
     */
    public static final List<Section> SECTIONS = List.of(
            new Section(P + "start.title", List.of(
                    P + "start.1", P + "start.2", P + "start.3", P + "start.4")),
            new Section(P + "nodes.title", List.of(
                    P + "nodes.worker", P + "nodes.station", P + "nodes.item",
                    P + "nodes.storage", P + "nodes.select")),
            new Section(P + "wires.title", List.of(
                    P + "wires.1", P + "wires.2", P + "wires.3")),
            // Worked examples, separated by spacer lines.
            new Section(P + "ex.title", List.of(
                    P + "ex.smelt.title", P + "ex.smelt.1", P + "ex.smelt.2", "",
                    P + "ex.craft.title", P + "ex.craft.1", P + "ex.craft.2", "",
                    P + "ex.farm.title", P + "ex.farm.1", P + "ex.farm.2", "",
                    P + "ex.breed.title", P + "ex.breed.1", P + "ex.breed.2", "",
                    P + "ex.multi.title", P + "ex.multi.1", P + "ex.multi.2")),
            new Section(P + "keys.title", List.of(
                    P + "keys.1", P + "keys.2", P + "keys.3", P + "keys.4", P + "keys.5")),
            new Section(P + "trouble.title", List.of(
                    P + "trouble.1", P + "trouble.2", P + "trouble.3",
                    P + "trouble.4", P + "trouble.5")));
}
