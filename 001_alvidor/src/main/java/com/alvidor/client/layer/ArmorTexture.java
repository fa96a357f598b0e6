package com.alvidor.client.layer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/** Resolves an armour piece's texture the way vanilla armour does -- from the armour
 *  material's name, in the {@code textures/models/armor/<name>_layer_<n>.png} layout -- and
 *  passes it through Forge's {@code getArmorTexture} override hook. Parsed locations are
 *  cached by path. */
public final class ArmorTexture {
    private ArmorTexture() {}

    /** ResourceLocation cache keyed by the already-resolved path, so a path is parsed once
     *  rather than every render. */
    private static final java.util.Map<String, net.minecraft.resources.ResourceLocation> CACHE =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Vanilla-style path for a material name ("namespace:name" or bare "name", which
     *  defaults to the minecraft namespace). */
    public static String defaultPath(String material, int layer, boolean overlay) {
        // Only the first colon splits namespace from name. Any later colon stays in the name and
        // is turned into '_' by sanitize.
        String ns = "minecraft", name = material;
        int colon = material.indexOf(':');
        if (colon >= 0) {
            ns = material.substring(0, colon);
            name = material.substring(colon + 1);
        }
        // For example, ("Foo:Bar Baz", 2, true) gives
        // "foo:textures/models/armor/bar_baz_layer_2_overlay.png", and ("iron", 1, false) gives
        // "minecraft:textures/models/armor/iron_layer_1.png".
        return sanitize(ns) + ":textures/models/armor/" + sanitize(name) + "_layer_" + layer
                + (overlay ? "_overlay" : "") + ".png";
    }

    /** Lowercase + replace anything {@code ResourceLocation} rejects with '_'; an empty
     *  result becomes "iron". */
    private static String sanitize(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        // Locale.ROOT keeps lowercasing the same whatever the JVM's default locale is.
        for (char c : s.toLowerCase(java.util.Locale.ROOT).toCharArray()) {
            sb.append((c == '_' || c == '.' || c == '-' || c == '/' || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z')) ? c : '_');
        }
        // An empty segment, from an empty material or an empty side of the colon, becomes "iron".
        return sb.length() == 0 ? "iron" : sb.toString();
    }

    public static ResourceLocation of(Entity wearer, ItemStack stack, EquipmentSlot slot,
                                      int layer, boolean overlay) {
        // Non-ArmorItem stacks take the iron path.
        String material = stack.m_41720_() instanceof ArmorItem a ? a.m_40401_().m_6082_() : "iron";
        String fallback = defaultPath(material, layer, overlay);
        // Forge hook: returns the default path unless an item overrides it;
        // type="overlay" marks the overlay pass.
        String resolved = net.minecraftforge.client.ForgeHooksClient.getArmorTexture(
                wearer, stack, fallback, slot, overlay ? "overlay" : null);
        // Keyed by the hook's result, not the fallback, so an item override gets its own cache
        // entry. The cache is never pruned.
        return CACHE.computeIfAbsent(resolved, ArmorTexture::parse);
    }

    /** Texture for a bare armour material name, on the same {@link #defaultPath} route
     *  {@link #of} uses, without the Forge override hook. */
    public static net.minecraft.resources.ResourceLocation ofMaterial(String material, int layer, boolean overlay) {
        // Shares CACHE with of(), so both routes reuse one ResourceLocation per path.
        return CACHE.computeIfAbsent(defaultPath(material, layer, overlay), ArmorTexture::parse);
    }

    private static ResourceLocation parse(String path) {
        // Whatever comes back here is stored in CACHE, so the iron fallback is cached for that
        // path too.
        ResourceLocation rl = ResourceLocation.m_135820_(path);
        // never hand a null texture to the renderer/cache -- fall back to vanilla iron.
        return rl != null ? rl : new ResourceLocation("minecraft", "textures/models/armor/iron_layer_1.png");
    }
}
