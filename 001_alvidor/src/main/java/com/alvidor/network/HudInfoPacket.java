/*
 * Ships one snapshot of location and territory data from server to client for the minimap HUD.
 * Callers pick one of four constructors; the shorter ones fill the later fields with fixed
 * defaults and chain into the full one. encode and decode move the fourteen fields in one fixed
 * order, and handle hands all of them to MiniMapHud.setInfo on the client.
 */
package com.alvidor.network;

import com.alvidor.client.gui.MiniMapHud;
import com.alvidor.factions.FactionId;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C: location/city/zone names, faction and counters for the HUD. */
public final class HudInfoPacket {

    public final String city;
    public final String outpostFaction;
    public final String zone;
    /** True while a siege is on. */
    public final boolean siege;
    public final String faction;
    public final FactionId factionId;
    public final int guards;
    public final int guardPool;
    public final int civilians;
    public final int civPool;
    /** Claim state shown here; -1 = no claim pending, nothing to show. */
    public final int claimState;
    /** Ticks already accumulated on that claim. */
    public final int claimTicks;
    /** True while this spot is cut off. */
    public final boolean cutOff;
    /** True when this spot is the player's own territory. */
    public final boolean own;

    public HudInfoPacket(String city, String outpostFaction, String zone, String faction, FactionId factionId) {
        // Without siege data the packet reports no siege, -1 guards and civilians with 0 pools.
        // Through the chained constructor it also reports no claim, 0 ticks, not cut off and not
        // own.
        this(city, outpostFaction, zone, faction, factionId, false, -1, 0, -1, 0);
    }

    public HudInfoPacket(String city, String outpostFaction, String zone, String faction, FactionId factionId,
                         boolean siege) {
        this(city, outpostFaction, zone, faction, factionId, siege, -1, 0, -1, 0);
    }

    public HudInfoPacket(String city, String outpostFaction, String zone, String faction, FactionId factionId,
                         boolean siege, int guards, int guardPool, int civilians, int civPool) {
        // Claim fields default to -1 state and 0 ticks, with cutOff and own false.
        this(city, outpostFaction, zone, faction, factionId, siege, guards, guardPool, civilians, civPool, -1, 0,
                false, false);
    }

    public HudInfoPacket(String city, String outpostFaction, String zone, String faction, FactionId factionId,
                         boolean siege, int guards, int guardPool, int civilians, int civPool,
                         int claimState, int claimTicks, boolean cutOff, boolean own) {
        this.city = city;
        this.outpostFaction = outpostFaction;
        this.zone = zone;
        this.siege = siege;
        this.faction = faction;
        this.factionId = factionId;
        this.guards = guards;
        this.guardPool = guardPool;
        this.civilians = civilians;
        this.civPool = civPool;
        this.claimState = claimState;
        this.claimTicks = claimTicks;
        this.cutOff = cutOff;
        this.own = own;
    }

    public static void encode(HudInfoPacket pkt, FriendlyByteBuf buf) {
        // Each string is written with a 64 argument that decode repeats with the same value, so
        // change both sides together.
        buf.m_130072_(pkt.city, 64);
        buf.m_130072_(pkt.outpostFaction, 64);
        buf.m_130072_(pkt.zone, 64);
        buf.writeBoolean(pkt.siege);
        buf.m_130072_(pkt.faction, 64);
        // The faction id is read back by its FactionId class, so client and server need matching
        // FactionId constants.
        buf.m_130068_(pkt.factionId);
        buf.m_130130_(pkt.guards);
        buf.m_130130_(pkt.guardPool);
        buf.m_130130_(pkt.civilians);
        buf.m_130130_(pkt.civPool);
        // Example: a claimState of 2 goes out as 3, and decode subtracts 1 to restore 2.
        buf.m_130130_(pkt.claimState + 1); // bias so -1 is sent as 0
        buf.m_130130_(pkt.claimTicks);
        buf.writeBoolean(pkt.cutOff);
        buf.writeBoolean(pkt.own);
    }

    public static HudInfoPacket decode(FriendlyByteBuf buf) {
        // Reads follow the exact write order of encode. Adding a field on one side only shifts
        // every later value.
        String city = buf.m_130136_(64);
        String outpost = buf.m_130136_(64);
        String zone = buf.m_130136_(64);
        boolean siege = buf.readBoolean();
        String faction = buf.m_130136_(64);
        FactionId factionId = buf.m_130066_(FactionId.class);
        int guards = buf.m_130242_();
        int guardPool = buf.m_130242_();
        int civilians = buf.m_130242_();
        int civPool = buf.m_130242_();
        // Undoes the +1 bias from encode, so a received 0 becomes -1 again.
        int claimState = buf.m_130242_() - 1;
        int claimTicks = buf.m_130242_();
        boolean cutOff = buf.readBoolean();
        boolean own = buf.readBoolean();
        return new HudInfoPacket(city, outpost, zone, faction, factionId, siege, guards, guardPool, civilians,
                civPool, claimState, claimTicks, cutOff, own);
    }

    public static void handle(HudInfoPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Every field is forwarded unchanged, including the restored claimState.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                MiniMapHud.setInfo(pkt.city, pkt.outpostFaction, pkt.zone, pkt.faction, pkt.factionId,
                        pkt.siege, pkt.guards, pkt.guardPool, pkt.civilians, pkt.civPool,
                        pkt.claimState, pkt.claimTicks, pkt.cutOff, pkt.own)));
        ctx.get().setPacketHandled(true);
    }
}
