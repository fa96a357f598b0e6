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

/** Поведение при разрушении композита двери: синхронное удаление
 * парных блоков и дроп только с master'а. Подписчик {@link #onBreak}
 * не даёт ломать запертую дверь посторонним. */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class DoorBreaking {

    private DoorBreaking() {}

    /** Только master дропает item; парные блоки ничего не дропают. */
    public static List<ItemStack> drops(SlidingDoor door, BlockState state, ItemStack self) {
        // Called for every part, so a composite yields exactly one item, the one from the master.
        return door.isMaster(state) ? List.of(self) : List.of();
    }

    /** Ломание не-master части ломает и master (с дропом, если игрок не в Creative). */
    public static void playerWillDestroy(SlidingDoor door, Block self, Level level, BlockPos pos, BlockState state, Player player) {
        // The client side and master parts return here; the master's own removal is handled by
        // onRemove.
        if (level.f_46443_ || door.isMaster(state)) return;
        BlockPos master = door.masterPos(level, pos, state);
        if (master == null) return;
        BlockState ms = level.m_8055_(master);
        if (ms.m_60713_(self) && door.isMaster(ms)) {
            // The master drops its item unless the player is in Creative. The broken part itself
            // drops nothing through drops.
            level.m_46953_(master, !player.m_7500_(), player);
        }
    }

    /** Убран master → он сносит остальные части через forEachPart;
     * убрана другая часть → сносится master. */
    public static void onRemove(SlidingDoor door, Block self, Level level, BlockPos pos, BlockState state, BlockState newState) {
        // Opening or closing replaces the state with the same block. Tearing down then would wipe
        // the door on every toggle.
        if (level.f_46443_ || newState.m_60713_(self)) return; // блок остался той же дверью (смена состояния)
        if (door.isMaster(state)) {
            door.forEachPart(pos, state, p -> {
                // The master position is skipped, and only positions still holding this door are
                // cleared.
                if (!p.equals(pos) && level.m_8055_(p).m_60713_(self)) {
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 35); // заменить воздухом
                }
            });
            return;
        }
        // Non-master part broken — tear down the master so the whole composite vanishes.
        BlockPos master = door.masterPos(level, pos, state);
        if (master == null) return;
        BlockState ms = level.m_8055_(master);
        // Each cleared part reaches this branch again. Once the master is no longer this door, the
        // check fails and the cascade stops.
        if (ms.m_60713_(self) && door.isMaster(ms)) {
            level.m_7731_(master, Blocks.f_50016_.m_49966_(), 35);
        }
    }

    /** Запертую дверь ломать нельзя, кроме как в Creative или владельцу/союзнику территории. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent evt) {
        if (!(evt.getLevel() instanceof ServerLevel level)) return;
        if (!(evt.getState().m_60734_() instanceof SlidingDoor door)) return;
        var player = evt.getPlayer();
        // В Creative не вмешиваемся.
        if (player.m_7500_()) return;
        var masterPos = door.masterPos(level, evt.getPos(), evt.getState());
        if (masterPos == null) return;
        // Lock state lives in the master's block entity, so whichever part is hit, the master
        // decides.
        var be = level.m_7702_(masterPos);
        if (!(be instanceof AbstractSlidingDoorBlockEntity sbe)) return;
        if (!sbe.isLocked()) return;
        // Владелец или союзник территории ломает дверь без взлома.
        if (player instanceof ServerPlayer sp
                && Territories.isOwnerOrAllyAt(level, sp.m_20148_(), masterPos)) {
            return;
        }
        evt.setCanceled(true);
        player.m_5661_(Component.m_237115_("alvidor.msg.door.locked_break"), true);
    }

}
