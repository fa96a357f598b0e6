package com.alvidor.crime;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerAllegiance;
import com.alvidor.worldgen.city.CitySites;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Crimes are discovered lazily: committing one only buffers it on the player
 * and applies the {@code lawbreaker} effect ({@link KenshiEffects#LAWBREAKER}).
 * Only when an NPC answering to the offended authority actually SEES the
 * player are the buffered crimes against that authority registered and the
 * guards called.
 *
 * <p>Soft entries need repeated sightings: each one adds a
 * {@link #SUSPICION_TAG suspicion point}, and only at {@link #SOFT_THRESHOLD}
 * points within {@link #SOFT_WINDOW} ticks does the entry commit.
 *
 * <p>{@code MURDER} skips the freshness window: a body is found whenever the
 * guards arrive, however long later.
 */
public final class LawBreaker {

    private LawBreaker() {}

    private static final String TAG = "KenshiViolations";

    /** Default duration of the lawbreaker effect. */
    public static final int  DEBUFF_TICKS = 300;     // 15s
    /**
     * One day is 24 000 ticks, so this is 7 × 24 000. Non-murder entries older than this are
     * dropped when witnessed.
     */
    public static final long WEEK_TICKS   = 168_000L; // 7 in-game days
    /**
     * Once the buffer exceeds this size, the oldest entries are dropped first.
     */
    private static final int  BUFFER_CAP  = 32;
    /**
     * This is the horizontal reach of the witness search; the vertical reach is 12.
     */
    private static final double WITNESS_RANGE = 24.0;

    /** Buffers a crime committed in a city, with the default effect duration. */
    public static void addViolation(ServerPlayer sp, CitySites.City city, CrimeData.Crime crime) {
        addViolation(sp, city, crime, false, DEBUFF_TICKS);
    }

    /** As above, optionally as a soft crime. */
    public static void addViolation(ServerPlayer sp, CitySites.City city, CrimeData.Crime crime,
                                    boolean soft) {
        addViolation(sp, city, crime, soft, DEBUFF_TICKS);
    }

    /**
     * As above, with a custom effect duration. The remaining duration is only
     * ever raised to {@code debuffTicks}, never stacked.
     */
    public static void addViolation(ServerPlayer sp, CitySites.City city, CrimeData.Crime crime,
                                    boolean soft, int debuffTicks) {
        // Outside a server level the crime is silently not recorded.
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;

        addViolation(sp, PatrolSim.key(city), city.name(),
                LawAuthority.atCity(level, city), crime, soft, debuffTicks);
    }

    /**
     * Low-level: buffer a crime against an arbitrary place and authority. The
     * same crime against the same authority within 200 ticks only refreshes the
     * effect. Creative and spectator players, no authority, cannibals and the
     * player's own law are ignored.
     */
    public static void addViolation(ServerPlayer sp, String placeKey, String placeName,
                                    LawAuthority authority, CrimeData.Crime crime,
                                    boolean soft, int debuffTicks) {
        if (sp.m_7500_() || sp.m_5833_()) return;
        if (authority.isNone()) return;
        if (authority.faction() == FactionId.CANNIBALS) return;
        // Your own law cannot be filed against you.
        if (sp.m_9236_() instanceof ServerLevel sl
                && PlayerAllegiance.isOwnLaw(sl, sp, authority)) return;

        long now = sp.m_9236_().m_46467_();
        ListTag list = sp.getPersistentData().m_128437_(TAG, 10);

        // Murder is never deduplicated, so every kill gets its own entry.
        if (crime != CrimeData.Crime.MURDER) {
            for (int i = list.size() - 1; i >= 0; i--) {
                CompoundTag e = list.m_128728_(i);
                // Entries match on crime name plus authority key. 200 ticks is 10 seconds at 20
                // ticks per second, so repeated hits within that span file one crime.
                if (e.m_128461_("Crime").equals(crime.name())
                        && e.m_128461_("Auth").equals(authority.key())
                        && now - e.m_128454_("T") < 200L) {
                    // A repeat of the same crime only refreshes the effect.
                    refreshDebuff(sp, debuffTicks);
                    return;
                }
            }
        }

        CompoundTag e = new CompoundTag();
        e.m_128359_("Crime", crime.name());
        e.m_128359_("Auth",  authority.key());
        e.m_128359_("PlaceKey", placeKey);
        e.m_128359_("PlaceName", placeName);
        e.m_128356_("T", now);
        // Soft entries need repeated sightings before they commit (see accumulateSuspicion).
        if (soft) e.m_128379_("Soft", true);
        list.add(e);
        while (list.size() > BUFFER_CAP) list.remove(0);
        // The list is stored back so the new entry persists even when the tag did not exist
        // before.
        sp.getPersistentData().m_128365_(TAG, list);

        refreshDebuff(sp, debuffTicks);
    }

    private static void refreshDebuff(ServerPlayer sp, int ticks) {
        // Durations don't stack: the remaining time is only ever raised to ticks.
        var existing = sp.m_21124_(KenshiEffects.LAWBREAKER.get());
        // For example, 120 ticks left with ticks = 300 gives 300, while 500 ticks left stays at
        // 500.
        int dur = existing != null ? Math.max(existing.m_19557_(), ticks) : ticks;
        sp.m_7292_(new MobEffectInstance(KenshiEffects.LAWBREAKER.get(),
                dur, 0, false, false, true));
    }

    private static final String SUSPICION_TAG = "KenshiSuspicion";
    /**
     * Suspicion is kept per player, not per authority. Sightings for any soft entry count
     * together.
     */
    private static final int  SOFT_THRESHOLD = 3;
    private static final long SOFT_WINDOW    = 6000L;  // 5 minutes

    /**
     * Checks a player carrying the lawbreaker effect against nearby NPCs. The
     * first awake, unowned NPC that sees the player and answers to an authority
     * with buffered crimes commits them, calls out, and either alerts its city's
     * guards or, without a city, targets the player itself.
     */
    public static void witnessTick(ServerLevel level, ServerPlayer sp) {
        if (!sp.m_21023_(KenshiEffects.LAWBREAKER.get())) return;

        ListTag buffered = buffered(sp);
        if (buffered.isEmpty()) return;

        // The box reaches 24 blocks sideways and 12 up and down. Owned NPCs never witness here.
        var witnesses = level.m_6443_(KenshiMobBase.class,
                sp.m_20191_().m_82377_(WITNESS_RANGE, 12.0, WITNESS_RANGE),
                n -> n.m_6084_() && !n.isDown() && !n.m_5803_()
                        && n.getOwnerUUID().isEmpty() && n.m_142582_(sp));
        if (witnesses.isEmpty()) return;

        for (KenshiMobBase npc : witnesses) {
            KenshiMobBase witness = npc;
            CitySites.City witnessCity = cityHomeOf(level, witness);
            // A guard's law is its city's current holder; any other NPC answers to its own
            // faction.
            LawAuthority witnessLaw = witnessCity != null
                    ? LawAuthority.atCity(level, witnessCity) : LawAuthority.of(npc.getFactionId());
            if (witnessLaw.isNone()) continue;
            // A witness whose law has no buffered entries does nothing, and the search moves on to
            // the next one.
            if (!applyBuffer(level, sp, witnessLaw)) continue;
            witness.say(Component.m_237115_("alvidor.speech.lawbreaker.call"));
            // City witnesses summon the guards; others give chase themselves.
            if (witnessCity != null) {
                CrimeHandler.alertGuards(level, witnessCity, sp);
            } else {
                KenshiMobBase responder = witness;
                responder.m_6710_(sp);
            }
            // At most one witness raises the alarm per call; the rest are not consulted.
            return;
        }
    }

    /** The city an NPC guards, or null if it has no guard post. */
    private static CitySites.City cityHomeOf(ServerLevel level, KenshiMobBase npc) {
        String home = npc.brain().guardHome();
        // Without a guard post the NPC is treated as having no city, whatever its faction.
        if (home == null || home.isEmpty()) return null;
        return CrimeHandler.cityOf(level, npc);
    }

    /**
     * Registers every still-fresh buffered crime against {@code witnessLaw};
     * soft entries only once the suspicion threshold is reached. Entries against
     * other authorities stay buffered. Returns whether anything was registered
     * (so the caller raises the alarm).
     */
    private static boolean applyBuffer(ServerLevel level, ServerPlayer sp, LawAuthority witnessLaw) {
        long now = level.m_46467_();

        ListTag list = buffered(sp);
        ListTag remaining = new ListTag();
        int applied = 0;
        String lastPlaceName = null;

        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);

            CrimeData.Crime crime;
            // Entries with an unknown crime name are neither registered nor kept.
            try { crime = CrimeData.Crime.valueOf(e.m_128461_("Crime")); }
            catch (IllegalArgumentException ignored) { continue; }

            // Only violations against this witness's OWN authority count toward
            // its suspicion; foreign-authority entries stay in the buffer until
            // their own witnesses arrive.
            LawAuthority entryLaw = LawAuthority.parse(e.m_128461_("Auth"));
            // Entries for other authorities keep their original order in the rebuilt list.
            if (!entryLaw.equals(witnessLaw)) {
                remaining.add(e);
                continue;
            }

            // Murder never lapses; other crimes are forgotten after a week.
            if (crime != CrimeData.Crime.MURDER
                    && now - e.m_128454_("T") > LawBreaker.WEEK_TICKS) continue;

            // A soft entry commits only once enough sightings pile up; otherwise it is dropped.
            if (e.m_128471_("Soft") && !accumulateSuspicion(sp, now)) continue;

            lastPlaceName = e.m_128461_("PlaceName");

            CrimeHandler.registerCrime(level, sp, e.m_128461_("PlaceKey"), lastPlaceName,
                    entryLaw, crime);
            applied++;
            // entries with this authority drop away (consumed), all the rest stay.
        }

        // The list is replaced. Entries for this authority that were registered, expired or left
        // below the suspicion threshold are gone.
        sp.getPersistentData().m_128365_(TAG, remaining);
        // The effect is lifted once nothing is buffered, even if nothing was registered this time.
        if (remaining.isEmpty()) sp.m_21195_(KenshiEffects.LAWBREAKER.get());

        if (applied > 0) {
            sp.m_5661_(Component.m_237110_("alvidor.msg.lawbreaker.spotted",
                    applied, witnessLaw.displayName(level))
                            .m_130940_(ChatFormatting.RED), true);
        }
        // This is also false when every matching entry expired or stayed below the threshold, so
        // no alarm sounds.
        return applied > 0;
    }

    /**
     * Records a sighting. Once {@link #SOFT_THRESHOLD} sightings fall inside a
     * {@link #SOFT_WINDOW}-tick window the count resets and the entry commits;
     * otherwise the player only gets a warning.
     *
     * @return {@code true} when the suspicion threshold was reached.
     */
    private static boolean accumulateSuspicion(ServerPlayer sp, long now) {
        // This runs once per soft entry, so several soft entries handled together add several
        // sightings at the same tick.
        ListTag list = sp.getPersistentData().m_128437_(SUSPICION_TAG, 4);
        // Keep only sightings still inside the suspicion window.
        ListTag fresh = new ListTag();
        for (int i = 0; i < list.size(); i++) {
            long t = ((LongTag) list.get(i)).m_7046_();
            // For example, with earlier sightings at 0 and 4000 and now at 7000, the one at 0 is
            // dropped and two remain, so nothing commits. A third sighting at 10000 commits.
            if (now - t <= SOFT_WINDOW) fresh.add(LongTag.m_128882_(t));
        }
        // Append the current sighting.
        fresh.add(LongTag.m_128882_(now));

        if (fresh.size() >= SOFT_THRESHOLD) {
            // Threshold reached — the suspicion is spent; the entry commits.
            sp.getPersistentData().m_128473_(SUSPICION_TAG);
            return true;
        }
        sp.getPersistentData().m_128365_(SUSPICION_TAG, fresh);
        // Not yet on the books: only warn the player.
        sp.m_5661_(Component.m_237115_("alvidor.msg.crime.warning")
                .m_130940_(ChatFormatting.YELLOW), true);
        return false;
    }

    private static ListTag buffered(ServerPlayer sp) {
        return sp.getPersistentData().m_128437_(TAG, 10);
    }
}
