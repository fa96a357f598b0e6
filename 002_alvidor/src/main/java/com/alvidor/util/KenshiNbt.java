package com.alvidor.util;

import javax.annotation.Nullable;

/** Утилиты для NBT: {@code null} вместо строки превращается в пустую строку. */
public final class KenshiNbt {

    private KenshiNbt() {
    }

    public static String text(@Nullable String value) {
        // Any non-null value, including an empty string, is returned unchanged.
        return value == null ? "" : value;
    }
}
