/*
 * Fixed help content for the work graph editor: an ordered list of sections, each pairing a title
 * language key with body language keys, all built from one shared prefix.
 */
package com.alvidor.client.gui;

import java.util.List;

/** 工作图编辑器内嵌使用说明的正文（各条为语言键，渲染时再翻译）。 */
public final class WorkGraphHelp {
    private WorkGraphHelp() {}

    /**
     * body holds language keys rather than text, so an editor can show this content in any
     * language that defines the keys.
     */
    public record Section(String titleKey, List<String> body) {}

    /**
     * Every key is this prefix plus a suffix, so "start.1" becomes
     * "alvidor.gui.workorders.help.start.1"; the empty strings between examples get no prefix and
     * stay "" as blank separator lines.
     */
    private static final String P = "alvidor.gui.workorders.help.";
    /** 说明各节：入门、节点、连线、示例、按键、常见问题。空串为段间空行。 */
    public static final List<Section> SECTIONS = List.of(
            new Section(P + "start.title", List.of(
                    P + "start.1", P + "start.2", P + "start.3", P + "start.4")),
            new Section(P + "nodes.title", List.of(
                    P + "nodes.worker", P + "nodes.station", P + "nodes.item",
                    P + "nodes.storage", P + "nodes.select")),
            new Section(P + "wires.title", List.of(
                    P + "wires.1", P + "wires.2", P + "wires.3")),
            new Section(P + "ex.title", List.of(
                    // 例1 冶炼
                    P + "ex.smelt.title", P + "ex.smelt.1", P + "ex.smelt.2", "",
                    // 例2 合成
                    P + "ex.craft.title", P + "ex.craft.1", P + "ex.craft.2", "",
                    // 例3 耕种
                    P + "ex.farm.title", P + "ex.farm.1", P + "ex.farm.2", "",
                    // 例4 繁育
                    P + "ex.breed.title", P + "ex.breed.1", P + "ex.breed.2", "",
                    // 例5 多分支
                    P + "ex.multi.title", P + "ex.multi.1", P + "ex.multi.2")),
            new Section(P + "keys.title", List.of(
                    P + "keys.1", P + "keys.2", P + "keys.3", P + "keys.4", P + "keys.5")),
            new Section(P + "trouble.title", List.of(
                    P + "trouble.1", P + "trouble.2", P + "trouble.3", P + "trouble.4",
                    P + "trouble.5")));
}
