/*
 * Trade chests are drawn with the vanilla chest model and lid animation from ChestRenderer, but
 * take their texture from one fixed material on the chest sheet instead of the stock chest
 * textures.
 */
package com.alvidor.client.render;

import com.alvidor.trade.TradeChestBlockEntity;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.ChestType;

public class TradeChestRenderer extends ChestRenderer<TradeChestBlockEntity> {

    private static final Material TRADE = new Material(Sheets.f_110740_,
        new ResourceLocation("alvidor", "entity/chest/trade"));

    public TradeChestRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * Ignores both the block entity and the chest type, so single chests and both halves of a
     * double chest share the one trade texture.
     */
    @Override
    protected Material getMaterial(TradeChestBlockEntity be, ChestType type) {
        return TRADE;
    }
}
