// Stand-in for Minecraft's FoodData (host class; no registry serves Minecraft): a player's food level (full at 20) and saturation (5 at the start),
// ticked with the player (exhaustion spends saturation, then food) and fed by what the player eats.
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
    /** tick: each 4 of exhaustion spends a point of saturation, or of food when no saturation is left. */
    public void m_38710_(net.minecraft.world.entity.player.Player a0) {
        if (f_38698_ <= 4.0F) return;
        f_38698_ -= 4.0F;
        if (f_38697_ > 0.0F) f_38697_ = Math.max(f_38697_ - 1.0F, 0.0F);
        else f_38696_ = Math.max(f_38696_ - 1, 0);
    }
    /** addExhaustion: the exhaustion grows by the amount, at most to 40. */
    public void m_38703_(float a0) { f_38698_ = Math.min(f_38698_ + a0, 40.0F); }
    /** eat: the food's nutrition and saturation, the level up to full (20), the saturation up to the level. */
    public void m_38707_(int a0, float a1) {
        f_38696_ = Math.min(a0 + f_38696_, 20);
        f_38697_ = Math.min(f_38697_ + a0 * a1 * 2.0F, f_38696_);
    }
    /** Forge's eat of an item: an edible one feeds its food (as the eater gets it). */
    public void eat(net.minecraft.world.item.Item a0, net.minecraft.world.item.ItemStack a1, net.minecraft.world.entity.LivingEntity a2) {
        if (!a0.m_41472_()) return;
        FoodProperties food = a1.getFoodProperties(a2);
        m_38707_(food.m_38744_(), food.m_38745_());
    }
    /** needsFood: below full. */
    public boolean m_38721_() { return f_38696_ < 20; }
}
