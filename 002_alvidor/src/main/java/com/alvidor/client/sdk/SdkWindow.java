package com.alvidor.client.sdk;

import com.alvidor.AlviDor;
import com.alvidor.client.diag.FrameProfiler;

import imgui.ImGui;
import imgui.flag.ImGuiCond;
import imgui.type.ImBoolean;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Базовое окно SDK. Конкретные окна наследуют эту базу и рисуют своё содержимое
 * в {@link #drawContents()}.
 *
 * <p><b>Паника при отрисовке не должна повалить SDK</b>: окно, упавшее при
 * отрисовке, помечается {@code broken} и больше не рисуется, а в лог об этом
 * пишется только один раз.
 */
@OnlyIn(Dist.CLIENT)
public abstract class SdkWindow {

    /** Повторяется в заголовке после {@code ###}, чтобы у одинаковых окон был разный ID. */
    final int instanceId;

    /**
     * Starts true. ImGui.begin sets it to false when the window's close button is clicked.
     */
    final ImBoolean open = new ImBoolean(true);

    /** {@code true} — окно было в фокусе на последнем кадре. */
    boolean focused;

    private String zoneName; // имя зоны профайлера, собирается один раз по typeId()

    private boolean ownViewport; // лежит ли сейчас окно в собственном viewport
    private boolean broken; // окно сломано - больше не рисуется
    private boolean drawFailed; // уже написали в лог про падение

    protected SdkWindow(int instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Стабильный идентификатор типа окна. Входит в ID ImGui-окна, поэтому
     * должен быть константным.
     */
    public abstract String typeId();

    /** Видимый заголовок окна. */
    public abstract String visibleTitle();

    /** {@code true} — окно упало при отрисовке и больше не рисуется. */
    public boolean isBroken() {
        return broken;
    }

    /**
     * Содержимое окна. Окно уже открыто вызывающим кодом, рисовать сам внешний каркас не надо.
     */
    protected abstract void drawContents();

    /**
     * Хук закрытия.
     */
    protected void onClosed() {
    }

    /**
     * Начальный размер окна в пикселях; применяется только при первом появлении.
     */
    protected float[] defaultSize() {
        return new float[]{560f, 520f};
    }

    /**
     * {@code true} — окно лежит в собственном viewport, а не в главном.
     */
    public final boolean ownViewport() {
        return ownViewport;
    }

    /** Полный заголовок с константным ID для ImGui: видимый заголовок, {@code ###}, typeId и номер инстанса. */
    public final String fullTitle() {
        return visibleTitle() + "###" + typeId() + "-" + instanceId;
    }

    /** Отрисовывает окно за один кадр, собирает имя зоны на первом вызове. */
    final void draw() {
        String zone = zoneName;
        if (zone == null) {
            // Built once and cached, so typeId() must always return the same value or the zone
            // name goes stale.
            zone = zoneName = "SDK: " + typeId();
        }
        // Timing starts outside the try and ends in finally, so the zone is closed even when
        // drawing throws.
        long t0 = FrameProfiler.begin();
        try {
            String title = fullTitle();
            float[] size = defaultSize();
            // FirstUseEver applies the size only when ImGui has no stored size for this title's
            // ID. Changing defaultSize() does not resize windows that already exist.
            ImGui.setNextWindowSize(size[0], size[1], ImGuiCond.FirstUseEver);

            boolean visible = ImGui.begin(title, open);
            // Окно в собственном viewport, если его viewport не главный.
            ownViewport = ImGui.getWindowViewport().getID() != ImGui.getMainViewport().getID();
            if (visible) {
                // Фокус берём до рисования содержимого.
                focused = ImGui.isWindowFocused();
                try {
                    // A broken window still gets begin and end every frame, so it keeps its frame
                    // and close button but its contents stay empty.
                    if (!broken) drawContents();
                } catch (RuntimeException | LinkageError e) {
                    // drawFailed limits the log to one entry, while broken is set on every
                    // failure.
                    if (!drawFailed) {
                        drawFailed = true;
                        AlviDor.LOGGER.error("[SDK] окно «{}» упало при отрисовке и больше не рисуется до перезапуска SDK", typeId(), e);
                    }
                    broken = true;
                }
            } else {
                focused = false; // свёрнуто — фокуса нет
            }
            // end must follow begin even when begin returned false.
            ImGui.end();
        } finally {
            FrameProfiler.endInner(zone, t0);
        }
    }
}
