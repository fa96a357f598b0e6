package com.alvidor.combat.amputation;

import com.alvidor.combat.limb.LimbDamageHandler;
import com.alvidor.combat.limb.LimbType;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.RegistryObject;

/**
 * A detached limb lying or flying in the world. Right-click picks the part
 * back up as an item; otherwise it despawns after 5 minutes.
 */
public class SeveredLimbEntity extends Entity {

    /**
     * Holds the LimbType ordinal; getLimbType turns any out-of-range value, such as one read from
     * a tag, into RIGHT_ARM.
     */
    private static final EntityDataAccessor<Integer> DATA_LIMB =
            SynchedEntityData.m_135353_(SeveredLimbEntity.class, EntityDataSerializers.f_135028_);

    /** Which mob family this part came from. */
    private static final EntityDataAccessor<Integer> DATA_MOB_VARIANT =
            SynchedEntityData.m_135353_(SeveredLimbEntity.class, EntityDataSerializers.f_135028_);

    /** True while the part is in the air after being thrown. */
    private static final EntityDataAccessor<Boolean> DATA_FLYING =
            SynchedEntityData.m_135353_(SeveredLimbEntity.class, EntityDataSerializers.f_135035_);

    /**
     * These ids are saved under "mobVariant" and passed to LimbDamageHandler.limbItemFor, so
     * renumbering changes what saved parts give back.
     */
    public static final int VARIANT_SK_1 = 0;
    public static final int VARIANT_SK_2 = 1;
    public static final int VARIANT_SK_3 = 2;
    public static final int VARIANT_SMK = 3;   // Skeleton Mk2
    public static final int VARIANT_HIVE = 4;  // Hiver
    public static final int VARIANT_HUMAN = 5;
    public static final int VARIANT_SHEK = 6;  // Shek
    public static final int VARIANT_CANNIBAL = 7;
    public static final int VARIANT_FISHMAN = 8;
    public static final int VARIANT_SOLDIER = 9;
    public static final int VARIANT_SCREAMER = 10;

    /**
     * 6000 ticks at 20 ticks per second is 5 minutes. The count runs only on the server and is
     * saved, so a reload does not restart it.
     */
    private static final int LIFETIME_TICKS = 6000; // 5 min
    /** A resting part runs the base entity tick only once every this many
     *  ticks, staggered by entity id. */
    private static final int REST_BASE_TICK = 10;
    private int lifetime;

    /** Server-side: who threw us (never hit by its own throw) and the throw damage. */
    private transient LivingEntity throwOwnerRef = null;
    /**
     * Neither the owner nor the damage is written to the tag, and DATA_FLYING is not saved either,
     * so a reloaded part always comes back resting.
     */
    private float throwDamage = 7f;
    /** Server-side: true once the current throw has damaged a target. */
    private boolean struck = false;

    public SeveredLimbEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        // These defaults stay in place until a setter runs, and also when a tag lacks "limb" or
        // "mobVariant".
        this.f_19804_.m_135372_(DATA_LIMB, LimbType.RIGHT_ARM.ordinal());
        this.f_19804_.m_135372_(DATA_MOB_VARIANT, VARIANT_SK_1);
        this.f_19804_.m_135372_(DATA_FLYING, false);
    }

    public LimbType getLimbType() {
        int ord = this.f_19804_.m_135370_(DATA_LIMB);
        LimbType[] vals = LimbType.values();
        return ord >= 0 && ord < vals.length ? vals[ord] : LimbType.RIGHT_ARM;
    }

    public void setLimbType(LimbType limb) {
        this.f_19804_.m_135381_(DATA_LIMB, limb.ordinal());
    }

    public int getMobVariant() {
        return this.f_19804_.m_135370_(DATA_MOB_VARIANT);
    }

    /**
     * Any int is accepted; nothing here checks it against the VARIANT_ constants.
     */
    public void setMobVariant(int v) {
        this.f_19804_.m_135381_(DATA_MOB_VARIANT, v);
    }

    public boolean isFlying() {
        return this.f_19804_.m_135370_(DATA_FLYING);
    }

    /** Launch the part. {@code owner} is never hit by its own throw;
     *  {@code damage} applies on first living contact. */
    public void throwWith(LivingEntity owner,
                          double vx, double vy, double vz, float damage) {
        // A null owner excludes nobody, so the thrower itself can then be hit.
        this.throwOwnerRef = owner;
        this.throwDamage = damage;
        this.struck = false;
        this.m_20334_(vx, vy, vz);
        this.f_19804_.m_135381_(DATA_FLYING, true);
        this.f_19864_ = true;
    }

    /**
     * Matching is by simple class name, so a renamed class or a subclass falls through to the
     * generic 0..2 range, e.g. id 7 gives 1.
     */
    public static int variantFor(LivingEntity e) {
        String cls = e.getClass().getSimpleName();
        if (cls.equals("SkeletonMk2Entity")) return VARIANT_SMK;
        if (cls.equals("HiveEntity")) return VARIANT_HIVE;
        // Deterministic 0..2 fallback for the generic skeleton model set.
        return Math.abs(e.m_19879_()) % 3;
    }

    @Override
    public void m_8119_() {
        // A resting part on the server (not flying, not burning) runs the base
        // tick only every REST_BASE_TICK ticks, staggered by entity id.
        boolean resting = !this.m_9236_().m_5776_()
                && !this.f_19804_.m_135370_(DATA_FLYING)
                && !this.m_6060_();
        // The stagger spreads resting parts across ticks: id 13 runs when lifetime is 7, 17, 27
        // and so on. Flying or burning parts, and every client copy, run the base tick every tick.
        if (!resting || (this.lifetime + this.m_19879_()) % REST_BASE_TICK == 0) {
            super.m_8119_();
        }
        // Flight is simulated only on the server; clients follow the synced state.
        if (!this.m_9236_().m_5776_() && this.f_19804_.m_135370_(DATA_FLYING)) {
            // Ballistic flight: move, hit the first living entity touched, then land.
            Vec3 delta = this.m_20184_();
            this.m_6478_(MoverType.SELF, delta);
            ServerLevel sl = (ServerLevel) this.m_9236_();
            boolean hit = false;
            // The break stops after the first entity found, so a throw damages at most one target.
            for (LivingEntity t : this.m_9236_().m_6443_(
                    LivingEntity.class,
                    this.m_20191_().m_82400_(0.2),
                    e -> !this.struck && e != this.throwOwnerRef)) {
                t.m_6469_(sl.m_269111_().m_269390_(this, this.throwOwnerRef), this.throwDamage);
                hit = true;
                this.struck = true;
                break;
            }
            // Touching the ground ends the flight. Otherwise drag and gravity apply, e.g. vy 0.30
            // becomes 0.26 on the next tick; after a hit the part loses its horizontal speed.
            if (!this.m_20096_()) {
                // Keep the arc going: drag and gravity.
                double drag = this.struck ? 0.0 : 0.99;
                this.m_20334_(delta.f_82479_ * drag, delta.f_82480_ - 0.04,
                        delta.f_82481_ * drag);
            } else {
                // Clearing DATA_FLYING also switches the part back to the throttled resting tick.
                this.m_20256_(Vec3.f_82478_);
                this.f_19804_.m_135381_(DATA_FLYING, false); // now resting
            }
        }
        // Pickup is the only other path that discards the part before this limit.
        if (!this.m_9236_().m_5776_() && ++this.lifetime >= LIFETIME_TICKS) {
            this.m_146870_();
        }
    }

    /** Pickable, so players can right-click it. */
    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    /** Right-click picks the part back up as an item. */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // The client only reports success; the server performs the pickup.
        if (this.m_9236_().m_5776_()) return InteractionResult.SUCCESS;
        RegistryObject<? extends Item> itemReg =
                LimbDamageHandler.limbItemFor(getMobVariant(), getLimbType());
        // If no item is mapped, the part is still discarded, with no drop and no sound.
        if (itemReg != null) {
            ItemStack stack = new ItemStack(itemReg.get());
            // When the inventory cannot take the item, it is dropped at the player instead.
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
            this.m_9236_().m_5594_(null, this.m_20183_(),
                    SoundEvents.f_12019_,
                    SoundSource.PLAYERS, 0.6f, 1.2f);
        }
        this.m_146870_();
        return InteractionResult.CONSUME;
    }

    /* ------------------------------ NBT / sync --------------------------- */

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Only limb, variant and lifetime persist; flight state and throw data are lost on save.
        tag.m_128405_("limb", this.f_19804_.m_135370_(DATA_LIMB));
        tag.m_128405_("mobVariant", this.f_19804_.m_135370_(DATA_MOB_VARIANT));
        tag.m_128405_("lifetime", this.lifetime);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // The limb value is not range-checked here; getLimbType handles bad ordinals.
        if (tag.m_128441_("limb")) this.f_19804_.m_135381_(DATA_LIMB, tag.m_128451_("limb"));
        if (tag.m_128441_("mobVariant")) this.f_19804_.m_135381_(DATA_MOB_VARIANT, tag.m_128451_("mobVariant"));
        if (tag.m_128441_("lifetime")) this.lifetime = tag.m_128451_("lifetime");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // A modded entity type needs Forge's spawn packet for clients to create it.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
