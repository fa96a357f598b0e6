/*
 * Skeleton mob whose head variant is stored in a synced byte and rolled once on the server, a few
 * ticks after spawn, from its faction, leader tier and main-hand weapon. Save data keeps the roll,
 * and loading restores it without rolling again. The head decides whether the mob has a head part
 * and whether it may speak.
 */
package com.alvidor.entity;

import com.alvidor.factions.FactionId;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;

public class SkeletonMk2Entity extends KenshiMobBase implements SkeletonHead.Carrier {

    /**
     * Holds the SkeletonHead ordinal as a byte, and SkeletonHead.of maps it back to a head.
     */
    private static final EntityDataAccessor<Byte> HEAD =
            SynchedEntityData.m_135353_(SkeletonMk2Entity.class, EntityDataSerializers.f_135027_);

    private boolean headPicked;

    public SkeletonMk2Entity(EntityType<? extends SkeletonMk2Entity> type, Level level) {
        super(type, level, KenshiRace.SKELETON_MK2.defaultLimbs());
    }

    @Override public RaceProfile raceProfile() { return KenshiRace.SKELETON_MK2.profile(); }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(HEAD, (byte) 0);
    }

    @Override public SkeletonHead skeletonHead() { return SkeletonHead.of(this.f_19804_.m_135370_(HEAD)); }
    public void setSkeletonHead(SkeletonHead h) { this.f_19804_.m_135381_(HEAD, (byte) h.ordinal()); this.headPicked = true; }
    @Override public boolean hasHeadPart() { return skeletonHead() != SkeletonHead.NONE; }
    @Override protected boolean canSpeak() { return skeletonHead() != SkeletonHead.NONE && super.canSpeak(); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Waiting until past tick 2 lets the roll see the faction, leader tier and held item as
        // they stand after spawn setup, not at construction.
        if (!this.headPicked && !m_9236_().m_5776_() && this.f_19797_ > 2) pickHead();
    }

    private void pickHead() {
        RandomSource r = m_217043_();
        boolean ranged = m_21205_().m_41720_() instanceof ProjectileWeaponItem;
        SkeletonHead h;
        if (getFactionId() == FactionId.SKELETON_LEGION) {
            if (clientLeaderTier() > 0) h = SkeletonHead.OWN;
            else if (ranged) h = SkeletonHead.LOG;
            else { int k = r.m_188503_(20); h = k < 11 ? SkeletonHead.NONE : (k < 16 ? SkeletonHead.LOG : SkeletonHead.SCREAMER); }
        } else {
            // Outside the legion, one roll in ten gives a log and the rest get OWN.
            h = (r.m_188503_(10) == 0) ? SkeletonHead.LOG : SkeletonHead.OWN;
        }
        setSkeletonHead(h);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // A head that was never picked is not saved, so a mob saved before its roll rolls again
        // after loading.
        if (this.headPicked) tag.m_128344_("KenshiSkeletonHead", this.f_19804_.m_135370_(HEAD));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("KenshiSkeletonHead")) setSkeletonHead(SkeletonHead.of(tag.m_128445_("KenshiSkeletonHead")));
    }

    public static AttributeSupplier.Builder createAttributes() { return attributesFor(KenshiRace.SKELETON_MK2.profile()); }
}
