package com.alvidor.pvp;

import com.alvidor.AlviDor;
import com.alvidor.city.CityCapture;
import com.alvidor.city.CityHoldings;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Stage;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Rules for who is in PvP. Only CHOICE mode keeps faction and personal records; OPEN makes
 * everyone PvP and OFF makes no one PvP. Every stored time is wall-clock milliseconds from clock
 * and is compared directly with now().
 */
public final class PvpStatus {
    private PvpStatus() {}

    // время — функцией, чтобы тесты крутили таймеры без реального ожидания
    private static LongSupplier clock = System::currentTimeMillis;

    /** тест: подменить часы (null = системные). Только для юнит-тестов. */
    public static void setClockForTest(@Nullable LongSupplier c) { clock = c == null ? System::currentTimeMillis : c; }
    static long now() { return clock.getAsLong(); }

    /** id фракции игрока по её лидеру. */
    private static int factionOf(PlayerFactionData pf, UUID player) { return pf.idOf(pf.leaderOf(player)); }

    /**
     * В PvP ли игрок. CHOICE — по записи его фракции, иначе по личной записи;
     * личная запись снимается, как только её таймеры истекли. Нет записи = мир = false.
     */
    public static boolean isPvp(ServerLevel level, UUID player) {
        return switch (PvpConfig.mode()) {
            case OPEN -> true;
            case OFF -> false;
            default -> {
                PvpStatusData d = PvpStatusData.get(level);
                // The faction record takes precedence; the personal record is only looked at when
                // the faction is not in PvP.
                if (d.since.containsKey(factionOf(PlayerFactionData.get(level), player))) {
                    yield true;
                }
                // нет ни фракционной, ни личной записи — мир
                Long mine = d.personal.get(player);
                if (mine == null) {
                    yield false;
                }
                // личные таймеры истекли — запись снимается, игрок в мире
                if (personalBlock(level, d, player, mine) == null) {
                    // Reading the status can change saved data. The per-tick roster refresh calls
                    // isPvp for each online player, so their expired personal records are dropped
                    // within a tick.
                    d.personal.remove(player);
                    d.m_77762_();
                    yield false;
                }
                yield true;
            }
        };
    }

    /** Включён ли PvP у фракции игрока. */
    public static boolean factionPvp(ServerLevel level, UUID player) {
        if (PvpConfig.mode() != PvpConfig.Mode.CHOICE) {
            return PvpConfig.mode() == PvpConfig.Mode.OPEN;
        }
        return PvpStatusData.get(level).since.containsKey(factionOf(PlayerFactionData.get(level), player));
    }

    /** Может ли игрок переключать PvP своей фракции. */
    public static boolean mayCommand(ServerLevel level, UUID player) {
        return PlayerFactionData.get(level).mayCommand(player);
    }

    // ---- бой        ----------------------------------------------------------------

    /**
     * Отметить бой двух игроков: обновляет боевой кулдаун обеих фракций
     * и личный кулдаун каждого.
     */
    public static void noteFight(ServerLevel level, UUID a, UUID b) {
        if (PvpConfig.mode() != PvpConfig.Mode.CHOICE) {
            return;
        }
        PvpStatusData d = PvpStatusData.get(level);
        PlayerFactionData pf = PlayerFactionData.get(level);
        long t = now();
        // Both factions get the same stamp. If a and b share a faction, it is written twice with
        // the same value.
        d.fight.put(factionOf(pf, a), t);
        d.fight.put(factionOf(pf, b), t);
        // личный боевой кулдаун
        d.fightPersonal.put(a, t);
        d.fightPersonal.put(b, t);
        d.m_77762_();
    }

    public static long fightCooldownLeft(ServerLevel level, UUID player) {
        // Uses the later of the player's own last fight and the faction's last fight. For example,
        // with a cooldown of 60000, a personal fight at 10000, a faction fight at 40000 and now at
        // 70000, the result is 30000. With no records, last is 0 and the result clamps to 0.
        PvpStatusData d = PvpStatusData.get(level);
        // свежий личный бой или недавний фракционный — одинаково замораживают перемены
        long last = Math.max(d.fightPersonal.getOrDefault(player, 0L),
                d.fight.getOrDefault(factionOf(PlayerFactionData.get(level), player), 0L));
        return Math.max(0, last + PvpConfig.peaceCooldownMs() - now());
    }

    // ---- пути верхнего переключателя        -------------------------------------------

    /** Встать в PvP. null = ок. */
    @Nullable
    public static Component goPvp(ServerPlayer sp) {
        ServerLevel level = sp.f_8924_.m_129783_();
        if (PvpConfig.mode() != PvpConfig.Mode.CHOICE) {
            return Component.m_237115_("alvidor.pvp.refuse.mode");
        }
        if (!mayCommand(level, sp.m_20148_())) {
            return Component.m_237115_("alvidor.pvp.refuse.rank");
        }
        PvpStatusData d = PvpStatusData.get(level);
        PlayerFactionData pf = PlayerFactionData.get(level);
        int f = factionOf(pf, sp.m_20148_());
        // A second put would overwrite the start time and restart the minimum PvP time, so a
        // repeat is refused.
        if (d.since.containsKey(f)) {
            return Component.m_237115_("alvidor.pvp.refuse.already_pvp");
        }
        d.since.put(f, now());
        // фракционная запись заменяет личные записи и моменты входа лидера и участников
        UUID leader = pf.leaderOf(sp.m_20148_());
        d.personal.remove(leader);
        d.entered.remove(leader);
        for (UUID m : pf.membersOf(leader)) {
            d.personal.remove(m);
            d.entered.remove(m);
        }
        d.m_77762_();
        AlviDor.LOGGER.warn("[Pvp] {} перевёл фракцию {} в PvP", sp.m_36316_().getName(), pf.nameOf(leader));
        PvpSync.factionChanged(level, leader, Component.m_237110_("alvidor.pvp.notice.went_pvp", sp.m_36316_().getName()));
        return null;
    }

    /** Почему прямо сейчас нельзя уйти в мир (null = можно). Без побочек. */
    @Nullable
    public static Component peaceBlock(ServerLevel level, UUID player) {
        // Checks run in a fixed order and the first failure is reported: mode, no faction record,
        // minimum time, faction fight cooldown, open war. Only the faction record counts here;
        // personal records are ignored.
        if (PvpConfig.mode() != PvpConfig.Mode.CHOICE) {
            return Component.m_237115_("alvidor.pvp.refuse.mode");
        }
        PvpStatusData d = PvpStatusData.get(level);
        PlayerFactionData pf = PlayerFactionData.get(level);
        Long since = d.since.get(factionOf(pf, player));
        if (since == null) {
            return Component.m_237115_("alvidor.pvp.refuse.already_peace");
        }
        // минимальное время в PvP
        long minLeft = since + PvpConfig.minPvpMs() - now();
        // For example, with minPvpMs 600000, since 1000 and now 301000, 300000 is left, shown as 5
        // minutes.
        if (minLeft > 0) {
            return Component.m_237110_("alvidor.pvp.refuse.min_time", duration(minLeft));
        }
        // кулдаун после боя фракции
        long fight = Math.max(0, d.fight.getOrDefault(factionOf(pf, player), 0L) + PvpConfig.peaceCooldownMs() - now());
        if (fight > 0) {
            return Component.m_237110_("alvidor.pvp.refuse.fight", duration(fight));
        }
        // война, которую ведёт фракция или которую ведут против неё
        return campaignBlock(level, pf, pf.leaderOf(player));
    }

    /** Сколько ещё до разлока в мир, мс (0 = свободен). */
    public static long minLeftMs(ServerLevel level, UUID player) {
        PvpStatusData d = PvpStatusData.get(level);
        Long since = d.since.get(factionOf(PlayerFactionData.get(level), player));
        if (since == null) {
            since = d.personal.get(player);     // нет фракционной записи — личная
        }
        return since == null ? 0 : Math.max(0, since + PvpConfig.minPvpMs() - now());
    }

    /** Сколько ещё действует боевой кулдаун: фракционный, если фракция в PvP, иначе личный. */
    public static long fightLeftMs(ServerLevel level, UUID player) {
        PvpStatusData d = PvpStatusData.get(level);
        int f = factionOf(PlayerFactionData.get(level), player);
        // Takes one source rather than the later of both, so for a faction in PvP the player's
        // personal fight stamp is ignored.
        long last = d.since.containsKey(f) ? d.fight.getOrDefault(f, 0L) : d.fightPersonal.getOrDefault(player, 0L);
        return Math.max(0, last + PvpConfig.peaceCooldownMs() - now());
    }

    @Nullable
    public static Component campaignBlock(ServerLevel level, UUID player) {
        // Same war check as the last step of peaceBlock, without the mode and timer checks.
        PlayerFactionData pf = PlayerFactionData.get(level);
        return campaignBlock(level, pf, pf.leaderOf(player));
    }

    /** Почему личный PvP ещё нельзя снять (null = можно). */
    @Nullable
    private static Component personalBlock(ServerLevel level, PvpStatusData d, UUID player, long since) {
        // Same minimum time and cooldown as the faction path, but measured from the personal start
        // and the personal fight stamp. There is no war check.
        long minLeft = since + PvpConfig.minPvpMs() - now();
        if (minLeft > 0) {
            return Component.m_237110_("alvidor.pvp.refuse.min_time", duration(minLeft));
        }
        long fight = Math.max(0, d.fightPersonal.getOrDefault(player, 0L) + PvpConfig.peaceCooldownMs() - now());
        if (fight > 0) {
            return Component.m_237110_("alvidor.pvp.refuse.fight", duration(fight));
        }
        return null;
    }

    /** Незакрытая война, которую ведёт фракция leader или которую ведут против неё (null = нет). */
    @Nullable
    private static Component campaignBlock(ServerLevel level, PlayerFactionData pf, UUID leader) {
        // Closed, ownerless and non-war campaigns never block. A campaign the faction runs is
        // reported before one aimed at it, and the first match in iteration order wins.
        for (Campaign c : CampaignData.get(level).all()) {
            if (c.stage() == Stage.CLOSED || c.owner == null || !c.isWar()) {
                continue;
            }
            if (pf.leaderOf(c.owner).equals(leader)) {
                return Component.m_237110_("alvidor.pvp.refuse.own_campaign", c.target.name());
            }
            // A target with no player cannot belong to this faction.
            UUID tp = c.target.player();
            if (tp != null && pf.leaderOf(tp).equals(leader)) {
                return Component.m_237110_("alvidor.pvp.refuse.campaign_on_us", pf.nameOf(pf.leaderOf(c.owner)));
            }
        }
        return null;
    }

    // states               ----------------------------------------------------------------

    /** Города, удерживаемые игроком leader (null = любым игроком). */
    private static List<CitySites.City> heldBy(ServerLevel level, @Nullable UUID leader) {
        List<CitySites.City> out = new ArrayList<>();
        for (Map.Entry<String, CityOwnership.Holder> e : CityOwnership.get(level).holdersSnapshot().entrySet()) {
            UUID holder = e.getValue().player();
            // Parses as holder == null || (leader != null && !leader.equals(holder)), so a null
            // leader lets every player-held city through. Cities with no player holder are always
            // skipped.
            if (holder == null || leader != null && !leader.equals(holder)) {
                continue;
            }
            CitySites.City c = CityHoldings.cityByKey(level, e.getKey());
            // Keys that do not resolve to a city are skipped without error.
            if (c != null) {
                out.add(c);
            }
        }
        return out;
    }

    /** Имена городов, удерживаемых фракцией игрока, по алфавиту. */
    public static List<String> citiesHeld(ServerLevel level, UUID player) {
        List<String> out = new ArrayList<>();
        for (CitySites.City c : heldBy(level, PlayerFactionData.get(level).leaderOf(player))) {
            out.add(c.name());
        }
        // String natural order is case-sensitive, so uppercase names sort before lowercase ones.
        out.sort(String::compareTo);
        return out;
    }

    // paths                ----------------------------------------------------------------

    /** В мир. null = ок. */
    @Nullable
    public static Component goPeace(ServerPlayer sp) {
        ServerLevel level = sp.f_8924_.m_129783_();
        // в CHOICE переключать может только тот, кому это разрешено
        if (PvpConfig.mode() == PvpConfig.Mode.CHOICE && !mayCommand(level, sp.m_20148_())) {
            return Component.m_237115_("alvidor.pvp.refuse.rank");
        }
        Component block = peaceBlock(level, sp.m_20148_());
        if (block != null) {
            return block;
        }

        // города фракции возвращаются исходным владельцам до снятия записи
        PlayerFactionData pf = PlayerFactionData.get(level);
        UUID leader = pf.leaderOf(sp.m_20148_());
        int lost = returnCities(level, leader);

        PvpStatusData d = PvpStatusData.get(level);
        d.since.remove(factionOf(pf, leader));
        // моменты входа лидера и участников сбрасываются
        d.entered.remove(leader);
        for (UUID m : pf.membersOf(leader)) {
            d.entered.remove(m);
        }
        d.m_77762_();
        AlviDor.LOGGER.warn("[Pvp] {} вернул фракцию {} в мир, городов возвращено НПС: {}",
                sp.m_36316_().getName(), pf.nameOf(leader), lost);
        PvpSync.factionChanged(level, leader, Component.m_237110_(
                "alvidor.pvp.notice.went_peace", sp.m_36316_().getName(), lost));
        return null;
    }

    /** Вернуть города фракции leader их исходным фракциям. Возвращает число городов. */
    public static int returnCities(ServerLevel level, UUID leader) {
        // Each city goes to the holder built from its own faction(). The count is every city
        // transferred, and 0 when the faction holds none.
        List<CitySites.City> cities = heldBy(level, leader);
        for (CitySites.City c : cities) {
            CityCapture.transfer(level, c, CityOwnership.Holder.of(c.faction()));
        }
        return cities.size();
    }

    /** Игрок покидает фракцию в PvP: её состояние переносится в его личную запись. */
    public static void beforeLeave(ServerLevel level, UUID player) {
        if (PvpConfig.mode() != PvpConfig.Mode.CHOICE) {
            return;
        }
        PvpStatusData d = PvpStatusData.get(level);
        PlayerFactionData pf = PlayerFactionData.get(level);
        // The faction is found through the player's current leader, so this has to run while the
        // player is still a member.
        int f = factionOf(pf, player);
        Long since = d.since.get(f);
        if (since == null) {
            return;
        }
        // личный PvP — с момента входа игрока или перехода фракции в PvP, что позже
        long mine = Math.max(since, d.entered.getOrDefault(player, since));
        // For example, with the faction in PvP from 1000 and the player entering at 5000, the
        // personal start is 5000; with no entry it stays 1000. Merging with max keeps an existing
        // later personal start.
        d.personal.merge(player, mine, Math::max);
        d.entered.remove(player);
        // боевой кулдаун фракции переходит в личный
        d.fightPersonal.merge(player, d.fight.getOrDefault(f, 0L), Math::max);
        // лидер без участников — фракция пуста, её записи удаляются
        if (pf.isLeader(player) && pf.membersOf(player).isEmpty()) {
            d.since.remove(f);
            d.fight.remove(f);
        }
        d.m_77762_();
    }

    /** Игрок вошёл во фракцию в PvP: запомнить момент входа (или начало его личного PvP). */
    public static void afterJoin(ServerLevel level, UUID player) {
        if (PvpConfig.mode() != PvpConfig.Mode.CHOICE) {
            return;
        }
        PvpStatusData d = PvpStatusData.get(level);
        PlayerFactionData pf = PlayerFactionData.get(level);
        if (!d.since.containsKey(factionOf(pf, player))) {
            return;
        }
        // A personal start carried in becomes the entry time, so leaving again restores that start
        // rather than a fresh one.
        Long lock = d.personal.get(player);
        d.entered.put(player, lock != null ? lock : now());
        d.m_77762_();
    }

    /** Вступить во фракцию нельзя, пока идёт боевой кулдаун (null = можно). */
    @Nullable
    public static Component joinBlock(ServerLevel level, UUID player) {
        if (PvpConfig.mode() != PvpConfig.Mode.CHOICE) {
            return null;
        }
        // Counts both the player's own last fight and the last fight of their current faction.
        long left = fightCooldownLeft(level, player);
        return left > 0 ? Component.m_237110_("alvidor.pvp.refuse.join_fight", duration(left)) : null;
    }

    /** Удалить записи игрока; у лидера пустой фракции — и записи фракции. */
    public static void forget(ServerLevel level, UUID player) {
        PvpStatusData d = PvpStatusData.get(level);
        // Unlike beforeLeave, nothing is carried into a personal record here.
        d.personal.remove(player);
        d.fightPersonal.remove(player);
        d.entered.remove(player);
        PlayerFactionData pf = PlayerFactionData.get(level);
        if (pf.isLeader(player) && pf.membersOf(player).isEmpty()) {
            int f = pf.idOf(player);
            d.since.remove(f);
            d.fight.remove(f);
        }
        d.m_77762_();
    }

    /** Админ: принудительно включить или выключить PvP фракции игрока. */
    public static void adminSet(ServerLevel level, UUID player, boolean pvp) {
        PvpStatusData d = PvpStatusData.get(level);
        PlayerFactionData pf = PlayerFactionData.get(level);
        UUID leader = pf.leaderOf(player);
        int f = factionOf(pf, leader);
        if (pvp) {
            // An existing start is kept, so forcing PvP on a faction already in PvP does not
            // restart its minimum time.
            d.since.putIfAbsent(f, now());
        } else {
            // при выключении города фракции возвращаются
            returnCities(level, leader);
            d.since.remove(f);
            // Only this player's personal record is cleared. No minimum-time, cooldown or war
            // check applies on this path.
            d.personal.remove(player);
        }
        d.m_77762_();
        PvpSync.factionChanged(level, leader, Component.m_237115_(
                pvp ? "alvidor.pvp.notice.admin_pvp" : "alvidor.pvp.notice.admin_peace"));
    }

    /** Все города, удерживаемые игроками, по алфавиту. */
    public static List<String> playerHeldCities(ServerLevel level) {
        List<String> out = new ArrayList<>();
        for (CitySites.City c : heldBy(level, null)) {
            out.add(c.name());
        }
        out.sort(String::compareTo);
        return out;
    }

    /** Админ: вернуть все города игроков их исходным фракциям. */
    public static int returnAllPlayerCities(ServerLevel overworld) {
        // Unlike returnCities, this passes an extra false to transfer and logs the total.
        List<CitySites.City> cities = heldBy(overworld, null);
        for (CitySites.City c : cities) {
            CityCapture.transfer(overworld, c,
                    CityOwnership.Holder.of(c.faction()), false);
        }
        AlviDor.LOGGER.warn("[Pvp] админ вернул НПС все города игроков: {}", cities.size());
        return cities.size();
    }

    /** Длительность с округлением вверх: секунды, минуты или часы с минутами. */
    public static Component duration(long ms) {
        // Rounds up at each step and never shows less than 1 second. For example, 0 or 1 ms gives
        // 1 s, 61000 ms gives 61 s and then 2 min, and 3601000 ms gives 61 min, shown as 1 h 1
        // min.
        long s = Math.max(1, (ms + 999) / 1000);
        if (s < 60) {
            return Component.m_237110_("alvidor.pvp.time.s", s);
        }
        long m = (s + 59) / 60;
        if (m < 60) {
            return Component.m_237110_("alvidor.pvp.time.m", m);
        }
        return Component.m_237110_("alvidor.pvp.time.hm", m / 60, m % 60);
    }
}
