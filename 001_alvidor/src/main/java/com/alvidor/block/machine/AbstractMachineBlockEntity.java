package com.alvidor.block.machine;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The live half of an owner-placed worker machine.
 *
 * <p>Two responsibilities:
 * <ol>
 *   <li><b>Ownership / claim binding</b> — the placer's UUID is recorded, and the machine can be
 *       bound to one worker at a time. A bound machine can't be claimed by another worker until
 *       that worker releases it.</li>
 *   <li><b>Work buffer</b> — a small chest-sized inventory that accumulates the machine's output.
 *       Work stops once every slot holds a full stack.</li>
 * </ol>
 *
 * <p>The owner is saved with the block entity; the worker binding is not saved.
 */
public abstract class AbstractMachineBlockEntity extends RandomizableContainerBlockEntity {

    /**
     * Buffer size. The chest menu below shows one row, so this and the menu's row count must stay
     * in step.
     */
    private static final int SLOTS = 9;

    @Nullable private UUID owner;
    /**
     * The save code never writes this field, so a reload leaves every machine unbound.
     */
    @Nullable private UUID workerId;     // binding to one worker
    private int workTicks = 0;
    private NonNullList<ItemStack> items = NonNullList.m_122780_(SLOTS, ItemStack.f_41583_);

    /** Game time of the last server-side work tick; saved and sent to clients with the update tag. */
    private long lastWorkTick = -1000L;
    /**
     * Both start 1000 ticks in the past, so the very first work tick passes the sync throttle at
     * once.
     */
    private long lastSyncTick = -1000L;
    private static final int SYNC_THROTTLE_TICKS = 4;

    public long getLastWorkTick() { return lastWorkTick; }
    /** Client-side smoothed drill offset (renderer scratch) — never persisted. */
    public float renderDrillOffset = 0f;
    public boolean drillOffsetInit = false;
    /** Last strike cycle handled by the renderer (client render scratch). */
    public long lastStrikeCycle = Long.MIN_VALUE;

    protected AbstractMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ── ownership / claim ────────────────────────────────────────────────────
    public void setOwner(UUID id) { this.owner = id; m_6596_(); }
    @Nullable public UUID getOwner() { return owner; }

    /** Bind this machine to {@code workerUUID}. Returns false if another worker already holds it. */
    public boolean claim(UUID workerUUID) {
        if (workerId != null && !workerId.equals(workerUUID)) return false;
        workerId = workerUUID;
        return true;
    }

    /** Release the binding iff {@code workerUUID} holds it. */
    public void release(UUID workerUUID) {
        if (workerUUID.equals(workerId)) workerId = null;
    }

    /** True if another worker is bound here (so {@code workerUUID} shouldn't be assigned). */
    public boolean isClaimedByOther(UUID workerUUID) {
        return workerId != null && !workerId.equals(workerUUID);
    }

    // ── work ─────────────────────────────────────────────────────────────────
    /** Ticks between finished cycles, before the Labouring-skill speed-up. */
    protected abstract int cycleTicks();
    /** Roll one cycle's loot. */
    protected abstract ItemStack rollOutput(RandomSource random);

    /**
     * Cycle length after Labouring speeds it up: 0 skill → full {@link #cycleTicks()}, 100 → a
     * quarter of it.
     */
    private static int effectiveCycleTicks(int base, int labourLevel) {
        // Skill is clamped to 0..100 first. Example: base 400 at level 50 gives 400 × 0.625 = 250
        // ticks, and at level 100 it gives 100 ticks.
        float t = Mth.m_14045_(labourLevel, 0, 100) / 100f;
        float frac = 1f - 0.75f * t;   // 1.0 at 0 skill → 0.25 at 100
        // The result is never below 1, so even a tiny base needs at least one tick per cycle.
        return Math.max(1, Math.round(base * frac));
    }

    /**
     * Advance one tick of work at the given Labouring level. Does nothing while the buffer is full.
     * Returns true when this tick finished a cycle.
     */
    public boolean tickWork(ServerLevel level, int labourLevel) {
        // This is stamped before the full check, so lastWorkTick keeps advancing while the buffer
        // is full and output has stopped.
        lastWorkTick = level.m_46467_();
        // There is at most one block update per 4 game ticks. Several pulses in the same tick give
        // a difference of 0, so only the first of them syncs.
        if (lastWorkTick - lastSyncTick >= SYNC_THROTTLE_TICKS) {
            lastSyncTick = lastWorkTick;
            // throttled block update so watching clients receive the current work state
            var st = m_58900_();
            level.m_7260_(m_58899_(), st, st, 3);
        }
        if (isFull()) return false;
        // The cycle length is recomputed every tick from the current skill. If the skill rises, a
        // count already past the shorter length finishes on the next tick. The block entity is
        // marked changed on each counting tick so the saved WorkTicks follows progress.
        if (++workTicks < effectiveCycleTicks(cycleTicks(), labourLevel)) { m_6596_(); return false; }
        workTicks = 0;
        // A cycle that rolls nothing still resets the counter and returns true.
        ItemStack out = rollOutput(level.f_46441_);
        if (!out.m_41619_()) {
            addToSelf(out);
        }
        m_6596_();
        return true;
    }

    /** [0..1] of the current cycle, measured against the base {@link #cycleTicks()}. */
    public float progress() {
        // This guards a zero or negative base against dividing by zero.
        return cycleTicks() <= 0 ? 0f : (float) workTicks / (float) cycleTicks();
    }

    /** True once any buffer slot holds a full stack. */
    public boolean hasFullSlot() {
        for (int i = 0; i < SLOTS; i++) {
            ItemStack s = items.get(i);
            // Empty stacks are skipped. Unlike isFull, one full slot is enough here.
            if (!s.m_41619_() && s.m_41613_() >= s.m_41741_()) return true;
        }
        return false;
    }

    /** True when every slot holds a full stack — stop working. */
    private boolean isFull() {
        for (int i = 0; i < SLOTS; i++) {
            ItemStack s = items.get(i);
            // An empty slot counts as room, so a single empty slot keeps the machine working.
            if (s.m_41619_() || s.m_41613_() < s.m_41741_()) return false;
        }
        return true;
    }

    /** Merge {@code stack} into matching stacks, then into empty slots; anything that doesn't fit is lost. */
    private void addToSelf(ItemStack stack) {
        // Partial stacks of the same item fill before any empty slot is used, so output packs into
        // as few slots as possible.
        for (int i = 0; i < SLOTS && !stack.m_41619_(); i++) {
            ItemStack s = items.get(i);
            if (!s.m_41619_() && s.m_41720_() == stack.m_41720_() && s.m_41613_() < s.m_41741_()) {
                int move = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_());
                s.m_41769_(move); stack.m_41774_(move);
            }
        }
        for (int i = 0; i < SLOTS && !stack.m_41619_(); i++) {
            if (items.get(i).m_41619_()) {
                // The copy goes in and the original drops to 0, which ends the loop at the first
                // empty slot.
                items.set(i, stack.m_41777_());
                stack.m_41764_(0);
            }
        }
    }

    // ── inventory (the work buffer; doubles as a chest menu) ─────────────────
    @Override
    public AABB getRenderBoundingBox() {
        // extend two blocks up so the drill shaft isn't culled at the block edge
        return new AABB(m_58899_()).m_82363_(0, 2, 0);
    }

    @Override protected Component m_6820_() { return Component.m_237115_(m_58900_().m_60734_().m_7705_()); }
    @Override protected AbstractContainerMenu m_6555_(int id, Inventory inv) {
        return new ChestMenu(MenuType.f_39957_, id, inv, this, 1); // this block entity is the menu's container
    }
    @Override public int m_6643_() { return SLOTS; }
    @Override protected NonNullList<ItemStack> m_7086_() { return items; }
    @Override protected void m_6520_(NonNullList<ItemStack> list) { this.items = list; }

    // ── persistence ──────────────────────────────────────────────────────────
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128405_("WorkTicks", workTicks);
        tag.m_128356_("LastWork", lastWorkTick);
        // Items are written only when the parent's loot-table check returns false. Otherwise the
        // tag carries the loot table instead of the contents.
        if (!this.m_59634_(tag)) ContainerHelper.m_18973_(tag, items);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        // A missing WorkTicks reads as 0 and restarts the cycle.
        workTicks = tag.m_128451_("WorkTicks");
        // tags without LastWork fall back to the initial value
        lastWorkTick = tag.m_128441_("LastWork") ? tag.m_128454_("LastWork") : -1000L;
        // The tag is read into a fresh empty list, so slots missing from the tag come back empty
        // instead of keeping earlier contents.
        items = NonNullList.m_122780_(SLOTS, ItemStack.f_41583_);
        if (!this.m_59631_(tag)) ContainerHelper.m_18980_(tag, items);
    }

    // ── client sync: send the full saved state instead of the empty default update tag ──
    @Override public CompoundTag m_5995_() { // getUpdateTag
        CompoundTag tag = new CompoundTag();
        // The whole save, including owner, buffer and LastWork, goes to watching clients.
        m_183515_(tag);
        return tag;
    }
    @Override @Nullable public Packet<ClientGamePacketListener> m_58483_() { // getUpdatePacket
        // The packet is built from the update tag above.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
