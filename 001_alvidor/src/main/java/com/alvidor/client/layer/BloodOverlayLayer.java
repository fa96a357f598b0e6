package com.alvidor.client.layer;

import com.alvidor.entity.CombatMobEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Semi-transparent blood layer over any CombatMobEntity: the parent model is
 * re-rendered with a white texture tinted red, and the alpha grows as the
 * entity loses health. Nothing is drawn while the entity is (nearly) unhurt.
 */
public class BloodOverlayLayer<T extends LivingEntity & CombatMobEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation WHITE =
            new ResourceLocation("alvidor", "textures/entity/white.png");

    public BloodOverlayLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buffer, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        float frac = entity.m_21223_() / entity.m_21233_(); // 1 = full health, 0 = dead
        // The 0.78 factor caps opacity so the model still shows through. Example: frac 0.5 gives
        // alpha 0.39, and frac 0 gives 0.78.
        float alpha = (1.0f - frac) * 0.78f;
        // With this threshold nothing is drawn while frac stays above about 0.96.
        if (alpha < 0.03f) return;
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110473_(WHITE));
        // The white texture tinted 0.75, 0, 0 comes out dark red, and alpha carries the damage
        // amount.
        this.m_117386_().m_7695_(ps, vc, light, OverlayTexture.f_118083_, 0.75f, 0.0f, 0.0f, alpha);
    }
}
