/*
 * Works out a held weapon's length and how far its holder can hit with it. of() gives a fixed
 * length for an empty stack; otherwise it takes the weapon shape's length, or falls back to
 * SPRITE_BLADE times the y display scale from the item's model JSON, and keeps the result per
 * Item. reach() adds the arm and scales the sum by the holder's body size.
 */
package com.alvidor.combat.swing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvidor.combat.limb.BodyRig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Weapon length and melee reach.
 */
public final class WeaponLength {
    private WeaponLength() {}

    /** Blade length used when a weapon has no shape, scaled by the item model's display scale. */
    public static final float SPRITE_BLADE = 1.15f;

    private static final float VANILLA_SCALE = 0.85f;

    /** Arm length, shoulder to hand. */
    public static final float ARM = 0.75f;

    /** The weapon's length, cached per item. */
    public static float of(ItemStack stack) {
        // An empty stack skips the cache and gets a fixed length.
        if (stack.m_41619_()) return 0.6f;
        return CACHE.computeIfAbsent(stack.m_41720_(), it -> {
            var sh = WeaponShape.of(it);
            // Shape lengths of 0.3 or less are ignored. Example: no shape and no model file gives
            // 1.15 × 0.85 = 0.9775, so reach at body scale 1 is 0.75 + 0.9775 = 1.7275.
            return sh != null && sh.length() > 0.3f ? sh.length() : SPRITE_BLADE * modelScale(it);
        });
    }

    /** The engagement reach: shoulder to tip. */
    public static float reach(LivingEntity p, ItemStack stack) {
        // Scaled with the holder's body size.
        return (ARM + of(stack)) * BodyRig.scale(p);
    }

    private static float modelScale(Item item) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        String path = "/assets/" + id.m_135827_() + "/models/item/" + id.m_135815_() + ".json";
        try (InputStream in = WeaponLength.class.getResourceAsStream(path)) {
            // A missing model file, a missing key on the path to the scale, or any read or parse
            // failure yields VANILLA_SCALE.
            if (in == null) return VANILLA_SCALE;
            JsonObject o = JsonParser
                    .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (!o.has("display")) return VANILLA_SCALE;
            JsonObject d = o.getAsJsonObject("display");
            if (!d.has("thirdperson_righthand")) return VANILLA_SCALE;
            JsonObject t = d.getAsJsonObject("thirdperson_righthand");
            if (!t.has("scale")) return VANILLA_SCALE;
            // Index 1 of the scale array is the y axis; a shorter array throws and lands in the
            // catch.
            return t.getAsJsonArray("scale").get(1).getAsFloat(); // y scale
        } catch (Exception e) {
            return VANILLA_SCALE;
        }
    }

    /**
     * Keyed by Item, so all stacks of one item share a length, and each model file is read at most
     * once.
     */
    private static final Map<Item, Float> CACHE = new ConcurrentHashMap<>();
}
