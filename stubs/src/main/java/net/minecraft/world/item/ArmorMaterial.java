// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class ArmorMaterial {
    public ArmorMaterial() {}
    public double m_6651_() { return 0.0; }
    public double m_6649_() { return 0.0; }
    public float m_7366_(java.lang.Object a0) { return 0.0F; }
    public java.lang.String m_6082_() { return null; }
    public double m_266425_(net.minecraft.world.item.ArmorItem.Type a0) { return 0.0; }
}
