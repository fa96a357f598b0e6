/*
 * Handles a talk request on the server: it resolves the mob id in the sender's level, checks that
 * the mob is a trader within reach, finds the city at the trader's block column, and answers only
 * the sender with a TraderLoreResponsePacket. The city owner comes from CityOwnership, while
 * reputation and the rival come from FactionManager. Outside any city the reply carries an empty
 * name, NONE factions and zeros.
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
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * C->S: the player talked to a merchant. Build a small story entry from
 * simulation truth: the city the trader works in, that city's controlling
 * faction, the player's current reputation with that faction, and that
 * faction's worst rival.
 *
 * <p>Validated server-side: the mob must be in this level, a TRADER, and
 * within {@link #TALK_REACH}.
 */
public final class TraderLoreRequestPacket {

    /**
     * Compared directly with the result of m_20270_, so a trader farther than 8.0 gets no reply at
     * all.
     */
    private static final float TALK_REACH = 8.0f;

    public final int mobId;

    public TraderLoreRequestPacket(int mobId) {
        this.mobId = mobId;
    }

    public static void encode(TraderLoreRequestPacket pkt, FriendlyByteBuf buf) {
        // Written with m_130130_ and read back with m_130242_ in decode; the two must stay paired
        // or the server reads a different id.
        buf.m_130130_(pkt.mobId);
    }

    public static TraderLoreRequestPacket decode(FriendlyByteBuf buf) {
        return new TraderLoreRequestPacket(buf.m_130242_());
    }

    public static void handle(TraderLoreRequestPacket pkt,
                              Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        // A missing sender ends handling here, but the packet is still marked handled first.
        if (sp == null) { ctx.get().setPacketHandled(true); return; }
        ctx.get().enqueueWork(() -> {
            Entity e = sp.m_284548_().m_6815_(pkt.mobId);
            // Any other entity, or a mob in a non-trader role, returns without sending, so the
            // client gets no response rather than an empty one.
            if (!(e instanceof KenshiMobBase trader)
                    || trader.brain().role() != BehaviorRole.TRADER) return;
            if (sp.m_20270_(trader) > TALK_REACH) return;

            ServerLevel level = sp.m_284548_();
            CitySites.City city = Territories.cityAt(level,
                    trader.m_146903_(), trader.m_146907_());
            // The empty name and NONE factions mark a trader standing outside any city; both
            // numbers are 0.
            if (city == null) { send(sp, "", FactionId.NONE, 0, FactionId.NONE, 0); return; }

            FactionId cityFaction = CityOwnership.currentFaction(level, city).toFactionId();
            FactionManager fm = FactionManager.get(level);
            // Reputation is looked up only when the city has an owning faction; otherwise it stays
            // 0.
            int relToPlayer = (cityFaction == FactionId.NONE) ? 0
                    : fm.getPlayerReputation(sp.m_20148_(), cityFaction);

            // Most hostile faction the city's owner is at war with, else the
            // most hostile one in the enemy tier.
            FactionId rival = FactionId.NONE;
            int rivalRel = 0;
            if (cityFaction != FactionId.NONE) {
                // WAR is tried first, and ENEMY only if no faction reached WAR. Within a tier the
                // lowest relation wins, so WAR relations of -80 and -95 make the -95 faction the
                // rival. Because the comparison is strict, a tie keeps the faction that comes
                // earlier in FactionId.values().
                for (FactionManager.RelationTier wantTier : new FactionManager.RelationTier[]{
                        FactionManager.RelationTier.WAR, FactionManager.RelationTier.ENEMY}) {
                    for (FactionId other : FactionId.values()) {
                        // The owner itself, NONE and PLAYER are never rival candidates.
                        if (other == cityFaction || other == FactionId.NONE
                                || other == FactionId.PLAYER) continue;
                        int rel = fm.getRelation(cityFaction, other);
                        if (FactionManager.relationTier(rel) == wantTier
                                && (rival == FactionId.NONE || rel < rivalRel)) {
                            rival = other; rivalRel = rel;
                        }
                    }
                    if (rival != FactionId.NONE) break;
                }
            }
            send(sp, city.name(), cityFaction, relToPlayer, rival, rivalRel);
        });
        ctx.get().setPacketHandled(true);
    }

    private static void send(ServerPlayer sp, String cityName, FactionId cityFaction,
                             int relToPlayer, FactionId rival, int rivalRel) {
        // PacketDistributor.PLAYER sends the reply to this one player only.
        KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new TraderLoreResponsePacket(cityName, cityFaction, relToPlayer, rival, rivalRel));
    }
}
