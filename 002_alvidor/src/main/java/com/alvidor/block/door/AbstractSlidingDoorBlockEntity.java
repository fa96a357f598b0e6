package com.alvidor.block.door;

import com.alvidor.lock.LockTier;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * BlockEntity скользящей двери — анимация, состояние open и замок на мастере.
 */
public abstract class AbstractSlidingDoorBlockEntity extends BlockEntity {

    // ---- Состояние ----
    boolean isOpen = false;
    /**
     * Only null versus non-null is checked here. lockWith writes a fixed id, not a real key id.
     */
    @Nullable UUID lockKeyId = null;     // null = замка нет; иначе id ключа
    /** Замок взломан, но остаётся на двери; пока не починен, дверь не считается запертой. */
    boolean lockBroken = false;
    /** Тир замка. */
    LockTier lockTier = LockTier.EASY;

    // ---- Анимация (только клиент) ----
    /** progress 0=закрыта, 1=открыта */
    public float animProgress = 0.0f;
    public float prevAnimProgress = 0.0f;
    public boolean targetOpen = false;

    /**
     * A full open or close takes 14 ticks. For example, 0.5 rises to about 0.571 after one tick.
     */
    private static final float ANIM_SPEED = 1.0f / 14.0f;

    protected AbstractSlidingDoorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ---- Client tick ----

    public void clientTick() {
        // The previous value is stored before stepping so getSmoothedAnim can interpolate between
        // the two.
        prevAnimProgress = animProgress;
        if (targetOpen) {
            animProgress = Math.min(1.0f, animProgress + ANIM_SPEED);
        } else {
            animProgress = Math.max(0.0f, animProgress - ANIM_SPEED);
        }
    }

    /** Прогресс анимации, интерполированный между тиками по partialTick. */
    public float getSmoothedAnim(float partialTick) {
        // For example, partialTick 0.5 between 0.5 and 0.571 gives about 0.536.
        return Mth.m_14179_(partialTick, prevAnimProgress, animProgress);
    }

    // ---- API ----
    public boolean isOpen()             { return isOpen; }
    /** Замок есть и он цел. */
    public boolean isLocked()           { return lockKeyId != null && !lockBroken; }
    public @Nullable UUID lockKeyId()   { return lockKeyId; }
    public boolean isLockBroken()       { return lockBroken; }
    public LockTier lockTier()          { return lockTier; }
    /** Стоит ли какой-нибудь замок — целый или сломанный. */
    public boolean hasAnyLock()         { return lockKeyId != null; }

    /** Синк замка с сервера: показываем/прячем замок. Клиент не смотрит на ключ,
     *  так что id — любой не-null. */
    public void clientSetLocked(boolean locked) {
        // An existing id is kept. A true lock bit also clears lockBroken.
        this.lockKeyId = locked ? (this.lockKeyId != null ? this.lockKeyId : new UUID(0L, 1L)) : null;
        if (locked) this.lockBroken = false;      // заперт — значит замок целый
    }

    public void setOpen(boolean open) {
        this.isOpen = open;
        m_6596_();
    }

    /** Поставить замок заданного тира и запереть. */
    public void lockWith(LockTier tier) {
        this.lockKeyId = new UUID(0L, 1L);     // любой не-null id
        this.lockTier = tier;
        this.lockBroken = false;
        m_6596_();
    }

    /** Взлом: замок остаётся на двери, но помечается сломанным. */
    public void forceUnlock() {
        // Without a lock this only marks the entity dirty.
        if (this.lockKeyId != null) this.lockBroken = true;
        m_6596_();
    }
    /** Починить сломанный замок — снова держит. */
    public void repair() {
        if (this.lockKeyId != null && this.lockBroken) {
            this.lockBroken = false;
            m_6596_();
        }
    }

    // ---- NBT (сохранение на диск) ----

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128379_("Open", isOpen);
        if (lockKeyId != null) tag.m_128362_("LockKeyId", lockKeyId);
        if (lockBroken) tag.m_128379_("LockBroken", true);
        // The tier is written even when there is no lock.
        tag.m_128359_("LockTier", lockTier.name());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        isOpen = tag.m_128471_("Open");
        lockKeyId = tag.m_128403_("LockKeyId") ? tag.m_128342_("LockKeyId") : null;
        if (lockKeyId == null && tag.m_128471_("Locked")) lockKeyId = new UUID(0L, 1L);
        lockBroken = tag.m_128471_("LockBroken");
        // The tier is reset before reading, so a missing or unknown name gives EASY rather than
        // the previous tier.
        lockTier = LockTier.EASY;
        if (tag.m_128441_("LockTier")) {
            try { lockTier = LockTier.valueOf(tag.m_128461_("LockTier")); }
            catch (IllegalArgumentException ignored) { /* неизвестный тир — остаётся EASY */ }
        }
        // Анимация скачком — никакого slide при загрузке чанка
        targetOpen = isOpen;
        animProgress = isOpen ? 1.0f : 0.0f;
        prevAnimProgress = animProgress;
    }

    // ---- Client sync ----

    /**
     * Рамка рендера с запасом вокруг мастера, чтобы дверь не отсекалась,
     * пока её части уезжают при анимации.
     */
    @Override
    public AABB getRenderBoundingBox() {
        BlockState state = m_58900_();
        if (state.m_60734_() instanceof SlidingDoor door) {
            // For example, width 2 and height 3 give reach 7. The box then spans 15 blocks along
            // each axis around the master.
            int reach = Math.max(door.doorWidth(), door.doorHeight()) * 2 + 1;
            BlockPos pos = m_58899_();
            return new AABB(pos.m_123341_() - reach, pos.m_123342_() - reach, pos.m_123343_() - reach,
                            pos.m_123341_() + 1 + reach, pos.m_123342_() + 1 + reach, pos.m_123343_() + 1 + reach);
        }
        return super.getRenderBoundingBox();
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * Only Open and Locked reach the client. The key id, tier and broken flag do not, and a broken
     * lock is sent as unlocked.
     */
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("Open", isOpen);
        tag.m_128379_("Locked", isLocked());
        return tag;
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        CompoundTag tag = pkt.m_131708_();
        if (tag == null) return;
        isOpen = tag.m_128471_("Open");
        // Синк несёт только бит Locked — клиент ключ не проверяет, так что
        // id любой не-null для показа замка, настоящий знает сервер.
        boolean locked = tag.m_128471_("Locked");
        // Unlike clientSetLocked, a random id is used here. Only its being non-null matters on the
        // client.
        this.lockKeyId = locked ? (this.lockKeyId != null ? this.lockKeyId : UUID.randomUUID()) : null;
        this.lockBroken = false;   // поломка замка клиенту не передаётся
        // Only the target changes, so the client slides toward it instead of jumping as it does on
        // load.
        if (isOpen != targetOpen) {
            targetOpen = isOpen;
        }
    }

    @Override
    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
