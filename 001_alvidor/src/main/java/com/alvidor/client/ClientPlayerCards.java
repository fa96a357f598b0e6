/*
 * Caches player cards sent by the server and throttles requests for them. accept stamps each card
 * with its arrival time, and get drops cards older than 10 s. requestIfStale asks the server again
 * only when the card is missing or at least 1 s old, and the last request for that player is at
 * least 0.5 s old.
 */
package com.alvidor.client;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PlayerCardPacket;
import com.alvidor.network.PlayerCardRequestPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Клиент: кэш player-карточек.
 *
 * Карточка свежая 1 сек, забывается через 10 сек; повторный запрос к серверу
 * не чаще раза в 0.5 сек.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientPlayerCards {

    private ClientPlayerCards() {}

    public record Card(LimbHealthData limbs, int[] skills, int hunger,
                       String raceKey, boolean robot, boolean hive, int factionColor,
                       long atMs) {}

    private static final Map<UUID, Card> CARDS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> ASKED = new ConcurrentHashMap<>();

    private static final long STALE_MS  = 1000;
    private static final long RETRY_MS  = 500;   // повтор запроса, если ответа нет
    private static final long FORGET_MS = 10_000;

    /** Входящая карточка. */
    public static void accept(PlayerCardPacket pkt) {
        int[] skills = new int[pkt.skills().length];
        for (int i = 0; i < skills.length; i++) skills[i] = pkt.skills()[i];
        // Missing limb data gives null limbs, and a newer card for the same player replaces the
        // old one along with its time.
        CARDS.put(pkt.target(), new Card(pkt.limbs() != null
                ? LimbHealthData.fromNbt(pkt.limbs()) : null,
                skills, pkt.hunger(), pkt.raceKey(), pkt.robot(), pkt.hive(), pkt.factionColor(),
                System.currentTimeMillis()));
    }

    public static Card get(UUID player) {
        Card c = CARDS.get(player);
        if (c == null) return null;
        // Expiry happens only on read: a card 10 001 ms old is removed and null is returned.
        if (System.currentTimeMillis() - c.atMs > FORGET_MS) {
            CARDS.remove(player);
            return null;
        }
        return c;
    }

    /** Освежить карточку, если она старше 1 сек (или её нет) и запрос не «свежий». */
    public static void requestIfStale(UUID player) {
        long now = System.currentTimeMillis();
        Card c = CARDS.get(player);
        if (c != null && now - c.atMs < STALE_MS) return;
        Long asked = ASKED.get(player);
        // For example, a call 300 ms after the last request returns without sending anything.
        if (asked != null && now - asked < RETRY_MS) return;
        // The time is recorded before sending, so calls in the next 500 ms are dropped even if no
        // reply comes.
        ASKED.put(player, now);
        KenshiPackets.CHANNEL.sendToServer(new PlayerCardRequestPacket(player));
    }

    public static void clear() {
        CARDS.clear();
        ASKED.clear();
    }
}
