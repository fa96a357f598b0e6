package com.alvidor.network;

import com.alvidor.client.gui.RaidMapState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-&gt;client push of the world-map overlay state:
 *
 *  - When a raid squad is marching, {@link #hasMarch} is set and
 *    the four doubles describe A&#8594;B (from &#8594; to) with a
 *    label, the squad id and its current phase.
 *  - {@link #returningAgents} carries the positions of returning
 *    agents (x, z pairs).
 */
public final class RaidMapPacket {

    /** Outbound march state. False = no active march. */
    public final boolean hasMarch;
    public final double marchX;     // A x
    public final double marchZ;     // A z
    public final double targetX;    // B x (the enemy camp)
    public final double targetZ;
    public final String label;
    /** UUID of the raid squad, if known. */
    @Nullable public final UUID raidSquadId;
    /** Current phase of the raid. Null = unknown / no march. */
    @Nullable public final Status status;

    /**
     * The ordinal is the wire value, so reordering or inserting constants changes what clients
     * decode. Keep the order in step on both sides.
     */
    public enum Status { OUTBOUND, RETURNING, ENCAMP, BOMBARD, ASSAULT, SACK, RETREAT }

    /** x,z pairs of returning agents; may be empty. */
    public final List<double[]> returningAgents;

    /**
     * The list is stored as given, not copied. Each entry must hold at least x and z; extra
     * elements are never sent.
     */
    public RaidMapPacket(boolean hasMarch, double ax, double az,
                         double tx, double tz, String label,
                         @Nullable UUID raidSquadId,
                         @Nullable Status status,
                         List<double[]> returningAgents) {
        this.hasMarch = hasMarch;
        this.marchX = ax; this.marchZ = az;
        this.targetX = tx; this.targetZ = tz;
        this.label = label;
        this.raidSquadId = raidSquadId;
        this.status = status;
        this.returningAgents = returningAgents;
    }

    /**
     * Wire layout is a flag, then the march block only when the flag is set, then the agent count
     * and x,z pairs. decode must read in exactly this order.
     */
    public static void encode(RaidMapPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.hasMarch);
        if (msg.hasMarch) {
            buf.writeDouble(msg.marchX); buf.writeDouble(msg.marchZ);
            buf.writeDouble(msg.targetX); buf.writeDouble(msg.targetZ);
            // The 48 limit here must match the one in decode.
            buf.m_130072_(msg.label, 48);
            buf.writeBoolean(msg.raidSquadId != null);
            if (msg.raidSquadId != null) buf.m_130077_(msg.raidSquadId);
            // Null status goes out as -1. decode turns that, or any out-of-range byte, back into
            // null.
            buf.writeByte(msg.status == null ? -1 : msg.status.ordinal());
        }
        buf.m_130130_(msg.returningAgents.size());
        for (double[] pt : msg.returningAgents) {
            buf.writeDouble(pt[0]); buf.writeDouble(pt[1]);
        }
    }

    public static RaidMapPacket decode(FriendlyByteBuf buf) {
        // With no march, the march fields decode as zeros, an empty label and null id and status.
        boolean hasMarch = buf.readBoolean();
        double ax = 0, az = 0, tx = 0, tz = 0;
        String label = "";
        UUID raidId = null;
        Status status = null;
        if (hasMarch) {
            ax = buf.readDouble(); az = buf.readDouble();
            tx = buf.readDouble(); tz = buf.readDouble();
            label = buf.m_130136_(48);
            if (buf.readBoolean()) raidId = buf.m_130259_();
            // The byte is read signed, so the -1 written for a null status comes back as -1 and
            // stays null.
            int s = buf.readByte();
            Status[] arr = Status.values();
            if (s >= 0 && s < arr.length) status = arr[s];
        }
        int n = buf.m_130242_();
        // The list is sized from the count on the wire. Zero gives an empty list.
        List<double[]> ret = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            ret.add(new double[]{ buf.readDouble(), buf.readDouble() });
        }
        return new RaidMapPacket(hasMarch, ax, az, tx, tz, label, raidId,
            status, ret);
    }

    public static void handle(RaidMapPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor keeps the client-only RaidMapState out of a dedicated server. The call runs
        // on the main thread through enqueueWork.
        ctx.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> RaidMapState.receive(msg)));
        ctx.get().setPacketHandled(true);
    }
}
