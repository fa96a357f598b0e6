package com.alvidor.dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Дерево диалога: набор узлов {@link DialogNode} и ссылка на корневой.
 *
 * Узлы хранятся в {@link Map}, корнем считается узел с {@link #rootId}.
 */
public final class DialogTree {

    private final Map<String, DialogNode> nodes;
    private final String rootId;

    private DialogTree(Map<String, DialogNode> nodes, String rootId) {
        // Copies into an immutable map, so later builder calls do not reach a built tree. A null
        // node id throws here.
        this.nodes = Map.copyOf(nodes);
        this.rootId = rootId;
    }

    public DialogNode getRoot() {
        // Null when no node was registered under rootId. withRootChoice then fails on
        // root.choices().
        return nodes.get(rootId);
    }

    public DialogNode getNode(String id) {
        // Immutable maps throw on get(null). A null next-node id (end of dialog) is therefore
        // answered with null up front.
        return id == null ? null : nodes.get(id);
    }

    /**
     * Возвращает НОВЫЙ {@link DialogTree} с root-нодой, в которой появилась дополнительная
     * кнопка {@code extra}. Исходное дерево не меняется.
     */
    public DialogTree withRootChoice(DialogChoice extra) {
        DialogNode root = nodes.get(rootId);
        // Copied into a mutable list because the root's choices may be an immutable List.of.
        List<DialogChoice> choices = new ArrayList<>(root.choices());
        choices.add(extra);
        Map<String, DialogNode> copy = new HashMap<>(nodes);
        copy.put(rootId, new DialogNode(root.id(), root.text(), choices));
        return new DialogTree(copy, rootId);
    }

    /**
     * Строитель дерева в коде.
     *
     * Пример:
     * <pre>{@code
     * DialogTree tree = DialogTree.builder("root")
     *         .node(new DialogNode("root", "Привет!", List.of(
     *                 new DialogChoice("Меня", "me"),
     *                 new DialogChoice("Пока", null))))
     *         .node(new DialogNode("me", "Ага, привет в ответ.", List.of(
     *                 new DialogChoice("Дальше", "end"))))
     *         .node(new DialogNode("end", "", List.of()))
     *         .build();
     * }</pre>
     */
    public static Builder builder(String rootId) {
        return new Builder(rootId);
    }

    public static final class Builder {
        private final String rootId;
        private final Map<String, DialogNode> nodes = new HashMap<>();

        private Builder(String rootId) {
            this.rootId = rootId;
        }

        public Builder node(DialogNode node) {
            // A second node with the same id replaces the first.
            nodes.put(node.id(), node);
            return this;
        }

        public DialogTree build() {
            return new DialogTree(nodes, rootId);
        }
    }
}
