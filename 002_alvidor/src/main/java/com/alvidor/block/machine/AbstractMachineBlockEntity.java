package com.alvidor.block.machine;

import com.alvidor.skills.KenshiSkill;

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
import net.minecraft.world.entity.Entity;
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
 * The generic production machine.
 *
 * A machine cycles on roughly {@link #cycleTicks()} — shortened by the
 * assigned worker's Labouring — and rolls {@link #rollOutput} into its own
 * 9-slot inventory. When full it stops working. It is a container, so it
 * can be emptied like one. One worker claim at a time ({@link #claim}).
 *
 * Subclasses define {@link #cycleTicks()} and {@link #rollOutput}, and
 * {@link #canWork()} for inputs.
 */
public abstract class AbstractMachineBlockEntity extends RandomizableContainerBlockEntity {

    /**
     * Container size, menu rows, output merging and the full checks all use this count.
     */
    private static final int SLOTS = 9;

    @Nullable private UUID owner;
    @Nullable private UUID workerId;
    private int workTicks = 0;
    /** Game time of the last throttled dirty-mark. */
    private long lastDirtyTick = -1_000L;
    /**
     * Replaced with fresh empty stacks on every load, so slots missing from the save come back
     * empty.
     */
    private NonNullList<ItemStack> items = NonNullList.m_122780_(SLOTS, ItemStack.f_41583_);
    /**
     * The -1000 starting values let the first work tick pass both throttles: 0 - (-1000) is at
     * least 4 and at least 100.
     */
    private long lastWorkTick = -1_000L;
    private long lastSyncTick = -1_000L;

    /** Game time of the last worker tick on this machine. */
    public long getLastWorkTick() { return lastWorkTick; }
    private static final int SYNC_THROTTLE_TICKS = 4;
    /** A claim expires once the worker hasn't worked this machine inside
     *  this many ticks (~60s), so a claimant that never arrives can't
     *  hold the machine forever. */
    public static final long CLAIM_TTL = 1200L;
    /**
     * Set only from game time. If claim() runs before a level is attached, this keeps its old
     * value and the TTL counts from there.
     */
    private long claimedAt;

    protected AbstractMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setOwner(UUID id) { this.owner = id; this.m_6596_(); }
    @Nullable public UUID getOwner() { return owner; }

    /**
     * Assign this machine to a worker. Returns false when another worker
     * already holds it. Only one worker at a time.
     */
    public boolean claim(UUID workerUUID) {
        // The current holder may claim again, which restarts its TTL clock.
        if (isClaimedByOther(workerUUID)) return false;   // one worker at a time
        this.workerId = workerUUID;
        // Claims expire: touchClaim() starts the clock, work refreshes it,
        // and worker() clears once the claimant is gone/dead or the TTL lapses.
        touchClaim();
        return true;
    }
    public void release(@Nullable UUID workerUUID) {
        // Only the current holder can release. A null or different UUID leaves the claim in place.
        if (workerUUID != null && workerUUID.equals(workerId)) workerId = null;
    }

    private void touchClaim() {
        if (this.f_58857_ != null) claimedAt = this.f_58857_.m_46467_();
    }

    /**
     * The valid current claimant, or null. Auto-expires dead/vanished
     * claimants and {@link #CLAIM_TTL} lapses (server-side; on the client
     * any claim simply reads as held).
     */
    @Nullable public UUID worker() {
        // The check runs only on the server. The client returns any stored claimant as it is.
        if (workerId != null && f_58857_ instanceof ServerLevel sl) {
            Entity e = sl.m_8791_(workerId);
            // An entity that is not loaded counts as gone, so the claim clears as soon as its
            // worker unloads.
            if (e == null || !e.m_6084_() || sl.m_46467_() - claimedAt > CLAIM_TTL) workerId = null;
        }
        return workerId;
    }
    public boolean isClaimedByOther(@Nullable UUID workerUUID) {
        UUID w = worker();
        return w != null && !w.equals(workerUUID);
    }

    /** Whether this machine can currently run a cycle (inputs satisfied,
     *  etc). Default: always. */
    protected boolean canWork() { return true; }

    /** Whether {@code slot} holds this machine's product rather than a
     *  worker-supplied tool/input. Output merging and the full checks
     *  consider only these slots. Defaults to true; subclasses that have
     *  inputs override this to exclude them. */
    public boolean isOutputSlot(int slot) { return true; }

    /**
     * The skill this machine's work uses — defaults to Labouring.
     */
    public KenshiSkill workSkill() {
        return KenshiSkill.LABOURING;
    }

    /** Ticks per output cycle at base rate. */
    protected abstract int cycleTicks();

    /** Roll one cycle's output stack. */
    protected abstract ItemStack rollOutput(RandomSource rng);

    /** Effective cycle length at this labouring level: the cycle gets up
     *  to 75% shorter at 100 Labouring. */
    private static int effectiveCycleTicks(int base, int labourLevel) {
        // Levels outside 0..100 are clamped. For example, base 200 at level 40 gives t = 0.4, frac
        // = 0.7 and 140 ticks; at level 100 it gives 50 ticks.
        float t = Mth.m_14045_(labourLevel, 0, 100) / 100f;
        float frac = 1f - 0.75f * t;            // 1.0 (slow) -> 0.25 (fast)
        // The floor of 1 matters for tiny bases: base 1 at level 100 rounds 0.25 to 0, which
        // becomes 1.
        return Math.max(1, Math.round(base * frac));
    }

    /** Skill-adjusted length of the current cycle (0 before the first work tick). */
    private int lastCycle;

    /**
     * One worker tick on this machine. {@code labourLevel} is the
     * assigned worker's Labouring. Returns true when a cycle completed.
     */
    public boolean tickWork(ServerLevel level, int labourLevel) {
        // This returns before the work time is recorded, so a machine without inputs looks
        // untended and its claim lapses after CLAIM_TTL.
        if (!canWork()) return false;
        lastWorkTick = level.m_46467_();           // worker-presence probe
        // Whichever claim is held gets refreshed. The caller is not checked against workerId.
        if (workerId != null) claimedAt = lastWorkTick;   // a worker tending it keeps the claim alive
        // Throttled block update so clients see the progress.
        if (lastWorkTick - lastSyncTick >= SYNC_THROTTLE_TICKS) {
            lastSyncTick = lastWorkTick;
            BlockState st = this.m_58900_();
            // Flags 1 | 2 notify neighbours and send the change to clients.
            level.m_7260_(this.m_58899_(), st, st, 1 | 2);
        }
        // Saving is marked at most every 100 ticks (5s) while work continues.
        if (lastWorkTick - lastDirtyTick >= 100) { lastDirtyTick = lastWorkTick; this.m_6596_(); }
        // Full of output = stop.
        if (isFull()) return false;
        // Recomputed every tick, so a level change applies mid-cycle. If the new length is at or
        // below workTicks, the cycle finishes on this tick.
        lastCycle = effectiveCycleTicks(cycleTicks(), labourLevel);
        workTicks++;
        if (workTicks < lastCycle) return false;
        workTicks = 0;
        ItemStack out = rollOutput(level.f_46441_);
        // Any part of the stack that finds no output slot is not kept.
        if (!out.m_41619_()) addToSelf(out);
        this.m_6596_();
        return true;
    }

    /** Current cycle length in seconds (skill-adjusted). */
    public float cycleSeconds() {
        // Before the first work tick, the unadjusted base length is used. 20 ticks make one
        // second.
        return (lastCycle > 0 ? lastCycle : cycleTicks()) / 20f;
    }

    /** 0..1 progress of the current cycle against its (skill-adjusted)
     *  length. */
    public float progress() {
        int c = lastCycle > 0 ? lastCycle : cycleTicks();
        // Guards against a subclass whose cycleTicks() is zero or negative.
        return c <= 0 ? 0f : Math.min(1f, workTicks / (float) c);
    }

    /** True when any output slot holds a maxed stack. */
    public boolean hasFullSlot() {
        for (int i = 0; i < SLOTS; i++) {
            if (!isOutputSlot(i)) continue;
            ItemStack s = items.get(i);
            if (!s.m_41619_() && s.m_41613_() >= s.m_41741_()) return true;
        }
        return false;
    }

    /** A machine is full when every output slot holds a maxed stack. */
    public boolean isFull() {
        for (int i = 0; i < SLOTS; i++) {
            if (!isOutputSlot(i)) continue;
            ItemStack s = items.get(i);
            // A machine with no output slots counts as full and never completes a cycle.
            if (s.m_41619_() || s.m_41613_() < s.m_41741_()) return false;
        }
        return true;
    }

    /** Merge a cycle's output into the machine's own slots. */
    protected void addToSelf(ItemStack stack) {
        // Matching partial stacks are topped up first and empty slots filled second, so output
        // consolidates before it spreads.
        for (int i = 0; i < SLOTS && !stack.m_41619_(); i++) {
            if (!isOutputSlot(i)) continue;
            ItemStack s = items.get(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack) && s.m_41613_() < s.m_41741_()) {
                int add = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_());
                s.m_41769_(add);
                stack.m_41774_(add);
            }
        }
        for (int i = 0; i < SLOTS && !stack.m_41619_(); i++) {
            if (!isOutputSlot(i)) continue;
            // The remainder is copied into the empty slot and the caller's stack is zeroed, so the
            // caller ends up with an empty stack.
            if (items.get(i).m_41619_()) { items.set(i, stack.m_41777_()); stack.m_41764_(0); }
        }
    }

    @Override public AABB getRenderBoundingBox() {
        // The render box reaches two blocks above the block.
        return new AABB(m_58899_()).m_82363_(0.0, 2.0, 0.0);
    }
    @Override protected Component m_6820_() {
        return Component.m_237115_(
            this.m_58900_().m_60734_().m_7705_());
    }
    @Override protected AbstractContainerMenu m_6555_(
            int id, Inventory inv) {
        // One chest row holds nine slots, matching SLOTS.
        return new ChestMenu(MenuType.f_39957_, id, inv, this, 1);
    }
    @Override public int m_6643_() { return SLOTS; }
    @Override protected NonNullList<ItemStack> m_7086_() { return items; }
    @Override protected void m_6520_(NonNullList<ItemStack> list) { this.items = list; }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        // The claimant, claim time and throttle times are not saved, so a reload drops any claim.
        tag.m_128405_("WorkTicks", workTicks);
        tag.m_128356_("LastWork", lastWorkTick);
        // While a loot table is still pending, it is saved in place of the items.
        if (!this.m_59634_(tag)) ContainerHelper.m_18973_(tag, items);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        workTicks = tag.m_128451_("WorkTicks");
        // Saves without the key read as long-ago.
        lastWorkTick = tag.m_128441_("LastWork") ? tag.m_128454_("LastWork") : -1_000L;
        items = NonNullList.m_122780_(SLOTS, ItemStack.f_41583_);
        if (!this.m_59631_(tag)) ContainerHelper.m_18980_(tag, items);
    }

    // Sync the full saved state to rendering players.
    @Override public CompoundTag m_5995_() {
        CompoundTag t = new CompoundTag();
        // The update tag carries the whole saved state, items and owner included.
        m_183515_(t);
        return t;
    }
    @Override @Nullable public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
