package com.alvidor.network;

import com.alvidor.alife.Settlement;
import com.alvidor.city.CityHoldings;
import com.alvidor.city.CityRuleData;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.item.EconomyHelper;
import com.alvidor.squad.SquadLimits;
import com.alvidor.territory.TerritoryData;
import com.alvidor.util.WorldNames;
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

/**
 * City-holding actions from the beacon Holdings tab (client→server). Ownership is
 * re-derived server-side via {@link CityOwnership} — the client never asserts who
 * holds a city.
 *
 * <p>Three acts: {@link #SUMMON} hires a recruit from a held city; {@link #MANAGE}
 * opens that city's screen ({@link CityScreenOpenPacket}); and {@link #COLLECT_FACTION}
 * pays the faction treasury out to the player in one go.
 */
public final class CityHoldingPacket {

    /**
     * Sent as one byte. Any other value passes the city and ownership checks, hits the default
     * branch and only refreshes.
     */
    public static final int SUMMON = 1, MANAGE = 2;

    /**
     * Withdraws the faction treasury into the player's kats. Needs a beacon and the
     * treasury right; no city is involved.
     */
    public static final int COLLECT_FACTION = 4;

    public final String cityKey;
    public final int action;

    public CityHoldingPacket(final String cityKey, final int action) {
        this.cityKey = cityKey;
        this.action = action;
    }

    public static void encode(final CityHoldingPacket msg, final FriendlyByteBuf buf) {
        // The 64-character key limit must match decode.
        buf.m_130072_(msg.cityKey, 64);
        buf.writeByte(msg.action);
    }

    public static CityHoldingPacket decode(final FriendlyByteBuf buf) {
        return new CityHoldingPacket(buf.m_130136_(64), buf.readByte());
    }

    public static void handle(final CityHoldingPacket msg, final Supplier<NetworkEvent.Context> ctx) {
        // Runs on the server thread. A null sender is ignored.
        ctx.get().enqueueWork(() -> {
            final ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            final ServerLevel level = sp.m_284548_();

            // -- the whole treasury at once: no city, no leader -----
            if (msg.action == COLLECT_FACTION) {
                // Only a player with a beacon may empty the treasury.
                if (TerritoryData.get(level).beaconOf(sp.m_20148_()) == null) return;
                final PlayerFactionData factions = PlayerFactionData.get(level);
                if (!factions.may(sp.m_20148_(), PlayerFactionData.Right.TREASURY)) {
                    FeedbackPacket.reply(sp, Component.m_237115_(
                            "alvidor.law.err.permission"), true);
                    return;
                }
                // When the withdrawal returns zero, nothing is given and no message is sent, but
                // the screen is still refreshed.
                final long kats = factions.withdrawTreasury(sp.m_20148_());
                if (kats > 0) {
                    EconomyHelper.giveKats(sp, kats);
                    FeedbackPacket.reply(sp, Component.m_237110_(
                            "alvidor.holdings.faction_collected", kats), false);
                }
                refreshHoldings(sp);
                return;
            }

            final CitySites.City c = CityHoldings.cityByKey(level, msg.cityKey);
            // An unknown city key returns with no message and no refresh.
            if (c == null) return;

            // authoritative ownership: this player's hand-leader holds this city
            final UUID handLeader = PlayerFactionData.get(level).leaderOf(sp.m_20148_());
            // A city no player holds gives null and is refused just like one held by someone else.
            final UUID holder = CityOwnership.playerHolderOf(level, c);
            if (holder == null || !holder.equals(handLeader)) {
                FeedbackPacket.reply(sp, Component.m_237115_(
                        "alvidor.msg.city.not_yours").m_130940_(ChatFormatting.RED), true);
                return;
            }

            // read the city's rules server-side — never trust the stale screen
            final CityRuleData.Rec rec = CityRuleData.get(level).of(msg.cityKey);
            // The rules are read for every action, though only SUMMON passes them on.
            switch (msg.action) {
                case MANAGE -> {
                    // MANAGE returns here, so the Holdings refresh below is skipped.
                    KenshiPackets.CHANNEL.send(
                            PacketDistributor.PLAYER.with(() -> sp),
                            CityScreenOpenPacket.gather(level, c, handLeader));
                    return;
                }
                case SUMMON -> {
                    // the price is worked out first so the messages can name it
                    final int price = CityHoldings.hirePrice(sp,
                            Settlement.cityTier(c.rank()));
                    switch (CityHoldings.hire(level, sp, c, rec)) {
                        case HIRED -> FeedbackPacket.reply(sp, Component.m_237110_(
                                "alvidor.msg.city.hired",
                                WorldNames.of(c.name()), price)
                                .m_130940_(ChatFormatting.GOLD), false);
                        case POOL_EMPTY -> FeedbackPacket.reply(sp, Component.m_237115_(
                                "alvidor.msg.city.no_recruits").m_130940_(ChatFormatting.GRAY), true);
                        case NO_BEACON -> FeedbackPacket.reply(sp, Component.m_237115_(
                                "alvidor.msg.city.hire_no_beacon").m_130940_(ChatFormatting.RED), true);
                        // Shows the same price computed before the hire.
                        case NO_KATS -> FeedbackPacket.reply(sp, Component.m_237110_(
                                "alvidor.msg.city.hire_no_kats", price)
                                .m_130940_(ChatFormatting.RED), true);
                        case SQUAD_FULL -> FeedbackPacket.reply(sp, Component.m_237110_(
                                "alvidor.msg.squad.sortie_full",
                                SquadLimits.SORTIE_MAX).m_130940_(ChatFormatting.RED), true);
                        case FAILED -> FeedbackPacket.reply(sp, Component.m_237115_(
                                "alvidor.msg.city.hire_failed").m_130940_(ChatFormatting.RED), true);
                        default -> { }
                    }
                }
                default -> { }
            }
            // refresh the screen so the Holdings tab updates at once
            refreshHoldings(sp);
        });
        ctx.get().setPacketHandled(true);
    }

    private static void refreshHoldings(final ServerPlayer sp) {
        final BeaconScreenOpenPacket bp = BeaconScreenOpenPacket.build(sp);
        // A player with no beacon screen snapshot gets nothing.
        if (bp == null) return;
        bp.preferredTab = 3;
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), bp);
    }

    /** The recruit pool cap. */
    public static int poolCap() { return 10; }
}
