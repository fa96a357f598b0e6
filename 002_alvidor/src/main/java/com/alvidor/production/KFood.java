/*
 * Defines every food and drink with its hunger values and shop price, and turns those values into
 * Minecraft FoodProperties. Each constant packs nutrition, saturation and the drink flag into a
 * Props record, while the constructor scales the listed price down; Props.build then adds eating
 * speed and any effects chosen by the id string.
 */
package com.alvidor.production;

import com.alvidor.item.KenshiItems;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;

/** The food items, with their nutrition, saturation and price. */
public enum KFood {
    //   (id, nutrition, saturation, price, drink?)
    RICE("rice", 1, 0.2f, 4, false),
    BAKED_BREAD("baked_bread", 7, 0.7f, 10, false),
    RICE_BOWL("rice_bowl", 6, 0.6f, 14, false),
    GOHAN("gohan", 8, 0.8f, 30, false),
    COOKED_VEGETABLES("cooked_vegetables", 6, 0.6f, 16, false),
    CHEWSTICKS("chewsticks", 4, 0.5f, 12, false),
    DRIED_MEAT("dried_meat", 5, 0.6f, 16, false),
    DRIED_COD("dried_cod", 5, 0.6f, 14, false),
    DRIED_SALMON("dried_salmon", 6, 0.6f, 16, false),
    DRIED_TROPICAL_FISH("dried_tropical_fish", 4, 0.5f, 12, false),
    MEATWRAP("meatwrap", 10, 0.9f, 48, false),
    DUSTWICH("dustwich", 9, 0.8f, 40, false),
    FOODCUBE("foodcube", 12, 1.0f, 80, false),
    RATION_PACK("ration_pack", 14, 0.9f, 120, false),
    NUTRI_RATION_PACK("nutri_ration_pack", 18, 1.2f, 200, false),
    GROG("grog", 2, 0.1f, 10, true),
    BLOODRUM("bloodrum", 3, 0.2f, 45, true);

    public final String id;
    public final Props props;
    public final int price;

    /** Scales the listed prices down to shop prices. */
    private static final float PRICE_SCALE = 0.4f;

    /**
     * Effects depend on the id passed to build, not on the record's fields, so a caller must pass
     * the food's own id to get its effects.
     */
    public record Props(int nutrition, float saturation, boolean drink) {
        public FoodProperties build(String id) {
            FoodProperties.Builder b = new FoodProperties.Builder()
                    .nutrition(nutrition).saturationMod(saturation);
            if (drink) b.alwaysEat(); // drinks can be had on a full belly
            // With the listed values this makes rice, chewsticks and dried tropical fish fast;
            // grog has nutrition 2 but is a drink, so it is not.
            if (nutrition <= 4 && !drink) b.fast(); // small snacks are eaten quickly
            // The float is the chance an effect applies, so bloodrum always gives strength for 600
            // ticks and confuses 60% of the time.
            switch (id) {
                case "grog", "rum", "sake" ->
                        b.effect(() -> new MobEffectInstance(
                                MobEffects.CONFUSION, 120), 0.3f);
                case "bloodrum" -> {
                    b.effect(() -> new MobEffectInstance(
                            MobEffects.DAMAGE_BOOST, 600), 1.0f);
                    b.effect(() -> new MobEffectInstance(
                            MobEffects.CONFUSION, 200), 0.6f);
                }
                case "nutri_ration_pack" -> b.effect(() -> new MobEffectInstance(
                        MobEffects.REGENERATION, 100), 1.0f);
                default -> {}
            }
            return b.build();
        }
    }

    KFood(String id, int nutrition, float saturation, int price, boolean drink) {
        this.id = id;
        this.props = new Props(nutrition, saturation, drink);
        // Rice's listed 4 becomes round(1.6) = 2 and the nutri ration pack's 200 becomes 80; a
        // listed 1 would round to 0, so it is raised to 1.
        this.price = Math.max(1, Math.round(price * PRICE_SCALE));
    }

    public Item item() { return KenshiItems.FOODS.get(this).get(); }

    public static KFood byId(String id) {
        // Exact, case-sensitive match; an unknown id gives null.
        for (KFood f : values()) if (f.id.equals(id)) return f;
        return null;
    }
}
