/*
 * Replaces {name} placeholders in guide text with numbers. A fixed set of names map to constants.
 * Names of the form skill.<skill>.<level> are looked up in SkillFacts and formatted according to
 * the skill's unit. Anything unrecognised becomes "?".
 */
package com.alvidor.client.ui.guide;

import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillFacts;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GuideNumbers {
    private GuideNumbers() {
    }

    /**
     * Only lowercase letters, digits, dots and underscores are allowed inside the braces. Other
     * brace text is left untouched.
     */
    private static final Pattern P = Pattern.compile("\\{([a-z_.0-9]+)}");

    public static String fill(String text) {
        Matcher m = P.matcher(text);
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(value(m.group(1))));
        m.appendTail(b);
        return b.toString();
    }

    static String value(String name) {
        String[] p = name.split("\\.");

        if (name.equals("barber.style")) return String.valueOf(40);
        if (name.equals("barber.beard")) return String.valueOf(30);
        if (name.equals("barber.color")) return String.valueOf(60);

        if (name.equals("burden.base")) return String.valueOf(Math.round(90.0F));
        if (name.equals("burden.per")) return String.valueOf(Math.round(3.0F));
        if (name.equals("burden.legs")) return String.valueOf(Math.round(250.0F));
        if (name.equals("glance.limb")) return String.valueOf(Math.round(20.0F));
        if (name.equals("glance.head")) return String.valueOf(Math.round(35.0F));

        if (name.equals("squad.max")) return String.valueOf(10);
        if (name.equals("squad.size")) return String.valueOf(10);
        if (name.equals("squad.sortie")) return String.valueOf(30);
        if (name.equals("squad.city")) return String.valueOf(70);
        if (name.equals("hunger.vanilla")) return String.valueOf(Math.round(40.0F));

        // skill.<name>.<level>
        if (p.length == 3 && p[0].equals("skill")) {
            try {
                KenshiSkill s = KenshiSkill.valueOf(p[1].toUpperCase(Locale.ROOT));
                return fmt(s, SkillFacts.value(s, Integer.parseInt(p[2])));
            } catch (Exception e) {
                return "?";
            }
        }
        return "?";
    }

    static String fmt(KenshiSkill s, double v) {
        // Uses a decimal comma. MULT 1.5 gives "×1,50", PERCENT 12.6 gives "13 %", BLOCKS 2.34
        // gives "2,3", and NONE gives an empty string. Locale.ROOT makes sure there is a dot to
        // replace.
        return switch (SkillFacts.unit(s)) {
            case MULT -> "×" + String.format(Locale.ROOT, "%.2f", v).replace('.', ',');
            case PERCENT -> Math.round(v) + " %";
            case BLOCKS -> String.format(Locale.ROOT, "%.1f", v).replace('.', ',');
            case POINTS -> String.valueOf(Math.round(v));
            case NONE -> "";
        };
    }
}
