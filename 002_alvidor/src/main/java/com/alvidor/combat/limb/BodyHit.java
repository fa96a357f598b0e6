package com.alvidor.combat.limb;

import com.alvidor.combat.CombatLog;
import com.alvidor.combat.CombatMath;
import com.alvidor.combat.DamageNumbers;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.PunchRecoil;
import com.alvidor.combat.kenshi.ArmourStats;
import com.alvidor.combat.kenshi.Kenshi;
import com.alvidor.combat.kenshi.KenshiArmour;
import com.alvidor.combat.kenshi.KenshiAttack;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.law.Deed;
import com.alvidor.law.LawWitnesses;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.sound.KenshiSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Shared pipeline for a hit on a limbed body: limb selection, the Kenshi damage model, severing,
 * knockout reporting, the combat-log line and the floating damage number.
 */
public final class BodyHit {
    private BodyHit() {}

    /**
     * What {@link #apply} did.
     *
     * @param cancelled nothing was dealt
     * @param hit       the limb struck; {@code null} when cancelled or for a fall
     * @param isCut     the cut total won over the blunt total
     * @param armor     the cut armour of the struck limb as shown in the combat log, 0–100
     * @param cutDmg    cut + pierce dealt
     * @param bluntDmg  blunt + stun dealt
     * @param amputated this hit severed a limb
     * @param died      this hit killed the body
     */
    public record Outcome(boolean cancelled, @Nullable LimbType hit, boolean isCut, float armor,
                          float cutDmg, float bluntDmg, boolean amputated, boolean died) {
        static final Outcome CANCELLED =
                new Outcome(true, null, false, 0f, 0f, 0f, false, false);

        public float total() {
            return cutDmg + bluntDmg;
        }
    }

    private static final LimbType[] LIMB_TYPES_ONLY = {
            LimbType.RIGHT_ARM, LimbType.LEFT_ARM,
            LimbType.RIGHT_LEG, LimbType.LEFT_LEG
    };

    /**
     * Applies one hit to the body. Returns what was dealt, or {@link Outcome#CANCELLED} when nothing
     * was.
     */
    public static Outcome apply(ServerLevel level, LivingEntity victim, LimbHealthData limbs,
                                DamageSource src, float damage, int toughness,
                                boolean forceAmputation) {
        // This is captured first so that died is true only on the hit that kills, not on later
        // hits to a dead body.
        final boolean wasDead   = limbs.isDead();
        final String  name      = victim.m_7755_().getString();
        // Toughness is stored before any knockout or damage query in this hit.
        limbs.setToughness(toughness);
        // This is read before damage so that only a knockout this hit causes is reported to
        // witnesses.
        final boolean wasKnockedOut = limbs.isKnockedOut(toughness);

        // Falls: both legs take the damage; no limb selection or armour applies.
        if (!forceAmputation && src.m_269533_(DamageTypeTags.f_268549_)) {
            // Each leg takes damage × multiplier, since 0.5 and 2.0 cancel out; with damage 10 and
            // a multiplier of 1, both legs lose 10.
            float dmg = damage * 0.5f * LimbHealthData.toughnessDamageMult(toughness) * 2.0f;
            // Leg state is captured before damage, so justSevered reports only a leg this fall
            // removed, not one already gone.
            boolean rWas = limbs.isAmputated(LimbType.RIGHT_LEG);
            boolean lWas = limbs.isAmputated(LimbType.LEFT_LEG);
            boolean rWasPro = limbs.isProsthetic(LimbType.RIGHT_LEG);
            boolean lWasPro = limbs.isProsthetic(LimbType.LEFT_LEG);
            // This baseline lets checkBloodKoCrossing detect a knockout threshold crossed by this
            // fall's blood loss.
            float bloodBefore = limbs.getBlood();
            limbs.damageLimb(LimbType.RIGHT_LEG, dmg, false);
            limbs.damageLimb(LimbType.LEFT_LEG, dmg, false);
            boolean sever = false;
            if (LimbDamageHandler.justSevered(limbs, LimbType.RIGHT_LEG, rWas)) {
                LimbDamageHandler.onLimbSevered(level, victim, limbs, LimbType.RIGHT_LEG, rWasPro, toughness);
                sever = true;
            }
            if (LimbDamageHandler.justSevered(limbs, LimbType.LEFT_LEG, lWas)) {
                LimbDamageHandler.onLimbSevered(level, victim, limbs, LimbType.LEFT_LEG, lWasPro, toughness);
                sever = true;
            }
            // Blood drops by one leg's share, not by both legs' combined damage.
            limbs.damageBlood(dmg * 1.0f);
            limbs.checkBloodKoCrossing(bloodBefore);
            CombatLog.logFall(name, damage,
                    limbs.getGreenHp(LimbType.RIGHT_LEG), limbs.getGreenHp(LimbType.LEFT_LEG),
                    limbs.getBlood());
            // A fall passes no attacker to the damage number.
            DamageNumbers.send(level, victim, dmg, null);
            boolean died = limbs.isDead() && !wasDead;
            if (died) logDeath(name, limbs, null);
            // A fall reports all damage as blunt, with no limb and 0 armour. It counts as
            // amputating if either leg was severed.
            return new Outcome(false, null, false, 0f, 0f, dmg, sever, died);
        }

        // A forced amputation picks a random arm or leg that is still attached; otherwise the aimed
        // limb, redirected if it is already gone.
        LimbType hit = forceAmputation
                ? pickAttachedLimb(victim, limbs)
                : CombatMath.redirectIfMissing(aimedLimb(src, victim), limbs, victim);

        // Mechanical limbs ignore this damage type.
        if (!forceAmputation && src.m_269533_(DamageTypeTags.f_268745_) && FirstAid.isMechanicalLimb(victim, hit)) {
            return Outcome.CANCELLED;
        }

        KenshiAttack.Profile prof = KenshiAttack.profileFor(src, damage);
        LivingEntity puncher = prof.unarmed()
                && src.m_7640_() instanceof LivingEntity le ? le : null;

        // This is read before the strike because the sever callback runs after applyHit has
        // changed the limb.
        boolean wasProsthetic = hit.isLimb && limbs.isProsthetic(hit);
        Strike k = strike(victim, limbs, hit, prof, toughness, forceAmputation, puncher,
                lt -> LimbDamageHandler.onLimbSevered(level, victim, limbs, lt, wasProsthetic, toughness),
                total -> DamageNumbers.send(level, victim, total, src.m_7639_()));
        float[] armour = k.armour();
        boolean isCut = k.isCut();
        boolean amputated = k.amputated();
        float cutDmg = k.cutDmg(), bluntDmg = k.bluntDmg();

        // Cut armour is scaled to 0–100 for the log; 0.35 shows as 35, and an unarmoured profile
        // shows 0.
        float armorShown = armour[0] * 100f;
        // Hard armour makes a hit sound.
        if (prof.armoured() && KenshiArmour.hard(victim, hit)) armorClank(victim, hit);

        boolean dead = limbs.isDead();

        // A hit that newly knocks out the victim is reported to witnesses.
        if (!dead && !wasKnockedOut && limbs.isKnockedOut(toughness)
                && src.m_7639_() instanceof LivingEntity attacker && attacker != victim) {
            LawWitnesses.report(level, attacker, victim.m_20183_(), Deed.KNOCKOUT);
        }

        // Precedence is DEAD, then KO, then CRAWL, then OK.
        String st = dead ? "DEAD" : limbs.isKnockedOut(toughness) ? "KO"
                : limbs.isCrawling(toughness) ? "CRAWL" : "OK";
        CombatLog.logHit(name, attackerLabel(src), isCut, hit.name(), damage, armorShown,
                cutDmg, bluntDmg,
                limbs.getNaturalHp(hit), limbs.getHp(hit), limbs.getCutDamage(hit),
                limbs.getBlood(), limbs.getKoTimerSec(),
                amputated ? st + "+AMP" : st, gearLabel(victim));

        boolean died = dead && !wasDead;
        if (died) logDeath(name, limbs, hit);
        return new Outcome(false, hit, isCut, armorShown, cutDmg, bluntDmg, amputated, died);
    }

    /**
     * The result of {@link #strike}.
     *
     * @param armour {@code [cut, blunt, pierce, stun]} armour on the struck limb; {@code [0]} is what
     *               the combat log shows as armour
     * @param isCut  the cut+pierce total won against blunt+stun
     * @param cutDmg cut + pierce dealt
     * @param bluntDmg blunt + stun dealt
     * @param amputated this strike severed the limb it hit
     */
    public record Strike(float[] armour, boolean isCut, float cutDmg, float bluntDmg,
                         boolean amputated) {}

    /**
     * Applies an attack profile to one limb. The caller decides what happens when the limb is severed
     * and how the dealt damage is shown.
     */
    public static Strike strike(LivingEntity victim, LimbHealthData limbs, LimbType hit,
                                KenshiAttack.Profile prof, int toughness,
                                boolean forceAmputation, @Nullable LivingEntity puncher,
                                Consumer<LimbType> onSever, @Nullable Consumer<Float> onDamage) {
        float[] dmg = {prof.cut(), prof.blunt(), prof.pierce(), prof.stun()};
        // Unarmoured attacks ignore what is worn.
        float[] armour = prof.armoured() ? KenshiArmour.on(victim, hit) : new float[4];
        // The mitigated values are read back from dmg. Index order is cut, blunt, pierce, stun,
        // matching armour and applyHit.
        Kenshi.mitigate(dmg, armour, prof.armourPen(), toughness);
        // A forced amputation deals at least enough cut damage to sever the limb.
        if (forceAmputation)
            dmg[0] = Math.max(dmg[0], limbs.getFunctionalHp(hit) - limbs.severThreshold(hit) + 1.0f);

        // A tie counts as a cut.
        boolean isCut = dmg[0] + dmg[2] >= dmg[1] + dmg[3];
        float cutDmg = dmg[0] + dmg[2], bluntDmg = dmg[1] + dmg[3];
        float total = cutDmg + bluntDmg;

        float bloodBefore = limbs.getBlood();
        // This is read before applyHit so justSevered sees only a transition caused by this
        // strike.
        boolean wasAmputated = hit.isLimb && limbs.isAmputated(hit);
        // A mechanical limb on a non-robot does not bleed.
        boolean robotHit = FirstAid.isMechanicalLimb(victim, hit);
        // A robot's own mechanical limb keeps the race multiplier; a mechanical limb on any other
        // body does not bleed.
        float raceBleed = (robotHit && !FirstAid.isRobot(victim)) ? 0f : FirstAid.bleedMult(victim);
        // A forced amputation is passed as coming from a hit even when the profile says otherwise.
        limbs.applyHit(hit, dmg[0], dmg[1], dmg[2], dmg[3],
                prof.bleed(), raceBleed, toughness, prof.fromHit() || forceAmputation);
        // Mechanical limbs wear by the total damage taken.
        if (robotHit) limbs.applyWear(hit, total);

        if (puncher != null) PunchRecoil.apply(puncher, victim, hit);

        // The shown total is after armour and includes any forced cut bonus; a null consumer shows
        // nothing.
        if (onDamage != null) onDamage.accept(total);

        boolean amputated = LimbDamageHandler.justSevered(limbs, hit, wasAmputated);
        if (amputated) onSever.accept(hit);

        // bloodBefore was taken before applyHit, so a knockout crossing caused by this strike's
        // bleeding is detected.
        limbs.checkBloodKoCrossing(bloodBefore);
        return new Strike(armour, isCut, cutDmg, bluntDmg, amputated);
    }

    private static LimbType pickAttachedLimb(LivingEntity victim, LimbHealthData limbs) {
        List<LimbType> attached = new ArrayList<>();
        for (LimbType lt : LIMB_TYPES_ONLY) if (!limbs.isAmputated(lt)) attached.add(lt);
        if (attached.isEmpty())
            return LIMB_TYPES_ONLY[victim.m_217043_().m_188503_(LIMB_TYPES_ONLY.length)];
        return attached.get(victim.m_217043_().m_188503_(attached.size()));
    }

    private static void logDeath(String name, LimbHealthData limbs, @Nullable LimbType hit) {
        CombatLog.log(name, "DEATH  " + (limbs.isBloodExsanguinated()
                ? "blood loss (blood=" + String.format("%.1f", limbs.getBlood()) + ")"
                : "vital destroyed" + (hit != null ? " (" + hit.name() + ")" : "")));
    }

    /** Hit sounds by armour: plate rings, chain rattles, leather and gold stay silent. */
    private static void armorClank(LivingEntity victim, LimbType limb) {
        ItemStack stack = victim.m_6844_(KenshiArmour.mainSlot(limb));
        // Only armour items can make a sound; anything else in the slot stays silent.
        if (!(stack.m_41720_() instanceof ArmorItem)) return;
        boolean chain;
        if (stack.m_41720_() instanceof KenshiArmorItem k) {
            ArmourStats.Material m = k.spec.material();
            if (m != ArmourStats.Material.CHAIN && m != ArmourStats.Material.PLATE) return;
            chain = m == ArmourStats.Material.CHAIN;
        } else {
            ArmorMaterial mat = ((ArmorItem) stack.m_41720_()).m_40401_();
            // Any vanilla or other material apart from leather, gold and chain rings as plate.
            if (mat == ArmorMaterials.LEATHER || mat == ArmorMaterials.GOLD) return;
            chain = mat == ArmorMaterials.CHAIN;
        }
        SoundEvent sound = chain ? KenshiSounds.ARMOR_CHAIN.get() : KenshiSounds.ARMOR_PLATE.get();
        // Pitch varies between 0.92 and 1.08.
        float pitch = 0.92f + victim.m_217043_().m_188501_() * 0.16f;
        victim.m_9236_().m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), sound,
                victim instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE, 0.8f, pitch);
    }

    static String attackerLabel(DamageSource src) {
        // The direct entity, such as a projectile, is preferred over the one that caused it. With
        // neither, the damage message id is used.
        Entity a = src.m_7640_() != null ? src.m_7640_() : src.m_7639_();
        if (a == null) return src.m_19385_();
        if (a instanceof Player p) return "player:" + p.m_7755_().getString();
        String base = a.m_6095_().m_147048_();
        if (a instanceof KenshiMobBase kmb) {
            return base + "(MA:" + kmb.getSkillLevel(KenshiSkill.MELEE_ATTACK)
                    + ",W:" + itemPath(kmb.m_21205_()) + ")";
        }
        return base;
    }

    static String gearLabel(LivingEntity e) {
        return "H=" + itemPath(e.m_6844_(EquipmentSlot.HEAD))
                + " C=" + itemPath(e.m_6844_(EquipmentSlot.CHEST))
                + " L=" + itemPath(e.m_6844_(EquipmentSlot.LEGS))
                + " B=" + itemPath(e.m_6844_(EquipmentSlot.FEET))
                + " W=" + itemPath(e.m_6844_(EquipmentSlot.MAINHAND));
    }

    private static String itemPath(ItemStack stack) {
        if (stack.m_41619_()) return "-";
        ResourceLocation loc = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // An empty stack shows "-", and an item with no registry key shows "?".
        return loc != null ? loc.m_135815_() : "?";
    }

    /**
     * The limb the attack aimed at: the pending aim if there is one, otherwise the point of the direct
     * source for tagged damage, otherwise the generic limb selection.
     */
    private static LimbType aimedLimb(DamageSource src, LivingEntity victim) {
        LimbType aimed = BodyZones.takeAim(victim);
        // A point is taken only for tagged damage that has a direct entity, using that entity's
        // position.
        if (aimed == null && src.m_269533_(DamageTypeTags.f_268524_) && src.m_7640_() != null)
            aimed = BodyZones.atPoint(victim, src.m_7640_().m_20182_());
        // An aimed hit may glance onto another limb.
        return aimed != null ? Glance.apply(victim, aimed, src) : CombatMath.selectLimb(src, victim);
    }
}
