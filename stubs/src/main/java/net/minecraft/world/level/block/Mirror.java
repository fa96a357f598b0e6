// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class Mirror {
    public static java.lang.Object NONE = null;
    /** The host's mirrors: LEFT_RIGHT swaps north and south, FRONT_BACK east and west. */
    public static final Mirror LEFT_RIGHT = new Mirror(), FRONT_BACK = new Mirror();
    public Mirror() {}
    public java.lang.Object m_54846_(net.minecraft.core.Direction a0) { return null; }
}
