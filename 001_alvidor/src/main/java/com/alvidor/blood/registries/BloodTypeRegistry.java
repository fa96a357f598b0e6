package com.alvidor.blood.registries;

import com.alvidor.blood.model.BloodType;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * The blood types in match order: the first type whose entity tag an entity has decides its blood.
 * An entity with none of these tags bleeds the default red.
 */
public final class BloodTypeRegistry {

    /** Entities in this tag do not bleed at all; the damage handler stops on its path. */
    public static final BloodType DOES_NOT_BLEED = new BloodType(
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("alvidor", "does_not_bleed")), "#96000F");

    private static final List<BloodType> BLOOD_TYPES = List.of(DOES_NOT_BLEED);

    private BloodTypeRegistry() {}

    public static List<BloodType> getBloodTypes() {
        return BLOOD_TYPES;
    }
}
