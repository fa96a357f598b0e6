package com.alvidor.client.render;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Foil on "_meitou" sprites is skipped unless a Meitou item was shown within the last
 * {@link #HOLD_MS} ms. Whether an item is Meitou is looked up once and cached per item.
 */
@OnlyIn(Dist.CLIENT)
public final class MeitouGlint {

    /** How long after a Meitou item was shown its foil is still drawn. */
    private static final long HOLD_MS = 1500;
    /** Far in the past, without overflowing the subtraction in {@link #skip}. */
    private static long seenAt = Long.MIN_VALUE / 2;
    /**
     * Keyed by Item identity. Both true and false are cached, so the registry is queried once per
     * item.
     */
    private static final Map<Item, Boolean> MEITOU =
        new IdentityHashMap<>();

    private MeitouGlint() {
    }

    /** Marks the time a Meitou item (registry path ending in "_meitou") was shown. */
    public static void shown(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        Boolean m = MEITOU.get(stack.m_41720_());
        if (m == null) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            // An item with no registry id counts as non-Meitou, and that result is cached too.
            m = id != null && id.m_135815_().endsWith("_meitou");
            MEITOU.put(stack.m_41720_(), m);
        }
        if (m) {
            seenAt = Util.m_137550_();
        }
    }

    /** Should the foil on this sprite be skipped this frame. */
    public static boolean skip(ResourceLocation sprite) {
        // Sprites without the suffix are never skipped. Before any Meitou is shown, the difference
        // is huge, so foil stays off. Shown at t, foil draws until t + 1500 ms.
        return sprite.m_135815_().endsWith("_meitou")
            && Util.m_137550_() - seenAt > HOLD_MS;
    }
}
