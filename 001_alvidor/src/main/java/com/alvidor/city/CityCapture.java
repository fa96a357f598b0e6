package com.alvidor.city;

import com.alvidor.AlviDor;
import com.alvidor.diag.EventJournal;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.siege.CityDefenseData;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.steelring.SteelRing;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/** Захват города после осады: открытие окна захвата и передача города новому владельцу
 *  ({@link com.alvidor.entity.npc.patrol.CityOwnership}). */
public final class CityCapture {

    private CityCapture() {}

    /** Крепость сломана → гарнизон считается разбитым, город теряет прежнего владельца и
     *  открывается окно захвата. Только для городов: для остальных — {@code false}.
     *  @param breaker сторона-разрушитель
     *  @param breakerPlayer игрок-разрушитель или {@code null} */
    public static boolean openWindow(ServerLevel level, CitySites.City c, WorldFaction breaker,
            @Nullable UUID breakerPlayer) {
        // A non-town returns before any routing, disowning or window change happens.
        if (!c.town()) return false;
        String key = PatrolSim.key(c);
        // Order: rout the garrison, strip the old owner, then open the window stamped with the
        // level's current tick.
        PatrolSim.get(level).onGarrisonRouted(level, key);
        CityHandover.disown(level, c, key);
        CityOwnership.get(level)
                .openVulnerability(key, breaker, breakerPlayer, level.m_46467_());
        return true;
    }

    /** Сколько живых, не поверженных членов гарнизона {@code key} стоит у города прямо сейчас:
     *  стражи ({@code guardSlot<300}) плюс вооружённые из остальных. */
    public static int standingDefenders(ServerLevel level, CitySites.City c, String key) {
        int[] gc = standingGuardsAndArmed(level, c, key);
        return gc[0] + gc[1];
    }

    /** {стражи с guardSlot&lt;300, вооружённые с guardSlot&ge;300} — живые, не поверженные члены
     *  гарнизона в радиусе города +90 на всю высоту мира. Один проход по мобам — два счётчика. */
    private static int[] standingGuardsAndArmed(ServerLevel level, CitySites.City c, String key) {
        // The box is the city radius plus 90 on each horizontal side, spanning the world's full
        // height. Radius 40 gives r = 130, a 260-block square.
        int r = c.radius() + 90;
        AABB box = new AABB(c.cx() - r, level.m_141937_(), c.cz() - r, c.cx() + r, level.m_151558_(), c.cz() + r);
        int[] out = new int[2];
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, box,
                mob -> mob.m_6084_() && !mob.isDown() && key.equals(mob.brain().guardHome()))) {
            // Slots below 300 count as guards whatever they hold. Slots from 300 upward count only
            // while their main hand is not empty.
            if (m.brain().guardSlot() < 300) {
                out[0]++;
                continue;
            }
            if (!m.m_21205_().m_41619_()) out[1]++;   // в руке что-то есть
        }
        return out;
    }

    /** Сила обороны города: большее из резерва стражи в PatrolSim и стоящих стражей,
     *  плюс стоящие вооружённые. */
    public static int defenderStrength(ServerLevel level, CitySites.City c) {
        String key = PatrolSim.key(c);
        int[] gc = standingGuardsAndArmed(level, c, key);
        // Guards count as the larger of the reserve and the standing guards, not their sum. Armed
        // non-guards are always added on top. Reserve 6, standing 4 and armed 3 give 9.
        return Math.max(PatrolSim.get(level).reserve(c).guard, gc[0]) + gc[1];
    }

    /** Город без защиты: резерв стражи пуст и никто из гарнизона не стоит. Не-город — {@code false}. */
    public static boolean undefended(ServerLevel level, CitySites.City c) {
        if (!c.town()) return false;
        String key = PatrolSim.key(c);
        // The reserve check comes first, so a non-empty reserve skips the mob scan entirely.
        return PatrolSim.get(level).reserve(c).guard <= 0 && standingDefenders(level, c, key) == 0;
    }

    /** Передать город владельцу {@code to}: привязанные к нему пункты освобождаются, окна захвата
     *  закрываются, город перекрашивается, событие пишется в журнал и объявляется в чат. */
    public static void transfer(ServerLevel level, CitySites.City c, CityOwnership.Holder to) {
        // A player-held capture must name a player. Otherwise nothing is changed.
        if (to.player() == null && to.faction() == WorldFaction.PLAYER_HELD) {
            AlviDor.LOGGER.warn("[Capture] {}: захват «игроками» без конкретного игрока — не передаётся",
                    c.name());
            return;
        }
        if (!c.town()) {
            AlviDor.LOGGER.warn("[Capture] {}: аванпост отдельно не захватывается", c.name());
            return;
        }
        String key = PatrolSim.key(c);
        CityOwnership own = CityOwnership.get(level);
        // пункты, чей родитель — этот город, освобождаются вместе с ним
        for (Map.Entry<String, String> link : PatrolSim.get(level).parentLinksSnapshot().entrySet()) {
            if (!key.equals(link.getValue())) continue;
            own.release(link.getKey());
            own.closeVulnerability(link.getKey());
        }
        // Read before ownership is written below, so handover and the journal see the owner being
        // replaced.
        FactionId oldFaction = CityOwnership.currentFaction(level, c).toFactionId();
        // A named player takes precedence over the faction field.
        if (to.player() != null) own.captureByPlayer(key, to.player());
        else own.capture(key, to.faction());
        own.closeVulnerability(key);
        CityDefenseData defense = CityDefenseData.get(level);
        defense.rec(key).newOwner();
        defense.dirty();
        // PatrolSim gets the faction even for a player capture.
        PatrolSim.get(level).onCityStormed(level, key, to.faction());
        CityHandover.handover(level, c, key, to, oldFaction);
        CityStandards.repaint(level, c, key);
        WorldThreatData.get(level)
                .recordCapture(to.player() != null ? WorldThreatData.playerKey(to.player())
                        : WorldThreatData.factionKey(to.faction()), level.m_46468_() / 24_000L);
        String ownerName = to.player() != null ? PlayerFactionData.get(level).nameOf(to.player())
                : to.faction().displayName;
        EventJournal.write("capture",
                c.name() + ": " + oldFaction + " -> " + ownerName
                        + (to.player() != null ? " (лидер " + to.player() + ")" : ""));
        level.m_7654_().m_6846_()
                .m_240416_(Component.m_237110_(to.player() != null ? "alvidor.msg.city.claimed"
                        : "alvidor.msg.city.captured", new Object[]{ownerName, c.name()})
                        .m_130940_(ChatFormatting.GOLD), false);
        // The steel ring is notified last, after ownership, repaint, journal and chat are done.
        SteelRing.onTransfer(level, c, to);
    }
}
