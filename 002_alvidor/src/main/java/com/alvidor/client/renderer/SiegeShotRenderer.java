/*
 * Draws a flying siege shot chosen by its ammo type. Stone draws the whole shot model, and
 * shrapnel draws the whole shrapnel model. Shard draws only the shrapnel model's "shard" part, and
 * any other ammo is handed to a thrown-item renderer. The modelled shots tumble on two axes with
 * the entity's age, and each entity is offset by its id so that shots don't turn in step.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.model.OnagerShotModel;
import com.alvidor.client.model.RiggedModel;
import com.alvidor.client.model.TrebuchetShrapnelModel;
import com.alvidor.entity.projectile.CatapultAmmo;
import com.alvidor.entity.projectile.CatapultStoneEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The siege engines' ammo in flight. Stone uses the shot model, shrapnel
 * and shards the shrapnel model, both spinning with time; any other ammo
 * is drawn as a thrown item.
 */
public class SiegeShotRenderer extends EntityRenderer<CatapultStoneEntity> {

    private final OnagerShotModel shot;
    private final TrebuchetShrapnelModel shrapnel;
    private final ThrownItemRenderer<CatapultStoneEntity> item; // other ammo

    public SiegeShotRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shot = new OnagerShotModel(ctx.m_174023_(OnagerShotModel.LAYER));
        this.shrapnel = new TrebuchetShrapnelModel(ctx.m_174023_(TrebuchetShrapnelModel.LAYER));
        this.item = new ThrownItemRenderer<>(ctx, 2.0F, false);
    }

    @Override
    public void m_7392_(CatapultStoneEntity entity, float yaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        CatapultAmmo ammo = entity.ammo();
        // This return comes before the pose push, so the delegated path never leaves the stack
        // unbalanced.
        if (ammo != CatapultAmmo.STONE && ammo != CatapultAmmo.SHRAPNEL && ammo != CatapultAmmo.SHARD) {
            item.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
            return;
        }
        RiggedModel rigModel = ammo == CatapultAmmo.STONE ? shot : shrapnel;
        ResourceLocation texture =
                ammo == CatapultAmmo.STONE ? OnagerShotModel.TEXTURE : TrebuchetShrapnelModel.TEXTURE;
        // Age in ticks plus the partial tick. At 9 and 14 degrees per tick, one second (20 ticks)
        // turns the shot 180 degrees about Y and 280 degrees about X.
        float time = entity.f_19797_ + partialTick;

        poseStack.m_85836_();
        // Lift the shot, spin it with time (offset per entity), then flip
        // into model space.
        poseStack.m_85837_(0.0D, ammo == CatapultAmmo.SHARD ? 0.1D : 0.25D, 0.0D);
        // The id term staggers the start: ids 1 and 2 begin 37 degrees apart.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(time * 9.0F + entity.m_19879_() * 37.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(time * 14.0F));
        poseStack.m_85837_(0.0D, 1.5D, 0.0D);
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        // Each model instance serves every shot this renderer draws, so the pose is reset before
        // drawing.
        rigModel.resetPose();
        VertexConsumer buf = buffers.m_6299_(rigModel.m_103119_(texture));
        // Only the whole-model path below calls showVariant with an empty list before drawing
        // everything.
        if (ammo == CatapultAmmo.SHARD) {
            rigModel.renderPart("shard", poseStack, buf, packedLight,
                    OverlayTexture.f_118083_);
        } else {
            rigModel.showVariant(List.of());
            rigModel.m_7695_(poseStack, buf, packedLight, OverlayTexture.f_118083_,
                    1.0F, 1.0F, 1.0F, 1.0F);
        }
        poseStack.m_85849_();
        super.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(CatapultStoneEntity entity) {
        // The stone texture is returned for every ammo type, since render picks the real texture
        // itself.
        return OnagerShotModel.TEXTURE;
    }
}
