package com.alvidor.client.sdk;

import com.alvidor.AlviDor;
import com.alvidor.client.diag.FrameProfiler;
import com.alvidor.client.sdk.imgui.ImGuiHost;
import com.alvidor.client.sdk.imgui.SdkTheme;
import com.alvidor.client.sdk.windows.AiSystemsWindow;
import com.alvidor.client.sdk.windows.FrameProfilerWindow;
import com.alvidor.client.sdk.windows.GraphicsWindow;
import com.alvidor.client.sdk.windows.HorizonWindow;
import com.alvidor.client.sdk.windows.MobInspectorWindow;
import com.alvidor.client.sdk.windows.WeatherWindow;

import imgui.ImGui;
import imgui.ImGuiViewport;
import imgui.flag.ImGuiDockNodeFlags;
import imgui.type.ImBoolean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Каталог <b>типов инструментов</b> и то, что сейчас открыто.
 *
 * <p>По одному экземпляру на тип: повторное открытие уже открытого инструмента
 * переводит на него фокус, а не создаёт копию. Меню SDK, раскладки окон и
 * статус-бар рисуются отсюда же ({@link #drawAll}).
 */
@OnlyIn(Dist.CLIENT)
public final class SdkWindows {

    /** Группа в меню инструментов. */
    public enum Category {
        DIAGNOSTICS("Диагностика", SdkIcons.DIAGNOSTICS),
        GRAPHICS("Графика", SdkIcons.PALETTE);

        final String label;
        final String icon;

        Category(String label, String icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * Запись каталога: тип инструмента — id, категория, иконка, заголовок и фабрика,
     * которая рождает экземпляр с номером ({@link #nextInstanceId}).
     */
    private record Entry(String id, Category category, String icon, String title,
                         IntFunction<SdkWindow> factory) {
    }

    /**
     * LinkedHashMap keeps registration order, and categoryMenu lists items in that order.
     */
    private static final Map<String, Entry> CATALOG = new LinkedHashMap<>();
    /** Все открытые инструменты, в порядке открытия. */
    private static final List<SdkWindow> WINDOWS = new ArrayList<>();
    /**
     * Только что открытые — переедут в {@link #WINDOWS} при следующем {@link #drawAll}.
     * Отдельный список, чтобы не менять {@code WINDOWS} во время его обхода.
     */
    private static final List<SdkWindow> PENDING = new ArrayList<>();

    /** Открыто ли демо-окно ImGui. */
    private static final ImBoolean SHOW_DEMO = new ImBoolean(false);

    /** Следующий номер экземпляра. */
    private static int nextInstanceId = 1;
    /** Переложить окна по пресету на следующем кадре. */
    private static SdkLayouts.Preset pendingLayout;
    private static boolean resetLayout;
    /** Геометрия командного бара на этом кадре. */
    private static float barX;
    private static float barY;
    private static float barWidth;
    private static float barHeightNow;
    /** Значение ползунка кегля, пока его тянут. */
    private static final int[] FONT_SIZE_EDIT = new int[]{19};
    private static boolean fontSizeEditing;

    static {
        register("frame_profiler", Category.DIAGNOSTICS, SdkIcons.GAUGE,
                "Профайлер кадра", FrameProfilerWindow::new);
        register("ai_systems", Category.DIAGNOSTICS, SdkIcons.DIAGNOSTICS,
                "ИИ: системы", AiSystemsWindow::new);
        register("mob_inspector", Category.DIAGNOSTICS, SdkIcons.DIAGNOSTICS,
                "Инспектор моба", MobInspectorWindow::new);
        register("graphics", Category.GRAPHICS, SdkIcons.PALETTE, "Графика", GraphicsWindow::new);
        register("horizon", Category.GRAPHICS, SdkIcons.LAYERS,
                "Горизонт (дальний рельеф)", HorizonWindow::new);
        register("weather", Category.GRAPHICS, SdkIcons.WEATHER,
                "Погода (небо и облака)", WeatherWindow::new);
    }

    private SdkWindows() {
    }

    /**
     * Занести тип в каталог. Повторный id пропускается с предупреждением.
     *
     * @param id       устойчивый latin-id;
     * @param category в какой группе меню;
     * @param icon     glyph иконки;
     * @param title    заголовок, как в меню и во вкладке;
     * @param factory  рождает экземпляр с данным номером.
     */
    public static void register(String id, Category category, String icon, String title,
                                IntFunction<SdkWindow> factory) {
        // putIfAbsent keeps the first registration, so the static block wins over a later register
        // with the same id.
        Entry prev = CATALOG.putIfAbsent(id, new Entry(id, category, icon, title, factory));
        if (prev != null) {
            AlviDor.LOGGER.warn("[SDK] Инструмент с id '{}' уже в каталоге, новый пропущен", id);
        }
    }

    /** Сколько экземпляров сейчас открыто. */
    public static int count() {
        return WINDOWS.size();
    }

    /**
     * <b>Открыть</b> инструмент типа {@code id}. Если он уже открыт — перевести на него
     * фокус; если уже ждёт открытия — ничего не делать.
     */
    public static void open(String id) {
        Entry entry = CATALOG.get(id);
        if (entry == null) {
            AlviDor.LOGGER.warn("[SDK] Нет инструмента с id '{}'", id);
            return;
        }
        // Уже открыт хоть один экземпляр — не плодим копию, а переносим на него фокус.
        for (SdkWindow w : WINDOWS) {
            if (w.typeId().equals(id)) {
                // Focus is found by fullTitle, so it has to match the ImGui window name the
                // instance uses when it draws.
                ImGui.setWindowFocus(w.fullTitle());
                return;
            }
        }
        // A tool opened twice before the next drawAll stays a single instance, because the second
        // request finds the first one waiting here.
        for (SdkWindow w : PENDING) {
            if (w.typeId().equals(id)) {
                return;
            }
        }
        // Numbers are never reused. The first instance gets 1, and a tool reopened after closing
        // gets the next free number.
        PENDING.add(entry.factory().apply(nextInstanceId++));
    }

    /**
     * Есть ли экземпляр типа {@code id} — открытый или только что запрошенный
     * (ещё в {@code PENDING}), чтобы отметка пункта меню не мигала.
     */
    public static boolean isOpen(String id) {
        for (SdkWindow w : WINDOWS) {
            if (w.typeId().equals(id)) {
                return true;
            }
        }
        for (SdkWindow w : PENDING) {
            if (w.typeId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Закрыть все экземпляры типа {@code id} — уйдут из списка в следующем {@link #drawAll}. */
    public static void close(String id) {
        // Only instances already in WINDOWS are flagged. An instance still in PENDING is left as
        // it is.
        for (SdkWindow w : WINDOWS) {
            if (w.typeId().equals(id)) {
                w.open.set(false);
            }
        }
    }

    /** Перерисовать меню, открытые инструменты и статус-бар. */
    public static void drawAll() {
        ImGuiViewport vp = ImGui.getMainViewport();
        float wx = vp.getWorkPosX();
        float wy = vp.getWorkPosY();
        float ww = vp.getWorkSizeX();
        float wh = vp.getWorkSizeY();

        // Статус-бар показываем, только когда после него и командного бара остаётся
        // достаточно места под доки.
        float statusH = SdkStatusBar.height();
        float barH = SdkBar.reservedHeight();
        // The status bar is dropped when the work height is at most twice the bar and status
        // heights combined. With status 24 and bar 32 the limit is 112, so a 100-pixel work area
        // gets no status bar and the docks keep the room.
        if (wh <= (statusH + barH) * 2.0F) {
            statusH = 0.0F;
        }
        boolean top = SdkBar.atTop();
        barX = wx;
        barWidth = ww;
        barHeightNow = barH;
        // At the bottom edge the command bar sits directly above the status bar. With wy 0, wh
        // 800, statusH 24 and barH 32, barY is 744.
        barY = top ? wy : wy + wh - statusH - barH;
        // Рабочая область доков — без командного бара и статус-бара.
        vp.setWorkPos(wx, top ? wy + barH : wy);
        // The floor of 1 keeps the work size positive when the bars take up all the height.
        vp.setWorkSize(ww, Math.max(1.0F, wh - statusH - barH));

        // The dockspace, layout requests and menu exist only on the main viewport.
        boolean main = ImGuiHost.drawingMain();
        int dockspaceId = 0;
        if (main) {
            // PassthruCentralNode leaves the empty central node undrawn, so whatever is behind it
            // stays visible.
            dockspaceId = ImGui.dockSpaceOverViewport(0, vp,
                    ImGuiDockNodeFlags.PassthruCentralNode);

            // Clearing the requests before and inside the catch means a layout request runs once
            // whether it succeeds or throws.
            try {
                if (pendingLayout != null) {
                    SdkLayouts.apply(pendingLayout, dockspaceId, WINDOWS);
                    pendingLayout = null;
                }
                if (resetLayout) {
                    resetLayout = false;
                    SdkLayouts.reset(dockspaceId, WINDOWS);
                }
            } catch (Throwable t) {
                // Сбрасываем запросы, иначе сбой повторялся бы каждый кадр.
                pendingLayout = null;
                resetLayout = false;
                AlviDor.LOGGER.warn("[SDK] Не смог переложить раскладку окон", t);
            }

            drawMenuBar();
        }

        // Requests from open() join WINDOWS here, before the loop, so the list is never changed
        // while it is being walked.
        WINDOWS.addAll(PENDING);
        // Копия — чтобы clear ниже её не затёр.
        List<SdkWindow> justOpened = PENDING.isEmpty() ? List.of() : new ArrayList<>(PENDING);
        PENDING.clear();

        Iterator<SdkWindow> it = WINDOWS.iterator();
        while (it.hasNext()) {
            SdkWindow w = it.next();
            // На не-главном вьюпорте рисуются только окна со своим вьюпортом.
            if (main || w.ownViewport()) {
                w.draw();
            }
            // Закрытые выпадают из списка.
            if (!w.open.get()) {
                // Closed windows are removed through the iterator, and onClosed runs only after
                // the window has left the list.
                it.remove();
                w.onClosed();
            }
        }

        // Только что открытые на не-главном вьюпорте рисуются в тот же кадр.
        if (!main) {
            for (SdkWindow w : justOpened) {
                w.draw();
            }
        }

        if (main && SHOW_DEMO.get()) {
            // Passing SHOW_DEMO lets the demo window's close button clear the flag itself.
            ImGui.showDemoWindow(SHOW_DEMO);
        }

        // Статус-бар — последним, поверх всех окон.
        if (main && statusH > 0.0F) {
            SdkStatusBar.draw(wx, wy + wh - statusH, ww, statusH);
        }
    }

    /** Командный бар SDK с меню. */
    private static void drawMenuBar() {
        SdkBar.begin(barX, barY, barWidth, barHeightNow);
        SdkBar.group("tools");
        for (Category c : Category.values()) {
            categoryMenu(c);
        }
        SdkBar.group("windows");
        if (SdkBar.menu(SdkIcons.WINDOWS, "Окна")) {
            ImGui.textDisabled("Раскладка");
            for (SdkLayouts.Preset p : SdkLayouts.Preset.values()) {
                // Без инструментов раскладывать нечего — пункт недоступен.
                if (ImGui.menuItem(SdkIcons.label(SdkIcons.LAYOUT, p.label), null, false,
                        !WINDOWS.isEmpty())) {
                    pendingLayout = p;
                }
            }
            if (ImGui.menuItem(SdkIcons.label(SdkIcons.UNDO,
                    "Отпустить окна плавать"))) {
                resetLayout = true;
            }
            ImGui.separator();
            if (ImGui.menuItem(SdkIcons.label(SdkIcons.TRASH, "Закрыть все окна"), null, false,
                    !WINDOWS.isEmpty())) {
                for (SdkWindow w : WINDOWS) {
                    w.open.set(false);
                }
            }
            ImGui.separator();
            if (ImGui.menuItem(SdkIcons.label(SdkIcons.FLASK, "Демо ImGui"), null,
                    SHOW_DEMO.get())) {
                SHOW_DEMO.set(!SHOW_DEMO.get());
            }
            ImGui.endMenu();
        }
        SdkBar.group("look");
        viewMenu();
        SdkBar.group("exit");
        if (SdkBar.coloured("close", SdkIcons.EXIT, "Закрыть SDK",
                "Та же клавиша «[» и Esc", SdkTheme.DANGER)) {
            SdkScreen.close();
        }
        SdkBar.finish();
        SdkBar.end();
    }

    /** Одна группа каталога пунктами меню. */
    private static void categoryMenu(Category cat) {
        // endMenu is called only when the menu opened, matching the ImGui begin and end pairing.
        if (!SdkBar.menu(cat.icon, cat.label)) {
            return;
        }
        boolean any = false;
        for (Entry e : CATALOG.values()) {
            if (e.category() != cat) {
                continue;
            }
            any = true;
            // Пункт — тумблер: открытый закрывается, закрытый открывается.
            boolean open = isOpen(e.id());
            // A checked item means an instance is open or pending, so clicking it closes the tool,
            // and clicking an unchecked item opens one.
            if (ImGui.menuItem(SdkIcons.label(e.icon(), e.title()), null, open)) {
                if (open) {
                    close(e.id());
                } else {
                    open(e.id());
                }
            }
        }
        if (!any) {
            ImGui.textDisabled("Пока пусто");
        }
        ImGui.endMenu();
    }

    /** Меню «Вид»: настройки самого SDK — шрифт, кегль, командный бар, замер кадра. */
    private static void viewMenu() {
        if (!SdkBar.menu(SdkIcons.SETTINGS, "Вид")) {
            return;
        }

        ImGui.textDisabled("Шрифт");
        if (ImGui.menuItem(SdkIcons.label(SdkIcons.FONT, "Пропорциональный (Inter)"), null,
                SdkPrefs.family() == SdkPrefs.Family.INTER)) {
            SdkPrefs.family(SdkPrefs.Family.INTER);
        }
        if (ImGui.menuItem(SdkIcons.label(SdkIcons.FONT, "Моноширинный (JetBrains Mono)"), null,
                SdkPrefs.family() == SdkPrefs.Family.MONO)) {
            SdkPrefs.family(SdkPrefs.Family.MONO);
        }

        ImGui.separator();
        ImGui.textDisabled("Кегль");
        // Кегль применяется по отпусканию ползунка, а не на каждом шаге.
        if (!fontSizeEditing) {
            FONT_SIZE_EDIT[0] = SdkPrefs.fontSize();
        }
        ImGui.setNextItemWidth(ImGui.getFontSize() * 9f);
        // Dragging is limited to 14 through 28 pixels.
        ImGui.sliderInt(SdkIcons.label(SdkIcons.TEXT_SIZE, "px"), FONT_SIZE_EDIT, 14, 28);
        if (ImGui.isItemActive()) {
            fontSizeEditing = true;
        } else if (fontSizeEditing) {
            fontSizeEditing = false;
            SdkPrefs.fontSize(FONT_SIZE_EDIT[0]);
        }

        ImGui.separator();
        ImGui.textDisabled("Командный бар");
        if (ImGui.menuItem("Снизу", null,
                SdkPrefs.barEdge() == SdkPrefs.BarEdge.BOTTOM)) {
            SdkPrefs.barEdge(SdkPrefs.BarEdge.BOTTOM);
        }
        if (ImGui.menuItem("Сверху", null,
                SdkPrefs.barEdge() == SdkPrefs.BarEdge.TOP)) {
            SdkPrefs.barEdge(SdkPrefs.BarEdge.TOP);
        }
        if (ImGui.menuItem("Только иконки", null, SdkPrefs.compactBar())) {
            SdkPrefs.compactBar(!SdkPrefs.compactBar());
        }
        if (ImGui.menuItem("По группе на строку", null, SdkPrefs.groupRows())) {
            SdkPrefs.groupRows(!SdkPrefs.groupRows());
        }

        ImGui.separator();
        boolean on = FrameProfiler.isOn();
        if (ImGui.menuItem(SdkIcons.label(SdkIcons.GAUGE, "Детальный замер кадра"),
                null, on)) {
            FrameProfiler.setOn(!on);
        }

        ImGui.endMenu();
    }
}
