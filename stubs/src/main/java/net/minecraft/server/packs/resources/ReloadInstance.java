// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.packs.resources;

public class ReloadInstance {
    public ReloadInstance() {}
    public boolean m_7746_() { return false; }
    public float m_7750_() { return 0.0F; }
    public void m_7748_() {}
}
