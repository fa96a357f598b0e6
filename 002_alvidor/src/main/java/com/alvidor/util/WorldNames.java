package com.alvidor.util;

import net.minecraft.network.chat.Component;

/**
 * Имена строений: Kenshi-название — ключ перевода с английским по умолчанию.
 */
public final class WorldNames {
    private WorldNames() {
    }

    /** Ключ перевода: {@code alvidor.world.} и латинские буквы и цифры названия в нижнем регистре. */
    public static String key(String en) {
        var k = new StringBuilder("alvidor.world.");
        for (int i = 0; i < en.length(); i++) {
            char c = Character.toLowerCase(en.charAt(i));
            // Only ASCII a-z and 0-9 are kept, so "Hub 2" becomes alvidor.world.hub2. Names
            // that differ only in spaces or punctuation share a key.
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) k.append(c);
        }
        return k.toString();
    }

    public static Component of(String en) {
        // A null or empty name gives an empty literal, with no translation key.
        if (en == null || en.isEmpty()) return Component.m_237113_(en == null ? "" : en);
        // Английское название — запасной текст, если перевода нет.
        return Component.m_264568_(key(en), en);
    }
}
