/*
 * Static helpers for a multi-block sliding door whose master section holds the block entity, plus
 * a Forge break guard. Door blocks call drops, playerWillDestroy and onRemove, and each redirects
 * work from any non-master section to the master. Removing the master clears every other section,
 * so breaking any one section takes down the whole door. onBreak reads the lock state from the
 * master's block entity and cancels the break when the door is locked.
 */
package com.alvidor.block.door;

import com.alvidor.territory.Territories;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ломание скользящей двери: общие функции, которые зовут блоки SlidingDoor,
 * и запрет ломать запертую дверь чужим игрокам.
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class DoorBreaking {

    private DoorBreaking() {}

    /** Дроп отдаёт только мастер; остальные секции — ничего. */
    public static List<ItemStack> drops(SlidingDoor door, BlockState state, ItemStack plane) {
        // Every section passes the same plane item, but only the master returns it, so the whole
        // door drops exactly one item.
        return door.isMaster(state) ? List.of(plane) : List.of();
    }

    /** Игрок ломает не-мастер секцию — ломаем мастер (с дропом, если не креатив). */
    public static void playerWillDestroy(SlidingDoor door, Block self, Level level, BlockPos pos,
                                         BlockState state, Player player) {
        // The client is skipped, and so is the master, since breaking the master already goes
        // through the normal break path.
        if (level.f_46443_ || door.isMaster(state)) return;
        BlockPos master = door.masterPos(level, pos, state);
        if (master == null) return;
        BlockState base = level.m_8055_(master);
        // The master position is checked to still hold this door's master block, so a stale or
        // foreign block is never destroyed.
        if (base.m_60713_(self) && door.isMaster(base)) {
            level.m_46953_(master, !player.m_7500_(), player);
        }
    }

    /** Блок двери заменён другим: мастер убирает остальные секции, секция — ломает мастер. */
    public static void onRemove(SlidingDoor door, Block self, Level level, BlockPos pos,
                                BlockState oldState, BlockState newState) {
        // A replacement by the same block is only a state change, such as opening, and must not
        // tear down the door.
        if (level.f_46443_ || newState.m_60713_(self)) return;
        if (door.isMaster(oldState)) {
            door.forEachPart(pos, oldState, p -> {
                // The master's own position is already being replaced, and the block check keeps
                // unrelated blocks at computed part positions from being erased.
                if (!p.equals(pos) && level.m_8055_(p).m_60713_(self)) {
                    // Flags 35 are neighbour update, client sync and suppressed drops (1|2|32), so
                    // the cleared sections drop nothing.
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 35);
                }
            });
            return;
        }
        BlockPos master = door.masterPos(level, pos, oldState);
        if (master == null) return;
        BlockState base = level.m_8055_(master);
        if (base.m_60713_(self) && door.isMaster(base)) {
            // Destroying the master with drops lets its drops yield the single item, and its own
            // onRemove then clears the remaining sections.
            level.m_46961_(master, true);
        }
    }

    /** Запертую дверь не ломают, кроме креатива и владельца территории или союзников. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getState().m_60734_() instanceof SlidingDoor door)) return;
        Player player = event.getPlayer();
        if (player.m_7500_()) return;
        BlockPos master = door.masterPos(level, event.getPos(), event.getState());
        if (master == null || !(level.m_7702_(master) instanceof AbstractSlidingDoorBlockEntity slid)) return;
        // A broken lock reads as unlocked, so a picked door can be broken by anyone.
        if (!slid.isLocked()) return;                      // не заперта или замок сломан
        // Свой/союзник — полный доступ
        if (player instanceof ServerPlayer sp && Territories.isOwnerOrAllyAt(level, sp.m_20148_(), master)) return;
        event.setCanceled(true);
        // The true flag shows the message above the hotbar rather than in chat.
        player.m_5661_(Component.m_237115_("alvidor.msg.door.locked_break"), true);
    }
}
