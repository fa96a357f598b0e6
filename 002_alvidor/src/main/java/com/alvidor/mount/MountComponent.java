package com.alvidor.mount;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.pet.PetEntity;
import com.alvidor.squad.SquadAiConfig;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Horse ownership and riding decisions for a Kenshi mob.
 */
public final class MountComponent {

    private final KenshiMobBase mob;
    @Nullable private UUID horseId;
    private boolean cavalry;
    /**
     * Used only while it is alive and its UUID still matches horseId.
     */
    @Nullable private AbstractHorse cached;
    /** Cavalry kit (see {@link CavalryKit}). */
    @Nullable private CavalryKit.Kind kit;

    public MountComponent(KenshiMobBase mob) { this.mob = mob; }

    public boolean cavalry() { return cavalry; }

    public void setCavalry(boolean c) { this.cavalry = c; }

    /** The cavalry kit, or null if none. */
    @Nullable
    public CavalryKit.Kind kit() { return kit; }

    public void setKit(@Nullable CavalryKit.Kind k) { this.kit = k; }

    @Nullable
    public AbstractHorse horse() {
        // Resolves only on the server; the client always gets null.
        if (horseId == null || !(mob.m_9236_() instanceof ServerLevel sl)) return null;
        if (cached != null && cached.m_6084_() && cached.m_20148_().equals(horseId)) return cached;
        Entity e = sl.m_8791_(horseId);
        // A missing or dead horse clears the cache but keeps horseId, so later calls look it up
        // again.
        cached = e instanceof AbstractHorse h && h.m_6084_() ? h : null;
        return cached;
    }

    /** Attach a horse as my mount. */
    public void adopt(AbstractHorse h) {
        this.horseId = h.m_20148_();
        this.cached = h;
        // tame the horse and make this mob its owner
        h.m_30651_(true);
        h.m_30586_(mob.m_20148_());
        if (!h.m_6254_()) h.m_5853_(null);
        h.m_21530_();
    }

    /**
     * Server only. Pets decide for themselves; owned mobs follow their owner's
     * squad ride toggle; others ride when they are cavalry.
     */
    public boolean wantsToRide() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        AbstractHorse horse = horse();
        // Checked first, so this overrides the pet, owner and cavalry rules alike.
        if (horse != null && horse.m_21523_()) return false;
        if (mob instanceof PetEntity pet) return pet.ridingJoke();
        Optional<UUID> owner = mob.getOwnerUUID();
        if (owner.isPresent()) {
            return SquadAiConfig.get(sl)
                    .get(owner.get(), SquadAiConfig.Toggle.RIDE_HORSES);
        }
        return cavalry;
    }

    /** True when a roof is above the mob. */
    public boolean indoors() {
        return roofed(mob.m_9236_(), mob.m_20183_());
    }

    /**
     * True when a non-air, solid block that is not in the tag below sits
     * 2 to 4 blocks above {@code at}.
     */
    public static boolean roofed(Level level, BlockPos at) {
        // Only the three blocks 2, 3 and 4 above count; a block 1 above or higher than 4 is
        // ignored.
        for (int dy = 2; dy <= 4; dy++) {
            BlockState s = level.m_8055_(at.m_6630_(dy));
            if (!s.m_60795_() && !s.m_204336_(BlockTags.f_13035_)
                    && s.m_280555_()) return true;
        }
        return false;
    }

    /** Runs every 20 ticks on the server. */
    public void tick() {
        if (mob.f_19797_ % 20 != 0 || !(mob.m_9236_() instanceof ServerLevel)) return;
        if (mob.m_20202_() instanceof AbstractHorse h) {
            // Runs once on first mount or a horse change, and replaces the remembered horse.
            if (horseId == null || !horseId.equals(h.m_20148_())) {
                // riding a new horse: adopt it; ownerless mobs become cavalry
                adopt(h);
                // Owned mobs never become cavalry here; they follow their owner's ride toggle
                // instead.
                if (mob.getOwnerUUID().isEmpty()) cavalry = true;
            }
            // Indoors always dismounts. Otherwise a mob that doesn't want to ride stays mounted
            // while m_5448_ is non-null.
            if (indoors() || !wantsToRide() && mob.m_5448_() == null) {
                mob.m_8127_();
            }
        } else if (horseId != null && cached != null && !cached.m_6084_()) {
            // mount died: forget it
            horseId = null;
            cached = null;
        }
    }

    public void save(CompoundTag tag) {
        if (horseId != null) tag.m_128362_("KenshiHorse", horseId);
        // Written only when true, so load must read an absent key as not cavalry.
        if (cavalry) tag.m_128379_("KenshiCavalry", true);
    }

    public void load(CompoundTag tag) {
        // The cached instance is not restored; horse() looks it up by UUID.
        horseId = tag.m_128403_("KenshiHorse") ? tag.m_128342_("KenshiHorse") : null;
        cavalry = tag.m_128471_("KenshiCavalry");
    }
}
