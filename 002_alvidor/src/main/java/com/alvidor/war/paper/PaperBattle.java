package com.alvidor.war.paper;

import com.alvidor.alife.Bodies;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.BoltSupply;
import com.alvidor.combat.CombatMath;
import com.alvidor.combat.kenshi.KenshiAttack;
import com.alvidor.combat.limb.BodyHit;
import com.alvidor.combat.limb.LimbDamageHandler;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbTick;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.mob.combat.MeleeFightGoal;
import com.alvidor.mob.combat.Mind;
import com.alvidor.mob.combat.Volley;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.war.Fold;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

/**
 * An abstract battle between two sides, resolved in fixed quarter-second steps.
 *
 * <p>Each fighter is a body whose limbs take the blows; swings, landings, cleaves and crossbow shots are
 * accumulated as fractions and only turn into a hit once a whole one has built up. {@link #ofBodies} sets the
 * sides up, {@link #step} advances the fight and {@link #result} counts who is standing, down or dead.
 */
public final class PaperBattle {
    /**
     * The world level the fighters live in; bodies are moved and rebuilt in it but never ticked by
     * it.
     */
    private final ServerLevel level;
    private final Scene scene;

    public enum Ground { FIELD, GATE, BREACH }

    /**
     * How the fight is set: the ground, how many fighters per side can be in the front line (unlimited on a
     * field), and the starting distance between the sides.
     */
    public record Scene(Ground ground, int width, double distance) {
        /**
         * A field places no limit on how many fighters meet at once.
         */
        public static Scene field(double distance) { return new Scene(Ground.FIELD, Integer.MAX_VALUE, distance); }
        /**
         * Width below 1 still lets one fighter per side fight at a gate or breach.
         */
        int front() { return ground == Ground.FIELD ? Integer.MAX_VALUE : Math.max(1, width); }
    }

    /**
     * Arrays are indexed by side, 0 and 1; winner is -1 for a draw and also while the battle is
     * not over.
     */
    public record Result(int winner, boolean over, double seconds, int[] start, int[] standing, int[] down,
                         int[] dead, boolean[] broken) {}

    /**
     * One fighter's battle state. Every event is driven by an accumulator that fires once it holds
     * a whole one, so the outcome is deterministic.
     */
    private static final class F {
        final KenshiMobBase body;
        final UUID id;
        double swing;
        double land;
        double cleave;
        /** Reload progress towards the next shot. Only ever runs up on archers. */
        double shot;
        /** Accumulated hit chance towards the next bolt that lands. */
        double rland;
        /** The enemy this archer shoots at. */
        @Nullable F aim;
        final boolean archer;
        /** Per-part accumulators deciding which part the next blow lands on. */
        final double[] parts = new double[PaperRules.PARTS.length];
        boolean dead;
        boolean cancelled;
        boolean fleeing;
        /**
         * Positive while fleeing: seconds fled so far. Negative while resting afterwards: counts
         * up to 0 once a second.
         */
        double fled;
        /** Only mobs without an owner can flee. */
        final boolean mayFlee;
        @Nullable F target;
        /**
         * Seconds per swing, re-read from the body after each completed swing.
         */
        double period;
        int strikeTick;
        int holdTick;

        F(KenshiMobBase body) {
            this.body = body;
            this.id = body.m_20148_();
            this.mayFlee = body.getOwnerUUID().isEmpty();
            // Decided once from the main hand when the fighter is built. An archer without bolts
            // fights in melee.
            this.archer = body.m_21205_().m_41720_() instanceof CrossbowItem;
            tempo();
        }

        /** An archer still standing, not fleeing and with bolts left. */
        boolean shooting() { return archer && !fleeing && standing() && BoltSupply.has(body); }

        /** Swing period and windup ticks from the body's current attack move and melee attack skill. */
        void tempo() {
            ItemStack w = body.m_21205_();
            AttackMove m = AttackMoves.moveFor(body, w, AttackDir.LEFT);
            // Falls back to a thrust when the weapon has no left swing.
            if (m == null) m = AttackMoves.moveFor(body, w, AttackDir.THRUST);
            if (m == null) {
                // No attack move: a default 20-tick swing with no windup.
                period = PaperRules.swingPeriod(20, 0);
                strikeTick = holdTick = 0;
                return;
            }
            period = PaperRules.swingPeriod(m.totalTicks,
                    MeleeFightGoal.meanRest(EntitySkills.get(body, KenshiSkill.MELEE_ATTACK)));
            // The strike lands at the start of the first hit window, or at the hold tick when the
            // move has none.
            strikeTick = m.windows.length > 0 ? m.windows[0].from : m.holdTick;
            holdTick = m.holdTick;
        }

        int tgh() { return body.getSkillLevel(KenshiSkill.TOUGHNESS); }
        LimbHealthData limbs() { return body.getLimbs(); }

        /** Alive, neither knocked out nor crawling. */
        boolean standing() {
            if (dead) return false;
            LimbHealthData l = limbs();
            int t = tgh();
            return !l.isKnockedOut(t) && !l.isCrawling(t);
        }
    }

    private final double[] breakAt;
    private final int[] start = new int[2];
    /**
     * Each side is kept sorted by id, so front lines, targeting ties and cleave neighbours come
     * out the same on every run and after a reload.
     */
    private final List<F>[] sides = new List[]{new ArrayList<>(), new ArrayList<>()};
    private double clock;
    private double medClock;
    private boolean over;
    private int winner = -1;
    private final boolean[] broken = new boolean[2];

    private PaperBattle(ServerLevel level, Scene scene, double breakA, double breakB) {
        this.level = level;
        this.scene = scene;
        this.breakAt = new double[]{clampBreak(breakA), clampBreak(breakB)};
    }

    /** A battle between phantom bodies built from the given snapshots. */
    public static PaperBattle of(ServerLevel level, Scene scene, List<CompoundTag> sideA, List<CompoundTag> sideB,
                                 double breakA, double breakB, double x, double y, double z) {
        return ofBodies(level, scene, phantoms(level, sideA), phantoms(level, sideB), breakA, breakB, x, y, z);
    }

    /** A battle between the given bodies, all moved to the given position. */
    public static PaperBattle ofBodies(ServerLevel level, Scene scene, List<KenshiMobBase> sideA,
                                       List<KenshiMobBase> sideB, double breakA, double breakB,
                                       double x, double y, double z) {
        PaperBattle b = new PaperBattle(level, scene, breakA, breakB);
        b.addBodies(0, sideA, x, y, z);
        b.addBodies(1, sideB, x, y, z);
        // Start counts include bodies that joined dead, so they count as already lost towards the
        // break share.
        b.start[0] = b.sides[0].size();
        b.start[1] = b.sides[1].size();
        // A side that is empty or already broken ends the battle before any step.
        b.checkEnd();
        return b;
    }

    private static List<KenshiMobBase> phantoms(ServerLevel level, List<CompoundTag> snaps) {
        List<KenshiMobBase> bodies = new ArrayList<>();
        for (CompoundTag t : snaps) {
            KenshiMobBase body = Fold.phantom(level, t);
            // Snapshots that cannot be rebuilt are dropped and do not count in the start size.
            if (body != null) bodies.add(body);
        }
        return bodies;
    }

    private void addBodies(int side, List<KenshiMobBase> bodies, double x, double y, double z) {
        for (KenshiMobBase body : bodies) {
            body.m_6034_(x, y, z);
            F f = new F(body);
            f.dead = f.limbs().isDead();    // a body that is already dead joins as dead
            sides[side].add(f);
        }
        sides[side].sort(Comparator.comparing(f -> f.id));
    }

    private static double clampBreak(double v) {
        // Keeps the break share within 5%..100%. At 0.05 with 10 fighters, a single loss breaks
        // the side; at 1.0 every fighter must fall.
        return Math.max(0.05, Math.min(1.0, v));
    }

    /**
     * Advances the battle by whole substeps up to the given number of seconds. Until the sides have closed in
     * only volleys are exchanged; after that melee strikes too. Medicine and morale run once a second.
     */
    public boolean step(double seconds) {
        double until = clock + seconds;
        // Only whole substeps run, and the leftover time is not carried into the next call, so a
        // call shorter than a substep advances nothing. The 1e-9 lets a step that lands exactly on
        // the limit count despite rounding.
        while (!over && clock + PaperRules.SUBSTEP <= until + 1e-9) {
            clock += PaperRules.SUBSTEP;

            // From distance 34 the sides meet at (34 - 2) / 8 = 4 s.
            if (clock >= PaperRules.approachSeconds(scene.distance())) {
                // Every hit is gathered before any is applied, so both sides act on the same state
                // and a fighter downed this substep still gets its swing.
                List<Hit> landed = new ArrayList<>();
                strikes(0, landed);
                strikes(1, landed);
                volleys(0, landed);
                volleys(1, landed);
                land(landed);
            } else {
                // Still approaching: only the crossbows can reach.
                List<Hit> landed = new ArrayList<>();
                volleys(0, landed);
                volleys(1, landed);
                land(landed);
            }

            // The remainder carries over, so with 0.25 s substeps medicine runs on every fourth
            // one.
            medClock += PaperRules.SUBSTEP;
            if (medClock >= PaperRules.MED_STEP - 1e-9) {
                medClock -= PaperRules.MED_STEP;
                medicine();
            }
            checkEnd();
        }
        return over;
    }

    /** Applies all hits gathered this substep. */
    private void land(List<Hit> landed) {
        // Damage comes first, so a defender killed this substep is not marked as cancelled.
        for (Hit h : landed) hit(h.d(), h.prof(), h.a());
        // A melee hit taken during the defender's windup cancels its next swing.
        for (Hit h : landed) {
            F d = h.d();
            // Crossbow hits have melee false and never interrupt a windup.
            if (h.melee() && !d.dead && PaperRules.inWindup(d.swing, d.period, d.strikeTick, d.holdTick)) {
                d.cancelled = true;
            }
        }
    }

    /**
     * One substep of crossbow fire from a side: each archer reloads, picks its aim, spends a bolt if the
     * distance is within its range, and lands a hit once enough hit chance has accumulated.
     */
    private void volleys(int side, List<Hit> landed) {
        List<F> enemies = new ArrayList<>();
        for (F f : sides[1 - side]) if (f.standing()) enemies.add(f);
        // With no enemy standing, archers do not even reload.
        if (enemies.isEmpty()) return;
        // Closes at 8 m/s down to melee reach. This reaches 2 exactly when approachSeconds says
        // the sides meet: distance 30 gives 22 m after 1 s.
        double gap = Math.max(2.0, scene.distance() - 8.0 * clock);
        for (F a : sides[side]) {
            if (!a.shooting()) continue;
            // A substep is 5 ticks, so a 25-tick cycle adds 0.2 and fires every fifth substep. The
            // cap keeps an archer that is out of range from banking more than one ready shot. The
            // max guards against a zero cycle.
            a.shot = Math.min(1.0, a.shot + 5.0 / Math.max(1, Volley.cycleTicks(a.body)));
            if (!PaperRules.whole(a.shot)) continue;
            if (a.aim == null || !a.aim.standing()) a.aim = dangerous(enemies);
            // 3 m when a standing enemy has this archer as its melee target. Otherwise the closing
            // gap, or the standoff distance once the sides have met.
            double dist = pressed(a, 1 - side) ? 3.0 : gap > 2.0 + 1e-9 ? gap : PaperRules.STANDOFF;
            // Out of range: the shot stays ready and no bolt is spent.
            if (dist > Volley.maxDist(a.body)) continue;
            a.shot -= 1.0;
            BoltSupply.consume(a.body);
            // Hit chance adds up per bolt fired. At 0.4 a hit lands on the 3rd, 5th and 8th bolt.
            a.rland += PaperRules.hitShare(Volley.spread(a.body), dist);
            if (!PaperRules.whole(a.rland)) continue;
            a.rland -= 1.0;
            landed.add(new Hit(a, a.aim, Volley.shotProfile(a.body), false));
        }
    }

    /** The enemy with the highest melee attack skill. */
    private static F dangerous(List<F> enemies) {
        // Needs at least one enemy. Ties keep the earlier fighter in id order.
        F best = enemies.get(0);
        for (F f : enemies)
            if (EntitySkills.get(f.body, KenshiSkill.MELEE_ATTACK) > EntitySkills.get(best.body, KenshiSkill.MELEE_ATTACK)) best = f;
        return best;
    }

    /** Whether a standing enemy is targeting this fighter in melee. */
    private boolean pressed(F a, int enemySide) {
        for (F e : sides[enemySide]) if (e.target == a && e.standing()) return true;
        return false;
    }

    /** One substep of melee swings from a side's front line against the other's. */
    private void strikes(int side, List<Hit> landed) {
        List<F> mine = front(side);
        List<F> theirs = front(1 - side);
        if (mine.isEmpty() || theirs.isEmpty()) return;
        // Counts the attackers already on each enemy in the front line, so new picks respect
        // PER_TARGET.
        int[] load = new int[theirs.size()];
        for (F a : mine) {
            if (a.target != null) {
                int i = theirs.indexOf(a.target);
                if (i >= 0) {
                    load[i]++;
                } else {
                    // The target is no longer in the enemy front line.
                    a.target = null;
                }
            }
        }
        for (F a : mine) {
            // Archers with bolts left and fleeing fighters do not swing, though they can still be
            // struck.
            if (a.fleeing || a.shooting()) continue;
            // pick returns null when every enemy in the front line already has PER_TARGET
            // attackers.
            if (a.target == null || !a.target.standing()) a.target = pick(theirs, load);
            if (a.target == null) continue;
            // A 1.5 s period adds 1/6 per substep, so one swing every 6 substeps.
            a.swing += PaperRules.SUBSTEP / a.period;
            if (!PaperRules.whole(a.swing)) continue;
            a.swing -= 1.0;
            // A cancelled swing still uses up its time but lands nothing.
            boolean lost = a.cancelled;
            a.cancelled = false;
            a.tempo();
            if (lost) continue;  
            // With a land share of 0.5 this adds 0.4 per swing, landing on swings 3, 5 and 8.
            a.land += PaperRules.REACH_SHARE * landShare(a, a.target) * (a.target.fleeing ? PaperRules.CHASE_SHARE : 1.0);
            if (!PaperRules.whole(a.land)) continue;
            a.land -= 1.0;
            landed.add(new Hit(a, a.target, KenshiAttack.melee(a.body, 1.0F), true));

            // Against a wide enough line, a landed swing sometimes also catches the next enemy.
            a.cleave += PaperRules.cleaveShare(theirs.size()) * PaperRules.REACH_SHARE;
            if (PaperRules.whole(a.cleave)) {
                a.cleave -= 1.0;
                // The next enemy in front order, wrapping round, struck at 0.55 strength.
                F n = theirs.get((theirs.indexOf(a.target) + 1) % theirs.size());
                if (n != a.target) landed.add(new Hit(a, n, KenshiAttack.melee(a.body, 0.55F), true));
            }
        }
    }

    /** A hit from an attacker on a defender, applied after all swings of the substep. */
    private record Hit(F a, F d, KenshiAttack.Profile prof, boolean melee) {}

    /**
     * Picks the enemy already engaged by the most attackers that still has room for another, and counts the
     * new attacker against it.
     */
    @Nullable
    private static F pick(List<F> theirs, int[] load) {
        // Prefers the enemy with the most attackers still under the cap, so attackers pair up on
        // one enemy rather than spread. Ties go to the earliest.
        int best = -1;
        for (int i = 0; i < theirs.size(); i++) {
            if (load[i] < PaperRules.PER_TARGET && (best < 0 || load[i] > load[best])) best = i;
        }
        if (best < 0) return null;
        load[best]++;
        return theirs.get(best);
    }

    /**
     * A side's front line, capped at the scene's width: standing melee fighters first, then standing archers,
     * and if neither is available, anyone standing.
     */
    private List<F> front(int side) {
        int cap = scene.front();
        List<F> out = new ArrayList<>();
        for (F f : sides[side]) {
            // The cap applies across all three passes, so archers only fill places that melee
            // fighters leave.
            if (out.size() >= cap) break;
            if (f.standing() && !f.fleeing && !f.shooting()) out.add(f);
        }
        for (F f : sides[side]) {
            if (out.size() >= cap) break;
            if (f.standing() && !f.fleeing && f.shooting()) out.add(f);
        }
        // Only when nobody else is available are fleeing fighters put in the line, where
        // CHASE_SHARE applies to them.
        if (out.isEmpty())
            for (F f : sides[side]) {
                if (out.size() >= cap) break;
                if (f.standing()) out.add(f);
            }
        return out;
    }

    /**
     * The share of an attacker's swings that land on the defender, after the defender's dodge chance (melee
     * defence against melee attack) and blocking, by {@link BlockDefence#mobLandShare}.
     */
    private static double landShare(F a, F d) {
        int md = BodyRules.skill(d.body, KenshiSkill.MELEE_DEFENCE);
        int ma = BodyRules.skill(a.body, KenshiSkill.MELEE_ATTACK);
        // A defender with no melee defence skill never dodges.
        float dodge = md <= 0 ? 0.0f : CombatMath.dodgeChance(md, ma);
        return BlockDefence.mobLandShare(
                BlockDefence.defenceFactor(d.body), BlockDefence.canBlock(d.body), dodge);
    }

    /** Applies one hit to the next body part due, skipping amputated limbs. */
    private void hit(F d, KenshiAttack.Profile prof, F a) {
        if (d.dead) return;
        LimbHealthData limbs = d.limbs();
        // Parts that are not limbs are always eligible. Amputated limbs keep their accumulators
        // unchanged until they would be eligible again.
        LimbType part = PaperRules.nextPart(d.parts, t -> !t.isLimb || !limbs.isAmputated(t));
        // Null only when no part is eligible; the blow is then lost.
        if (part == null) return;
        int tgh = d.tgh();
        BodyHit.strike(d.body, limbs, part, prof, tgh, false,
                prof.unarmed() ? a.body : null,
                lt -> LimbDamageHandler.severShock(limbs, tgh), null);
        // The limb data is written back to the body after each blow.
        d.body.setLimbs(limbs);
        // Marked at once, so later blows in the same substep are skipped.
        if (limbs.isDead()) d.dead = true;
    }

    /** Once a second: limb healing and bleeding for every living fighter, then morale. */
    private void medicine() {
        for (List<F> side : sides) {
            for (F f : side) {
                if (f.dead) continue;
                LimbHealthData l = f.limbs();
                // Written back only when the tick reports a change.
                if (LimbTick.medTick(l, f.body, f.tgh(), f.body.maxBloodOverride(), f.body.limbStrength(), false, false)) f.body.setLimbs(l);
                if (l.isDead()) f.dead = true;
            }
        }   
        morale();
    }

    /**
     * Once a second: each standing fighter that may flee weighs its blood and the numbers on both sides.
     * Fleeing ends when the will to flee drops or after a while, followed by a rest before it can flee again.
     */
    private void morale() {
        int[] up = new int[2];
        // Counts are taken before any decision this round. Fleeing fighters still count as
        // standing.
        for (int s = 0; s < 2; s++) for (F f : sides[s]) if (f.standing()) up[s]++;
        for (int s = 0; s < 2; s++) {
            for (F f : sides[s]) {
                // A fighter that is down or cannot flee stops fleeing. Flight time is dropped, but
                // any rest still owed is kept and does not count down meanwhile.
                if (!f.mayFlee || !f.standing()) { f.fleeing = false; f.fled = Math.min(0, f.fled); continue; }
                LimbHealthData l = f.limbs();
                // Negative blood counts as none, and a body without max blood counts as unhurt.
                float blood = l.getMaxBlood() > 0 ? Math.max(0, l.getBlood()) / l.getMaxBlood() : 1f;
                // Allies exclude the fighter itself.
                float will = Mind.will(blood, false, up[s] - 1, up[1 - s], false);
                if (f.fleeing) {
                    f.fled += PaperRules.MED_STEP;
                    // Keeps fleeing while the will stays above 0.5, for at most 16 morale ticks,
                    // since the check comes after the increment. Flight starts at 0.8, so the will
                    // has to drop well below that to end it.
                    if (will > 0.5f && f.fled <= PaperRules.FLEE_SECONDS) continue;
                    // The rest that follows lasts FLEE_REST seconds, counted up from -10 to 0.
                    f.fleeing = false; f.fled = -PaperRules.FLEE_REST;
                    continue;
                }
                // Resting after a flight: cannot flee again until the rest is over.
                if (f.fled < 0) { f.fled = Math.min(0, f.fled + PaperRules.MED_STEP); continue; }
                // Clears the melee target so a new one is picked after the flight.
                if (will >= 0.8f && Mind.aggression(up[s] - 1, up[1 - s], false, 0) < 0.7f) { f.fleeing = true; f.target = null; }
            }
        }   
    }

    /** Ends the battle once a side has nobody standing or has lost its break share; both at once is a draw. */
    private void checkEnd() {
        if (over) return;
        boolean[] out = new boolean[2];
        for (int s = 0; s < 2; s++) {
            int up = 0;
            for (F f : sides[s]) if (f.standing()) up++;
            int lost = start[s] - up;
            // Losses count anyone no longer standing. With 10 fighters and a break share of 0.3,
            // the tolerance keeps ceil(3.0000000000000004) at 3 rather than 4. An empty side is
            // never broken but is still out, because nobody is up.
            broken[s] = start[s] > 0 && lost >= Math.ceil(breakAt[s] * start[s] - 1e-9);
            out[s] = up == 0 || broken[s];
        }
        if (out[0] || out[1]) {
            over = true;
            // Both sides out at once is a draw, -1.
            winner = out[0] && out[1] ? -1 : out[0] ? 1 : 0;
        }
    }

    public boolean over() { return over; }
    public double seconds() { return clock; }

    public Result result() {
        int[] up = new int[2], down = new int[2], dead = new int[2];
        for (int s = 0; s < 2; s++) {
            for (F f : sides[s]) {
                // Fleeing fighters are counted as standing.
                if (f.dead) dead[s]++;
                else if (f.standing()) up[s]++;
                else down[s]++;
            }
        }
        return new Result(winner, over, clock, start.clone(), up, down, dead, broken.clone());
    }

    /** Snapshots of a side's bodies, the dead included. */
    public List<CompoundTag> snapshots(int side) {
        List<CompoundTag> out = new ArrayList<>();
        for (F f : sides[side]) out.add(snapshot(f.body));
        return out;
    }

    /** A side's bodies, the dead included. */
    public List<KenshiMobBase> bodies(int side) {
        List<KenshiMobBase> out = new ArrayList<>();
        for (F f : sides[side]) out.add(f.body);
        return out;
    }

    public enum State { UP, DOWN, DEAD }

    /** The state of the fighter with this id, or null if it is not in this battle. */
    @Nullable
    public State state(UUID id) {
        for (List<F> side : sides)
            for (F f : side)
                if (f.id.equals(id)) return f.dead ? State.DEAD : f.standing() ? State.UP : State.DOWN;
        return null;
    }

    /** Whether the fighter with this id died in this battle. */
    public boolean dead(UUID id) {
        for (List<F> side : sides)
            for (F f : side)
                if (f.id.equals(id)) return f.dead;
        // Also false for an id not in this battle.
        return false;
    }

    private static CompoundTag snapshot(KenshiMobBase mob) { return Bodies.snapshot(mob); }

    // The whole battle state, bodies as snapshots; the level and position are given again on load.
    public CompoundTag save() {
        // Targets, aims and swing timing are not saved. After loading, tempo rebuilds the timing
        // and targets are picked again. over, winner and broken are recomputed on load.
        CompoundTag t = new CompoundTag();
        t.m_128359_("ground", scene.ground().name());
        t.m_128405_("width", scene.width());
        t.m_128347_("distance", scene.distance());
        t.m_128347_("breakA", breakAt[0]);
        t.m_128347_("breakB", breakAt[1]);
        // Saved so that bodies that fail to rebuild on load still count as lost towards the break
        // share.
        t.m_128385_("start", start);
        t.m_128347_("clock", clock);
        t.m_128347_("med", medClock);
        for (int s = 0; s < 2; s++) {
            ListTag list = new ListTag();
            for (F f : sides[s]) {
                CompoundTag ft = new CompoundTag();
                ft.m_128365_("body", snapshot(f.body));
                ft.m_128347_("swing", f.swing);
                ft.m_128347_("land", f.land);
                ft.m_128347_("cleave", f.cleave);
                ft.m_128347_("shot", f.shot);
                ft.m_128347_("rland", f.rland);
                ListTag parts = new ListTag();
                for (double v : f.parts) parts.add(DoubleTag.m_128500_(v));
                ft.m_128365_("parts", parts);
                ft.m_128379_("dead", f.dead);
                ft.m_128379_("cancelled", f.cancelled);
                ft.m_128379_("fleeing", f.fleeing);
                ft.m_128347_("fled", f.fled);
                list.add(ft);
            }
            t.m_128365_(s == 0 ? "a" : "b", list);
        }
        return t;
    }

    /**
     * Restores a battle saved by {@link #save}, rebuilding its bodies as phantoms at the given position. Bodies
     * that cannot be rebuilt are skipped.
     */
    public static PaperBattle load(ServerLevel level, CompoundTag t, double x, double y, double z) {
        Ground g;
        // An unknown ground name loads as a field.
        try { g = Ground.valueOf(t.m_128461_("ground")); } catch (IllegalArgumentException e) { g = Ground.FIELD; }
        PaperBattle b = new PaperBattle(level, new Scene(g, t.m_128451_("width"), t.m_128459_("distance")),
                t.m_128459_("breakA"), t.m_128459_("breakB"));
        b.clock = t.m_128459_("clock");
        b.medClock = t.m_128459_("med");
        for (int s = 0; s < 2; s++) {
            // 10 is the NBT compound tag type.
            for (Tag raw : t.m_128437_(s == 0 ? "a" : "b", 10)) {
                CompoundTag ft = (CompoundTag) raw;
                KenshiMobBase body = Fold.phantom(level, ft.m_128469_("body"));
                // A skipped body leaves its side shorter than its start, which counts as a loss.
                if (body == null) continue;
                body.m_6034_(x, y, z);
                F f = new F(body);
                f.swing = ft.m_128459_("swing");
                f.land = ft.m_128459_("land");
                f.cleave = ft.m_128459_("cleave");
                f.shot = ft.m_128459_("shot");
                f.rland = ft.m_128459_("rland");
                // 6 is the NBT double tag type. A parts list of a different length fills what fits
                // and leaves the rest at 0.
                ListTag parts = ft.m_128437_("parts", 6);
                for (int i = 0; i < Math.min(parts.size(), f.parts.length); i++) f.parts[i] = parts.m_128772_(i);
                f.dead = ft.m_128471_("dead");
                f.cancelled = ft.m_128471_("cancelled");
                f.fleeing = ft.m_128471_("fleeing");
                f.fled = ft.m_128459_("fled");
                b.sides[s].add(f);
            }
            b.sides[s].sort(Comparator.comparing(f -> f.id));
        }
        int[] st = t.m_128465_("start");
        // Saves without start counts fall back to the sizes of the rebuilt sides.
        b.start[0] = st.length > 0 ? st[0] : b.sides[0].size();
        b.start[1] = st.length > 1 ? st[1] : b.sides[1].size();
        b.checkEnd();
        return b;
    }
}
