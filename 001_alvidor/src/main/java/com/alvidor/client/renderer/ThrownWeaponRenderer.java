/*
 * Draws a thrown weapon with its item's model, posed from the entity's yaw and pitch each frame.
 * While in flight both angles are interpolated by partialTick between the previous and current
 * values. Once stuck, the current angles are used as they stand. The pose is then pitched, rolled
 * by a fixed sprite angle and scaled. After that the item is drawn, the pose popped and the base
 * renderer run.
 */
package com.alvidor.client.renderer;

import com.alvidor.entity.projectile.ThrownWeaponEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Renders a thrown weapon as its item model, oriented along its flight direction,
 * turned so the sprite's diagonal lines up with it, then scaled up.
 * Nothing is drawn for an empty stack.
 */
public class ThrownWeaponRenderer extends EntityRenderer<ThrownWeaponEntity> {

    /**
     * Extra roll about Z, applied after yaw and pitch, that turns the item sprite so its diagonal
     * lies along the flight line.
     */
    private static final float SPRITE_DIAGONAL_DEG = 225f;
    private static final float SCALE = 2.2f;

    public ThrownWeaponRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.15f;
    }

    @Override
    public void m_7392_(ThrownWeaponEntity entity, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource buf, int packedLight) {
        ItemStack stack = entity.getItem();
        if (stack.m_41619_()) return;

        ps.m_85836_();
        // Linear blend of the previous and current yaw; for example, previous 10°, current 30° and
        // partialTick 0.25 give 15°.
        float bodyYaw   = entity.isStuck() ? entity.m_146908_()
            : Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
        float bodyPitch = entity.isStuck() ? entity.m_146909_()
            : Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        ps.m_252781_(Axis.f_252436_.m_252977_(bodyYaw));
        // Pitch is negated and offset by -90°, so a level throw (pitch 0) turns the flat item -90°
        // about X.
        ps.m_252781_(Axis.f_252529_.m_252977_(-bodyPitch - 90f));
        ps.m_252781_(Axis.f_252403_.m_252977_(SPRITE_DIAGONAL_DEG));
        // Scale is applied last, so it enlarges the item about the entity's origin after every
        // rotation.
        ps.m_85841_(SCALE, SCALE, SCALE);

        Minecraft.m_91087_().m_91291_().m_269128_(
            stack, ItemDisplayContext.GROUND, packedLight,
            OverlayTexture.f_118083_, ps, buf, entity.m_9236_(), entity.m_19879_()
        );
        ps.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, ps, buf, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(ThrownWeaponEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
