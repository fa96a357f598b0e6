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

/** Состояние раздвижной двери: открыта/заперта и анимация. */
public abstract class AbstractSlidingDoorBlockEntity extends BlockEntity {

    /** Открыта ли дверь. */
    boolean isOpen = false;

    /** null — замка нет. Иначе дверь заперта, пока замок не сломан. */
    @Nullable UUID lockKeyId = null;
    /**
     * A broken lock keeps lockKeyId set, so hasAnyLock stays true while isLocked turns false.
     */
    boolean lockBroken = false;
    /** Качество замка. */
    LockTier lockTier = LockTier.EASY;

    /** Клиентский анимационный progress для рендера (smoothed [0..1]). */
    public float animProgress = 0f;
    public float prevAnimProgress = 0f;
    public boolean targetOpen = false; // клиентский target

    private static final float ANIM_SPEED = 1f / 14f; // ~14 тиков переезд (≈700мс)

    protected AbstractSlidingDoorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Клиентский тик анимации: движение к targetOpen. */
    public void clientTick() {
        // The old value is saved first so getSmoothedAnim can blend two consecutive ticks.
        // Progress is clamped to [0, 1], so 14 steps of 1/14 take a closed door fully open.
        prevAnimProgress = animProgress;
        if (targetOpen) animProgress = Math.min(1f, animProgress + ANIM_SPEED);
        else animProgress = Math.max(0f, animProgress - ANIM_SPEED);
    }

    /** Progress для рендера, интерполированный по partialTick. */
    public float getSmoothedAnim(float partialTick) {
        return Mth.m_14179_(partialTick, prevAnimProgress, animProgress);
    }

    public boolean isOpen() { return isOpen; }
    public boolean isLocked() { return lockKeyId != null && !lockBroken; }
    @Nullable public UUID lockKeyId() { return lockKeyId; }
    public boolean isLockBroken() { return lockBroken; }
    public LockTier lockTier() { return lockTier; }
    /** Дверь имеет замок (любого рода). Включая сломанный. */
    public boolean hasAnyLock() { return lockKeyId != null; }

    /** Клиент-side простое задание флага запирания без UUID ключа (для рендера). */
    public void clientSetLocked(boolean locked) {
        // Unlocking clears the id entirely, so on the client a broken lock and no lock look the
        // same.
        this.lockKeyId = locked ? (lockKeyId != null ? lockKeyId : new UUID(0L, 1L)) : null;
        if (locked) this.lockBroken = false;
    }

    /** Локальная смена open (для серверного input). */
    public void setOpen(boolean open) {
        this.isOpen = open;
        m_6596_();
    }

    /** Серверный setter: поставить замок указанного класса. lockKeyId ставится фиксированным маркером. */
    public void lockWith(LockTier tier) {
        this.lockKeyId = new UUID(0L, 1L); // любой ненулевой маркер
        this.lockTier = tier;
        this.lockBroken = false;
        m_6596_();
    }

    /** Серверный setter: пометить замок сломанным (взлом). */
    public void forceUnlock() {
        // Without a lock only the dirty mark happens, and lockBroken stays false.
        if (lockKeyId != null) lockBroken = true;
        m_6596_();
    }

    /** Серверный setter: восстановить целый замок (ремонт). */
    public void repair() {
        // Only marks dirty when something actually changed.
        if (lockKeyId != null && lockBroken) {
            lockBroken = false;
            m_6596_();
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128379_("Open", isOpen);
        if (lockKeyId != null) tag.m_128362_("LockKeyId", lockKeyId);
        // LockBroken is written only when true; a missing key reads back as false on load.
        if (lockBroken) tag.m_128379_("LockBroken", true);
        tag.m_128359_("LockTier", lockTier.name());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        isOpen = tag.m_128471_("Open");
        lockKeyId = tag.m_128403_("LockKeyId") ? tag.m_128342_("LockKeyId") : null;
        if (lockKeyId == null && tag.m_128471_("Locked")) lockKeyId = new UUID(0L, 1L);
        lockBroken = tag.m_128471_("LockBroken");
        // Reset before reading, so a tag without LockTier or with an unknown name never keeps the
        // previous tier.
        lockTier = LockTier.EASY;
        if (tag.m_128441_("LockTier")) {
            try { lockTier = LockTier.valueOf(tag.m_128461_("LockTier")); }
            catch (IllegalArgumentException ignored) { /* неизвестное значение: остаётся EASY */ }
        }
        // All three animation fields are set to the end position, so a loaded door is drawn in
        // place instead of sliding.
        targetOpen = isOpen;
        animProgress = isOpen ? 1f : 0f;
        prevAnimProgress = animProgress;
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Рамка рендера с запасом на размер двери и ход створок.
        BlockState state = m_58900_();
        if (state.m_60734_() instanceof SlidingDoor ksb) {
            // Example: width 2 and height 3 give reach 7, so the box spans 7 + 1 + 7 = 15 blocks
            // on each axis.
            int reach = Math.max(ksb.doorWidth(), ksb.doorHeight()) * 2 + 1;
            BlockPos pos = m_58899_();
            return new AABB(pos.m_123341_() - reach, pos.m_123342_() - reach, pos.m_123343_() - reach,
                            pos.m_123341_() + 1 + reach, pos.m_123342_() + 1 + reach, pos.m_123343_() + 1 + reach);
        }
        return super.getRenderBoundingBox();
    }

    // --- Network: open/locked state must sync ---
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public CompoundTag m_5995_() {
        // The client tag carries only Open and Locked. Key id and tier stay on the server, and a
        // broken lock is sent as unlocked.
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("Open", isOpen);
        tag.m_128379_("Locked", isLocked());
        return tag;
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        if (tag == null) return;
        this.isOpen = tag.m_128471_("Open");
        boolean locked = tag.m_128471_("Locked");
        // An existing client-side id is kept. lockBroken is forced false because Locked already
        // folds in a broken lock.
        this.lockKeyId = locked ? (lockKeyId != null ? lockKeyId : UUID.randomUUID()) : null;
        this.lockBroken = false;
        // Changing targetOpen starts the slide in clientTick; animProgress itself is not touched
        // here.
        if (this.isOpen != this.targetOpen) this.targetOpen = this.isOpen;
    }

    @Override
    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
