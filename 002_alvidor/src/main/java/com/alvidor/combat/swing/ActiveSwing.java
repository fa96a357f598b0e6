package com.alvidor.combat.swing;

import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.combat.CombatMath;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.FriendlyFactions;
import com.alvidor.combat.kenshi.ArmourStats;
import com.alvidor.combat.kenshi.KenshiAttack;
import com.alvidor.combat.limb.BodyZones;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.DownedPose;
import com.alvidor.diag.BattleTally;
import com.alvidor.diag.SwingProbe;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.mob.combat.CombatSense;
import com.alvidor.mount.HorseRiding;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.SwingHitPacket;
import com.alvidor.network.SwingRecoilPacket;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillConfig;
import com.alvidor.skills.XpFatigue;
import com.alvidor.sound.KenshiSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * A committed attack in flight, advanced one tick at a time on the server.
 *
 * <p>Walks the move's hit windows, collects contacts along the blade's traced path ({@link AttackTrace})
 * or, without a trace, along a ray swept across the window's sector, and lands damage.
 */
public final class ActiveSwing {

    /** Hit tolerance, in blocks. */
    public static final double HIT_TOLERANCE = 0.12;

    /** The animation being played: clip, contact timeline, and feel. */
    private final AttackMove move;
    /**
     * Extra damage factor fixed at creation, multiplied into every hit of this swing.
     */
    private final float bonusMult;
    /** Where the attacker was looking when the swing started or was released. */
    private float baseYaw;
    private float basePitch;
    /** While the wind-up is held, no time passes; this is how long it held. */
    private boolean charging;
    private int heldTicks;
    /** Ticks into the move. */
    private int tick;
    /**
     * The side this swing strikes. With strict sides, an unset side is fixed by the first victim
     * that is not on the attacker's own side.
     */
    @Nullable
    private String side;
    private final int attackerId;
    /**
     * Chooses between side-key targeting and relation-based targeting in accepts.
     */
    private final boolean strictSide;

    /**
     * Which window is currently open (-1 = none) and the multiplier carried from the last hit.
     * Resets whenever the move enters another window, so every window has its own targets.
     */
    private int window = -1;
    private float mult = 1f;
    /** Hits landed in the current window. */
    private int hits;
    private boolean cancelled;

    /** The hold ended: re-aim from the current look and continue the strike. */
    void release(LivingEntity attacker, @Nullable String side) {
        charging = false;
        baseYaw = attacker.m_146908_();
        basePitch = attacker.m_146909_();
        this.side = side;
    }

    void continueFrom(ActiveSwing prev) {
        // Resume mid-hold: never past the hold point.
        this.tick = Math.min(prev.tick, move.holdTick);
        this.heldTicks = prev.heldTicks;
        this.aimedId = prev.aimedId;
    }

    /** How long the wind-up was held, in seconds. */
    float heldSeconds() {
        // 20 ticks a second: 30 held ticks is 1.5 s.
        return heldTicks / 20f;
    }

    /** Still winding up -- hold the pose, contact nothing. */
    void setCharging(boolean on) {
        this.charging = on;
    }

    boolean charging() {
        return charging;
    }

    /** Whether the move is still at or before its hold point. */
    boolean beforeStrike() {
        return tick <= move.holdTick;
    }

    private int totalHits;
    /** Who the blade has touched -- a wide swing must not hit the same body twice in one window. */
    private final Set<Integer> alreadyHit = new HashSet<>();

    /** Whether any hit has landed. */
    private boolean landedAny;
    public boolean landedAny() {
        return landedAny;
    }

    /** Free aim: accept any victim that passes the bystander check. */
    private boolean hitEveryone;

    void setHitEveryone(boolean v) {
        this.hitEveryone = v;
    }

    /** Free aim: the entity that was aimed at. */
    private int aimedId = -1;

    void aimAt(@Nullable LivingEntity aim) {
        if (aim != null) this.aimedId = aim.m_19879_();
    }

    /** Half-thickness of a limb or a non-melee item, which has no blade to measure. */
    private static final double LIMB_HALF = 0.12;

    /** The contact the last landing came from -- the flash trail is drawn from this. */
    @Nullable SwingSector.Contact lastContact;

    /** Extra reach while mounted. */
    private static final double MOUNTED_REACH = 0.5;
    /** Extra search radius around the attacker for long bodies and lag rewinds. */
    private static final double LONG_BODY = 6.0;

    ActiveSwing(LivingEntity attacker, AttackMove move, @Nullable String side, float bonusMult, boolean strictSide) {
        this.attackerId = attacker.m_19879_();
        this.move = move;
        this.side = side;
        this.bonusMult = bonusMult;
        this.strictSide = strictSide;
        this.baseYaw = attacker.m_146908_();
        this.basePitch = attacker.m_146909_();
        // One counter per window, shared by sweep and claim landings.
        this.windowHits = new int[move.windows.length];
    }

    /** What this swing plays. */
    AttackMove move() {
        return move;
    }

    /** Ticks into the move. */
    int tick() {
        return tick;
    }

    /** One line of state for debugging: the clip, the side, and how many hits. */
    String debugSummary() {
        String mark = side == null ? "сторона не задана"
                : SwingTargeting.NO_SIDE.equals(side) ? "нет прицела (урона не будет)" : side;
        return move.clip + " · сторона " + mark + " · задето " + totalHits;
    }

    /**
     * Advance one tick. Returns false once the move has played out or the swing was cancelled.
     * A charging swing at its hold point returns true and only counts held time.
     */
    boolean advance(ServerLevel level) {
        // The attacker is looked up by id every tick, so an attacker that has unloaded or died
        // ends the swing here.
        Entity e = level.m_6815_(attackerId);
        if (!(e instanceof LivingEntity attacker) || !attacker.m_6084_()) return false;

        // Record the player's position history for lag compensation.
        if (LagComp.ON && attacker instanceof ServerPlayer sp) {
            SwingRegistry.get(level).lag.record(level, sp);
        }

        if (cancelled) return false;
        // At the hold point a charging swing freezes: tick stays put, so the same window and hold
        // pose apply until release.
        if (charging && tick >= move.holdTick) {
            heldTicks++;
            return true;
        }
        // t is the tick being played. tick already points at the next one, so the end test below
        // sees the advanced count.
        int t = tick++;

        int w = move.windowAt(t);
        if (w != window) {
            // A new window: new targets, a fully loaded multiplier.
            window = w;
            alreadyHit.clear();
            hits = 0;
            mult = 1f;
            if (w >= 0) swingSound(level, attacker);
        }
        if (w >= 0) sweep(level, attacker, move.windows[w], t);
        // Claims that arrived from the client ahead of their window: cash them when it opens.
        if (early != null && !early.isEmpty() && attacker instanceof ServerPlayer sp) {
            flushEarly(level, sp);
        }

        // Reaching totalTicks ends the swing. A swing cancelled during this tick, for example by a
        // chamber, also ends now.
        return !cancelled && tick < move.totalTicks;
    }

    void cancel() {
        this.cancelled = true;
    }

    int ticksUntilHit() {
        // Returns 0 when a window opens on the current tick and -1 when none is left to open.
        for (HitWindow w : move.windows) if (w.from >= tick) return w.from - tick;
        return -1;
    }

    private void sweep(ServerLevel level, LivingEntity attacker, HitWindow win, int tickOfMove) {
        // Two caps: hits counts this window's sweep contacts, and windowHits[window] also counts
        // claims landed for the same window.
        if (hits >= win.maxTargets || windowHits[this.window] >= win.maxTargets) return;

        Vec3 eye = attacker.m_146892_();

        ItemStack weapon = attacker.m_21205_();
        boolean limb = move.limb != null || !AttackMoves.isMeleeWeapon(weapon);
        double bladeThick = limb ? LIMB_HALF
                : Math.max(WeaponHitboxes.halfWidth(weapon), WeaponHitboxes.halfThick(weapon));
        // The search box is generous: reach, one block, and LONG_BODY around the eye. The precise
        // tests below cut it down.
        AABB box = new AABB(eye, eye).m_82400_(sectorReach(attacker, weapon) + 1 + LONG_BODY);
        Entity mount = attacker.m_20202_();
        // Living, pickable, not the mount or a fellow passenger, not already hit in this window.
        List<Entity> around = level.m_6249_(attacker, box, o -> o instanceof LivingEntity le
                && le.m_6084_() && o.m_6087_() && o != mount && !o.m_20365_(attacker)
                && !alreadyHit.contains(o.m_19879_()) && !hitKeys.contains(key(this.window, o.m_19879_())));
        if (around.isEmpty()) return;

        float yawDrag = move.maxYawDrag + mobCatchBonus(attacker);
        // The blade follows the attacker's turn only up to yawDrag degrees. With baseYaw 10,
        // current yaw 50 and yawDrag 25, drag is 25 and the sweep aims at 35.
        float drag = Mth.m_14036_(Mth.m_14177_(attacker.m_146908_() - baseYaw), -yawDrag, yawDrag);
        int phaseTick = tickOfMove - win.from;
        // p0..p1 is the slice of the window played this tick. With a window of length 4 and
        // phaseTick 1, the ray sweeps 0.25 to 0.5 of the arc.
        double p0 = (double) phaseTick / win.length();
        double p1 = (double) (phaseTick + 1) / win.length();
        Vec3 origin = new Vec3(attacker.m_20185_(), eye.f_82480_, attacker.m_20189_());
        double reach = sectorReach(attacker, weapon);

        AttackDir sdir = sectorDir(move.dir, win);
        float sarc = sectorArc(move.dir, win);
        float yaw = baseYaw + drag;

        // The blade's path: bone-traced where a trace exists, else a ray across the sector.
        var trace = AttackTraces.INSTANCE.get(move.clip);
        // Only this tick's span of the clip is sampled, from tick to tick+1 scaled by clipRate, so
        // each tick tests a fresh piece of the path.
        var sweep = trace == null ? null : BladeSweep.sample(attacker, trace,
                tickOfMove * move.clipRate, (tickOfMove + 1) * move.clipRate, limb ? null : weapon);
        AABB sweptBox = sweep == null ? null : BladeSweep.bounds(sweep, bladeThick);

        if (SwingDebug.on()) {
            SwingDebug.origin(eye);
            if (sweep != null) for (Vec3[] s : sweep) SwingDebug.seg(s[0], s[1], SwingDebug.SWEEP);
            else for (double pp : new double[]{p0, p1}) {
                SwingDebug.seg(origin, origin.m_82549_(SwingSector.rayAt(yaw, basePitch, sdir, sarc, pp).m_82490_(reach)), SwingDebug.SWEEP);
            }
        }

        // Test each candidate against its box and body parts, rewound where the lag log has it.
        List<LivingEntity> onBlade = new ArrayList<>();
        Map<LivingEntity, BodyContact> contactOf = new HashMap<>();
        for (Entity o : around) {
            AABB target = DownedPose.strikeBox(o, LIMB_HALF);
            // Rewound: the victim as the attacker saw them.
            Vec3 lagShift = SwingRegistry.get(level).lag.rewind(attacker, o, level.m_46467_());
            if (lagShift != null) target = target.m_82383_(lagShift);
            List<Map.Entry<LimbType, AABB>> parts = partsAt((LivingEntity) o, lagShift);

            BodyContact bc;
            if (sweep != null) {
                // The cheap bounds test runs first. Only boxes the swept path's bounds touch go on
                // to the per-part trace.
                if (!sweptBox.m_82381_(target)) continue;
                bc = bladeOnBody(sweep, bladeThick, target, parts, yaw);
            } else {
                SwingSector.Contact c = SwingSector.test(origin, yaw, basePitch, sdir, sarc,
                        p0, p1, reach, bladeThick, target);
                if (c == null) continue;
                bc = onBody(origin, c, target, parts,
                        b -> SwingSector.test(origin, yaw, basePitch, sdir, sarc, p0, p1, reach, bladeThick, b));
            }
            if (bc == null) continue;
            if (lagShift != null) {
                // Contacts were found against the rewound body. Shifting back by the negated
                // offset puts the point on the victim where it stands now.
                bc = new BodyContact(bc.contact().shifted(lagShift.m_82548_()), bc.zone());
            }
            contactOf.put((LivingEntity) o, bc);
            onBlade.add((LivingEntity) o);
        }

        // Land on the nearest first; each further hit is weaker.
        onBlade.sort((a, b) -> Double.compare(origin.m_82557_(a.m_20182_()), origin.m_82557_(b.m_20182_())));
        for (LivingEntity hit : onBlade) {
            if (cancelled || hits >= win.maxTargets || windowHits[this.window] >= win.maxTargets) break;
            SwingSector.Contact c = contactOf.get(hit).contact();

            // The body part where the blade hit.
            LimbType zone = contactOf.get(hit).zone();
            // Animals only take hits on a body part.
            if (zone == null && hit instanceof KenshiAnimalEntity) continue;

            // Order matters. accepts may fix the strict side, and it runs before the line-of-sight
            // test, so a victim that then fails line of sight has still set the side.
            if (!accepts(attacker, hit)) {
                SwingDebug.box(hit.m_20191_(), SwingDebug.REJECT);
                continue;
            }
            // A contact must be in the attacker's line of sight.
            if (!attacker.m_142582_(hit)) {
                SwingDebug.box(hit.m_20191_(), SwingDebug.BLOCKED);
                continue;
            }
            SwingDebug.box(hit.m_20191_(), SwingDebug.HIT);
            SwingDebug.seg(eye, c.point(), SwingDebug.HIT);
            lastContact = c;
            land(attacker, hit, win, zone);
        }
    }

    /** Reach for the current move and weapon. */
    private double sectorReach(LivingEntity attacker, ItemStack weapon) {
        return sectorReach(attacker, move, weapon);
    }

    /** Reach for a move and weapon. */
    public static double sectorReach(LivingEntity attacker, AttackMove move, ItemStack weapon) {
        if (move.limb != null || !AttackMoves.isMeleeWeapon(weapon)) {
            // A limb move uses its own reach. Any other non-melee item gets a flat 1.4 blocks, and
            // only melee weapons gain the mounted bonus.
            return move.limb != null ? move.reach : 1.4;
        }
        return WeaponLength.reach(attacker, weapon)
                // Mounted attackers reach a little further.
                + (attacker.m_20202_() != null ? MOUNTED_REACH : 0.0);
    }

    /** Half-thickness of the blade for a move and weapon. */
    public static double sectorThickness(AttackMove move, ItemStack weapon) {
        boolean limb = move.limb != null || !AttackMoves.isMeleeWeapon(weapon);
        return limb ? LIMB_HALF
                : Math.max(WeaponHitboxes.halfWidth(weapon), WeaponHitboxes.halfThick(weapon));
    }

    /**
     * The sector a window sweeps: a thrust stays a thrust, a vertical window sweeps up, anything
     * else keeps the move's side.
     */
    public static AttackDir sectorDir(AttackDir dir, HitWindow win) {
        if (dir == AttackDir.THRUST) return AttackDir.THRUST;
        if (win.plane == HitWindow.Plane.VERTICAL) return AttackDir.UP;
        return dir == AttackDir.LEFT ? AttackDir.LEFT : AttackDir.RIGHT;
    }
    /** A thrust's arc is capped at 40 degrees. */
    public static float sectorArc(AttackDir dir, HitWindow win) {
        return dir == AttackDir.THRUST ? Math.min(win.arcDeg, 40f) : win.arcDeg;
    }

    /** Where the blade met the body and which part answered; a null zone means no part did. */
    public record BodyContact(SwingSector.Contact contact, @Nullable LimbType zone) {}

    /** Body part boxes, shifted by the lag rewind when there is one. */
    private static List<Map.Entry<LimbType, AABB>> partsAt(LivingEntity v, Vec3 shift) {
        List<Map.Entry<LimbType, AABB>> parts = BodyZones.partBounds(v);
        return shift != null ? shifted(parts, shift) : parts;
    }

    private static List<Map.Entry<LimbType, AABB>> shifted(List<Map.Entry<LimbType, AABB>> parts, Vec3 d) {
        ArrayList<Map.Entry<LimbType, AABB>> out = new ArrayList<>(parts.size());
        for (Map.Entry<LimbType, AABB> e : parts) out.add(Map.entry(e.getKey(), e.getValue().m_82383_(d)));
        return out;
    }

    /**
     * Resolve a broad-phase contact to a body part: the part contact nearest the broad contact's
     * height and the origin wins.
     * @param test plots the contact against a box
     */
    public static @Nullable BodyContact onBody(Vec3 origin, SwingSector.Contact broad, AABB target,
            List<Map.Entry<LimbType, AABB>> parts, Function<AABB, SwingSector.Contact> test) {
        // Without part boxes the broad contact stands, with no zone.
        if (parts.isEmpty()) return new BodyContact(broad, null);
        SwingSector.Contact best = null;
        LimbType zone = null;
        double bestScore = Double.MAX_VALUE;
        for (Map.Entry<LimbType, AABB> e : parts) {
            SwingSector.Contact c = test.apply(e.getValue());
            if (c == null) continue;
            double dx = c.point().f_82479_ - origin.f_82479_, dz = c.point().f_82481_ - origin.f_82481_;
            // Vertical distance from the broad contact counts double against horizontal distance
            // from the origin, so the part at the struck height wins over a nearer part at another
            // height.
            double score = Math.abs(c.point().f_82480_ - broad.point().f_82480_) * 2 + Math.sqrt(dx * dx + dz * dz);
            if (score < bestScore) { bestScore = score; best = c; zone = e.getKey(); }
        }
        // Every part missed, so the body is not hit, even though its box was.
        if (best == null) return null;
        // h is the contact height as a fraction of the box height. The 0.001 floor avoids dividing
        // by zero on a flat box.
        double h = (best.point().f_82480_ - target.f_82289_) / Math.max(0.001, target.f_82292_ - target.f_82289_);
        return new BodyContact(new SwingSector.Contact(best.point(), broad.motion(), Mth.m_14008_(h, 0, 1), broad.side()), zone);
    }

    /** Which part the traced blade reaches first, and on which side of the body it met it. */
    public static @Nullable BodyContact bladeOnBody(Vec3[][] sweep, double thick, AABB target,
            List<Map.Entry<LimbType, AABB>> parts, float attackerYaw) {
        BladeSweep.Hit best = null;
        LimbType zone = null;
        if (parts.isEmpty()) {
            best = BladeSweep.first(sweep, target, thick);
        } else {
            for (Map.Entry<LimbType, AABB> e : parts) {
                BladeSweep.Hit h = BladeSweep.first(sweep, e.getValue(), thick);
                // The earliest contact along the sweep wins, not the nearest part.
                if (h != null && (best == null || h.time() < best.time())) { best = h; zone = e.getKey(); }
            }
        }
        if (best == null) return null;
        double h = (best.point().f_82480_ - target.f_82289_) / Math.max(0.001, target.f_82292_ - target.f_82289_);
        // Side of the body the blade met, measured across the attacker's facing.
        double yaw = Math.toRadians(attackerYaw);
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        // The half-width is floored at 0.15 so thin bodies do not snap to ±1. An offset of 0.2 on
        // a box 0.6 wide gives 0.2/0.3 ≈ 0.67.
        double half = Math.max(0.15, (target.f_82291_ - target.f_82288_) / 2);
        double side = Mth.m_14008_(-((best.point().f_82479_ - target.m_82399_().f_82479_) * -rx
                + (best.point().f_82481_ - target.m_82399_().f_82481_) * -rz) / half, -1, 1);
        return new BodyContact(new SwingSector.Contact(best.point(), best.motion(), Mth.m_14008_(h, 0, 1), side), zone);
    }

    /**
     * Free-aim victims: the aimed entity and anything that is not a Kenshi mob are fine; a Kenshi
     * mob only when it is fighting the attacker, is the attacker's target, or the attacker is one
     * it should attack.
     */
    private boolean bystanderOk(LivingEntity attacker, LivingEntity victim) {
        if (victim.m_19879_() == aimedId) return true;
        if (victim instanceof KenshiMobBase npc) {
            // Already fighting the attacker.
            if (npc.m_5448_() == attacker || npc.m_21188_() == attacker) return true;
            if (attacker instanceof Mob m && m.m_5448_() == victim) return true;
            return DispositionResolver.shouldAttack(npc, attacker);
        }
        return true;
    }

    private boolean accepts(LivingEntity attacker, LivingEntity victim) {
        // Players never hit those their friendly factions shield.
        if (attacker instanceof Player p
                && FriendlyFactions.shieldedFrom(p, victim)) return false;
        // Free aim goes through the bystander check.
        if (hitEveryone) return bystanderOk(attacker, victim);

        // Without strict sides, victims are judged by relation: own side never, then whoever last
        // hurt the attacker, then a mob's target, then disposition.
        if (!strictSide) {
            // Never the attacker's own side.
            if (SwingTargeting.sameSide(attacker, victim)) return false;

            // Whoever last hurt the attacker is fair game.
            if (victim == attacker.m_21188_()) return true;

            // So is a mob's current target.
            if (attacker instanceof Mob m && m.m_5448_() == victim) return true;

            return DispositionResolver.shouldAttack(attacker, victim);
        }

        String vs = SwingTargeting.sideKey(victim);
        // The first accepted victim fixes the side, and every later victim in this swing must
        // share it.
        if (side == null) {
            // A swing never turns on its own side; anyone else fixes the side.
            if (vs.equals(SwingTargeting.sideKey(attacker))) return false;

            side = vs;
            return true;
        }
        return side.equals(vs);
    }

    // =====================================================================================
    // Land a hit: block resolution first, then damage, sounds, trail and knockback.
    // =====================================================================================

    private void land(LivingEntity attacker, LivingEntity victim, HitWindow win, @Nullable LimbType zone) {
        float base = (float) attacker.m_21133_(Attributes.f_22281_);
        // Limb attacks never fall below the attacker's unarmed base, even when the attack
        // attribute is lower.
        if (move.limb != null) base = Math.max(base, CombatMath.unarmedBase(attacker));

        DamageSource src = attacker instanceof Player p
                ? attacker.m_9236_().m_269111_().m_269075_(p)
                : attacker.m_9236_().m_269111_().m_269333_(attacker);

        // Every factor multiplies, so a zero anywhere, such as a zero attribute, gives zero damage
        // and strike is skipped.
        float dmg = base * mult * bonusMult * win.damageMult * strikePower(attacker, victim);
        // Can the attack land at all? Limb attacks are never defended here.
        BlockDefence.Result def = move.limb != null
                ? BlockDefence.Result.NONE
                : BlockDefence.resolve(victim, attacker, move, heldSeconds(), dmg);
        SwingProbe.landed(attacker, victim,
                def == BlockDefence.Result.BLOCKED || def == BlockDefence.Result.PARRIED
                        || def == BlockDefence.Result.CHAMBER);
        switch (def) {
            // A chamber deals no damage but still counts as a hit, so the same body cannot be
            // chambered twice in one window.
            case CHAMBER -> { onChamber(attacker, victim); markHit(victim, win); return; }
            case BLOCKED, PARRIED -> {
                // The guard took the blow; a shield wears from it.
                BlockDefence.onDamageAbsorbed(victim, dmg);
                BattleTally.block(victim);
                if (BlockDefence.guardOf(victim) == BlockDefence.Guard.SHIELD)
                    BlockDefence.wearShield(victim, dmg);
                onBlocked(attacker, victim,
                        def == BlockDefence.Result.PARRIED ? BlockDefence.STUN_PARRIED : BlockDefence.STUN_BLOCKED,
                        BlockDefence.staggers(attacker, victim, move, holdPower(heldSeconds())));
                markHit(victim, win);
                return;
            }
            case CRUSHED -> onCrushed(attacker, victim);
            default -> {}
        }
        boolean hurt = false;

        // Debug: outline the struck zone.
        if (SwingDebug.on() && zone != null) {
            for (var z : BodyZones.worldCorners(victim)) {
                if (z.getKey() != zone) continue;
                Vec3[] c = z.getValue();
                for (int i = 0; i < 8; i++) for (int bit = 1; bit < 8; bit <<= 1) {
                    if ((i & bit) == 0) SwingDebug.seg(c[i], c[i | bit], SwingDebug.HIT);
                }
            }
        }
        BodyZones.aimNext(victim, zone);
        boolean dead = false;
        KenshiAttack.begin(attacker,
                base > 0f ? dmg / base : 1f);
        // finally clears the aimed zone and ends the attack context even if the damage call
        // throws, so neither leaks into the next unrelated hit.
        try {
            hurt = dmg > 0 && strike(victim, src, dmg);
        } finally {
            BodyZones.aimNext(victim, null);
            KenshiAttack.end();
        }
        if (hurt) {
            landedAny = true;
            // Power is damage as a share of the victim's max health, with health floored at 1. A 6
            // damage hit on 20 max health gives 0.3.
            hitSound(attacker, victim, zone, dmg / Math.max(1f, victim.m_21233_()));
            flashTrail(attacker, victim, lastContact, dmg / Math.max(1f, victim.m_21233_()), zone);
            attacker.m_21335_(victim);
            knockback(attacker, victim);
            attacker.m_19970_(attacker, victim);
            wearWeapon(attacker, victim);
            dead = !victim.m_6084_();
        }
        // A landed hit interrupts the victim's own swing.
        if (hurt) SwingRegistry.get(victim.m_9236_()).interrupt(victim);
        // A landed polearm thrust stops the victim's charge.
        if (hurt && move.dir == AttackDir.THRUST
                && AttackMoves.classOf(attacker.m_21205_()) == AttackMoves.WeaponClass.POLEARM) {
            HorseRiding.spearStop(victim);
        }
        markHit(victim, win);
        // Each landing that got past the defence weakens the next target in this window: 1, 0.55,
        // 0.3025. Blocks and chambers return earlier and do not decay it.
        mult *= AttackMoves.CLEAVE_FALLOFF;
        // Kill credit last.
        if (dead && attacker instanceof KenshiMobBase mob) mob.onKilledEnemy(victim);
    }

    /** A player's weapon takes wear from each landed hit. */
    private static void wearWeapon(LivingEntity attacker, LivingEntity victim) {
        if (attacker instanceof Player p) {
            ItemStack weapon = p.m_21205_();
            if (!weapon.m_41619_() && weapon.m_41763_()) weapon.m_41640_(victim, p);
        }
    }

    /** The whoosh for the move: kick, fist, heavy weapon or blade. */
    private void swingSound(ServerLevel level, LivingEntity attacker) {
        SoundEvent sound = move.limb != null
                ? (move.limb.isLeg() ? KenshiSounds.SWING_KICK.get()
                                     : KenshiSounds.SWING_FIST.get())
                : (AttackMoves.isBigWeapon(attacker.m_21205_())
                        ? KenshiSounds.SWING_HEAVY.get()
                        : KenshiSounds.SWING_BLADE.get());
        level.m_6263_(null, attacker.m_20185_(), attacker.m_20186_() + attacker.m_20206_() * 0.6,
                attacker.m_20189_(), sound, attacker.m_5720_(), 0.8f, 0.92f + attacker.m_217043_().m_188501_() * 0.16f);
    }

    /** Clears the hurt cooldown first, so every contact of a swing can deal damage. */
    public static boolean strike(LivingEntity victim, DamageSource src, float dmg) {
        // This clears the countdown for every source, so another attacker's hit in the same tick
        // is not absorbed either.
        victim.f_19802_ = 0;
        return victim.m_6469_(src, dmg);
    }

    private void hitSound(LivingEntity attacker, LivingEntity victim, @Nullable LimbType zone, float power) {
        // Robots get their own hit sound.
        boolean robot = FirstAid.isRobot(victim);
        SoundEvent base;
        if (robot) base = KenshiSounds.HIT_ROBOT.get();
        else if (move.limb != null) base = KenshiSounds.HIT_FIST.get();
        else if (AttackMoves.isBigWeapon(attacker.m_21205_()))
            base = KenshiSounds.HIT_HEAVY.get();
        else base = KenshiSounds.HIT_LIGHT.get();

        // Harder hits sound lower.
        float pw = Mth.m_14036_(power, 0f, 1f);
        RandomSource rnd = victim.m_217043_();
        // With full power and no thrust, the base pitch is 0.83, and random jitter of ±6% follows.
        float pitch = (0.95f - 0.12f * pw)
                // thrusts sound a little higher
                * (move.dir == AttackDir.THRUST ? 1.08f : 1f)
                * (0.94f + rnd.m_188501_() * 0.12f);
        // The armour over the struck zone changes the sound.
        ArmourStats.Material material = robot ? null : armourAt(victim, zone);
        if (material == ArmourStats.Material.LEATHER) pitch *= 0.88f;

        // Played between the two bodies.
        Vec3 at = contactPoint(attacker, victim);
        SoundSource src = attacker.m_5720_();
        victim.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, base, src, 0.85f + 0.4f * pw, pitch);

        if (material == ArmourStats.Material.PLATE || material == ArmourStats.Material.CHAIN) {
            boolean chain = material == ArmourStats.Material.CHAIN;
            victim.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                    KenshiSounds.HIT_ROBOT.get(), src,
                    chain ? 0.4f : 0.7f, (chain ? 1.35f : 1.12f) * (0.95f + rnd.m_188501_() * 0.1f));
        }
        if (zone == LimbType.HEAD && !robot && move.limb == null) {
            victim.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                    KenshiSounds.HIT_HEAVY.get(), src,
                    0.45f + 0.3f * pw, 0.7f + rnd.m_188501_() * 0.08f);
        }
    }

    /** The material of the armour covering the struck zone most, if it covers more than 30%. */
    private static @Nullable ArmourStats.Material armourAt(LivingEntity victim, @Nullable LimbType zone) {
        if (zone == null) return null;
        ArmourStats.Material best = null;
        // Coverage must be strictly above 0.3. The best-covering piece wins, and a tie keeps the
        // earlier one.
        float cover = 0.3f;
        for (ItemStack st : victim.m_6168_()) {
            if (!(st.m_41720_() instanceof KenshiArmorItem a)) continue;
            float c = a.coverage.getOrDefault(zone, 0f);
            if (c > cover) { cover = c; best = a.spec.material(); }
        }
        return best;
    }

    /** Sends the hit trail to players within 64 blocks of the attacker. */
    private static void flashTrail(LivingEntity attacker, LivingEntity victim,
                                   @Nullable SwingSector.Contact c, float power, @Nullable LimbType zone) {
        if (!(attacker.m_9236_() instanceof ServerLevel sl)) return;
        SwingHitPacket pkt = SwingHitPacket.hit(attacker.m_20148_(), victim.m_19879_(), c, power, zone);
        for (ServerPlayer p : sl.m_6907_()) {
            // The distance compared is squared, 4096, which is 64 blocks.
            if (p.m_20280_(attacker) <= 64 * 64) {
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), pkt);
            }
        }
    }

    private void markHit(LivingEntity victim, HitWindow win) {
        // Windows are matched by reference. A window not in this move gives -1 and only adds to
        // totalHits.
        int w = indexOf(win);
        if (w >= 0) {
            hitKeys.add(key(w, victim.m_19879_()));
            windowHits[w]++;
        }
        // Hits in the open window also count toward its own target cap.
        if (w == this.window) { alreadyHit.add(victim.m_19879_()); hits++; }
        totalHits++;
    }

    private int indexOf(HitWindow win) {
        for (int i = 0; i < move.windows.length; i++) if (move.windows[i] == win) return i;
        return -1;
    }

    private static long key(int w, int id) {
        // The window index goes in the high 32 bits and the id in the low 32. The mask stops a
        // negative id from sign-extending over the window. key(2, 5) is 0x0000000200000005.
        return ((long) w << 32) | (id & 0xffffffffL);
    }

    private final Set<Long> hitKeys = new HashSet<>();
    private final int[] windowHits;

    // =====================================================================================
    // Lag compensation: contacts claimed by the client, checked here against the window, the
    // sector or blade trace, and the lag log.
    // =====================================================================================

    /** Box padding for a claim when the victim's shown position is known. */
    private static final double CLAIM_SLACK = 0.4;
    /** At most this many early claims are held. */
    private static final int EARLY_MAX = 6;
    /** Cap on the padding grown from the victim's speed. */
    private static final double CLAIM_SLACK_MAX = 1.6;
    /** Claims are accepted this many ticks past the window's end, on top of the rewind. */
    private static final int CLAIM_LATE_TICKS = 3;

    /** Claims that arrived ahead of their window -- cashed when the window opens. */
    private static final class EarlyClaim {
        final int victimId;
        final int w;
        final double viewTick;
        EarlyClaim(int id, int w, double viewTick) { this.victimId = id; this.w = w; this.viewTick = viewTick; }
    }
    private @Nullable ArrayList<EarlyClaim> early;

    private void defer(LivingEntity victim, int w, double viewTick) {
        if (early == null) early = new ArrayList<>(2);
        // Past EARLY_MAX, further early claims are dropped, and one claim is kept per victim and
        // window.
        if (early.size() >= EARLY_MAX) return;
        for (EarlyClaim c : early) if (c.victimId == victim.m_19879_() && c.w == w) return;
        early.add(new EarlyClaim(victim.m_19879_(), w, viewTick));
    }

    private void flushEarly(ServerLevel level, ServerPlayer attacker) {
        // Iterating backwards lets entries be removed without skipping the next one.
        for (int i = early.size() - 1; i >= 0; i--) {
            EarlyClaim c = early.get(i);
            // The trigger, one tick before the window's start, matches claim's own early gate, so
            // a replayed claim is never deferred again.
            if (tick >= move.windows[c.w].from - 1) {
                early.remove(i);
                // A victim that is gone by now is dropped silently.
                if (level.m_6815_(c.victimId) instanceof LivingEntity v) {
                    claim(level, attacker, v, c.w, c.viewTick);
                }
            }
        }
    }

    /** Blade speed, in blocks per second, on foot. */
    private static final float BLADE_SPEED_FOOT = 19.5f;
    /** Blade speed, in blocks per second, when either side is mounted. */
    private static final float BLADE_SPEED_MOUNTED = 15.5f;

    /** Base extra yaw drag, in degrees, a mob's swing may follow. */
    private static final float MOB_CATCH_MIN_DEG = 20f;

    /** Extra yaw drag, in degrees, at full melee attack skill. */
    private static final float MOB_CATCH_SKILL_DEG = 30f;

    private static float mobCatchBonus(LivingEntity attacker) {
        if (!(attacker instanceof Mob)) return 0f;
        // Skill is read as 0..100 and clamped. At skill 50 with combat sense 1 the bonus is 20 +
        // 15 = 35 degrees. Players always get 0.
        float f = Mth.m_14036_(EntitySkills.get(
                attacker, KenshiSkill.MELEE_ATTACK) / 100f, 0f, 1f);
        // Scaled by the mob's combat sense.
        return CombatSense.attack(attacker)
                * (MOB_CATCH_MIN_DEG + MOB_CATCH_SKILL_DEG * f);
    }

    boolean claim(ServerLevel level, ServerPlayer attacker, LivingEntity victim, int w, double viewTick) {
        // Claims are refused while winding up. A held swing must be released before it can land.
        if (cancelled || charging) return false;
        if (w < 0 || w >= move.windows.length) return false;
        if (victim == attacker || !victim.m_6084_()) return false;
        HitWindow win = move.windows[w];
        // A claim may arrive after its window closed, but not by more than the rewind plus a margin.
        int late = LagComp.rewindTicks(attacker) + CLAIM_LATE_TICKS;
        double held = tick;
        // Claims more than one tick ahead of the window are deferred, not rejected, and are
        // retried by flushEarly.
        if (held < win.from - 1) { defer(victim, w, viewTick); return false; }
        if (held > win.to + late) return false;
        if (hitKeys.contains(key(w, victim.m_19879_())) || windowHits[w] >= win.maxTargets) return false;
        // Never the attacker's mount or a fellow passenger.
        if (victim == attacker.m_20202_() || victim.m_20365_(attacker)) return false;

        ItemStack weapon = attacker.m_21205_();
        boolean limb = move.limb != null || !AttackMoves.isMeleeWeapon(weapon);
        double bladeThick = limb ? LIMB_HALF
                : Math.max(WeaponHitboxes.halfWidth(weapon), WeaponHitboxes.halfThick(weapon));
        // Where the victim was shown to the client; without that, pad the box by its speed instead.
        Vec3 seen = SwingRegistry.get(level).lag.shiftAt(level, victim, viewTick);
        // Without the victim's shown position, padding grows with horizontal speed per tick times
        // late ticks, capped at 1.6. At 0.2 blocks per tick and 7 late ticks, 0.4 + 1.4 = 1.8 is
        // capped to 1.6.
        double touch = seen != null ? CLAIM_SLACK
                : Math.min(CLAIM_SLACK_MAX,
                    CLAIM_SLACK + Math.sqrt(victim.m_20184_().f_82479_ * victim.m_20184_().f_82479_
                        + victim.m_20184_().f_82481_ * victim.m_20184_().f_82481_) * late);
        Vec3 origin = new Vec3(attacker.m_20185_(), attacker.m_20188_(), attacker.m_20189_());
        float yawDrag = move.maxYawDrag;
        float drag = Mth.m_14036_(Mth.m_14177_(attacker.m_146908_() - baseYaw), -yawDrag, yawDrag);
        AABB box = DownedPose.strikeBox(victim, LIMB_HALF);
        if (seen != null) box = box.m_82383_(seen);
        var trace = AttackTraces.INSTANCE.get(move.clip);
        if (trace != null) {
            // The whole window's blade path against the padded box.
            var sweep = BladeSweep.sample(attacker, trace,
                    win.from * move.clipRate, (win.to + 1) * move.clipRate,
                    limb ? null : weapon);
            if (sweep == null) return false;
            if (BladeSweep.first(sweep, box, bladeThick + touch) == null) return false;
            var parts = new ArrayList<Map.Entry<LimbType, AABB>>();
            for (Map.Entry<LimbType, AABB> e : partsAt(victim, seen))
                parts.add(Map.entry(e.getKey(), e.getValue().m_82400_(touch)));
            BodyContact bc = bladeOnBody(sweep, bladeThick, box.m_82400_(touch), parts, attacker.m_146908_());
            return landClaim(attacker, victim, win, bc != null ? bc.contact()
                    : new SwingSector.Contact(box.m_82399_(), Vec3.f_82478_, 0.6, 0), bc, seen);
        }
        AttackDir sdir = sectorDir(move.dir, win);
        float sarc = sectorArc(move.dir, win);
        float yaw = baseYaw + drag;
        SwingSector.Contact c = SwingSector.plausible(origin, yaw, basePitch, sdir, sarc,
                sectorReach(attacker, weapon), bladeThick, box, touch);
        if (c == null) return false;
        // Resolve the body part against the same padded test.
        double sl = touch;
        float sYaw = yaw, sPitch = basePitch;
        AttackDir sDir = sdir;
        float sArc = sarc;
        double sReach = sectorReach(attacker, weapon);
        BodyContact bc = onBody(origin, c, box, partsAt(victim, seen),
            b -> SwingSector.plausible(origin, sYaw, sPitch, sDir, sArc, sReach, bladeThick, b, sl));
        return landClaim(attacker, victim, win, bc != null ? bc.contact() : c, bc, seen);
    }

    /** The server-side tail of a claim: the same gates as the direct path, then the landing. */
    private boolean landClaim(ServerPlayer attacker, LivingEntity victim,
                              HitWindow win, SwingSector.Contact c, @Nullable BodyContact bc, Vec3 seen) {
        // The contact was found against the shown position and is shifted back onto the victim as
        // it stands now.
        if (seen != null) c = c.shifted(seen.m_82548_());
        // With no part from the test, the zone falls back to whichever part holds the contact
        // point, and may still be null.
        LimbType zone = bc != null ? bc.zone() : BodyZones.atPoint(victim, c.point());
        // Animals only take hits on a body part.
        if (zone == null && victim instanceof KenshiAnimalEntity) return false;
        // The same acceptance and sight gates as the sweep, so a claim cannot reach victims a
        // direct hit could not.
        if (!accepts(attacker, victim) || !attacker.m_142582_(victim)) return false;
        lastContact = c;
        land(attacker, victim, win, zone);
        return true;
    }

    /**
     * Damage factor for how long the wind-up was held, in seconds: rises to 1.25, holds, then
     * eases down to 1.1.
     */
    static float holdPower(float p) {
        // The curve is continuous. At 0.4 s the factor is 1.2, at 0.5 and 0.6 it is 1.25, and it
        // falls linearly to 1.1 at 1.1 s.
        if (p < 0.5f) return 1.0f + 0.5f * p;
        if (p < 0.6f) return 1.25f;
        if (p < 1.1f) return 0.5f * (1.2f + (1.1f - p) * 0.6f) + 0.5f;
        return 1.1f;
    }

    /** Hold power, scaled by the relative motion of the two bodies along the swing. */
    private float strikePower(LivingEntity attacker, LivingEntity victim) {
        float m = holdPower(heldSeconds());

        // Weapon up-swings hit 10% harder.
        if (move.dir == AttackDir.UP && move.limb == null) m *= 1.1f;

        float rad = attacker.m_146908_() * 0.017453292f;
        double fx = -Mth.m_14031_(rad), fz = Mth.m_14089_(rad);

        // The swing's direction of motion, by attack type.
        double rx = -Mth.m_14089_(rad), rz = -Mth.m_14031_(rad), ux = 0, uy = 0, uz = 0;
        switch (move.dir) {
            case THRUST -> { ux = fx; uz = fz; }
            case RIGHT -> { ux = -rx; uz = -rz; }
            case LEFT -> { ux = rx; uz = rz; }
            default -> { uy = -1; }
        }
        // Each entity's movement this tick, taken as current position minus previous position.
        // Relative velocity is attacker minus victim.
        double vx = attacker.m_20185_() - attacker.f_19854_ - (victim.m_20185_() - victim.f_19854_);
        double vy = attacker.m_20186_() - attacker.f_19855_ - (victim.m_20186_() - victim.f_19855_);
        double vz = attacker.m_20189_() - attacker.f_19856_ - (victim.m_20189_() - victim.f_19856_);
        boolean mounted = attacker.m_20159_() || victim.m_20159_();
        float s = (mounted ? BLADE_SPEED_MOUNTED : BLADE_SPEED_FOOT) * (move.dir == AttackDir.THRUST ? 0.93f : 1f);
        double along = (ux * vx + uy * vy + uz * vz) * 20.0; // blocks/second, along the swing
        // k is (blade speed + closing speed) / blade speed, clamped 0..3, then squared. On foot,
        // closing at 0.1 blocks per tick adds 2 blocks per second: k = 21.5/19.5 ≈ 1.10, factor ≈
        // 1.22. Moving apart fast enough gives 0.
        float k = Mth.m_14036_((float) ((s + along) / s), 0f, 3.0f);
        return m * k * k;
    }

    // =====================================================================================
    // Block, chamber, guard break: a defended blow costs the defender its guard, not its life.
    // =====================================================================================

    /** A point between the two bodies' eyes, a little lower. */
    private static Vec3 contactPoint(LivingEntity attacker, LivingEntity victim) {
        Vec3 mid = attacker.m_146892_().m_82549_(victim.m_146892_()).m_82490_(0.5);
        return new Vec3(mid.f_82479_, mid.f_82480_ - 0.25, mid.f_82481_);
    }

    /**
     * A chamber: sparks and the parry sound, defence XP for the defender, the attacker's swing
     * cancelled and stunned, and a player defender's own swing released.
     */
    private static void onChamber(LivingEntity attacker, LivingEntity victim) {
        if (!(victim.m_9236_() instanceof ServerLevel sl)) return;
        Vec3 at = contactPoint(attacker, victim);
        sparks(sl, at, victim.m_20154_(), 20, 0.65);
        sl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, KenshiSounds.PARRY.get(), SoundSource.PLAYERS, 1.0f, 1.15f);
        grantDefenceXp(victim, attacker, 7.5f);
        BlockDefence.rewardChamber(victim);
        notifyBlock(attacker, victim);
        SwingRegistry reg = SwingRegistry.get(attacker.m_9236_());
        reg.cancel(attacker);
        BlockDefence.stun(attacker, 12);
        recoil(attacker, 12);
        if (victim instanceof ServerPlayer sp) {
            reg.release(sp);
        }
    }

    /** A block or parry: the attack does not land and the attacker reels; a stagger reels the defender too. */
    private static void onBlocked(LivingEntity attacker, LivingEntity victim,
                                  int stun, boolean stagger) {
        if (!(victim.m_9236_() instanceof ServerLevel sl)) return;
        Vec3 at = contactPoint(attacker, victim);
        // A parry, with stun 12 or more, gets more and faster sparks, the parry sound and double
        // XP.
        boolean fresh = stun >= BlockDefence.STUN_PARRIED;
        sparks(sl, at, victim.m_20154_(), fresh ? 14 : 5, fresh ? 0.5 : 0.25);
        // A blade guard rings; a shield thuds.
        if (BlockDefence.guardOf(victim) == BlockDefence.Guard.BLADE) {
            sl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                    fresh ? KenshiSounds.PARRY.get() : KenshiSounds.DEFLECT.get(),
                    SoundSource.PLAYERS, 1.0f, 1.0f);
        } else {
            sl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12346_,
                    SoundSource.PLAYERS, 0.8f, 0.7f);
        }
        float xp = fresh ? 2.0f : 1.0f;
        // A blade guard earns more defence XP than a shield.
        grantDefenceXp(victim, attacker, BlockDefence.guardOf(victim) == BlockDefence.Guard.BLADE ? xp * SkillConfig.MD_XP_BLADE_BLOCK_MULT : xp);
        notifyBlock(attacker, victim);
        // The attacker's own swing is cancelled through the registry, which reaches the running
        // swing by entity, not this object directly.
        SwingRegistry.get(attacker.m_9236_()).cancel(attacker);
        BlockDefence.stun(attacker, stun);
        recoil(attacker, stun);
        if (stagger) {
            BlockDefence.stun(victim, BlockDefence.STUN_STAGGER);
            recoil(victim, BlockDefence.STUN_STAGGER);
        }
    }

    /** The guard failed: the defender's guard breaks and the hit goes through. */
    private static void onCrushed(LivingEntity attacker, LivingEntity victim) {
        if (!(victim.m_9236_() instanceof ServerLevel sl)) return;
        Vec3 at = contactPoint(attacker, victim);
        sparks(sl, at, attacker.m_20154_(), 10, 0.45);
        sl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, KenshiSounds.HIT_HEAVY.get(),
                SoundSource.PLAYERS, 1.0f, 0.75f);
        BlockDefence.guardBreak(victim, BlockDefence.STUN_CRUSHED);
        recoil(victim, BlockDefence.STUN_CRUSHED);
    }

    /** Tells players within 64 blocks of the victim that the blow was defended. */
    private static void notifyBlock(LivingEntity attacker, LivingEntity victim) {
        if (!(victim.m_9236_() instanceof ServerLevel sl)) return;
        SwingHitPacket pkt = new SwingHitPacket(attacker.m_20148_(), victim.m_19879_());
        for (ServerPlayer p : sl.m_6907_()) {
            if (p.m_20280_(victim) <= 64 * 64) {
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), pkt);
            }
        }
    }

    /** Melee defence XP for the defender, scaled by fatigue against this attacker. */
    private static void grantDefenceXp(LivingEntity victim, LivingEntity attacker, float xp) {
        EntitySkills.addXp(victim, KenshiSkill.MELEE_DEFENCE,
                XpFatigue.scale(victim, KenshiSkill.MELEE_DEFENCE,
                        XpFatigue.of(attacker), xp));
    }

    private static void sparks(ServerLevel sl, Vec3 at, Vec3 away, int count, double speed) {
        // Sparks flying back off the struck point, mostly upward.
        RandomSource rnd = sl.f_46441_;
        // A near-zero direction would normalise badly, so sparks then default to straight up.
        Vec3 dir = away.m_82556_() < 1.0e-4 ? new Vec3(0, 1, 0) : away.m_82541_();
        for (int i = 0; i < count; i++) {
            double vx = dir.f_82479_ * 0.5 + (rnd.m_188500_() - 0.5) * 1.3;
            double vy = 0.45 + rnd.m_188500_() * 0.75;
            double vz = dir.f_82481_ * 0.5 + (rnd.m_188500_() - 0.5) * 1.3;
            double s = speed * (0.55 + rnd.m_188500_() * 0.9);
            sl.m_8767_(CombatParticles.SPARK.get(),
                    at.f_82479_, at.f_82480_, at.f_82481_, 0, vx * s, vy * s, vz * s, 1.0);
        }
    }

    /** Tells players within 64 blocks that this entity reels for {@code stunTicks}. */
    private static void recoil(LivingEntity attacker, int stunTicks) {
        if (!(attacker.m_9236_() instanceof ServerLevel sl)) return;
        SwingRecoilPacket pkt =
                new SwingRecoilPacket(attacker.m_19879_(), stunTicks);
        for (ServerPlayer p : sl.m_6907_()) {
            if (p.m_20280_(attacker) <= 64 * 64) {
                KenshiPackets.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> p), pkt);
            }
        }
    }

    /** Knockback at half strength; the attacker's own horizontal motion is slowed. */
    private static void knockback(LivingEntity attacker, LivingEntity target) {
        float kb = (float) attacker.m_21133_(Attributes.f_22282_)
                + EnchantmentHelper.m_44894_(attacker);
        // With no knockback, neither the target is pushed nor the attacker slowed.
        if (kb <= 0) return;
        target.m_147240_(kb * 0.5f, Mth.m_14031_(attacker.m_146908_() * 0.017453292f),
                -Mth.m_14089_(attacker.m_146908_() * 0.017453292f));
        // Only the attacker's horizontal speed drops to 60%. Vertical speed is kept.
        attacker.m_20256_(attacker.m_20184_().m_82542_(0.6, 1.0, 0.6));
    }
}
