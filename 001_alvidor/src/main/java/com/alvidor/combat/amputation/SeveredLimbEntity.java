/*
 * Models a limb lying in the world after being cut off. It keeps which limb it is, which mob look
 * it came from and whether it is in flight in synced data, so clients can draw it. A thrower calls
 * throwWith to launch it. Each server tick then moves it, damages the first living entity it
 * touches other than the thrower, and stops it on that hit or on landing. A player who interacts
 * with it gets the matching item from LimbDamageHandler.limbItemFor and the entity is removed; it
 * also removes itself once its lifetime runs out.
 */
package com.alvidor.combat.amputation;

import com.alvidor.combat.limb.LimbDamageHandler;
import com.alvidor.combat.limb.LimbType;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public class SeveredLimbEntity extends Entity {

    /**
     * Limb is stored as a LimbType ordinal and mapped back by getLimbType.
     */
    private static final EntityDataAccessor<Integer> DATA_LIMB =
            SynchedEntityData.m_135353_(SeveredLimbEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_MOB_VARIANT =
            SynchedEntityData.m_135353_(SeveredLimbEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_FLYING =
            SynchedEntityData.m_135353_(SeveredLimbEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Variants 0 to 2 are the ones variantFor picks by entity id; the others come from a
     * class-name match or from setMobVariant.
     */
    public static final int VARIANT_SK_1 = 0;
    public static final int VARIANT_SK_2 = 1;
    public static final int VARIANT_SK_3 = 2;
    public static final int VARIANT_SMK = 3;
    public static final int VARIANT_HIVE = 4;
    public static final int VARIANT_HUMAN = 5;
    public static final int VARIANT_SHEK = 6;

    /**
     * Twenty ticks a second for 300 seconds, so 6000 ticks before the entity removes itself.
     */
    private static final int LIFETIME_TICKS = 20 * 300;

    private int lifetime;

    /**
     * Thrower, left out of hit checks and credited with the damage; it is not written to the save
     * tag, so it is null after a reload.
     */
    private transient LivingEntity throwOwnerRef = null;
    private float throwDamage = 7.0f;

    public SeveredLimbEntity(EntityType<?> type, Level level) {
        super((EntityType<? extends SeveredLimbEntity>) type, level);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_LIMB, LimbType.RIGHT_ARM.ordinal());
        this.f_19804_.m_135372_(DATA_MOB_VARIANT, VARIANT_SK_1);
        this.f_19804_.m_135372_(DATA_FLYING, false);
    }

    public LimbType getLimbType() {
        int idx = this.f_19804_.m_135370_(DATA_LIMB);
        LimbType[] vals = LimbType.values();
        // An out-of-range ordinal, for example from an edited save tag, falls back to RIGHT_ARM.
        return idx >= 0 && idx < vals.length ? vals[idx] : LimbType.RIGHT_ARM;
    }

    public void setLimbType(LimbType limb) {
        this.f_19804_.m_135381_(DATA_LIMB, limb.ordinal());
    }

    public int getMobVariant() {
        return this.f_19804_.m_135370_(DATA_MOB_VARIANT);
    }

    public void setMobVariant(int variant) {
        this.f_19804_.m_135381_(DATA_MOB_VARIANT, variant);
    }

    public boolean isFlying() {
        return this.f_19804_.m_135370_(DATA_FLYING);
    }

    /**
     * Stores thrower and damage, sets the velocity and turns flying on; the last flag makes the
     * server send the new motion to clients at once.
     */
    public void throwWith(LivingEntity owner, double vx, double vy, double vz, float damage) {
        this.throwOwnerRef = owner;
        this.throwDamage = damage;
        this.m_20334_(vx, vy, vz);
        this.f_19804_.m_135381_(DATA_FLYING, true);
        this.f_19864_ = true;
    }

    public static int variantFor(LivingEntity entity) {
        String cls = entity.getClass().getSimpleName();
        if (cls.equals("SkeletonMk2Entity")) return VARIANT_SMK;
        if (cls.equals("HiveEntity"))        return VARIANT_HIVE;
        // Other mobs get a fixed 0 to 2 variant from their entity id: id 7 gives 7 % 3 = 1, which
        // is VARIANT_SK_2.
        return Math.abs(entity.m_19879_()) % 3;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Flight runs on the server only; clients follow the synced position.
        if (!this.m_9236_().m_5776_() && this.f_19804_.m_135370_(DATA_FLYING)) {
            net.minecraft.world.phys.Vec3 vel = this.m_20184_();
            this.m_6478_(MoverType.SELF, vel);

            ServerLevel serverLevel = (ServerLevel) this.m_9236_();

            boolean hitMob = false;
            // Living entities touching the bounding box grown by 0.2, minus the thrower; with no
            // thrower, none are left out.
            List<LivingEntity> hits = this.m_9236_().m_6443_(LivingEntity.class,
                    this.m_20191_().m_82400_(0.2),
                    e -> e != this.throwOwnerRef);
            // Only the first entity found takes damage; the break ends the loop.
            for (LivingEntity hit : hits) {
                hit.m_6469_(serverLevel.m_269111_().m_269390_(this, this.throwOwnerRef), this.throwDamage);
                hitMob = true;
                break;
            }

            // A hit or a landing stops the limb dead and clears flying, so one throw deals damage
            // at most once.
            if (hitMob || this.m_20096_()) {
                this.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                this.f_19804_.m_135381_(DATA_FLYING, false);
            } else {
                // Otherwise drag and gravity for the next tick: horizontal speed keeps 99% and
                // vertical speed drops by 0.04, so vy 0.5 becomes 0.46.
                this.m_20334_(vel.f_82479_ * 0.99, vel.f_82480_ - 0.04, vel.f_82481_ * 0.99);
            }
        }

        // Ticks are counted whether or not the limb is flying, and the count is saved, so a reload
        // does not reset it.
        if (!this.m_9236_().m_5776_() && ++this.lifetime >= LIFETIME_TICKS) {
            this.m_146870_();
        }
    }

    @Override public boolean m_6087_() { return true; }
    @Override public boolean m_6063_() { return false; }
    @Override public boolean m_5829_() { return false; }

    @Override
    public net.minecraft.world.InteractionResult m_6096_(
            net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        // The client only reports success; the item is handed out on the server.
        if (this.m_9236_().m_5776_()) return net.minecraft.world.InteractionResult.SUCCESS;

        net.minecraftforge.registries.RegistryObject<? extends net.minecraft.world.item.Item> itemReg =
                LimbDamageHandler.limbItemFor(getMobVariant(), getLimbType());
        if (itemReg != null) {
            net.minecraft.world.item.ItemStack stack =
                    new net.minecraft.world.item.ItemStack(itemReg.get());
            // With a full inventory the stack is dropped into the world from the player instead.
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
            this.m_9236_().m_5594_(null, this.m_20183_(),
                    net.minecraft.sounds.SoundEvents.f_12019_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.2f);
        }
        // The entity is removed even when no item is mapped for this variant and limb.
        this.m_146870_();
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        // Flying is not saved, so a reloaded limb stays at rest.
        tag.m_128405_("limb",        this.f_19804_.m_135370_(DATA_LIMB));
        tag.m_128405_("mobVariant",  this.f_19804_.m_135370_(DATA_MOB_VARIANT));
        tag.m_128405_("lifetime",    this.lifetime);
    }

    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        // Each key is optional; a missing one keeps the default set when the synced data was
        // defined.
        if (tag.m_128441_("limb"))       this.f_19804_.m_135381_(DATA_LIMB, tag.m_128451_("limb"));
        if (tag.m_128441_("mobVariant")) this.f_19804_.m_135381_(DATA_MOB_VARIANT, tag.m_128451_("mobVariant"));
        if (tag.m_128441_("lifetime"))   this.lifetime = tag.m_128451_("lifetime");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawn packet lets the client create this modded entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
