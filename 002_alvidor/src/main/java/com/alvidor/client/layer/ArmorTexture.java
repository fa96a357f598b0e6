package com.alvidor.client.layer;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;

/**
 * Resolves armor-layer textures. The default path follows vanilla's
 * {@code <namespace>:textures/models/armor/<material>_layer_<n>[_overlay].png} convention, and
 * resolution still goes through {@code ForgeHooksClient.getArmorTexture}, so an item that overrides that
 * hook controls its own path. Parsed locations are cached by path.
 */
public final class ArmorTexture {
    private ArmorTexture() {
    }

    /**
     * Keyed by the full path string, so each distinct path is parsed only once; nothing here ever
     * removes an entry.
     */
    private static final Map<String, ResourceLocation> CACHE = new ConcurrentHashMap<>();

    /** The conventional default path for a material, with no modded override consulted.
     * A material of the form {@code namespace:name} keeps its namespace. */
    public static String defaultPath(String material, int layer, boolean overlay) {
        String ns = "minecraft";
        String name = material;
        // Only the first colon splits, so "a:b:c" gives namespace "a" and name "b:c", and sanitize
        // turns the second colon into an underscore.
        int colon = material.indexOf(':');
        if (colon >= 0) {
            ns = material.substring(0, colon);
            name = material.substring(colon + 1);
        }
        return sanitize(ns) + ":textures/models/armor/" + sanitize(name) + "_layer_"
                + layer + (overlay ? "_overlay" : "") + ".png";
    }

    /** Lowercases, replaces every character outside vanilla's resource-path charset with {@code _},
     * and falls back to {@code iron} for an empty result. */
    private static String sanitize(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        // Locale.ROOT keeps the lowercasing the same whatever the user's locale is.
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            sb.append(c == '_' || c == '.' || c == '-' || c == '/'
                    || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') ? c : '_');
        }
        // An empty segment, as the namespace of ":foo" would be, becomes "iron" rather than an
        // empty part of the path.
        return sb.length() == 0 ? "iron" : sb.toString();
    }

    /** The texture for a piece worn by an entity, as resolved through
     * {@code ForgeHooksClient.getArmorTexture}. Non-armor items use the iron material. */
    public static ResourceLocation of(Entity wearer, ItemStack stack, EquipmentSlot slot, int layer, boolean overlay) {
        String material = stack.m_41720_() instanceof ArmorItem armor
                ? armor.m_40401_().m_6082_() : "iron";
        String fallback = defaultPath(material, layer, overlay);
        // The base layer passes a null type and the overlay layer passes "overlay".
        String resolved = ForgeHooksClient.getArmorTexture(wearer, stack, fallback, slot, overlay ? "overlay" : null);
        // The key is the path after the hook has run, so an item that overrides the path gets its
        // own cache entry.
        return CACHE.computeIfAbsent(resolved, ArmorTexture::parse);
    }

    /** The default texture for a bare material, without an item or wearer to consult. */
    public static ResourceLocation ofMaterial(String material, int layer, boolean overlay) {
        return CACHE.computeIfAbsent(defaultPath(material, layer, overlay), ArmorTexture::parse);
    }

    /** A path that fails to parse falls back to the vanilla iron armor texture, so callers never get null. */
    private static ResourceLocation parse(String path) {
        // A malformed path yields the iron fallback, which computeIfAbsent then caches under the
        // malformed key, so that path is not parsed again.
        ResourceLocation rl = ResourceLocation.m_135820_(path);
        return rl != null ? rl : new ResourceLocation("minecraft", "textures/models/armor/iron_layer_1.png");
    }
}
