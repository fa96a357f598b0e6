// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.storage;

public class PrimaryLevelData {
    // Whether the world allows commands (cheats): a world made so (the host's single player) does.
    private boolean allowCommands;
    /** Whether the world allows commands (cheats). */
    public boolean m_5468_() { return allowCommands; }
    /** Stand-in helper for the host: the world is made with commands (cheats) on or off. */
    public void setAllowCommands(boolean allow) { allowCommands = allow; }
    public java.lang.String m_5462_() { return null; }
}
