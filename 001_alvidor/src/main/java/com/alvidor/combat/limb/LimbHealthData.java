package com.alvidor.combat.limb;

import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;

/**
 * Per-limb health model: each limb tracks a max HP and separate layers of cut, blunt and
 * healing damage, plus bleeding, splints, severing and prosthetics. Blood, pain, shock
 * and knockout state are tracked for the whole body.
 *
 * <p><b>Limb status:</b>
 * <ul>
 *   <li><b>Usable</b> — not severed and natural HP plus splint HP &gt; 0.</li>
 *   <li><b>Crippled</b> — natural HP ≤ 0 but &gt; <i>-maxHp</i>.</li>
 *   <li><b>Amputated</b> — severed, or natural HP ≤ <i>-maxHp</i>.</li>
 * </ul>
 *
 * <p>Mutable; not thread-safe.
 */
public final class LimbHealthData {

    /** Natural HP at or below which a limb is crippled. */
    public static final float CRIPPLED_THRESHOLD = 0f;
    /**
     * Used as both max and core max when a prosthetic is installed.
     */
    public static final float PROSTHETIC_MAX_HP = 200f;
    /** Blood lost instantly per point of a cut wound, on top of bleeding. */
    public static final float INSTANT_BLOOD_RATIO = 0.10f;
    /** Bleed rate added per point of cut damage. */
    public static final float BLEED_RATE_INIT    = 0.04f;
    /** Fraction of the bleed rate that clots away each second. */
    public static final float BLEED_CLOT_RATE = 0.20f;
    /** Used instead of the above while the carrier is down — clotting is slower. */
    public static final float BLEED_CLOT_RATE_DOWN = 0.04f;
    /** Natural regeneration of the healing (yellow) layer, per second. */
    public static final float YELLOW_REGEN_PER_SEC  = 0.10f;
    /** Natural recovery of blunt damage, per second. */
    public static final float BLUNT_REGEN_PER_SEC  = 0.15f;
    /** Default splint cap when no rig cap is given. */
    public static final float SPLINT_EFFECTIVE_CAP = 50f;
    /** Passive splint decay per second. */
    public static final float SPLINT_DECAY_PER_SEC = 0.25f;
    /** Cut wounds of at least this size bleed, and undressed limbs with this much cut damage fester. */
    public static final float DEGRADE_MIN_CUT = 3f;
    /** Cut damage added per degrade level per degrade second. Degradation never
     *  severs a non-vital limb. */
    public static final float DEGRADE_CUT_PER_SEC  = 0.020f;
    /** Minimum bleed rate per degrade level while festering. */
    public static final float DEGRADE_OOZE_RATE    = 0.04f;
    /** Seconds of neglect per escalation level. */
    public static final int   DEGRADE_LEVEL_SECS   = 90;
    /** Highest degrade level. */
    public static final int   DEGRADE_MAX_LEVEL    = 3;

    /**
     * Every per-limb array is indexed by ordinal, so all arrays follow the LimbType order.
     */
    private static final LimbType[] VALUES = LimbType.values();

    /** per-limb current maximum HP, lowered by wear. */
    private final float[] maxHp;
    /** per-limb true core max (no wear) — wear is measured against this. */
    private final float[] baseMaxHp;
    /** per-limb cut damage, reduced by dressing. */
    private final float[] cutDamage;
    /** per-limb healing (yellow) HP: damage that regenerates over time. */
    private final float[] healingHp;
    /** per-limb blunt damage: recovers over time and with bed rest. */
    private final float[] bluntDamage;
    /**
     * Raised by cut wounds, decays each second in tickSecond, and held at the festering ooze
     * floor.
     */
    private final float[] bleedRate;
    /** per-limb splint HP, added on top of natural HP for usability. */
    private final float[] splintHp;
    /** severed limbs stay severed until a prosthetic is installed. */
    private final boolean[] severed;
    /** prosthetic installed on this limb. */
    private final boolean[] prosthetic;
    /**
     * Cleared by every cut wound; set by first aid, welding, prosthetic install and setHp.
     */
    private final boolean[] dressed;
    /**
     * Seconds of festering, which set the degrade level; zeroed once the limb stops festering.
     */
    private final int[] degradeSec;

    /**
     * damageBlood, regenBlood and setBlood keep this within [-maxBlood, maxBlood]. 0 is the
     * blood-KO line with no stacks; -maxBlood is death.
     */
    private float blood;
    private float maxBlood;

    /** current pain level. It's drained every second and filled by cut or blunt damage taken */
    private float pain = 0f;
    /** Seconds of shock remaining.
     * Once pain reaches its capacity the body goes into shock for 5-100 seconds,
     * depending on amputated limbs, blood loss and toughness.
     */
    private int shockTimerSec = 0;
    /** Playing-dead toggle. */
    private boolean playingDead = false;
    /** Seconds of forced knockout remaining. */
    private int koTimerSec = 0;

    /** Wound-degradation fractional accumulators, one per limb (transient, not saved). */
    private final transient float[] degradeAccum = new float[LimbType.values().length];
    /** KO escalation, raised by each KO timer (max 4): KO points move toward the untrained
     *  value, the coma margin shrinks and KO timers last longer. Cleared after 150
     *  conscious seconds. */
    private int koEscalation = 0;
    /** Blood-KO stacks: each crossing of the blood-KO threshold lowers it by 25% of max blood,
     *  down to -50%. Cleared after 150 conscious seconds. */
    private int bloodKoStacks = 0;
    /** Consecutive conscious seconds; resets the stacks. */
    private int secondsConscious = 0;

    /** Standard layout: 60 HP vital limbs, 45 HP other limbs, 100 blood. */
    public static LimbHealthData standard() {
        return new LimbHealthData(60f, 45f, 100f);
    }

    /**
     * Full HP with the given maxima per limb type.
     */
    public LimbHealthData(float vitalMax, float limbMax, float maxBlood) {
        this.maxHp        = new float[VALUES.length];
        this.baseMaxHp    = new float[VALUES.length];
        this.cutDamage    = new float[VALUES.length];
        this.healingHp    = new float[VALUES.length];
        this.bluntDamage  = new float[VALUES.length];
        this.bleedRate        = new float[VALUES.length];
        this.splintHp         = new float[VALUES.length];
        this.severed     = new boolean[VALUES.length];
        this.prosthetic  = new boolean[VALUES.length];
        this.dressed     = new boolean[VALUES.length];
        this.degradeSec  = new int[VALUES.length];

        for (LimbType lt : VALUES) {
            this.maxHp[lt.ordinal()] = lt.isVital() ? vitalMax : limbMax;
            this.baseMaxHp[lt.ordinal()] = this.maxHp[lt.ordinal()];
        }
        this.maxBlood = maxBlood;
        this.blood = maxBlood;
    }

    /** Natural HP: max HP minus cut, blunt and healing damage. */
    public float getNaturalHp(LimbType lt) {
        int i = lt.ordinal();
        return maxHp[i] - cutDamage[i] - bluntDamage[i] - healingHp[i];
    }
    public float getHp(LimbType lt) {
        int i = lt.ordinal();
        // This equals max minus cut and blunt: the yellow layer counts as HP here but not in
        // natural HP.
        return Math.min(maxHp[i], getNaturalHp(lt) + healingHp[i]);
    }

    /** GREEN display value for HUD: natural HP, never below 0. */
    public float getGreenHp(LimbType lt) {
        int i = lt.ordinal();
        return Math.max(0f, maxHp[i] - cutDamage[i] - healingHp[i] - bluntDamage[i]);
    }

    public float getYellowHp(LimbType lt) {
		return this.healingHp[lt.ordinal()];
	}
    public float getCutDamage(LimbType lt) {
        return this.cutDamage[lt.ordinal()];
	}
    public float getBluntDamage(LimbType lt) {
        return this.bluntDamage[lt.ordinal()];
	}
    /** Current splint HP. */
    public float getSplintHp(LimbType lt) {
		return this.splintHp[lt.ordinal()];
	}
    /** Current per-second bleed rate of a limb. */
    public float getBleedRate(LimbType lt) {
		return this.bleedRate[lt.ordinal()];
	}

    /** Sum of the bleed rates of all limbs. */
    public float getTotalBleedRate() {
        float total = 0f;
        for (float r : bleedRate) total += r;
        return total;
    }

    /** Current max HP, lowered by wear. */
    public float getMaxHp(LimbType lt) {
        return this.maxHp[lt.ordinal()];
    }

    public float getBlood()    { return blood; }
    public float getMaxBlood() { return maxBlood; }

    /** Natural HP plus splint HP. */
    public float getFunctionalHp(LimbType lt) { return getNaturalHp(lt) + splintHp[lt.ordinal()]; }

    /** Usable: not severed and functional HP above 0. */
    public boolean isUsable(LimbType lt) {
        return !severed[lt.ordinal()] && getFunctionalHp(lt) > 0f;
    }

	/** Whether more splint can be applied under the given cap. */
    public boolean canSplint(LimbType lt, float rigCap) {
        // The 0.05 margin stops float leftovers from reporting room for a splint that would add
        // almost nothing.
        return !isAmputated(lt)
                && splintHp[lt.ordinal()] < maxSplintFor(lt, rigCap) - 0.05f;
    }

    /**
     * Adds splint HP up to the bandaged level (NaturalHP + YellowHP), capped at
     * {@code rigCap}. Does nothing on amputated limbs.
     *
     * @return splint HP actually added
     */
    public float applySplint(LimbType lt, float amount, float rigCap) {
        int i = lt.ordinal();
        if (isAmputated(lt)) return 0f;
        float actual = Math.min(amount, maxSplintFor(lt, rigCap) - splintHp[i]);
        if (actual <= 0f) return 0f;
        splintHp[i] += actual;
        return actual;
    }
    private float maxSplintFor(LimbType lt, float rigCap) {
        int i = lt.ordinal();
        float natural = getNaturalHp(lt);
        float bandagedLevel = natural + healingHp[i];
        // Splint fills the gap between natural HP and the lower of rigCap and natural + yellow.
        // Natural 10, yellow 20, cap 50 allows up to 20 splint; a cap of 5, below natural HP,
        // allows 0. The cap limits the resulting level, not the splint amount.
        float targetLevel = Math.min(rigCap, bandagedLevel);
        return Math.max(0f, targetLevel - natural);
    }

    /** Applies a splint with the default cap. */
    public float applySplint(LimbType lt, float amount) { return applySplint(lt, amount, SPLINT_EFFECTIVE_CAP); }

    /** Natural HP at or below which a limb counts as amputated. */
    public float severThreshold(LimbType lt) { return -maxHp[lt.ordinal()]; }

    /** Rescales base max HP to the template's, keeping wear and scaling the damage layers
     *  proportionally. Prosthetic limbs are skipped. */
    public boolean rescaleMaxHp(LimbHealthData template) {
        boolean changed = false;
        for (LimbType lt : VALUES) {
            int i = lt.ordinal();
            if (prosthetic[i]) continue;
            float want = template.baseMaxHp[i];
            // Differences under 0.01 count as equal.
            if (Math.abs(want - baseMaxHp[i]) < 0.01f) continue;
            // Both ratios guard against a core max below 1. Example: core 45 → 60 with current max
            // 36 keeps wear at 0.8 and gives max 48. k = 4/3 scales every layer, so natural HP
            // keeps its share.
            float wear = maxHp[i] / Math.max(1f, baseMaxHp[i]);
            float k    = want / Math.max(1f, baseMaxHp[i]);
            baseMaxHp[i] = want;
            maxHp[i]     = want * wear;      // keep the player's wear fraction
            cutDamage[i] *= k;
            bluntDamage[i] *= k;
            healingHp[i] *= k;
            splintHp[i] *= k;
            changed = true;
        }
        return changed;
    }
    /** Crippled: natural HP at or below 0 but above the sever threshold. */
    public boolean isCrippled(LimbType lt) {
        float h = getNaturalHp(lt);
        return h <= 0f && h > severThreshold(lt);
    }

    /** Amputated: severed, or natural HP at or below the sever threshold. */
    public boolean isAmputated(LimbType lt) {
        return severed[lt.ordinal()] || getNaturalHp(lt) <= severThreshold(lt);
    }

    /** The wound has been dressed since the last cut. */
    public boolean isDressed(LimbType lt) { return dressed[lt.ordinal()]; }
    public boolean isFestering(LimbType lt) { int i = lt.ordinal(); return !dressed[i] && cutDamage[i] >= DEGRADE_MIN_CUT; }
    public int getDegradeLevel(LimbType lt){ return isFestering(lt) ? Math.min(DEGRADE_MAX_LEVEL, 1 + degradeSec[lt.ordinal()] / DEGRADE_LEVEL_SECS) : 0; }
    /** Needs attention: open cut, festering or bleeding wound. */
    public boolean needsDressing(LimbType lt) {
        int i = lt.ordinal();
        return (!severed[i] && cutDamage[i] > 0f) || isFestering(lt) || bleedRate[i] > 0f;
    }

    /**
     * Dead when any vital limb is amputated or blood has fallen to -maxBlood.
     */
    public boolean isDead() {
        for (LimbType lt : VALUES) {
            if (lt.isVital() && isAmputated(lt)) return true;
        }
        return blood <= -maxBlood;
    }
    /** Blood has fallen to -maxBlood. */
    public boolean isBloodExsanguinated() { return blood <= -maxBlood; }

    /**
     * Knocked out while the KO timer runs, while blood is at or below the blood-KO
     * threshold, or while a vital limb is at or below its coma point.
     */
    public boolean isKnockedOut(int toughness) {
        if (koTimerSec > 0) return true;

		// low blood: down but not yet dead
		if (blood <= bloodKoThreshold()) return true;

        for (LimbType lt : VALUES) {
            if (lt.isVital() && getNaturalHp(lt) <= comaPoint(lt, toughness)) return true;
        }
        return false;
    }

	/** Coma point: half of max HP below the effective KO point; the margin
	 *  shrinks as escalation rises. */
	private float comaPoint(LimbType lt, int toughness) {
	    // At escalation 0 the coma point is half of max HP below the KO point; 60 HP, toughness 0,
	    // non-head gives 6 - 30 = -24. Each escalation step shrinks the margin by 12%, to no less
	    // than 25%.
	    float shrink = Math.max(0.25f, 1.0f - 0.12f * koEscalation);
	    return effectiveKoPoint(lt, toughness) - maxHp[lt.ordinal()] * 0.5f * shrink;
	}

    /** KO point moved toward the untrained (toughness 0) value as escalation rises.
     *  Without escalation it's the regular {@link #koPoint}. */
    private float effectiveKoPoint(LimbType lt, int toughness) {
        float point = koPoint(lt, toughness);
        float rookie = koPoint(lt, 0);
        float shrink = Math.max(0.25f, 1.0f - 0.12f * koEscalation);
        // Escalation 2 gives shrink 0.76, moving the KO point 24% of the way toward the
        // toughness-0 value.
        return point + (rookie - point) * (1.0f - shrink);
    }

    /** Blood level at or below which the carrier is knocked out: 0, lowered by 25% of
     *  max blood per stack, never below -50% of max blood. */
    public float bloodKoThreshold() {
        // Max blood 100: 0 stacks gives 0, 1 stack -25, and 2 or more -50. Stacks above 2 change
        // nothing here.
        float escalated = -(0.25f * maxBlood * bloodKoStacks);
        return Math.max(escalated, -maxBlood * 0.5f);
    }
    /** dev hook: grant a blood-KO stack as if crossed naturally. capped at 4. */
    public void debugAddBloodKoStack() { if (bloodKoStacks < 4) bloodKoStacks++; }
    public int getBloodKoStacks() { return bloodKoStacks; }
    public int getKoEscalation() { return koEscalation; }

    /** Conscious and alive, but neither leg is usable. */
    public boolean isCrawling(int toughness) {
        return !isDown(toughness) && !isDead() && !isUsable(LimbType.RIGHT_LEG) && !isUsable(LimbType.LEFT_LEG);
    }

    /** Conscious and alive with exactly one usable leg. */
    public boolean isLimping(int toughness) {
        if (isDown(toughness) || isDead()) return false;
        return isUsable(LimbType.RIGHT_LEG) ^ isUsable(LimbType.LEFT_LEG);
    }

    /** In shock while the shock timer runs. */
    public boolean isShocked() { return shockTimerSec > 0; }

    public int getShockTimer()     { return shockTimerSec; }
    /** Down: knocked out or shocked. */
    public boolean isDown(int toughness) { return isKnockedOut(toughness) || isShocked(); }

    public boolean isPlayingDead()            { return playingDead; }
    public void setPlayingDead(boolean v)     { this.playingDead = v; }

    public float getPain() { return pain; }
    public void addPain(float amount) {
        if (amount > 0) this.pain += amount;
    }
    public void setPain(float v) { this.pain = Math.max(0f, v); }

    /**
     * Damage multiplier from pain, relative to {@link #painCapacity}.
     */
    public float painDamageMult(int toughness) {
        float cap = painCapacity(toughness);
        if (cap <= 0f) return 1f;
        // full pain -> +100% damage: toughness soaks it by lifting the shock ceiling
        return 1f + 1.0f * Math.min(1f, pain / cap);
    }

    /** Damage multiplier from toughness: 1.65 at 0, falling 0.013 per point, at least 0.1. */
    public static float toughnessDamageMult(int toughness) {
        // Toughness 50 gives exactly 1.0; the 0.1 floor is reached from about toughness 119.
        float m = 1.65f - 0.013f * toughness;
        return Math.max(0.10f, m);
    }

    /**
     * KO point: a fraction of max HP that falls with toughness.
     */
    public float koPoint(LimbType lt, int toughness) {
        // 60 HP at toughness 0 gives 6, or 12 for the head. The fraction turns negative above
        // about toughness 10.5 (head 21), after which natural HP must go below 0 before KO.
        float frac = 0.10f - 0.0095f * toughness;
        if (lt == LimbType.HEAD) frac += 0.10f; // the head is knocked out sooner
        return maxHp[lt.ordinal()] * frac;
    }

    /**
     * KO duration multiplier from toughness.
     */
    public static float koTimeMult(int toughness) {
        // Toughness outside 0..100 is clamped, so the multiplier stays within 0.75..3.
        float t = Math.max(0f, Math.min(1f, toughness / 100f));
        return 3.00f + -2.25f * t; // 3.0x at 0 → 0.75x at 100
    }

    /**
     * Speed of wound degradation per second based on toughness.
     */
    public static float woundDegenSpeed(int toughness) {
        // Toughness 100 lands exactly on the 0.03 floor.
        return Math.max(0.03f, 1.70f - 0.0167f * toughness);
    }

    /**
     * XP multiplier for a wounded carrier: full severity when knocked out, at least
     * 0.6 when crawling, otherwise the vital damage share.
     */
    public float woundedXpMult(int toughness) {
        float severity;
        if (isKnockedOut(toughness)) {
            severity = 1.0f;
        } else if (isCrawling(toughness)) {
            severity = Math.max(0.6f, vitalSeverity(toughness));
        } else {
            severity = vitalSeverity(toughness);
        }
        // Ranges from 1 to 6.
        return 1.0f + 5.0f * severity;
    }

    /** The worst vital damage share, relative to the span from max HP down to the KO point, clamped to 0..1. */
    private float vitalSeverity(int toughness) {
        float worst = 0.0f;
        for (LimbType lt : VALUES) {
			if (!lt.isVital()) continue;
		    float point = koPoint(lt, toughness);
		    // Damage beyond the KO point counts as full severity. Toughness 0 on a 60 HP vital
		    // limb gives a span of 54; natural HP 33 gives 0.5, so woundedXpMult returns 3.5.
		    float span = maxHp[lt.ordinal()] - point;
		    if (span <= 0f) continue;
		    worst = Math.max(worst, (maxHp[lt.ordinal()] - getNaturalHp(lt)) / span);
		}
        return Math.max(0f, Math.min(1f, worst));
    }

    /**
     * Pain at which shock is triggered.
     */
    public static float painCapacity(int toughness) {
        // Toughness 50 gives 187.5.
        return 75f + 2.25f * toughness;
    }

    public void triggerShock(int secs) { this.shockTimerSec = Math.max(this.shockTimerSec, secs); }

    /**
     * Shock duration from the share of amputated limbs and blood lost, shortened by
     * toughness; at least 5 seconds.
     */
    public int shockSecondsForCondition(int toughness) {
        int amputated = 0;
        for (LimbType lt : VALUES) if (lt.isLimb && isAmputated(lt)) amputated++;
        float bloodFrac = maxBlood > 0f ? Math.max(0f, blood) / maxBlood : 1f;
        // Two amputated limbs and half blood give severity 0.35 + 0.15 = 0.5. At toughness 50 that
        // is (10 + 45) × 0.75 = 41 seconds. Only isLimb limbs count, and blood below 0 counts as
        // fully lost.
        float severity = Math.min(1f, (amputated / 4f) * 0.7f + (1f - bloodFrac) * 0.3f);
        float tghFactor = 1.0f - 0.5f * (toughness/100f);
        int secs = (int) ((10f + 90f * severity) * tghFactor);
        return Math.max(5, secs);
    }

    /**
     * Cut damage.
     * @return how far natural HP went past the sever threshold (0 if not past it)
     */
    public float damageLimb(LimbType lt, float amount) {
        return damageLimb(lt, amount, true);
    }

    /**
     * Cut or blunt damage.
     */
    public float damageLimb(LimbType lt, float amount, boolean isCut) {
        return damageLimb(lt, amount, isCut, 1f);
    }

    /**
     * @param bleedMult scales the instant blood loss and bleed rate of cut wounds
     */
    public float damageLimb(LimbType lt, float amount, boolean isCut, float bleedMult) {
        if (amount <= 0f) return 0f;
        int i = lt.ordinal();
		// Blunt hits break the splint as well.
		splintHp[i] = 0f; // any hit breaks the splint
		pain += amount; // blunt damage hurts too

        if (isCut) {
            applyCutWound(i, amount, bleedMult);
        } else {
            // Blunt damage fills up to max HP; the overflow becomes a cut wound.
            float headroom = Math.max(0f, maxHp[i] - bluntDamage[i]);
            float bluntPortion = Math.min(amount, headroom);
            bluntDamage[i] += bluntPortion;
            float overflow = amount - bluntPortion;
            if (overflow > 0f) applyCutWound(i, overflow, bleedMult);
        }

        // non-vital limbs past the threshold are severed
        if (lt.isLimb && getNaturalHp(lt) <= severThreshold(lt)) {severed[i] = true;}
		// This also clears a prosthetic on a limb that was already severed.
		if (severed[i]) prosthetic[i] = false; // a severed limb loses its prosthetic

        // Example: max 45 and natural HP -50 gives 5.
        return Math.max(0f, severThreshold(lt) - getNaturalHp(lt));
    }

    /** Applies a cut wound to a limb. */
    private void applyCutWound(int i, float amount, float bleedMult) {
        cutDamage[i] += amount;
        dressed[i] = false;
        // small cuts don't bleed
        if (amount < DEGRADE_MIN_CUT) return;
        // instant blood loss, scaled by wound severity
        float severity = Math.min(2.5f, 1.0f + 1.5f * (amount / maxHp[i]));
        blood = Math.max(-maxBlood, blood - amount * INSTANT_BLOOD_RATIO * bleedMult * severity);
		// ongoing bleeding
        bleedRate[i] += amount * BLEED_RATE_INIT * bleedMult;
    }

    public boolean isProsthetic(LimbType lt) { return this.prosthetic[lt.ordinal()]; }

    public boolean canInstallProsthetic(LimbType lt) {
        return lt.isLimb && isAmputated(lt);
    }

    public boolean installProsthetic(LimbType lt) {
        if (!canInstallProsthetic(lt)) return false;
        forceInstallProsthetic(lt);
        return true;
    }

    public void forceInstallProsthetic(LimbType lt) {
        if (!lt.isLimb) return;
        int i = lt.ordinal();
        // The core max is set too, so wear is measured against 200 and rescaleMaxHp leaves the
        // limb alone.
        maxHp[i] = PROSTHETIC_MAX_HP;
        baseMaxHp[i] = PROSTHETIC_MAX_HP;
        cutDamage[i] = 0f;
        healingHp[i] = 0f;
        bluntDamage[i] = 0f;
        bleedRate[i] = 0f;
		splintHp[i] = 0f;
        severed[i] = false;
        prosthetic[i] = true;
        dressed[i] = true;
        degradeSec[i] = 0;
    }

    public void  removeProsthetic(LimbType lt) {
        int i = lt.ordinal();
        if (!prosthetic[i]) return;
        prosthetic[i] = false;
		// Max HP stays at PROSTHETIC_MAX_HP; the limb reads as amputated through the severed flag.
		severed[i] = true; // removing a prosthetic leaves the limb severed again.
	}

    /**
     * Wear: raw (pre-reduction) damage permanently lowers that limb's max HP by 15%
     * of it, down to a floor of 15% of the core max.
     */
    public void applyWear(LimbType lt, float rawDamage) {
        if (rawDamage <= 0f) return;
        int i = lt.ordinal();
        float floor = baseMaxHp[i] * 0.15f;
        // A 20-point raw hit lowers max HP by 3; a 45 HP core never drops below 6.75.
        maxHp[i] = Math.max(floor, maxHp[i] - rawDamage * 0.15f);
    }

    /** Repairs wear, never above the core max. */
    public void repairWear(LimbType lt, float amount) {
        int i = lt.ordinal();
        maxHp[i] = Math.min(baseMaxHp[i], maxHp[i] + amount);
    }

    /** Wear in HP: core max - current max. */
    public float getWear(LimbType lt) {
        int i = lt.ordinal();
        return baseMaxHp[i] - maxHp[i];
    }

    /** Core max HP, without wear. */
    public float getBaseMaxHp(LimbType lt) { return baseMaxHp[lt.ordinal()]; }

    /** Repairs wear on all limbs. True if at least one limb had wear. */
    public boolean repairWearAll(float amountPerLimb) {
        boolean dirty = false;
        for (LimbType lt : VALUES) {
            if (getWear(lt) > 0f) { repairWear(lt, amountPerLimb); dirty = true; }
        }
        return dirty;
    }

    /** true if the blood loss is deadly */
    public boolean damageBlood(float amount) {
        blood = Math.max(-maxBlood, blood - amount);
        // Blood is clamped at -maxBlood, so this test reports death once it gets there.
        return blood <= -maxBlood;
    }
    public void regenBlood(float amount) {
        blood = Math.min(maxBlood, blood + amount);
    }

    /** Sets blood, clamped to [-maxBlood, maxBlood]. */
    public void setBlood(float v) { blood = Math.max(-maxBlood, Math.min(maxBlood, v)); }

    /**
     * Max blood for a strength value: STR 0 → 75, STR 100 → 150.
     */
    public static float bloodForStrength(int strength) {
        // STR 50 gives 112.5.
        return 75f + 0.75f * strength;
    }

    /** Sets max blood and clamps current blood into [-v, v]. */
    public void setMaxBlood(float v) {
        maxBlood = v;
        if (blood > v) blood = v;
        if (blood < -v) blood = -v;
    }

    /** Seconds remaining in the KO coma (0 while conscious). */
    public int getKoTimerSec() { return koTimerSec; }

    /**
     * A vital limb at or below its effective KO point.
     */
    public boolean isAtKoPoint(LimbType lt, int toughness) {
        return lt.isVital() && getNaturalHp(lt) <= effectiveKoPoint(lt, toughness);
    }

    /**
     * Starts or extends the KO timer from the damage taken; tougher bodies stay out
     * shorter and escalation makes it longer. Raises escalation, up to 4.
     */
    public void triggerKoTimer(LimbType lt, float damage, int toughness) {
        float mult = lt == LimbType.HEAD ? 2.0f : 1.0f;   // headshots worse
        // Toughness 0 and a body hit of 20 give 5 + 20 × 3 × 0.5 = 35 seconds; escalation 2 makes
        // it 35 × 1.7 = 59 after truncation. Escalation rises only after this, so a hit is not
        // lengthened by the step it adds.
        int secs = (int) (5 + damage * mult * koTimeMult(toughness) * 0.5f);
        secs = (int) (secs * (1.0f + 0.35f * koEscalation));
        koTimerSec = Math.max(koTimerSec, secs);
		if (koEscalation < 4) koEscalation++;
    }

    /**
     * Counts a blood-KO stack on crossing the threshold from above (max 4).
     */
    public void checkBloodKoCrossing(float bloodBefore) {
        float thr = bloodKoThreshold();
		// Counts only a downward crossing, measured against the blood level passed in from before
		// the change.
		if (bloodBefore > thr && blood <= thr && bloodKoStacks < 4) bloodKoStacks++;
    }

    /**
     * First aid: stops bleeding, dresses the wound and moves cut damage into the
     * healing (yellow) layer. Severed → 0.
     */
    public float applyFak(LimbType lt, float amount) {
        int i = lt.ordinal();
        // Bleeding is stopped and the wound dressed before the severed check, so a severed stump
        // is still dressed even though 0 is returned.
        bleedRate[i] = 0f;
        dressed[i] = true;
		degradeSec[i] = 0;
        if (severed[i]) return 0f;
        float actual = Math.min(amount, cutDamage[i]);
        cutDamage[i] -= actual;
        // Moving cut damage into the yellow layer does not change natural HP at first. Only getHp
        // rises now, and natural HP rises later as the yellow layer regenerates at
        // YELLOW_REGEN_PER_SEC.
        healingHp[i] += actual;
        return actual;
    }

    /** Welding: stops bleeding, dresses the wound and removes cut damage, but adds
     *  no healing (yellow) HP. Severed → 0. */
    public float applyWeld(LimbType lt, float amount) {
        int i = lt.ordinal();
        bleedRate[i] = 0f;
        dressed[i] = true;
        degradeSec[i] = 0;
        if (severed[i]) return 0f;
        float actual = Math.min(amount, cutDamage[i]);
        // Removed cut damage goes nowhere, so natural HP rises by the full amount at once.
        cutDamage[i] -= actual;
        // deliberately no healingHp
        return actual;
    }

    /** One-second update of timers, pain, bleeding, wound degradation and regeneration.
     *  @return true if anything changed */
    public boolean tickSecond(int toughness) {
        boolean dirty = false;

        // conscious time clears KO escalation and blood-KO stacks
        boolean downNow = isDown(toughness);
        // downNow is sampled before any timer counts down this tick, and the same value picks the
        // clot rate below.
        if (downNow) {
            if (secondsConscious != 0) secondsConscious = 0;
        } else {
            secondsConscious++;
            // Needs 150 consecutive seconds not down; any down second restarts the count.
            if (secondsConscious >= 150) { // 2.5 mins
                secondsConscious = 0;
                if (koEscalation != 0 || bloodKoStacks != 0) dirty = true;
                koEscalation = 0;
                bloodKoStacks = 0;
            }
        }

        if (koTimerSec > 0) { koTimerSec--; dirty = true; }

        // shock runs down; pain at capacity starts a new shock and resets pain
        if (shockTimerSec > 0) {
            shockTimerSec--;
            dirty = true;
        } else if (pain >= painCapacity(toughness)) {
            triggerShock(shockSecondsForCondition(toughness));
            pain = 0f;
            dirty = true;
        }

        // pain drains faster with toughness
        if (pain > 0f) {
            // Toughness 50 drains 6 pain per second.
            pain = Math.max(0f, pain - (2f + 0.08f * toughness));
            dirty = true;
        }

        // clotting is slower while down
        float clotRate = downNow ? BLEED_CLOT_RATE_DOWN : BLEED_CLOT_RATE;
        for (int i = 0; i< VALUES.length; i++) {
            if (bleedRate[i] > 0f) {
                // Conscious, a rate of 1.0 falls to 0.8, then 0.64, and drops under 0.005 after 24
                // seconds. While down it decays by a factor of 0.96 per second and takes about 130
                // seconds.
                bleedRate[i] *= (1.0f - clotRate); // exp decay; stops once low.
                if (bleedRate[i] < 0.005f) bleedRate[i] = 0f;
                dirty = true;
            }

            LimbType lt = VALUES[i];
            // Wound degradation: open AND undressed wounds worsen with neglect.
            // Cut damage rises → HP falls; the wound oozes too.
            if (isFestering(lt)) {
                // Toughness 0 adds 1.7 per tick, so one or two degrade seconds pass per real
                // second. Toughness 100 adds 0.03, about one degrade second every 34 seconds.
                degradeAccum[i] += woundDegenSpeed(toughness);
                while (degradeAccum[i] >= 1.0f) {
                    degradeAccum[i] -= 1.0f;
                    degradeSec[i]++;
						// For non-vital limbs, deepening stops 1 HP above the sever threshold.
						float room = getNaturalHp(lt) - severThreshold(lt); // headroom above the sever threshold
					// degradeSec 0–89 is level 1, 90–179 level 2, and 180 or more level 3. Each
					// degrade second therefore adds 0.02, 0.04 or 0.06 cut.
					float deepen = DEGRADE_CUT_PER_SEC * getDegradeLevel(lt);
	                if (lt.isVital()) cutDamage[i] += deepen; // vital wounds deepen without limit
	                else if (room > 1f) cutDamage[i] += Math.min(deepen, room - 1f); // limbs are never severed by this
					}
                // festering wounds bleed at least this much
                float ooze = DEGRADE_OOZE_RATE * getDegradeLevel(lt);
                // This is applied after clotting, so a festering limb ends the tick bleeding at
                // least 0.04 × level.
                if (bleedRate[i] < ooze) bleedRate[i] = ooze;
                dirty = true;
            } else if (degradeSec[i] != 0) {
                // Dressing the wound, or cut damage dropping below DEGRADE_MIN_CUT, resets the
                // neglect clock.
                degradeSec[i] = 0;
                dirty = true;
            }

            // YELLOW healing layer regenerates
            if (healingHp[i] > 0f) {
                float regen = Math.min(healingHp[i], YELLOW_REGEN_PER_SEC);
                healingHp[i] -= regen;
                dirty = true;
            }
            // Blunt healing
            if (bluntDamage[i] > 0f) {
                float regen = Math.min(bluntDamage[i], BLUNT_REGEN_PER_SEC);
                bluntDamage[i] -= regen;
                dirty = true;
            }
            // Splint decay
            if (splintHp[i] > 0f) {
                float decay = Math.min(splintHp[i], SPLINT_DECAY_PER_SEC);
                splintHp[i] -= decay;
                dirty = true;
            }
        }
        return dirty;
    }

    /**
     * Bed rest on all limbs: heals only the yellow and blunt layers, scaled by {@code mult};
     * cut wounds are left alone.
     */
    public boolean bedRest(float mult) {
        // Cut damage, bleeding and splints are left untouched.
        return bedRest(mult, lt -> true);
    }

    /** Bed rest on the limbs accepted by {@code eligible}. */
    public boolean bedRest(float mult, java.util.function.Predicate<LimbType> eligible) {
        boolean dirty = false;
        for (int i = 0; i < VALUES.length; i++) {
            if (!eligible.test(VALUES[i])) continue;
            if (healingHp[i] > 0f) {
                 // mult scales the per-second regen: mult 10 removes up to 1 yellow HP per call.
                 healingHp[i] -= Math.min(healingHp[i], YELLOW_REGEN_PER_SEC * mult);
                dirty = true;
            }
            if (bluntDamage[i] > 0f) {
                bluntDamage[i] -= Math.min(bluntDamage[i], BLUNT_REGEN_PER_SEC * mult);
                dirty = true;
            }
        }
        return dirty;
    }

    public void setHp(LimbType lt, float value) {
        int i = lt.ordinal();
        this.healingHp[i] = 0f;
        this.bluntDamage[i] = 0f;
        this.bleedRate[i] = 0f;
        this.splintHp[i] = 0f;
        this.cutDamage[i] = Math.max(0f, maxHp[i] - value);
        // Values at or below -maxHp sever non-vital limbs; values above max HP leave zero cut
        // damage.
        this.severed[i] = lt.isLimb && value <= severThreshold(lt);
		if (severed[i]) this.prosthetic[i] = false;
		this.dressed[i] = true;
        this.degradeSec[i] = 0;
    }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        for (LimbType lt : VALUES) {
            String k = lt.name();
            int i = lt.ordinal();
            // Keys are the limb's enum name plus a suffix, and fromNbt reads the same keys.
            // Renaming a LimbType constant or a suffix orphans saved data.
            tag.m_128350_(k + "_max", maxHp[i]);
            tag.m_128350_(k + "_basemax", baseMaxHp[i]);
            tag.m_128350_(k + "_cut", cutDamage[i]);
            tag.m_128350_(k + "_heal", healingHp[i]);
            tag.m_128350_(k + "_blunt", bluntDamage[i]); // bruising
            tag.m_128350_(k + "_bleed", bleedRate[i]);
			tag.m_128350_(k + "_splint", splintHp[i]);
            tag.m_128379_(k + "_sev", severed[i]);
            tag.m_128379_(k + "_pro", prosthetic[i]);
            tag.m_128379_(k + "_drs", dressed[i]);
            tag.m_128405_(k + "_deg", degradeSec[i]);
        }
        tag.m_128350_("blood", blood);
        tag.m_128350_("maxBlood", maxBlood);
        tag.m_128405_("koTimer", koTimerSec);
        tag.m_128350_("pain", pain);
        tag.m_128405_("shockTimer", shockTimerSec);
        tag.m_128379_("playingDead", playingDead);
        tag.m_128405_("koEsc", koEscalation);
        tag.m_128405_("bloodKoStacks", bloodKoStacks);
        tag.m_128405_("secConscious", secondsConscious);
        return tag;
    }

    public static LimbHealthData fromNbt(CompoundTag tag) {
        if (tag.m_128456_()) return standard();
        // Every key is optional; anything absent keeps its standard() value. degradeAccum is not
        // stored, so partial degrade progress restarts at zero after loading.
        LimbHealthData d = standard();
        for (LimbType lt : VALUES) {
            int i = lt.ordinal();
            String k = lt.name();
            if (tag.m_128441_(k + "_max")) d.maxHp[i] = tag.m_128457_(k + "_max");
            // Without a stored core max, the current max becomes the core max, so any earlier wear
            // reads as none.
            d.baseMaxHp[i] = tag.m_128441_(k + "_basemax") ? tag.m_128457_(k + "_basemax") : d.maxHp[i];
            if (tag.m_128441_(k + "_cut")) d.cutDamage[i] = tag.m_128457_(k + "_cut");
            if (tag.m_128441_(k + "_heal")) d.healingHp[i] = tag.m_128457_(k + "_heal");
            if (tag.m_128441_(k + "_blunt")) d.bluntDamage[i] = tag.m_128457_(k + "_blunt");
            if (tag.m_128441_(k + "_bleed")) d.bleedRate[i] = tag.m_128457_(k + "_bleed");
            if (tag.m_128441_(k + "_splint")) d.splintHp[i] = tag.m_128457_(k + "_splint");
			else if (tag.m_128441_(k + "_hp")) d.cutDamage[i] = Math.max(0f, d.maxHp[i] - tag.m_128457_(k + "_hp")); // legacy plain HP
            if (tag.m_128441_(k + "_sev")) d.severed[i] = tag.m_128471_(k + "_sev");
			else {
                // saves without the flag derive it from HP
                d.severed[i] = lt.isLimb && d.getNaturalHp(lt) <= d.severThreshold(lt);
		}
            if (tag.m_128441_(k + "_pro")) d.prosthetic[i] = tag.m_128471_(k + "_pro");
            if (tag.m_128441_(k + "_drs")) d.dressed[i] = tag.m_128471_(k + "_drs");
            if (tag.m_128441_(k + "_deg")) d.degradeSec[i] = tag.m_128451_(k + "_deg");
        }
        if (tag.m_128441_("blood")) d.blood = tag.m_128457_("blood");
        if (tag.m_128441_("maxBlood")) d.maxBlood = tag.m_128457_("maxBlood");
        if (tag.m_128441_("koTimer")) d.koTimerSec = tag.m_128451_("koTimer");
        if (tag.m_128441_("pain")) d.pain = tag.m_128457_("pain");
        if (tag.m_128441_("shockTimer")) d.shockTimerSec = tag.m_128451_("shockTimer");
        if (tag.m_128441_("playingDead")) d.playingDead = tag.m_128471_("playingDead");
        if (tag.m_128441_("koEsc")) d.koEscalation = tag.m_128451_("koEsc");
        if (tag.m_128441_("bloodKoStacks")) d.bloodKoStacks = tag.m_128451_("bloodKoStacks");
        if (tag.m_128441_("secConscious")) d.secondsConscious = tag.m_128451_("secConscious");
        return d;
    }
}
