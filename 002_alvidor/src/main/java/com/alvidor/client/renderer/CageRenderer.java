package com.alvidor.client.renderer;

import com.alvidor.block.cage.CageBlock;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.client.model.RigLibrary;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Renders {@link CageBlockEntity} as a rigged model baked by {@link RigLibrary},
 * one model per cage kind, drawn in its reset pose.
 */
public class CageRenderer implements BlockEntityRenderer<CageBlockEntity> {

    /**
     * Each kind is baked on first render and then shared by every cage of that kind while this
     * renderer lives.
     */
    private final Map<CageBlock.Kind, RigLibrary.RigModel> models = new EnumMap<>(CageBlock.Kind.class);
    private final BlockEntityRendererProvider.Context ctx;
    private static final float WIDEN = 1.2F;

    public CageRenderer(BlockEntityRendererProvider.Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void m_6922_(CageBlockEntity cage, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        // If the block here is no longer a cage, nothing is drawn.
        if (!(cage.m_58900_().m_60734_() instanceof CageBlock block)) return;

        RigLibrary.RigModel model = models.computeIfAbsent(block.kind,
                k -> RigLibrary.bake(ctx.m_173585_(), k.rig));
        // The model is shared per kind, so it is put back to its reset pose on every draw.
        model.resetPose();

        pose.m_85836_();
        // Flip Y into model space, like the entity renderers, and centre it on the block.
        pose.m_85837_(0.5, 1.5, 0.5);
        pose.m_85841_(-1f, -1f, 1f);
        // Walled cages are drawn wider.
        if (block.kind.walled()) pose.m_85841_(WIDEN, 1f, WIDEN);

        VertexConsumer vc = buffers.m_6299_(model.m_103119_(model.def.texture()));
        model.m_7695_(pose, vc, light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        pose.m_85849_();
    }

    @Override
    public boolean m_5932_(CageBlockEntity cage) {
        // Drawn even when the block itself is out of view.
        return true;
    }
}
