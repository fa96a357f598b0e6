package com.alvidor.client.sdk;

import com.alvidor.client.sdk.imgui.ImGuiHost;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.glfw.GLFW;

/**
 * Экран, на котором рисуется SDK.
 *
 * <p>Скрин не рисует ванильных виджетов и игру не ставит на паузу.
 * Ввод ImGui подключается при открытии и отключается при закрытии
 * (см. {@link ImGuiHost}).
 *
 * <p>Сам {@link Screen} ничего не рисует и глотает события, так что нажатия
 * не доходят до игры, пока SDK открыт.
 */
@OnlyIn(Dist.CLIENT)
public final class SdkScreen extends Screen {

    private SdkScreen() {
        super(Component.m_237113_("AlviDor SDK"));
    }

    /** Открывает SDK, если открыт любой посторонний скрин — не трогает. */
    public static void open() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ == null) {
            // Opens only when no screen is shown at all, so it never replaces another screen, and
            // a second call while the SDK is up does nothing.
            mc.m_91152_(new SdkScreen());
        }
    }

    /** Закрывает SDK, если открыт именно он. */
    public static void close() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof SdkScreen) {
            // Clears the screen only when the current one is this SDK screen. Any other screen is
            // left in place.
            mc.m_91152_(null);
        }
    }

    public static boolean isOpen() {
        return Minecraft.m_91087_().f_91080_ instanceof SdkScreen;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Input is attached after the parent step and detached before it in the paired method, so
        // the two calls nest in mirror order.
        ImGuiHost.attachInput();
    }

    @Override
    public void m_7861_() {
        ImGuiHost.detachInput();
        super.m_7861_();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Специально пусто: ни фона, ни затемнения.
    }

    // Игра не ставится на паузу.
    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The bracket closes the SDK only while ImGui is not taking keyboard input, so a bracket
        // typed into a text field stays in the field.
        if (keyCode == GLFW.GLFW_KEY_LEFT_BRACKET && !ImGuiHost.wantsKeyboard()) {
            m_7379_();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Пока печатаем в поле ввода — Esc это не закрытие SDK, а выход из набора.
            if (!ImGuiHost.wantsKeyboard()) {
                m_7379_();
            }
            return true; // поглощаем Esc всегда
        }
        // Every other key is also reported as handled, so no key press reaches the game while the
        // SDK is open.
        return true;
    }

    // Событие считаем обработанным всегда: до игры оно не проваливается.
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return true;
    }
}
