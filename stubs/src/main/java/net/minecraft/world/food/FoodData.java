// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.food;

public class FoodData {
    private int f_38696_;
    private float f_38697_;
    private float f_38698_;
    public FoodData() {}
    public int m_38702_() { return 0; }
    public float m_38722_() { return 0.0F; }
    public void m_38705_(int a0) {}
    public void m_38717_(float a0) {}
}
