package com.alvidor.client.sdk;

import com.alvidor.client.sdk.imgui.SdkTheme;

import imgui.ImGui;
import imgui.ImGuiViewport;
import imgui.flag.ImGuiCol;
import imgui.flag.ImGuiCond;
import imgui.flag.ImGuiHoveredFlags;
import imgui.flag.ImGuiStyleVar;
import imgui.flag.ImGuiWindowFlags;

import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Полоса команд SDK - иконочные кнопки, группы и меню.
 */
@OnlyIn(Dist.CLIENT)
final class SdkBar {

    /**
     * Values stored from the previous frame. Reset in begin() and end(), and read by the layout
     * helpers below.
     */
    private static final int FLAGS = ImGuiWindowFlags.NoTitleBar | ImGuiWindowFlags.NoResize
            | ImGuiWindowFlags.NoMove | ImGuiWindowFlags.NoScrollbar | ImGuiWindowFlags.NoScrollWithMouse
            | ImGuiWindowFlags.NoCollapse | ImGuiWindowFlags.NoSavedSettings
            | ImGuiWindowFlags.NoFocusOnAppearing | ImGuiWindowFlags.NoDocking;

    private static float reserved;
    private static float contentRight;
    private static float contentLeft;
    private static boolean firstInRow;
    private static boolean top;
    /** id меню, открытого полосой на прошлом кадре; пока оно открыто, тултипы не показываем. */
    private static String openLastFrame;
    private static String openNow;

    /** Ширина каждой группы прошлого кадра - по ней решаем, влезет ли следующая в строку. */
    private static final Map<String, Float> GROUP_WIDTH = new HashMap<>();

    private static String groupId;
    private static float groupStartX;
    private static boolean groupHasItems;
    /** Первая кнопка группы идёт впритык к разделителю - он и есть отступ. */
    private static boolean noSpacingNext;
    private static float lastMaxX;
    /** Низ нижней строки полосы. */
    private static float bottomY;
    /** Группа упёрлась в край и перенеслась на новую строку. */
    private static boolean groupWrapped;
    private static float groupMaxX;

    private SdkBar() {
    }

    /** Сколько места отвести под полосу, чтобы содержимое не лезло под неё. */
    static float reservedHeight() {
        // Before the first end() nothing has been measured yet. The estimate is then one row plus
        // top and bottom padding.
        return reserved <= 0 ? rowHeight() + padY() * 2f : reserved;
    }

    /** Прилипла к верхнему краю экрана? Меняет посадку попапов и черту. */
    static boolean atTop() {
        return SdkPrefs.barEdge() == SdkPrefs.BarEdge.TOP;
    }

    private static float rowHeight() {
        return ImGui.getFrameHeight();
    }

    private static float padY() {
        return 6f * SdkTheme.scale();
    }

    /** Открывает окно полосы в заданном прямоугольнике. */
    static void begin(float x, float y, float width, float height) {
        // Cached once per frame. The edge line, the menu chevrons and the popup placement all read
        // this field rather than the preference.
        top = atTop();
        ImGui.setNextWindowPos(x, y);
        ImGui.setNextWindowSize(width, height);
        ImGui.setNextWindowViewport(ImGui.getMainViewport().getID());

        // Стили и цвета снимаются в end().
        final float s = SdkTheme.scale();
        // end() pops exactly 4 style vars and 2 colours. Any push added here needs the matching
        // count changed there.
        ImGui.pushStyleVar(ImGuiStyleVar.WindowRounding, 0f);
        ImGui.pushStyleVar(ImGuiStyleVar.WindowBorderSize, 0f);
        ImGui.pushStyleVar(ImGuiStyleVar.WindowPadding, 8f * s, padY());
        ImGui.pushStyleVar(ImGuiStyleVar.ItemSpacing, 5f * s, 5f * s);
        ImGui.pushStyleColor(ImGuiCol.WindowBg, 0.071f, 0.078f, 0.090f, 1f);
        ImGui.pushStyleColor(ImGuiCol.Button, 0f, 0f, 0f, 0f);

        ImGui.begin("##sdk-command-bar", FLAGS);
        // These bounds exclude the horizontal padding. place() and group() test every wrap against
        // contentRight.
        contentLeft = ImGui.getWindowPosX() + ImGui.getStyle().getWindowPaddingX();
        contentRight = ImGui.getWindowPosX() + ImGui.getWindowWidth() - ImGui.getStyle().getWindowPaddingX();
        firstInRow = true;
        lastMaxX = contentLeft;
        // Starts at the window top, so a bar with no items gives used = 0 in end().
        bottomY = ImGui.getWindowPosY();

        // Тонкая черта на границе полосы со сценой.
        drawEdgeLine();
    }

    /** Закрывает полосу и запоминает её фактическую высоту - по ней сдвигается содержимое. */
    static void end() {
        // Высота считается от низа нижней строки полосы.
        float used = bottomY - ImGui.getWindowPosY();
        // For example, with row 24 and pad 6, one row ends at 30, so reserved = max(30, 30) + 6 =
        // 36, the same as the fallback in reservedHeight(). With two rows ending at 59, reserved =
        // 65.
        reserved = Math.max(rowHeight() + padY(), used) + padY();
        ImGui.end();
        // The style stack is pushed before begin() and must be popped only after ImGui.end().
        ImGui.popStyleColor(2);
        ImGui.popStyleVar(4);
        // Kept for the next frame. It suppresses tooltips and lets hovering switch between bar
        // menus.
        openLastFrame = openNow;
        openNow = null;
    }

    private static void drawEdgeLine() {
        float x0 = ImGui.getWindowPosX();
        float x1 = x0 + ImGui.getWindowWidth();
        // At the top edge the line goes on the window's bottom pixel row. At the bottom edge it
        // goes on the window's top row. Either way it faces the scene.
        float y = top ? ImGui.getWindowPosY() + ImGui.getWindowHeight() - 1f : ImGui.getWindowPosY();
        ImGui.getWindowDrawList().addLine(x0, y, x1, y, ImGui.getColorU32(0.20f, 0.22f, 0.25f, 1f), 1f);
    }

    // ==================== группы и положение ====================

    /**
     * Начинает группу. Влезает в текущую строку - кладём рядом через тонкий разделитель,
     * не влезает - уносим целиком на новую. Решение строится на замеренной ширине
     * прошлого кадра.
     */
    static void group(String id) {
        // The previous group is closed first so its width is recorded before this one starts.
        endGroup();
        groupId = id;
        groupHasItems = false;

        if (!firstInRow) {
            // This is null the first time a group appears. That group then stays on the row, and
            // place() wraps its items one by one.
            Float width = GROUP_WIDTH.get(id);
            // Режим «по группам в строку»: каждая группа всегда со своей строки.
            boolean wrap = SdkPrefs.groupRows();
            float gap = 14f * SdkTheme.scale();
            if (!wrap) {
                float next = lastMaxX + gap;
                // For example, lastMaxX 400, gap 14 and width 120 give 534. That exceeds
                // contentRight 520, so the group goes to a new row.
                wrap = width != null && next + width > contentRight;
            }
            if (!wrap) {
                ImGui.sameLine(0, gap);
                // Тонкая черта по центру зазора и по высоте строки.
                float lineX = ImGui.getCursorScreenPosX() - gap * 0.5f;
                float y0 = ImGui.getCursorScreenPosY() + 3f;
                float y1 = y0 + rowHeight() - 6f;
                ImGui.getWindowDrawList().addLine(lineX, y0, lineX, y1,
                        ImGui.getColorU32(0.26f, 0.28f, 0.32f, 1f), 1f);

                // Первая кнопка группы встаёт вплотную к разделителю.
                ImGui.dummy(0f, rowHeight());
                firstInRow = false;
                groupStartX = ImGui.getItemRectMinX();
                ImGui.sameLine(0, 0);
                noSpacingNext = true;
                return;
            }
            // The next place() skips sameLine, so ImGui starts the group on a new line.
            firstInRow = true;
        }
        // Minus one means the start is taken from the first placed item in place(). endGroup()
        // falls back to contentLeft.
        groupStartX = -1f;
    }

    private static void endGroup() {
        // A group that drew nothing keeps its width from the earlier frame.
        if (groupId != null && groupHasItems) {
            float start = groupStartX >= 0 ? groupStartX : contentLeft;
            // Перенесённая внутри себя группа запоминается как «слишком широкая»:
            // рядом с другими её больше не ставим.
            GROUP_WIDTH.put(groupId, groupWrapped ? Float.MAX_VALUE : groupMaxX - start);
        }
        groupId = null;
        groupWrapped = false;
        groupMaxX = 0f;
    }

    /** Запоминает габариты предмета - по нижней кромке строится высота полосы. */
    private static void measured() {
        // This is the right edge of the last item, whichever row it is on.
        lastMaxX = ImGui.getItemRectMaxX();
        bottomY = Math.max(bottomY, ImGui.getItemRectMaxY());
        if (groupId != null) {
            groupMaxX = Math.max(groupMaxX, lastMaxX);
        }
    }

    /** Закрывает последнюю группу в конце полосы, чтобы её ширина тоже записалась. */
    static void finish() {
        endGroup();
    }

    /**
     * Ставит следующий предмет: рядом, если влезает в строку, иначе - с новой строки.
     */
    private static void place(float width) {
        // The first item after a separator is already positioned by sameLine(0, 0), so it skips
        // the wrap check.
        if (noSpacingNext) {
            noSpacingNext = false;
        } else if (!firstInRow) {
            float next = lastMaxX + ImGui.getStyle().getItemSpacingX();
            if (next + width <= contentRight) {
                ImGui.sameLine();
            } else if (groupHasItems) {
                groupWrapped = true;
            }
        }
        if (groupId != null && !groupHasItems) {
            groupHasItems = true;
            if (groupStartX < 0) {
                // Read before the item draws, so this is where the item will begin.
                groupStartX = ImGui.getCursorScreenPosX();
            }
        }
        firstInRow = false;
    }

    // ==================== кнопки ====================

    private static String text(String icon, String label) {
        if (label == null || label.isEmpty() || SdkPrefs.compactBar()) {
            return icon;
        }
        return SdkIcons.label(icon, label);
    }

    private static float width(String text) {
        // Same width as an ImGui button: text plus frame padding on both sides. It predicts
        // wrapping before drawing.
        return ImGui.calcTextSizeX(text) + ImGui.getStyle().getFramePaddingX() * 2f;
    }

    /**
     * Кнопка полосы: иконка с подписью (в компактном режиме - только иконка),
     * описание - во всплывашке.
     */
    static boolean button(String id, String icon, String label, String tooltip) {
        return draw(id, icon, label, tooltip, false, null);
    }

    /** Кнопка-переключатель: включённая подсвечивается цветом {@link SdkTheme#ACCENT}. */
    static boolean toggle(String id, String icon, String label, String tooltip, boolean on) {
        return draw(id, icon, label, tooltip, on, null);
    }

    /**
     * Кнопка в своём цвете - для действий, которые должны выделяться.
     */
    static boolean coloured(String id, String icon, String label, String tooltip, float[] colour) {
        return draw(id, icon, label, tooltip, false, colour);
    }

    private static boolean draw(String id, String icon, String label, String tooltip,
                                boolean on, float[] colour) {
        String text = text(icon, label);
        place(width(text));

        // Must equal the number of colours pushed below, because it is the count popped after the
        // button.
        int pushed = 0;
        if (on) {
            float[] a = SdkTheme.ACCENT;
            ImGui.pushStyleColor(ImGuiCol.Button, a[0], a[1], a[2], 1f);
            ImGui.pushStyleColor(ImGuiCol.ButtonHovered, a[0] * 1.15f, a[1] * 1.15f, a[2] * 1.1f, 1f);
            ImGui.pushStyleColor(ImGuiCol.ButtonActive, a[0] * 1.3f, a[1] * 1.3f, a[2] * 1.1f, 1f);
            pushed = 3;
        } else if (colour != null) {
            // Заливка чуть прозрачная, при наведении и нажатии - ярче.
            ImGui.pushStyleColor(ImGuiCol.Button, colour[0], colour[1], colour[2], 0.85f);
            ImGui.pushStyleColor(ImGuiCol.ButtonHovered,
                    colour[0] * 1.2f, colour[1] * 1.2f, colour[2] * 1.2f, 1f);
            ImGui.pushStyleColor(ImGuiCol.ButtonActive,
                    colour[0] * 1.4f, colour[1] * 1.4f, colour[2] * 1.4f, 1f);
            pushed = 3;
        }

        // ### - id виджета не зависит от видимого текста.
        boolean pressed = ImGui.button(text + "###bar-" + id);
        // Called right after the button so the item rect is the button's own.
        measured();
        if (pushed > 0) {
            ImGui.popStyleColor(pushed);
        }
        tooltip(label, tooltip);
        return pressed;
    }

    private static void tooltip(String label, String tooltip) {
        // No tooltips while any bar menu was open on the previous frame.
        if (openLastFrame != null || !ImGui.isItemHovered(ImGuiHoveredFlags.DelayShort)) {
            return;
        }
        // Подпись - только в компактном режиме, иначе она уже написана на кнопке.
        boolean showLabel = SdkPrefs.compactBar() && label != null && !label.isEmpty();
        boolean showTip = tooltip != null && !tooltip.isEmpty();
        if (!showLabel && !showTip) {
            return;
        }
        ImGui.beginTooltip();
        if (showLabel) {
            ImGui.text(label);
        }
        if (showTip) {
            if (showLabel) {
                ImGui.separator();
            }
            // The wrap width grows with the font: 28 font heights.
            ImGui.pushTextWrapPos(ImGui.getFontSize() * 28f);
            ImGui.textDisabled(tooltip);
            ImGui.popTextWrapPos();
        }
        ImGui.endTooltip();
    }

    /**
     * Кнопка-меню: открывает свой попап и возвращает true, пока он открыт.
     */
    static boolean menu(String icon, String label) {
        // Menus are told apart by label alone. Two menus with one label share the popup and the
        // button id.
        String popup = "sdk-bar-menu/" + label;
        // Read before drawing, so this reflects earlier frames. It drives the highlight and the
        // tooltip.
        boolean open = ImGui.isPopupOpen(popup);

        // The chevron points toward the scene.
        String text = text(icon, label) + "  " + (top ? SdkIcons.CHEVRON_DOWN : SdkIcons.CHEVRON_UP);
        // Compact mode drops both the label and the chevron.
        if (SdkPrefs.compactBar()) {
            text = icon;
        }
        place(width(text));

        // Открытое меню подсвечиваем, чтобы было видно, от какой кнопки оно.
        if (open) {
            float[] a = SdkTheme.ACCENT;
            ImGui.pushStyleColor(ImGuiCol.Button, a[0], a[1], a[2], 0.55f);
        }
        boolean pressed = ImGui.button(text + "###bar-btn/" + label);
        measured();
        if (open) ImGui.popStyleColor();
        // Still the button's rect, since no item is submitted after it.
        float minX = ImGui.getItemRectMinX();
        float minY = ImGui.getItemRectMinY();
        float maxX = ImGui.getItemRectMaxX();
        float maxY = ImGui.getItemRectMaxY();
        boolean hovered = ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenBlockedByPopup);
        // На открытое меню тултип не цепляем.
        if (!open) tooltip(label, null);

        // Открываем по клику; если уже открыто другое меню полосы - и по наведению.
        if (pressed) {
            ImGui.openPopup(popup);
        } else if (hovered && !open) {
            boolean another = openLastFrame != null && !openLastFrame.equals(popup);
            // Hovering opens this menu only when a different bar menu was open last frame, as in a
            // menu bar.
            if (another || ImGui.isMouseClicked(0)) {
                ImGui.openPopup(popup);
            }
        }

        if (ImGui.isPopupOpen(popup)) {
            // В правой половине экрана попап выравнивается по правой кромке кнопки.
            ImGuiViewport main = ImGui.getMainViewport();
            // For example, on a 1920-wide viewport, buttons starting past x = 960 anchor the
            // popup's right edge to the button's right edge.
            boolean rightHalf = minX > main.getPosX() + main.getSizeX() * 0.5f;
            float px = rightHalf ? maxX : minX;
            float pivotX = rightHalf ? 1f : 0f;
            // Меню раскрывается от полосы в сторону сцены.
            if (top) {
                // A 3 px gap from the button, with the pivot keeping the popup on the scene side.
                ImGui.setNextWindowPos(px, maxY + 3f, ImGuiCond.Always, pivotX, 0f);
            } else {
                ImGui.setNextWindowPos(px, minY - 3f, ImGuiCond.Always, pivotX, 1f);
            }
        }

        if (ImGui.beginPopup(popup)) {
            // When true is returned, the caller must close the popup with ImGui.endPopup() this
            // frame.
            openNow = popup;
            return true;
        }
        return false;
    }

}
