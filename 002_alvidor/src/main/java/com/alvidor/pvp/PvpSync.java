package com.alvidor.pvp;

import com.alvidor.factions.PlayerFactionData;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PvpRosterPacket;
import com.alvidor.network.PvpStatusPacket;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Синхронизация PvP-состояния игроков и ростера PvP-игроков с клиентами.
 */
public final class PvpSync {
    private PvpSync() {}

    /**
     * The last roster sent to clients, shared by the whole server. After clear, the next refresh
     * treats every PvP player as changed.
     */
    private static Set<UUID> lastRoster = Set.of();

    public static void sendTo(ServerPlayer sp, @Nullable Component notice) {
        ServerLevel level = sp.f_8924_.m_129783_();
        UUID me = sp.m_20148_();
        boolean choice = PvpConfig.mode() == PvpConfig.Mode.CHOICE;
        boolean pvp = PvpStatus.isPvp(level, me);
        boolean fpvp = PvpStatus.factionPvp(level, me);
        // таймеры имеют смысл только для игрока в PvP в режиме CHOICE
        long minLeft = choice && pvp ? PvpStatus.minLeftMs(level, me) : 0;
        long fightLeft = choice && pvp ? PvpStatus.fightLeftMs(level, me) : 0;
        // блок кампании и города — только для фракции в PvP
        Component campaign = choice && fpvp ? PvpStatus.campaignBlock(level, me) : null;
        List<String> cities = choice && fpvp ? PvpStatus.citiesHeld(level, me) : List.of();
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new PvpStatusPacket(
                PvpConfig.mode().ordinal(), pvp, fpvp,
                PvpStatus.mayCommand(level, me), minLeft, fightLeft, campaign, cities,
                notice, PvpConfig.minPvpMs(), PvpConfig.peaceCooldownMs()));
    }

    /** Режим/ранг менялся у фракции leader — обновить всем её участникам онлайн. */
    public static void factionChanged(ServerLevel level, UUID leader, Component notice) {
        MinecraftServer server = level.m_7654_();
        PlayerFactionData pf = PlayerFactionData.get(level);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (pf.leaderOf(p.m_20148_()).equals(leader)) {
                sendTo(p, notice);
            }
        }
        // Forced, so the roster goes out even when the set of PvP players is unchanged.
        refreshRoster(server, true);
    }

    /**
     * Разослать всем онлайн набор PvP-игроков, если он изменился (или force).
     */
    public static void refreshRoster(MinecraftServer server, boolean force) {
        ServerLevel level = server.m_129783_();
        Set<UUID> now = new HashSet<>();
        // Outside CHOICE the set stays empty, so leaving CHOICE clears every player's flag on the
        // next refresh.
        if (PvpConfig.mode() == PvpConfig.Mode.CHOICE) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (PvpStatus.isPvp(level, p.m_20148_())) {
                    now.add(p.m_20148_());
                }
            }
        }
        if (!force && now.equals(lastRoster)) {
            return;
        }
        Set<UUID> was = lastRoster;
        // An immutable copy, so the sent roster is not affected by later changes to now.
        lastRoster = Set.copyOf(now);
        // имена и состояние обновляются только у тех, чей флаг сменился
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            boolean changed = was.contains(p.m_20148_()) != now.contains(p.m_20148_());
            if (changed) {
                p.refreshDisplayName();
                p.refreshTabListName();
                sendTo(p, null);
            }
        }
        KenshiPackets.CHANNEL.send(PacketDistributor.ALL.noArg(), new PvpRosterPacket(lastRoster));
    }

    /** Входит ли игрок в последний разосланный ростер. */
    static boolean inRoster(UUID player) {
        return lastRoster.contains(player);
    }

    /** Вызывать на PlayerLoggedIn: довезти свежему клиенту его состояние и ростер. */
    public static void onLogin(ServerPlayer sp) {
        sendTo(sp, null);
        refreshRoster(sp.f_8924_, false);
        // The refresh sends only on a change, so the newcomer gets the roster directly; they may
        // receive it twice.
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new PvpRosterPacket(lastRoster));
    }

    /** Тикать из ServerTickEvent: рефреш ростера при изменении. */
    public static void tick(MinecraftServer server) {
        // Runs every tick. isPvp is evaluated for each online player, which also drops their
        // expired personal records.
        refreshRoster(server, false);
    }

    public static void clear() {
        lastRoster = Set.of();
    }
}
