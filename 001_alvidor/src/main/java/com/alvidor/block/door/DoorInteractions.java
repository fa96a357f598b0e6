package com.alvidor.block.door;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.item.KenshiKeyItem;
import com.alvidor.item.KenshiWrenchItem;
import com.alvidor.network.DoorStatePacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.territory.Territories;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

/** Взаимодействие с раздвижной дверью: обход замка владельцем территории,
 * ремонт, отказ, запирание, обычное переключение. Порядок веток важен. */
public final class DoorInteractions {

    /** Дверь с NPC-замком моб проходит, только если его фракция совпадает с текущей
     * фракцией-владельцем города, в котором стоит дверь. Только на сервере. */
    public static boolean mobMayPassLock(Level level, BlockPos pos, UUID lockKeyId, @Nullable LivingEntity actor) {
        // Only doors carrying the NPC lock marker qualify; any other lock is never passable by
        // mobs.
        if (!KenshiDoorBlock.NPC_LOCK.equals(lockKeyId)) return false;
        if (!(actor instanceof KenshiMobBase npc)) return false;
        if (!(level instanceof ServerLevel sl)) return false;
        var city = Territories.cityAt(sl, pos.m_123341_(), pos.m_123343_());
        // Outside any city the lock stays shut.
        if (city == null) return false;
        return CityOwnership.currentFaction(sl, city).toFactionId() == npc.getFactionId();
    }

    /** Ворота на земле под чужим маяком моб открывает, только если его хозяин —
     * владелец маяка или его союзник. Вне маяков и для прочих существ — пускаем. */
    public static boolean mobMayOpenGate(Level level, BlockPos pos, @Nullable LivingEntity actor) {
        // Off the server, and for actors that are not KenshiMobBase, the gate opens. An NPC
        // without an owner is refused on beacon land.
        if (!(level instanceof ServerLevel sl)) return true;
        UUID owner = Territories.beaconOwnerAt(sl, pos.m_123341_(), pos.m_123343_());
        if (owner == null) return true; // земля без маяка
        if (!(actor instanceof KenshiMobBase npc)) return true;
        return npc.getOwnerUUID()
                .map(uuid -> Territories.isOwnerOrAlly(sl, owner, uuid))
                .orElse(false);
    }

    private DoorInteractions() {}

    /**
     * @param masterPos позиция master-блока двери
     * @param isOpenNow открыта ли дверь сейчас
     * @param clientPredict клиент-only: предсказать локальный toggle
     * @param serverToggle серверное переключение двери
     */
    public static InteractionResult use(Level level, BlockPos masterPos, Player player, InteractionHand hand,
                                        AbstractSlidingDoorBlockEntity be, Component lockName,
                                        BooleanSupplier isOpenNow, Runnable clientPredict, Runnable serverToggle) {
        ItemStack held = player.m_21120_(hand);

        // Владелец или союзник территории, где стоит дверь, открывает запертую дверь без ключа.
        boolean bypassLock = !level.f_46443_
                && player instanceof ServerPlayer bsp
                && level instanceof ServerLevel bsl
                && Territories.isOwnerOrAllyAt(bsl, bsp.m_20148_(), masterPos);
        // bypassLock is only true on the server. It is checked before the refusal branch, so
        // owners and allies toggle a locked door without a key.
        if (bypassLock && be.isLocked()) {
            if (level.f_46443_) clientPredict.run();
            else serverToggle.run();
            return InteractionResult.m_19078_(level.f_46443_);
        }

        // 1) Замок сломан, в руке гаечный ключ → ремонт (на сервере, при праве на изменение).
        if (be.hasAnyLock() && be.isLockBroken() && held.m_41720_() instanceof KenshiWrenchItem) {
            // Repair needs canModify; without it the player gets neither the repair nor a message.
            if (!level.f_46443_ && player instanceof ServerPlayer sp
                    && level instanceof ServerLevel sl
                    && Territories.canModify(sl, sp, masterPos)) {
                be.repair();
                level.m_5594_(null, masterPos, SoundEvents.f_12011_, SoundSource.BLOCKS, 0.8F, 1.4F);
                player.m_5661_(Component.m_237115_("alvidor.msg.lock.repaired"), true);
                broadcast(level, masterPos, be);
            }
            // A wrench on a broken lock always consumes the click, even without rights, so it
            // never falls through to the plain toggle.
            return InteractionResult.m_19078_(level.f_46443_);
        }

        // 2) Заперта целая → отказываем, lock-refusal SFX (только сервер сообщает).
        if (be.isLocked()) {
            // The client only returns; the message and sound come from the server alone, so they
            // play once.
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237115_("alvidor.msg.door.locked"), true);
                level.m_5594_(null, masterPos, SoundEvents.f_11748_, SoundSource.BLOCKS, 1.0F, 0.6F);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }

        // 3) Замок в руке, замка на двери нет и дверь закрыта → запереть (сервер authoritative).
        if (held.m_41720_() instanceof KenshiKeyItem keyItem) {
            // A broken lock counts as a lock here, so it blocks fitting a new one.
            if (be.hasAnyLock()) {
                if (!level.f_46443_) player.m_5661_(Component.m_237115_("alvidor.msg.lock.already_has_one"), true);
                return InteractionResult.m_19078_(level.f_46443_);
            }
            if (be.isOpen()) {
                if (!level.f_46443_) player.m_5661_(Component.m_237115_("alvidor.msg.door.close_first"), true);
                return InteractionResult.m_19078_(level.f_46443_);
            }
            if (level.f_46443_) {
                // The client only flips the render flag. The real lock, its tier and the key cost
                // come from the server and are pushed by broadcast.
                be.clientSetLocked(true);
            } else {
                be.lockWith(keyItem.tier());
                // One key item is consumed per lock fitted.
                held.m_41774_(1);
                level.m_5594_(null, masterPos, SoundEvents.f_11748_, SoundSource.BLOCKS, 1.0F, 1.5F);
                player.m_5661_(Component.m_237110_("alvidor.msg.door.locked_with_key", lockName), true);
                broadcast(level, masterPos, be);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }

        // 4) Иначе обычный toggle: клиент предсказывает, сервер выполняет.
        if (level.f_46443_) {
            clientPredict.run();
        } else {
            serverToggle.run();
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** Server-side push состояния двери клиентам, отслеживающим её чанк. */
    public static void broadcast(Level level, BlockPos masterPos,
                                  AbstractSlidingDoorBlockEntity be) {
        // The packet carries the same two flags as the block entity's update tag: open and locked.
        KenshiPackets.CHANNEL.send(
                PacketDistributor.TRACKING_CHUNK
                        .with(() -> level.m_46745_(masterPos)),
                new DoorStatePacket(masterPos, be.isOpen(), be.isLocked()));
    }
}
