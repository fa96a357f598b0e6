package com.alvidor.client.talk;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only expansion of the inline markup in kenshitalk lines.
 * <ul>
 *   <li>{@code {g:role:masc|fem}} — gender form of a role.</li>
 *   <li>{@code {gn:role:sing|fem|plural}} — gender/number form of a role.</li>
 *   <li>{@code {n:role:sing|plural}} — number form of a role.</li>
 *   <li>{@code {nm:role:name}} — a name in a grammatical case
 *       ({@code nm}/{@code acc}/{@code gen}/{@code dat}/{@code ins}/{@code pre});
 *       under a Russian locale it is transliterated to Cyrillic and
 *       declined with minimal rules, and a {@code @@} prefix keeps it as
 *       written.</li>
 * </ul>
 * The role flags are read from the line's code, passed as the first
 * translation argument.
 */
@OnlyIn(Dist.CLIENT)
public final class TalkText {
    private TalkText() {}

    /** Rendered lines per source component; cleared when the language changes. */
    private static final Map<Component, Component> CACHE = new WeakHashMap<>();
    private static String cachedLang = "";

    /** {@code {kind:role:body}} — role is one of s, t, v, w. */
    private static final Pattern FORM = Pattern.compile(
            "\\{(g|gn|n):([stvw]):([^{}]*)}");
    private static final Pattern NAME = Pattern.compile(
            "\\{(nm|acc|gen|dat|ins|pre):([stvw]):([^{}]*)}");

    /** Expands a kenshitalk translation to literal text; any other
     *  component is returned unchanged. */
    public static Component resolve(Component c) {
        if (c == null || !(c.m_214077_() instanceof TranslatableContents tc)) return c;
        if (!tc.m_237508_().startsWith("kenshitalk.")) return c;
        String lang = Minecraft.m_91087_().m_91102_().m_264236_();
        if (!lang.equals(cachedLang)) {
            CACHE.clear();
            cachedLang = lang;
        }
        // Names are transliterated and declined only under a Russian locale.
        return CACHE.computeIfAbsent(c, k -> Component.m_237113_(
                render(k, tc, lang.startsWith("ru"))));
    }

    static String render(Component c, TranslatableContents tc, boolean ru) {
        // The first argument carries the line's role code.
        Object[] args = tc.m_237523_();
        // With no arguments the code is empty, and every role then reads as masculine singular.
        String code = args.length > 0
                ? (args[0] instanceof Component cc ? cc.getString() : String.valueOf(args[0])) : "";
        String s = c.getString();
        // Up to three passes, since an expanded value may contain further markup.
        for (int pass = 0; pass < 3 && s.indexOf('{') >= 0; pass++) {
            s = replace(FORM, s, m -> form(m.group(1), m.group(2), m.group(3), code));
            s = replace(NAME, s, m -> name(m.group(1), m.group(2), m.group(3), code, ru));
        }
        // Drops any @@ still left in the line, not only the prefix of name tokens.
        s = s.replace("@@", "");
        return tidy(s);
    }

    @FunctionalInterface
    private interface Fn { String apply(Matcher m); }

    private static String replace(Pattern p, String s, Fn fn) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(fn.apply(m)));
        m.appendTail(sb);
        return sb.toString();
    }

    /** Gender of a role under the line's code. */
    private static boolean female(String role, String code) {
        // Flag positions in the code: s at 0, t at 1, w at 5, any other role at 4. An 'F' there
        // means feminine, and a code too short to reach it means masculine.
        int i = role.equals("s") ? 0 : role.equals("t") ? 1 : role.equals("w") ? 5 : 4;
        return code.length() > i && code.charAt(i) == 'F';
    }

    /** Grammatical number of a role under the line's code. */
    private static boolean plural(String role, String code) {
        // s is read at 3, every other role at 2; a 'P' there means plural.
        int i = role.equals("s") ? 3 : 2;
        return code.length() > i && code.charAt(i) == 'P';
    }

    private static String form(String kind, String role, String body, String code) {
        // The -1 keeps trailing empty forms, so "x|" gives an empty second form rather than
        // falling back to "x".
        String[] v = body.split("\\|", -1);
        return switch (kind) {
            case "g" -> (v.length > 1 && female(role, code)) ? v[1] : v[0];
            // Plural takes precedence over gender. A missing form falls back to the first.
            case "gn" -> plural(role, code) && v.length > 2 ? v[2]
                    : (v.length > 1 && female(role, code)) ? v[1] : v[0];
            default -> (plural(role, code) && v.length > 1) ? v[1] : v[0];
        };
    }

    private static String name(String gcase, String role, String raw, String code, boolean ru) {
        // Checked before the locale, so the escape is stripped in every language.
        if (raw.startsWith("@@")) return raw.substring(2);   // escaped: kept as written
        if (!ru || raw.isEmpty()) return raw;   // not Russian, or nothing to render
        String n = translit(raw);
        return gcase.equals("nm") ? n : decline(n, gcase, female(role, code));
    }

    // ------------------------------------------------------------- //
    // translit                                                        //
    // ------------------------------------------------------------- //

    /** Latin-to-Cyrillic transliteration: digraphs first, then single
     *  letters; text without Latin letters is returned unchanged. */
    static String translit(String s) {
        if (!s.matches(".*[A-Za-z].*")) return s;   // nothing Latin
        // The first match wins, so a longer sequence must come before any prefix of it ("shch"
        // before "sh"). "Sasha" becomes "Саша".
        final String[][] M = {
            {"sch", "щ"}, {"shch", "щ"}, {"sh", "ш"}, {"ch", "ч"}, {"zh", "ж"},
            {"kh", "х"}, {"ts", "ц"}, {"ya", "я"}, {"yu", "ю"}, {"yo", "йо"},
            {"ye", "е"}, {"ee", "и"}, {"oo", "у"}, {"ph", "ф"}, {"th", "т"},
            {"ck", "к"}, {"qu", "кв"}, {"ou", "у"}, {"ai", "ай"}, {"ei", "ей"},
            {"ay", "ей"}, {"ey", "ей"}, {"oy", "ой"},
        };
        StringBuilder out = new StringBuilder();
        outer:
        for (int i = 0; i < s.length(); ) {
            // Locale.ROOT keeps the lowercasing independent of the user's locale.
            String low = s.toLowerCase(Locale.ROOT);
            for (String[] e : M) {
                if (low.startsWith(e[0], i)) {
                    // Only the first letter of the replacement takes the source case: "Ch" gives
                    // "Ч".
                    out.append(caseLike(s.charAt(i), e[1]));
                    i += e[0].length();
                    continue outer;
                }
            }
            char ch = low.charAt(i);
            String r = switch (ch) {
                case 'a' -> "а";
                case 'b' -> "б";
                // Before e, i or y, c gives "с"; elsewhere it gives "к".
                case 'c' -> (i + 1 < low.length() && "eiy".indexOf(low.charAt(i + 1)) >= 0) ? "с" : "к";
                case 'd' -> "д";
                case 'e' -> i == 0 ? "э" : "е";
                case 'f' -> "ф";
                case 'g' -> "г";
                case 'h' -> "х";
                case 'i' -> "и";
                case 'j' -> "дж";
                case 'k' -> "к";
                case 'l' -> "л";
                case 'm' -> "м";
                case 'n' -> "н";
                case 'o' -> "о";
                case 'p' -> "п";
                case 'q' -> "к";
                case 'r' -> "р";
                case 's' -> "с";
                case 't' -> "т";
                case 'u' -> "у";
                case 'v' -> "в";
                case 'w' -> "в";
                case 'x' -> "кс";
                // After a vowel, y gives "й"; elsewhere it gives "и".
                case 'y' -> (i > 0 && "aeiou".indexOf(low.charAt(i - 1)) >= 0) ? "й" : "и";
                case 'z' -> "з";
                // Characters that are not Latin letters pass through unchanged.
                default -> String.valueOf(s.charAt(i));
            };
            out.append(caseLike(s.charAt(i), r));
            i++;
        }
        return out.toString();
    }

    private static String caseLike(char src, String r) {
        return (Character.isUpperCase(src) && !r.isEmpty())
                ? Character.toUpperCase(r.charAt(0)) + r.substring(1) : r;
    }

    // ------------------------------------------------------------- //
    // decline — minimal Russian case (falls back to nominative)       //
    // ------------------------------------------------------------- //

    static String decline(String n, String gcase, boolean female) {
        // Empty or multi-word names stay nominative.
        if (n.isEmpty() || n.contains(" ")) return n;
        char last = Character.toLowerCase(n.charAt(n.length() - 1));
        String stem = n.substring(0, n.length() - 1);
        // A one-letter name has no stem letter, so it never counts as hushing.
        char c2 = stem.isEmpty() ? ' ' : Character.toLowerCase(stem.charAt(stem.length() - 1));
        boolean hush = "гкхжшчщ".indexOf(c2) >= 0;   // genitive takes и after these
        // For example, "Саша" gives genitive "Саши" after ш and instrumental "Сашой".
        if (last == 'а') return switch (gcase) {
            case "acc" -> stem + "у"; case "gen" -> stem + (hush ? "и" : "ы");
            case "dat" -> stem + "е"; case "ins" -> stem + "ой"; case "pre" -> stem + "е";
            default -> n;
        };
        if (last == 'я') return switch (gcase) {
            case "acc" -> stem + "ю"; case "gen" -> stem + "и";
            case "dat" -> stem + "е"; case "ins" -> stem + "ей"; case "pre" -> stem + "е";
            default -> n;
        };
        // Feminine names not ending in а or я are left undeclined.
        if (female) return n;   // other feminine names stay undeclined
        if (last == 'й' || last == 'ь') return switch (gcase) {
            case "acc", "gen" -> stem + "я"; case "dat" -> stem + "ю";
            case "ins" -> stem + "ем"; case "pre" -> stem + "е";
            default -> n;
        };
        // For example, "Том" gives "Тома", "Тому", "Томом" and "Томе".
        if ("бвгджзклмнпрстфхцчшщ".indexOf(last) >= 0) {
            boolean soft = "жшчщц".indexOf(last) >= 0;
            return switch (gcase) {
                case "acc", "gen" -> n + "а"; case "dat" -> n + "у";
                case "ins" -> n + (soft ? "ем" : "ом"); case "pre" -> n + "е";
                default -> n;
            };
        }
        // Names ending in any other vowel are left as they are.
        return n;
    }

    // ------------------------------------------------------------- //
    // tidy                                                            //
    // ------------------------------------------------------------- //

    /** Collapse gaps / stray punctuation left behind by dropped tokens,
     *  then capitalize each sentence start. */
    static String tidy(String s) {
        // For example, "  , hi  ." becomes "hi." and is then capitalised to "Hi.".
        s = s.replaceAll("\\s{2,}", " ")
                .replaceAll(" ([,.!?…])", "$1")
                .replaceAll("^[\\s,]+", "").trim();
        StringBuilder sb = new StringBuilder(s);
        // The next letter after . ! ? is capitalised. Whitespace, quotes, dashes and … keep that
        // pending, while any other non-letter cancels it.
        boolean up = true;
        for (int i = 0; i < sb.length(); i++) {
            char ch = sb.charAt(i);
            if (up && Character.isLetter(ch)) {
                sb.setCharAt(i, Character.toUpperCase(ch));
                up = false;
            } else if (ch == '.' || ch == '!' || ch == '?') {
                up = true;
            } else if (!Character.isWhitespace(ch) && !(ch == '"') && !(ch == '\'')
                    && !(ch == '-') && !(ch == '…') && !(ch == '.')) {
                up = false;
            }
        }
        return sb.toString();
    }
}
