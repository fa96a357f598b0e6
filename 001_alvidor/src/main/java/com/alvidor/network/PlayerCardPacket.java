package com.alvidor.network;

import com.alvidor.client.ClientPlayerCards;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;
import com.alvidor.skills.SkillPanels;
import com.alvidor.skills.Skills;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C: the server's answer to a {@link PlayerCardRequestPacket} — a snapshot of
 * another player's state for the client-side player card.
 *
 * <ul>
 *   <li>{@code limbs} — the target's {@link LimbHealthData} NBT</li>
 *   <li>{@code skills} — {@code SkillPanels.FULL} levels, one byte each (capped at 127)</li>
 *   <li>{@code hunger} — the vanilla food level</li>
 *   <li>{@code raceKey} — name key of the target's race profile ({@code ""} when there is none)</li>
 *   <li>{@code robot} / {@code hive} — flags from the race profile</li>
 *   <li>{@code factionColor} — the colour of the target's leader's faction</li>
 * </ul>
 */
public record PlayerCardPacket(
        UUID target,
        CompoundTag limbs,
        byte[] skills,
        int hunger,
        String raceKey,
        boolean robot,
        boolean hive,
        int factionColor
) {
    /** Server-side factory: reads a snapshot of the given player's state. */
    public static PlayerCardPacket of(ServerPlayer sp) {
        // The limb state is snapshotted to NBT below, so the card holds the state as it was when
        // the request was answered.
        LimbHealthData limbs = PlayerLimbState.get(sp);
        byte[] skills = new byte[SkillPanels.FULL.length];
        for (int i = 0; i < skills.length; i++) {
            // Levels are capped because a byte holds at most 127. For example, level 150 is sent
            // as 127; without the cap it would wrap to -106.
            skills[i] = (byte) Math.min(127, Skills.get(sp, SkillPanels.FULL[i]));
        }
        // With no race, the profile is null. The card then gets an empty race key and false robot
        // and hive flags.
        KenshiRace race = PlayerRaceState.current(sp);
        RaceProfile profile = race != null ? race.profile() : null;
        PlayerFactionData pf = PlayerFactionData.get(sp.m_284548_());
        // This is the colour of the leader's faction, not a colour chosen by the target itself.
        int color = pf.colorOf(pf.leaderOf(sp.m_20148_()));
        return new PlayerCardPacket(
                sp.m_20148_(),
                limbs.toNbt(),
                skills,
                sp.m_36324_().m_38702_(),
                profile != null ? profile.nameKey() : "",
                profile != null && profile.isRobot(),
                profile != null && profile.isHive(),
                color);
    }

    // --- Wire codec ----------------------------------------------------------

    public static void encode(PlayerCardPacket pkt, FriendlyByteBuf buf) {
        buf.m_130077_(pkt.target);
        buf.m_130079_(pkt.limbs);
        buf.m_130087_(pkt.skills);
        buf.m_130130_(pkt.hunger);
        // The length cap of 128 must match the one in decode.
        buf.m_130072_(pkt.raceKey, 128);
        buf.writeBoolean(pkt.robot);
        buf.writeBoolean(pkt.hive);
        buf.writeInt(pkt.factionColor);
    }

    public static PlayerCardPacket decode(FriendlyByteBuf buf) {
        // These arguments are read in encode's field order, left to right. Reordering either side
        // corrupts every field after the change.
        return new PlayerCardPacket(
                buf.m_130259_(),
                buf.m_130260_(),
                buf.m_130052_(),
                buf.m_130242_(),
                buf.m_130136_(128),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readInt());
    }

    // --- Dispatch ------------------------------------------------------------

    public static void handle(PlayerCardPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The client's player-card store receives the packet only on the client side.
        ctx.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPlayerCards.accept(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
