package com.alvidor.city;

import com.alvidor.AlviDor;
import com.alvidor.alife.AgentSystem;
import com.alvidor.alife.WorldSim;
import com.alvidor.combat.GrudgeTracker;
import com.alvidor.command.MobTypes;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionDoctrine;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Смена власти в городе: перевод физических резидентов под нового владельца, выселение тех,
 * кто под ним не остаётся, и приведение фракции резидентов к текущему держателю.
 */
public final class CityHandover {

    private CityHandover() {
    }

    /** Убежать прочь от центра города и исчезнуть из мира. */
    private static void flee(ServerLevel level, CitySites.City c, KenshiMobBase m) {
        // Uses the city's centre and radius, so the mob's target lies at least 90 blocks beyond
        // the city edge.
        fleeFrom(level, c.cx(), c.cz(), c.radius(), m);
    }

    /**
     * Убежать прочь от точки {@code (cx,cz)} за радиус {@code radius} и исчезнуть из мира: сбрасывает цель,
     * пост и фракцию, задаёт удалённую точку удержания, запрещает бой и делает моба эфемерным.
     */
    private static void fleeFrom(ServerLevel level, int cx, int cz, int radius, KenshiMobBase m) {
        m.m_6710_(null);                 // сбросить цель
        // Clearing the post drops the mob out of residents(), which filters on guardHome, so it is
        // not evicted or counted again.
        m.brain().setGuardHome("");
        m.setFactionId(FactionId.NONE);
        double dx = m.m_20185_() - cx;
        double dz = m.m_20189_() - cz;
        // A zero distance is never divided by: a mob standing on the point holds the point itself.
        double len = Math.sqrt(dx * dx + dz * dz);
        // The target is past the radius and at least 90 blocks farther than the mob's current
        // distance. Example: offset (30,40), radius 100 gives len 50 and reach max(190,140) = 190,
        // so the target is (cx+114, cz+152).
        double reach = Math.max(radius + 90, len + 90); // за радиус, минимум на 90 блоков дальше
        double unit = len > 0 ? reach / len : 0;
        int fx = (int) (cx + dx * unit);
        int fz = (int) (cz + dz * unit);
        // The hold point is placed on the surface column at the target so the mob can walk to it.
        int fy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, fx, fz);
        m.siege().holdPos(new BlockPos(fx, fy, fz)); // куда уходить
        m.siege().noFight(true);         // уходит, не вступая в бой
        // The mob is marked ephemeral so it disappears from the world once it has left.
        m.setSimEphemeral(true);
    }

    /**
     * Выселить резидентов поселения {@code key}, прошедших фильтр {@code leaves} (кроме лидеров).
     * Возвращает число выселенных.
     */
    public static int evict(ServerLevel level, CitySites.City c, String key, Predicate<KenshiMobBase> leaves) {
        int n = 0;
        for (KenshiMobBase m : residents(level, c, key)) {
            // Leaders (tier above 0) are never evicted, whatever the filter says.
            if (m.clientLeaderTier() <= 0 && leaves.test(m)) {
                flee(level, c, m);
                n++;
            }
        }
        return n;
    }

    /** Физические резиденты поселения {@code key} и его деревень. */
    public static List<KenshiMobBase> residentsOf(ServerLevel level, CitySites.City c, String key) {
        return residents(level, c, key);
    }

    /** Выселить одного моба: бежит прочь от своей позиции и исчезает. */
    public static void evictOne(ServerLevel level, KenshiMobBase m) {
        // The point is shifted one block so the direction away from it is never zero. With radius
        // 0, reach is about 90, so the mob heads roughly 90 blocks away from where it stands.
        fleeFrom(level, (int) m.m_20185_() + 1, (int) m.m_20189_(), 0, m);
    }

    /** Ключ поселения и ключи его дочерних деревень (по {@link WorldSim#parentLinksSnapshot}). */
    public static Set<String> settlementKeys(ServerLevel level, String cityKey) {
        Set<String> keys = new HashSet<>();
        keys.add(cityKey);
        // Only direct children whose parent is cityKey are added; deeper descendants are not.
        for (Map.Entry<String, String> link : WorldSim.get(level).parentLinksSnapshot().entrySet()) {
            if (cityKey.equals(link.getValue())) keys.add(link.getKey());
        }
        return keys;
    }

    /** Живые резиденты без владельца, чей пост — поселение {@code key} или его деревни. */
    private static List<KenshiMobBase> residents(ServerLevel level, CitySites.City c, String key) {
        Set<String> keys = settlementKeys(level, key);
        List<KenshiMobBase> out = new ArrayList<>();
        // Scans every loaded entity on each call. Unloaded residents are never seen.
        for (Entity e : level.m_8583_()) {
            if (e instanceof KenshiMobBase m
                    && m.m_6084_() && m.getOwnerUUID().isEmpty()
                    && keys.contains(m.brain().guardHome())) out.add(m);
        }
        return out;
    }

    /** Снять фракцию с резидентов поселения и сбросить их цели. */
    public static void disown(ServerLevel level, CitySites.City c, String key) {
        for (KenshiMobBase m : residents(level, c, key)) {
            // Mobs that already have no faction keep their current targets.
            if (m.getFactionId() == FactionId.NONE) continue;
            m.setFactionId(FactionId.NONE);
            m.m_6710_(null);
            m.m_6703_(null);
        }
    }

    /**
     * Вернуть бесфракционным резидентам фракцию текущего держателя. Пропускается, пока город уязвим
     * и в нём не осталось стражи.
     */
    public static void reown(ServerLevel level, CitySites.City c, String key) {
        CityOwnership own = CityOwnership.get(level);
        // The city is left factionless only while it is vulnerable and has no guards; either
        // condition alone does not block re-owning.
        if (own.vulnerabilityOf(key, level.m_46467_()) != null && WorldSim.get(level).settlement(c).guard <= 0) return;
        CityOwnership.Holder holder = CityOwnership.currentHolder(level, c);
        // A player holder takes precedence; otherwise the current world faction is used.
        FactionId f = holder != null && holder.player() != null ? FactionId.PLAYER
                : CityOwnership.currentFaction(level, c).toFactionId();
        if (f == FactionId.NONE) return;
        for (KenshiMobBase m : residents(level, c, key)) {
            if (m.getFactionId() == FactionId.NONE) m.setFactionId(f);
        }
    }

    /**
     * Привести фракцию одного резидента к держателю его поселения (или родительского города).
     * Резидент, которого новый владелец не терпит, уходит.
     */
    public static void reconcile(ServerLevel level, KenshiMobBase m) {
        String home = m.brain().guardHome();
        // Only living, unowned mobs with a post are handled; thieves' guild members keep their
        // faction.
        if (home.isEmpty() || m.getOwnerUUID().isPresent() || !m.m_6084_() || guildTenant(m)) return;
        CityOwnership own = CityOwnership.get(level);
        String cityKey = home;
        CityOwnership.Holder holder = CityOwnership.holderOfKey(level, home);
        // Falls back one level to the parent city. The vulnerability check then uses the parent's
        // key.
        if (holder == null) {
            String parent = WorldSim.get(level).peekParentCityKey(home);
            if (parent == null) return;
            cityKey = parent;
            holder = CityOwnership.holderOfKey(level, parent);
        }
        if (holder == null) return;
        if (own.vulnerabilityOf(cityKey, level.m_46467_()) != null) return; // уязвимый город не трогаем
        FactionId want;
        if (holder.player() != null) {
            want = FactionId.PLAYER;
        } else {
            // A player-held city with no player recorded is left as it is.
            if (holder.faction() == WorldFaction.PLAYER_HELD) return;
            want = holder.faction().toFactionId();
        }
        if (want == FactionId.NONE || m.getFactionId() == want) return;
        // An intolerant resident leaves from its own position, the same way evictOne works, rather
        // than from the city centre.
        if (!staysUnder(want, MobTypes.specOf(m))) {
            fleeFrom(level, (int) m.m_20185_() + 1, (int) m.m_20189_(), 0, m);
            return;
        }
        m.setFactionId(want);
        m.m_6710_(null);
        m.m_6703_(null);
    }

    /**
     * Передать город держателю {@code to}: терпимые резиденты переходят под новую фракцию, остальные уходят;
     * патрули прежней власти распускаются, осевшие стражи становятся стартовым гарнизоном. Онлайн-игроки,
     * чей лидер — новый держатель, получают прощение за это место и забывают обиду на прежнюю фракцию.
     */
    public static void handover(ServerLevel level, CitySites.City c, String key, CityOwnership.Holder to,
                                FactionId oldFaction) {
        UUID newLeader = to.player();
        // A player holder always maps to PLAYER, regardless of to.faction().
        FactionId newFaction = newLeader != null ? FactionId.PLAYER : to.faction().toFactionId();
        int stayed = 0;
        for (KenshiMobBase m : residents(level, c, key)) {
            // Thieves' guild members neither switch faction nor flee.
            if (guildTenant(m)) continue;
            String race = MobTypes.specOf(m);
            if (!staysUnder(newFaction, race)) { flee(level, c, m); continue; }
            m.setFactionId(newFaction); // переход к новому владельцу
            m.m_6710_(null);
            m.m_6703_(null);
            // Lifts the noFight flag that fleeFrom sets on departing mobs.
            m.siege().noFight(false); // снова может драться
            // стражи на посту в самом городе засчитываются в стартовый гарнизон
            if (key.equals(m.brain().guardHome()) && CityCitizenDirector.isGuardSlot(m.brain().guardSlot())) stayed++;
        }
        // Old-regime agents homed at the city or any of its villages are sent out past the city
        // edge, like evicted residents.
        int disbanded = AgentSystem.disbandHomedAt(level, settlementKeys(level, key), m -> fleeFrom(level, c.cx(), c.cz(), c.radius(), m));
        if (disbanded > 0) AlviDor.LOGGER.info("[Capture] {}: распущено патрулей прежней власти: {}", c.name(), Integer.valueOf(disbanded));
        // Called even when stayed is 0.
        WorldSim.get(level).seedGarrison(key, stayed);
        // A faction takeover pardons nobody and clears no grudges.
        if (newLeader == null) return;
        CrimeData crime = CrimeData.get(level);
        // Only online players are pardoned; offline members are not touched here.
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            if (!newLeader.equals(PlayerFactionData.get(level).leaderOf(sp.m_20148_()))) continue; // не из фракции нового лидера
            // The wanted state is synced only when a pardon was actually granted.
            if (crime.pardonAtPlace(sp.m_20148_(), key)) CrimeHandler.syncWanted(level, sp);
            if (oldFaction != FactionId.NONE) GrudgeTracker.forget(sp.m_20148_(), oldFaction);
        }
    }

    /** Члены гильдии воров не затрагиваются сменой власти. */
    static boolean guildTenant(KenshiMobBase m) { return m.getFactionId() == FactionId.SHINOBI_THIEVES; }

    /**
     * Остаётся ли резидент расы {@code race} под владельцем {@code owner}: раса допустима в городе
     * ({@link CityRaces#allowed}) и терпима доктриной владельца ({@link FactionDoctrine#tolerates}).
     */
    static boolean staysUnder(FactionId owner, String race) {
        return CityRaces.allowed(race) && FactionDoctrine.tolerates(owner, race);
    }
}
