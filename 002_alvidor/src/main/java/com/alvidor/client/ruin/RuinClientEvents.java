/*
 * Hooks the ruin blocks into client rendering on the mod event bus: phantom block entities get a
 * PhantomRenderer, and once models are baked each debris block state's model is replaced by a
 * DebrisModel wrapping the original.
 */
package com.alvidor.client.ruin;

import com.alvidor.ruin.RuinBlocks;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client wiring for ruins: the phantom block-entity renderer and the
 *  debris block model. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RuinClientEvents {
    private RuinClientEvents() {
    }

    @SubscribeEvent
    public static void onRenderers(EntityRenderersEvent.RegisterRenderers e) {
        // The constructor reference serves as the renderer provider; PhantomRenderer ignores the
        // context it receives.
        e.registerBlockEntityRenderer(RuinBlocks.PHANTOM_BE.get(), PhantomRenderer::new);
    }

    @SubscribeEvent
    public static void onBake(ModelEvent.ModifyBakingResult e) {
        // Wrap every debris state's baked model in DebrisModel.
        for (BlockState st : RuinBlocks.DEBRIS.get().m_49965_().m_61056_()) {
            ModelResourceLocation loc = BlockModelShaper.m_110895_(st);
            BakedModel base = e.getModels().get(loc);
            // States with no baked model at their location are skipped rather than wrapped around
            // null, and put replaces the entry under the same key.
            if (base != null) e.getModels().put(loc, new DebrisModel(base));
        }
    }
}
