/*
 * Handles a client request to act on a city held by the sender's faction, where the city is found
 * by its key and not by its name. handle queues the work for the server thread. There it resolves
 * the sender and finds the city, compares the city's player holder with the sender's faction
 * leader, and then loads the city's rule record. MANAGE replies with a dashboard from
 * CityScreenOpenPacket.gather and stops there. COLLECT and SUMMON change the record or hire, and
 * then resend the beacon screen snapshot set to tab 3. decode must read fields in the same order
 * that encode writes them.
 */
package com.alvidor.network;

import com.alvidor.city.CityHoldings;
import com.alvidor.city.CityRuleData;
import com.alvidor.city.CityYield;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** C2S — act on one of the player's held cities, identified by its city key.
 *  <ul>
 *    <li>{@link #COLLECT} pays out the city's stock and treasury to the player and resets both to zero.</li>
 *    <li>{@link #SUMMON} hires a recruit from the city for its tier's price.</li>
 *    <li>{@link #MANAGE} sends the city dashboard snapshot ({@link CityScreenOpenPacket}).</li>
 *  </ul>
 *  The server checks every time that the sender's faction leader holds the city. */
public final class CityHoldingPacket {

    public static final int COLLECT = 0;
    public static final int SUMMON  = 1;
    public static final int MANAGE  = 2;

    /** The city's stable key. */
    public final String cityKey;
    /**
     * Sent as a single byte. handle matches it against the three constants; any other value passes
     * the ownership check, skips both action branches and still gets the beacon refresh at the
     * end.
     */
    public final int    action;

    public CityHoldingPacket(String cityKey, int action) {
        this.cityKey = cityKey;
        this.action = action;
    }

    public static void encode(CityHoldingPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.cityKey, 64);
        buf.writeByte(msg.action);
    }

    public static CityHoldingPacket decode(FriendlyByteBuf buf) {
        // Reads in the order encode writes: the key with the same 64 limit, then the action byte.
        return new CityHoldingPacket(buf.m_130136_(64), buf.readByte());
    }

    public static void handle(CityHoldingPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork runs this lambda later on the server's main thread, so the setPacketHandled
        // call below returns before any of this work runs.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_284548_();

            CitySites.City city = CityHoldings.cityByKey(level, msg.cityKey);
            // An unknown key is dropped without a message.
            if (city == null) return;
            // Own it? Leader-of-holder check every time — can't trust the client.
            UUID leader = PlayerFactionData.get(level).leaderOf(sp.m_20148_());
            UUID holder = CityOwnership.playerHolderOf(level, city);
            // The check compares against the leader UUID looked up for the sender, not the
            // sender's own UUID. A city with no player holder gives null and is refused.
            if (holder == null || !holder.equals(leader)) {
                sp.m_5661_(Component.m_237115_("alvidor.msg.city.not_yours")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }
            // The record is fetched with the key exactly as the client sent it, which has just
            // resolved to a real city.
            CityRuleData.Rec rec = CityRuleData.get(level).of(msg.cityKey);

            // MANAGE — send the city dashboard snapshot and stop.
            if (msg.action == MANAGE) {
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        CityScreenOpenPacket.gather(level, city, leader));
                // Returning here skips the beacon screen refresh at the end.
                return;
            }

            if (msg.action == COLLECT) {
                // Stock and treasury are copied to locals before the record is zeroed, so the chat
                // message reports what was paid. Example: stock 0 and treasury 0 stops with
                // nothing_yet, while stock 12 and treasury 0 still pays out 12 of the city's
                // resource and 0 Kats.
                int stock = rec.stock;
                int kats = rec.treasury;
                if (stock <= 0 && kats <= 0) {
                    sp.m_5661_(Component.m_237115_("alvidor.msg.city.nothing_yet")
                            .m_130940_(ChatFormatting.GRAY), true);
                    return;
                }
                CityYield.Resource res = CityHoldings.resourceOf(level, city);
                CityHoldings.payOut(sp, res, stock, kats);
                // Both are zeroed after payOut within the same server-thread task, so a second
                // COLLECT queued behind this one finds nothing left.
                rec.stock = 0;
                rec.treasury = 0;
                CityRuleData.get(level).m_77762_();
                sp.m_5661_(Component.m_237110_("alvidor.msg.city.collected",
                        city.name(), stock, Component.m_237115_(res.nameKey()), kats)
                        .m_130940_(ChatFormatting.GOLD), false);
            } else if (msg.action == SUMMON) {
                // The price comes from the tier for the city's rank and is worked out before
                // hiring. It is used only in the HIRED and NO_KATS messages.
                int price = CityYield.hirePrice(PatrolSim.cityTier(city.rank()));
                switch (CityHoldings.hire(level, sp, city, rec)) {
                    case HIRED -> sp.m_5661_(Component.m_237110_(
                            "alvidor.msg.city.hired", city.name(), price)
                            .m_130940_(ChatFormatting.GOLD), false);
                    case POOL_EMPTY -> sp.m_5661_(Component.m_237115_(
                            "alvidor.msg.city.no_recruits").m_130940_(ChatFormatting.GRAY), true);
                    case NO_BEACON -> sp.m_5661_(Component.m_237115_(
                            "alvidor.msg.city.hire_no_beacon")
                            .m_130940_(ChatFormatting.RED), true);
                    case NO_KATS -> sp.m_5661_(Component.m_237110_(
                            "alvidor.msg.city.hire_no_kats", price)
                            .m_130940_(ChatFormatting.RED), true);
                    case FAILED -> sp.m_5661_(Component.m_237115_(
                            "alvidor.msg.city.hire_failed")
                            .m_130940_(ChatFormatting.RED), true);
                    // Any other result sends no message but still falls through to the beacon
                    // refresh.
                    default -> { }
                }
            }

            // Reopen the beacon screen on tab 3 so the updated state shows.
            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
            // If build returns null, no beacon screen is resent.
            if (snapshot != null) {
                snapshot.preferredTab = 3;
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), snapshot);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    public static int poolCap() {
        return 10;
    }
}
