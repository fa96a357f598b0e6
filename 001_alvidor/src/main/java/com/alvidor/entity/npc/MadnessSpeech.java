package com.alvidor.entity.npc;

import java.util.Random;

/**
 * «Речь Безумия»: искажает текст — заменяет буквы похожими цифрами/символами, дублирует буквы
 * через дефис и вставляет между словами мусорный шум.
 */
public final class MadnessSpeech {
    private MadnessSpeech() {}

    // шум между словами
    private static final String[] NOISE = {"0x1F", "ERR", "0xC0", "//", "??", "0xDEAD", "NUL", "SIG", "0x00", "###"};

    // таблица визуальных замен: {исходный символ, замена}
    private static final char[][] SWAP = {
        {'\u043e','0'}, {'\u041e','0'}, {'\u0435','3'}, {'\u0430','@'}, {'\u0438','1'}, {'\u0441','5'},
        {'o','0'}, {'e','3'}, {'a','@'}, {'i','1'}, {'s','5'}, {'t','7'},
    };

    /**
     * Заразить фразу речью Безумия. {@code severity} [0..1] — насколько жёстко: чем выше, тем
     * больше замен, двойных букв и шума.
     */
    public static String corrupt(String text, Random rng, float severity) {
        // Null and empty input both give an empty string, never null.
        if (text == null || text.isEmpty()) return "";
        StringBuilder out = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // двойные буквы «а-а»
            if (c != ' ' && rng.nextFloat() < severity * 0.12f) {
                out.append(c).append('-').append(c);
                continue;
            }
            // At 0.6 a swap is tried for 21% of characters. Characters missing from SWAP come out
            // unchanged.
            out.append(rng.nextFloat() < severity * 0.35f ? swap(c) : c);
            // редкий шум между словами
            if (c == ' ' && rng.nextFloat() < severity * 0.25f) {
                out.append(NOISE[rng.nextInt(NOISE.length)]).append(' ');
            }
        }
        return out.toString();
    }

    /** Дефолтная severity 0.6. */
    public static String corrupt(String text, Random rng) {
        return corrupt(text, rng, 0.6f);
    }

    /** Имя маньяка: слабое искажение + иногда цифровой хвост «-0..89». */
    public static String corruptName(String name, Random rng) {
        String base = corrupt(name, rng, 0.3f);
        // The tail is added half the time, and nextInt(90) gives 0..89.
        return rng.nextBoolean() ? base + "-" + rng.nextInt(90) : base;
    }

    private static char swap(char c) {
        // This is a linear scan where the first matching pair wins. Unmapped characters come back
        // as they are.
        for (char[] p : SWAP) if (p[0] == c) return p[1];
        return c;
    }
}
