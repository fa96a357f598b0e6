package com.alvidor.client.menu;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The first loading overlay: takes over from the early window and closes it
 * once this overlay is no longer the current one.
 */
@OnlyIn(Dist.CLIENT)
public final class KenshiEarlyLoadingOverlay extends KenshiLoadingOverlay {

    private final Minecraft minecraft;
    private final EarlyWindowHandle earlyWindow;

    public KenshiEarlyLoadingOverlay(Minecraft minecraft, ReloadInstance reload,
									 Consumer<Optional<Throwable>> onFinish, boolean fadeIn,
									 Object earlyWindow) {
        super(minecraft, reload, onFinish, fadeIn);
        this.minecraft = minecraft;
        // A null window becomes NONE, so the close check below does nothing.
        this.earlyWindow = EarlyWindowHandle.of(earlyWindow);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The handle ignores repeat calls, so testing on every frame closes the window exactly
        // once.
        try {
            super.m_88315_(g, mouseX, mouseY, partialTick);
        } finally {
            // Close the early window as soon as this overlay has been removed,
            // even if rendering threw.
            if (this.minecraft.m_91265_() != this) earlyWindow.close();
        }
    }
}
