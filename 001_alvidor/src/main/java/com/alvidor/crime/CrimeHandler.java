/*
 * Records crimes by players, whether committed in person or through an NPC they own, against city
 * residents, guards and players standing in someone else's settlement. The Forge handlers onHurt
 * and onDeath first resolve the culprit. They then find the place, either a settlement beacon
 * owner or a city from cityOf. Depending on the case, they pass the crime to
 * LawBreaker.addViolation or to registerCrime. registerCrime writes to CrimeData, tells the
 * player, logs to the journal, syncs the wanted packet, lowers faction reputation and marks the
 * player's sortie squads. The remaining static entry points (cage breaks, lockpicking, fencing,
 * alertGuards, cityOf) are called from outside these handlers, and every city lookup needs an
 * active biome source.
 */
package com.alvidor.crime;

import com.alvidor.city.CityCapture;
import com.alvidor.city.Slaughter;
import com.alvidor.diag.EventJournal;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.siege.CityDefenseData;
import com.alvidor.entity.siege.DefenseDirector;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerAllegiance;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.WantedSyncPacket;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Учёт преступлений игроков и их отрядов в городах и чужих поселениях.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CrimeHandler {
    /**
     * Only static members are used, so no instance is ever made.
     */
    private CrimeHandler() {
    }

    /**
     * Город, к которому приписана жертва-стражник или в радиусе которого она стоит, либо {@code null}.
     */
    @Nullable
    static CitySites.City cityOf(ServerLevel level, LivingEntity victim) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // Without an active biome source there is no city layout to search, so no victim belongs
        // to a city.
        if (bs == null) return null;
        // The density function is rebuilt on each call from the current seed offset and island
        // scale, and only feeds CitySites.nearby.
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        // Приписка стражника к городу важнее его текущего положения.
        String home = victim instanceof KenshiMobBase kmb ? kmb.brain().guardHome() : null;
        // A guard whose home key matches a nearby city gets that city even when standing outside
        // its radius. If the home city is not among the nearby ones, the radius check below
        // decides instead.
        if (home != null) {
            for (CitySites.City c : CitySites.nearby(level.m_7328_(), victim.m_146903_(), victim.m_146907_(), tdf)) {
                if (home.equals(PatrolSim.key(c))) return c;
            }
        }
        for (CitySites.City c : CitySites.nearby(level.m_7328_(), victim.m_146903_(), victim.m_146907_(), tdf)) {
            long dx = victim.m_146903_() - c.cx();
            long dz = victim.m_146907_() - c.cz();
            // Squared distance is computed in long so large coordinates cannot overflow int, and
            // the boundary counts as inside. Example: victim at (130, 40), centre (100, 0), radius
            // 50 gives 900 + 1600 = 2500 <= 2500, so it matches. The first city in nearby order
            // wins.
            if (dx * dx + dz * dz <= (long) c.radius() * c.radius()) return c;
        }
        return null;
    }

    /** Стражник этого города или бесхозный житель фракции, которая сейчас им владеет. */
    private static boolean isLocal(ServerLevel level, LivingEntity e, CitySites.City c) {
        if (e instanceof KenshiMobBase kmb) {
            String key = PatrolSim.key(c);
            if (key.equals(kmb.brain().guardHome())) return true;
            // An unowned NPC counts as local if its faction equals the city's current owner
            // faction, so the set of locals changes when the city changes hands.
            return kmb.getOwnerUUID().isEmpty()
                    && kmb.getFactionId() == CityOwnership.currentFaction(level, c).toFactionId();
        }
        return false;
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Client-side hurt events are ignored, because all crime state lives on the server.
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity victim = event.getEntity();
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity le ? le : null;
        // Damage with no living source, and self-damage, never produces a crime.
        if (attacker == null || attacker == victim) return;

        // Виновный — сам игрок или владелец напавшего NPC.
        ServerPlayer culprit = attacker instanceof ServerPlayer sp ? sp
                : attacker instanceof KenshiMobBase km && km.getOwnerUUID().isPresent()
                        && level.m_8791_(km.getOwnerUUID().get()) instanceof ServerPlayer osp ? osp : null;
        // The owner of an attacking NPC is only looked up by UUID in this level, so an absent
        // owner leaves culprit null. The case is then treated as an NPC-on-NPC fight.
        if (culprit != null && victim instanceof KenshiMobBase ownVictim) {
            // Удар по своим или союзным NPC — не преступление.
            if (ownVictim.getOwnerUUID().map(culprit.m_20148_()::equals).orElse(false)
                    || PlayerAllegiance.sameFaction(level, culprit, ownVictim)) return;
        }
        // Player victims are fully handled here and always return, so they never reach the guard
        // logic below. A settlement beacon takes priority over a city.
        if (culprit != null && victim instanceof ServerPlayer vp) {
            UUID settlementOwner = Territories.beaconOwnerAt(level, victim.m_146903_(), victim.m_146907_());
            boolean culpritIsOwnerOrAlly = settlementOwner != null
                    && Territories.isOwnerOrAlly(level, settlementOwner, culprit.m_20148_());
            // An owner or ally hitting someone in their own settlement is not exempt; the hit
            // falls through to the city check.
            if (settlementOwner != null && !culpritIsOwnerOrAlly) {
                // Нападение на игрока в чужом поселении — по закону владельца поселения.
                registerCrime(level, culprit, "settlement:" + settlementOwner,
                        "alvidor.settlement",
                        LawAuthority.atSettlement(level, settlementOwner), CrimeData.Crime.ASSAULT);
                return;
            }
            CitySites.City pc = cityOf(level, victim);
            if (pc != null) {
                LawBreaker.addViolation(culprit, pc, CrimeData.Crime.ASSAULT);
                return;
            }
            return;
        }

        // From here the victim is not a player.
        CitySites.City c = cityOf(level, victim);
        if (c == null) return;
        String key = PatrolSim.key(c);

        if (culprit != null) {
            // A player culprit only commits a crime against NPCs homed to this city. Hitting any
            // other resident records nothing.
            if (victim instanceof KenshiMobBase vk && key.equals(vk.brain().guardHome())) {
                // Слоты ниже 300 — стражники.
                boolean guard = vk.brain().guardSlot() < 300;
                // Удар не напрямую (снаряд и т.п.) посреди идущего боя считается мягким нарушением.
                boolean indirect = event.getSource().m_7640_() != attacker;
                // A hit is soft only when it is indirect and some nearby NPC is already fighting
                // the culprit or the culprit's NPCs. A direct melee hit is never soft.
                boolean soft = indirect && inActiveCombat(level, culprit);
                LawBreaker.addViolation(culprit, c,
                        guard ? CrimeData.Crime.ASSAULT_GUARD : CrimeData.Crime.ASSAULT, soft);
                // The mark goes on the attacking entity itself, which may be the owned NPC rather
                // than the player.
                DefenseDirector.markCriminal(attacker, level);
                return;
            }
            return;
        }

        // Чужой NPC без хозяина-игрока напал на жителя города — стража города на него.
        if (attacker instanceof KenshiMobBase ak && !isLocal(level, ak, c)
                && ak.m_21188_() != victim) {
            // With no player behind it, the foreign NPC gets the city's law as its crime
            // authority, and the city's free guards are set on it.
            ak.setCrimeAuthority(LawAuthority.atCity(level, c));
            alertGuards(level, c, ak);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        // Only NPC deaths count, and only for NPCs homed to the city found for them.
        if (!(event.getEntity() instanceof KenshiMobBase victim)) return;
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity le ? le : null;
        if (attacker == null) return;
        CitySites.City c = cityOf(level, victim);
        if (c == null || !PatrolSim.key(c).equals(victim.brain().guardHome())) return;
        ServerPlayer culprit = attacker instanceof ServerPlayer sp ? sp
                : attacker instanceof KenshiMobBase km && km.getOwnerUUID().isPresent()
                        && level.m_8791_(km.getOwnerUUID().get()) instanceof ServerPlayer osp ? osp : null;
        // Deaths at the hands of the culprit's own faction are exempt, like in onHurt.
        if (culprit != null && PlayerAllegiance.sameFaction(level, culprit, victim)) return;
        if (culprit != null) {
            LawBreaker.addViolation(culprit, c, CrimeData.Crime.MURDER);
            // Each murder of a homed NPC also feeds the city's slaughter record, whether the
            // victim was a guard or not.
            recordSlaughter(level, c, culprit);
        }
    }

    /**
     * Учитывает убийство стражника в текущей резне города: счётчик убийств,
     * пик силы защитников и фракцию-виновника.
     */
    private static void recordSlaughter(ServerLevel level, CitySites.City c, ServerPlayer culprit) {
        CityDefenseData dd = CityDefenseData.get(level);
        CityDefenseData.Rec rec = dd.rec(PatrolSim.key(c));
        long now = level.m_46467_();
        int strengthNow = CityCapture.defenderStrength(level, c);
        // Slaughter.ongoing decides from the last slaughter time whether this kill continues the
        // previous run or starts a new one.
        if (!Slaughter.ongoing(rec.lastSlaughter, now)) {
            // новая резня: пик — сила до этого убийства
            rec.slaughterKills = 0;
            // The dead NPC is already gone from the current strength, so one is added back.
            // Example: strength 9 after the kill gives a peak of 10.
            rec.slaughterPeak = strengthNow + 1;
        } else if (strengthNow > rec.slaughterPeak) {
            // If defenders grew during the run, the peak follows them up and never goes down.
            rec.slaughterPeak = strengthNow;
        }
        rec.lastSlaughter = now;
        rec.slaughterKills++;
        // The slaughter is credited to the culprit's faction leader, not to the player personally.
        rec.slaughterBy = PlayerFactionData.get(level).leaderOf(culprit.m_20148_());
        // Without marking the data dirty, the changed record would not be saved.
        dd.dirty();
    }

    /**
     * Владеет ли городом фракция игрока (по лидеру фракции).
     */
    public static boolean isHolder(ServerLevel level, ServerPlayer p, CitySites.City c) {
        // A city with no player holder is never held, so every player is judged by its law.
        UUID holder = CityOwnership.playerHolderOf(level, c);
        if (holder == null) return false;
        return holder.equals(PlayerFactionData.get(level).leaderOf(p.m_20148_()));
    }

    /** Зарегистрировать преступление по городу (радиусная локация). */
    static void registerCrime(ServerLevel level, ServerPlayer culprit, CitySites.City c, CrimeData.Crime crime) {
        // Members of the holding faction are exempt from the city's own law.
        if (isHolder(level, culprit, c)) return;
        registerCrime(level, culprit, PatrolSim.key(c), c.name(), LawAuthority.atCity(level, c), crime);
    }

    /** Зарегистрировать преступление по локации и авторитету — в том числе закона фракции. */
    static void registerCrime(ServerLevel level, ServerPlayer culprit, String placeKey,
                              String placeName, LawAuthority authority, CrimeData.Crime crime) {
        // An empty authority means nobody enforces, so nothing is recorded.
        if (authority.isNone()) return;
        // Свой закон не наказывает.
        if (PlayerAllegiance.isOwnLaw(level, culprit, authority)) return;
        CrimeData cd = CrimeData.get(level);
        // This is read before addCrime, so it tells whether the player was wanted by this
        // authority before this crime.
        boolean alreadyWanted = cd.isWantedBy(culprit.m_20148_(), authority);
        // When addCrime returns false, none of the message, journal, sync, reputation or
        // accomplice steps run.
        if (cd.addCrime(culprit.m_20148_(), placeKey, placeName, authority, crime, level.m_46467_())) {
            // уже разыскиваемому — сообщение над хотбаром, иначе в чат
            culprit.m_5661_(Component.m_237110_("alvidor.msg.crime.wanted",
                            authority.displayName(level),
                            Component.m_237115_(crime.titleKey()))
                    .m_130940_(ChatFormatting.RED), alreadyWanted);
            EventJournal.write("crime", Component.m_237113_(culprit.m_36316_().getName() + " в " + placeName + ": ")
                    .m_7220_(Component.m_237115_(crime.titleKey()))
                    .m_130946_(" -> ").m_7220_(authority.displayName(level)));
            // The client's wanted list is resent after every recorded crime.
            syncWanted(level, culprit);
            // Player-owned authorities, such as settlements, have no faction reputation to lower.
            if (!authority.isPlayer()) {
                FactionManager.get(level).changePlayerReputation(
                        culprit.m_20148_(), authority.faction(), -reputationPenalty(crime));
            }
            markSortieAccomplices(level, culprit, authority);
        }
    }

    /** Помечает живых членов вылазочных отрядов игрока как разыскиваемых тем же законом. */
    private static void markSortieAccomplices(ServerLevel level, ServerPlayer culprit, LawAuthority authority) {
        forEachSortieMember(level, culprit, m -> m.setCrimeAuthority(authority));
    }

    /** Снимает розыск с членов вылазочных отрядов игрока. */
    public static void clearAccomplices(ServerLevel level, ServerPlayer culprit) {
        // This undoes markSortieAccomplices by setting the authority back to NONE.
        forEachSortieMember(level, culprit, m -> m.setCrimeAuthority(LawAuthority.NONE));
    }

    private static void forEachSortieMember(ServerLevel level, ServerPlayer culprit,
            Consumer<KenshiMobBase> fn) {
        PlayerSquadData data = PlayerSquadData.get(level);
        for (Squad squad : data.getSquads(culprit.m_20148_())) {
            // Only squads in the SORTIE category are touched. Members not loaded in this level, or
            // dead, are skipped and keep whatever authority they had.
            if (squad.getCategory() != Squad.Category.SORTIE) continue;
            for (UUID id : squad.getMembers()) {
                if (!(level.m_8791_(id) instanceof KenshiMobBase m) || !m.m_6084_()) continue;
                fn.accept(m);
            }
        }
    }

    /** Потеря репутации у фракции-закона за преступление. */
    private static int reputationPenalty(CrimeData.Crime crime) {
        // The result is subtracted from reputation. Example: MURDER costs 25, NARKO_SPAWN costs
        // nothing, and any crime not listed costs 2.
        return switch (crime) {
            case MURDER -> 25;
            case JAILBREAK -> 15;
            case ASSAULT_GUARD -> 12;
            case ASSAULT -> 8;
            case NARKO_SPAWN -> 0;
            default -> 2;
        };
    }

    /**
     * Есть ли рядом с игроком NPC, который дерётся с ним самим или с его NPC.
     */
    private static boolean inActiveCombat(ServerLevel level, ServerPlayer culprit) {
        // The search box is the culprit's bounding box grown by 16 blocks on every axis. Any
        // living NPC targeting the culprit, or an NPC the culprit owns, counts.
        AABB box = culprit.m_20191_().m_82400_(16.0);
        return !level.m_6443_(KenshiMobBase.class, box,
                m -> m.m_6084_() && m.m_5448_() != null && (m.m_5448_() == culprit
                        || (m.m_5448_() instanceof KenshiMobBase tk
                                && tk.getOwnerUUID().map(culprit.m_20148_()::equals).orElse(false))))
                .isEmpty();
    }

    /**
     * Натравливает свободных стражников города поблизости на нарушителя.
     */
    static void alertGuards(ServerLevel level, CitySites.City c, LivingEntity aggressor) {
        String key = PatrolSim.key(c);
        // The search reaches 40 blocks horizontally and 12 vertically around the aggressor.
        AABB box = aggressor.m_20191_().m_82377_(40.0, 12.0, 40.0);
        for (KenshiMobBase g : level.m_6443_(KenshiMobBase.class, box,
                m -> m.m_6084_() && !m.isDown() && key.equals(m.brain().guardHome())
                        && m.brain().guardSlot() < 300 && m != aggressor)) {
            if (g.m_5448_() != null && g.m_5448_().m_6084_()) continue; // уже дерётся
            // Only free guards are retargeted, so a guard fighting another living enemy is not
            // pulled away.
            g.m_6710_(aggressor);
        }
    }

    /**
     * Взлом пустой клетки в городе — побег из тюрьмы.
     */
    public static void reportCageBreak(ServerLevel level, ServerPlayer player, BlockPos pos, boolean occupied) {
        // Breaking an occupied cage is not treated as a jailbreak here.
        if (occupied) return;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return;
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        for (CitySites.City c : CitySites.nearby(level.m_7328_(), pos.m_123341_(), pos.m_123343_(), tdf)) {
            // Unlike lockpicking, a jailbreak only counts in cities flagged as towns.
            if (!c.town()) continue;
            long dx = pos.m_123341_() - c.cx();
            long dz = pos.m_123343_() - c.cz();
            if (dx * dx + dz * dz > (long) c.radius() * c.radius()) continue;
            LawBreaker.addViolation(player, c, CrimeData.Crime.JAILBREAK);
            return;
        }
    }

    /**
     * Город, в радиусе которого стоит точка; {@code null} — вне городов.
     */
    @Nullable
    public static CitySites.City cityAt(ServerLevel level, BlockPos pos) {
        // Unlike cityOf, this does not prefer a guard home; only the radius decides.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return null;
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        for (CitySites.City c : CitySites.nearby(level.m_7328_(), pos.m_123341_(), pos.m_123343_(), tdf)) {
            long dx = pos.m_123341_() - c.cx();
            long dz = pos.m_123343_() - c.cz();
            if (dx * dx + dz * dz <= (long) c.radius() * c.radius()) return c;
        }
        return null;
    }

    /** Взлом в радиусе города — кража. */
    public static void reportLockpick(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // A plain lockpick is never a soft violation.
        reportLockpick(level, player, pos, false);
    }

    /**
     * Взлом в радиусе города — кража; {@code soft} — мягкое нарушение.
     */
    public static void reportLockpick(ServerLevel level, ServerPlayer player, BlockPos pos, boolean soft) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return;
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        for (CitySites.City c : CitySites.nearby(level.m_7328_(), pos.m_123341_(), pos.m_123343_(), tdf)) {
            long dx = pos.m_123341_() - c.cx();
            long dz = pos.m_123343_() - c.cz();
            if (dx * dx + dz * dz > (long) c.radius() * c.radius()) continue;
            // The first city in nearby order whose radius contains the block takes the theft, and
            // the method stops there.
            LawBreaker.addViolation(player, c, CrimeData.Crime.THEFT, soft);
            return;
        }
    }

    /**
     * Продажа краденого торговцу в городе.
     */
    public static void reportFencing(ServerLevel level, ServerPlayer player, KenshiMobBase trader) {
        // The city comes from the trader, so a guard-trader is judged by its home city. Fencing
        // goes through registerCrime, which exempts the city's holders.
        CitySites.City c = cityOf(level, trader);
        if (c == null) return;
        registerCrime(level, player, c, CrimeData.Crime.FENCING_STOLEN_GOODS);
    }

    /** Отправляет игроку его текущий розыск. */
    public static void syncWanted(ServerLevel level, ServerPlayer player) {
        CrimeData cd = CrimeData.get(level);
        // The packet goes only to this player and carries the current game time, so the client
        // sees the wanted state as it is now.
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                WantedSyncPacket.of(cd, level, player.m_20148_(), level.m_46467_()));
    }
}
