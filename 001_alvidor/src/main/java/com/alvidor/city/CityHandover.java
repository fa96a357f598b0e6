package com.alvidor.city;

import com.alvidor.AlviDor;
import com.alvidor.command.MobTypes;
import com.alvidor.crime.CrimeData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Moves city residents between owners: eviction, disowning, re-owning, per-mob reconciliation and
 * full handover. A resident is a living mob with no owner UUID whose guard home is the city key or
 * the key of one of its child settlements.
 */
public final class CityHandover {
    private CityHandover() {}

    private static void flee(ServerLevel level, CitySites.City c, KenshiMobBase m) {
        fleeFrom(level, c.cx(), c.cz(), c.radius(), m);
    }

    /** Разбежаться от (cx,cz): отпустить из боя, снять прописку и фракцию, удерживать точку снаружи за radius+90. */
    private static void fleeFrom(ServerLevel level, int cx, int cz, int radius, KenshiMobBase m) {
        m.m_6710_(null);
        m.brain().setGuardHome("");
        m.setFactionId(FactionId.NONE);
        // The flee point lies on the ray from the centre through the mob. For example, with radius
        // 60 and the mob 30 blocks east, reach is max(150, 120) = 150, so the point is 150 east.
        // With the mob 100 out, reach is max(150, 190) = 190, so it always lands at least 90
        // beyond the mob.
        double dx = m.m_20185_() - cx, dz = m.m_20189_() - cz;
        // A zero distance is never divided by. A mob standing exactly
        // on the centre gets the centre itself as its hold point.
        double len = Math.sqrt(dx * dx + dz * dz);
        double reach = Math.max(radius + 90, len + 90);
        double unit = len > 0 ? reach / len : 0;
        int fx = (int) (cx + dx * unit), fz = (int) (cz + dz * unit);
        // The hold point is lifted to the terrain surface at the target column.
        int fy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, fx, fz);
        m.siege().holdPos(new net.minecraft.core.BlockPos(fx, fy, fz));
        m.siege().noFight(true);
        m.setSimEphemeral(true);
    }

    /** Изгнание жителей, отобранных предикатом. Возвращает число изгнанных. */
    public static int evict(ServerLevel level, CitySites.City c, String key,
            java.util.function.Predicate<KenshiMobBase> leaves) {
        int n = 0;
        for (KenshiMobBase m : residents(level, c, key)) {
            // A leader is skipped even when the predicate matches and is not counted in the
            // result.
            if (m.clientLeaderTier() > 0) continue;        // лидеры не изгоняются
            if (leaves.test(m)) { flee(level, c, m); n++; }
        }
        return n;
    }

    /** Живые прописанные жители города и его посёлков без владельца. */
    public static java.util.List<KenshiMobBase> residentsOf(ServerLevel level, CitySites.City c, String key) {
        return residents(level, c, key);
    }

    /** Изгнать одного жителя от его текущей позиции. */
    public static void evictOne(ServerLevel level, KenshiMobBase m) {
        // The centre is placed one block east of the truncated position, so dx is always negative,
        // between -2 and 0. With radius 0 the mob heads toward negative x, roughly 90 blocks away.
        fleeFrom(level, (int) m.m_20185_() + 1, (int) m.m_20189_(), 0, m);
    }


    /** Ключи поселений одного города: сам город + посёлки, чей родитель — этот город. */
    public static java.util.Set<String> settlementKeys(ServerLevel level, String cityKey) {
        java.util.Set<String> keys = new java.util.HashSet<>();
        keys.add(cityKey);
        // Only direct children are collected. A settlement whose parent is another settlement is
        // not included.
        for (java.util.Map.Entry<String, String> link : PatrolSim.get(level).parentLinksSnapshot().entrySet()) {
            if (cityKey.equals(link.getValue())) keys.add(link.getKey());
        }
        return keys;
    }

    private static java.util.List<KenshiMobBase> residents(ServerLevel level, CitySites.City c, String key) {
        java.util.Set<String> keys = settlementKeys(level, key);
        java.util.List<KenshiMobBase> out = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : level.m_8583_()) {
            if (e instanceof KenshiMobBase m && m.m_6084_() && m.getOwnerUUID().isEmpty()
                    && keys.contains(m.brain().guardHome())) out.add(m);
        }
        return out;
    }

    /**
     * Город остался без владельца: жители становятся ничейными и бросают цели, но прописку сохраняют.
     */
    public static void disown(ServerLevel level, CitySites.City c, String key) {
        for (KenshiMobBase m : residents(level, c, key)) {
            // Residents already without a faction keep their targets untouched.
            if (m.getFactionId() == FactionId.NONE) continue;
            m.setFactionId(FactionId.NONE);
            m.m_6710_(null); m.m_6703_(null);
        }
    }

    /**
     * Возврат фракции ничейным жителям. Пока город уязвим и в резерве нет стражи — никого не возвращаем;
     * иначе жители получают фракцию текущего владельца (игрок → PLAYER).
     */
    public static void reown(ServerLevel level, CitySites.City c, String key) {
        CityOwnership own = CityOwnership.get(level);
        // Both conditions must hold to skip: the city is vulnerable and its guard reserve is
        // empty.
        if (own.vulnerabilityOf(key, level.m_46467_()) != null
                && PatrolSim.get(level).reserve(c).guard <= 0) return;
        CityOwnership.Holder holder = CityOwnership.currentHolder(level, c);
        // A player holder takes priority over the faction recorded for the city.
        FactionId f = (holder != null && holder.player() != null) ? FactionId.PLAYER
                : CityOwnership.currentFaction(level, c).toFactionId();
        // With no owning faction, residents stay neutral.
        if (f == FactionId.NONE) return;
        for (KenshiMobBase m : residents(level, c, key)) {
            // Only neutral residents are changed. Anyone already in a faction keeps it.
            if (m.getFactionId() == FactionId.NONE) m.setFactionId(f);
        }
    }

    /**
     * Сверка фракции прописанного жителя с владельцем его города (для посёлка — родительского города).
     * Пока город уязвим или удерживается PLAYER_HELD — не трогаем. Житель недопустимой расы изгоняется,
     * остальные переходят под фракцию владельца.
     */
    public static void reconcile(ServerLevel level, KenshiMobBase m) {
        String home = m.brain().guardHome();
        // Mobs without a home, mobs owned by a player and dead mobs are never reconciled.
        if (home.isEmpty() || m.getOwnerUUID().isPresent() || !m.m_6084_()) return;
        CityOwnership own = CityOwnership.get(level);
        String cityKey = home;
        CityOwnership.Holder holder = CityOwnership.holderOfKey(level, home);
        if (holder == null) {                          // посёлок → владелец родительского города
            String parent = PatrolSim.get(level).peekParentCityKey(home);
            if (parent == null) return;
            // The parent is looked up one level only. Vulnerability below is checked on the parent
            // city's key.
            cityKey = parent; holder = CityOwnership.holderOfKey(level, parent);
        }
        if (holder == null) return;
        if (own.vulnerabilityOf(cityKey, level.m_46467_()) != null) return;
        FactionId want;
        if (holder.player() != null) want = FactionId.PLAYER;
        else if (holder.faction() == WorldFaction.PLAYER_HELD) return;
        else want = holder.faction().toFactionId();
        if (want == FactionId.NONE || m.getFactionId() == want) return;
        // недопустимая раса → изгнание
        if (!CityRaces.allowed(MobTypes.specOf(m))) { fleeFrom(level, (int) m.m_20185_() + 1, (int) m.m_20189_(), 0, m); return; }
        // Both combat memories are cleared after the switch, so the mob does not carry old targets
        // into the new faction.
        m.setFactionId(want);
        m.m_6710_(null); m.m_6703_(null);
    }


    /**
     * Передача города новому владельцу. Жители допустимых рас переходят под новую фракцию, остальные
     * разбегаются; патрули прежней власти распускаются, гарнизон досевается по оставшимся стражникам.
     * Если владелец — игрок, всем членам его фракции онлайн прощаются преступления в этом месте
     * и забывается вражда со старой фракцией.
     */
    public static void handover(ServerLevel level, CitySites.City c, String key,
            CityOwnership.Holder to, FactionId oldFaction) {
        UUID newLeader = to.player();
        // A player holder always maps to PLAYER, whatever faction the holder also records.
        FactionId newFaction = newLeader != null ? FactionId.PLAYER : to.faction().toFactionId();
        int stayed = 0;
        for (KenshiMobBase m : residents(level, c, key)) {
            String race = MobTypes.specOf(m);
            // Mobs of disallowed races leave the city instead of switching faction.
            if (!CityRaces.allowed(race)) { flee(level, c, m); continue; }
            m.setFactionId(newFaction);
            m.m_6710_(null); m.m_6703_(null);
            // Eviction sets no-fight, so staying residents have fighting re-enabled here.
            m.siege().noFight(false);
            // оставшиеся стражники самого города (guardSlot < 300) идут в счёт гарнизона
            if (key.equals(m.brain().guardHome()) && m.brain().guardSlot() < 300) stayed++;
        }
        // Runs after the resident loop and covers the city and its settlements. Every disbanded
        // patrol member flees from the city the same way evicted residents do.
        int disbanded = PatrolSim.get(level).disbandHomedAt(level, settlementKeys(level, key),
                resident -> fleeFrom(level, c.cx(), c.cz(), c.radius(), resident));
        if (disbanded > 0) AlviDor.LOGGER.info("[Capture] {}: распущено патрулей прежней власти: {}", c.name(), disbanded);
        // The garrison is seeded with the count of city guards who stayed. Settlement guards and
        // high slots are excluded.
        PatrolSim.get(level).seedGarrison(key, stayed);
        // Pardons and grudge resets apply only when a player takes the city.
        if (newLeader == null) return;
        CrimeData crime = CrimeData.get(level);
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            if (!newLeader.equals(PlayerFactionData.get(level).leaderOf(sp.m_20148_()))) continue;
            // The wanted state is re-synced only when the pardon reports a change.
            if (crime.pardonAtPlace(sp.m_20148_(), key)) com.alvidor.crime.CrimeHandler.syncWanted(level, sp);
            // Without a previous faction there is no grudge to forget.
            if (oldFaction != FactionId.NONE) com.alvidor.combat.GrudgeTracker.forget(sp.m_20148_(), oldFaction);
        }
    }
}
