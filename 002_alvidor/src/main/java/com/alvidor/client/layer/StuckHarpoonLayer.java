/*
 * Forwards each living entity's render pass to StuckHarpoons.render along with a harpoon model, a
 * crossbow bolt model and their textures, so any mob renderer can show bolts stuck in it. The
 * layer keeps no state of its own and draws nothing directly.
 */
package com.alvidor.client.layer;

import com.alvidor.client.model.CrossbowBoltModel;
import com.alvidor.client.model.HarpoonBoltModel;
import com.alvidor.client.render.StuckHarpoons;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Renders stuck-in bolts on any living mob — harpoons as {@link HarpoonBoltModel}, crossbow bolts as
 * {@link CrossbowBoltModel} — via {@code StuckHarpoons}.
 */
public class StuckHarpoonLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    /**
     * Received from the caller instead of baked here, so several renderers can share one instance
     * of each model.
     */
    private final HarpoonBoltModel harpoon;
    private final CrossbowBoltModel bolt;

    public StuckHarpoonLayer(RenderLayerParent<T, M> parent, HarpoonBoltModel harpoon, CrossbowBoltModel bolt) {
        super(parent);
        this.harpoon = harpoon;
        this.bolt = bolt;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
                        float limbSwing, float limbSwingAmount, float partialTick,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        StuckHarpoons.render(entity, pose, buffers, light,
                this.harpoon, HarpoonBoltModel.TEXTURE, this.bolt, CrossbowBoltModel.TEXTURE);
    }
}
