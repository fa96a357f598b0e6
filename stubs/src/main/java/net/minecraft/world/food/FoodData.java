// Stand-in for Minecraft's FoodData (host class; no registry serves Minecraft): a player's food level (full at 20) and saturation (5 at the start).
package net.minecraft.world.food;

public class FoodData {
    private int f_38696_ = 20;
    private float f_38697_ = 5.0F;
    private float f_38698_;
    public FoodData() {}
    public int m_38702_() { return f_38696_; }
    public float m_38722_() { return f_38697_; }
    public void m_38705_(int a0) { f_38696_ = a0; }
    public void m_38717_(float a0) { f_38697_ = a0; }
}
