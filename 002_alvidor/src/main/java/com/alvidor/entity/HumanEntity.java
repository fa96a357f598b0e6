/*
 * Human mob whose sex and Scorch flag are rolled on the server at construction and carried, with
 * packed hair, in synced entity data. Each flag setter rerolls hair to match the current flags
 * until hair is pinned by setHair or by loading NBT, after which the flags change without touching
 * it. The two flags choose the skin variant, the gender and a shorter model height for Scorch, and
 * all three values are written to NBT.
 */
package com.alvidor.entity;

import com.alvidor.appearance.Hair;
import com.alvidor.appearance.Haired;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/**
 * A generated human: plain or Scorch ({@link #isScorch()}), each
 * {@link #isFemale() male or female}.
 */
public class HumanEntity extends KenshiMobBase implements Haired {

    private static final EntityDataAccessor<Boolean> DATA_FEMALE =
            SynchedEntityData.m_135353_(HumanEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_SCORCH =
            SynchedEntityData.m_135353_(HumanEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Hair travels as the single int from Hair.pack and is rebuilt with Hair.unpack on read.
     */
    private static final EntityDataAccessor<Integer> DATA_HAIR =
            SynchedEntityData.m_135353_(HumanEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Only ever set to true, by setHair and by loading NBT; once set, rollHair leaves the hair
     * alone.
     */
    private boolean hairFixed;

    public HumanEntity(EntityType<? extends HumanEntity> type, Level level) {
        super(type, level, KenshiRace.HUMAN.defaultLimbs());
        // Order matters: setFemale rolls hair, then setScorch rolls again, so the kept hair fits
        // both flags.
        if (!level.f_46443_) {
            // Server side: roll sex and Scorch at random.
            setFemale(this.f_19796_.m_188499_());
            setScorch(this.f_19796_.m_188499_());
        }
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_FEMALE, false);
        this.f_19804_.m_135372_(DATA_SCORCH, false);
        this.f_19804_.m_135372_(DATA_HAIR, 0);
    }

    public boolean isFemale() {
        return this.f_19804_.m_135370_(DATA_FEMALE);
    }

    public void setFemale(boolean female) {
        this.f_19804_.m_135381_(DATA_FEMALE, female);
        this.rollHair();
    }

    public boolean isScorch() { return this.f_19804_.m_135370_(DATA_SCORCH); }

    public void setScorch(boolean scorch) {
        this.f_19804_.m_135381_(DATA_SCORCH, scorch);
        this.rollHair();
    }

    @Override
    public Hair hair() {
        return Hair.unpack(this.f_19804_.m_135370_(DATA_HAIR));
    }

    @Override
    public void setHair(Hair hair) {
        this.hairFixed = true;
        this.f_19804_.m_135381_(DATA_HAIR, hair.pack());
    }

    /** Hair follows sex and race; pinned once set ({@link #setHair}) or
     * restored from NBT, so the reroll in {@link #setFemale} can't
     * overwrite it. */
    private void rollHair() {
        // Clients skip the roll and take hair from synced data, so both sides show the same hair.
        if (!this.hairFixed && !this.m_9236_().f_46443_)
            this.f_19804_.m_135381_(DATA_HAIR,
                    Hair.roll(this.f_19796_, this.isFemale(), this.isScorch()).pack());
    }

    @Override
    public int skinVariant() {
        // 0 male human, 1 female, 2 male scorch, 3 female scorch
        return (isScorch() ? 2 : 0) + (isFemale() ? 1 : 0);
    }

    @Override
    public Gender gender() { return isFemale() ? Gender.FEMALE : Gender.MALE; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("KenshiFemale", this.isFemale());
        tag.m_128379_("KenshiScorch", this.isScorch());
        // Hair writes its own keys into the same tag; Hair.load reads them back.
        this.hair().save(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing key leaves the constructor's roll in place; a present one goes through the
        // setter, which rerolls hair because hairFixed is still false unless setHair ran first,
        // and the saved hair read next replaces that roll.
        if (tag.m_128441_("KenshiFemale")) this.setFemale(tag.m_128471_("KenshiFemale"));
        if (tag.m_128441_("KenshiScorch")) this.setScorch(tag.m_128471_("KenshiScorch"));
        var hair = Hair.load(tag);
        if (hair != null) this.setHair(hair);
        else this.hairFixed = true; // no saved hair: keep the current one from now on
    }

    @Override
    public RaceProfile raceProfile() {
        return KenshiRace.HUMAN.profile();
    }

    @Override
    protected float maxModelHeight() {
        return this.isScorch() ? 1.7f : 1.8f;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return attributesFor(KenshiRace.HUMAN.profile());
    }
}
