/*
 * Registers client-side visuals for the custom woods on the mod event bus. The setup handler
 * records each KWood wood type with Sheets on the main thread. The renderer handler binds the
 * trade chest, sign and hanging sign block entities and both boat entities to their renderers. The
 * block and item colour handlers both read LEAF_TINT, so a leaf block and its item show the same
 * colour.
 */
package com.alvidor.client.event;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.client.render.TradeChestRenderer;
import com.alvidor.client.renderer.KenshiBoatRenderer;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.wood.KWood;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.HangingSignRenderer;
import net.minecraft.client.renderer.blockentity.SignRenderer;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-only registrations for the custom woods: the trade chest and sign block-entity renderers,
 * fixed leaf tints, the wood-type registration with {@link Sheets}, and the custom boat entity renderers.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WoodClientEvents {

    private WoodClientEvents() {}

    /**
     * Keys are suppliers, so each block is resolved by get() only inside the colour events. Map.of
     * throws on a duplicate key or a null, and its iteration order is unspecified, which does not
     * matter here because each entry is registered on its own.
     */
    private static final Map<Supplier<? extends Block>, Integer> LEAF_TINT = Map.of(
            KenshiBlocks.DUSTWOOD_LEAVES, 0xF2EEE2,
            KenshiBlocks.IRONWOOD_LEAVES, 0x80BD3C,
            KenshiBlocks.ASHWOOD_LEAVES, 0xF2DC80,
            KenshiBlocks.COPPERWOOD_LEAVES, 0xF5A07A);

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent e) {
        // Client setup can run off the main thread, and enqueueWork defers the loop until it runs
        // there; Sheets.addWoodType changes shared renderer state.
        e.enqueueWork(() -> {
            for (KWood w : KWood.values()) Sheets.addWoodType(w.woodType);
        });
    }

    @SubscribeEvent
    public static void onRenderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(KenshiBlockEntities.TRADE_CHEST.get(), TradeChestRenderer::new);
        e.registerBlockEntityRenderer(KenshiBlockEntities.SIGN.get(), SignRenderer::new);
        e.registerBlockEntityRenderer(KenshiBlockEntities.HANGING_SIGN.get(), HangingSignRenderer::new);
        // Both boat entities use the same renderer class, and only the flag differs: false for the
        // plain boat, true for the chest boat.
        e.registerEntityRenderer(KenshiEntities.KENSHI_BOAT.get(),
                ctx -> new KenshiBoatRenderer(ctx, false));
        e.registerEntityRenderer(KenshiEntities.KENSHI_CHEST_BOAT.get(),
                ctx -> new KenshiBoatRenderer(ctx, true));
    }

    @SubscribeEvent
    public static void onBlockColors(RegisterColorHandlersEvent.Block e) {
        // The handler ignores state, level, position and tint index and returns the fixed colour,
        // so the leaf shows that colour in every biome and for every tint index.
        LEAF_TINT.forEach((b, c) -> e.register((state, level, pos, tint) -> c, b.get()));
    }

    @SubscribeEvent
    public static void onItemColors(RegisterColorHandlersEvent.Item e) {
        LEAF_TINT.forEach((b, c) -> e.register((stack, tint) -> c, b.get()));
    }
}
