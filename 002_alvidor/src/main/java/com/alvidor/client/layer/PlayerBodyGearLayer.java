package com.alvidor.client.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** Renders a player's body gear collected by {@link BodyGear#hang}, placed relative to the
 *  body part. */
public class PlayerBodyGearLayer<M extends HumanoidModel<AbstractClientPlayer>>
        extends RenderLayer<AbstractClientPlayer, M> {

    public PlayerBodyGearLayer(RenderLayerParent<AbstractClientPlayer, M> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // Nothing is drawn for an invisible or spectating player.
        if (player.m_20145_() || player.m_5833_()) return;
        // Clear before filling: hang() appends to the reused list.
        HUNG.clear();
        BodyGear.hang(player, null, false, HUNG);
        // Returning here when nothing is hung skips measuring the model.
        if (HUNG.isEmpty()) return;
        BodyGear.measure((HumanoidModel<AbstractClientPlayer>) m_117386_());
        ModelPart body = m_117386_().f_102810_;
        ItemRenderer items = Minecraft.m_91087_().m_91291_();
        for (WeaponPlacement.Held h : HUNG) {
            // Each item starts again from the body, so placements do not accumulate.
            ps.m_85836_();
            body.m_104299_(ps);
            BodyGear.apply(ps, player, h, body);
            items.m_269128_(h.stack(), h.ctx(), light, OverlayTexture.f_118083_, ps, buffers,
                player.m_9236_(), player.m_19879_());
            ps.m_85849_();
        }
        // The list is emptied after drawing, so no item stacks stay referenced between frames.
        HUNG.clear();
    }

    /** Scratch for {@link BodyGear#hang}, reused every frame to avoid allocation. */
    private static final List<WeaponPlacement.Held> HUNG = new ArrayList<>(9);
}
