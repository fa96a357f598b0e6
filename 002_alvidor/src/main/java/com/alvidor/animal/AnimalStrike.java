package com.alvidor.animal;

import com.alvidor.combat.limb.BodyZones;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.swing.ActiveSwing;
import com.alvidor.combat.swing.BladeBox;
import com.alvidor.combat.swing.BlockDefence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.AABB;

/** Active melee for animals. Geometry is baked from the rig clips, not scripted per species. */
final class AnimalStrike {

    /** Active window on the attack clip, as a fraction of its length. */
    static final float FROM = 0.38f, TO = 0.64f;

    /**
     * Sampled frames per tick. k runs from 1, so the start of the interval is not re-sampled
     * because the previous tick already covered it.
     */
    private static final int SUBSTEPS = 3;
    /** Base padding added to each strike box. */
    private static final double PAD = 0.18;

    /**
     * Entity ids already struck in this swing. begin() clears it, so no victim is hit twice per
     * swing.
     */
    private final Set<Integer> hit = new HashSet<>();
    /**
     * -1 means no tick has run yet in this swing. The first tick then assumes a step of 0.05 back.
     */
    private float prev = -1f;
    private int hits;

    void begin() { hit.clear(); prev = -1f; hits = 0; }

    /** Max distinct victims per swing by attack kind. */
    private static int maxTargets(String kind) {
        return switch (kind) {
            case "whip"                  -> 3;
            case "stomp", "headbutt",
                 "claw"                  -> 2;
            default                      -> 1;
        };
    }

    /** Forward reach and lowest/highest point of the striking parts over the active window.
     *  The clip is the same every swing, so the sweep runs once per rig, kind and side and is cached. */
    private static final java.util.Map<String, float[]> REACH = new java.util.concurrent.ConcurrentHashMap<>();

    static float[] reach(AnimalRig rig, boolean second) {
        String kind = second ? rig.motion.attack2 : rig.motion.attack;
        // The key is the rig's identity plus kind and side, so each rig object gets its own entry.
        return REACH.computeIfAbsent(System.identityHashCode(rig) + kind + second, k -> {
            var on = strikeParts(rig, kind, second);
            // Model units are sixteenths of rig.scale. For example, scale 1 and 32 units give 2.0.
            float k2 = rig.scale / 16f;
            float fwd = 0, lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
            var wd = new org.joml.Matrix4f[rig.parts.size()];
            var v = new org.joml.Vector3f();
            // This samples 0.38 to 0.64 in steps of 0.02, which is 14 frames. The epsilon keeps
            // the last frame despite float drift.
            for (float t = FROM; t <= TO + 1e-4f; t += 0.02f) {
                var in = new AnimalAnimator.In();
                in.time = 1f; in.attack = t; in.attack2 = second;
                var pose = AnimalAnimator.newPose(rig);
                AnimalAnimator.compute(rig, in, pose);
                for (int i = 0; i < wd.length; i++) {
                    var p = rig.parts.get(i);
                    // Pose holds 8 floats per part: x, y, z rotation at 0..2 and offset at 3..5.
                    int o = i * 8;
                    // A parent's matrix must already be built, so rig.parts must list parents
                    // before children.
                    wd[i] = (p.parent >= 0 ? new org.joml.Matrix4f(wd[p.parent]) : new org.joml.Matrix4f())
                            .translate(p.ox + pose[o + 3], p.oy + pose[o + 4], p.oz + pose[o + 5])
                            .rotateZYX(p.rz + pose[o + 2], p.ry + pose[o + 1], p.rx + pose[o]);
                    // The skip comes after the matrix is built, so children of non-striking parts
                    // still get their parent transform.
                    if (!on[i]) continue;
                    for (float[] c : p.cubes)
                        for (int bit = 0; bit < 8; bit++) {
                            // Bits 0..2 of the corner index choose origin or origin+size on x, y
                            // and z, giving the 8 corners of the cube.
                            wd[i].transformPosition(v.set(
                                    c[0] + (bit & 1) * c[3],
                                    c[1] + ((bit >> 1) & 1) * c[4],
                                    c[2] + ((bit >> 2) & 1) * c[5]));
                            // Forward is -z. fwd starts at 0, so it is never negative.
                            fwd = Math.max(fwd, -v.z * k2);
                            // height above the model's ground line (y = 24, y grows downward)
                            lo = Math.min(lo, (24 - v.y) * k2);
                            hi = Math.max(hi, (24 - v.y) * k2);
                        }
                }
            }
            // With no striking parts, lo stays at MAX_VALUE and hi at -MAX_VALUE.
            return new float[] { fwd, lo, hi };
        });
    }

    /** Parts that deal damage, by attack kind and side; unknown kinds fall back to the head. */
    static boolean[] strikeParts(AnimalRig rig, String kind, boolean second) {
        var on = new boolean[rig.parts.size()];
        String sd = second ? "r" : "l";
        for (int i = 0; i < on.length; i++) {
            String n = rig.parts.get(i).name;
            on[i] = switch (kind) {
                // Rigs with a "clawl_lower" part stab with their claws; the others stab with the
                // front legs.
                case "stab" -> rig.idx("clawl_lower") >= 0
                        ? n.startsWith("claw")
                        : n.startsWith("leg0");
                case "headbutt" -> n.equals("head");
                case "bite" -> n.equals("jaw") || n.equals("head");
                case "pincer" -> n.equals("claw" + sd + "_lower");
                case "claw" -> n.equals("leg0" + sd) || n.startsWith("leg0" + sd + "_") || n.startsWith("claw" + sd);
                case "stomp" -> n.equals("leg0l") || n.equals("leg0r") || n.startsWith("leg0l_") || n.startsWith("leg0r_");
                // Any whip part whose name ends in "0" is left out.
                case "whip" -> n.startsWith("whip") && !n.endsWith("0");
                default -> n.equals("head");
            };
        }
        return on;
    }

    <T extends PathfinderMob & KenshiAnimalEntity> void tick(T mob, float p01) {
        // The interval this tick covers runs from p0 to p01.
        float p0 = prev < 0 ? p01 - 0.05f : prev;
        prev = p01;
        // Nothing happens unless this tick's interval overlaps the active window.
        if (p01 < FROM || p0 > TO) return;

        var s = mob.species();
        var rig = AnimalRig.get(s.rig);
        boolean second = mob.anim().attack2;
        String kind = second ? rig.motion.attack2 : rig.motion.attack;
        int max = maxTargets(kind);
        // Once the cap is reached, the rest of the swing does nothing.
        if (hits >= max) return;
        var on = strikeParts(rig, kind, second);

        // Build the sweep volume from sampled frames between the last tick and this one so a fast
        // strike can't pass over a small mob.
        var boxes = new ArrayList<BladeBox>();
        var in = new AnimalAnimator.In();
        // The interval is clamped to the window. For example, p0 0.30 and p01 0.45 sample at about
        // 0.403, 0.427 and 0.45.
        float q0 = Math.max(FROM, p0), q1 = Math.min(TO, p01);
        for (int k = 1; k <= SUBSTEPS; k++) {
            float t = q0 + (q1 - q0) * k / SUBSTEPS;
            // Input is rebuilt for each substep, then the attack fields are overwritten.
            mob.anim().input(mob, 1f, s, mob.worldScale(), in);
            in.attack = t;
            in.attack2 = second;
            // Each unit of m_20206_ adds 0.04. For example, 2 gives a pad of 0.26.
            double pad = PAD + 0.04 * mob.m_20206_(); // bigger animal, longer threat reach
            for (var b : AnimalBodyBoxes.boxes(mob, mob, in, on)) boxes.add(BladeBox.oriented(
                    b.c(), b.ax(), b.ay(), b.az(),
                    b.hx() + pad, b.hy() + pad, b.hz() + pad));
        }
        // None of the striking parts produced a box.
        if (boxes.isEmpty()) return;
        var sweep = boxes.toArray(new BladeBox[0]);

        if (com.alvidor.combat.swing.SwingDebug.on()) {
            for (var b : boxes) {
                var c = b.corners();
                for (int[] e : com.alvidor.combat.swing.BladeBox.EDGES)
                    com.alvidor.combat.swing.SwingDebug.seg(c[e[0]], c[e[1]], com.alvidor.combat.swing.SwingDebug.SWEEP);
            }
        }

        // Broad-phase around the mob, then the exact per-zone test; nearest first so the
        // target cap takes the closest.
        double r = mob.m_20205_() + s.reachBonus() + 3;
        // This is a cheap box, r wide on each side and 2 high. The exact test follows below.
        AABB area = mob.m_20191_().m_82377_(r, 2, r);
        var found = mob.m_9236_().m_6443_(LivingEntity.class, area,
                e -> e != mob && e.m_6084_() && !hit.contains(e.m_19879_()) && accepts(mob, e));
        found.sort((a, b) -> Double.compare(mob.m_20280_(a), mob.m_20280_(b)));
        for (var e : found) {
            if (hits >= max) break;
            var zone = BodyZones.hitBy(e, sweep);
            // Entities with server zones must be hit in a zone. touchesBox only answers for those
            // without zones.
            if (zone == null && !touchesBox(sweep, e)) continue;
            if (!mob.m_142582_(e)) continue;
            // The victim is recorded before land(), so a blocked or parried hit still uses up a
            // slot and is not retried.
            hit.add(e.m_19879_());
            hits++;
            land(mob, e, zone, kind);
        }
    }

    /** Box overlap for an entity without server hit zones: tests its padded bounding box
     *  against the sweep instead. */
    private static boolean touchesBox(BladeBox[] boxes, LivingEntity e) {
        // Entities with server zones are left to BodyZones.hitBy.
        if (!com.alvidor.combat.limb.BodyZones.serverBoxesEmpty(e)) return false;
        var aabb = e.m_20191_().m_82400_(0.05);
        for (var b : boxes) if (b.hits(aabb)) return true;
        return false;
    }

    private static <T extends PathfinderMob & KenshiAnimalEntity> boolean accepts(T mob, LivingEntity e) {
        // Kin are never hit.
        if (e instanceof Mob m && mob.social().kin(m)) return false;
        // The current target and the last attacker are always fair game, once the kin check has
        // passed.
        if (e == mob.m_5448_() || e == mob.m_21188_()) return true;
        // Anything else only when an aggressive animal counts it as prey.
        return mob.social().temper() == AnimalSpecies.Temper.AGGRESSIVE && AnimalTargets.isPrey(mob, e);
    }

    private static <T extends PathfinderMob & KenshiAnimalEntity> void land(T mob, LivingEntity e, LimbType zone, String kind) {
        float dmg = (float) mob.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
        // The victim's own stance answers first: a block or parry absorbs the hit.
        var gate = BlockDefence.resolve(e, mob);
        if (gate == BlockDefence.Result.BLOCKED || gate == BlockDefence.Result.PARRIED) {
            BlockDefence.onDamageAbsorbed(e, dmg);
            if (BlockDefence.guardOf(e) == BlockDefence.Guard.SHIELD) BlockDefence.wearShield(e, dmg);
            mob.m_5496_(net.minecraft.sounds.SoundEvents.f_12346_, 1.0f,
                    gate == BlockDefence.Result.PARRIED ? 0.7f : 0.9f);
            return;
        }
        // Route the damage to the chosen zone like a player hit, then clear the aim.
        BodyZones.aimNext(e, zone);
        boolean hit;
        try {
            // Zero damage skips the strike. The finally block still clears the aim, even if strike
            // throws.
            hit = dmg > 0 && ActiveSwing.strike(e, mob.m_269291_().m_269333_(mob), dmg);
        } finally {
            BodyZones.aimNext(e, null);
        }
        if (!hit) return;

        mob.m_21335_(e);
        // Each landed hit trains a kept animal.
        var keep = mob.keep();
        if (keep != null) keep.gainXp(1.0f, 0.5f);
        // A bite knocks back at 0.3 of the attribute; every other kind at 0.8.
        double kb = mob.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22282_) * (kind.equals("bite") ? 0.3 : 0.8);
        if (kb > 0.01) {
            // Degrees to radians. The push direction is (sin yaw, -cos yaw).
            float yaw = mob.m_146908_() * 0.017453292f;
            e.m_147240_(kb, Mth.m_14031_(yaw), -Mth.m_14089_(yaw));
        }
        net.minecraft.sounds.SoundEvent snd =
                com.alvidor.sound.KenshiSounds.animal(mob.species().voice, "attack");
        // No sound plays when the voice has no attack entry.
        if (snd != null) mob.m_5496_(snd, 1.0f, mob.m_6100_());
    }
}
