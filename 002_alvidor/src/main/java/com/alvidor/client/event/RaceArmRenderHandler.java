package com.alvidor.client.event;

import com.alvidor.AlviDor;
import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.limbo.PlayerModelRaceRegistry;
import com.alvidor.client.limbo.RaceBodyRenderers;
import com.alvidor.client.prosthetic.ProstheticModels;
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
 * Renders the first-person arm of a player that uses a race model: the race body's own arm,
 * a metal prosthetic in its place, or nothing when the arm is amputated.
 * No-op for players without a race model.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class RaceArmRenderHandler {

    private RaceArmRenderHandler() {}

    /** Texture for prosthetic arms. */
    private static final ResourceLocation METAL =
            new ResourceLocation("alvidor", "textures/entity/prosthetic_metal.png");

    @SubscribeEvent
    public static void onRenderArm(RenderArmEvent event) {
        KenshiRace race = PlayerModelRaceRegistry.get(event.getPlayer().m_20148_());
        if (race == null) return; // players without a race model keep the vanilla arm
        RaceBodyRenderer renderer = RaceBodyRenderers.get(race, PlayerModelRaceRegistry.variantOf(event.getPlayer().m_20148_()));
        // With no renderer for this race and variant, the vanilla arm stays.
        if (renderer == null) return;
        try {
            // If this cast or anything below throws, the catch logs it. The event is then not
            // cancelled, so the vanilla arm still draws.
            HumanoidModel<?> model = (HumanoidModel<?>) renderer.m_7200_();
            ModelPart arm = event.getArm() == HumanoidArm.LEFT
                ? model.f_102812_ : model.f_102811_;
            // Reset the arm to its default pose and show it
            arm.m_233569_();
            arm.f_104207_ = true;
            arm.f_104203_ = 0.0f;
            arm.f_104204_ = 0.0f;
            arm.f_104205_ = 0.0f;
            // Null limb data means no limb state is known, and the race arm is drawn as normal.
            LimbHealthData limbs = PlayerLimbHud.getLastLimbs();
            LimbType side = event.getArm() == HumanoidArm.LEFT
                ? LimbType.LEFT_ARM : LimbType.RIGHT_ARM;
            // A prosthetic takes precedence: an amputated side that has one still gets the metal
            // arm.
            boolean prosthetic = limbs != null && limbs.isProsthetic(side);
            if (limbs != null && !prosthetic && limbs.isAmputated(side)) {
                // an amputated arm without a prosthetic is not drawn at all
                event.setCanceled(true);
                return;
            }
            if (prosthetic) {
                // The prosthetic uses its own metal texture, not the race body's skin.
                VertexConsumer metal = event.getMultiBufferSource().m_6299_(
                    RenderType.m_110458_(METAL));
                ProstheticModels.render(event.getPoseStack(), metal,
                    arm, limbs.prostheticSeries(side), false,
                    event.getArm() == HumanoidArm.LEFT,
                    event.getPackedLight(), OverlayTexture.f_118083_);
            } else {
                VertexConsumer buffer = event.getMultiBufferSource()
                    .m_6299_(RenderType.m_110458_(renderer.m_5478_(event.getPlayer())));
                arm.m_104301_(event.getPoseStack(), buffer, event.getPackedLight(),
                    OverlayTexture.f_118083_);
            }
            event.setCanceled(true); // the vanilla arm is replaced by the one drawn here
        } catch (Throwable t) {
            AlviDor.LOGGER.error("[RaceArmRenderHandler] failed to render race arm for {}", race, t);
        }
    }
}
