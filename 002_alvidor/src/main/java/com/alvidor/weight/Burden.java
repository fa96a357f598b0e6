package com.alvidor.weight;

import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.carry.CarryIndex;
import com.alvidor.carry.CarryLoad;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.BurdenPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.production.BackpackItem;
import com.alvidor.production.Backpacks;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.XpFatigue;
import com.alvidor.util.Pace;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.PacketDistributor;

/** Carried weight, capacity, and what they cost.
 *
 *  A MODIFIER, NOT A CAP. Over capacity you can still pick things up - it is slow:
 *
 *      load/capacity <= 0.5   free
 *                    <= 1.0   speed  1.0 -> 0.9
 *                    >  1.0   speed  0.9 -> 0.2   (hyperbolic)
 *
 *  (capacity = 90 + 3*strength, BodyRules.skill so wounds and abilities count.)
 *
 *  Load is the character's own gear plus any bodies being carried. Over capacity
 *  and moving trains strength; far over capacity damages the legs.
 */
public final class Burden
{
    public static final float BASE_KG      = 90f;
    public static final float PER_STRENGTH = 3f;   // → 240 kg at strength 50

    /** Weight of a reference-sized body; other bodies scale from it. */
    public static final float BODY_KG   = 60f;

    /** Free to carry up to half your capacity. */
    static final float FREE      = 0.5f;
    /** Above this ratio the legs take damage. */
    public static final float LEGS_FROM  = 2.5f;

    /** Strength XP per second while over capacity; the ratio stops counting
     *  past XP_CAP_RATIO. */
    static final float XP_PER_SEC  = 0.8f;
    /**
     * Past ratio 5 the XP rate stays at 0.8 × 4^0.75 ≈ 2.26 per second.
     */
    static final float XP_CAP_RATIO = 5f;

    /** Speed never drops below this multiplier. */
    static final float MIN_SPEED = 0.2f;

    /** Leg damage per second per unit of ratio above LEGS_FROM. */
    static final float LEG_DMG      = 0.8f;
    /** Most leg damage per second. */
    static final float LEG_DMG_CAP  = 4f;
    /** Legs are never crushed below this fraction of max HP. */
    static final float LEG_FLOOR    = -0.3f;

    private Burden() {}

    /**
     * A fixed id lets setSpeed find and replace its own modifier each time instead of stacking a
     * new one.
     */
    private static final UUID SPEED_ID =
        UUID.fromString("5c2b7e91-3f4d-4a8e-9b61-0d7a2c4e8f13");

    /* -- The curve -------------------------------------------------------- */

    public static float capacity(LivingEntity e)
    {
        // For example, strength 50 gives 90 + 150 = 240 kg. A lowered strength skill lowers
        // capacity.
        return BASE_KG + PER_STRENGTH * BodyRules.skill(e, KenshiSkill.STRENGTH);
    }

    /** Total carried weight in kg: own gear plus carried bodies. */
    public static float load(LivingEntity e) { return gear(e) + carried(e); }

    /** Weight of everything the character carries, plus a worn backpack and its
     *  contents. */
    public static float gear(LivingEntity e)
    {
        KenshiCharacter c = KenshiCharacter.of(e);
        if (c == null) return 0f;
        float[] sum = {0f};
        // The one-element array lets the lambda add to the running sum.
        c.forEachCarried(s -> sum[0] += ItemWeights.stack(s));
        return sum[0] + backpack(Backpacks.worn(e));
    }

    /** A worn backpack costs its own weight plus what is inside it. */
    public static float backpack(ItemStack worn)
    {
        // An empty stack, or an item that is not a backpack, weighs nothing here.
        if (worn.m_41619_() || !(worn.m_41720_() instanceof BackpackItem)) return 0f;
        return ItemWeights.unit(worn.m_41720_()) + ItemWeights.contents(worn, true);
    }

    /** Width² × height of a reference human body. */
    private static final float HUMAN_VOLUME = 0.648f;

    public static float bodyWeight(LivingEntity body)
    {
        float own;
        // Animals weigh by their carry grid; other bodies by volume relative to a
        // human, clamped to 0.6x..2x.
        if (body instanceof KenshiAnimalEntity)
            own = CarryLoad.weight(body) * BODY_KG;
        else
        {
            float w = body.m_20205_(), h = body.m_20206_();
            // A 0.6 × 1.8 body has volume 0.648, a factor of 1.0, so it weighs 60 kg. A 1.2 × 1.8
            // body gives a factor of 4, which clamps to 2, so 120 kg.
            own = BODY_KG * Math.max(0.6f, Math.min(2f, (w * w * h) / HUMAN_VOLUME));
        }

        // A carried body's own gear adds to its weight.
        return own + gear(body);
    }

    public static float carried(LivingEntity e)
    {
        float w = 0f;

        // One body, counted by weight because weight is what costs you speed.
        LivingEntity b = CarryIndex.body(e);
        // The passenger loop below skips b, so the carried body is not counted twice.
        if (b != null) w += bodyWeight(b);

        // Living passengers other than the carried body count too.
        for (Entity p : e.m_20197_())
            if (p instanceof LivingEntity le && le != b)
                w += bodyWeight(le);

        return w;
    }

    /** The speed multiplier for a load/capacity ratio. */
    public static float speedMult(float r)
    {
        if (r <= FREE) return 1f;
        // r = 0.75 gives 0.95. r = 1 gives 0.9, so this joins the next branch without a jump.
        if (r <= 1f)   return 1f - 0.1f * (r - FREE) / (1f - FREE);
        // r = 2 gives 0.5. The floor of 0.2 is reached at r ≈ 5.375.
        return Math.max(MIN_SPEED, 0.9f / (1f + 0.8f * (r - 1f)));
    }

    /** Strength XP per second at a given ratio. 0 until over capacity; past
     *  XP_CAP_RATIO the rate stops rising. */
    public static float xpPerSec(float r)
    {
        if (r <= 1f) return 0f;
        // r = 2 gives 0.8 XP per second.
        return XP_PER_SEC * (float) Math.pow(Math.min(r, XP_CAP_RATIO) - 1f, 0.75);
    }

    /** Leg HP drained per second at a given ratio. Linear above LEGS_FROM,
     *  capped at LEG_DMG_CAP. */
    public static float legDamagePerSec(float r)
    {
        if (r <= LEGS_FROM) return 0f;
        // r = 3 gives 0.4 per second. The cap of 4 is reached at r = 7.5.
        return Math.min(LEG_DMG_CAP, LEG_DMG * (r - LEGS_FROM));
    }

    /* -- Per-entity state and application --------------------------------- */

    static final class State
    {
        float load;
        float cap = BASE_KG;
        float ratio;
        float sentLoad = -1f;
        float sentCap  = -1f;
        double x, z;
        boolean hasPos;
        boolean dirty = true;
        boolean over;
    }

    private static final Map<LivingEntity, State> STATE =
        new WeakHashMap<>();

    public static float ratio(LivingEntity e)
    {
        State s = STATE.get(e);
        // With no state, the ratio is 0, so hungerMult is 1.
        return s == null ? 0f : s.ratio;
    }

    /** How much more food an over-capacity entity needs: exactly 1 at or below
     *  capacity, rising linearly to 1.7x at double capacity and staying there. */
    public static float hungerMult(LivingEntity e)
    {
        float r = ratio(e);
        // r = 1.5 gives 1.35.
        return r <= 1f ? 1f : 1f + 0.7f * Math.min(1f, r - 1f);
    }

    /** Something about `carrier`'s load changed - re-read it. */
    public static void dirty(LivingEntity carrier)
    {
        if (carrier.m_9236_().m_5776_()) return;
        STATE.computeIfAbsent(carrier, k -> new State()).dirty = true;
    }

    /** Players in creative or spectator mode carry no burden. */
    public static void onPlayerTick(TickEvent.PlayerTickEvent event)
    {
        // Only the END phase is handled, so this runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        // Players always keep a state. Mobs keep one only while busy.
        State s = STATE.computeIfAbsent(sp, k -> new State());

        // Re-read once a second, or at once when the load was marked dirty.
        boolean due = Pace.due(sp, "burden", 20);
        if (!due && !s.dirty) return;

        // Only the load and ratio are zeroed. The speed is reset to 1, which removes the modifier.
        if (sp.m_7500_() || sp.m_5833_())
        {
            s.load = 0f; s.ratio = 0f; s.dirty = false;
            setSpeed(sp, 1f);
            send(sp, s);
            return;
        }

        step(sp, s, due);
        send(sp, s);
    }

    /** The mob half. State is only kept while the mob carries something or is
     *  carried, so an idle mob costs nothing here. */
    public static void tickMob(KenshiMobBase m)
    {
        State s = STATE.get(m);
        boolean due = Pace.due(m, "burden", 20);
        // Not due and not dirty: nothing to do. A mob marked through dirty() already has a state
        // and is picked up here.
        if (!due && (s == null || !s.dirty)) return;

        boolean busy = m.getCarriedPlayerId() != null || CarryIndex.carrying(m);
        if (s == null)
        {
            // No state is created for an idle mob, and its speed is left untouched.
            if (!busy) return;          // nothing to track for this body
            s = new State();
            STATE.put(m, s);
        }

        step(m, s, due);

        // Free to forget it, so an idle mob is invisible to this.
        if (!busy && s.ratio <= FREE) STATE.remove(m);
    }

    /** One read of the load and what the ratio costs. Speed is applied on every
     *  call; XP and leg damage only on the once-a-second beat. */
    private static void step(LivingEntity e, State s, boolean due)
    {
        s.dirty = false;
        s.cap  = capacity(e);
        s.load = load(e);
        // Capacity is floored at 1 for the division, so a capacity at or below 1 cannot blow up
        // the ratio.
        s.ratio = s.load / Math.max(1f, s.cap);
        setSpeed(e, speedMult(s.ratio));

        // Everything below is PER SECOND (XP, leg damage), so it waits for the beat.
        if (!due) return;

        // Distance moved since the last beat; XP only accrues while moving.
        double dx = e.m_20185_() - s.x, dz = e.m_20189_() - s.z;
        // The first beat has no earlier position, so it counts as no movement and gives no XP.
        double moved = s.hasPos ? Math.sqrt(dx * dx + dz * dz) : 0.0;
        // The position is stored on every beat, even when standing still, so movement is measured
        // per second.
        s.x = e.m_20185_(); s.z = e.m_20189_(); s.hasPos = true;
        // Only somebody on their feet pays for it.
        boolean onFeet = !e.m_20159_() && !BodyRules.isDown(e);

        // Tell a player once when they first go over, nothing every second.
        boolean overNow = s.ratio > 1f;
        if (overNow && !s.over && e instanceof ServerPlayer sp)
            sp.m_5661_(Component.m_237115_("alvidor.burden.over"), true);
        // This resets once back under capacity, so the message shows again the next time capacity
        // is exceeded.
        s.over = overNow;

        // The character must move more than 0.5 blocks in the last second.
        if (overNow && onFeet && moved > 0.5)
        {
            KenshiCharacter c = KenshiCharacter.of(e);
            if (c != null) c.addXp(KenshiSkill.STRENGTH,
                XpFatigue.scale(e, KenshiSkill.STRENGTH, XpFatigue.here(e), xpPerSec(s.ratio)));
        }

        // Legs are damaged while standing still too, but not while riding or down.
        if (onFeet) crushLegs(e, legDamagePerSec(s.ratio));
    }

    /** Chip the legs, whether moving or not. Floors at -30% of max HP. */
    private static void crushLegs(LivingEntity e, float dmg)
    {
        if (dmg <= 0f) return;
        LimbHealthData l = BodyRules.limbs(e);
        KenshiCharacter c = KenshiCharacter.of(e);
        if (l == null || c == null) return;

        // Toughness scales the damage before it is split across the legs. Each leg takes the full
        // amount.
        dmg *= LimbHealthData.toughnessDamageMult(BodyRules.toughness(e));
        boolean hit = false;
        for (var leg : new LimbType[]{LimbType.RIGHT_LEG, LimbType.LEFT_LEG})
        {
            if (l.isAmputated(leg)) continue;
            // With max HP 40 the floor is -12. At natural HP 5 there are 17 points of room, and
            // damage is clipped to that, so HP never passes the floor.
            float floor = LEG_FLOOR * l.getMaxHp(leg);
            float room = l.getNaturalHp(leg) - floor;
            if (room <= 0f) continue;
            l.damageLimb(leg, Math.min(dmg, room), false, 0f);
            hit = true;
        }
        if (!hit) return;
        // Limbs are saved only when at least one leg was actually damaged.
        c.saveLimbs(l);

        // This message shows at most once per 400 ticks.
        if (e instanceof ServerPlayer sp
            && Pace.ready(sp, "burden-legs", 400))
            sp.m_5661_(Component.m_237115_("alvidor.burden.legs"), true);
    }

    private static void setSpeed(LivingEntity e, float mult)
    {
        AttributeInstance a = e.m_21051_(Attributes.f_22279_);
        if (a == null) return;
        // MULTIPLY_TOTAL multiplies by 1 + value, so mult 0.5 becomes -0.5, which halves speed.
        double want = mult - 1.0;
        // A MULTIPLY_TOTAL modifier on top; the base value is left alone, and the
        // modifier is only replaced when the value actually changes.
        AttributeModifier mod = a.m_22111_(SPEED_ID);
        double have = mod == null ? 0d : mod.m_22218_();
        // Changes under 0.005 are ignored, so the modifier is not replaced every tick.
        if (Math.abs(have - want) < 0.005) return;
        if (mod != null) a.m_22120_(SPEED_ID);
        // At a multiplier of about 1, the old modifier is only removed, not re-added.
        if (Math.abs(want) >= 0.005)
            a.m_22118_(new AttributeModifier(
                SPEED_ID, "alvidor burden", want,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void send(ServerPlayer sp, State s)
    {
        // This sends only when load or capacity moved by 0.05 or more. Starting at -1 makes the
        // first send always go through.
        if (Math.abs(s.load - s.sentLoad) < 0.05f && Math.abs(s.cap - s.sentCap) < 0.05f) return;
        s.sentLoad = s.load; s.sentCap = s.cap;
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
            new BurdenPacket(s.load, s.cap));
    }
}
