package com.alvidor.client.layer;

import com.alvidor.entity.CombatMobEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the held main-hand and off-hand items on a {@link CombatMobEntity},
 * positioned by {@link WeaponPlacement} on the chosen model bone.
 */
public class KenshiWeaponLayer<T extends Monster & CombatMobEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    public KenshiWeaponLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buffers, int light, T entity,
                        float limbSwing, float limbSwingAmount, float partialTick,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        M model = this.m_117386_();
        // Exposes the entity being rendered while the items are drawn.
        // Cleared in `finally` so no state leaks into later render calls.
        CurrentRenderEntity.set(entity);
        try {
            // The main hand is drawn before the off hand. Either placement may be null.
            draw(ps, buffers, light, entity, model, WeaponPlacement.mainHand(entity));
            draw(ps, buffers, light, entity, model, WeaponPlacement.offHand(entity));
        } finally {
            CurrentRenderEntity.clear();
        }
    }

    private void draw(PoseStack ps, MultiBufferSource buffers, int light, T entity, M model,
                      WeaponPlacement.Held held) {
        // A null placement means that hand has nothing to draw.
        if (held == null) return;
        // The bone and placement transforms stay inside this bracket, so they don't carry over
        // into the other hand.
        ps.m_85836_();
        // The bone transform goes first, so the placement offsets are applied relative to the
        // bone.
        bone(model, held.bone()).m_104299_(ps);
        WeaponPlacement.apply(ps, entity, held);
        renderItem(entity, held.stack(), held.ctx(), ps, buffers, light);
        ps.m_85849_();
    }

    // 2 = right arm, 3 = left arm, anything else = body.
    private static ModelPart bone(HumanoidModel<?> model, int bone) {
        // Any unlisted value falls back to the body rather than failing.
        return switch (bone) {
            case 2 -> model.f_102811_;
            case 3 -> model.f_102812_;
            default -> model.f_102810_;
        };
    }

    /** Renders the item with the entity and its level passed through to the item renderer. */
    private static void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, PoseStack ps,
                                   MultiBufferSource buffers, int light) {
        Minecraft.m_91087_().m_91291_().m_269128_(stack, ctx, light,
                OverlayTexture.f_118083_, ps, buffers, entity.m_9236_(), entity.m_19879_());
    }
}
