/*
 * Keeps SDK look-and-feel settings in memory and persists them to a properties file in the config
 * directory. Each getter calls load() first, and load() reads the file at most once per run. Each
 * setter acts only when the value actually changes; it then rewrites the whole file, and for font
 * settings it also asks ImGuiHost to rebuild fonts. Missing, unreadable or malformed entries leave
 * the built-in defaults in place.
 */
package com.alvidor.client.sdk;

import com.alvidor.AlviDor;
import com.alvidor.client.sdk.imgui.ImGuiHost;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Клиентские настройки SDK, переживающие перезапуск: шрифт, его размер
 * и вид полосы команд.
 *
 * <p>Живут в {@code config/alvidor/sdk_prefs.properties}.
 */
@OnlyIn(Dist.CLIENT)
public final class SdkPrefs {

    /** Семейство шрифта. */
    public enum Family {INTER, MONO}

    /** С какого края экрана стоит полоса SDK. */
    public enum BarEdge {BOTTOM, TOP}

    /**
     * Inclusive font size bounds used by clampSize, both on load and in fontSize(int): for
     * example, 40 becomes 28 and 10 becomes 14.
     */
    public static final int MIN_SIZE = 14;
    public static final int MAX_SIZE = 28;

    private static Family family = Family.INTER;
    private static int fontSize = 19;
    private static BarEdge barEdge = BarEdge.BOTTOM;
    private static boolean compactBar;
    private static boolean groupRows;
    private static boolean loaded;

    private SdkPrefs() {
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("alvidor").resolve("sdk_prefs.properties");
    }

    /** Читает файл один раз за запуск; изменения затем сохраняются сразу. */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        // Set before any I/O, so a missing or unreadable file still counts as loaded and is not
        // retried on later getter calls.
        loaded = true;
        Path file = file();
        if (!Files.isRegularFile(file)) {
            return;
        }
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (IOException ex) {
            // After a read failure every field keeps its initializer default, because nothing
            // below runs.
            AlviDor.LOGGER.warn("[SDK] Не смог прочитать {}", file, ex);
            return;
        }
        // Разбираем тихо: испорченное значение заменяется значением по умолчанию.
        family = parse(Family.class, props.getProperty("font.family"), Family.INTER);
        // The fallback is the current fontSize, 19 at this point. So "abc" gives 19, while "40"
        // parses and is then clamped to 28.
        fontSize = clampSize(parseInt(props.getProperty("font.size"), fontSize));
        barEdge = parse(BarEdge.class, props.getProperty("bar.edge"), BarEdge.BOTTOM);
        // parseBoolean yields true only for "true" in any letter case; any other text, or an
        // absent key, gives false.
        compactBar = Boolean.parseBoolean(props.getProperty("bar.compact", "false"));
        groupRows = Boolean.parseBoolean(props.getProperty("bar.group_rows", "false"));
    }

    /**
     * Writes all five keys from the current fields rather than only the changed one, so the file
     * always holds a complete snapshot; createDirectories covers the first save on a fresh config.
     */
    private static void save() {
        Properties props = new Properties();
        props.setProperty("font.family", family.name());
        props.setProperty("font.size", Integer.toString(fontSize));
        props.setProperty("bar.edge", barEdge.name());
        props.setProperty("bar.compact", Boolean.toString(compactBar));
        props.setProperty("bar.group_rows", Boolean.toString(groupRows));
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                props.store(writer, "AlviDor SDK - вид рабочего места, на эту машину");
            }
        } catch (IOException ex) {
            // A write failure is only logged. The new value stays in effect for this run but is
            // not on disk.
            AlviDor.LOGGER.warn("[SDK] Не смог записать {}", file, ex);
        }
    }

    public static Family family() {
        load();
        return family;
    }

    public static void family(Family value) {
        if (family != value) {
            family = value;
            save();
            ImGuiHost.requestFontRebuild();
        }
    }

    public static int fontSize() {
        load();
        return fontSize;
    }

    public static void fontSize(int value) {
        // Clamping happens before the comparison, so asking for 30 while the size is already 28
        // changes nothing and triggers no save or rebuild.
        int clamped = clampSize(value);
        if (fontSize != clamped) {
            fontSize = clamped;
            save();
            ImGuiHost.requestFontRebuild();
        }
    }

    public static BarEdge barEdge() {
        load();
        return barEdge;
    }

    /** Сохраняется сразу. */
    public static void barEdge(BarEdge value) {
        // Bar settings need no font rebuild; SdkBar reads them through the getters on its next
        // draw.
        if (barEdge != value) {
            barEdge = value;
            save();
        }
    }

    public static boolean compactBar() {
        load();
        return compactBar;
    }

    public static void compactBar(boolean value) {
        if (compactBar != value) {
            compactBar = value;
            save();
        }
    }

    public static boolean groupRows() {
        load();
        return groupRows;
    }

    public static void groupRows(boolean value) {
        if (groupRows != value) {
            groupRows = value;
            save();
        }
    }

    private static int clampSize(int value) {
        return Math.max(MIN_SIZE, Math.min(MAX_SIZE, value));
    }

    private static int parseInt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            // trim() lets " 20 " parse as 20. Overflowing or non-numeric text throws
            // NumberFormatException and falls back.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String value, E fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            // Enum.valueOf is case-sensitive, so "TOP" maps to the constant but "top" falls back
            // to the default.
            return Enum.valueOf(type, value.trim());
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

}
