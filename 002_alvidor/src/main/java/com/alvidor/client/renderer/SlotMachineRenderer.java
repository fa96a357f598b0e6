package com.alvidor.client.renderer;

import com.alvidor.client.layer.SlotGlowLayer;
import com.alvidor.client.layer.SlotReelLayer;
import com.alvidor.client.model.SlotMachineModel;
import com.alvidor.slot.SlotMachineEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Slot machine renderer: the cabinet model posed from the machine's state, then the reels and the
 * lamp glow on top. The machine's spoken line shows in a speech bubble in place of a name tag.
 */
public class SlotMachineRenderer extends MobRenderer<SlotMachineEntity, SlotMachineModel> {

    /** Speech bubbles show within 28 blocks, as for the mobs. */
    private static final double SPEECH_DIST_SQ = 784.0;

    public SlotMachineRenderer(EntityRendererProvider.Context ctx) {
        // The cabinet is 1.2 blocks wide.
        super(ctx, new SlotMachineModel(ctx.m_174023_(SlotMachineModel.LAYER)), 0.6F);
        // The reels come before the glow, so the lit lamp draws over them.
        this.m_115326_(new SlotReelLayer(this));
        this.m_115326_(new SlotGlowLayer(this));
    }

    @Override
    public ResourceLocation m_5478_(SlotMachineEntity entity) {
        return SlotMachineModel.TEXTURE;
    }

    @Override
    protected boolean m_6512_(SlotMachineEntity entity) {
        // Only a spoken line is shown, never a name.
        return entity.speechText() != null && f_114476_.m_114471_(entity) < SPEECH_DIST_SQ;
    }

    @Override
    protected void m_7649_(SlotMachineEntity entity, Component displayName, PoseStack poseStack,
                           MultiBufferSource buffer, int packedLight) {
        Component speech = entity.speechText();
        if (speech == null) return;
        KenshiSpeechBubble.render(entity, speech, entity.speechMood(), poseStack, buffer, packedLight,
                m_114481_(), f_114476_);
    }
}
