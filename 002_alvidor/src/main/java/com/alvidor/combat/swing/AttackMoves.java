package com.alvidor.combat.swing;

import com.alvidor.combat.BigWeapon;
import com.alvidor.combat.BluntWeapon;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.WeaponSpec;
import com.alvidor.combat.kenshi.GearEffects;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.limb.WeaponArm;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.mount.Mounts;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SidedSkills;
import com.alvidor.skills.SkillXpHandler;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Attack move info: clip + timing + hit-window, per weapon class and direction.
 */
public final class AttackMoves {

    /** Most targets one sweeping swing can hit. */
    public static final int MAX_TARGETS = 3;

    /** Share of the look pitch carried into the body lean. */
    public static final float BODY_PITCH_FACTOR = 0.55f;

    /** Waist pixels for Kenshi mobs. */
    public static final float WAIST_PIXELS_RACE = 9f;

    /** Waist pixels for every other entity, players included. */
    public static final float WAIST_PIXELS_PLAYER = 12f;

    public static float waistPixels(LivingEntity e) {
        return e instanceof KenshiMobBase ? WAIST_PIXELS_RACE : WAIST_PIXELS_PLAYER;
    }

    /**
     * Caps of 22 degrees leaning up and 55 leaning down, in radians.
     */
    public static final float MAX_LEAN_DOWN = (float) Math.toRadians(55), MAX_LEAN_UP = (float) Math.toRadians(22);

    public static final float CLEAVE_FALLOFF = 0.55f;

    /**
     * Hold tick, yaw drag and reach shared by every weapon and mounted move; fist moves set their
     * own hold and reach.
     */
    private static final int HOLD = 7;
    private static final float DRAG = 35.0f;
    private static final double REACH = 3.2;

    /**
     * The body lean, in radians, for a look pitch in degrees: {@link #BODY_PITCH_FACTOR}
     * of the pitch, clamped to {@link #MAX_LEAN_UP} up and {@link #MAX_LEAN_DOWN} down.
     */
    public static float leanFor(float pitchDeg) {
        // Positive pitch leans down. At 60 down: 33 degrees, inside the cap; at 60 up: -33,
        // clamped to -22.
        float raw = pitchDeg * (float) (Math.PI / 180) * BODY_PITCH_FACTOR;
        return Mth.m_14036_(raw, -MAX_LEAN_UP, MAX_LEAN_DOWN);
    }

    public enum WeaponClass {
        /** attack_1h_* */
        ONE_HAND("1h"),
        /** attack_2h_* */
        TWO_HAND("2h"),
        /** attack_staff_* */
        POLEARM("staff"),
        /** attack_fist_* — bare hands. */
        FIST("fist");

        /** The class part of the clip name ({@code attack_<clip>_<dir>}). */
        public final String clip;

        WeaponClass(String clip) {
            this.clip = clip;
        }
    }

    /**
     * The weapon class a held stack swings as, or null for anything with no melee attack.
     */
    @Nullable
    public static WeaponClass classOf(ItemStack stack) {
        // An empty hand swings as a fist.
        if (stack.m_41619_()) return WeaponClass.FIST;
        Item item = stack.m_41720_();
        boolean melee = item instanceof SwordItem || item instanceof BluntWeapon || item instanceof AxeItem
                || item instanceof TridentItem;
        if (!melee) return null;
        // A trident is always a polearm, and a polearm is never two-handed, even when big.
        if (item instanceof TridentItem || isPolearm(stack)) return WeaponClass.POLEARM;
        return isBigWeapon(stack) ? WeaponClass.TWO_HAND : WeaponClass.ONE_HAND;
    }

    /** A weapon whose spec trains the polearms skill. */
    private static boolean isPolearm(ItemStack stack) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // No registry key or no spec means not a polearm.
        WeaponSpec spec = key != null ? WeaponSpec.of(key.m_135815_()) : null;
        return spec != null && spec.skill() == KenshiSkill.POLEARMS;
    }

    // --- striking limbs of the fist moves

    private static final LimbType RH = LimbType.RIGHT_ARM;
    private static final LimbType LH = LimbType.LEFT_ARM;
    private static final LimbType RL = LimbType.RIGHT_LEG;

    /** One weapon move off an {@code attack_<class>_<dir>} clip. Sideways swings sweep
     *  horizontally; a thrust stabs a narrow arc and, like every fist move, hits one target. */
    private static AttackMove mv(WeaponClass c, AttackDir d, int total, int from, int to) {
        HitWindow.Plane plane = d.sideways() ? HitWindow.Plane.HORIZONTAL : HitWindow.Plane.VERTICAL;
        // Thrust 30 degrees, up 70, sideways 150.
        float arc = d == AttackDir.THRUST ? 30 : d == AttackDir.UP ? 70 : 150;
        int targets = c == WeaponClass.FIST || d == AttackDir.THRUST ? 1 : MAX_TARGETS;
        // For example "attack_1h_right".
        return new AttackMove("attack_" + c.clip + "_" + d.clipSuffix(), d, total,
                HOLD, REACH, DRAG, new HitWindow(from, to, arc, plane, 1f, targets));
    }

    /** A fist move struck with one limb; it holds two ticks before its window opens. */
    private static AttackMove fist(String clip, AttackDir d, int total, int leadIn, int hit,
                                   double reach, float mult, LimbType limb) {
        // Hold two ticks before the window, never below 1: lead-in 5 holds at 3, lead-in 2 at 1.
        return new AttackMove(clip, d, total, Math.max(1, leadIn - 2), reach, DRAG,
                new HitWindow(leadIn, hit, 150, HitWindow.Plane.HORIZONTAL, mult, 1)).strikingWith(limb);
    }

    private static final Map<WeaponClass, AttackMove[]> TABLE = new EnumMap<>(WeaponClass.class);

    static {
        // Each row is in AttackDir order, because lookups index it by ordinal.
        TABLE.put(WeaponClass.ONE_HAND, new AttackMove[] {
                mv(WeaponClass.ONE_HAND, AttackDir.THRUST, 19, 12, 17),
                mv(WeaponClass.ONE_HAND, AttackDir.RIGHT, 19, 13, 15),
                mv(WeaponClass.ONE_HAND, AttackDir.LEFT, 19, 12, 14),
                mv(WeaponClass.ONE_HAND, AttackDir.UP, 19, 12, 15)});
        TABLE.put(WeaponClass.TWO_HAND, new AttackMove[] {
                mv(WeaponClass.TWO_HAND, AttackDir.THRUST, 19, 8, 13),
                mv(WeaponClass.TWO_HAND, AttackDir.RIGHT, 19, 12, 14),
                mv(WeaponClass.TWO_HAND, AttackDir.LEFT, 19, 12, 15),
                mv(WeaponClass.TWO_HAND, AttackDir.UP, 19, 13, 16)});
        TABLE.put(WeaponClass.POLEARM, new AttackMove[] {
                mv(WeaponClass.POLEARM, AttackDir.THRUST, 19, 11, 14),
                mv(WeaponClass.POLEARM, AttackDir.RIGHT, 19, 12, 15),
                mv(WeaponClass.POLEARM, AttackDir.LEFT, 19, 13, 17),
                mv(WeaponClass.POLEARM, AttackDir.UP, 19, 14, 17)});
        // UP is a kick: right leg, reach 1.6, 1.3x damage.
        TABLE.put(WeaponClass.FIST, new AttackMove[] {
                fist("attack_fist_a0", AttackDir.THRUST, 8, 5, 8, 1.4, 1f, RH),
                fist("attack_fist_m1", AttackDir.RIGHT, 7, 4, 7, 1.4, 1f, RH),
                fist("attack_fist_a1", AttackDir.LEFT, 10, 5, 10, 1.4, 1f, LH),
                fist("attack_fist_a2", AttackDir.UP, 10, 5, 8, 1.6, 1.3f, RL)});
    }

    /** A spear's moves, by direction: the staff thrust and an overhead stab; no sideways swing. */
    private static final AttackMove[] SPEAR;

    static {
        // Must run after TABLE is filled, which depends on this block staying below that one. The
        // RIGHT and LEFT slots are null and read as no move.
        SPEAR = new AttackMove[] {
                TABLE.get(WeaponClass.POLEARM)[AttackDir.THRUST.ordinal()],
                null, null, // no sideways spear move
                new AttackMove("attack_spear_up", AttackDir.UP, 25, HOLD, REACH, DRAG,
                        new HitWindow(11, 16, 30, HitWindow.Plane.VERTICAL, 1f, 1))
        };
    }

    /** Mounted moves, by direction. */
    private static final AttackMove[] MOUNTED_1H, MOUNTED_STAFF;

    /** A trident, or an item whose registry path ends in {@code _spear}. */
    public static boolean isSpear(ItemStack stack) {
        if (stack.m_41720_() instanceof TridentItem) return true;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key != null && key.m_135815_().endsWith("_spear");
    }

    static {
        // These rows are also indexed by ordinal, in AttackDir order.
        MOUNTED_1H = new AttackMove[] {
                mounted("ride_attack_1h_thrust", AttackDir.THRUST, 19, 12, 17),
                mounted("ride_attack_1h_right", AttackDir.RIGHT, 21, 13, 16),
                mounted("ride_attack_1h_left", AttackDir.LEFT, 21, 13, 17),
                mounted("ride_attack_1h_up", AttackDir.UP, 19, 12, 15)};
        MOUNTED_STAFF = new AttackMove[] {
                mounted("ride_attack_lance_thrust", AttackDir.THRUST, 19, 11, 16),
                mounted("ride_attack_staff_right", AttackDir.RIGHT, 21, 13, 16),
                mounted("ride_attack_staff_left", AttackDir.LEFT, 21, 15, 19),
                // no mounted staff up clip; the right swing stands in
                mounted("ride_attack_staff_right", AttackDir.UP, 21, 13, 16)};
    }

    /**
     * Unlike mv, a mounted UP gets the wide 150 arc and MAX_TARGETS.
     */
    private static AttackMove mounted(String clip, AttackDir d, int total, int from, int to) {
        HitWindow.Plane plane = d.sideways() ? HitWindow.Plane.HORIZONTAL : HitWindow.Plane.VERTICAL;
        return new AttackMove(clip, d, total, HOLD, REACH, DRAG,
                new HitWindow(from, to, d == AttackDir.THRUST ? 30 : 150, plane, 1f,
                        d == AttackDir.THRUST ? 1 : MAX_TARGETS));
    }

    public static boolean mounted(LivingEntity e) {
        return Mounts.mounted(e);
    }

    /**
     * Skill alone gives a factor of 0.8 to 1.3, before tempo and gear.
     */
    private static final float SPEED_MIN = 0.8f;
    private static final float SPEED_SPAN = 0.5f;

    /**
     * Swing speed from weapon skill and melee attack, the weapon's tempo at the wielder's
     * strength, and gear; clamped to 0.5-2 and rounded to twentieths.
     */
    public static float swingSpeed(LivingEntity e, ItemStack stack) {
        // bare hands swing on martial arts
        KenshiSkill cls = stack.m_41619_() ? KenshiSkill.MARTIAL_ARTS : SkillXpHandler.weaponClassOf(stack);
        float s;
        if (!stack.m_41619_() && cls != null) {
            // Weapon skill 50 and melee attack 100 give 0.675, so 0.8 + 0.5 x 0.675 = 1.1375,
            // which the final rounding makes 1.15.
            s = (0.65f * level(e, cls) + 0.35f * level(e, KenshiSkill.MELEE_ATTACK)) / 100f;
        } else {
            // bare hands, or a weapon without a skill class (melee attack alone)
            s = level(e, cls == null ? KenshiSkill.MELEE_ATTACK : cls) / 100f;
        }
        // Skill past 100 adds nothing.
        float f = SPEED_MIN + SPEED_SPAN * Math.max(0, Math.min(1, s));
        if (!stack.m_41619_()) {
            WeaponSpec spec = WeaponSpec.of(stack.m_41720_());
            if (spec != null) f *= spec.tempoFor(level(e, KenshiSkill.STRENGTH));
        }
        f *= GearEffects.combatSpeed(e);
        // Rounded to twentieths so equal speeds share one cached move in withSpeed.
        return Math.round(Math.max(0.5f, Math.min(2f, f)) * 20f) / 20f;
    }

    private static int level(LivingEntity e, KenshiSkill s) {
        return SidedSkills.level(e, s);
    }

    /** Sped moves, cached per move and per twentieth of speed. */
    private static final Map<AttackMove, Map<Integer, AttackMove>> SPED = new ConcurrentHashMap<>();

    /** Scale a move to a speed; speed 1 returns the move itself. */
    public static AttackMove withSpeed(AttackMove m, float speed) {
        // Key 20 is speed 1. Speed 1.15 gives key 23 and slow 20/23, so 19 ticks become 17 and the
        // clip plays at 1.15. Damage is unchanged.
        int key = Math.round(speed * 20f);
        if (key == 20) return m;
        // AttackMove defines no equals, so this cache keys on the instance. Table and derived
        // moves are each built once, which keeps the cache bounded.
        return SPED.computeIfAbsent(m, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(key, k -> m.weighed(20f / k.intValue(), 1f));
    }

    /** A stack's move for a direction at its swing speed, or null if it has none. */
    @Nullable
    public static AttackMove moveFor(LivingEntity e, ItemStack stack, AttackDir dir) {
        AttackMove m = baseMove(e, stack, dir);
        return m == null ? null : withSpeed(m, swingSpeed(e, stack));
    }

    /**
     * The move before speed scaling: picked by weapon, mount, shield and grip, then
     * weighed for the off arm. Null if this stack or body can't make it.
     */
    @Nullable
    private static AttackMove baseMove(LivingEntity e, ItemStack stack, AttackDir dir) {
        WeaponClass c = classOf(stack);
        if (c == null) return null;
        // Identity test: only the actual main-hand stack takes the shield and big-weapon
        // penalties.
        boolean main = stack == e.m_21205_();
        boolean spear = c == WeaponClass.POLEARM && isSpear(stack);
        AttackMove m;
        if (spear && mounted(e)) {
            // a mounted spear only thrusts
            if (dir != AttackDir.THRUST) return null;
            // A mounted spear thrust plays the lance thrust.
            m = MOUNTED_STAFF[AttackDir.THRUST.ordinal()];
        } else if (spear) {
            m = SPEAR[dir.ordinal()];
            if (m == null) return null;
            if (main && shieldHampers(e)) m = SHIELDED.computeIfAbsent(m, b -> b.weighed(SHIELD_SLOW, SHIELD_DAMAGE));
        } else if (mounted(e)) {
            // There are no mounted fist moves.
            if (c == WeaponClass.FIST) return null;
            m = c == WeaponClass.POLEARM ? MOUNTED_STAFF[dir.ordinal()] : MOUNTED_1H[dir.ordinal()];
            // A mounted big weapon swings the one-hand clips, 1.15x slower.
            if (c == WeaponClass.TWO_HAND) m = MOUNTED_2H.computeIfAbsent(m, b -> b.weighed(MOUNTED_2H_SLOW, 1f));
        } else if (main && oneHandedBig(e)) {
            // A big weapon without a two-handed grip swings the one-hand moves, 1.4x slower at
            // 0.6x damage.
            m = BIG_ONE_HAND.computeIfAbsent(TABLE.get(WeaponClass.ONE_HAND)[dir.ordinal()],
                    b -> b.weighed(ONE_HAND_BIG_SLOW, ONE_HAND_BIG_DAMAGE));
        } else if (main && shieldHampers(e)) {
            m = SHIELDED.computeIfAbsent(TABLE.get(c)[dir.ordinal()], b -> b.weighed(SHIELD_SLOW, SHIELD_DAMAGE));
        } else {
            m = TABLE.get(c)[dir.ordinal()];
        }
        // Fists skip the off-arm penalty; instead the striking limb must be usable.
        if (c == WeaponClass.FIST) return canDeliver(e, m) ? m : null;
        // Penalties stack: a shielded off-arm swing is slowed 1.12 then 1.2, and hits for 0.9 x
        // 0.75 = 0.675.
        return WeaponArm.swapped(e) ? OFF_ARM.computeIfAbsent(m, b -> b.weighed(OFF_ARM_SLOW, OFF_ARM_DAMAGE)) : m;
    }

    /**
     * The move that plays a clip, at the given speed: first among the wielder's own
     * moves, then anywhere in the tables. Null if no move uses that clip.
     */
    @Nullable
    public static AttackMove byClip(LivingEntity e, String clip, float speed) {
        // The wielder's own moves come first, so a clip used in several places resolves with the
        // wielder's penalties. Table hits carry none. Only the main-hand stack is tried.
        for (AttackDir d : AttackDir.values()) {
            AttackMove m = baseMove(e, e.m_21205_(), d);
            if (m != null && m.clip.equals(clip)) return withSpeed(m, speed);
        }
        for (AttackMove[] row : TABLE.values())
            for (AttackMove m : row) if (m.clip.equals(clip)) return withSpeed(m, speed);
        for (AttackMove[] row : new AttackMove[][] { MOUNTED_1H, MOUNTED_STAFF, SPEAR })
            for (AttackMove m : row) if (m != null && m.clip.equals(clip)) return withSpeed(m, speed);
        return null;
    }

    /**
     * The limb this move strikes with, mirrored for a left-handed entity; null when the
     * move names no limb.
     */
    @Nullable
    public static LimbType strikingLimb(LivingEntity e, AttackMove m) {
        if (m.limb == null) return null;
        // A left-handed entity strikes with the mirrored limb.
        return e.m_5737_() == HumanoidArm.LEFT ? m.limb.mirrored() : m.limb;
    }

    private static final float MOUNTED_2H_SLOW = 1.15f;

    /** A big weapon swung one-handed: slower and weaker. */
    public static final float ONE_HAND_BIG_SLOW = 1.4f, ONE_HAND_BIG_DAMAGE = 0.6f;
    /** A weapon swung beside a shield. */
    public static final float SHIELD_SLOW = 1.12f, SHIELD_DAMAGE = 0.9f;
    /** A weapon swung with the off arm. */
    public static final float OFF_ARM_SLOW = 1.2f, OFF_ARM_DAMAGE = 0.75f;

    /**
     * Each of these caches holds one weighed copy per base move instance.
     */
    private static final Map<AttackMove, AttackMove> BIG_ONE_HAND = new ConcurrentHashMap<>(),
            SHIELDED = new ConcurrentHashMap<>(), OFF_ARM = new ConcurrentHashMap<>(),
            MOUNTED_2H = new ConcurrentHashMap<>();

    public static boolean isBigWeapon(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof BigWeapon;
    }

    /** A held stack with a melee attack. */
    public static boolean isMeleeWeapon(ItemStack stack) {
        return !stack.m_41619_() && classOf(stack) != null;
    }

    /** An axe: a tool that also swings as a weapon. */
    public static boolean isDualUseTool(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof AxeItem;
    }

    /** A melee weapon that is not big, swung with a shield in the offhand. */
    public static boolean shieldHampers(LivingEntity e) {
        ItemStack main = e.m_21205_();
        // Only a non-big melee weapon is hampered, and only by a ShieldItem in the offhand.
        return !isBigWeapon(main)
                && isMeleeWeapon(main)
                && e.m_21206_().m_41720_() instanceof ShieldItem;
    }

    public static boolean offhandLocked(LivingEntity e) {
        // A null entity never locks the offhand.
        return e != null && wieldsTwoHanded(e);
    }

    /** A big weapon held with an empty offhand and both arms usable. */
    public static boolean wieldsTwoHanded(LivingEntity e) {
        // Any shortfall in grip makes a big weapon count as one-handed; see oneHandedBig.
        return isBigWeapon(e.m_21205_()) && e.m_21206_().m_41619_()
                && BodyRules.canUseArm(e, LimbType.RIGHT_ARM)
                && BodyRules.canUseArm(e, LimbType.LEFT_ARM);
    }

    public static boolean oneHandedBig(LivingEntity e) {
        return isBigWeapon(e.m_21205_()) && !wieldsTwoHanded(e);
    }

    /** Can the body strike with this move's limb? A kick needs the entity off the ground. */
    public static boolean canDeliver(LivingEntity e, AttackMove m) {
        LimbType limb = strikingLimb(e, m);
        if (limb == null) return true;
        // Every leg state but CRAWL can kick.
        if (limb.isLeg()) return BodyRules.legs(e) != BodyRules.Legs.CRAWL;
        return BodyRules.canUseArm(e, limb);
    }

    /**
     * One direction with a move is enough.
     */
    public static boolean canAttackWith(LivingEntity e, ItemStack stack) {
        if (classOf(stack) == null) return false;
        for (AttackDir d : AttackDir.values())
            if (moveFor(e, stack, d) != null) return true;
        return false;
    }

    /** {@code want} if it has a move, else the first direction that does, else null. */
    @Nullable
    public static AttackDir usableDir(LivingEntity e, ItemStack stack, AttackDir want) {
        if (moveFor(e, stack, want) != null) return want;
        // Falls back in AttackDir order, so THRUST is tried first.
        for (AttackDir d : AttackDir.values())
            if (moveFor(e, stack, d) != null) return d;
        return null;
    }
}
