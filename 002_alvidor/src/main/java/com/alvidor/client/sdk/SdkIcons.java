package com.alvidor.client.sdk;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Иконки полосы SDK - кодпоинты FontAwesome из Private Use Area.
 *
 * <p>Подпись при этом не пропадает: в компактном режиме она уходит во всплывашку
 * ({@link SdkBar#button}).
 */
@OnlyIn(Dist.CLIENT)
public final class SdkIcons {

    /**
     * all() collects every static final String field of this class. A new constant added here is
     * loaded from the font automatically, and so is any non-icon string constant.
     */
    public static final String DIAGNOSTICS = "\uf3fd";
    public static final String PALETTE = "\uf53f";     // palette
    public static final String WINDOWS = "\uf2d2";
    public static final String SETTINGS = "\uf013";    // gear

    public static final String LAYOUT = "\uf009";
    public static final String GAUGE = "\uf624";
    public static final String GRAPH = "\uf201";       // chart-line
    public static final String LIGHT = "\uf0eb";       // lightbulb
    public static final String LAYERS = "\uf5fd";      // layer-group
    public static final String EYE = "\uf06e";
    public static final String EYE_OFF = "\uf070";
    public static final String CUBE = "\uf1b2";
    public static final String SLIDERS = "\uf1de";
    public static final String FIRE = "\uf06d";
    public static final String WEATHER = "\uf743";
    public static final String SAVE = "\uf0c7";
    public static final String CLOSE = "\uf00d";
    public static final String EXIT = "\uf2f5";
    public static final String UNDO = "\uf0e2";
    public static final String RELOAD = "\uf021";
    public static final String TRASH = "\uf1f8";

    public static final String FONT = "\uf031";        // font
    public static final String TEXT_SIZE = "\uf034";   // text-height

    public static final String FLASK = "\uf0c3";

    public static final String OK = "\uf00c";          // check
    public static final String CHEVRON_UP = "\uf077";
    public static final String CHEVRON_DOWN = "\uf078";

    public static final String LOCATION = "\uf601";
    public static final String DOT = "\uf105";         // angle-right

    /**
     * Not final, so all() leaves this cache field out.
     */
    private static String all;

    private SdkIcons() {
    }

    /** Иконка рядом с подписью - для кнопок, где текст всё-таки нужен. */
    public static String label(String icon, String text) {
        // Two spaces separate the icon from the text.
        return icon + "  " + text;
    }

    /**
     * Все пиктограммы одной строкой - собираются отражением по строковым
     * константам класса, чтобы подгрузить из шрифта именно их.
     */
    public static synchronized String all() {
        if (all == null) {
            StringBuilder out = new StringBuilder();
            for (Field field : SdkIcons.class.getDeclaredFields()) {
                int mods = field.getModifiers();
                if (field.getType() != String.class || !Modifier.isStatic(mods) || !Modifier.isFinal(mods)) {
                    continue;
                }
                try {
                    Object value = field.get(null);
                    if (value instanceof String code) {
                        out.append(code);
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
            all = out.toString();
        }
        return all;
    }
}
