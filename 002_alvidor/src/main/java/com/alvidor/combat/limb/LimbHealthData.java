package com.alvidor.combat.limb;

import com.alvidor.combat.kenshi.Kenshi;
import com.alvidor.race.Subrace;
import com.alvidor.skills.SkillConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;

/**
 * Per-part health model: cut, blunt, healing and splint pools per limb,
 * open wounds that bleed into a shared blood pool, amputation, prosthetics
 * and the knockout / wake state.
 */
public final class LimbHealthData {
    public static final float CRIPPLED_THRESHOLD = 0f;
    /** Max HP of a default prosthetic part. */
    public static final float PROSTHETIC_MAX_HP = 200f;

    /** A splint tops functionality up to at most this level. */
    public static final float SPLINT_EFFECTIVE_CAP = 50f;
    /** Splint HP drained per second (scaled by the part's max HP / 100). */
    private static final float SPLINT_DECAY = 0.10f;

    /** Healing / blunt recovery per second per 100 max HP. */
    public static final float BLUNT_REGEN_PER_SEC = 0.0125f;

    private static final LimbType[] VALUES = LimbType.values();

    // ---- pools (parallel arrays, LimbType.ordinal()) ----
    private final float[] maxHp;        // current max (lowered by wear / prosthetic condition)
    private final float[] baseMaxHp;    // unworn max
    private final float[] cutDamage;    // cut damage not yet treated
    private final float[] healingHp;    // treated damage still recovering
    private final float[] bluntDamage;  // blunt / stun damage
    private final float[] splintHp;     // splint pool, decays to 0

    // per-part open wounds, each holding its current bleed rate
    private final List<Float>[] wounds;
    private final boolean[] severed;   // limb amputated
    private final boolean[] prosthetic; // limb replaced by a mechanical part
    private final byte[] prostheticSeries; // ProstheticSeries ordinal of the installed part (-1 = none)
    private final byte[] prostheticQuality; // 0-100 grade of the installed part (50 = default)
    /** Wounds on this part have been dressed. */
    private final boolean[] dressed;

    private float blood, maxBlood;
    /** Remaining knockout time in seconds. */
    private float koTimer;
    private transient float downSec;            // continuous time down
    private transient float dbgBloodPath;       // last blood-path wake estimate
    private transient float dbgVitalPath;       // last vital-path wake estimate
    private transient boolean dbgBloodRegen;    // last blood regen flag
    /** Seconds until wake, computed on the server and synced to the client. */
    private transient int wakeSec;
    /** A vital dropped below the KO point; it keeps the KO while still negative. */
    private boolean fellBelowKoPoint;
    /** A blood KO happened; lowers the blood KO threshold until blood recovers. */
    private boolean bloodKoBefore;
    private boolean playingDead;

    /** Toughness from the most recent damage or state query. */
    private transient int toughness;
    /** When set, limbs are never severed. */
    private boolean noSever;

    public static final float LIMP_HEALTH = 0.556f; // a leg limps below this fraction of its max HP

    public String wakeDebug() {
        return String.format(Locale.ROOT,
                "eta=%d ko=%.1f bloodPath=%s vitalPath=%s cap=%.0f down=%.0f blood=%.1f thr=%.1f regen=%b bleed=%.3f",
                wakeSec, koTimer, dbgBloodPath, dbgVitalPath, Kenshi.KO_HARD_CAP, downSec, blood,
                bloodKoThreshold(), dbgBloodRegen, getTotalBleedRate());
    }

    /**
     * Head and stomach default to the chest value, and the left side defaults to the right side's
     * value.
     */
    public static LimbHealthData ofSubrace(Subrace s, float maxBlood) {
        float chest = s.limb("chest", 100f);
        float[] max = new float[VALUES.length];
        max[LimbType.HEAD.ordinal()] = s.limb("head", chest);
        max[LimbType.CHEST.ordinal()] = chest;
        max[LimbType.STOMACH.ordinal()] = s.limb("stomach", chest);
        max[LimbType.RIGHT_ARM.ordinal()] = s.limb("right_arm", 100f);
        max[LimbType.LEFT_ARM.ordinal()] = s.limb("left_arm", max[LimbType.RIGHT_ARM.ordinal()]);
        max[LimbType.RIGHT_LEG.ordinal()] = s.limb("right_leg", 100f);
        max[LimbType.LEFT_LEG.ordinal()] = s.limb("left_leg", max[LimbType.RIGHT_LEG.ordinal()]);
        return perPart(max, maxBlood);
    }

    public static LimbHealthData standard() {
        return new LimbHealthData(60f, 45f, 100f);
    }

    /**
     * The constructor's uniform 100/100 caps are overwritten for every part. max must have one
     * entry per LimbType.
     */
    public static LimbHealthData perPart(float[] max, float maxBlood) {
        LimbHealthData d = new LimbHealthData(100f, 100f, maxBlood);
        for (LimbType lt : VALUES) {
            d.maxHp[lt.ordinal()] = max[lt.ordinal()];
            d.baseMaxHp[lt.ordinal()] = max[lt.ordinal()];
        }
        return d;
    }

    public LimbHealthData(float vitalMax, float limbMax, float maxBlood) {
        maxHp = new float[VALUES.length];
        baseMaxHp = new float[VALUES.length];
        cutDamage = new float[VALUES.length];
        healingHp = new float[VALUES.length];
        bluntDamage = new float[VALUES.length];
        splintHp = new float[VALUES.length];
        wounds = new List[VALUES.length];
        severed = new boolean[VALUES.length];
        prosthetic = new boolean[VALUES.length];
        prostheticSeries = new byte[VALUES.length];
        // -1 means no series is stored, and prostheticSeries() then falls back to the skeleton
        // defaults.
        Arrays.fill(prostheticSeries, (byte) -1);
        prostheticQuality = new byte[VALUES.length];
        Arrays.fill(prostheticQuality, (byte) ProstheticSeries.DEFAULT_QUALITY);
        dressed = new boolean[VALUES.length];
        koTimer = 0f;
        downSec = 0f; wakeSec = 0; fellBelowKoPoint = false;
        bloodKoBefore = false;
        playingDead = false;
        toughness = 0;
        for (LimbType lt : VALUES) {
            maxHp[lt.ordinal()] = lt.isVital() ? vitalMax : limbMax;
            baseMaxHp[lt.ordinal()] = maxHp[lt.ordinal()];
            wounds[lt.ordinal()] = new ArrayList<>(2);
            // Parts start dressed with no wounds.
            dressed[lt.ordinal()] = true;
        }
        this.maxBlood = maxBlood;
        blood = maxBlood;
    }

    public void setToughness(int t) { toughness = t; }

    // ---- HP getters ----
    /** Max HP minus cut, blunt and healing damage. */
    public float getNaturalHp(LimbType lt) {
        int i = lt.ordinal();
        return maxHp[i] - cutDamage[i] - bluntDamage[i] - healingHp[i];
    }

    /** Natural HP plus the still-healing portion, capped at max HP. */
    public float getHp(LimbType lt) {
        int i = lt.ordinal();
        return Math.min(maxHp[i], getNaturalHp(lt) + healingHp[i]);
    }

    public float getGreenHp(LimbType lt) { return getNaturalHp(lt); }
    public float getYellowHp(LimbType lt) { return healingHp[lt.ordinal()]; }
    public float getCutDamage(LimbType lt) { return cutDamage[lt.ordinal()]; }
    public float getBluntDamage(LimbType lt) { return bluntDamage[lt.ordinal()]; }
    public float getSplintHp(LimbType lt) { return splintHp[lt.ordinal()]; }
    public float getMaxHp(LimbType lt) { return maxHp[lt.ordinal()]; }
    public float getBlood() { return blood; }
    public float getMaxBlood() { return maxBlood; }

    /** Blood loss per second of one part: its open wounds plus a leaking stump. */
    public float getBleedRate(LimbType lt) {
        int i = lt.ordinal();
        float s = 0;
        for (float w : wounds[i]) s += w;
        return (s + stumpBleed(i)) * Kenshi.BLEED_TOTAL_MULT;
    }

    public float getTotalBleedRate() {
        float s = 0;
        for (LimbType lt : VALUES) s += getBleedRate(lt);
        return s;
    }

    /** A severed stump bleeds while its cut damage exceeds its max HP. */
    private float stumpBleed(int i) {
        if (!severed[i]) return 0;
        // Example: max 100 and cut 150 give 0.1 blood/s, which getBleedRate reports as 0.12.
        float hb = maxHp[i] - cutDamage[i];
        return hb < 0 ? -hb * Kenshi.STUMP_BLEED : 0;
    }

    // ---- limb predicates ----
    /** Natural HP plus splint. */
    public float getFunctionalHp(LimbType lt) { return getNaturalHp(lt) + splintHp[lt.ordinal()]; }

    /** Not amputated and at or above the KO point; legs also count healing HP. */
    public boolean isUsable(LimbType lt) {
        int i = lt.ordinal();
        if (severed[i]) return false;
        if (getNaturalHp(lt) < severThreshold(lt)) return false; // amputated
        float level = lt.isLeg()
                ? Math.max(getNaturalHp(lt) + healingHp[i], getFunctionalHp(lt))
                : getFunctionalHp(lt);
        return level >= Kenshi.koPoint(toughness);
    }

    /** Enabling no-sever restores severed limbs and clamps their damage. */
    public void setNoSever(boolean v) {
        // Severed limbs are restored only on the switch from off to on. Their damage is clamped so
        // they cannot count as amputated again.
        if (v && !noSever) {
            noSever = true;
            for (LimbType lt : VALUES) if (lt.isLimb)
                { severed[lt.ordinal()] = false; limitSever(lt.ordinal()); }
        }
        noSever = v;
    }

    /** In no-sever mode, trims cut then blunt damage so total damage stays just
     *  under twice the max HP. */
    private void limitSever(int i) {
        if (!noSever) return;
        // Natural HP is max minus total damage. Keeping the total below 2·max − 0.05 keeps natural
        // HP above −max, the sever threshold. Example: max 100, cut 180, blunt 30 gives over =
        // 10.05, and cut becomes 169.95.
        float over = (cutDamage[i] + bluntDamage[i] + healingHp[i]) - (2 * maxHp[i] - 0.05f);
        if (over <= 0) return;
        float fromCut = Math.min(over, cutDamage[i]);
        cutDamage[i] -= fromCut;
        bluntDamage[i] = Math.max(0, bluntDamage[i] - (over - fromCut));
    }

    /** A part dies / is severed below minus its max HP. */
    public float severThreshold(LimbType lt) { return -maxHp[lt.ordinal()]; }

    /**
     * Rescales natural parts to the template's base max HP, keeping wear and
     * damage proportional. Prosthetic parts are left untouched.
     * Returns true when any cap changed.
     */
    public boolean rescaleMaxHp(LimbHealthData template) {
        boolean changed = false;
        for (LimbType lt : VALUES) {
            int i = lt.ordinal();
            if (prosthetic[i]) continue;
            float want = template.baseMaxHp[i];
            if (Math.abs(want - baseMaxHp[i]) < 0.01f) continue;
            // max(1, …) prevents division by zero for a zero base. Example: base 100 worn to 80
            // with template 150 gives max 120, and all pools ×1.5.
            float wear = maxHp[i] / Math.max(1f, baseMaxHp[i]); // condition vs old base
            float k = want / Math.max(1f, baseMaxHp[i]);
            baseMaxHp[i] = want;
            maxHp[i] = want * wear;
            cutDamage[i] *= k;
            bluntDamage[i] *= k;
            healingHp[i] *= k;
            splintHp[i] *= k;
            changed = true;
        }
        return changed;
    }

    /** Natural HP at or below 0 but above the sever threshold. */
    public boolean isCrippled(LimbType lt) {
        float h = getNaturalHp(lt);
        return h <= 0f && h > severThreshold(lt);
    }

    public boolean isSevered(LimbType lt) { return severed[lt.ordinal()]; }

    public boolean isAmputated(LimbType lt) {
        // Unlike isSevered, this also counts a natural limb driven below −max HP, except in
        // no-sever mode.
        return severed[lt.ordinal()] || (!noSever && getNaturalHp(lt) < severThreshold(lt));
    }

    /** Wound degeneration tier: 0 = none, 3 = worst. */
    public int getDegradeLevel(LimbType lt) {
        float f = degenFactor(lt.ordinal());
        // The factor ramps from 20% to 90% cut damage. Example: 55% gives 0.5, which is tier 2.
        return f <= 0f ? 0 : f < 0.34f ? 1 : f < 0.67f ? 2 : 3;
    }

    /** Open wounds, a bleeding stump, or untreated cut damage. */
    public boolean needsDressing(LimbType lt) {
        int i = lt.ordinal();
        return !wounds[i].isEmpty() || stumpBleed(i) > 0
                || (!severed[i] && cutDamage[i] > 0);
    }

    /** A vital below its sever threshold, or blood fully drained. */
    public boolean isDead() {
        for (LimbType lt : VALUES)
            if (lt.isVital() && getNaturalHp(lt) < severThreshold(lt)) return true;
        return blood <= -maxBlood;
    }

    public boolean isBloodExsanguinated() { return blood <= -maxBlood; }

    /** Out while the KO timer runs, blood is below its KO threshold, or a vital is disabled. */
    public boolean isKnockedOut(int toughness) {
        // Stores the toughness for later use by isUsable, damageLimb and checkBloodKoCrossing.
        // Those calls use whatever value was queried last, which is 0 after construction or
        // loading.
        this.toughness = toughness;
        if (koTimer > 0) return true;
        if (blood < bloodKoThreshold()) return true;
        return vitalDisabled(toughness);
    }

    /** A vital below the KO point disables; once it has, it stays disabled
     *  until its functional HP is back at 0 or above. */
    private boolean vitalDisabled(int toughness) {
        float point = Kenshi.koPoint(toughness);
        boolean any = false;
        for (LimbType lt : VALUES) {
            if (!lt.isVital()) continue;
            float h = getFunctionalHp(lt);
            if (h < point) { fellBelowKoPoint = true; any = true; }
            else if (h < 0f && fellBelowKoPoint) any = true;
        }
        if (!any) fellBelowKoPoint = false;
        return any;
    }

    /** Seconds until every vital recovers to 0 functional HP through healing and
     *  blunt recovery at this rest rate; -1 if one never can. */
    public int vitalWakeSec(float rest) {
        int worst = 0;
        for (LimbType lt : VALUES) {
            if (!lt.isVital()) continue;
            int i = lt.ordinal();
            float need = -getFunctionalHp(lt);
            if (need <= 0) continue;
            float r = BLUNT_REGEN_PER_SEC * (maxHp[i] / 100f) * rest;
            float hp = healingHp[i];
            float bl = bluntDamage[i];
            if (hp + bl < need || r <= 0) return -1;
            // bisect the time at which recovered healing + blunt covers the deficit
            float lo = 0f;
            // The upper bound is the time for both pools to recover fully, plus 1 s. Forty
            // halvings narrow this to far below one second before rounding up.
            float hi = hp / r + bl / (r * 1f) + 1f;
            for (int k = 0; k < 40; k++) {
                float t = (lo + hi) / 2f;
                if (Math.min(hp, r * t) + Math.min(bl, r * 1f * t) >= need) hi = t;
                else lo = t;
            }
            worst = Math.max(worst, (int) Math.ceil(hi));
        }
        return worst;
    }

    /** Vitals whose deficit cannot be covered by recovery alone. */
    public List<LimbType> vitalsNeedingDressing() {
        List<LimbType> out = new ArrayList<>();
        for (LimbType lt : VALUES) {
            if (!lt.isVital()) continue;
            int i = lt.ordinal();
            float need = -getFunctionalHp(lt);
            if (need > 0 && healingHp[i] + bluntDamage[i] < need) out.add(lt);
        }
        return out;
    }

    /** Blood level below which the character is knocked out. */
    public float bloodKoThreshold() { return bloodKoBefore ? Kenshi.BLOOD_KO_AGAIN : 0f; }

    public int getBloodKoStacks() { return bloodKoBefore ? 1 : 0; }

    public int getKoEscalation() { return 0; }

    /** Conscious but with at least one unusable leg. */
    public boolean isCrawling(int toughness) {
        this.toughness = toughness;
        return !isDown(toughness) && !isDead()
                && (!isUsable(LimbType.RIGHT_LEG) || !isUsable(LimbType.LEFT_LEG));
    }

    /** Both legs usable, but one is below LIMP_HEALTH of its max HP. */
    public boolean isLimping(int toughness) {
        this.toughness = toughness;
        if (isDown(toughness) || isDead()) return false;
        if (!isUsable(LimbType.RIGHT_LEG) || !isUsable(LimbType.LEFT_LEG)) return false; // crawling, not limping
        return legBelow(LimbType.RIGHT_LEG) || legBelow(LimbType.LEFT_LEG);
    }

    private boolean legBelow(LimbType leg) {
        float max = getMaxHp(leg);
        // Example: a 100 max HP leg limps below 55.6 functional HP.
        return max > 0 && getFunctionalHp(leg) < max * LIMP_HEALTH;
    }

    public boolean isShocked() { return false; }
    public int getShockTimer() { return 0; }

    public boolean isDown(int toughness) { return isKnockedOut(toughness); }

    public boolean isPlayingDead() { return playingDead; }
    public void setPlayingDead(boolean v) { playingDead = v; }

    // ---- toughness scaling ----
    public static float toughnessDamageMult(int toughness) {
        return 1f - Kenshi.damageResist(toughness);
    }

    public float koPoint(LimbType lt, int toughness) {
        return Kenshi.koPoint(toughness);
    }
    public static float koTimeMult(int toughness) { return Kenshi.koTimeMult(toughness); }
    public static float woundDegenSpeed(int toughness) { return Kenshi.degenMult(toughness); }

    // ---- wounded XP multiplier ----
    /** 1 + 5·severity, where severity is 1 while knocked out, otherwise the worst
     *  vital's damage relative to the span between its max and the KO point. */
    public float woundedXpMult(int toughness) {
        float severity;
        if (isKnockedOut(toughness)) severity = 1f;
        else {
            float worst = 0f;
            float point = Kenshi.koPoint(toughness);
            for (LimbType lt : VALUES) {
                if (!lt.isVital()) continue;
                float span = maxHp[lt.ordinal()] - point;
                // With a KO point of −50, a 100 HP vital at 25 functional gives severity 75/150 =
                // 0.5 and a multiplier of 3.5.
                if (span > 0) worst = Math.max(worst,
                        (maxHp[lt.ordinal()] - getFunctionalHp(lt)) / span);
            }
            severity = Math.max(0f, Math.min(1f, worst));
        }
        return 1f + 5f * severity;
    }

    /** Extends the knockout to at least `secs`. */
    public void triggerShock(int secs) { koTimer = Math.max(koTimer, secs); }

    public int shockSecondsForCondition(int toughness) {
        return Math.round(koTime(toughness));
    }

    // ---- damage application ----
    /** Damage a limb directly as cuts. */
    public float damageLimb(LimbType lt, float amount) { return damageLimb(lt, amount, true); }

    /** Returns how far the part's natural HP went past its sever threshold. */
    public float damageLimb(LimbType lt, float amount, boolean isCut) {
        return damageLimb(lt, amount, isCut, 1f);
    }

    public float damageLimb(LimbType lt, float amount, boolean isCut, float bleedMult) {
        if (amount <= 0) return 0f;
        applyHit(lt, isCut ? amount : 0f, isCut ? 0f : amount, 0f, 0f, 1f, bleedMult, toughness, false);
        // Example: natural HP −130 on max 100 returns 30. The return is 0 while the part is above
        // the threshold.
        return Math.max(0f, severThreshold(lt) - getNaturalHp(lt));
    }

    /**
     * Applies one hit to a part. Cut and pierce damage drain blood and open a
     * wound; blunt and stun go to the blunt pool.
     *
     * @param fromHit true for a landed combat blow: it may start a knockout and
     *                sever the limb.
     */
    public void applyHit(LimbType lt, float cut, float blunt, float pierce,
                         float stun, float weaponBleed, float raceBleed, int toughness,
                         boolean fromHit) {
        this.toughness = toughness;
        int i = lt.ordinal();
        float flesh = cut + pierce;
        if (flesh > 0) {
            // Blood loss is 0.2 per point of cut plus pierce, scaled by both bleed factors. A 30
            // cut at factor 1 costs 6 blood and opens a 0.03/s wound.
            blood = Math.max(-maxBlood, blood - flesh * Kenshi.IMMEDIATE_BLOOD_LOSS * weaponBleed * raceBleed);
            float rate = Math.max(cut, pierce) * Kenshi.BLEED_RATE * weaponBleed;
            // prosthetic parts don't open wounds
            if (rate > 0 && raceBleed > 0 && !prosthetic[i]) wounds[i].add(rate);
            dressed[i] = false;
        }
        cutDamage[i] += flesh + 0f * blunt;
        bluntDamage[i] += 1f * blunt + stun;
        // The knockout is set before the sever check. Only vital parts driven below 0 functional
        // HP start the timer.
        if (fromHit) {
            if (getFunctionalHp(lt) < 0 && lt.isVital())
                koTimer = Math.max(koTimer, koTime(toughness));
        }
        if (noSever && lt.isLimb) limitSever(i);
        else if (fromHit && lt.isLimb && getFunctionalHp(lt) < severThreshold(lt))
            severed[i] = true;
        // an amputated part loses its prosthetic
        if (severed[i]) prosthetic[i] = false;
    }

    /**
     * Knockout duration in seconds: a base plus terms for vital damage, negative
     * functional HP of any part, and missing blood, all scaled by toughness.
     */
    public float koTime(int toughness) {
        // Example with multiplier 1, full blood and one vital at 0 of 100 functional HP: 20 + 25 =
        // 45, which halves to 22.5 s. Missing 50 of 100 blood adds 50·0.25·2 = 25 before the
        // halving.
        float m = Kenshi.koTimeMult(toughness);
        float qScale = m * 0.25f;
        float t = Kenshi.KO_TIME_BASE;
        for (LimbType lt : VALUES) {
            int i = lt.ordinal();
            float max = Math.max(1f, maxHp[i]);
            float h = getFunctionalHp(lt);
            if (lt.isVital()) t += (max - h) * qScale / max * 100f;
            if (h < 0) t += -h * m * Kenshi.partKoMult(lt == LimbType.HEAD, lt.isVital()) / max * 100f;
        }
        if (maxBlood > 0) t += Math.abs(maxBlood - blood) * qScale / maxBlood * 100f * 2f;
        t *= Kenshi.KO_TIME_SCALE;
        return t;
    }

    // ---- prosthetics ----
    public boolean isProsthetic(LimbType lt) {
        return prosthetic[lt.ordinal()];
    }

    /** The installed part's series; parts without a stored series fall back to the skeleton defaults. */
    public ProstheticSeries prostheticSeries(LimbType lt) {
        int s = prostheticSeries[lt.ordinal()];
        if (s >= 0) return ProstheticSeries.of(s);
        return lt.isLeg() ? ProstheticSeries.SKELETON_LEG : ProstheticSeries.SKELETON;
    }

    /** The installed part's grade (0-100, 50 = default). */
    public int prostheticQuality(LimbType lt) {
        return prostheticQuality[lt.ordinal()];
    }

    public boolean installProsthetic(LimbType lt, ProstheticSeries series) {
        return installProsthetic(lt, series, ProstheticSeries.DEFAULT_QUALITY);
    }
    public boolean installProsthetic(LimbType lt, ProstheticSeries series, int quality) {
        if (!canInstallProsthetic(lt)) return false;
        forceInstallProsthetic(lt, series, quality);
        return true;
    }

    /** Unconditional install at the default 50 quality. */
    public void forceInstallProsthetic(LimbType lt, ProstheticSeries series) {
        forceInstallProsthetic(lt, series, ProstheticSeries.DEFAULT_QUALITY);
    }

    /** Unconditional install; the part's max HP comes from its series and quality. */
    public void forceInstallProsthetic(LimbType lt, ProstheticSeries series, int quality) {
        // The plain install runs first, clearing damage and setting 200 max HP. The series then
        // overrides the max. Non-limbs are left unchanged.
        forceInstallProsthetic(lt);
        if (!lt.isLimb) return;
        int i = lt.ordinal();
        // The series is stored as its ordinal in a byte, so reordering ProstheticSeries changes
        // the meaning of saved and synced parts.
        prostheticSeries[i] = (byte) series.ordinal();
        prostheticQuality[i] = (byte) Math.max(0, Math.min(100, quality));
        maxHp[i] = baseMaxHp[i] = series.maxHp(lt, quality);
    }

    /** Only amputated limbs take a prosthetic. */
    public boolean canInstallProsthetic(LimbType lt) {
        return lt.isLimb && isAmputated(lt);
    }

    public boolean installProsthetic(LimbType lt) {
        if (!canInstallProsthetic(lt)) return false;
        forceInstallProsthetic(lt);
        return true;
    }

    /** Unconditional install with default max HP; clears all damage on the part. */
    public void forceInstallProsthetic(LimbType lt) {
        if (!lt.isLimb) return;
        int i = lt.ordinal();
        maxHp[i] = PROSTHETIC_MAX_HP;
        baseMaxHp[i] = PROSTHETIC_MAX_HP;
        cutDamage[i] = 0f; healingHp[i] = 0f;
        bluntDamage[i] = 0f; splintHp[i] = 0f; wounds[i].clear();
        severed[i] = false;
        prosthetic[i] = true;
        dressed[i] = true;
    }

    // ---- prosthetic condition & wear ----
    /** Sets a prosthetic's max HP to a fraction of its base (at least 1). No-op on natural parts. */
    public void setProstheticCondition(LimbType lt, float condition) {
        int i = lt.ordinal();
        if (!prosthetic[i]) return;
        float c = Math.max(0f, Math.min(1f, condition));
        // Never below 1, so per-max-HP divisions such as degenFactor and rescaleMaxHp do not see
        // 0.
        maxHp[i] = Math.max(1f, baseMaxHp[i] * c);
    }

    /** Removes a prosthetic, leaving the limb severed. */
    public void removeProsthetic(LimbType lt) {
        int i = lt.ordinal();
        if (!prosthetic[i]) return;
        prosthetic[i] = false;
        prostheticSeries[i] = -1;
        prostheticQuality[i] = ProstheticSeries.DEFAULT_QUALITY;
        severed[i] = true;
    }

    /** Wear lowers max HP, down to 15% of the base. */
    public void applyWear(LimbType lt, float rawDamage) {
        if (rawDamage <= 0) return;
        int i = lt.ordinal();
        float floor = baseMaxHp[i] * SkillConfig.SKELETON_WEAR_FLOOR_FRAC;
        // Each raw damage point removes 0.15 max HP. Example: 100 raw damage takes a 100 base part
        // to 85, and it never goes below 15.
        maxHp[i] = Math.max(floor, maxHp[i] - rawDamage * SkillConfig.SKELETON_WEAR_RATE);
    }

    /** Restores worn max HP up to the base. */
    public void repairWear(LimbType lt, float amount) {
        int i = lt.ordinal();
        maxHp[i] = Math.min(baseMaxHp[i], maxHp[i] + amount);
    }

    public float getWear(LimbType lt) { int i = lt.ordinal(); return baseMaxHp[i] - maxHp[i]; }
    public float getBaseMaxHp(LimbType lt) { return baseMaxHp[lt.ordinal()]; }

    /** Repairs wear on every worn part. Returns true when anything was worn. */
    public boolean repairWearAll(float amountPerLimb) {
        boolean dirty = false;
        for (LimbType lt : VALUES) if (getWear(lt) > 0) {
            repairWear(lt, amountPerLimb);
            dirty = true;
        }
        return dirty;
    }

    /** Drains blood; returns true once it reached -maxBlood. */
    public boolean damageBlood(float amount) {
        blood = Math.max(-maxBlood, blood - amount);
        return blood <= -maxBlood;
    }

    public void regenBlood(float amount) { blood = Math.min(maxBlood, blood + amount); }

    /** Sets blood, clamped to -maxBlood..maxBlood. */
    public void setBlood(float v) { blood = Math.max(-maxBlood, Math.min(maxBlood, v)); }

    /** Blood pool for a Strength value. */
    public static float bloodForStrength(int strength) { return 75f + 0.75f * strength; }

    public void setMaxBlood(float v) {
        maxBlood = v;
        if (blood > v) blood = v;
        // Blood stays within −maxBlood..maxBlood when the pool shrinks.
        if (blood < -v) blood = -v;
    }

    public int getKoTimerSec() { return (int) Math.ceil(koTimer); }
    /** Remaining knockout time in fractional seconds. */
    public float koLeft() { return koTimer; }

    public void shortenKo(float sec) { koTimer = Math.max(0f, koTimer - sec); }

    /** Removes a fraction of max HP of blunt damage from every negative vital. */
    public boolean shakeOffStun(float frac) {
        boolean any = false;
        for (LimbType lt : VALUES) {
            if (!lt.isVital()) continue;
            int i = lt.ordinal();
            if (getFunctionalHp(lt) < 0 && bluntDamage[i] > 0) {
                // Example: frac 0.1 on a 100 HP vital removes 10 blunt damage.
                bluntDamage[i] = Math.max(0f, bluntDamage[i] - maxHp[i] * frac);
                any = true;
            }
        }
        return any;
    }

    /** The KO timer runs, or a negative vital still has blunt damage to shake off. */
    public boolean koFightable() {
        if (koTimer > 0) return true;
        for (LimbType lt : VALUES)
            if (lt.isVital() && getFunctionalHp(lt) < 0 && bluntDamage[lt.ordinal()] > 0) return true;
        return false;
    }

    public float koFightLeft() {
        int v = vitalWakeSec(1f);
        // A vital that can never recover (-1) counts as 0 here.
        return Math.max(koTimer, v > 0 ? v : 0f);
    }

    public boolean isAtKoPoint(LimbType lt, int toughness) {
        return lt.isVital() && getFunctionalHp(lt) < 0;
    }

    public void triggerKoTimer(LimbType lt, float damage, int toughness) {
        koTimer = Math.max(koTimer, koTime(toughness));
    }

    /** Blood just dropped below its KO threshold: start a knockout. */
    public void checkBloodKoCrossing(float bloodBefore) {
        float thr = bloodKoThreshold();
        // Fires only on the downward crossing, so blood that stays below the threshold does not
        // restart the timer.
        if (bloodBefore >= thr && blood < thr) {
            koTimer = Math.max(koTimer, koTime(toughness));
            bloodKoBefore = true;
        }
    }

    // ---- field aid ----
    /** Closes the part's wounds and moves up to `amount` cut damage into healing.
     *  On a severed part only caps cut damage at max HP. */
    public float applyFak(LimbType lt, float amount) {
        int i = lt.ordinal();
        wounds[i].clear();
        dressed[i] = true;
        // On a severed part the cut damage is only capped at max HP. This stops the stump from
        // bleeding, since stumpBleed needs cut damage above max HP.
        if (severed[i]) { cutDamage[i] = Math.min(cutDamage[i], maxHp[i]); return 0f; }
        float actual = Math.min(amount, cutDamage[i]);
        cutDamage[i] -= actual;
        // The moved amount still counts against natural HP, and it recovers over time through tick
        // or bedRest.
        healingHp[i] += actual;
        return actual;
    }

    /** Like applyFak, but removes the cut damage outright. */
    public float applyWeld(LimbType lt, float amount) {
        int i = lt.ordinal();
        wounds[i].clear();
        dressed[i] = true;
        if (severed[i]) { cutDamage[i] = Math.min(cutDamage[i], maxHp[i]); return 0f; }
        float actual = Math.min(amount, cutDamage[i]);
        cutDamage[i] -= actual;
        return actual;
    }

    public float applySplint(LimbType lt, float amount, float rigCap) {
        int i = lt.ordinal();
        if (isAmputated(lt)) return 0f;
        // Example: natural HP 20 with rigCap 40 leaves room for 20 splint HP. Nothing is added
        // when the room is already full or when natural HP is above the cap.
        float actual = Math.min(amount, maxSplintFor(lt, rigCap) - splintHp[i]);
        if (actual <= 0) return 0f;
        splintHp[i] += actual;
        return actual;
    }

    /** Splint room: from natural HP up to min(rigCap, SPLINT_EFFECTIVE_CAP). */
    private float maxSplintFor(LimbType lt, float rigCap) {
        lt.ordinal();
        float natural = getNaturalHp(lt);
        float targetLevel = Math.min(rigCap, SPLINT_EFFECTIVE_CAP);
        return Math.max(0f, targetLevel - natural);
    }

    public boolean canSplint(LimbType lt, float rigCap) {
        // The 0.05 margin keeps float leftovers from marking a full splint as splintable.
        return !isAmputated(lt) && splintHp[lt.ordinal()] < maxSplintFor(lt, rigCap) - 0.05f;
    }

    public float applySplint(LimbType lt, float amount) {
        return applySplint(lt, amount, SPLINT_EFFECTIVE_CAP);
    }

    // ---- per-second update ----
    /**
     * Advances the model by `dt` seconds: KO timer, forced wake after 120 s
     * down, wound shrinking and bleeding, blood regen, wound degeneration,
     * healing, splint decay and blunt recovery. Returns true when state changed.
     */
    public boolean tick(float dt, int toughness, float raceHeal, float raceBleed, float rest, boolean bloodRegen,
                        Predicate<LimbType> mechanical) {
        this.toughness = toughness;
        boolean dirty = false;
        // The timer is decremented before the knockout check, so a timer reaching 0 this tick does
        // not on its own keep the character down.
        if (koTimer > 0) { koTimer = Math.max(0f, koTimer - dt); dirty = true; }
        if (isKnockedOut(toughness)) {
            downSec += dt;
            // After 120 s down the character is always woken, whatever the blood and vitals say.
            if (downSec >= Kenshi.KO_HARD_CAP) { forceWake(toughness); dirty = true; }
        } else downSec = 0f;

        float bleed = 0f;
        for (int i = 0; i < VALUES.length; i++) {
            List<Float> ws = wounds[i];
            // Walks the list backwards so that removing index k does not shift wounds that are
            // still unvisited. k is an int, so remove(k) removes by index. Example: a 0.05/s wound
            // shrinks by 0.00085/s and closes after about 59 s.
            for (int k = ws.size() - 1; k >= 0; k--) {
                float w = ws.get(k) - Kenshi.CLOT_RATE * dt;
                if (w <= 0) ws.remove(k);
                else { ws.set(k, w); bleed += w; }
                dirty = true;
            }
            bleed += stumpBleed(i);
        }
        bleed *= Kenshi.BLEED_TOTAL_MULT * raceBleed;
        float rawBleed = bleed;
        // Blood regenerates only when nothing bleeds at all, including a leaking stump. The KO
        // crossing check runs on the blood level from before this tick's loss.
        if (bleed > 0) {
            float before = blood;
            blood = Math.max(-maxBlood, blood - bleed * dt);
            checkBloodKoCrossing(before);
            dirty = true;
        } else if (bloodRegen && blood < maxBlood) {
            blood = Math.min(maxBlood, blood + Kenshi.BLOOD_RECOVERY * dt * raceHeal * rest);
            dirty = true;
        }
        // After a blood KO the threshold stays at -25 until blood climbs above 25, so a character
        // is not knocked out again right at 0.
        if (bloodKoBefore && blood > Kenshi.BLOOD_KO_RESET) bloodKoBefore = false;

        float degen = Kenshi.degenMult(toughness);
        for (LimbType lt : VALUES) {
            int i = lt.ordinal();
            boolean mech = prosthetic[i] || (mechanical != null && mechanical.test(lt));
            float max = maxHp[i];
            float heal = BLUNT_REGEN_PER_SEC * (max / 100f) * raceHeal * rest * dt;
            // untreated cuts degenerate on flesh parts, slower while above 0
            if (!mech && !severed[i]) {
                float f = degenFactor(i);
                if (f > 0) {
                    if (max - cutDamage[i] > 0) f *= 0.25f;
                    cutDamage[i] += dt * 0.05f * 1.5f * degen * f * 1.2f;
                    if (noSever && lt.isLimb) limitSever(i);
                    dirty = true;
                }
            }
            if (healingHp[i] > 0) {
                // Mechanical parts recover healing damage 250 times faster.
                float h = Math.min(healingHp[i], heal * (mech ? Kenshi.MECHANICAL_HEAL_MULT : 1f));
                healingHp[i] -= h;
                dirty = true;
            }
            if (splintHp[i] > 0) {
                // The splint is first clipped to the room left under the cap, so it shrinks as
                // natural HP recovers. It then decays: at 100 max HP, 30 splint lasts 300 s.
                float room = Math.max(0f, SPLINT_EFFECTIVE_CAP - getNaturalHp(lt));
                splintHp[i] = Math.max(0f, Math.min(splintHp[i], room) - SPLINT_DECAY * (max / 100f) * dt);
                dirty = true;
            }
            if (bluntDamage[i] > 0) {
                bluntDamage[i] = Math.max(0f, bluntDamage[i] - heal * 1f);
                dirty = true;
            }
        }

        // Wake estimates are computed after all pools have been updated. wakeSec marks the state
        // dirty only when the value changes.
        boolean down = isKnockedOut(toughness);
        dbgBloodPath = down ? bloodPathSec(rawBleed, bloodRegen, raceHeal, rest) : 0f;
        dbgVitalPath = down ? vitalPathSec(raceHeal * rest) : 0f;
        dbgBloodRegen = bloodRegen;
        int eta = down ? wakeEtaSec(koTimer, dbgBloodPath, dbgVitalPath, downSec) : 0;
        if (eta != wakeSec) { wakeSec = eta; dirty = true; }
        return dirty;
    }

    /** Seconds until blood regenerates back to the KO threshold; infinite while
     *  bleeding or without regen. */
    private float bloodPathSec(float bleedNow, boolean bloodRegen, float raceHeal, float rest) {
        float need = bloodKoThreshold() - blood;
        if (need <= 0) return 0f;
        float rate = Kenshi.BLOOD_RECOVERY * raceHeal * rest;
        // Example: 20 blood below the threshold at rate 0.04/s gives 500 s. The estimate is
        // infinite while any wound or stump bleeds.
        return bleedNow <= 0 && bloodRegen && rate > 0 ? need / rate : Float.POSITIVE_INFINITY;
    }

    private float vitalPathSec(float rest) {
        int v = vitalWakeSec(rest);
        return v < 0 ? Float.POSITIVE_INFINITY : v;
    }

    /** Seconds until wake: the slowest recovery path, capped by the forced wake at 120 s down. */
    public static int wakeEtaSec(float koLeft, float bloodPath, float vitalPath, float downSec) {
        // Example: KO left 10, vital path 30 and 100 s down give min(30, 20) = 20 s.
        float natural = Math.max(koLeft, Math.max(bloodPath, vitalPath));
        float cap = Math.max(0f, Kenshi.KO_HARD_CAP - downSec);
        return (int) Math.ceil(Math.min(natural, cap));
    }

    public int getWakeSec() { return wakeSec; }

    /** Forced wake: clears wounds, lifts every vital to 1 functional HP, dresses
     *  remaining cuts and raises blood just above its KO threshold. */
    private void forceWake(int toughness) {
        koTimer = 0f;
        downSec = 0f;
        for (LimbType lt : VALUES) {
            int i = lt.ordinal();
            wounds[i].clear();
            if (severed[i]) {
                cutDamage[i] = Math.min(cutDamage[i], maxHp[i]);
                dressed[i] = true;
            } else if (lt.isVital()) {
                float need = 1f - getFunctionalHp(lt);
                if (need > 0) {
                    float fromBlunt = Math.min(bluntDamage[i], need);
                    bluntDamage[i] -= fromBlunt;
                    float fromHeal = Math.min(healingHp[i], need - fromBlunt);
                    healingHp[i] -= fromHeal;
                    cutDamage[i] = Math.max(0f, cutDamage[i] - (need - fromBlunt - fromHeal));
                }
                if (cutDamage[i] > 0) applyFak(lt, cutDamage[i]);
            }
        }
        fellBelowKoPoint = false;
        float thr = bloodKoThreshold();
        // Blood is raised only to 1 above the current threshold, which is -24 after an earlier
        // blood KO.
        if (blood < thr + 1f) blood = Math.min(maxBlood, thr + 1f);
    }

    /** 0..1 degeneration factor: ramps from 20% to 90% cut damage of max HP. */
    private float degenFactor(int i) {
        float max = maxHp[i];
        if (max <= 0 || cutDamage[i] <= 0) return 0f;
        float pct = cutDamage[i] * 100f / max;
        return Math.max(0f, Math.min(1f, (pct - 20f) / 70f));
    }

    public boolean bedRest(float mult) {
        return bedRest(mult, lt -> true);
    }

    /** One step of rest healing on the eligible parts. */
    public boolean bedRest(float mult, Predicate<LimbType> eligible) {
        boolean dirty = false;
        for (LimbType lt : VALUES) {
            if (!eligible.test(lt)) continue;
            int i = lt.ordinal();
            // One call equals one second of recovery at mult, using the same formula as tick.
            float heal = BLUNT_REGEN_PER_SEC * (maxHp[i] / 100f) * mult;
            if (healingHp[i] > 0) { healingHp[i] -= Math.min(healingHp[i], heal); dirty = true; }
            if (bluntDamage[i] > 0) { bluntDamage[i] = Math.max(0f, bluntDamage[i] - heal); dirty = true; }
        }
        return dirty;
    }

    /** Sets a part's HP as pure cut damage, clearing the other pools and wounds. */
    public void setHp(LimbType lt, float hp) {
        int i = lt.ordinal();
        healingHp[i] = 0;
        bluntDamage[i] = 0; splintHp[i] = 0;
        wounds[i].clear();
        cutDamage[i] = Math.max(0, maxHp[i] - hp);
        // Example: hp −120 on max 100 gives 220 cut damage and severs the limb. In no-sever mode
        // the cut damage is clamped to 199.95 instead. An hp above max is clamped to 0 cut damage.
        severed[i] = !noSever && lt.isLimb && hp < severThreshold(lt);
        if (severed[i]) prosthetic[i] = false;
        if (noSever && lt.isLimb) limitSever(i);
        dressed[i] = true;
    }

    // ---- NBT ----
    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        for (LimbType lt : VALUES) {
            // Keys use the enum name, so renaming a LimbType loses that part's saved state.
            String k = lt.name();
            int i = lt.ordinal();
            tag.m_128350_(k + "_max", maxHp[i]);
            tag.m_128350_(k + "_basemax", baseMaxHp[i]);
            tag.m_128350_(k + "_cut", cutDamage[i]);
            tag.m_128350_(k + "_heal", healingHp[i]);
            tag.m_128350_(k + "_blunt", bluntDamage[i]);
            tag.m_128350_(k + "_splint", splintHp[i]);
            ListTag wl = new ListTag();
            for (float w : wounds[i]) wl.add(FloatTag.m_128566_(w));
            tag.m_128365_(k + "_wounds", wl);
            tag.m_128379_(k + "_sev", severed[i]);
            tag.m_128379_(k + "_pro", prosthetic[i]);
            // Series and quality are written only for installed parts. When they are absent on
            // load, the defaults (-1 and 50) remain.
            if (prostheticSeries[i] >= 0) {
                tag.m_128344_(k + "_ser", prostheticSeries[i]);
                tag.m_128344_(k + "_pq", prostheticQuality[i]);
            }
            tag.m_128379_(k + "_drs", dressed[i]);
        }
        tag.m_128350_("blood", blood);
        tag.m_128350_("maxBlood", maxBlood);
        tag.m_128350_("koTime", koTimer);
        tag.m_128350_("downSec", downSec);
        tag.m_128405_("wakeSec", wakeSec);
        tag.m_128379_("belowKo", fellBelowKoPoint);
        tag.m_128379_("bloodKoBefore", bloodKoBefore);
        tag.m_128379_("playingDead", playingDead);
        return tag;
    }

    // ---- compact network sync ----
    // Packs the state into a quantized byte blob stored under a single key.
    private static final String SYNC_KEY = "q";
    /**
     * Clamps before the cast so out-of-range values saturate instead of wrapping. With 2 steps per
     * point a pool is limited to ±16383.5; with 20 steps a wound rate is limited to ±1638.35.
     */
    private static short quantize(float v, int steps) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v * steps)));
    }
    /** Pools, blood and KO timer in half-point steps, wounds in 0.05 steps, flags bit-packed. */
    public CompoundTag toSyncNbt() {
        int n = 0;
        for (LimbType lt : VALUES) n += 16 + wounds[lt.ordinal()].size() * 2;
        // Each part takes six shorts (12 bytes) plus flags, series, quality and wound count (4
        // bytes), plus 2 bytes per wound. The tail holds four shorts and one flag byte. The byte
        // order here must match fromSyncNbt exactly.
        ByteBuffer b = ByteBuffer.allocate(n + 8 + 1);
        for (LimbType lt : VALUES) {
            int i = lt.ordinal();
            b.putShort(quantize(maxHp[i], 2)).putShort(quantize(baseMaxHp[i], 2))
             .putShort(quantize(cutDamage[i], 2)).putShort(quantize(healingHp[i], 2))
             .putShort(quantize(bluntDamage[i], 2)).putShort(quantize(splintHp[i], 2));
            b.put((byte) ((severed[i] ? 1 : 0) | (prosthetic[i] ? 2 : 0) | (dressed[i] ? 4 : 0)));
            b.put(prostheticSeries[i]);
            b.put(prostheticQuality[i]);
            // At most 255 wounds per part are sent, and the rest are dropped from the blob. The
            // buffer is trimmed to position(), so the unused space reserved for them is not sent.
            int nw = Math.min(255, wounds[i].size());
            b.put((byte) nw);
            for (int w = 0; w < nw; w++) b.putShort(quantize(wounds[i].get(w), 20)); // 0.05 steps
        }
        b.putShort(quantize(blood, 2)).putShort(quantize(maxBlood, 2))
         .putShort(quantize(koTimer, 2))
         .putShort((short) Math.min(32767, wakeSec));
        b.put((byte) ((fellBelowKoPoint ? 1 : 0) | (bloodKoBefore ? 2 : 0)
                | (playingDead ? 4 : 0)));
        CompoundTag tag = new CompoundTag();
        tag.m_128382_(SYNC_KEY, Arrays.copyOf(b.array(), b.position()));
        return tag;
    }
    /**
     * Starts from standard() and overwrites every synced field. downSec and toughness are not in
     * the blob, so they keep their defaults.
     */
    private static LimbHealthData fromSyncNbt(byte[] raw) {
        LimbHealthData d = standard();
        ByteBuffer b = ByteBuffer.wrap(raw);
        for (LimbType lt : VALUES) {
            int i = lt.ordinal();
            d.maxHp[i] = b.getShort() / 2f;
            d.baseMaxHp[i] = b.getShort() / 2f;
            d.cutDamage[i] = b.getShort() / 2f;
            d.healingHp[i] = b.getShort() / 2f;
            d.bluntDamage[i] = b.getShort() / 2f;
            d.splintHp[i] = b.getShort() / 2f;
            byte f = b.get();
            d.severed[i] = (f & 1) != 0;
            d.prosthetic[i] = (f & 2) != 0;
            d.dressed[i] = (f & 4) != 0;
            d.prostheticSeries[i] = b.get();
            d.prostheticQuality[i] = b.get();
            // Masked because the count was written as a signed byte, so a count of 200 reads back
            // as -56 without the mask.
            int nw = b.get() & 0xFF;
            for (int w = 0; w < nw; w++) d.wounds[i].add(b.getShort() / 20f);
        }
        d.blood = b.getShort() / 2f;
        d.maxBlood = b.getShort() / 2f;
        d.koTimer = b.getShort() / 2f;
        d.wakeSec = b.getShort();
        byte f = b.get();
        d.fellBelowKoPoint = (f & 1) != 0;
        d.bloodKoBefore = (f & 2) != 0;
        d.playingDead = (f & 4) != 0;
        return d;
    }

    public static LimbHealthData fromNbt(CompoundTag tag) {
        if (tag.m_128456_()) return standard();
        // Tag type 7 is the NBT byte-array id. A tag holding the sync key is decoded as the
        // compact blob, not as the per-key format.
        if (tag.m_128425_(SYNC_KEY, 7)) return fromSyncNbt(tag.m_128463_(SYNC_KEY)); // compact blob

        LimbHealthData d = standard();
        for (LimbType lt : VALUES) {
            int i = lt.ordinal();
            String k = lt.name();
            if (tag.m_128441_(k + "_max")) d.maxHp[i] = tag.m_128457_(k + "_max");
            // A missing base max falls back to the loaded max.
            d.baseMaxHp[i] = tag.m_128441_(k + "_basemax") ? tag.m_128457_(k + "_basemax") : d.maxHp[i];
            if (tag.m_128441_(k + "_cut")) d.cutDamage[i] = tag.m_128457_(k + "_cut");
            if (tag.m_128441_(k + "_heal")) d.healingHp[i] = tag.m_128457_(k + "_heal");
            if (tag.m_128441_(k + "_blunt")) d.bluntDamage[i] = tag.m_128457_(k + "_blunt");
            if (tag.m_128441_(k + "_splint")) d.splintHp[i] = tag.m_128457_(k + "_splint");
            else if (tag.m_128441_(k + "_hp")) d.cutDamage[i] = Math.max(0f, d.maxHp[i] - tag.m_128457_(k + "_hp")); // older format
            if (tag.m_128425_(k + "_wounds", 9)) {
                ListTag wl = tag.m_128437_(k + "_wounds", 5);
                for (int w = 0; w < wl.size(); w++) d.wounds[i].add(wl.m_128775_(w));
            }
            if (tag.m_128441_(k + "_sev")) d.severed[i] = tag.m_128471_(k + "_sev");
            else d.severed[i] = lt.isLimb && d.getNaturalHp(lt) < d.severThreshold(lt);
            if (tag.m_128441_(k + "_pro")) d.prosthetic[i] = tag.m_128471_(k + "_pro");
            if (tag.m_128441_(k + "_ser")) d.prostheticSeries[i] = tag.m_128445_(k + "_ser");
            if (tag.m_128441_(k + "_pq")) d.prostheticQuality[i] = tag.m_128445_(k + "_pq");
            if (tag.m_128441_(k + "_drs")) d.dressed[i] = tag.m_128471_(k + "_drs");
        }
        if (tag.m_128441_("blood")) d.blood = tag.m_128457_("blood");
        if (tag.m_128441_("maxBlood")) d.maxBlood = tag.m_128457_("maxBlood");
        if (tag.m_128441_("koTime")) d.koTimer = tag.m_128457_("koTime");
        else if (tag.m_128441_("koTimer")) d.koTimer = tag.m_128451_("koTimer"); // older int key
        d.downSec = tag.m_128457_("downSec");
        d.wakeSec = tag.m_128451_("wakeSec");
        d.fellBelowKoPoint = tag.m_128471_("belowKo");
        // Older saves with a KO stack count above 0 map to the single flag.
        d.bloodKoBefore = tag.m_128471_("bloodKoBefore") || tag.m_128451_("bloodKoStacks") > 0; // older stack count
        if (tag.m_128441_("playingDead")) d.playingDead = tag.m_128471_("playingDead");
        return d;
    }
}
