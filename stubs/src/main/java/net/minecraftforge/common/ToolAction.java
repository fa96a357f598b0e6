// Stand-in for Forge's ToolAction (host class; no registry serves Forge): a named action a tool can perform (one instance per name).
package net.minecraftforge.common;

public final class ToolAction {
    private static final java.util.Map<String, ToolAction> ACTIONS = new java.util.concurrent.ConcurrentHashMap<>();
    private final String name;

    private ToolAction(String name) { this.name = name; }

    /** The action of that name. */
    public static ToolAction get(String name) { return ACTIONS.computeIfAbsent(name, ToolAction::new); }

    public String name() { return name; }

    @Override public String toString() { return "ToolAction[" + name + "]"; }
}
