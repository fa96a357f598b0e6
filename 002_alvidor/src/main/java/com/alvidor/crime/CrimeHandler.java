package com.alvidor.crime;

import com.alvidor.alife.Settlement;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.captivity.Captivity;
import com.alvidor.character.PlayerSide;
import com.alvidor.city.CityCapture;
import com.alvidor.city.CityRuleData;
import com.alvidor.city.Slaughter;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.npc.guard.CityAlarm;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.siege.CityDefenseData;
import com.alvidor.entity.siege.DefenseDirector;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerAllegiance;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.law.Deed;
import com.alvidor.law.LawBook;
import com.alvidor.law.LawCourt;
import com.alvidor.law.LawWitnesses;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.WantedSyncPacket;
import com.alvidor.polity.Polity;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Turns assaults, killings, jailbreaks and fencing into witnessed deeds, city alarms
 * and court cases.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CrimeHandler {
    private CrimeHandler() {}

    private static final String SUSPICION_TAG = "KenshiSuspicion";
    /**
     * Three soft hits whose game times lie within SOFT_WINDOW of the latest one turn into a
     * reported assault.
     */
    private static final int SOFT_THRESHOLD = 3;
    private static final long SOFT_WINDOW = 6000L;
    /**
     * Passed to woundedByPlayerSide when a local dies with no attacker.
     */
    private static final long BLEED_CREDIT_TICKS = 3600L;

    @Nullable
    public static CitySites.City cityOf(ServerLevel level, LivingEntity victim) {
        // The victim's recorded guard home wins; otherwise the first nearby city
        // whose radius contains the victim.
        KenshiBiomeSource biomeSource = KenshiBiomeSource.getActiveInstance();
        // Without an active biome source no city can be located, so the victim counts as outside
        // any city.
        if (biomeSource == null) return null;
        KenshiTerrainDensityFunction densityFunction = new KenshiTerrainDensityFunction(biomeSource.getSeedOffset(), biomeSource.getIslandScale());
        String home = victim instanceof KenshiMobBase kenshiMob ? kenshiMob.brain().guardHome() : null;
        List<CitySites.City> nearby = CitySites.nearby(level.m_7328_(), victim.m_146903_(), victim.m_146907_(), densityFunction);
        if (home != null) {
            for (CitySites.City c : nearby) {
                if (home.equals(Settlement.key(c))) return c;
            }
        }
        for (CitySites.City c : nearby) {
            // Cities are checked in the order nearby returns them; the first that contains the
            // victim is returned.
            // Squared distance in long with an inclusive boundary: radius 100 and offset (60, 80)
            // give 10000, which is inside.
            long dx = victim.m_146903_() - c.cx(), dz = victim.m_146907_() - c.cz();
            if (dx * dx + dz * dz <= (long) c.radius() * c.radius()) return c;
        }
        return null;
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity victim = event.getEntity();
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity l ? l : null;
        // When the source yields no LivingEntity, or the attacker is the victim, nothing happens.
        if (attacker == null || attacker == victim) return;

        // Hitting back at whoever hurt the attacker within the last 600 ticks is not a crime.
        if (attacker.m_21188_() == victim && attacker.f_19797_ - attacker.m_21213_() < 600) return;
        if (fairGame(level, attacker, victim)) return;

        // culprit may be null; such attacks skip the soft check and are still reported below.
        ServerPlayer culprit = PlayerSide.responsible(attacker);
        // Indirect hits while the culprit is in active combat only count once
        // enough of them pile up inside the suspicion window.
        boolean soft = culprit != null && event.getSource().m_7640_() != attacker
                && inActiveCombat(level, culprit);
        // Below the threshold the hit is neither reported nor alarmed; the player only gets a
        // warning.
        if (soft && !suspicion(culprit, level.m_46467_())) return;

        Deed action = (victim instanceof KenshiMobBase km
                && CityCitizenDirector.isGuardSlot(km.brain().guardSlot()))
                ? Deed.ASSAULT_GUARD : Deed.ASSAULT;

        LawWitnesses.report(level, attacker, victim.m_20183_(), action);
        // A local of the city raises the alarm when struck by someone of another polity.
        if (victim instanceof KenshiMobBase local) {
            CitySites.City city = cityOf(level, victim);
            // The alarm is raised only when the city found is the one the local has as guard home.
            if (city != null && Settlement.key(city).equals(local.brain().guardHome())
                    && !Polity.of(attacker).equals(Polity.of(local))) {
                // Only player-side attackers are marked criminal, but the alarm goes off for any
                // attacker.
                if (culprit != null) DefenseDirector.markCriminal(attacker, level);
                CityAlarm.onAssault(level, city, Settlement.key(city), local,
                        attacker, false);
            }
        }
    }

    /**
     * Whether hitting {@code victim} is no crime at all.
     *
     * Non-KenshiMobBase, non-player victims are fair game unless owned (animals kept
     * by another player's faction, or tamed ownable entities). For Kenshi mobs: your
     * own or same-faction mobs, non-guards actively fighting someone, and bandits,
     * ferals and raiders are fair game. Anyone wanted anywhere is fair game too.
     */
    public static boolean fairGame(ServerLevel level, LivingEntity attacker, LivingEntity victim) {
        if (!(victim instanceof KenshiMobBase) && !(victim instanceof Player)) {
            if (victim instanceof KenshiAnimalEntity animal) {
                // Owned animals are fair game only to an attacker whose faction leader matches the
                // owner's leader; an attacker with no responsible player always commits a crime.
                if (animal.keep() != null && animal.keep().owned()) {
                    ServerPlayer who = PlayerSide.responsible(attacker);
                    if (who == null) return false;
                    PlayerFactionData pf = PlayerFactionData.get(level);
                    return pf.leaderOf(animal.keep().owner()).equals(pf.leaderOf(who.m_20148_()));
                }
                return true;
            }
            // Any other ownable entity with an owner is protected; everything else is fair game.
            return !(victim instanceof OwnableEntity o && o.m_21805_() != null);
        }
        ServerPlayer culprit = PlayerSide.responsible(attacker);
        if (victim instanceof KenshiMobBase vk) {
            // Your own mobs and members of your own faction.
            if (culprit != null && (vk.getOwnerUUID().map(culprit.m_20148_()::equals).orElse(false)
                    || PlayerAllegiance.sameFaction(level, culprit, vk))) {
                return true;
            }
            // Guards are never treated as hunting, so hitting a guard mid-fight still counts
            // unless another rule applies.
            boolean isSquadGuard = CityCitizenDirector.isGuardSlot(vk.brain().guardSlot())
                    || vk.brain().role() == BehaviorRole.GUARD;
            boolean hunting = !isSquadGuard && !vk.isDown()
                    && vk.m_5448_() != null && vk.m_5448_().m_6084_()
                    && vk.m_5448_() != vk;
            if (hunting) return true;
            BehaviorRole vr = vk.brain().role();
            boolean hunter = vr == BehaviorRole.BANDIT || vr == BehaviorRole.FERAL
                    || vk.getFactionId().isRaider();
            if (hunter) return true;
        }
        // Players, and Kenshi mobs no earlier rule cleared, are fair game only while wanted
        // somewhere.
        return CrimeData.get(level).isWantedAnywhere(victim.m_20148_());
    }

    /** Records a soft hit; returns true once {@link #SOFT_THRESHOLD} hits fall inside
     *  {@link #SOFT_WINDOW}, otherwise stores the streak and warns the player. */
    private static boolean suspicion(ServerPlayer sp, long now) {
        ListTag list = sp.getPersistentData().m_128437_(SUSPICION_TAG, 4);
        ListTag fresh = new ListTag();
        // Entries older than SOFT_WINDOW are dropped on each call before the new time is appended.
        for (int i = 0; i < list.size(); i++) {
            long t = ((LongTag) list.get(i)).m_7046_();
            if (now - t <= SOFT_WINDOW) fresh.add(LongTag.m_128882_(t));
        }
        fresh.add(LongTag.m_128882_(now));
        // Hits at 4000 and 7000 plus one now at 9000 all lie within 6000, giving 3 and tripping
        // the threshold; a hit at 0 would already have been dropped at 7000.
        if (fresh.size() >= SOFT_THRESHOLD) {
            // The streak is cleared when it trips, so the next soft hit starts counting from one.
            sp.getPersistentData().m_128473_(SUSPICION_TAG);
            return true;
        }
        sp.getPersistentData().m_128365_(SUSPICION_TAG, fresh);
        sp.m_5661_(Component.m_237115_("alvidor.msg.crime.warning")
                .m_130940_(ChatFormatting.YELLOW), true);
        return false;
    }

    /** Whether any living Kenshi mob within 16 blocks is targeting someone on the culprit's side. */
    private static boolean inActiveCombat(ServerLevel level, ServerPlayer culprit) {
        AABB box = culprit.m_20191_().m_82400_(16.0);
        return !level.m_6443_(KenshiMobBase.class, box,
                m -> m.m_6084_() && m.m_5448_() != null
                        && culprit.m_20148_().equals(PlayerSide.of(m.m_5448_())))
                .isEmpty();
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity body = event.getEntity();
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity l ? l : null;
        boolean lawful = attacker == null || attacker == body || fairGame(level, attacker, body);
        // A dead Kenshi mob's own cases and law records are dropped.
        if (body instanceof KenshiMobBase) {
            CrimeData.get(level).clearAllForPlayer(body.m_20148_());
            LawBook.get(level).clear(body.m_20148_());
        }

        // A null attacker passes on: no murder report, but the city may still credit a bleed-out
        // below.
        if (attacker == body) return;   // self-inflicted death is never a crime

        if (!lawful) {
            LawWitnesses.report(level, attacker, body.m_20183_(), Deed.MURDER);
        }

        if (body instanceof KenshiMobBase victim) {
            CitySites.City c = cityOf(level, victim);
            // Only locals whose guard home is the city they died in count toward slaughter and
            // alarm.
            if (c == null || !Settlement.key(c).equals(victim.brain().guardHome())) return;
            // With no attacker, the kill goes to the online player whose side wounded the victim
            // within BLEED_CREDIT_TICKS, if any.
            ServerPlayer culprit = attacker != null
                    ? PlayerSide.responsible(attacker)
                    : bledOutBy(level, victim);
            // Kills within the culprit's own faction add no slaughter and raise no alarm.
            if (culprit != null && PlayerAllegiance.sameFaction(level, culprit, victim)) return;
            if (culprit != null) {
                recordSlaughter(level, c, culprit);
                // When the death had no attacker, the culprit player stands in as the aggressor.
                CityAlarm.onAssault(level, c, Settlement.key(c), victim,
                        attacker != null ? attacker : culprit, true);
            }
        }
    }

    /**
     * The online player whose side last wounded {@code victim} within
     * {@link #BLEED_CREDIT_TICKS}, credited when the victim dies without an attacker.
     */
    @Nullable
    private static ServerPlayer bledOutBy(ServerLevel level, KenshiMobBase victim) {
        UUID side = victim.woundedByPlayerSide(BLEED_CREDIT_TICKS);
        return side != null && level.m_46003_(side) instanceof ServerPlayer sp ? sp : null;
    }

    /** Adds a kill to the city's slaughter tally, tracking the peak defender strength
     *  and the culprit's faction leader. */
    private static void recordSlaughter(ServerLevel level, CitySites.City c, ServerPlayer culprit) {
        CityDefenseData defense = CityDefenseData.get(level);
        CityDefenseData.Rec rec = defense.rec(Settlement.key(c));
        long now = level.m_46467_();
        int strengthNow = CityCapture.defenderStrength(level, c);
        // A slaughter no longer remembered starts a new tally whose peak begins one above the
        // current defender strength, e.g. strength 9 gives peak 10; later kills only raise it.
        if (!Slaughter.remembered(rec.lastSlaughter, now)) {
            // Start a fresh tally.
            rec.slaughterKills = 0;
            rec.slaughterPeak = strengthNow + 1;
        } else if (strengthNow > rec.slaughterPeak) {
            rec.slaughterPeak = strengthNow;
        }
        rec.lastSlaughter = now;
        rec.slaughterKills++;
        // Each kill overwrites the credited leader, so the latest culprit's leader holds the
        // tally.
        rec.slaughterBy = PlayerFactionData.get(level).leaderOf(culprit.m_20148_());
        defense.dirty();
    }

    /**
     * Whether {@code p}'s faction leader is the player holding {@code c}.
     */
    public static boolean isHolder(ServerLevel level, ServerPlayer p, CitySites.City c) {
        UUID holder = CityOwnership.playerHolderOf(level, c);
        // A city with no player holder has no holder side.
        if (holder == null) return false;
        PlayerFactionData pf = PlayerFactionData.get(level);
        return holder.equals(pf.leaderOf(p.m_20148_()));
    }

    // ---- Crime recording ----

    /**
     * Files a crime with the authority of {@code c}; nothing is filed if the culprit's
     * side holds the city.
     */
    static void registerCrime(ServerLevel level, ServerPlayer culprit, CitySites.City c, Deed crime) {
        // The holder's own side never files crimes in its city.
        if (isHolder(level, culprit, c)) return;
        registerCrime(level, culprit, Settlement.key(c), c.name(),
                LawAuthority.atCity(level, c), crime);
    }

    /** Hands the deed to {@code authority}'s court. */
    public static boolean registerCrime(ServerLevel level, ServerPlayer culprit,
                                        String placeKey, String placeName,
                                        LawAuthority authority, Deed crime) {
        return LawCourt.onDeed(level, culprit, placeKey, placeName, authority, crime);
    }

    /**
     * Records a charge directly. Returns true if newly registered.
     */
    public static boolean charge(ServerLevel level, LivingEntity offender, String placeKey,
                                 String placeName, LawAuthority authority, Deed crime,
                                 String title, int jail, int ransom, boolean lethal) {
        CrimeData data = CrimeData.get(level);
        // A case addCase refuses leaves the city tally, message and reputation untouched.
        if (!data.addCase(offender.m_20148_(), placeKey, placeName, authority, crime, title,
                jail, ransom, lethal, level.m_46467_())) return false;
        CityRuleData.get(level).addCrime(placeKey);
        if (offender instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237110_("alvidor.msg.crime.wanted",
                    authority.displayName(level), Component.m_237115_(title)), false);
            syncWanted(level, player);

            // Player-run authorities carry no faction reputation.
            if (!authority.isPlayer()) {
                FactionManager.get(level)
                        .changePlayerReputation(player.m_20148_(), authority.faction(), -reputationPenalty(crime));
            }
        }
        return true;
    }

    /** Clears the crime authority of every living sortie member of the culprit's squads. */
    public static void clearAccomplices(ServerLevel level, ServerPlayer culprit) {
        forEachSortieMember(level, culprit, m -> m.setCrimeAuthority(LawAuthority.NONE));
    }

    /** Runs {@code action} over every living member of {@code culprit}'s
     *  {@link Squad.Category#SORTIE} squads. */
    private static void forEachSortieMember(ServerLevel level, ServerPlayer culprit,
                                            Consumer<KenshiMobBase> action) {
        forEachSortieMember(level, culprit.m_20148_(), action);
    }

    /** Owner-UUID form of {@link #forEachSortieMember(ServerLevel, ServerPlayer, Consumer)}. */
    public static void forEachSortieMember(ServerLevel level, UUID owner,
                                           Consumer<KenshiMobBase> action) {
        PlayerSquadData data = PlayerSquadData.get(level);
        for (Squad squad : data.getSquads(owner)) {
            if (squad.getCategory() != Squad.Category.SORTIE) continue;
            for (UUID id : squad.getMembers()) {
                // Members that are not loaded, not Kenshi mobs or dead are skipped.
                if (level.m_8791_(id) instanceof KenshiMobBase m && m.m_6084_()) action.accept(m);
            }
        }
    }

    private static int reputationPenalty(Deed crime) {
        return switch (crime) {
            case ASSAULT -> 8;
            case ASSAULT_GUARD -> 12;
            case MURDER -> 25;
            case JAILBREAK -> 15;
            // Trespassing alone costs no reputation.
            case ENTER_LAND -> 0;
            // Every other deed, including FENCE and LOOT_BODY, costs 2.
            default -> 2;
        };
    }

    // ---- Guard aggro on a fresh crime ----

    /** Makes the city's idle guards near the aggressor target it. */
    public static void alertGuards(ServerLevel level, CitySites.City c, LivingEntity aggressor) {
        String key = Settlement.key(c);
        // Guards within 40 blocks horizontally and 12 vertically of the aggressor's box are
        // considered.
        AABB box = aggressor.m_20191_().m_82377_(40, 12, 40);
        for (KenshiMobBase g : level.m_6443_(KenshiMobBase.class, box,
                m -> m.m_6084_() && !m.isDown()
                        && key.equals(m.brain().guardHome())
                        && CityCitizenDirector.isGuardSlot(m.brain().guardSlot()) && m != aggressor)) {
            // Guards already fighting a living target keep it.
            if (g.m_5448_() == null || !g.m_5448_().m_6084_()) g.m_6710_(aggressor);
        }
    }

    // ---- Jailbreak ----

    /**
     * Breaking an empty cage inside a town is reported as a jailbreak.
     */
    public static void reportCageBreak(ServerLevel level, ServerPlayer player,
                                       BlockPos pos, boolean occupied) {
        if (occupied) return;
        KenshiBiomeSource biomeSource = KenshiBiomeSource.getActiveInstance();
        if (biomeSource == null) return;
        KenshiTerrainDensityFunction densityFunction = new KenshiTerrainDensityFunction(biomeSource.getSeedOffset(), biomeSource.getIslandScale());
        for (CitySites.City c : CitySites.nearby(level.m_7328_(), pos.m_123341_(), pos.m_123343_(), densityFunction)) {
            // Only towns count; the first town containing the position gets a single delayed
            // jailbreak report.
            if (!c.town()) continue;
            long dx = pos.m_123341_() - c.cx(), dz = pos.m_123343_() - c.cz();
            if (dx * dx + dz * dz > (long) c.radius() * c.radius()) continue;
            LawWitnesses.later(player, c, Deed.JAILBREAK);
            return;
        }
    }

    /** Which city (if any) contains the block position? */
    @Nullable
    public static CitySites.City cityAt(ServerLevel level, BlockPos pos) {
        KenshiBiomeSource biomeSource = KenshiBiomeSource.getActiveInstance();
        if (biomeSource == null) return null;
        KenshiTerrainDensityFunction densityFunction = new KenshiTerrainDensityFunction(biomeSource.getSeedOffset(), biomeSource.getIslandScale());
        // Unlike cityOf there is no guard-home preference; the first containing city wins.
        for (CitySites.City c : CitySites.nearby(level.m_7328_(), pos.m_123341_(), pos.m_123343_(), densityFunction)) {
            long dx = pos.m_123341_() - c.cx(), dz = pos.m_123343_() - c.cz();
            if (dx * dx + dz * dz <= (long) c.radius() * c.radius()) return c;
        }
        return null;
    }

    // ---- Light-crime hooks ----

    /** Fencing stolen goods to a trader inside a city. */
    public static void reportFencing(ServerLevel level, ServerPlayer player, KenshiMobBase trader) {
        CitySites.City c = cityOf(level, trader);
        if (c == null) return;
        registerCrime(level, player, c, Deed.FENCE);
    }

    /**
     * Locks the player in {@code cage} and records the sentence owed to {@code law}.
     *
     * Returns the sentence in ticks, or 0 if the player is enslaved.
     */
    public static int jailPlayer(ServerLevel level, CageBlockEntity cage, ServerPlayer p,
                                 LawAuthority law, String placeKey, String placeName,
                                 @Nullable Entity by) {
        CrimeData crime = CrimeData.get(level);
        long now = level.m_46467_();
        // Escape debt plus all outstanding jail time, capped.
        int jail = CrimeData.capSentence((long) crime.escapeDebtTo(p.m_20148_(), law)
                + crime.totalJailTicks(p.m_20148_(), law));
        // The escape is cleared only after its debt is folded into jail.
        if (crime.escapedFrom(p.m_20148_(), law)) {
            crime.clearEscape(p.m_20148_());
        }
        cage.imprison(p, by);
        cage.npcLock();
        // An enslaved player stays imprisoned in the cage but gets no jail record or release time.
        if (Captivity.enslaved(level, p.m_20148_())) {
            syncWanted(level, p);
            return 0;
        }
        crime.jail(p.m_20148_(), law, placeKey, placeName, now + jail);
        cage.setJailUntil(now + jail);
        syncWanted(level, p);
        return jail;
    }

    public static void syncWanted(ServerLevel level, ServerPlayer player) {
        CrimeData crimes = CrimeData.get(level);
        // Sent to this player only, using the current game time.
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                WantedSyncPacket.of(crimes, level, player.m_20148_(), level.m_46467_()));
    }
}
