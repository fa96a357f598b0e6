/*
 * Draws the trade chest item by handing a single reused TradeChestBlockEntity to the client's
 * block entity render dispatcher, so the item shows the same chest model as the placed block.
 * Callers get the renderer through instance(), and the block entity is built lazily on the first
 * draw.
 */
package com.alvidor.client.render;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.trade.TradeChestBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Trade chest in the inventory - the block entity is passed directly into the chest renderer. */
public class TradeChestItemRenderer extends BlockEntityWithoutLevelRenderer {

    private static TradeChestItemRenderer INSTANCE;
    private TradeChestBlockEntity be;

    private TradeChestItemRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet models) {
        super(dispatcher, models);
    }

    /**
     * Created on first call from the client's block entity dispatcher and entity model set; every
     * later call returns that same object.
     */
    public static TradeChestItemRenderer instance() {
        if (INSTANCE == null) {
            Minecraft mc = Minecraft.m_91087_();
            INSTANCE = new TradeChestItemRenderer(mc.m_167982_(), mc.m_167973_());
        }
        return INSTANCE;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                          MultiBufferSource buf, int light, int overlay) {
        // Built once, with the trade chest block's default state at a fixed position, then reused
        // for every stack; the stack and display context never change what is drawn.
        if (be == null) {
            be = new TradeChestBlockEntity(BlockPos.f_121853_,
                KenshiBlocks.TRADE_CHEST.get().m_49966_());
        }
        Minecraft.m_91087_().m_167982_().m_112272_(be, pose, buf, light, overlay);
    }
}
