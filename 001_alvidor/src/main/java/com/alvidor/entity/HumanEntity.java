/*
 * Defines a human mob with two synced flags, female and scorched, that the server rolls at random
 * on creation, saves to and restores from NBT, and combines into a skin variant, gender and
 * maximum model height. Limbs, attributes and race profile come from the human race entry, and a
 * target is passed on only to idle humans of the same faction.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** A human: male or female, clean or scorched skin. */
public class HumanEntity extends KenshiMobBase {

    private static final EntityDataAccessor<Boolean> DATA_FEMALE =
            SynchedEntityData.m_135353_(HumanEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_SCORCH =
            SynchedEntityData.m_135353_(HumanEntity.class, EntityDataSerializers.f_135035_);

    public HumanEntity(EntityType<? extends HumanEntity> type, Level level) {
        super(type, level, KenshiRace.HUMAN.defaultLimbs());
        // Only the server side rolls the flags; a client copy receives them through the synced
        // data instead.
        if (!level.f_46443_) {
            setFemale(this.f_19796_.m_188499_());
            setScorch(this.f_19796_.m_188499_());
        }
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Both flags start false here, and the constructor's setters then overwrite these
        // registered defaults on the server.
        this.f_19804_.m_135372_(DATA_FEMALE, false);
        this.f_19804_.m_135372_(DATA_SCORCH, false);
    }

    public boolean isFemale() { return this.f_19804_.m_135370_(DATA_FEMALE); }
    public void setFemale(boolean f) { this.f_19804_.m_135381_(DATA_FEMALE, f); }
    public boolean isScorch() { return this.f_19804_.m_135370_(DATA_SCORCH); }
    public void setScorch(boolean v) { this.f_19804_.m_135381_(DATA_SCORCH, v); }

    @Override
    public int skinVariant() {
        // 0 = clean male, 1 = clean female, 2 = scorched male, 3 = scorched female
        return (isScorch() ? 2 : 0) + (isFemale() ? 1 : 0);
    }

    @Override
    public Gender gender() { return isFemale() ? Gender.FEMALE : Gender.MALE; }

    @Override
    protected float maxModelHeight() { return isScorch() ? 1.7f : 1.8f; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("KenshiFemale", isFemale());
        tag.m_128379_("KenshiScorch", isScorch());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing key keeps the randomly rolled value from construction rather than resetting it
        // to false.
        if (tag.m_128441_("KenshiFemale")) setFemale(tag.m_128471_("KenshiFemale"));
        if (tag.m_128441_("KenshiScorch")) setScorch(tag.m_128471_("KenshiScorch"));
    }

    @Override
    public RaceProfile raceProfile() { return KenshiRace.HUMAN.profile(); }

    public static AttributeSupplier.Builder createAttributes() {
        return attributesFor(KenshiRace.HUMAN.profile());
    }

    @Override
    protected void shareTargetToNearbyAllies(AABB box, LivingEntity shareTarget) {
        // Only other humans in the box with no current target and an equal faction id are given
        // the target, so the caller and busy allies are skipped.
        this.m_9236_().m_6443_(HumanEntity.class, box,
                e -> e != this && e.m_5448_() == null && e.getFactionId() == this.getFactionId())
                .forEach(e -> e.m_6710_(shareTarget));
    }
}
