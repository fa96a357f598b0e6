/*
 * Handles the fall of a town: breaking its defense, counting who still defends it, and handing it
 * to a new owner. openWindow routes the garrison, disowns the town, opens a vulnerability window
 * for the breaker and then lets the plunder run. standingDefenders, defenderStrength and
 * undefended all rest on residents, which looks around the town for living mobs whose guard home
 * is the settlement key. transfer releases the town's child settlements and reads the old faction
 * before it records the capture. It then pushes the new owner to defense data, the world
 * simulation, the handover, the banners, the threat record, the journal, the chat and SteelRing.
 */
package com.alvidor.city;

import com.alvidor.AlviDor;
import com.alvidor.alife.Plunder;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.diag.EventJournal;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.siege.CityDefenseData;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.steelring.SteelRing;
import com.alvidor.talk.TalkRumors;
import com.alvidor.util.WorldNames;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/** Взятие города: открытие окна уязвимости после разгрома обороны и смена владельца ([#transfer]). */
public final class CityCapture {
    private CityCapture() {}

    /** Оборона сломлена: гарнизон разбит, город отвязан от прежнего хозяина и открыт для захвата.
     *  Аванпосты отдельно не вскрываются. */
    public static boolean openWindow(ServerLevel level, CitySites.City c, WorldFaction breaker,
                                     @Nullable UUID breakerPlayer) {
        // An outpost returns false and nothing else changes, so a broken outpost opens no window
        // of its own.
        if (!c.town()) return false;
        String key = Settlement.key(c);
        WorldSim.get(level).onGarrisonRouted(level, key);
        CityHandover.disown(level, c, key);
        CityOwnership own = CityOwnership.get(level);
        // The window records the breaker, the optional player and a time value read from the
        // level.
        own.openVulnerability(key, breaker, breakerPlayer, level.m_46467_());
        // трофеи — пока город ещё числится за прежним владельцем
        Plunder.onDefenseBroken(level, c, breaker, breakerPlayer);
        return true;
    }

    // ── учёт защитников (общее для штурма и принуждения к сдаче) ──────────────

    /** Защитники, которые сейчас на ногах. */
    public static int standingDefenders(ServerLevel level, CitySites.City c, String key) {
        int n = 0;
        // Only mobs in guard slots count, so residents who are standing but unarmed do not keep
        // the town defended.
        for (KenshiMobBase m : residentsOnFeet(level, c, key)) if (countsAsDefender(m)) n++;
        return n;
    }

    /** Защитником считается тот, кто занимает охранный слот. */
    public static boolean countsAsDefender(KenshiMobBase m) {
        return CityCitizenDirector.isGuardSlot(m.brain().guardSlot());
    }

    /** Приписанные к городу, кто не лежит. */
    public static List<KenshiMobBase> residentsOnFeet(ServerLevel level, CitySites.City c, String key) {
        // The pad reaches 90 blocks past the town radius: a radius of 40 searches 130 blocks each
        // way from the centre.
        return residents(level, c, key, 90.0, m -> !m.isDown());
    }

    /** Все живые, приписанные к дому, в пределе `radius + pad`; отбор уточняется условием. */
    public static List<KenshiMobBase> residents(ServerLevel level, CitySites.City c, String key,
                                                double pad, Predicate<KenshiMobBase> also) {
        // The box spans the level's whole height range. The filter keeps only living mobs whose
        // guard home equals the key and which pass the caller's test.
        double r = c.radius() + pad;
        AABB box = new AABB(c.cx() - r, level.m_141937_(), c.cz() - r,
                c.cx() + r, level.m_151558_(), c.cz() + r);
        return level.m_6443_(KenshiMobBase.class, box,
                m -> m.m_6084_() && key.equals(m.brain().guardHome()) && also.test(m));
    }

    /** Сила обороны: резерв гарнизона, а если он пуст — стоящие на ногах защитники. */
    public static int defenderStrength(ServerLevel level, CitySites.City c) {
        int reserve = WorldSim.get(level).settlement(c).guard;
        // The simulated reserve wins whenever it is positive: a reserve of 3 gives 3 even with 10
        // guards standing. Only a reserve of 0 falls back to counting live guards.
        return reserve > 0 ? reserve : standingDefenders(level, c, Settlement.key(c));
    }

    /** Пустой ли город: ни резерва, ни защитников на ногах. */
    public static boolean undefended(ServerLevel level, CitySites.City c) {
        if (!c.town()) return false;
        String key = Settlement.key(c);
        // A town is empty only when the reserve and the standing guards are both zero. Outposts
        // are never reported as empty.
        return WorldSim.get(level).settlement(c).guard <= 0 && standingDefenders(level, c, key) == 0;
    }

    /** Смена владельца с оповещением. */
    public static void transfer(ServerLevel level, CitySites.City c, CityOwnership.Holder to) {
        transfer(level, c, to, true);
    }

    /** Смена владельца; при {@code announce} — слух, запись угрозы и сообщение в чат. */
    public static void transfer(ServerLevel level, CitySites.City c, CityOwnership.Holder to,
                                boolean announce) {
        // A player-held faction needs a concrete player, so such a holder without one is logged
        // and dropped.
        if (to.player() == null && to.faction() == WorldFaction.PLAYER_HELD) {
            AlviDor.LOGGER.warn("[Capture] {}: захват «игроками» без конкретного игрока — не передаётся",
                    c.name());
            return;
        }
        if (!c.town()) {
            AlviDor.LOGGER.warn("[Capture] {}: аванпост отдельно не захватывается", c.name());
            return;
        }
        String key = Settlement.key(c);
        CityOwnership own = CityOwnership.get(level);
        // дочерние поселения города освобождаются и закрывают свои окна уязвимости
        for (var link : WorldSim.get(level).parentLinksSnapshot().entrySet()) {
            // Only settlements whose recorded parent is this town's key are released.
            if (!key.equals(link.getValue())) continue;
            own.release(link.getKey());
            own.closeVulnerability(link.getKey());
        }

        // This is read before capture overwrites ownership, so the rumor, the handover and the
        // journal all name the previous owner.
        FactionId oldFaction = CityOwnership.currentFaction(level, c).toFactionId();
        if (announce) {
            String who = "";
            if (to.player() != null) {
                ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(to.player());
                // An offline new owner leaves the rumor without a name.
                who = sp != null ? sp.m_36316_().getName() : "";
            }
            TalkRumors.post(level, TalkRumors.Kind.CITY_CAPTURED,
                    to.player() != null ? FactionId.PLAYER : to.faction().toFactionId(),
                    oldFaction, c.name(), who, c.cx(), c.cz());
        }

        if (to.player() != null) {
            // When a player is set, this branch wins whatever faction the holder also carries.
            own.captureByPlayer(key, to.player());
        } else {
            own.capture(key, to.faction());
        }
        own.closeVulnerability(key);

        CityDefenseData defense = CityDefenseData.get(level);
        defense.rec(key).newOwner();
        defense.dirty();

        // The simulation receives the holder's faction even when a player is the new owner.
        WorldSim.get(level).onCityStormed(level, key, to.faction());

        CityHandover.handover(level, c, key, to, oldFaction);

        CityStandards.repaint(level, c, key);   // знамёна — под нового владельца
        if (announce) {
            // The capture counts against the player or the faction and is dated by day index. The
            // game time divided by 24000 ticks per day gives 50000 → day 2.
            WorldThreatData.get(level).recordCapture(
                    to.player() != null ? WorldThreatData.playerKey(to.player())
                            : WorldThreatData.factionKey(to.faction()),
                    level.m_46468_() / 24000L);
        }
        String ownerName = to.player() != null
                ? PlayerFactionData.get(level).nameOf(to.player()) : to.faction().displayName;
        EventJournal.write("capture", c.name() + ": " + oldFaction + " -> " + ownerName
                + (to.player() != null ? " (лидер " + to.player() + ")" : ""));
        // A player's capture uses the claimed message and a faction's uses the captured one. Both
        // fill in the owner's name and the town's name, shown in gold.
        if (announce) level.m_7654_().m_6846_().m_240416_(
                Component.m_237110_(to.player() != null ? "alvidor.msg.city.claimed"
                        : "alvidor.msg.city.captured", WorldNames.of(ownerName), WorldNames.of(c.name()))
                        .m_130940_(ChatFormatting.GOLD), false);

        // SteelRing is told last, after ownership, defense, banners and records already reflect
        // the new holder.
        SteelRing.onTransfer(level, c, to);
    }
}
