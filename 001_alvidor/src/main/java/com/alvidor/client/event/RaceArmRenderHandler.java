package com.alvidor.client.event;

import com.alvidor.AlviDor;
import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.limbo.PlayerModelRaceRegistry;
import com.alvidor.client.limbo.RaceBodyRenderers;
import com.alvidor.client.renderer.RaceBodyRenderer;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.race.KenshiRace;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge client event hook that fires whenever Minecraft would render the
 * local player's first-person arm. We intercept it, swap in the assigned
 * race's body texture + arm geometry, render that ourselves at the same
 * matrix the vanilla call was about to use, and cancel the original event
 * so the wrong-humanoid arm never shows.
 *
 * <p>Only the local client renders its own first-person arm, so no
 * cross-player filtering is needed.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class RaceArmRenderHandler {

    private RaceArmRenderHandler() {}

    /**
     * A plain texture, so the prosthetic tint alone decides the arm's colour.
     */
    private static final ResourceLocation WHITE =
            new ResourceLocation("alvidor", "textures/entity/white.png");

    // Steel-grey tint for prosthetic arms.
    private static final float PROSTHETIC_R = 0.24f;
    private static final float PROSTHETIC_G = 0.25f;
    private static final float PROSTHETIC_B = 0.29f;

    /**
     * Runs for every first-person arm render. It returns without cancelling when the player has no
     * race or no renderer, so the vanilla arm still draws.
     */
    @SubscribeEvent
    public static void onRenderArm(RenderArmEvent event) {
        KenshiRace assigned = PlayerModelRaceRegistry.get(event.getPlayer().m_20148_());
        if (assigned == null) return;

        RaceBodyRenderer renderer = RaceBodyRenderers.get(assigned, PlayerModelRaceRegistry.variantOf(event.getPlayer().m_20148_()));
        if (renderer == null) return;

        try {
            HumanoidModel<?> model = (HumanoidModel<?>) renderer.m_7200_();
            // Any arm value other than LEFT is treated as the right arm.
            boolean rightArm = event.getArm() != HumanoidArm.LEFT;
            ModelPart arm = rightArm ? model.f_102811_ : model.f_102812_;

            // Reset the arm's pose: visible and with no rotation.
            arm.m_233569_();
            // The model belongs to the race renderer, so any pose left on this part by earlier use
            // would otherwise carry into the first-person view.
            arm.f_104207_ = true;
            arm.f_104203_ = 0f;
            arm.f_104204_ = 0f;
            arm.f_104205_ = 0f;

            // A prosthetic arm is drawn tinted on a white texture; an
            // amputated arm is not drawn at all.
            LimbHealthData limbs = PlayerLimbHud.getLastLimbs();
            LimbType side = rightArm
                    ? LimbType.RIGHT_ARM
                    : LimbType.LEFT_ARM;
            // With no limb data (null), the arm counts as neither prosthetic nor amputated and
            // draws normally.
            boolean prosthetic = limbs != null && limbs.isProsthetic(side);
            // Prosthetic takes precedence: a side that is both prosthetic and amputated is still
            // drawn, tinted.
            if (limbs != null && !prosthetic && limbs.isAmputated(side)) {
                // Cancelled with nothing drawn, so the missing arm shows as empty.
                event.setCanceled(true);
                return;
            }
            ResourceLocation texture = prosthetic ? WHITE : renderer.m_5478_(event.getPlayer());
            VertexConsumer vc = event.getMultiBufferSource()
                    .m_6299_(RenderType.m_110458_(texture));

            if (prosthetic) {
                arm.m_104306_(event.getPoseStack(), vc, event.getPackedLight(),
                        OverlayTexture.f_118083_, PROSTHETIC_R, PROSTHETIC_G, PROSTHETIC_B, 1f);
            } else {
                arm.m_104301_(event.getPoseStack(), vc, event.getPackedLight(),
                        OverlayTexture.f_118083_);
            }
            // Cancelled only after a successful draw. If anything above throws, the event stays
            // live and the vanilla arm renders instead.
            event.setCanceled(true);

        } catch (Throwable t) {
            AlviDor.LOGGER.error("[RaceArmRenderHandler] failed to render race arm for {}",
                    assigned, t);
        }
    }
}
