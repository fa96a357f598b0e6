package com.alvidor.client.gui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Third-person crosshair drawn where {@link ScreenProjection#aim} places the player's aim.
 *
 * <p>Drawn with blend-mode one-minus-destination / one-minus-source so the cross inverts the
 * pixels beneath it and stays visible on bright backgrounds.
 *
 * <p>Drawn from {@link RenderGuiOverlayEvent.Post} for the vanilla crosshair overlay, so it only
 * appears when that overlay is rendered.
 */
@Mod.EventBusSubscriber(modid = "alvidor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ThirdPersonCrosshair {

    private ThirdPersonCrosshair() {}

    private static final ResourceLocation ICONS = new ResourceLocation("textures/gui/icons.png");

    @SubscribeEvent
    public static void onCrosshair(RenderGuiOverlayEvent.Post e) {
        // Drawing only after the vanilla crosshair overlay means the cross appears once per frame,
        // and only when that overlay is rendered.
        if (!e.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        CameraType cam = mc.f_91066_.m_92176_();
        if (mc.f_91074_ == null || cam.m_90612_() || cam.m_90613_()
                || mc.f_91066_.f_92062_ || mc.f_91080_ != null) {
            return;
        }
        int[] at = ScreenProjection.aim(mc.f_91074_, e.getPartialTick());
        // Null means the aim has no screen position, so nothing is drawn.
        if (at == null) {
            return;
        }
        RenderSystem.enableBlend();
        // Colour blends as (1 - dst) * src + (1 - src) * dst, so white texels invert the pixels
        // beneath them. Alpha takes the source value unchanged.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // Vanilla icons.png crosshair tile (15x15 at 0,0), centered on the aim point.
        e.getGuiGraphics().m_280218_(ICONS, at[0] - 7, at[1] - 7, 0, 0, 15, 15);
        // Restores the default blend so overlays drawn after this one are unaffected.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }
}
