// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
    public CollisionContext() {}
    public static java.lang.Object m_82749_() { return null; }
    public boolean m_7142_(net.minecraft.world.item.Item a0) { return false; }
}
