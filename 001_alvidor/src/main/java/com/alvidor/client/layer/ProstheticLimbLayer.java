package com.alvidor.client.layer;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The "mechanical parts" look in the 3D world. A limb that has been replaced
 * with a prosthetic is rendered flat DARK-STEEL GREY over the mob's model.
 */
public class ProstheticLimbLayer<T extends KenshiMobBase, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    /** A plain white texture, so the part renders as the vertex colour alone. */
    private static final ResourceLocation WHITE =
            new ResourceLocation("alvidor", "textures/entity/white.png");

    /** #3d404a-ish dark-steel grey. */
    private static final float R = 0.24f, G = 0.25f, B = 0.29f;

    public ProstheticLimbLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                        T entity, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        LimbHealthData limbs = entity.getLimbs();
        boolean rArm = limbs.isProsthetic(LimbType.RIGHT_ARM);
        boolean lArm = limbs.isProsthetic(LimbType.LEFT_ARM);
        boolean rLeg = limbs.isProsthetic(LimbType.RIGHT_LEG);
        boolean lLeg = limbs.isProsthetic(LimbType.LEFT_LEG);
        // Mobs with no prosthetic limb return before a buffer is requested, so they cost one
        // lookup per limb.
        if (!rArm && !lArm && !rLeg && !lLeg) return;

        // The parent model currently being drawn; its arm/leg parts carry the live pose.
        HumanoidModel<T> model = (HumanoidModel<T>) (HumanoidModel<?>) this.m_117386_();

        // One consumer is shared by all four parts; each part is drawn at its current live pose
        // from the parent model.
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110458_(WHITE));
        // Each limb is independent, so any mix of the four can render. The prosthetic part draws
        // over the mob's own part at the same pose.
        if (rArm) renderPart(model.f_102811_, poseStack, vc, packedLight);
        if (lArm) renderPart(model.f_102812_, poseStack, vc, packedLight);
        if (rLeg) renderPart(model.f_102813_, poseStack, vc, packedLight);
        if (lLeg) renderPart(model.f_102814_, poseStack, vc, packedLight);
    }

    private static void renderPart(ModelPart part, PoseStack poseStack, VertexConsumer vc, int light) {
        // The white texture times R, G, B gives the grey: 0.24 × 255 ≈ 61 (0x3d), 0.25 × 255 ≈ 64
        // (0x40), 0.29 × 255 ≈ 74 (0x4a). Alpha 1.0 keeps it opaque.
        part.m_104306_(poseStack, vc, light, OverlayTexture.f_118083_, R, G, B, 1.0f);
    }
}
