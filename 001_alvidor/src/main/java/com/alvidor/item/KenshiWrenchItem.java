/*
 * Right-clicking a sliding door block with this item moves its SLIDE property to the next value,
 * plays a sound and shows the player the new setting's label. Any other block, or a door state
 * without that property, passes.
 */
package com.alvidor.item;

import com.alvidor.block.door.DoorSlide;
import com.alvidor.block.door.SlidingDoor;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Wrench: right-clicking a sliding door cycles its slide setting.
 */
public class KenshiWrenchItem extends Item {

    public KenshiWrenchItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        BlockPos pos = ctx.m_8083_();
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof SlidingDoor door)) return InteractionResult.PASS;
        // The door's own applySlide makes the change, so the wrench never sets the block state
        // itself.
        if (!state.m_61138_(DoorSlide.SLIDE)) return InteractionResult.PASS;

        // The state change, sound and message happen only when f_46443_ is false.
        if (!level.f_46443_) {
            DoorSlide next = state.m_61143_(DoorSlide.SLIDE).next();
            door.applySlide(level, pos, next);
            level.m_5594_(null, pos, SoundEvents.f_12011_, SoundSource.BLOCKS, 0.6f, 1.6f);
            Player p = ctx.m_43723_();
            // The context may carry no player, and then the message is skipped.
            if (p != null) {
                p.m_5661_(Component.m_237110_("alvidor.msg.door.slide_set",
                        Component.m_237115_(next.labelKey())), true);
            }
        }
        // The result is chosen by the same f_46443_ flag that gated the change above.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
