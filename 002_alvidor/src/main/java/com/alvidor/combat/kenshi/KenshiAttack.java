package com.alvidor.combat.kenshi;

import com.alvidor.animal.AnimalBody;
import com.alvidor.animal.AnimalSpecies;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.BluntWeapon;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.CombatMath;
import com.alvidor.combat.WeaponSpec;
import com.alvidor.combat.limb.ProstheticEffects;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.entity.DustStormEntity;
import com.alvidor.entity.projectile.HandBoltEntity;
import com.alvidor.entity.projectile.HarpoonEntity;
import com.alvidor.item.WeaponQuality;
import com.alvidor.mount.Mounts;
import com.alvidor.skills.KenshiSkill;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Kenshi strike model: every incoming damage source is turned into a
 * {@link Profile} of raw cut, blunt and pierce damage plus bleed, armour
 * penetration and flags.
 */
public final class KenshiAttack {

    private KenshiAttack() {}

    /** Scale for vanilla mob melee and non-fighter projectiles. */
    public static final float VANILLA_MOB_SCALE = 4.5f;
    /** Scale for projectiles shot by fighters. */
    public static final float FIGHTER_PROJECTILE_SCALE = 1.5f;

    /** Scale for environmental damage and harpoons. */
    public static final float ENV_SCALE = 0.5f;

    /**
     * A damage pass: {@code cut}, {@code blunt} and {@code pierce} raw damage,
     * {@code stun}, a {@code bleed} multiplier, {@code armourPen} armour penetration,
     * whether the hit is {@code armoured} and {@code fromHit}, and whether it was
     * {@code unarmed}.
     */
    public record Profile(float cut, float blunt, float pierce, float stun, float bleed,
                          float armourPen, boolean armoured, boolean fromHit,
                          boolean unarmed) {}

    /** A pending attacker and its move multiplier, read in {@link #profileFor}. */
    private record Pending(LivingEntity attacker, float moveMult) {}

    /** The pending attack for the current thread. */
    private static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();

    /** Stash the attacker and move multiplier for the imminent hit. */
    public static void begin(LivingEntity attacker, float moveMult) { PENDING.set(new Pending(attacker, moveMult)); }

    /** Clear the pending attack. */
    public static void end() { PENDING.remove(); }

    /** Build the profile for an incoming damage source. */
    public static Profile profileFor(DamageSource src, float amount) {
        // An entry left behind by a missing end() stays on this thread and keeps matching later
        // hits by the same attacker.
        Pending pending = PENDING.get();
        // A pending attack by this attacker: its own melee profile.
        if (pending != null && src.m_7639_() == pending.attacker() && src.m_7640_() == pending.attacker()) {
            return melee(pending.attacker(), pending.moveMult());
        }
        // Animal: the species/body profile, scaled by actual over base damage.
        if (src.m_7640_() instanceof KenshiAnimalEntity beast && src.m_7639_() == src.m_7640_()
                && src.m_7639_() instanceof LivingEntity pet) {
            double base = pet.m_21133_(Attributes.f_22281_);
            return animal(beast, base > 0 ? (float) (amount / base) : 1f);
        }
        // A fighter's own melee hit, charge derived from amount over base damage.
        if (src.m_7639_() instanceof LivingEntity le && src.m_7640_() == le && fighter(le)
                && !src.m_269533_(DamageTypeTags.f_268524_) && !src.m_269533_(DamageTypeTags.f_268415_)) {
            double base = le.m_21133_(Attributes.f_22281_);
            // With base 4, an amount of 8 gives a ratio of 2, clamped to 1.5, and an amount of 0.2
            // gives 0.05, raised to 0.1.
            float charge = base > 0 ? (float) Math.max(0.1, Math.min(1.5, amount / base)) : 1f;
            return melee(le, charge);
        }
        // Crossbow bolt: carries its own stats.
        if (src.m_7640_() instanceof HandBoltEntity bolt) {
            // The amount goes in as pierce unscaled, so bolts skip the scale factors below.
            return bolt(amount, bolt.bleed(), bolt.armourPen());
        }
        boolean projectile = src.m_269533_(DamageTypeTags.f_268524_);
        boolean spellImpact = src.m_269533_(DamageTypeTags.f_268415_);
        Entity owner = src.m_7639_();

        // Cut or blunt is decided by the damage source.
        boolean cut = CombatMath.classifyCut(src);

        float scale;
        // Projectiles: harpoons at the environmental scale, fighters' shots at the
        // fighter scale, others at the mob scale.
        if (projectile) {
            // The harpoon check applies only to tagged sources. An untagged harpoon hit falls to
            // the branches below.
            boolean harpoon = src.m_7640_() instanceof HarpoonEntity;
            scale = harpoon ? ENV_SCALE
                  : fighter(owner) ? FIGHTER_PROJECTILE_SCALE : VANILLA_MOB_SCALE;
        } else if (owner instanceof LivingEntity
                && src.m_7640_() == owner) {
            scale = VANILLA_MOB_SCALE; // direct mob melee
        } else {
            scale = ENV_SCALE;
        }
        // An amount of 3 becomes 13.5 at the mob scale, 4.5 at the fighter scale and 1.5 at the
        // environmental scale.
        float dmg = amount * scale;
        // The same flag fills both armoured and fromHit. Damage with no living owner and neither
        // tag is unarmoured.
        boolean armoured = projectile || spellImpact || owner instanceof LivingEntity;
        return new Profile(cut ? dmg : 0f, cut ? 0f : dmg, 0f, 0f, 1f, 0f,
                armoured, armoured, false);
    }

    /** Crossbow bolt profile: pure pierce with the bolt's bleed and armour penetration. */
    public static Profile bolt(float pierce, float bleed, float armourPen) {
        return new Profile(0f, 0f, pierce, 0f, bleed, armourPen, true, true, false);
    }

    /** Whether this is a living entity that is in play as a Kenshi character. */
    public static boolean fighter(@Nullable Object entity) {
        return entity instanceof LivingEntity le && KenshiCharacter.inPlay(le);
    }

    // ---- melee raw amounts ----

    /** The per-swing profile for the attacker's main-hand weapon, or unarmed if none. */
    public static Profile melee(LivingEntity attacker, float moveMult) {
        // The stance multiplier applies to both the unarmed and the weapon path. The mounted
        // multiplier below reaches only the weapon path.
        moveMult *= BodyRules.strikeStanceMult(attacker);
        ItemStack hand = attacker.m_21205_();
        int str = skill(attacker, KenshiSkill.STRENGTH);
        // A held item that does not count as a melee weapon is treated as bare hands.
        if (hand.m_41619_() || !AttackMoves.isMeleeWeapon(hand)) {
            int ma = strikeSkill(attacker, KenshiSkill.MARTIAL_ARTS);
            int tough = skill(attacker, KenshiSkill.TOUGHNESS);
            float[] u = Kenshi.unarmed(ma, tough, str);
            // The prosthetic bonus is added before moveMult, so stance and move scale it too.
            u[1] += ProstheticEffects.unarmedBonus(BodyRules.limbs(attacker)); // prosthetic bonus to unarmed blunt
            return new Profile(u[0] * moveMult, u[1] * moveMult, 0f, 0f, 1f, 0f, true, true, true);
        }
        Weapon w = weaponOf(hand);
        // Mounted attackers get the weapon spec's mounted multiplier.
        WeaponSpec spec = WeaponSpec.of(hand.m_41720_());
        // The spec here is looked up by item. weaponOf looks it up by registry key, and the two
        // lookups can disagree.
        if (spec != null && Mounts.mounted(attacker)) moveMult *= spec.mountedMult();
        // Only the striking skill carries the dust storm debuff. Agility and strength are read
        // undebuffed.
        int strike = strikeSkill(attacker, w.skill != null ? w.skill : KenshiSkill.MELEE_ATTACK);
        int dex = skill(attacker, KenshiSkill.AGILITY);
        float q = WeaponQuality.q(hand);
        WeaponQuality.Grade grade = WeaponQuality.grade(hand);
        float ccMult = Kenshi.cutQuality(q) * w.cut * grade.cutMod;
        float blunt = Kenshi.bluntQuality(q) * w.blunt * grade.bluntMod;
        // The flag is 1 for the sword, axe and trident fallbacks, and 0 for the blunt and unknown
        // fallbacks, whose cut factors are below 0.5.
        float cc = Kenshi.cutDamage(strike, dex, ccMult, w.cut >= 0.5f ? 1f : 0f);
        float b = Kenshi.bluntDamage(strike, str, blunt);
        return new Profile(cc * moveMult, b * moveMult, 0f, 0f, w.bleed, w.armourPen, true, true, false);
    }

    private static int skill(LivingEntity e, KenshiSkill s) {
        return BodyRules.skill(e, s);
    }

    /** A skill used to strike, lowered by the dust storm melee debuff, floored at 0. */
    private static int strikeSkill(LivingEntity e, KenshiSkill s) {
        return Math.max(0, skill(e, s)
                - DustStormEntity.meleeDebuffFor(e));
    }

    /**
     * Animal melee profile from the species' cut/blunt multipliers and the body's
     * skills. The multipliers are capped at 1 for the base damage; any excess above
     * 1 adds a tenth of itself as a bonus factor.
     */
    public static Profile animal(KenshiAnimalEntity beast, float moveMult) {
        AnimalSpecies species = beast.species();
        AnimalBody body = beast.body();
        int combat = body.skill(KenshiSkill.MELEE_ATTACK);
        int strength = body.skill(KenshiSkill.STRENGTH);
        // Quality is fixed at 0.5 for animals, and each species multiplier counts at most 1 here.
        float cutMult = Kenshi.cutQuality(0.5f) * Math.min(species.cutMult, 1f);
        float bluntMult = Kenshi.bluntQuality(0.5f) * Math.min(species.bluntMult, 1f);
        // The combat skill fills both the strike and dexterity arguments. A species cutMult of 2
        // uses 1 for the base and multiplies the result by 1.1.
        float cc = Kenshi.cutDamage(combat, combat, cutMult, species.cutMult >= 0.5f ? 1f : 0f)
                * (1f + 0.1f * Math.max(0f, species.cutMult - 1f));
        float b = Kenshi.bluntDamage(combat, strength, bluntMult)
                * (1f + 0.1f * Math.max(0f, species.bluntMult - 1f));
        return new Profile(cc * moveMult, b * moveMult, 0f, 0f, 1f, 0f, true, true, false);
    }

    // ---- weapon stats ----

    private record Weapon(KenshiSkill skill, float cut, float blunt, float bleed, float armourPen) {}

    /** Weapon stats by item: the configured spec if any, else a fallback by item class. */
    private static Weapon weaponOf(ItemStack hand) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(hand.m_41720_());
        WeaponSpec p = key != null ? WeaponSpec.of(key.m_135815_()) : null;
        if (p != null) return new Weapon(p.skill(), p.cut(), p.blunt(), p.bleed(), p.armourPen());
        Item item = hand.m_41720_();
        // The order matters: an item that is both a BluntWeapon and a SwordItem gets the blunt
        // stats.
        if (item instanceof BluntWeapon) return new Weapon(KenshiSkill.BLUNT_WEAPONS, 0.2f, 1.0f, 0.3f, 0f);
        if (item instanceof AxeItem) return new Weapon(KenshiSkill.HEAVY_WEAPONS, 0.7f, 0.6f, 1.0f, 0.1f);
        if (item instanceof TridentItem) return new Weapon(KenshiSkill.POLEARMS, 0.8f, 0.3f, 1f, 0.2f);
        if (item instanceof SwordItem) return new Weapon(KenshiSkill.SABRES, 1.0f, 0.1f, 1.0f, 0f);
        // A null skill makes melee() strike with MELEE_ATTACK.
        return new Weapon(null, 0.3f, 0.5f, 0.5f, 0f);                                       // unknown
    }
}
