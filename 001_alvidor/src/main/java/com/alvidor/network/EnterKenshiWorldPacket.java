package com.alvidor.network;

import com.alvidor.event.PlayerSessionHandler;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.limbo.RaceLimbo;
import com.alvidor.limbo.RaceLimboData;
import com.alvidor.race.KenshiRace;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server : the player is ready to leave the race Limbo and enter the
 * shared Kenshi world. The destination is decided on the server inside
 * {@link com.alvidor.event.PlayerSessionHandler#enterRealWorld}.
 */
public final class EnterKenshiWorldPacket {

    /** Key of the city the player asked to enter at. Empty string = no
     *  preference. */
    public final String city;

    /** No preference. */
    public EnterKenshiWorldPacket() { this(""); }

    public EnterKenshiWorldPacket(String city) {
        // Null is stored as "" so encode always has a string to write.
        this.city = city == null ? "" : city;
    }

    public static void encode(EnterKenshiWorldPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.city);
    }

    public static EnterKenshiWorldPacket decode(FriendlyByteBuf buf) {
        // Decode accepts at most 64 characters, so city keys must stay within that.
        return new EnterKenshiWorldPacket(buf.m_130136_(64));
    }

    public static void handle(EnterKenshiWorldPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // Both checks run before finalizeChoice, so a stray or early packet changes nothing.
            if (!RaceLimbo.isIn(player)) return; // not actually in limbo — ignore
            KenshiRace race = PlayerRaceState.current(player);
            if (race == null) return; // no race chosen yet — ignore
            PlayerRaceState.finalizeChoice(player, race);

            // Record once that some player has entered the real world.
            RaceLimboData data = RaceLimboData.get(player.m_284548_().m_7654_().m_129783_());
            // Only the first entry sets the flag and marks the data. Later entries leave it
            // untouched.
            if (!data.anyPlayerEnteredRealWorld) {
                data.anyPlayerEnteredRealWorld = true;
                data.m_77762_();
            }

            // The chosen city is honoured only after the player's
            // first death.
            String targetCity = PlayerRaceState.deaths(player) > 0 ? pkt.city : "";
            // Before the first death the requested city is dropped and "" lets the server decide.
            // For example, a first entry that asks for a city still gets the default.
            PlayerSessionHandler.enterRealWorld(player, targetCity);
        });
        ctx.get().setPacketHandled(true);
    }
}
