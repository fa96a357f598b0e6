/*
 * Answers a client's "talk" request about a trader, identified by entity id. On the server thread
 * it checks the target and finds the city at the trader's position and that city's current owning
 * faction. It then looks up the sender's reputation with that faction and the faction's most
 * hostile rival, and sends one TraderLoreResponsePacket to that sender only. Requests that fail
 * the checks get no reply at all.
 */
package com.alvidor.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CitySites;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The "talk" request sent to a trader. The server finds the owning faction of the
 * city the trader stands in, the player's reputation with it, and (if the city's
 * faction is at war with anyone, or at least hostile) that most-hostile enemy and
 * the relation value, and answers with one trader-lore packet.
 */
public final class TraderLoreRequestPacket {

    /**
     * Entity id of the trader, looked up in the sender's own level.
     */
    public final int mobId;

    public TraderLoreRequestPacket(int mobId) {
        this.mobId = mobId;
    }

    public static void encode(TraderLoreRequestPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.mobId);
    }

    /**
     * Reads back the single field that encode writes, so the two must change together.
     */
    public static TraderLoreRequestPacket decode(FriendlyByteBuf buf) {
        return new TraderLoreRequestPacket(buf.m_130242_());
    }

    public static void handle(TraderLoreRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        var sender = ctx.get().getSender();
        // Without a sending player there is nothing to answer, so the packet is marked handled and
        // no work is queued.
        if (sender == null) {
            ctx.get().setPacketHandled(true);
            return;
        }
        // Entity, territory and faction lookups run inside the queued work, on the server thread
        // rather than the network thread.
        ctx.get().enqueueWork(() -> {
            var entity = sender.m_284548_().m_6815_(pkt.mobId);
            // Rejects ids that are not a KenshiMobBase, mobs whose role is not TRADER, and traders
            // more than 8 blocks from the sender.
            if (!(entity instanceof KenshiMobBase trader)
                    || trader.brain().role() != BehaviorRole.TRADER
                    || sender.m_20270_(trader) > 8.0) {
                return;
            }
            ServerLevel level = sender.m_284548_();
            // The city is taken from the trader's position, not the player's.
            CitySites.City city = Territories.cityAt(level,
                    trader.m_146903_(), trader.m_146907_());
            if (city == null) {
                // Not inside any city
                send(sender, "", FactionId.NONE, 0, FactionId.NONE, 0);
                return;
            }
            FactionId cityFaction = CityOwnership.currentFaction(level, city).toFactionId();
            FactionManager fm = FactionManager.get(level);
            // Reputation is only read when the city has an owner; an unowned city reports 0.
            int relToPlayer = cityFaction == FactionId.NONE
                    ? 0 : fm.getPlayerReputation(sender.m_20148_(), cityFaction);
            // Most-hostile enemy of the city's faction.
            // Preferring WAR, and in its absence ENEMY.
            FactionId rival = FactionId.NONE;
            int rivalRel = 0;
            if (cityFaction != FactionId.NONE) {
                // Two passes: WAR tier first, ENEMY only if no WAR rival was found. Within a pass
                // the lowest relation wins, and strict < keeps the earlier faction on ties.
                // Example: two WAR-tier factions at -80 and -95 give the one at -95.
                for (FactionManager.RelationTier wantTier : new FactionManager.RelationTier[]{
                        FactionManager.RelationTier.WAR, FactionManager.RelationTier.ENEMY}) {
                    for (FactionId other : FactionId.values()) {
                        // The faction itself, NONE and PLAYER are never candidates.
                        if (other == cityFaction || other == FactionId.NONE || other == FactionId.PLAYER) continue;
                        int rel = fm.getRelation(cityFaction, other);
                        if (FactionManager.relationTier(rel) != wantTier) continue;
                        if (rival == FactionId.NONE || rel < rivalRel) {
                            rival = other; rivalRel = rel;
                        }
                    }
                    // Stops before the ENEMY pass once a WAR rival exists.
                    if (rival != FactionId.NONE) break;
                }
            }
            // With no rival the reply carries NONE and 0.
            send(sender, city.name(), cityFaction, relToPlayer, rival, rivalRel);
        });
        // Marked handled as soon as the work is queued, before it runs.
        ctx.get().setPacketHandled(true);
    }

    private static void send(ServerPlayer player, String cityName,
                             FactionId cityFaction, int relToPlayer,
                             FactionId rivalFaction, int rivalRelation) {
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new TraderLoreResponsePacket(cityName, cityFaction, relToPlayer,
                        rivalFaction, rivalRelation));
    }
}
