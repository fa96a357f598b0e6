package com.alvidor.client.sdk;

import imgui.ImGui;
import imgui.type.ImBoolean;

import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Мелкие виджеты поверх ImGui, которых в самом ImGui нет.
 *
 * <ul>
 *   <li>{@link #checkbox(String, boolean)} — галочка, в отличие от
 *       {@code ImGui.checkbox}, принимает <b>исходное</b> состояние на вход и
 *       возвращает обновлённое, поэтому кладётся прямо в {@code x = checkbox(...)}.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class SdkWidgets {

    /** Обёртки под {@code ImGui.checkbox}, по одной на метку. */
    private static final Map<String, ImBoolean> BOXES = new HashMap<>();

    private SdkWidgets() {
    }

    /**
     * Галочка. Возвращает состояние после отрисовки в этом кадре.
     */
    public static boolean checkbox(String label, boolean value) {
        // There is one holder per distinct label, and it is never removed. Equal labels share a
        // holder, which is harmless because the next line overwrites it.
        ImBoolean state = BOXES.computeIfAbsent(label, k -> new ImBoolean());
        // The argument is the source of truth. Only a click in this frame changes what is
        // returned.
        state.set(value);
        ImGui.checkbox(label, state);
        return state.get();
    }
}
