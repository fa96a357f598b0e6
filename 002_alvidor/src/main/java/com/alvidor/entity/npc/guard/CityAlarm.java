package com.alvidor.entity.npc.guard;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.city.TradePricing;
import com.alvidor.combat.limb.WeaponArm;
import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionBlackboard;
import com.alvidor.factions.FactionId;
import com.alvidor.mob.Near;
import com.alvidor.util.LoadedChunks;
import com.alvidor.work.WorkSite;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * City-scale alarm: an assault inside a city raises an alert on the owning
 * faction's {@link FactionBlackboard} city channel, keyed by the city.
 * {@link #chasing} bends the guards' duty movement, {@link #suspectOf}
 * retargets their attack AI, unarmed citizens hide ({@link #citizenHides})
 * and armed citizens may join the hunt ({@link #armedStep}).
 */
public final class CityAlarm {
    public static final int REINFORCE_PAIR = 2;
    /** Reinforcement spacing in ticks (5 s). */
    public static final long REINFORCE_GAP = 100;
    // Hidden-spot sampling bounds (block distance from the origin).
    private static final int SPOT_MIN = 20;
    private static final int SPOT_MAX = 40;
    private static final int SPOT_TRIES = 24;
    // Player view test: range and view-cone cosine.
    private static final double VIEW_RANGE = 96.0;
    /**
     * A cosine of 0.26 is a half-angle of about 75 degrees, so the view cone spans roughly 150
     * degrees around the look direction.
     */
    private static final double CONE_COS = 0.26;
    /** Extra ring past the city radius the chase is allowed to run, in blocks. */
    private static final int CHASE_EXTRA = 96;
    /** Distance from the alarm within which citizens hide. */
    private static final double HIDE_RADIUS = 64.0;
    /** Maximum distance from the suspect at which an armed citizen joins in. */
    private static final double JOIN_RADIUS = 32.0;
    /** Radius in which an armed citizen looks for a buddy. */
    private static final double BUDDY_RADIUS = 12.0;

    private CityAlarm() {
    }

    /** Militia weapon value cap per settlement guard tier. */
    private static final int[] MILITIA_VALUE = {200, 350, 500};

    /**
     * A citizen of {@code c} was hit by {@code attacker} — raise the city
     * alarm for the faction that currently holds the city. A city without an
     * owning faction raises nothing. A deathblow on a guard escalates the alarm.
     */
    public static void onAssault(ServerLevel level, CitySites.City c, String key,
                                 KenshiMobBase victim, Entity attacker, boolean death) {
        // Without an attacker there is no suspect to key the alarm on, so nothing is raised.
        if (attacker == null) return;
        FactionId fid = CityOwnership.currentFaction(level, c).toFactionId();
        if (fid == FactionId.NONE) return;
        boolean guard = CityCitizenDirector.isGuardSlot(victim.brain().guardSlot());
        // A death passes 2 and a plain hit passes 1. Only a killed guard adds the escalation of 4,
        // so a killed citizen does not escalate.
        int escalate = (death && guard) ? 4 : 0;
        FactionBlackboard.of(fid).raiseCityAlarm(key, attacker.m_20148_(),
                victim.m_20183_(), death ? 2 : 1, escalate, level.m_46467_());
    }

    /**
     * Whether {@code g} should chase the hot alarm of city {@code c}: the alarm
     * is still within its chase window, the guard is within the city radius
     * plus the chase ring, and it has no target other than the suspect.
     */
    public static boolean chasing(KenshiMobBase g, CitySites.City c, long now) {
        FactionBlackboard.Alert a = FactionBlackboard.of(g.getFactionId())
                .cityAlarm(Settlement.key(c), now);
        if (a == null || now > a.chaseUntil) return false;
        // Longs keep the squared distances clear of int overflow. For example, radius 64 gives a
        // limit of 64 + 16 + 96 = 176 blocks, so dx²+dz² is tested against 30976.
        long dx = g.m_146903_() - c.cx(), dz = g.m_146907_() - c.cz();
        long r = c.radius() + 16 + CHASE_EXTRA;
        if (dx * dx + dz * dz > r * r) return false;
        // Only the suspect draws a chaser: a guard fighting someone else keeps at it.
        return g.m_5448_() == null || g.m_5448_().m_20148_().equals(a.suspect);
    }

    /**
     * The suspect a guard of {@code g}'s home city should chase, or null.
     * Ownerless guards only.
     */
    @Nullable
    public static UUID suspectOf(KenshiMobBase g) {
        String home = g.brain().guardHome();
        if (home == null || home.isEmpty() || g.getOwnerUUID().isPresent()
                || !CityCitizenDirector.isGuardSlot(g.brain().guardSlot())) return null;
        long now = g.m_9236_().m_46467_();
        FactionBlackboard.Alert a = FactionBlackboard.of(g.getFactionId()).cityAlarm(home, now);
        // The chase window includes chaseUntil itself, the same bound that chasing uses.
        return (a != null && now <= a.chaseUntil) ? a.suspect : null;
    }

    /**
     * A street spot around {@code around} that no player sees. Samples the
     * plan's street points in the {@link #SPOT_MIN}–{@link #SPOT_MAX} block ring
     * and returns the first one in a loaded chunk that is {@link #unseen}.
     * Null when the city has no streets or no try succeeds.
     */
    @Nullable
    public static BlockPos hiddenSpot(ServerLevel level, CityPlan plan, BlockPos around, Random rng) {
        // This guard is needed because nextInt(0) throws on an empty sample list.
        if (plan.streetSamples.isEmpty()) return null;
        for (int t = 0; t < SPOT_TRIES; t++) {
            int[] sp = plan.streetSamples.get(rng.nextInt(plan.streetSamples.size()));
            long dx = sp[0] - around.m_123341_(), dz = sp[1] - around.m_123343_();
            long d2 = dx * dx + dz * dz;
            // The ring is tested in squared blocks, 400 to 1600, so no square root is taken.
            if (d2 < (long) SPOT_MIN * SPOT_MIN || d2 > (long) SPOT_MAX * SPOT_MAX) continue;
            // Shifting by 4 turns block coordinates into chunk coordinates, flooring negatives
            // correctly. Skipping unloaded chunks keeps the heightmap lookup and the sightline
            // traces inside chunks already in memory.
            if (!LoadedChunks.chunk(level, sp[0] >> 4, sp[1] >> 4)) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sp[0], sp[1]);
            BlockPos p = new BlockPos(sp[0], y, sp[1]);
            if (unseen(level, p)) return p;
        }
        return null;
    }

    /**
     * Whether {@code feet} is hidden from every non-spectator player. A player
     * closer than 20 blocks always sees it; past {@link #VIEW_RANGE} never. In
     * between, it counts as seen when inside the player's view cone or when
     * the sightline is clear.
     */
    private static boolean unseen(ServerLevel level, BlockPos feet) {
        // The test point sits at the centre of the block, 1.6 blocks up, roughly where a standing
        // mob's head would be.
        Vec3 head = new Vec3(feet.m_123341_() + 0.5, feet.m_123342_() + 1.6, feet.m_123343_() + 0.5);
        for (ServerPlayer pl : level.m_6907_()) {
            if (pl.m_5833_()) continue;  // spectators don't count
            Vec3 eye = pl.m_146892_();
            double d2 = eye.m_82557_(head);
            // The squared bounds here are 400 (20 blocks) and 9216 (96 blocks).
            if (d2 < 20 * 20) return false;             // too close
            if (d2 > VIEW_RANGE * VIEW_RANGE) continue; // too far to see
            // The dot product of the look vector with the normalized direction to the spot is the
            // cosine of the angle between them.
            if (pl.m_20154_().m_82526_(head.m_82546_(eye).m_82541_()) > CONE_COS) return false; // in view cone
            if (level.m_45547_(new ClipContext(eye, head, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, pl)).m_6662_() == HitResult.Type.MISS) return false; // clear sightline
        }
        // With no players at all, or only spectators, the spot counts as unseen.
        return true;
    }

    /**
     * Whether {@code m} counts as an armed citizen: a trader in slots 400–459,
     * or a citizen who is a worker at a work site.
     */
    private static boolean armedCitizen(KenshiMobBase m, ServerLevel sl) {
        // Traders qualify by slot band alone. Any other role must be both a citizen and a worker
        // at a site.
        int slot = m.brain().guardSlot();
        return m.brain().role() == BehaviorRole.TRADER
                ? slot >= 400 && slot < 460
                : m.isCitizen() && WorkSite.isWorker(m, sl);
    }

    /**
     * The alarm of an ownerless civilian's home city, or null.
     */
    @Nullable
    private static FactionBlackboard.Alert alarmFor(KenshiMobBase m, long now) {
        if (m.getOwnerUUID().isPresent()) return null;
        String home = m.brain().guardHome();
        if (home == null || home.isEmpty()
                || !CityCitizenDirector.isCivilianSlot(m.brain().guardSlot())) return null;
        return FactionBlackboard.of(m.getFactionId()).cityAlarm(home, now);
    }

    /**
     * Whether {@code m} should hide: its home city is alarmed, the alarm lies
     * within {@link #HIDE_RADIUS}, and it is not an {@link #armedCitizen}.
     */
    public static boolean citizenHides(KenshiMobBase m, ServerLevel sl) {
        FactionBlackboard.Alert a = alarmFor(m, sl.m_46467_());
        // The squared distance is compared with 4096, which is 64².
        return a != null && a.pos.m_123331_(m.m_20183_()) < HIDE_RADIUS * HIDE_RADIUS
                && !armedCitizen(m, sl);
    }

    /**
     * Lets an armed citizen join the hunt for its alarm's suspect: when it is
     * idle, close enough, has a buddy nearby and could be armed, it claims
     * task priority 45 and targets the suspect. Returns whether it is hunting.
     */
    public static boolean armedStep(KenshiMobBase m, ServerLevel sl) {
        FactionBlackboard.Alert a = alarmFor(m, sl.m_46467_());
        if (a == null || a.suspect == null || !armedCitizen(m, sl)) return false;
        if (!(sl.m_8791_(a.suspect) instanceof LivingEntity suspect) || !suspect.m_6084_()) return false;
        // Already on the hunt.
        if (m.taskPriority == 45 && m.m_5448_() == suspect) return true;
        if (m.isDown() || m.isCrawling() || m.isKnockedOut() || m.m_5448_() != null) return false;
        if (m.warnTargetId >= 0 || m.arrestTargetId >= 0) return false;  // busy warning / arresting
        // The join bound is 1024 squared, which is 32 blocks.
        if (m.m_20280_(suspect) > JOIN_RADIUS * JOIN_RADIUS) return false;
        if (!hasBuddy(m, sl)) return false;    // never go alone
        // Both steps must succeed. The task is claimed only after the hand has been armed.
        if (!arm(m, sl) || !m.claimTask(45)) return false;
        m.m_6710_(suspect);
        return true;
    }

    /** Whether a guard or armed citizen of the same home stands up within
     *  {@link #BUDDY_RADIUS}. */
    private static boolean hasBuddy(KenshiMobBase m, ServerLevel sl) {
        String home = m.brain().guardHome();
        final boolean[] found = {false};
        // The flag lives in an array because the lambda may only capture effectively final locals.
        // The callback returns false on the first match and true to keep looking.
        Near.each(sl, m.m_20185_(), m.m_20189_(), BUDDY_RADIUS, Integer.MIN_VALUE, m, o -> {
            if (!o.isDown() && home.equals(o.brain().guardHome())
                    && (CityCitizenDirector.isGuardSlot(o.brain().guardSlot()) || armedCitizen(o, sl))) {
                found[0] = true;
                return false;
            }
            return true;
        });
        return found[0];
    }

    /** Arms {@code m}'s main hand up to its settlement's militia value tier.
     *  A held item worth at least half the cap is kept; a mob disarmed once
     *  stays unarmed. Returns whether the hand ends up armed. */
    private static boolean arm(KenshiMobBase m, ServerLevel sl) {
        if (m.isHandBorrowed()) return false;
        if (!WeaponArm.canHoldMain(m)) return false;
        ItemStack hand = m.m_6844_(EquipmentSlot.MAINHAND);
        // An empty hand on a mob that was armed before means the weapon was lost, so it is not
        // replaced.
        if (hand.m_41619_() && m.wasArmedOnce()) return false;    // disarmed once: stays unarmed
        Settlement s = WorldSim.get(sl).settlementByKey(m.brain().guardHome());
        // The tier comes from the settlement's guardMax against the two thresholds. Anything below
        // the tier-1 threshold is tier 0.
        int tier = s.guardMax >= Settlement.CITY_GUARD_TIER[2] ? 2
                 : s.guardMax >= Settlement.CITY_GUARD_TIER[1] ? 1 : 0;
        int cap = MILITIA_VALUE[tier];
        // Already holding something credible: keep it.
        if (!hand.m_41619_() && TradePricing.priceOf(hand) * 2 >= cap) return true;
        ItemStack weapon = KenshiCommand.militiaWeapon(
                m.getFactionId(), cap, new Random(m.m_217043_().m_188505_()));
        // If nothing fits under the cap, the mob counts as armed only if it already held
        // something, even an item under half the cap.
        if (weapon.m_41619_()) return !hand.m_41619_(); // nothing within the cap: stays as found
        m.m_8061_(EquipmentSlot.MAINHAND, weapon);
        return true;
    }
}
