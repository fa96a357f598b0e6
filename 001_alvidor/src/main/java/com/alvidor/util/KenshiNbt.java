package com.alvidor.util;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * Small NBT helpers.
 */
public final class KenshiNbt {
    private KenshiNbt() {}

    /** Write a (possibly-null) string; null is stored as the empty string. */
    public static void putText(CompoundTag tag, String key, @Nullable String value) {
        // Null and empty cannot be told apart once written, because text() also reads a null back
        // as empty.
        tag.m_128359_(key, value == null ? "" : value);
    }

    /** The string value, never null (null → empty). */
    public static String text(@Nullable String stored) {
        return stored == null ? "" : stored;
    }
}
