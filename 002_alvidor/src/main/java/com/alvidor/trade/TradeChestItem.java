/*
 * Ties the trade chest block item to a custom item renderer: Forge calls initializeClient with a
 * consumer, and the extension given to it answers each renderer request with
 * TradeChestItemRenderer.instance().
 */
package com.alvidor.trade;

import com.alvidor.client.render.TradeChestItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** The trade chest's item: drawn in the inventory by the chest renderer itself. */
public class TradeChestItem extends BlockItem {

    public TradeChestItem(Block block, Properties props) {
        super(block, props);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The anonymous extension overrides only the renderer, so every other client item hook
        // keeps its default behaviour.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return TradeChestItemRenderer.instance();
            }
        });
    }
}
