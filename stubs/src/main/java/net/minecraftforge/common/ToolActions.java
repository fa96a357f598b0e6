// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses; the actions are Forge's named tool actions.
package net.minecraftforge.common;

public class ToolActions {
    /** An axe strips a log. */
    public static final ToolAction AXE_STRIP = ToolAction.get("axe_strip");
    public ToolActions() {}
}
