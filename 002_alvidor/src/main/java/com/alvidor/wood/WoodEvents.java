/*
 * Handles Forge tool-modification events so that stripping a log of a KWood with an axe gives that
 * wood's stripped log from KenshiWoodBlocks, keeping the log's orientation; other tool actions and
 * blocks are left to normal handling.
 */
package com.alvidor.wood;

import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor")
public final class WoodEvents {

    private WoodEvents() {}

    /** Снятие коры топором: наш лог даёт наш ободранный лог с той же осью, остальное как обычно. */
    @SubscribeEvent
    public static void onToolModify(BlockEvent.BlockToolModificationEvent e) {
        if (e.getToolAction() != ToolActions.AXE_STRIP) return;
        BlockState state = e.getState();
        KWood wood = KWood.byLog(state.m_60734_());
        // A null result means the block is not one of these logs.
        if (wood == null) return;

        BlockState stripped = KenshiWoodBlocks.STRIPPED_LOG.get(wood).get().m_49966_();
        // Copy the axis only when the original state has it; otherwise the stripped block keeps
        // its default state.
        if (state.m_61138_(RotatedPillarBlock.f_55923_)) {
            stripped = stripped.m_61124_(RotatedPillarBlock.f_55923_, state.m_61143_(RotatedPillarBlock.f_55923_));
        }
        e.setFinalState(stripped);
    }
}
