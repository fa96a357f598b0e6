/*
 * Redraws a player's arm and leg parts in flat grey wherever that limb is marked prosthetic. The
 * data source depends on the player: the local player reads the HUD's last LimbHealthData, while
 * every other player is looked up by UUID in ClientLimbVisibilityTracker. If no limb is flagged,
 * nothing is drawn. Otherwise one vertex consumer over the WHITE texture is shared by every
 * flagged part, and each part is drawn with the parent model's current pose.
 */
package com.alvidor.client.layer;

import com.alvidor.client.ClientLimbVisibilityTracker;
import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders prosthetic limbs on players as solid grey copies of the arm and
 * leg parts of the player model. For the local player the visibility comes
 * from the HUD's {@link LimbHealthData} snapshot; for other players from
 * {@link ClientLimbVisibilityTracker}.
 */
public class PlayerProstheticLimbLayer
        extends RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {

    /**
     * Texture for every prosthetic part. Its texels are multiplied by R, G and B, so the visible
     * colour comes from those factors.
     */
    private static final ResourceLocation WHITE =
            new ResourceLocation("alvidor", "textures/entity/white.png");

    // Prosthetic grey.
    private static final float R = 0.24F;
    private static final float G = 0.25F;
    private static final float B = 0.29F;

    public PlayerProstheticLimbLayer(
            RenderLayerParent<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                        AbstractClientPlayer entity, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        boolean rArm;
        boolean lArm;
        boolean rLeg;
        boolean lLeg;
        // An identity comparison against the client's own player instance picks which data source
        // to use.
        if (entity == Minecraft.m_91087_().f_91074_) {
            // The HUD's own snapshot: the doll and the figure stay in sync.
            LimbHealthData limbs = PlayerLimbHud.getLastLimbs();
            // No snapshot yet means there is no limb data, so nothing is drawn for the local
            // player this frame.
            if (limbs == null) {
                return;
            }
            rArm = limbs.isProsthetic(LimbType.RIGHT_ARM);
            lArm = limbs.isProsthetic(LimbType.LEFT_ARM);
            rLeg = limbs.isProsthetic(LimbType.RIGHT_LEG);
            lLeg = limbs.isProsthetic(LimbType.LEFT_LEG);
        } else {
            // Other players: the client-side tracked visibility.
            UUID uuid = entity.m_20148_();
            rArm = ClientLimbVisibilityTracker.rightArmProsthetic(uuid);
            lArm = ClientLimbVisibilityTracker.leftArmProsthetic(uuid);
            rLeg = ClientLimbVisibilityTracker.rightLegProsthetic(uuid);
            lLeg = ClientLimbVisibilityTracker.leftLegProsthetic(uuid);
        }
        // Returns before fetching a buffer, so a player with no prosthetic limb costs only the
        // four lookups.
        if (!rArm && !lArm && !rLeg && !lLeg) {
            return;
        }

        HumanoidModel<AbstractClientPlayer> model = this.m_117386_();
        // Fetched once and reused for every flagged part, since they all share one render type.
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110458_(WHITE));
        if (rArm) {
            renderPart(model.f_102811_, poseStack, consumer, packedLight);
        }
        if (lArm) {
            renderPart(model.f_102812_, poseStack, consumer, packedLight);
        }
        if (rLeg) {
            renderPart(model.f_102813_, poseStack, consumer, packedLight);
        }
        if (lLeg) {
            renderPart(model.f_102814_, poseStack, consumer, packedLight);
        }
    }

    /**
     * Draws the part's cubes with its current pose, full alpha and no overlay, so the grey copy
     * sits exactly where the parent renderer placed that limb.
     */
    private static void renderPart(ModelPart part, PoseStack poseStack,
                                   VertexConsumer consumer, int light) {
        part.m_104306_(poseStack, consumer, light, OverlayTexture.f_118083_, R, G, B, 1.0F);
    }
}
