/*
 * Draws two thin spinning posts inside the peeler block by taking the full-block model of
 * Blocks.f_50009_ and squeezing it into a tall column. The render override turns the level clock
 * plus the partial tick into one angle. It hands that angle to renderPost twice, once as is and
 * once negated. Each renderPost call brackets its own translate, rotate and scale between m_85836_
 * and m_85849_, so the two posts leave each other and the caller's pose untouched.
 */
package com.alvidor.client.renderer;

import com.alvidor.block.peeler.PeelerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class PeelerRenderer implements BlockEntityRenderer<PeelerBlockEntity> {

    public PeelerRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(PeelerBlockEntity be, float partialTick,
                       PoseStack pose, MultiBufferSource buffers,
                       int packedLight, int packedOverlay) {
        // With no level the clock reads 0, so the angle reduces to partialTick * 4 and the posts
        // barely move.
        long t = be.m_58904_() != null ? be.m_58904_().m_46467_() : 0L;
        // Four degrees per tick, a full turn every 90 ticks; for example t = 45 and partialTick =
        // 0.5 give 182 degrees.
        float angle = ((float) t + partialTick) * 4.0F;

        BlockState post = Blocks.f_50009_.m_49966_();
        BlockRenderDispatcher brd = Minecraft.m_91087_().m_91289_();

        // Two posts on opposite corners, spinning in opposite directions.
        renderPost(pose, buffers, brd, post, 0.17F, 0.17F,  angle, packedLight);
        // 0.17 and 0.83 sit 0.33 either side of the block centre, so the posts mirror each other
        // across the diagonal.
        renderPost(pose, buffers, brd, post, 0.83F, 0.83F, -angle, packedLight);
    }

    private static void renderPost(PoseStack pose, MultiBufferSource buffers,
                                   BlockRenderDispatcher brd, BlockState post,
                                   float cx, float cz, float angle, int light) {
        pose.m_85836_();
        // The pivot stands 0.18 above the block floor, so with the 1.85 height scale the post top
        // reaches 2.03.
        pose.m_252880_(cx, 0.18F, cz);
        pose.m_252781_(Axis.f_252436_.m_252977_(angle));

        // The block model spans one full block, so scale it into a post
        // (1.85 blocks tall, 0.28 thick) and offset to centre it on the pivot.
        pose.m_85841_(0.28F, 1.85F, 0.28F);
        // This shift runs after the scale, so in block units it is -0.14 on x and z: the model's
        // 0..1 span becomes -0.14..0.14 around the pivot, and the rotation spins the post in place
        // instead of swinging it round a corner.
        pose.m_252880_(-0.5F, 0.0F, -0.5F);

        brd.m_110912_(post, pose, buffers, light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }
}
