package com.alvidor.combat.swing;

import com.alvidor.carry.CarryIndex;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.Stamina;
import com.alvidor.combat.WeaponSpec;
import com.alvidor.combat.limb.WeaponArm;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.mob.combat.CombatSense;
import com.alvidor.network.GuardDirPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.SwingRecoilPacket;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/** Victim-side defence: blocking, parry timing, shield crush, stagger, shield bash and the
 *  per-entity ledgers (block start, guard direction, guard switch, stun, bash cooldown). */
public final class BlockDefence {

    private BlockDefence() {}

    /** Melee defence skill scaled to 0..1. */
    public static float defenceFactor(LivingEntity e) {
        int lvl = BodyRules.skill(e, KenshiSkill.MELEE_DEFENCE);
        // The level is clamped to 0..1. For example, 45 gives 0.45, 150 gives 1, and a negative
        // level gives 0.
        return Math.max(0f, Math.min(1f, lvl / 100f));
    }

    /** What (if anything) this entity is holding up in front of them. */
    public enum Guard { NONE, SHIELD, BLADE }

    // ---------------------------------------------------------------------------------
    // Block intent
    // ---------------------------------------------------------------------------------

    public static boolean shieldRaised(LivingEntity e) {
        if (e instanceof CombatMobEntity c) return c.m_21254_();
        // Other entities count as raised only while the item in use has the BLOCK animation.
        return e.m_6117_() && e.m_21211_().m_41780_() == UseAnim.BLOCK;
    }

    public static Guard guardOf(LivingEntity e) {
        // A gliding entity never has a guard.
        if (BodyRules.gliding(e)) return Guard.NONE;
        ItemStack shield = shieldStack(e);
        if (!shield.m_41619_())
            // a shield on item cooldown gives no guard
            return (e instanceof Player p && p.m_36335_().m_41519_(shield.m_41720_()))
                    ? Guard.NONE : Guard.SHIELD;
        return AttackMoves.isMeleeWeapon(e.m_21205_()) && WeaponArm.canHoldMain(e)
                ? Guard.BLADE : Guard.NONE;
    }

    /** The shield usable as a guard: the one in use, else one held in a free, working hand. */
    private static ItemStack shieldStack(LivingEntity e) {
        boolean mainOk = WeaponArm.canHoldMain(e)
                && !CarryIndex.armBusy(e, BodyRules.armOf(e, InteractionHand.MAIN_HAND));
        boolean offOk = !AttackMoves.offhandLocked(e) && WeaponArm.canHoldOff(e)
                && !CarryIndex.armBusy(e, BodyRules.armOf(e, InteractionHand.OFF_HAND));
        // A shield already in use wins, but only if the hand using it is free and working.
        if (e.m_6117_() && e.m_21211_().m_41720_() instanceof ShieldItem
                && (e.m_7655_() == InteractionHand.MAIN_HAND ? mainOk : offOk))
            return e.m_21211_();
        // Otherwise the main hand is checked before the off hand.
        if (mainOk && e.m_21205_().m_41720_() instanceof ShieldItem) return e.m_21205_();
        if (offOk && e.m_21206_().m_41720_() instanceof ShieldItem) return e.m_21206_();
        return ItemStack.f_41583_;
    }

    /** True when the guard can actually go up (a guard is available and stamina isn't spent). */
    public static boolean canBlock(LivingEntity e) {
        return guardOf(e) != Guard.NONE && !Stamina.isSpent(e);
    }

    private static final Map<UUID, Long> BLOCK_SINCE = new HashMap<>();
    /** Direction each player is currently guarding (mob guards live on CombatMobEntity). */
    private static final Map<UUID, AttackDir> GUARD_DIR = new HashMap<>();
    /** End of the transition window after switching the guarded direction. */
    private static final Map<UUID, Long> SWITCH_UNTIL = new HashMap<>();
    /** Ticks a guard must be up before it can stop anything. */
    public static final int BLOCK_RAISE_TICKS = 2;
    /** Length of the raise animation; parry timing is measured against it. */
    public static final int BLOCK_ANIM_TICKS = 15;
    /** Turns made later than this after raising open the switch window. */
    public static final int GUARD_TURN_TICKS = 2;
    /** Length of the switch window. */
    public static final int GUARD_SWITCH_TICKS = 3;

    /** Block went up facing {@code dir}. */
    public static void onBlockStart(LivingEntity e, @Nullable AttackDir dir) {
        // This also serves as one of the places the periodic purge gets triggered.
        purge(e);
        BLOCK_SINCE.put(e.m_20148_(), now(e));
        setGuardDir(e, dir);
    }

    /** Change the guarded direction mid-block. Unchanged directions and turns with no block
     *  running are ignored; turns after the raise window open the switch window. */
    public static void turnGuard(LivingEntity e, @Nullable AttackDir dir) {
        Long since = BLOCK_SINCE.get(e.m_20148_());
        if (since == null || dir == guardDir(e)) return;
        // Turns within the first 2 ticks after the raise are free; later turns leave
        // switchingGuard true for the next 3 ticks.
        if (now(e) - since > BLOCK_RAISE_TICKS) SWITCH_UNTIL.put(e.m_20148_(), now(e) + GUARD_SWITCH_TICKS);
        setGuardDir(e, dir);
    }

    /** Guarding a new direction for ≤3 ticks — no blade block while it lasts. */
    public static boolean switchingGuard(LivingEntity e) {
        Long until = SWITCH_UNTIL.get(e.m_20148_());
        return until != null && now(e) < until;
    }

    public static void onBlockEnd(LivingEntity e) {
        BLOCK_SINCE.remove(e.m_20148_());
        SWITCH_UNTIL.remove(e.m_20148_());
        setGuardDir(e, null);
    }

    /** Mob guards live on the entity; player guards are tracked here and, on change,
     *  synced to the players tracking them. */
    private static void setGuardDir(LivingEntity e, @Nullable AttackDir dir) {
        if (e instanceof CombatMobEntity cme) { cme.setGuardDir(dir); return; }
        // Map.put and Map.remove both return the previous direction, so one lookup tells whether
        // the guard changed and a packet goes out only on a real change.
        AttackDir was = dir == null ? GUARD_DIR.remove(e.m_20148_()) : GUARD_DIR.put(e.m_20148_(), dir);
        if (was != dir && e instanceof ServerPlayer sp)
            KenshiPackets.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> sp),
                    new GuardDirPacket(sp.m_19879_(), dir));
    }

    @Nullable
    public static AttackDir guardDir(LivingEntity e) {
        if (e instanceof CombatMobEntity cme) return cme.getGuardDir();
        return GUARD_DIR.get(e.m_20148_());
    }

    /** Ticks the guard has been up (-1 when not guarding). Uses the block ledger where
     *  present, else the item use duration of a raised shield. */
    public static long blockHeld(LivingEntity e) {
        // While a block ledger entry exists it takes precedence over the shield's use duration.
        Long since = BLOCK_SINCE.get(e.m_20148_());
        if (since != null) return now(e) - since;
        if (e.m_6117_() && e.m_21211_().m_41720_() instanceof ShieldItem) return e.m_21252_();
        // -1 makes the raise check in resolve fail for an entity that isn't guarding.
        return -1;
    }

    // ---------------------------------------------------------------------------------
    // Stun ledger (purged periodically)
    // ---------------------------------------------------------------------------------

    private static final Map<UUID, Long> STUNNED_UNTIL = new HashMap<>();
    private static long lastPurge;
    private static final long PURGE_EVERY_TICKS = 600;

    public static boolean isStunned(LivingEntity e) {
        Long until = STUNNED_UNTIL.get(e.m_20148_());
        return until != null && now(e) < until;
    }

    public static void stun(LivingEntity e, int ticks) {
        purge(e);
        long until = now(e) + ticks;
        // Taking the max means a shorter stun never cuts an existing longer one short.
        STUNNED_UNTIL.merge(e.m_20148_(), until, Math::max);
    }

    private static long now(LivingEntity e) {
        return e.m_9236_().m_46467_();
    }

    /** Block ledger entries older than this are dropped by the purge. */
    private static final long BLOCK_SINCE_MAX = 1200;

    /** Drops expired and stale entries, at most once per PURGE_EVERY_TICKS. */
    private static void purge(LivingEntity e) {
        long now = now(e);
        // lastPurge is a single static shared by every entity, so at most one purge runs per 600
        // ticks of world time.
        if (now >= lastPurge && now - lastPurge < PURGE_EVERY_TICKS) return;
        lastPurge = now;
        STUNNED_UNTIL.entrySet().removeIf(en -> en.getValue() <= now);
        // A block held longer than 1200 ticks loses its entry here; blockHeld then falls back to
        // the shield's use duration.
        BLOCK_SINCE.entrySet().removeIf(en -> now - en.getValue() > BLOCK_SINCE_MAX);
        // This runs after the stale block entries are dropped, so guard directions with no running
        // block go with them.
        GUARD_DIR.keySet().removeIf(id -> !BLOCK_SINCE.containsKey(id));
        BASH_READY.entrySet().removeIf(en -> en.getValue() <= now);
        SWITCH_UNTIL.entrySet().removeIf(en -> en.getValue() <= now);
    }

    // ---------------------------------------------------------------------------------
    // Outcome resolution
    // ---------------------------------------------------------------------------------

    public static final float FRONT_ARC = 1.4f;
    public static final float SHIELD_ARC_MIN = 1.1f;
    public static final float SHIELD_ARC_SKILL = 0.4f;
    public static final float CHAMBER_ARC = 0.7f;
    public static final int STUN_BLOCKED = 6;
    public static final int STUN_PARRIED = 12;
    public static final int STUN_STAGGER = 16;
    public static final int STUN_CRUSHED = 12;

    public enum Result { NONE, BLOCKED, PARRIED, CHAMBER, CRUSHED }

    /** Resolve without move/damage context: no chamber, guard-direction or crush checks. */
    public static Result resolve(LivingEntity victim, LivingEntity attacker) {
        return resolve(victim, attacker, null, 0f, 0f);
    }

    /**
     * Resolve a landing strike against the victim's guard.
     *
     * @return CHAMBER when the victim's own swing meets it; BLOCKED / PARRIED when the guard
     *         stops it; CRUSHED when a big weapon smashes through a shield; NONE: full hit.
     */
    public static Result resolve(LivingEntity victim, LivingEntity attacker,
                                 @Nullable AttackMove move, float held, float damage) {
        // Chamber — resolves even when the victim has no guard up.
        if (move != null && chambers(victim, attacker, move)) return Result.CHAMBER;

        // This is checked after the chamber check, so a chamber still lands with no guard up.
        if (!isBlocking(victim) || !canBlock(victim)) return Result.NONE;
        // The lag backdate is added before the raise check, so a late-arriving block can count as
        // already up.
        long up = blockHeld(victim) + LagComp.blockBackdate(victim);
        if (up < BLOCK_RAISE_TICKS) return Result.NONE;
        // Front arc: shields widen with defence skill; a blade guard is a fixed forward cone.
        float arc = guardOf(victim) == Guard.SHIELD ? SHIELD_ARC_MIN + SHIELD_ARC_SKILL * defenceFactor(victim) : FRONT_ARC;
        if (!facing(victim, attacker, arc)) return Result.NONE;
        if (guardOf(victim) == Guard.BLADE && !WeaponDraw.ready(victim)) return Result.NONE;
        // A blade guard must match the attack's direction; shields have no direction lock.
        if (move != null && guardOf(victim) == Guard.BLADE) {
            // A blade guard that turned recently blocks nothing until the switch window ends.
            if (switchingGuard(victim)) return Result.NONE;
            AttackDir g = guardDir(victim);
            if (g == null || !move.dir.blockedBy(g)) return Result.NONE;
        }
        if (move != null && guardOf(victim) == Guard.SHIELD
                && crushes(attacker, victim, move, held, damage)) return Result.CRUSHED;
        // Parry window: p = up / 15, so a guard up for 3 to 13 ticks (p 0.2 to 0.87) parries; at 2
        // ticks, or 14 and later, it only blocks.
        float p = up / (float) BLOCK_ANIM_TICKS;
        return p >= 0.2f && p < 0.9f ? Result.PARRIED : Result.BLOCKED;
    }

    /** Chamber: the victim's own unarmed-limb-free move blocks this direction, is in the
     *  middle of its hold, and faces the attacker within the chamber arc. */
    private static boolean chambers(LivingEntity victim, LivingEntity attacker, AttackMove move) {
        float[] t = new float[1];
        AttackMove own = SwingRegistry.get(victim.m_9236_()).activeMove(victim, t);
        if (own == null || own.limb != null || !move.dir.blockedBy(own.dir)) return false;
        // The divisor is at least 1, so a zero holdTick cannot divide by zero. The chamber needs
        // the middle 30 to 70 percent of the hold.
        float p = t[0] / Math.max(1, own.holdTick);
        return p >= 0.3f && p < 0.7f && facing(victim, attacker, CHAMBER_ARC);
    }

    private static boolean facing(LivingEntity victim, LivingEntity attacker, float arc) {
        double dx = attacker.m_20185_() - victim.m_20185_();
        double dz = attacker.m_20189_() - victim.m_20189_();
        // Within 0.01 blocks horizontally the angle is undefined, so the attacker counts as in
        // front.
        if (dx * dx + dz * dz < 1.0e-4) return true; // in their face
        // This converts the angle to degrees and shifts it by 90 so it lines up with entity yaw.
        float to = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90f;
        // Players are measured by head yaw, other entities by body yaw.
        float yaw = victim instanceof Player ? victim.m_6080_() : victim.f_20883_;
        // The arc is a half-angle in radians either side of facing. For example, 1.4 is about 80
        // degrees each way.
        return Math.abs(Mth.m_14177_(to - yaw)) * 0.017453292f <= arc;
    }

    // ---------------------------------------------------------------------------------
    // Crush / stagger
    // ---------------------------------------------------------------------------------

    private static final float SHIELD_RESIST = 8.0f;
    private static final float CRUSH_RATIO = 2.4f;
    private static final float STAGGER_RATIO = 2.0f;
    private static final float WB_DAMAGE = 4.5f;

    /** Heft of an item: weapon spec weight where known, else a rough value by item type. */
    private static float weight(ItemStack s) {
        // An empty hand still counts as weight 0.5, so unarmed guards and swings are never
        // weightless.
        if (s.m_41619_()) return 0.5f;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(s.m_41720_());
        WeaponSpec spec = key != null ? WeaponSpec.of(key.m_135815_()) : null;
        // Spec weight is scaled by 0.4 and clamped to 0.5..6. For example, 10 kg gives 4 and 20 kg
        // hits the cap of 6.
        if (spec != null) return Mth.m_14036_(spec.weightKg() * 0.4f, 0.5f, 6.0f);
        if (s.m_41720_() instanceof ShieldItem) return 3f;
        return AttackMoves.isBigWeapon(s) ? 3f : s.m_41720_() instanceof AxeItem ? 2f : 1.2f;
    }

    private static boolean heavyClass(@Nullable AttackMoves.WeaponClass c) {
        return c == AttackMoves.WeaponClass.TWO_HAND || c == AttackMoves.WeaponClass.POLEARM;
    }

    private static ItemStack guardStack(LivingEntity victim) {
        ItemStack sh = shieldStack(victim);
        return sh.m_41619_() ? victim.m_21205_() : sh;
    }

    /** Only big weapons crush: swing strength against the guard's stability. */
    private static boolean crushes(LivingEntity attacker, LivingEntity victim, AttackMove move,
                                   float held, float damage) {
        ItemStack w = attacker.m_21205_();
        if (!AttackMoves.isBigWeapon(w)) return false;
        // Example: damage 20, an UP swing, a heavy class weapon of weight 3, and held 1.5 give 5.4
        // * 2 * 1.4 * 1.3 = 19.66. Against a weight-3 shield (stability 5.6) the ratio is 3.5,
        // which is above 2.4, so the shield is crushed.
        float s = 0.02f * damage * WB_DAMAGE * (move.dir == AttackDir.UP ? 3f : 2f)
                * (heavyClass(AttackMoves.classOf(w)) ? 2f : 1f) * (4f + weight(w)) / 5f
                * (held > 1.25f ? 1.3f : 1f) * (move.dir == AttackDir.THRUST ? 0.5f : 1f);
        ItemStack g = guardStack(victim);
        // A non-shield heavy class guard is 20 percent steadier.
        float stab = (0.2f * weight(g) + 5f)
                * (!(g.m_41720_() instanceof ShieldItem) && heavyClass(AttackMoves.classOf(g)) ? 1.2f : 1f);
        return s / stab > CRUSH_RATIO;
    }

    /** Stagger: weapon strength against the guard's stability; never for thrusts, limb
     *  attacks or blade guards. */
    public static boolean staggers(LivingEntity attacker, LivingEntity victim, AttackMove move, float holdMult) {
        if (move.dir == AttackDir.THRUST || move.limb != null) return false;
        if (guardOf(victim) == Guard.BLADE) return false;
        ItemStack w = attacker.m_21205_();
        AttackMoves.WeaponClass c = AttackMoves.classOf(w);
        // Example: a TWO_HAND weapon of weight 3 swung UP with holdMult 1 gives 1.4 * 2 * 4 * 0.5
        // = 5.6. Against a weight-3 shield (stability 4.05) the ratio is 1.38, so there is no
        // stagger. With holdMult 1.5 the ratio is 2.07, which staggers.
        float s = (move.dir == AttackDir.LEFT ? 1.5f : 1f)
                * (c == AttackMoves.WeaponClass.TWO_HAND ? 1.4f
                   : c == AttackMoves.WeaponClass.POLEARM ? 1.3f : 1f)
                * (move.dir == AttackDir.UP ? 2f : 1f)
                * (1f + weight(w)) * 0.5f * holdMult;
        ItemStack g = guardStack(victim);
        float stab;
        if (g.m_41720_() instanceof ShieldItem)
            stab = (1f + 0.3f * weight(g) + 0.35f) * 1.8f;
        else {
            AttackMoves.WeaponClass gc = AttackMoves.classOf(g);
            stab = (1f + weight(g)) * 0.5f * 1.5f
                    * (gc == AttackMoves.WeaponClass.TWO_HAND ? 1.3f
                       : gc == AttackMoves.WeaponClass.POLEARM ? 1.5f : 1f);
        }
        return s / stab > STAGGER_RATIO;
    }

    /** Player shield wear from a blocked hit, reduced by defence skill (creative players exempt). */
    public static void wearShield(LivingEntity victim, float damage) {
        if (!(victim instanceof Player p) || p.m_7500_()) return;
        ItemStack sh = shieldStack(victim);
        if (sh.m_41619_() || !sh.m_41763_()) return;
        // Example: damage 4 at defence factor 0.5 gives (18 - 8) * 0.6 = 6 durability. Small hits
        // always cost at least 1.
        float wear = Math.max(1f, (damage * WB_DAMAGE - SHIELD_RESIST)
                * (1 - 0.8f * defenceFactor(victim)));
        // This is an identity comparison, not a content comparison, and it picks which hand's
        // break event fires.
        InteractionHand hand = p.m_21206_() == sh ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        sh.m_41622_(Math.round(wear), p, pl -> pl.m_21190_(hand));
    }

    // ---------------------------------------------------------------------------------
    // Shield bash
    // ---------------------------------------------------------------------------------

    /** Shield-bash cooldown in ticks. */
    public static final int BASH_COOLDOWN = 24;
    /** Stun a bash lays on a landed target. */
    public static final int BASH_STUN = 10;

    private static final Map<UUID, Long> BASH_READY = new HashMap<>();

    /** Shield bash: costs a swing's stamina and starts the cooldown; a target in reach (the
     *  given one, else whoever is picked along the facing ray) is knocked back, interrupted
     *  and stunned. Returns whether the bash was performed. */
    public static boolean shieldBash(LivingEntity e, @Nullable LivingEntity target) {
        if (guardOf(e) != Guard.SHIELD || isStunned(e)) return false;
        long now = now(e);
        Long ready = BASH_READY.get(e.m_20148_());
        if (ready != null && now < ready) return false;
        if (!Stamina.canSwing(e, e.m_21205_())) return false;
        Stamina.spendSwing(e, e.m_21205_());
        BASH_READY.put(e.m_20148_(), now + BASH_COOLDOWN);
        if (target == null) {
            target = SwingTargeting.rayPick(e, 2.2);
        }
        e.m_9236_().m_6263_(null, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(),
                SoundEvents.f_12346_, e.m_5720_(), 1f, 0.6f);
        // The pick ray reaches 2.2, but a passed-in target counts up to 2.6 (squared distance).
        // The cooldown and stamina are already spent, so a miss still returns true.
        if (target == null || !target.m_6084_() || target.m_20280_(e) > 2.6 * 2.6) return true;
        // push the target along the basher's facing
        float rad = e.m_146908_() * 0.017453292f;
        target.m_147240_(0.7f, Mth.m_14031_(rad), -Mth.m_14089_(rad));
        SwingRegistry.get(e.m_9236_()).interrupt(target);
        stun(target, BASH_STUN);
        // tell nearby players to play the recoil
        if (e.m_9236_() instanceof ServerLevel sl) {
            var pkt = new SwingRecoilPacket(target.m_19879_(), BASH_STUN);
            for (ServerPlayer pl : sl.m_6907_())
                if (pl.m_20280_(target) <= 4096.0)
                    KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> pl), pkt);
        }
        EntitySkills.addXp(e, KenshiSkill.MELEE_DEFENCE, 0.5f);
        return true;
    }

    // ---------------------------------------------------------------------------------
    // Stamina and guard breaks
    // ---------------------------------------------------------------------------------

    /**
     * Damage absorbed by a shield guard drains stamina; when that empties the bar the guard
     * breaks. Returns true only on a guard break. Entities without stamina and blade guards
     * drain nothing.
     */
    public static boolean onDamageAbsorbed(LivingEntity victim, float damage) {
        if (!Stamina.has(victim)) return false;
        if (guardOf(victim) == Guard.BLADE) return false;
        // Each point of absorbed damage costs 2 stamina. For example, 5 damage drains 10.
        Stamina.spend(victim, damage * Stamina.ABSORB_PER_DAMAGE);
        if (!Stamina.isSpent(victim)) return false;
        guardBreak(victim, 12);
        return true;
    }

    /** Refunds the cost of a swing with the held main-hand item. */
    public static void rewardChamber(LivingEntity e) {
        Stamina.restore(e, Stamina.swingCost(e, e.m_21205_()));
    }

    /** Drops the guard, stops item use and stuns for {@code stunTicks}. */
    public static void guardBreak(LivingEntity e, int stunTicks) {
        // The ledgers are cleared first so the broken guard no longer counts as blocking.
        onBlockEnd(e);
        if (e instanceof CombatMobEntity cme) cme.setBlocking(false);
        e.m_5810_();
        stun(e, stunTicks);
    }

    /**
     * Per-tick stamina drain while a shield guard is available; breaks the guard once stamina
     * is spent. Returns false when there is no shield guard.
     */
    public static boolean tickGuardDrain(LivingEntity p) {
        if (guardOf(p) != Guard.SHIELD) return false;
        // That is 1.5 stamina per 20 ticks while a shield guard is available, whether raised or
        // not.
        Stamina.spend(p, 0.075f);
        if (Stamina.isSpent(p)) guardBreak(p, 12);
        return true;
    }

    // ---------------------------------------------------------------------------------
    // Mob defence
    // ---------------------------------------------------------------------------------

    /** Block chance range, scaled by defence factor and sharpness. */
    private static final float MOB_BLOCK_CHANCE_MIN = 0.15f;
    private static final float MOB_BLOCK_CHANCE_MAX = 0.90f;
    /** Chance range of guarding the right side. */
    private static final float MOB_READ_MIN = 0.30f;
    private static final float MOB_READ_MAX = 0.95f;

    /** Random roll: should this mob put its guard up? */
    public static boolean mobShouldBlock(LivingEntity mob) {
        if (!canBlock(mob)) return false;
        return mob.m_217043_().m_188501_() < blockChance(defenceFactor(mob));
    }

    /**
     * Share of incoming swings that land, given a defence factor, whether the mob can block
     * and its dodge chance: blocks that read the right side stop the swing, and swings not
     * blocked may be dodged.
     */
    public static float mobLandShare(float defenceFactor, boolean canBlock, float dodge) {
        if (!canBlock) return 1f - dodge;
        float up = blockChance(defenceFactor);
        float read = readChance(defenceFactor);
        // Example: block chance 0.5, read 0.8, dodge 0.2 gives 1 - 0.4 - 0.1 = 0.5 of swings
        // landing.
        return 1f - up * read - (1f - up) * dodge;
    }

    private static float blockChance(float defenceFactor) {
        float s = CombatSense.sharpness(Math.round(defenceFactor * 100f));
        // The lerp sets the range from 0.15 to 0.90, which sharpness then scales down.
        return s * Mth.m_14179_(defenceFactor, MOB_BLOCK_CHANCE_MIN, MOB_BLOCK_CHANCE_MAX);
    }

    private static float readChance(float defenceFactor) {
        float s = CombatSense.sharpness(Math.round(defenceFactor * 100f));
        return CombatSense.blend(s, 0.25f, Mth.m_14179_(defenceFactor, MOB_READ_MIN, MOB_READ_MAX));
    }

    /** Guard direction for an incoming swing: the mirror of the incoming direction when the
     *  read succeeds, else a random other direction. */
    public static AttackDir mobGuardFor(LivingEntity mob, AttackDir incoming) {
        AttackDir right = incoming.mirror();
        if (mob.m_217043_().m_188501_() < readChance(defenceFactor(mob))) return right;
        AttackDir[] all = AttackDir.values();
        AttackDir d;
        // This rerolls until it hits a direction other than the mirror, so AttackDir needs at
        // least two values or the loop never ends.
        do { d = all[mob.m_217043_().m_188503_(all.length)]; } while (d == right);
        return d;
    }

    /** Is this entity actually holding their guard up? Mobs report their own blocking state;
     *  players count when a shield has been raised for 2+ ticks or a block is recorded. */
    public static boolean isBlocking(LivingEntity e) {
        if (e instanceof CombatMobEntity cme) return cme.m_21254_();
        // Players count with a shield raised for 2 or more ticks, or with any recorded block.
        return (shieldRaised(e) && e.m_21252_() >= 2) || e instanceof Player p && BLOCK_SINCE.containsKey(p.m_20148_());
    }

    /** Clears every ledger entry for this entity. */
    public static void forget(LivingEntity e) {
        // Every ledger is cleared so nothing about this entity survives until the next purge.
        BLOCK_SINCE.remove(e.m_20148_());
        SWITCH_UNTIL.remove(e.m_20148_());
        GUARD_DIR.remove(e.m_20148_());
        STUNNED_UNTIL.remove(e.m_20148_());
        BASH_READY.remove(e.m_20148_());
    }
}
