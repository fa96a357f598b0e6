// Stand-in for Minecraft's MobEffect (host class; no registry serves Minecraft): a status effect, a registry entry.
package net.minecraft.world.effect;

public class MobEffect {
    /* members written from the mod's callers */
    public MobEffect(java.lang.Object a0, int a1) {}
    protected MobEffect() {}
    public boolean m_19486_() { return false; }
    public java.lang.Object m_19483_() { return null; }
    /* end of members written from callers */
}
