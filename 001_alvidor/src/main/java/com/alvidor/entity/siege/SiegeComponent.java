package com.alvidor.entity.siege;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/**
 * Per-mob siege state assigned by the AI director and read by the AI goals.
 * Only the gunner flag, role, sector and pre-siege weapon are saved.
 */
public final class SiegeComponent {
    /** Id of the catapult to man ({@link Mob#getId()}), or -1. */
    private int moveToId = -1;
    /** Position to stand at and fire from, or null. */
    @Nullable private BlockPos holdPos = null;
    /** Stop on sight and shoot in place (instead of advancing onto the target). */
    private boolean looseHold = false;
    /** Push along the direct assault path. */
    private boolean stormAdvance = false;

    // Scripted orders: guard, hold position, loose hold.
    /** Position to guard, or null. */
    @Nullable private BlockPos guardCenter = null;
    /** Guard radius around {@link #guardCenter}. */
    private int guardRadius = 0;
    /** Engagement range in blocks (scripted value), -1 = base. */
    private int attackRange = -1;
    /** Scripted state: does not pick targets (move only). */
    private boolean noFight = false;
    /** Id of the city currently attacked by the squad, or null. */
    @Nullable private String siegeTarget = null;
    /** All-in flag of the squad. */
    private boolean allIn = false;
    /** Deployed squad role + its sector index. */
    private SiegeRole role = SiegeRole.NONE;
    /**
     * Sector index that goes with role. It stays -1 until assigned, and save writes it only while
     * role is not NONE.
     */
    private int sector = -1;
    /** Field medic flag (not persisted). */
    private boolean medic = false;
    /** Ranged gunner flag. Persisted. */
    private boolean gunner = false;
    /**
     * The weapon this mob was carrying before its siege weapon was given.
     * Empty when the weapon was never changed. Persisted.
     */
    private ItemStack preSiegeWeapon = ItemStack.f_41583_;
    /** NaN = off. */
    private double stuckX = Double.NaN;
    /**
     * Set only together with stuckX and stuckSince by markPos, so X and Z are NaN together until
     * the first mark.
     */
    private double stuckZ = Double.NaN;
    /**
     * Tick of the last mark. It means nothing while stuckX is NaN.
     */
    private long stuckSince = 0L;
    /** Stuck-escalation stage (see {@link SiegeMover}). */
    private int stuckStrikes;
    /** End tick of the grounded state (0 = off). */
    private int groundedUntil = 0;
    /** Engine id blacklisted until {@link #failUntil}, or -1. */
    private int failId = -1;
    /**
     * Tick until which failId stays blacklisted. This class stores it but never compares it to the
     * clock.
     */
    private int failUntil = 0;
    /** Position blacklisted until {@link #failPosUntil}, or null. */
    @Nullable
    private BlockPos failPos = null;
    /**
     * Tick until which failPos stays blacklisted. Like failUntil, it is only stored here.
     */
    private int failPosUntil = 0;
    /** Last recorded hurt stamp. */
    private int hurtSeenTs = 0;
    /** Freeze ticks left. */
    private int freeze = 0;
    /** When this mob last shot at an engine/structure. */
    private long structShotAt = Long.MIN_VALUE / 2;
    /** The mob is done looting. */
    private boolean lootDone = false;
    /** Failed loot attempts of this mob. */
    private int lootMisses = 0;
    /** Container this mob is opening right now, or null. */
    @Nullable private BlockPos lootOpenPos = null;
    /** Loot-focused mob flag. */
    private boolean lootFocus = false;

    /**
     * These keys name data already in saves. Renaming one makes existing mobs load that field at
     * its default.
     */
    private static final String TAG_GUNNER = "KenshiSiegeGunner";
    private static final String TAG_ROLE = "KenshiSiegeRole";
    private static final String TAG_SECTOR = "KenshiSiegeSector";

    // Claim time stamp: a directive counts only while its claim is recent.
    private static final long CLAIM_NEVER = Long.MIN_VALUE;

    /** Id of the catapult to man ({@link Mob#getId()}), or -1. */
    public int moveToId() { return moveToId; }
    /**
     * A negative id clears the order but keeps the old claim stamp. directed() still turns false
     * because no directive is left.
     */
    public void moveToId(int v) {
        moveToId = v;
        if (v >= 0) {
            renewClaim();
        } // -1 clears: not a claim
    }

    /** Position to stand at and fire from, or null. */
    @Nullable public BlockPos holdPos() { return holdPos; }
    public void holdPos(@Nullable BlockPos v) {
        holdPos = v;
        if (v != null) {
            renewClaim();
        } // null clears: not a claim
    }

    /** Timestamp of the live claim ({@link #CLAIM_NEVER} = never stamped). */
    private transient long claimAt = CLAIM_NEVER;
    /** 30 s. */
    public static final long CLAIM_TTL_TICKS = 600L;
    /**
     * Not persisted. Until bindOwner runs, the setters change fields but never stamp a claim.
     */
    @Nullable
    private Mob owner;

    /**
     * Stamps only when an owner is bound and its level's m_5776_() is false. The stamp is that
     * level's m_46467_() value.
     */
    private void renewClaim() {
        if (owner != null && !owner.m_9236_().m_5776_()) {
            renewClaim(owner.m_9236_().m_46467_());
        }
    }

    /** Refresh the claim to {@code serverTick} directly. */
    public void renewClaim(long serverTick) {
        claimAt = serverTick;
    }

    /**
     * The CLAIM_NEVER guard is required. For serverTick 1000, 1000 - Long.MIN_VALUE overflows to a
     * negative number, which is below 600 and would read as fresh. Example: a claim at tick 1000
     * is fresh through tick 1599 and stale from 1600.
     */
    public boolean claimFresh(long serverTick) {
        return claimAt != CLAIM_NEVER && (serverTick - claimAt) < CLAIM_TTL_TICKS;
    }

    /**
     * Directed = holds a live directive right now (gunner, catapult-manning
     * or hold position) whose claim is younger than {@link #CLAIM_TTL_TICKS}.
     */
    public boolean directed(long serverTick) {
        // guardCenter also stamps a claim, but it is not one of the directives counted here.
        return (gunner || moveToId >= 0 || holdPos != null)
                && claimFresh(serverTick);
    }

    /** Bind the entity whose level clock {@link #renewClaim()} reads; without
     *  an owner the setters do not stamp a claim. */
    public void bindOwner(Mob m) {
        owner = m;
    }

    /** Loose hold: stop on sight and shoot in place. */
    public boolean looseHold() { return looseHold; }
    public void looseHold(boolean v) { looseHold = v; }

    public boolean stormAdvance() { return stormAdvance; }
    public void stormAdvance(boolean v) { stormAdvance = v; }

    /** Position to guard, or null. */
    @Nullable public BlockPos guardCenter() { return guardCenter; }
    public void guardCenter(@Nullable BlockPos v) {
        guardCenter = v;
        if (v != null) {
            renewClaim();
        } // null clears: not a claim
    }
    public int guardRadius() { return guardRadius; }
    public void guardRadius(int v) { guardRadius = v; }

    /** Engagement range in blocks (scripted value), -1 = base. */
    public int attackRange() { return attackRange; }
    public void attackRange(int v) { attackRange = v; }

    /** Scripted state: does not pick targets, move only. */
    public boolean noFight() { return noFight; }
    public void noFight(boolean v) { noFight = v; }

    /** Key of the city the squad is currently attacking, or null. */
    @Nullable public String siegeTarget() { return siegeTarget; }
    public void siegeTarget(@Nullable String cityKey) { siegeTarget = cityKey; }

    public boolean allIn() { return allIn; }
    public void allIn(boolean v) { allIn = v; }

    /** Deployed tactical role (see {@link SiegeRole}), {@link SiegeRole#NONE} unassigned. */
    public SiegeRole role() { return role; }
    public void role(SiegeRole v) { role = v; }

    public int sector() { return sector; }
    public void sector(int v) { sector = v; }

    public boolean medic() { return medic; }
    public void medic(boolean v) { medic = v; }

    public boolean gunner() { return gunner; }
    /**
     * Setting false leaves the stamp as it is. The flag alone then decides whether gunner still
     * counts.
     */
    public void gunner(boolean v) {
        gunner = v;
        if (v) {
            renewClaim();
        } // only assignment renews the claim
    }

    /** The pre-siege main hand. {@link ItemStack#f_41583_} = nothing to restore. */
    public ItemStack preSiegeWeapon() { return preSiegeWeapon; }
    public void preSiegeWeapon(ItemStack v) { preSiegeWeapon = v; }

    /** Last marked position (NaN = none) and the tick it was marked ({@link SiegeMover}). */
    public double stuckX() { return stuckX; }
    public double stuckZ() { return stuckZ; }
    public long stuckSince() { return stuckSince; }
    /**
     * Overwrites any earlier mark. Pass NaN coordinates to turn the mark off.
     */
    public void markPos(double x, double z, long tick) {
        stuckX = x; stuckZ = z; stuckSince = tick;
    }
    /** Number of stuck-escalation stages passed (see {@link SiegeMover}). */
    public int stuckStrikes() { return stuckStrikes; }
    public void stuckStrikes(int v) { stuckStrikes = v; }

    public int groundedUntil() { return groundedUntil; }
    public void groundedUntil(int v) { groundedUntil = v; }

    /** Blacklisted engine: id + end, see {@link #failId}. */
    public int failId() { return failId; }
    public int failUntil() { return failUntil; }
    public void failId(int v) { failId = v; }
    public void failUntil(int v) { failUntil = v; }

    /** Blacklisted position + its end (see {@link #failPos}). */
    @Nullable public BlockPos failPos() { return failPos; }
    public int failPosUntil() { return failPosUntil; }
    public void failPos(@Nullable BlockPos v) { failPos = v; }
    public void failPosUntil(int v) { failPosUntil = v; }

    public int hurtSeenTs() { return hurtSeenTs; }
    public void hurtSeenTs(int v) { hurtSeenTs = v; }

    public int freeze() { return freeze; }
    public void freeze(int v) { freeze = v; }

    /** When this mob last shot at a structure/engine. */
    public long structShotAt() { return structShotAt; }
    public void structShotAt(long v) { structShotAt = v; }

    public boolean lootDone() { return lootDone; }
    public void lootDone(boolean v) { lootDone = v; }
    /** Failed loot attempts, see {@link #lootMisses}. */
    public int lootMisses() { return lootMisses; }
    public void lootMisses(int v) { lootMisses = v; }
    /**
     * Returns the count after the increment, e.g. 2 on the second miss.
     */
    public int addLootMiss() { return ++lootMisses; }
    /** Container being opened right now, or null. */
    @Nullable public BlockPos lootOpenPos() { return lootOpenPos; }
    public void lootOpenPos(@Nullable BlockPos v) { lootOpenPos = v; }

    public boolean lootFocus() { return lootFocus; }
    public void lootFocus(boolean v) { lootFocus = v; }

    /**
     * Writes only non-default values. An absent gunner key reads back as false, and an empty
     * weapon writes nothing.
     */
    public void save(CompoundTag t) {
        if (gunner) {
            t.m_128379_(TAG_GUNNER, true);
        }
        if (role != SiegeRole.NONE) {
            t.m_128359_(TAG_ROLE, role.name());
            t.m_128405_(TAG_SECTOR, sector);
        }
        if (!preSiegeWeapon.m_41619_()) {
            // This key is a literal rather than a constant. load uses the same literal, so the two
            // must change together.
            t.m_128365_("KenshiPreSiegeWeapon", preSiegeWeapon.m_41739_(new CompoundTag()));
        }
    }

    /**
     * Only gunner is always overwritten. Role, sector and weapon keep their current values when
     * their keys are absent. claimAt is transient, so a loaded gunner is not directed until a
     * claim is renewed.
     */
    public void load(CompoundTag t) {
        gunner = t.m_128471_(TAG_GUNNER);
        if (t.m_128441_(TAG_ROLE)) {
            // Sector is read only alongside role, matching save.
            role = SiegeRole.fromString(t.m_128461_(TAG_ROLE));
            sector = t.m_128451_(TAG_SECTOR);
        }
        if (t.m_128441_("KenshiPreSiegeWeapon")) {
            preSiegeWeapon = ItemStack.m_41712_(t.m_128469_("KenshiPreSiegeWeapon"));
        }
    }
}
