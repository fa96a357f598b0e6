// Stand-in for Minecraft's FoodProperties (host class; no registry serves Minecraft): what a food gives; built by its builder.
package net.minecraft.world.food;

public class FoodProperties {
    private final int nutrition;
    private final float saturation;
    private final boolean alwaysEat;
    private final boolean fast;
    // The effects eating gives, each made anew with its chance.
    private final java.util.List<com.mojang.datafixers.util.Pair<java.util.function.Supplier<net.minecraft.world.effect.MobEffectInstance>, java.lang.Float>> effects;

    public FoodProperties() { this(0, 0.0F, false, false, java.util.List.of()); }

    private FoodProperties(int nutrition, float saturation, boolean alwaysEat, boolean fast, java.util.List<com.mojang.datafixers.util.Pair<java.util.function.Supplier<net.minecraft.world.effect.MobEffectInstance>, java.lang.Float>> effects) {
        this.nutrition = nutrition;
        this.saturation = saturation;
        this.alwaysEat = alwaysEat;
        this.fast = fast;
        this.effects = effects;
    }

    /** Nutrition. */
    public int m_38744_() { return nutrition; }
    /** The saturation modifier. */
    public float m_38745_() { return saturation; }
    /** Whether it can be eaten on a full belly (the builder's alwaysEat, which drinks set). */
    public boolean m_38747_() { return alwaysEat; }
    /** The effects eating gives, each with its chance. */
    public java.util.List<com.mojang.datafixers.util.Pair<net.minecraft.world.effect.MobEffectInstance, java.lang.Float>> m_38749_() {
        return effects.stream().map(e -> com.mojang.datafixers.util.Pair.of(e.getFirst().get(), e.getSecond())).toList();
    }
    /* members written from the mod's callers */
    /** isFastFood: eaten in half the time (the builder's fast). */
    public boolean m_38746_() { return fast; }
    /* end of members written from callers */

    public static class Builder {
        private int nutrition;
        private float saturation;
        private boolean alwaysEat;
        private boolean fast;
        private final java.util.List<com.mojang.datafixers.util.Pair<java.util.function.Supplier<net.minecraft.world.effect.MobEffectInstance>, java.lang.Float>> effects = new java.util.ArrayList<>();

        public Builder() {}
        public net.minecraft.world.food.FoodProperties.Builder nutrition(int a0) { nutrition = a0; return this; }
        public net.minecraft.world.food.FoodProperties.Builder saturationMod(float a0) { saturation = a0; return this; }
        public void alwaysEat() { alwaysEat = true; }
        public void fast() { fast = true; }
        public void effect(java.util.function.Supplier<net.minecraft.world.effect.MobEffectInstance> a0, float a1) { effects.add(com.mojang.datafixers.util.Pair.of(a0, a1)); }
        public net.minecraft.world.food.FoodProperties build() { return new FoodProperties(nutrition, saturation, alwaysEat, fast, java.util.List.copyOf(effects)); }
        /* members written from the mod's callers */
        /* end of members written from callers */
    }
}
