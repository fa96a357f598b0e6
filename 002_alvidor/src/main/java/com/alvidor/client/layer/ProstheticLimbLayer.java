/*
 * Draws metal prosthetics over an entity's limbs, looking up a ProstheticSeries for each of the
 * four LimbTypes and skipping any limb that comes back null. The render call returns before any
 * lookup when m_20145_() is true and before taking a buffer when all four are null. Otherwise a
 * single vertex consumer for the METAL texture and one overlay value are shared by
 * ProstheticModels.render calls, each given the model part paired with its limb and two side
 * flags.
 */
package com.alvidor.client.layer;

import com.alvidor.client.ClientLimbVisibilityTracker;
import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.prosthetic.ProstheticModels;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.limb.ProstheticSeries;
import com.alvidor.entity.KenshiMobBase;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Draws metal prosthetic limbs over the arms and legs of an entity that has
 * prosthetics fitted.
 *
 * <p>One instance type serves players and mobs: mob limbs come from the mob,
 * the local player's from the limb HUD, other players' from the client-side
 * limb tracker.
 */
public class ProstheticLimbLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> implements AlwaysDrawnLayer {

    /**
     * The only texture this layer uses, so every series is drawn with it.
     */
    private static final ResourceLocation METAL =
            new ResourceLocation("alvidor", "textures/entity/prosthetic_metal.png");

    public ProstheticLimbLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                       T entity, float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // Checked before the four lookups, so none of the limb sources is consulted in this case.
        if (entity.m_20145_()) return;
        ProstheticSeries ra = series(entity, LimbType.RIGHT_ARM);
        ProstheticSeries la = series(entity, LimbType.LEFT_ARM);
        ProstheticSeries rl = series(entity, LimbType.RIGHT_LEG);
        ProstheticSeries ll = series(entity, LimbType.LEFT_LEG);
        // Exiting here means no vertex consumer is requested for an entity without prosthetics.
        if (ra == null && la == null && rl == null && ll == null) return;

        M model = m_117386_();
        // One consumer serves up to four render calls in this pass.
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110458_(METAL));
        // Computed once with 0.0F and passed unchanged to every limb.
        int ol = LivingEntityRenderer.m_115338_(entity, 0.0F);
        // The first flag is true for legs and the second true for the left side: right arm gets
        // false, false and left leg true, true.
        if (ra != null) ProstheticModels.render(poseStack, vc, model.f_102811_, ra, false, false, packedLight, ol);
        if (la != null) ProstheticModels.render(poseStack, vc, model.f_102812_, la, false, true, packedLight, ol);
        if (rl != null) ProstheticModels.render(poseStack, vc, model.f_102813_, rl, true, false, packedLight, ol);
        if (ll != null) ProstheticModels.render(poseStack, vc, model.f_102814_, ll, true, true, packedLight, ol);
    }

    @Nullable
    private static ProstheticSeries series(LivingEntity entity, LimbType lt) {
        // Stays null for an entity that matches none of the branches, which makes the result null.
        LimbHealthData limbs = null;
        // KenshiMobBase is tested first, then identity with the local player, then any other
        // Player; that last branch returns the tracker's answer directly without the isProsthetic
        // check below.
        if (entity instanceof KenshiMobBase mob) limbs = mob.getLimbs();
        else if (entity == Minecraft.m_91087_().f_91074_) limbs = PlayerLimbHud.getLastLimbs();
        else if (entity instanceof Player other)
            return ClientLimbVisibilityTracker.series(other.m_20148_(), lt);
        // A limb yields a series only when data exists and isProsthetic is true for it; missing
        // data gives null and that limb is skipped.
        return limbs != null && limbs.isProsthetic(lt) ? limbs.prostheticSeries(lt) : null;
    }
}
