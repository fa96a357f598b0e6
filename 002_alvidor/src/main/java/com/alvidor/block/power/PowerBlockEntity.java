package com.alvidor.block.power;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.client.sound.PowerAmbience;
import com.alvidor.production.KMaterial;
import com.alvidor.production.PowerNet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * One block entity for all power machines: a generator keeps its own burn
 * buffer of engine fuel, every node registers with {@link PowerNet}, and the
 * bank's battery charge lives here. Client side carries render and sound state.
 */
public class PowerBlockEntity extends BlockEntity {

    /**
     * Slot limit in fuel units. fuel() can therefore reach just under 11 when a unit is burning on
     * top of a full slot.
     */
    public static final int TANK = 10;

    private final ItemStackHandler fuel = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
            return isFuel(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            return TANK;
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }

        @Nonnull
        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Extraction always yields nothing, whatever the slot holds.
            return ItemStack.f_41583_; // automation may insert, never siphon
        }
    };
    /**
     * One handler is shared by every side. Only generators expose it (see getCapability).
     */
    private final LazyOptional<IItemHandler> fuelCap = LazyOptional.of(() -> fuel);

    /** Remaining part of the fuel unit currently burning. Server-authoritative. */
    private float burn;

    /** Battery charge — meaningful for BATTERY nodes only. */
    private float charge;

    /** Player switch. */
    private boolean switchedOn = true;

    /** Output this frame. Runtime only. */
    public float output;
    /** Server→render battery mode byte. Rides the sync tag. */
    public byte batteryMode;
    /** Last synced bar count (0..5) — {@link #syncIfChanged()}. */
    private int sentBars = -1;
    private int sentMode;

    /** Cached {@link #site()} (wind) + the game-time it goes stale. Not saved. */
    @Nullable
    private PowerWind.Site site;
    private long siteAt;

    /** Wind-generator vane spin (rad) + its speed — client, render frame rate. Not saved. */
    public float spin;
    public float rotorSpeed;

    /** Renderer-owned per-instance scratch state: facing angle, first-read
     *  guards, frame clock and smoke timer. Not saved. */
    public float yaw;
    public boolean yawInit;
    public boolean rotorInit;
    public long lastFrameNanos;
    public long nextSmoke;
    /** The running sound loop's client-side handle, owned by
     *  {@link com.alvidor.client.sound.PowerAmbience}. */
    @Nullable
    public Object sound;

    public PowerBlockEntity(BlockPos pos, BlockState state) {
        super(KenshiBlockEntities.POWER.get(), pos, state);
    }

    public PowerType type() {
        // Falls back to GENERATOR when the state's block is not a PowerBlock.
        return m_58900_().m_60734_() instanceof PowerBlock pb ? pb.type : PowerType.GENERATOR;
    }

    public static boolean isFuel(ItemStack stack) {
        return !stack.m_41619_() && stack.m_150930_(KMaterial.FUEL.item());
    }

    // --- generator fuel ---------------------------------------------------

    public float fuel() {
        // Whole units in the slot plus the burning fraction. Example: 3 + 0.25 gives 3.25.
        return fuel.getStackInSlot(0).m_41613_() + burn;
    }

    public boolean hasFuel() {
        return burn > 0f || !fuel.getStackInSlot(0).m_41619_();
    }

    /** Inserts fuel from the held stack; returns how many units were taken. */
    public int insertFuel(ItemStack stack) {
        if (!isFuel(stack)) return 0;
        // Inserts a copy, so the handler keeps no reference to the caller's stack. Example:
        // holding 8 with 7 in the slot leaves a rest of 5 and took of 3, and the held stack drops
        // to 5.
        ItemStack rest = fuel.insertItem(0, stack.m_41777_(), false);
        int took = stack.m_41613_() - rest.m_41613_();
        stack.m_41774_(took);
        return took;
    }

    /** Burns the given amount of buffered fuel, pulling whole units from the slot as needed. */
    public void burnFuel(float amount) {
        // Example: burn 0.2 less 0.5 is -0.3. One unit is pulled, leaving 0.7. An amount over 1
        // pulls several units. If the slot runs dry, the remainder clamps to 0 and the shortfall
        // is lost.
        burn -= amount;
        while (burn < 0f && !fuel.getStackInSlot(0).m_41619_()) {
            // Shrinking the slot stack in place does not fire onContentsChanged, which is why
            // m_6596_ follows below.
            fuel.getStackInSlot(0).m_41774_(1);
            burn += 1f;
        }
        if (burn < 0f) burn = 0f;
        m_6596_();
    }

    /** The fuel slot's stack. */
    public ItemStack fuelStack() {
        return fuel.getStackInSlot(0);
    }

    // --- battery charge ----------------------------------------------------

    public float charge() {
        return charge;
    }

    public void setCharge(float f) {
        // Clamped to 0..capacity. A zero capacity pins the charge at 0.
        float c = Math.max(0f, Math.min(type().capacity, f));
        if (c == charge) return;
        charge = c;
        // Charge moves every tick; mark dirty at most once every 100 ticks.
        long gt = f_58857_ == null ? 0 : f_58857_.m_46467_();
        // lastDirty starts at -1000, so the first change always marks dirty, even with a null
        // level reading as time 0.
        if (gt - lastDirty >= 100) {
            lastDirty = gt;
            m_6596_();
        }
    }

    private long lastDirty = -1000;

    public boolean switchedOn() {
        return switchedOn;
    }

    public void toggle() {
        switchedOn = !switchedOn;
        m_6596_();
    }

    // --- wind ---------------------------------------------------------------

    /** Cached landscape probe, refreshed every 600+ ticks — terrain rarely changes. */
    public PowerWind.Site site() {
        if (f_58857_ == null) return PowerWind.Site.NEUTRAL;
        long gt = f_58857_.m_46467_();
        if (site == null || gt >= siteAt) {
            site = PowerWind.site(f_58857_, f_58858_, type());
            // Per-block jitter from the position bits so turbines don't all re-probe on one tick.
            siteAt = gt + 600 + (f_58858_.m_121878_() & 63);
        }
        return site;
    }

    /** Live wind at this block for the given time. */
    public float windHere(float networkTime) {
        return f_58857_ == null ? 0f : PowerWind.at(f_58857_, networkTime, site());
    }

    /** Bars the client meter draws (0..5); (re)sends the BE when the count
     *  changes or the mode flips. */
    public void syncIfChanged() {
        if (f_58857_ == null || type().kind != PowerType.Kind.BATTERY) return;
        // Example: charge 30 of capacity 100 gives 1.5, which rounds to 2 bars. Math.max guards
        // against a zero capacity.
        int bars = Math.round(charge / Math.max(1, type().capacity) * 5.0F);
        // sentBars starts at -1, so the first call always sends.
        if (bars == sentBars && batteryMode == sentMode) return;
        sentBars = bars;
        sentMode = batteryMode;
        // Flag 2 sends the block to clients, which ships the update packet built from m_5995_.
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    // --- PowerNet registration ----------------------------------------------

    @Override
    public void onLoad() {
        super.onLoad();
        PowerNet.add(this);
    }

    @Override
    public void m_7651_() {
        // Unregisters before super so PowerNet drops the node as the block entity is removed.
        PowerNet.remove(this);
        super.m_7651_();
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Stale fuel handler references held by neighbours become empty.
        fuelCap.invalidate();
    }

    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        // Other kinds fall through to super and expose no fuel slot.
        if (cap == ForgeCapabilities.ITEM_HANDLER && type().kind == PowerType.Kind.GENERATOR) {
            return fuelCap.cast();
        }
        return super.getCapability(cap, side);
    }

    // --- sync + persistence ---------------------------------------------------

    @Override
    protected void m_183515_(CompoundTag tag) { // savedata
        super.m_183515_(tag);
        tag.m_128365_("Fuel", fuel.serializeNBT());
        tag.m_128350_("Burn", burn);
        tag.m_128350_("Charge", charge);
        tag.m_128379_("On", switchedOn);
    }

    @Override
    public void m_142466_(CompoundTag tag) { // savedata + update packet
        super.m_142466_(tag);
        // The update tag has no Fuel, Burn or On. On sync, the client keeps its fuel slot, and
        // burn reads 0 and switchedOn reads true.
        if (tag.m_128441_("Fuel")) {
            fuel.deserializeNBT(tag.m_128469_("Fuel"));
        }
        burn = tag.m_128457_("Burn");
        charge = tag.m_128457_("Charge");
        // A tag without "On" reads as switched on.
        switchedOn = !tag.m_128441_("On") || tag.m_128471_("On");
        // Only the update tag carries the mode.
        if (tag.m_128441_("Mode")) batteryMode = tag.m_128445_("Mode");
    }

    @Override
    public CompoundTag m_5995_() { // BE-sync packets ship only what the meter reads
        // Only charge and mode go out. Fuel, burn and the switch stay server-side.
        CompoundTag tag = new CompoundTag();
        tag.m_128350_("Charge", charge);
        tag.m_128344_("Mode", batteryMode);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    // --- client render-state ------------------------------------------------

    /** Client tick for generators and wind turbines: drives the ambient sound. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, PowerBlockEntity be) {
        PowerAmbience.tick(be);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Machines render past their own block.
        return switch (type().kind) {
            // A 1-block box widened 4 each way in x and z, then extended 11 up, gives 9×12×9
            // blocks.
            case WIND -> new AABB(f_58858_).m_82377_(4, 0, 4).m_82363_(0, 11, 0);
            case GENERATOR, BATTERY -> new AABB(f_58858_).m_82400_(2);
            // Inflating by 1.5 gives y -1.5..2.5. Extending 3 up gives -1.5..5.5, covering a
            // 3-tall post.
            case LIGHT -> new AABB(f_58858_).m_82400_(1.5).m_82363_(0, 3, 0);
        };
    }
}
