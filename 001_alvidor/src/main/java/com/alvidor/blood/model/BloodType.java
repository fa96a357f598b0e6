package com.alvidor.blood.model;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/**
 * One blood colour, given to every entity type in {@link #entityTag}. {@code color} is a
 * "#RRGGBB" string as the particle options take it.
 */
public record BloodType(TagKey<EntityType<?>> entityTag, String color) {
}
