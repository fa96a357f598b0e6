/*
 * Registers, for every weapon in KenshiItems.KENSHI_WEAPONS, a grade property whose value is the
 * index of the stack's quality look, so item models can switch override by that number.
 */
package com.alvidor.client.effect;

import com.alvidor.item.KenshiItems;
import com.alvidor.item.KenshiSwordItem;
import com.alvidor.item.WeaponQuality;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.RegistryObject;

/** Mapping of a {@link WeaponQuality.Look} onto the {@code "alvidor:grade"} item predicate -
 *  the index of the model override shown for the weapon. */
public final class MeitouGlow {

    private MeitouGlow() {}

    public static void registerProperties() {
        ResourceLocation id = new ResourceLocation("alvidor", "grade");
        for (RegistryObject<KenshiSwordItem> weapon : KenshiItems.KENSHI_WEAPONS.values()) {
            ItemProperties.register(weapon.get(), id,
                (stack, level, entity, seed) -> predicate(WeaponQuality.grade(stack).look()));
        }
    }

    private static float predicate(WeaponQuality.Look look) {
        // This switch covers every Look with no default, giving indices 0 to 4 in this order; the
        // model overrides must use the same numbers.
        return switch (look) {
            case STEEL -> 0f;
            case RUST -> 1f;
            case SALVAGE -> 2f;
            case EDGE -> 3f;
            case MEITOU -> 4f;
        };
    }
}
