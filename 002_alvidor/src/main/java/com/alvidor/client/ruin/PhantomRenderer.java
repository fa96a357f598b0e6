package com.alvidor.client.ruin;

import com.alvidor.ruin.PhantomBlock;
import com.alvidor.ruin.PhantomBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Draws a phantom block's original block with its own model, tinted blue,
 * while the player holds the phantom material in either hand or the
 * show-all toggle is on. Air originals draw nothing.
 */
@OnlyIn(Dist.CLIENT)
public class PhantomRenderer implements BlockEntityRenderer<PhantomBlockEntity> {

    /** Null (unculled quads) plus all six faces. */
    private static final Direction[] SIDES = {
        null, Direction.DOWN, Direction.UP, Direction.NORTH,
        Direction.SOUTH, Direction.WEST, Direction.EAST };

    private final RandomSource rand = RandomSource.m_216327_();

    public PhantomRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /** Visible while the material is in either hand, or always with the toggle on. */
    static boolean visible() {
        // Set every client tick from the territory key binding.
        if (PhantomBlock.clientShowAll) return true;
        Player player = Minecraft.m_91087_().f_91074_;
        return player != null
            && (player.m_21205_().m_150930_(PhantomBlock.material())
                || player.m_21206_().m_150930_(PhantomBlock.material()));
    }

    @Override
    public void m_6922_(PhantomBlockEntity be, float partial, PoseStack pose,
                        MultiBufferSource buffers, int packedLight, int packedOverlay) {
        if (!visible()) return;
        BlockState st = be.original();
        // Air originals would draw nothing, so they are skipped before the model lookup.
        if (st.m_60795_()) return;
        BakedModel model = Minecraft.m_91087_().m_91289_().m_110910_(st);

        VertexConsumer vc = buffers.m_6299_(Sheets.m_110792_());
        // Alpha pulses gently with the world time.
        float a = 0.38F + 0.08F * (float) Math.sin((Minecraft.m_91087_().f_91073_.m_46467_() + partial) * 0.12);
        pose.m_85836_();
        // Shrink slightly around the centre.
        pose.m_85837_(0.5, 0.5, 0.5);
        // Leaves each face 0.01 inside the block bounds.
        pose.m_85841_(0.98F, 0.98F, 0.98F);
        pose.m_85837_(-0.5, -0.5, -0.5);
        // packedLight is ignored, so the ghost looks the same in the dark.
        int lit = LightTexture.m_109885_(15, 15); // full brightness
        for (Direction d : SIDES) {
            // Reseeded per side so models with random variants pick the same quads every frame.
            rand.m_188584_(42L);
            // The same blue tint on every face.
            for (BakedQuad q : model.getQuads(st, d, rand, ModelData.EMPTY, null))
                vc.putBulkData(pose.m_85850_(), q, 0.62F, 0.85F, 1.0F, a,
                    lit, OverlayTexture.f_118083_, true);
        }
        pose.m_85849_();
    }

    @Override
    public int m_142163_() {
        return 48;
    }
}
