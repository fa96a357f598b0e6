// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

public class Goal {
    public Goal() {}
    public boolean m_8036_() { return false; }
    public boolean m_8045_() { return false; }
    public void m_8041_() {}
    public void m_8037_() {}
    public void m_8056_() {}
    public boolean m_183429_() { return false; }
    public void m_7021_(java.util.EnumSet a0) {}
    public static enum Flag {
        MOVE, LOOK, JUMP, TARGET;
    }
}
