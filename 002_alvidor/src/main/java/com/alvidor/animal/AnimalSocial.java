package com.alvidor.animal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;

/**
 * The wildlife pack data of an animal: whether it is wild, its pack id, pack-leader status, its den, its temperament
 * and activity overrides, a scent to follow and the targets it ignores.
 */
public final class AnimalSocial {

    private static final int LEADER_RECHECK = 40;
    private final Mob mob;
    private long groupId;               // 0 = not in a pack
    private boolean leader;             // true when this mob leads its pack
    private boolean wild;
    @Nullable private BlockPos home;    // the animal's den
    @Nullable private AnimalSpecies.Temper temper;
    @Nullable private AnimalSpecies.Activity activity;
    @Nullable private Mob leaderRef;    // cached pack leader, refreshed every LEADER_RECHECK ticks
    private int leaderCheckAt;
    @Nullable private BlockPos scent;     // a place to be drawn to
    private long scentUntil;              // game-time after which the scent has faded
    /** Ids this animal ignores, keyed to the game-time the ignoring ends at. */
    private final Map<UUID, Long> ignored = new HashMap<>();

    public AnimalSocial(Mob mob) { this.mob = mob; }

    private AnimalSpecies species() { return ((KenshiAnimalEntity) mob).species(); }

    public AnimalSpecies.Temper temper() { return temper != null ? temper : species().temper(); }

    public AnimalSpecies.Activity activity() { return activity != null ? activity : species().activity(); }

    public boolean wild() { return wild; }

    public long groupId() { return groupId; }

    @Nullable public BlockPos home() { return home; }

    /** Range around the den; beasts get a wider one. */
    public int homeRange() { return species().kind == AnimalSpecies.Kind.BEAST ? 56 : 40; }

    /** Join (or found) a wild pack at the given location, with a per-pack temperament/activity. */
    public void joinWild(long group, boolean isLeader, BlockPos at,
            AnimalSpecies.Temper t, AnimalSpecies.Activity a) {
        this.groupId = group;
        this.leader = isLeader;
        this.wild = true;
        this.home = at.m_7949_();
        this.temper = t;
        this.activity = a;
    }

    /** Drops the wildlife data and keeps the mob from despawning. */
    public void domesticate() {
        if (!wild) return;
        wild = false;
        groupId = 0L;
        leader = false;
        home = null;
        temper = null;
        activity = null;
        mob.m_21530_();
    }

    // --- Groups ---

    /** Whether another mob is in this one's group. */
    public boolean sameGroup(Mob other) {
        // A groupId of 0 never matches, so two packless mobs are never in the same group.
        return groupId != 0L && other instanceof KenshiAnimalEntity a && a.social().groupId == groupId;
    }

    /**
     * Whether another mob is the same kind of animal AND not of a different pack. Packless mobs of one species also
     * count as kin.
     */
    public boolean kin(Mob other) {
        if (!(other instanceof KenshiAnimalEntity a) || a.species() != species()) return false;
        // Unlike sameGroup, a packless mob counts as kin with any pack of its own species.
        return groupId == 0L || a.social().groupId == 0L || a.social().groupId == groupId;
    }

    /** True when this mob has no pack, or is its group's leader. */
    public boolean isLeader() { return groupId == 0L || leader; }

    /**
     * This mob's pack leader, cached and re-checked every {@link #LEADER_RECHECK} ticks. null without a pack, when
     * this mob leads, or when no leader is found.
     */
    @Nullable
    public Mob leader() {
        if (groupId == 0L) return null;
        if (leader) return null;
        // The cached leader is reused only while it passes both checks and leaderCheckAt is not
        // yet reached. Otherwise the pack is scanned again.
        if (leaderRef != null && leaderRef.m_6084_() && !leaderRef.m_213877_() && mob.f_19797_ < leaderCheckAt) {
            return leaderRef;
        }
        leaderCheckAt = mob.f_19797_ + LEADER_RECHECK;
        leaderRef = null;
        int lowest = mob.m_19879_();
        // Only pack mates inside the box grown by 48.0 are seen. A member with none in range keeps
        // its own m_19879_ as the lowest and promotes itself.
        for (Mob m : mob.m_9236_().m_6443_(Mob.class, mob.m_20191_().m_82400_(48.0),
                o -> o != mob && o.m_6084_() && sameGroup(o))) {
            AnimalSocial s = ((KenshiAnimalEntity) m).social();
            // The first flagged leader found wins. lowest only covers mates scanned before it.
            if (s.leader) { leaderRef = m; return m; }
            lowest = Math.min(lowest, m.m_19879_());
        }
        // No flagged leader nearby: the lowest id takes the lead.
        if (lowest == mob.m_19879_()) leader = true;
        // After self-promotion this still returns null, and later calls stop at the leader check.
        return null;
    }

    // --- Scent ---

    /** Marks a place to be drawn to until the given game-time. */
    public void smell(BlockPos at, long until) {
        this.scent = at.m_7949_();
        this.scentUntil = until;
    }

    /** A live scent position, or null when there is none or it has faded. */
    @Nullable
    public BlockPos scent() {
        // Fading is checked on read, and only once game time passes scentUntil. At scentUntil
        // itself the scent is still live.
        if (scent != null && mob.m_9236_().m_46467_() > scentUntil) scent = null;
        return scent;
    }

    public void clearScent() { scent = null; }

    // --- Disengagement: targets this animal has decided to leave alone ---

    public boolean ignores(UUID id) {
        Long t = ignored.get(id);
        if (t == null) return false;
        // Expired entries are removed only when they are looked up.
        if (mob.m_9236_().m_46467_() > t) { ignored.remove(id); return false; }
        return true;
    }

    public void ignore(UUID id, int ticks) {
        // Going past 32 entries drops the whole map, live ignores included, so it never holds more
        // than 33.
        if (ignored.size() > 32) ignored.clear(); // bounded
        // Ignoring an id again replaces its end time, even with a shorter one.
        ignored.put(id, mob.m_9236_().m_46467_() + ticks);
    }

    public void save(CompoundTag tag) {
        // A packless, non-wild mob writes nothing, so load takes the no-tag path. Scent, ignore
        // list and cached leader are never saved.
        if (groupId == 0L && !wild) return;
        CompoundTag t = new CompoundTag();
        t.m_128356_("Group", groupId);
        t.m_128379_("Leader", leader);
        t.m_128379_("Wild", wild);
        if (home != null) t.m_128356_("Home", home.m_121878_());
        if (temper != null) t.m_128359_("Temper", temper.name());
        if (activity != null) t.m_128359_("Activity", activity.name());
        tag.m_128365_("KenshiPack", t);
    }

    public void load(CompoundTag tag) {
        if (!tag.m_128441_("KenshiPack")) {
            // Without a saved tag only wild is set, from the two mob checks. The pack fields keep
            // their current values.
            wild = !mob.m_21532_() && !mob.m_8077_();
            return;
        }
        CompoundTag t = tag.m_128469_("KenshiPack");
        groupId = t.m_128454_("Group");
        leader = t.m_128471_("Leader");
        wild = t.m_128471_("Wild");
        home = t.m_128441_("Home") ? BlockPos.m_122022_(t.m_128454_("Home")) : null;
        // One unreadable name resets both temper and activity, so both fall back to the species
        // defaults.
        try {
            temper = t.m_128441_("Temper") ? AnimalSpecies.Temper.valueOf(t.m_128461_("Temper")) : null;
            activity = t.m_128441_("Activity") ? AnimalSpecies.Activity.valueOf(t.m_128461_("Activity")) : null;
        } catch (IllegalArgumentException e) {
            temper = null;
            activity = null;
        }
    }
}
