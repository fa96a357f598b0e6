package com.alvidor.client.layer;

import com.alvidor.client.anim.BendablePart;
import com.alvidor.entity.CombatMobEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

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

/** Renders a combat mob's weapons as item models. Each weapon resolves to a
 *  {@link WeaponPlacement.Held}: which bone carries it, how it is gripped (or hung), and in which
 *  display context it is drawn. */
public class KenshiWeaponLayer<T extends Monster & CombatMobEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {

    public KenshiWeaponLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buffers, int light, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        M model = m_117386_();
        // The model is measured each frame before any weapon is collected or placed.
        BodyGear.measure(model);
        // Clear before filling: collect() appends to the reused list.
        HELD.clear();
        WeaponPlacement.collect(entity, HELD);
        // The entity being drawn is published for the pass and cleared in finally.
        CurrentRenderEntity.set(entity);
        try {
            for (int i = 0; i < HELD.size(); i++) {
                draw(ps, buffers, light, entity, model, HELD.get(i));
            }
        } finally {
            // The finally block runs even if a draw throws, so no later render sees this entity as
            // current and no stacks stay in HELD between frames.
            CurrentRenderEntity.clear();
            HELD.clear();
        }
    }

    /** Scratch result of {@link WeaponPlacement#collect}, reused every frame to avoid allocation. */
    private static final List<WeaponPlacement.Held> HELD = new ArrayList<>(12);

    private void draw(PoseStack ps, MultiBufferSource buffers, int light, T entity, M model,
                      WeaponPlacement.Held held) {
        // A null entry is skipped without touching the pose.
        if (held == null) return;
        // Each weapon gets its own push and pop, so bone and grip transforms do not add up across
        // weapons.
        ps.m_85836_();
        // Move to the carrying bone; a weapon that is not hung is then moved to the hand.
        ModelPart holder = bone(model, held.bone());
        holder.m_104299_(ps);
        if (held.grip() != WeaponPlacement.Grip.HUNG) BendablePart.toHand(holder, ps, entity);
        WeaponPlacement.apply(ps, entity, held, holder);
        renderItem(entity, held.stack(), held.ctx(), ps, buffers, light);
        ps.m_85849_();
    }


    /** The part a weapon rides: 2 the right arm, 3 the left arm, anything else the body. */
    private static ModelPart bone(HumanoidModel<?> m, int bone) {
        return switch (bone) {
            case 2 -> m.f_102811_;
            case 3 -> m.f_102812_;
            default -> m.f_102810_;
        };
    }

    private static void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx,
                                   PoseStack ps, MultiBufferSource buffers, int light) {
        Minecraft.m_91087_().m_91291_().m_269128_(stack, ctx, light,
            OverlayTexture.f_118083_, ps, buffers, entity.m_9236_(), entity.m_19879_());
    }

}
