// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.food;

public class FoodProperties {
    public FoodProperties() {}
    public boolean m_38746_() { return false; }
    public int m_38744_() { return 0; }
    public boolean m_38747_() { return false; }
    public java.util.List<com.mojang.datafixers.util.Pair<net.minecraft.world.effect.MobEffectInstance, java.lang.Float>> m_38749_() { return null; }
    public static class Builder {
        public Builder() {}
        public net.minecraft.world.food.FoodProperties.Builder nutrition(int a0) { return this; }
        public net.minecraft.world.food.FoodProperties.Builder saturationMod(float a0) { return this; }
        public void alwaysEat() {}
        public void fast() {}
        public void effect(java.util.function.Supplier a0, float a1) {}
        public net.minecraft.world.food.FoodProperties build() { return null; }
    }
}
