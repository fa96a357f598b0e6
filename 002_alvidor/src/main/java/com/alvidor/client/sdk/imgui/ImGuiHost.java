package com.alvidor.client.sdk.imgui;

import com.alvidor.AlviDor;
import com.alvidor.client.diag.FrameProfiler;
import com.alvidor.client.sdk.SdkIcons;
import com.alvidor.client.sdk.SdkPrefs;

import imgui.ImFont;
import imgui.ImFontConfig;
import imgui.ImFontGlyphRangesBuilder;
import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.ImGuiPlatformIO;
import imgui.flag.ImGuiConfigFlags;
import imgui.flag.ImGuiKey;
import imgui.gl3.ImGuiImplGl3;
import imgui.glfw.ImGuiImplGlfw;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLPaths;

import org.lwjgl.glfw.GLFW;

/**
 * Владелец ImGui внутри живого Minecraft: контекст, OpenGL3- и GLFW-мост,
 * шрифты и платформенные окна.
 *
 * <h3>Платформенные окна</h3>
 * Главное окно Майнкрафта - корень иерархии. Окно ImGui может жить внутри него
 * или быть вынесено в отдельное окно операционной системы.
 *
 * <p>Колбэки ввода вешаются и снимаются вместе с панелью.
 */
@OnlyIn(Dist.CLIENT)
public final class ImGuiHost {

    /** UI-шрифт Inter. */
    private static final String UI_FONT =
            "/assets/alvidor/fonts/sdk/Inter-Medium.ttf";
    /** Моноширинный JetBrains Mono. */
    private static final String MONO_FONT =
            "/assets/alvidor/fonts/sdk/JetBrainsMono-Regular.ttf";
    /** Иконки Font Awesome Solid. */
    private static final String ICON_FONT =
            "/assets/alvidor/fonts/sdk/fa-solid-900.ttf";

    private static SdkGlfw implGlfw;
    private static ImGuiImplGl3 implGl3;

    private static boolean initialised;
    private static boolean inFrame;
    /** true, пока кадр рисуется в главное окно Майнкрафта. */
    private static boolean drawingMain = true;
    private static boolean drawFailed;

    /** Подключены ли сейчас колбэки ввода (есть ли открытая панель). */
    private static boolean listening;
    /**
     * Чего просит панель. Снятие колбэков откладывается до {@link #syncInput()},
     * поэтому может расходиться с {@link #listening}.
     */
    private static boolean wantListening;

    private static ImFont monoFont;

    private static boolean fontsDirty;
    private static byte[] uiBytes;
    private static byte[] monoBytes;
    private static byte[] iconBytes;

    private static int[][] keyTable;

    /** На сколько кадров делится полный обход таблицы клавиш в releaseStuck. */
    private static final int SWEEP_SLICES = 8;
    private static int sweepCursor;

    private static long[] windowBuf = new long[4];

    /** Знаки вне кириллицы, которые интерфейс употребляет (тире, стрелка, троеточие). */
    private static final String EXTRA_GLYPHS = "-–→…−≈·±°✓●▲№";

    private ImGuiHost() {}

    /** Поднят ли ImGui. */
    public static boolean ready() {
        return initialised;
    }

    /** Просит ли интерфейс забрать клавиатуру у игры. */
    public static boolean wantsKeyboard() {
        return initialised && ImGui.getIO().getWantCaptureKeyboard();
    }

    /** Панель открыта: повесить колбэки ввода, если ImGui уже поднят. */
    public static void attachInput() {
        wantListening = true;
        if (initialised) {
            listen();
            settle();
        }
    }

    /** Панель закрыта: просить снять колбэки (исполнится в {@link #syncInput()}). */
    public static void detachInput() {
        wantListening = false;
    }

    /** Между кадров подгоняет фактическое подключение колбэков под просьбу. */
    public static void syncInput() {
        if (!initialised) {
            return;
        }
        if (!wantListening && listening) {
            implGlfw.restoreCallbacks(mainWindow());
            listening = false;
            // Queued events are dropped and everything is released, so no key or button stays held
            // across the switch.
            settle();
        } else if (wantListening && !listening) {
            listen();
            settle();
        }
    }

    /** Подключены ли сейчас колбэки. */
    public static boolean listening() {
        return listening;
    }

    private static void listen() {
        if (listening) {
            return;
        }
        implGlfw.installCallbacks(mainWindow());
        listening = true;
    }

    private static long mainWindow() {
        return Minecraft.m_91087_().m_91268_().m_85439_();
    }

    /**
     * Очищает очередь событий ImGui и отпускает все клавиши, модификаторы и
     * кнопки мыши.
     */
    private static void settle() {
        ImGuiIO io = ImGui.getIO();
        io.clearEventsQueue();

        // Именованные клавиши ImGui
        for (int k = 512; k <= 628; k++) {
            io.addKeyEvent(k, false);
        }
        // Модификаторы ImGui: Ctrl, Shift, Alt, Super
        io.addKeyEvent(ImGuiKey.ModCtrl, false);
        io.addKeyEvent(ImGuiKey.ModShift, false);
        io.addKeyEvent(ImGuiKey.ModAlt, false);
        io.addKeyEvent(ImGuiKey.ModSuper, false);

        for (int b = 0; b < 5; b++) {
            io.addMouseButtonEvent(b, false);
        }
        io.setMouseWheel(0.0f);
        io.setMouseWheelH(0.0f);
    }

    /**
     * Отпускает в ImGui клавиши, модификаторы и кнопки мыши, которые ни в одном
     * окне уже не зажаты. Обычные клавиши проверяются порциями, по
     * {@link #SWEEP_SLICES}-й части таблицы за кадр.
     */
    private static void releaseStuck() {
        ImGuiIO io = ImGui.getIO();
        int focused = collectWindows();

        int[][] table = keys();
        // Ceiling division, so SWEEP_SLICES frames always cover the whole table. For example, 100
        // entries give 13 checks per frame. Eight frames then make 104 checks, and the cursor
        // wraps, so a few keys get checked twice.
        int slice = (table.length + SWEEP_SLICES - 1) / SWEEP_SLICES;
        for (int n = 0; n < slice; n++) {
            // The cursor persists between frames and wraps here, before use. The table never
            // changes once built, so its length stays fixed.
            if (sweepCursor >= table.length) {
                sweepCursor = 0;
            }
            int[] key = table[sweepCursor++];
            // A release is sent only for keys ImGui holds down that no collected window reports as
            // pressed. A key still held in any viewport window is left alone.
            if (ImGui.isKeyDown(key[1]) && !keyHeld(focused, key[0])) {
                io.addKeyEvent(key[1], false);
            }
        }

        modifier(io, focused, ImGuiKey.ModCtrl, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL);
        modifier(io, focused, ImGuiKey.ModShift, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT);
        modifier(io, focused, ImGuiKey.ModAlt, GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT);
        modifier(io, focused, ImGuiKey.ModSuper, GLFW.GLFW_KEY_LEFT_SUPER, GLFW.GLFW_KEY_RIGHT_SUPER);

        // Only buttons 0 to 2 are checked here, while settle() releases 0 to 4.
        if (ImGui.isAnyMouseDown()) {
            for (int b = 0; b < 3; b++) {
                if (ImGui.isMouseDown(b) && !buttonHeld(focused, b)) {
                    io.addMouseButtonEvent(b, false);
                }
            }
        }
    }

    private static void modifier(ImGuiIO io, int windows, int mod, int left, int right) {
        if (ImGui.isKeyDown(mod) && !keyHeld(windows, left) && !keyHeld(windows, right)) {
            io.addKeyEvent(mod, false);
        }
    }

    /**
     * Собирает в {@link #windowBuf} главное окно и окна платформенных вьюпортов
     * ImGui; возвращает их число.
     */
    private static int collectWindows() {
        long main = mainWindow();
        // Before init there are no viewports, so only the main window is polled.
        if (!initialised) {
            windowBuf[0] = main;
            return 1;
        }
        ImGuiPlatformIO platform = ImGui.getPlatformIO();
        int count = platform.getViewportsSize();
        // The buffer only grows, to viewports plus one. Slot 0 is always the main window.
        if (windowBuf.length < count + 1) {
            windowBuf = new long[count + 1];
        }
        windowBuf[0] = main;
        int n = 1;
        for (int i = 0; i < count; i++) {
            long w = platform.getViewports(i).getPlatformHandle();
            // Zero handles are skipped, and so is the main window's own handle, so no window is
            // polled twice.
            if (w > 0L && w != main) {
                windowBuf[n++] = w;
            }
        }
        return n;
    }

    private static boolean keyHeld(int windows, int glfwKey) {
        for (int i = 0; i < windows; i++) {
            if (GLFW.glfwGetKey(windowBuf[i], glfwKey) == GLFW.GLFW_PRESS) {
                return true;
            }
        }
        return false;
    }

    private static boolean buttonHeld(int windows, int button) {
        for (int i = 0; i < windows; i++) {
            if (GLFW.glfwGetMouseButton(windowBuf[i], button) == GLFW.GLFW_PRESS) {
                return true;
            }
        }
        return false;
    }

    /** Пары (клавиша GLFW, клавиша ImGui) для клавиш, которые ImGui знает. */
    private static int[][] keys() {
        // Built lazily because it needs implGlfw. It is only called from frame() after
        // ensureInit(). The table is kept even after shutdown().
        if (keyTable == null) {
            List<int[]> list = new ArrayList<>();
            // Codes for which imguiKey returns 0 are left out, so every entry has a usable ImGui
            // key.
            for (int k = 32; k <= 348; k++) {
                int ik = implGlfw.imguiKey(k);
                if (ik != 0) {
                    list.add(new int[] {k, ik});
                }
            }
            keyTable = list.toArray(new int[0][]);
        }
        return keyTable;
    }

    /**
     * Рисует один кадр ImGui поверх игры и платформенные окна.
     *
     * @param ui       разметка
     * @param drawMain рисовать ли кадр в главное окно Майнкрафта
     */
    public static void frame(Runnable ui, boolean drawMain) {
        ensureInit();
        // A nested frame() call, for example from inside ui, returns without drawing. ensureInit()
        // has still run by then.
        if (inFrame) {
            return;
        }
        inFrame = true;
        drawingMain = drawMain;
        long t0 = com.alvidor.client.diag.FrameProfiler.begin();
        try {
            // The flag is cleared before rebuilding, so a rebuild that throws is not retried every
            // frame. The atlas is rebuilt between frames, before ImGui.newFrame().
            if (fontsDirty) {
                fontsDirty = false;
                rebuildFonts();
            }
            // This runs before newFrame so the release events are applied in this same frame.
            releaseStuck();
            implGl3.newFrame();
            implGlfw.newFrame();
            ImGui.newFrame();

            try {
                ui.run();
            } catch (RuntimeException | LinkageError ex) {
                // Кадр всё равно закрывается через render, иначе следующий
                // newFrame откроется поверх незакрытого.
                if (!drawFailed) {
                    // Only the first failure is logged. drawFailed is never reset, so later
                    // failures pass silently.
                    drawFailed = true;
                    AlviDor.LOGGER.error(
                            "[SDK] отрисовка кадра упала вне окна (бар, статус или рамка) - "
                                    + "кадр закрыт принудительно",
                            ex);
                }
            }

            ImGui.render();
            // ImGui.render() runs even when drawMain is false, because it closes the frame. Only
            // the submission to the main window is skipped. Platform windows are still updated
            // below.
            if (drawMain) {
                implGl3.renderDrawData(ImGui.getDrawData());
            }

            // Платформенные окна переключают GL-контекст; возвращаем прежний.
            long context = GLFW.glfwGetCurrentContext();
            ImGui.updatePlatformWindows();
            ImGui.renderPlatformWindowsDefault();
            GLFW.glfwMakeContextCurrent(context);
        } finally {
            inFrame = false;
            // Outside a frame, drawingMain() therefore always returns true.
            drawingMain = true;
            FrameProfiler.end("SDK (ImGui)", t0);
        }
    }

    /** Рисуется ли сейчас в главное окно Майнкрафта. */
    public static boolean drawingMain() {
        return drawingMain;
    }

    /** Вынесено ли хоть одно окно ImGui в отдельное окно системы. */
    public static boolean detached() {
        return initialised && ImGui.getPlatformIO().getViewportsSize() > 1;
    }

    /** Сбрасывает ввод ImGui, если он поднят. */
    public static void drain() {
        if (initialised) {
            settle();
        }
    }

    /** Останавливает ImGui и освобождает контекст. */
    public static void shutdown() {
        if (!initialised) {
            return;
        }
        // Cleared first so a shutdown that throws is not repeated. A later frame() builds a fresh
        // context. wantListening survives, so an open panel gets its callbacks back.
        initialised = false;
        try {
            if (listening) {
                implGlfw.restoreCallbacks(mainWindow());
                listening = false;
            }
            implGl3.shutdown();
            implGlfw.shutdown();
            ImGui.destroyContext();
        } catch (Throwable e) {
            AlviDor.LOGGER.warn("[SDK] ImGui: ошибка при выключении", e);
        } finally {
            implGl3 = null;
            implGlfw = null;
        }
    }

    /** Пометить перезалив атласа шрифтов к следующему кадру. */
    public static void requestFontRebuild() {
        fontsDirty = true;
    }

    /** Включить моноширинный шрифт для следующих элементов. Парный {@link #popMono()}. */
    public static void pushMono() {
        // Without a mono font, the current font is pushed so popMono() stays balanced.
        ImGui.pushFont(monoFont != null ? monoFont : ImGui.getFont());
    }

    public static void popMono() {
        ImGui.popFont();
    }

    private static void ensureInit() {
        if (initialised) {
            return;
        }
        ImGui.createContext();
        ImGuiIO io = ImGui.getIO();

        // Флаги конфигурации; 1024 - платформенные окна (вьюпорты).
        io.addConfigFlags(ImGuiConfigFlags.DockingEnable);
        io.addConfigFlags(ImGuiConfigFlags.NavEnableKeyboard);
        io.addConfigFlags(ImGuiConfigFlags.ViewportsEnable);
        io.setConfigViewportsNoTaskBarIcon(true);

        // Двигать окно можно только за заголовок.
        io.setConfigWindowsMoveFromTitleBarOnly(true);

        Path ini = FMLPaths.CONFIGDIR.get().resolve("alvidor").resolve("sdk_layout.ini");
        try {
            Files.createDirectories(ini.getParent());
            io.setIniFilename(ini.toString());
        } catch (IOException e) {
            // Без папки раскладка окон просто не сохранится.
            AlviDor.LOGGER.error(
                    "[SDK] Не смог создать {} - раскладка окон не сохранится",
                    ini.getParent(), e);
        }

        loadFonts(io);
        SdkTheme.apply();

        long window = mainWindow();

        implGlfw = new SdkGlfw();
        // false means the callbacks are not installed here. listen() installs them only while a
        // panel asks for input.
        implGlfw.init(window, false);

        implGl3 = new ImGuiImplGl3();
        implGl3.init("#version 150");

        initialised = true;

        // Панель могли открыть до первого кадра.
        if (wantListening) {
            listen();
            settle();
        }

        AlviDor.LOGGER.warn("[SDK] ImGui {} поднят, раскладка в {}",
                ImGui.getVersion(), ini);
    }

    private static void rebuildFonts() {
        ImGuiIO io = ImGui.getIO();
        // The old texture goes before the atlas is cleared. A new one is made from the rebuilt
        // atlas.
        implGl3.destroyFontsTexture();
        io.getFonts().clear();
        // Clearing the atlas invalidates the old handle. It stays null if the mono file is
        // missing.
        monoFont = null;
        loadFonts(io);
        implGl3.createFontsTexture();
        SdkTheme.apply();
    }

    private static void loadFonts(ImGuiIO io) {
        float size = SdkPrefs.fontSize();
        boolean mono = SdkPrefs.family() == SdkPrefs.Family.MONO;

        // Reading is keyed on uiBytes alone. If the UI font was found, missing mono or icon files
        // are not retried on later rebuilds.
        if (uiBytes == null) {
            uiBytes = read(UI_FONT);
            monoBytes = read(MONO_FONT);
            iconBytes = read(ICON_FONT);
        }

        short[] text = textRanges(io);
        short[] icons = iconRanges();

        ImFont base = null;

        byte[] shown = mono ? monoBytes : uiBytes;
        if (shown != null) {
            base = addText(io, shown, size, text);
        }

        // Запасной вариант - встроенный шрифт ImGui, в нём нет кириллицы.
        if (base == null) {
            AlviDor.LOGGER.error("[SDK] Текстовый шрифт не загрузился - остаёмся "
                    + "на встроенном (русские подписи будут квадратами)");
            base = io.getFonts().addFontDefault();
        }

        // Icons merge into the last added font, which is base here, even when base is the built-in
        // fallback.
        mergeIcons(io, size, icons);

        if (monoBytes != null) {
            // In mono mode the mono font is base and already has icons. Otherwise a separate mono
            // font is added, and it needs its own icon merge.
            monoFont = mono ? base : addText(io, monoBytes, size, text);
            if (!mono) {
                mergeIcons(io, size, icons);
            }
        }

        // Built here so reportFonts can look up glyphs right away.
        io.getFonts().build();
        reportFonts(base);
    }

    /** Даёт доступ к переводу клавиш GLFW в клавиши ImGui. */
    private static final class SdkGlfw extends ImGuiImplGlfw {
        int imguiKey(int glfwKey) {
            return glfwKeyToImGuiKey(glfwKey);
        }
    }

    // ==================== Шрифты ====================

    /** Добавляет текстовый шрифт в атлас. */
    private static ImFont addText(ImGuiIO io, byte[] bytes, float size, short[] ranges) {
        ImFontConfig cfg = new ImFontConfig();
        cfg.setOversampleH(3);
        cfg.setOversampleV(1);
        ImFont font = io.getFonts().addFontFromMemoryTTF(bytes, size, cfg, ranges);
        cfg.destroy();
        return font;
    }

    /** Домешивает иконки к последнему добавленному шрифту. */
    private static void mergeIcons(ImGuiIO io, float textSize, short[] ranges) {
        if (iconBytes == null) {
            return;
        }
        ImFontConfig cfg = new ImFontConfig();
        cfg.setMergeMode(true);
        cfg.setPixelSnapH(true);
        // Иконка меньше строки.
        float iconSize = Math.round(textSize * 0.86f);
        // Шаг иконки - целое число пикселей.
        cfg.setGlyphMinAdvanceX(Math.round(textSize * 1.15f));
        // Сдвиг иконки вниз к базовой линии текста.
        cfg.setGlyphOffset(0f, Math.round(textSize * 0.04f));
        io.getFonts().addFontFromMemoryTTF(iconBytes, iconSize, cfg, ranges);
        cfg.destroy();
    }

    private static short[] textRanges(ImGuiIO io) {
        ImFontGlyphRangesBuilder builder = new ImFontGlyphRangesBuilder();
        // Кириллица - это русские подписи, иначе они не видны.
        builder.addRanges(io.getFonts().getGlyphRangesCyrillic());
        builder.addText(EXTRA_GLYPHS);
        return builder.buildRanges();
    }

    private static short[] iconRanges() {
        ImFontGlyphRangesBuilder builder = new ImFontGlyphRangesBuilder();
        builder.addText(SdkIcons.all());
        // Знаки EXTRA_GLYPHS берутся и из файла иконок.
        builder.addText(EXTRA_GLYPHS);
        return builder.buildRanges();
    }

    private static void reportFonts(ImFont base) {
        if (base == null) {
            return;
        }
        String icons = SdkIcons.all();
        int ok = 0;
        StringBuilder gone = new StringBuilder();
        // Every missing icon is counted. The list stops once it reaches 90 characters, and each
        // "U+XXXX " entry takes 7, so at most 13 codes are listed.
        for (int i = 0; i < icons.length(); i++) {
            char c = icons.charAt(i);
            // Only the base font is checked. The mono font's glyphs are not reported.
            if (base.findGlyphNoFallback(c).isValidPtr()) {
                ok++;
            } else if (gone.length() < 90) {
                gone.append(String.format("U+%04X ", (int) c));
            }
        }

        // Не только пиктограммы: и кириллица, и знаки из EXTRA_GLYPHS.
        StringBuilder missed = new StringBuilder();
        for (int i = 0; i < EXTRA_GLYPHS.length(); i++) {
            char c = EXTRA_GLYPHS.charAt(i);
            if (!base.findGlyphNoFallback(c).isValidPtr()) {
                missed.append(String.format("U+%04X ", (int) c));
            }
        }
        // One Cyrillic letter serves as the probe for the whole Cyrillic range.
        boolean cyr = base.findGlyphNoFallback('Я').isValidPtr();

        if (ok != icons.length() || missed.length() > 0 || !cyr) {
            AlviDor.LOGGER.error("[SDK] атлас неполон: иконок {}/{}{}{}{}",
                    ok, icons.length(),
                    cyr ? "" : ", нет кириллицы",
                    gone.length() == 0 ? "" : ", нет иконок: " + gone.toString().trim(),
                    missed.length() == 0 ? "" : ", нет пунктуации: " + missed.toString().trim());
        } else {
            AlviDor.LOGGER.warn("[SDK] атлас: {} иконок, кириллица и вся пунктуация на месте",
                    ok);
        }
    }

    private static byte[] read(String resource) {
        try (InputStream in = ImGuiHost.class.getResourceAsStream(resource)) {
            // A missing resource gives null rather than an exception. loadFonts then skips that
            // font.
            if (in == null) {
                AlviDor.LOGGER.error(
                        "[SDK] шрифт {} не найден в сборке", resource);
                return null;
            }
            return in.readAllBytes();
        } catch (IOException e) {
            AlviDor.LOGGER.error("[SDK] не смог прочитать {}", resource, e);
            return null;
        }
    }
}
