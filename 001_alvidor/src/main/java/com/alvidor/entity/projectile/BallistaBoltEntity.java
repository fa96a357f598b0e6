/*
 * Ballista projectile that cannot be picked up and removes itself on the server. It stamps bornAt
 * from world time when built and saves it under "KenshiBornAt", so its age survives reloads.
 * expired() and the ground counter decide when it goes: too long in flight, more than 30 ticks
 * stuck, or straight after hitting an entity.
 */
package com.alvidor.entity.projectile;

import com.alvidor.entity.KenshiEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class BallistaBoltEntity extends Arrow {

    /** Через столько тиков в полёте болт исчезает. */
    private static final long MAX_FLIGHT_TICKS = 200; // ~10 с
    /**
     * Sentinel for a bolt read from a tag without "KenshiBornAt"; expired() treats it as expired
     * at once.
     */
    private static final long LEGACY = Long.MIN_VALUE;

    /**
     * Counts server ticks spent with f_36703_ set; it is not saved, so it restarts at 0 after a
     * reload.
     */
    private int groundLife = 0;
    /** Тик рождения в ВРЕМЕНИ МИРА (getGameTime), переживает перезагрузку. */
    private long bornAt;

    public BallistaBoltEntity(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
        this.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        this.bornAt = level.m_46467_();
    }

    public BallistaBoltEntity(Level level, double x, double y, double z) {
        super(KenshiEntities.BALLISTA_BOLT.get(), level);
        this.m_6034_(x, y, z);
        this.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        this.bornAt = level.m_46467_();
    }

    // --- сохранение рождения в NBT ------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128356_("KenshiBornAt", bornAt);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Overwrites the construction-time stamp, so a reloaded bolt keeps its true age.
        this.bornAt = tag.m_128441_("KenshiBornAt")
                ? tag.m_128454_("KenshiBornAt")
                : LEGACY;
    }

    // --- проверка протухания -------------------------------------------------

    public boolean expired() {
        // Age counts only in flight: with bornAt 1000, time 1201 gives 201 > 200 and expires, but
        // 1200 does not; once f_36703_ is set, the ground counter rules instead.
        return bornAt == LEGACY
                || (!f_36703_ && m_9236_().m_46467_() - bornAt > MAX_FLIGHT_TICKS);
    }

    public boolean diagnosticInGround() { return f_36703_; }

    // --- тик -----------------------------------------------------------------

    @Override
    public void m_8119_() {
        // Checked before super so an expired bolt takes no further flight step.
        if (!m_9236_().m_5776_() && expired()) { m_146870_(); return; }
        super.m_8119_();
        if (f_36703_ && !m_9236_().m_5776_()) {
            // Pre-increment means the bolt is discarded on its 31st tick in the ground.
            if (++groundLife > 30) m_146870_();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult res) {
        super.m_5790_(res);
        if (!m_9236_().m_5776_()) m_146870_();
    }
}
