/*
 * Draws the dialog test NPC with the skeleton kenshi model, baked from that model's layer
 * location, and a single fixed texture, with no extra layers added.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.model.SkeletonKenshiModel;
import com.alvidor.entity.DialogTestNpc;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class DialogTestNpcRenderer
        extends MobRenderer<DialogTestNpc, SkeletonKenshiModel<DialogTestNpc>> {

    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "alvidor", "textures/entity/skeleton_kenshi_1.png");

    public DialogTestNpcRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SkeletonKenshiModel<>(
                ctx.m_174023_(SkeletonKenshiModel.LAYER_LOCATION)), 0.5F);
    }

    /**
     * Returns the same texture for every instance, so no entity state changes the look.
     */
    @Override public ResourceLocation m_5478_(DialogTestNpc e) { return TEXTURE; }
}
