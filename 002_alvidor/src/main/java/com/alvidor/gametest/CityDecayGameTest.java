/*
 * Checks that a player-held city is taken back once neither its holder nor any member of the
 * holder's faction has visited for long enough, and that city guards of the player faction follow
 * the holder. Each test picks the first town from the generated city sites, records the city's
 * current holder, changes ownership and visit records in per-level shared data, and restores the
 * prior holder in a finally block. Visit times are set through the presence data relative to one
 * captured clock value, and the decay sweep is then run at chosen times.
 */
package com.alvidor.gametest;

import com.alvidor.alife.Settlement;
import com.alvidor.city.CityDecay;
import com.alvidor.city.HolderPresence;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.pvp.PvpRules;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * {@link com.alvidor.city.CityDecay}: захваченный игроком город возвращается,
 * если ни держатель, ни члены его фракции давно в нём не были.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CityDecayGameTest {

    private static final String PLATFORM = "gametest_platform";
    private static final long DAY = 24L * 3600_000L;

    /** Вернуть город прежней фракции-держателю, а если её не было — освободить. */
    static void restoreHolder(CityOwnership own, String key,
            @Nullable CityOwnership.Holder prior) {
        // A prior faction holder without a player is put back by faction capture; no prior holder,
        // or a player holder, leaves the city released.
        if (prior != null && prior.player() == null) own.capture(key, prior.faction());
        else own.release(key);
    }

    /**
     * Returns the first site flagged as a town, or null when no active biome source exists or no
     * site is a town; the density function is built from the active source's seed offset and
     * island scale.
     */
    static CitySites.City pickCity(ServerLevel level) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return null;
        var tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf))
            if (c.town()) return c;
        return null;
    }

    /**
     * Брошенный город возвращается; пока заходит хоть кто-то из фракции — нет.
     * Новому держателю без записей о заходах запись заводит первый проход, и срок
     * идёт от него.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "citydecay", m_177042_ = 100)
    public static void citydecayReturnsAbandonedCityOnly(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        CitySites.City city = pickCity(level);
        // Checked before the key is built, since the key needs a non-null city.
        h.m_246336_(city != null, "в тестовом мире нет городов Kenshi - стенд не мерит");
        String key = Settlement.key(city);

        CityOwnership own = CityOwnership.get(level);
        HolderPresence pres = HolderPresence.get(level);
        PlayerFactionData pf = PlayerFactionData.get(level);
        UUID leader = UUID.randomUUID();
        UUID mate = UUID.randomUUID();
        // Invite followed by accept puts the mate into the leader's faction, which the second case
        // relies on to keep the city.
        pf.invite(leader, mate);
        pf.acceptInvite(leader, mate);

        // One clock value serves every timestamp and sweep, so offsets such as 4 or 5 days stay
        // exact however long the test takes.
        long now = System.currentTimeMillis();
        // Read before any change so the finally block can hand the shared ownership data back to
        // its earlier state.
        CityOwnership.Holder prior = CityOwnership.currentHolder(level, city);
        try {
            // Захвачен; хозяин не заходил 4 суток, член фракции — 5.
            own.captureByPlayer(key, leader);
            h.m_246336_(CityOwnership.playerHolderOf(level, city) != null,
                    "стенд не отдал город игроку");
            pres.touch(leader, now - 4 * DAY);
            pres.touch(mate, now - 5 * DAY);

            // The resolver answers only for this key; both visits are old (4 and 5 days), so the
            // sweep is expected to list the key.
            List<String> back = CityDecay.sweep(level, now, 3, k -> k.equals(key) ? city : null);
            h.m_246336_(back.contains(key), "брошенный на 4 суток город не вернулся");
            h.m_246336_(CityOwnership.playerHolderOf(level, city) == null,
                    "после возврата город всё ещё у игрока");

            // Снова захвачен, а член фракции заходил вчера — не трогаем.
            own.captureByPlayer(key, leader);
            pres.touch(leader, now - 10 * DAY); // сам хозяин не заходил 10 суток
            pres.touch(mate, now - 1 * DAY);    // но член фракции заходил вчера
            h.m_246336_(CityDecay.sweep(level, now, 3, k -> city).isEmpty(),
                    "город вернулся, хотя член фракции заходил вчера");
            h.m_246336_(CityOwnership.playerHolderOf(level, city) != null,
                    "город пропал у активной фракции");

            // Новый держатель без записей о заходах.
            own.captureByPlayer(key, leader);
            // The leader is replaced by a holder who has no visit record at all.
            UUID fresh = UUID.randomUUID();
            own.captureByPlayer(key, fresh);
            // At the first pass the unknown holder is not returned; the next assertion expects a
            // visit record to be created by this pass.
            h.m_246336_(CityDecay.sweep(level, now, 3, k -> city).isEmpty(),
                    "город вернулся без единой записи о заходах");
            h.m_246336_(pres.known(fresh),
                    "запись о заходе не заведена при первом проходе");
            // Two days after that first record the city must still be held.
            h.m_246336_(CityDecay.sweep(level, now + 2 * DAY, 3, k -> city).isEmpty(),
                    "срок ещё не вышел, а город вернулся");
            // Four days after the first pass the sweep is expected to return the city.
            h.m_277053_(CityDecay.sweep(level, now + 4 * DAY, 3, k -> city).isEmpty(),
                    "через 4 суток после первого прохода город не вернулся");
        } finally {
            // Runs even when an assertion throws, so a failed run does not leave the city with a
            // random player.
            restoreHolder(own, key, prior);
        }
        h.m_177412_();
    }

    /**
     * Охрана захваченного города на стороне игрока-держателя, а после
     * освобождения города — ничья.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "citydecay", m_177042_ = 100)
    public static void citydecayGuardsStandOnHolderSide(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        CitySites.City city = pickCity(level);
        h.m_246336_(city != null, "в тестовом мире нет городов Kenshi - стенд не мерит");
        String key = Settlement.key(city);
        CityOwnership own = CityOwnership.get(level);
        UUID leader = UUID.randomUUID();
        CityOwnership.Holder prior = CityOwnership.currentHolder(level, city);
        try {
            // The guard is created and positioned only; its side is read through the PvP rules.
            KenshiMobBase guard = KenshiEntities.HUMAN.get().m_20615_(level);
            // Placed at the centre of the city's central column at its flat height, so the guard
            // stands inside the city.
            guard.m_7678_(city.cx() + 0.5, city.flatY(), city.cz() + 0.5, 0, 0);
            guard.setFactionId(FactionId.PLAYER); // игрок-фракция: сторону даёт хозяин

            own.captureByPlayer(key, leader);
            h.m_246336_(leader.equals(PvpRules.sideOf(guard)),
                    "охрана захваченного города не на стороне держателя");

            own.release(key); // освобождён — охрана ничья
            h.m_246336_(PvpRules.sideOf(guard) == null,
                    "охрана города без игрока-держателя считается чьей-то");
        } finally {
            restoreHolder(own, key, prior);
        }
        h.m_177412_();
    }
}
