/*
 * Server-to-client status report for one power block, shown by PowerScreen.receive on the client.
 * send gathers the block's position, type ordinal, POWERED state, switch, output, fuel and charge,
 * plus the wind readings. It adds the optional PowerNet.Stats of the block's grid and addresses
 * the packet to one player. encode and decode use one fixed field order with a presence flag
 * before the grid section, so any new field must go into both at the same place.
 */
package com.alvidor.network;

import com.alvidor.block.power.PowerBlock;
import com.alvidor.block.power.PowerBlockEntity;
import com.alvidor.block.power.PowerType;
import com.alvidor.block.power.PowerWind;
import com.alvidor.client.gui.PowerScreen;
import com.alvidor.production.PowerNet;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class PowerInfoPacket {
    public final BlockPos pos;
    /**
     * Passed through from the caller of send; PowerActionPacket always passes false.
     */
    public final boolean open;
    /**
     * PowerType ordinal, so sender and receiver need the same enum order.
     */
    public final int     type;
    public final boolean powered, switchedOn;
    /**
     * For blocks that are not WIND kind, windHere is 0 and the four site values come from
     * PowerWind.Site.NEUTRAL, as send substitutes them.
     */
    public final float   output, fuel, charge, windHere, siteBiome, siteAlt, siteExp;
    public final boolean siteOpen;
    /**
     * Null when PowerNet.statsOf returns null; then only a false presence flag is written for it.
     */
    public final @Nullable PowerNet.Stats grid;

    public PowerInfoPacket(BlockPos pos, boolean open, int type, boolean powered,
                           boolean switchedOn, float output, float fuel, float charge,
                           float windHere, float siteBiome, float siteAlt,
                           float siteExp, boolean siteOpen,
                           @Nullable PowerNet.Stats grid) {
        this.pos = pos;  this.open = open;  this.type = type;
        this.powered = powered;  this.switchedOn = switchedOn;
        this.output = output;  this.fuel = fuel;  this.charge = charge;
        this.grid = grid;
        this.windHere = windHere;  this.siteBiome = siteBiome;
        this.siteAlt = siteAlt;    this.siteExp = siteExp;
        this.siteOpen = siteOpen;
    }

    public static void send(ServerPlayer sp, PowerBlockEntity be, boolean open) {
        PowerNet.Stats g =
                PowerNet.statsOf(sp.m_284548_(), be);
        // Only WIND blocks read their own site and current wind, the latter from the level's
        // m_46467_ value.
        boolean wind = be.type().kind == PowerType.Kind.WIND;
        PowerWind.Site s = wind ? be.site()
                : PowerWind.Site.NEUTRAL;
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new PowerInfoPacket(be.m_58899_(), open, be.type().ordinal(),
                        be.m_58900_().m_61143_(PowerBlock.POWERED),
                        be.switchedOn(), be.output, be.fuel(), be.charge(),
                        wind ? be.windHere(sp.m_284548_().m_46467_()) : 0f,
                        s.biome(), s.altitude(), s.exposure(), s.open(), g));
    }

    public static void encode(PowerInfoPacket p, FriendlyByteBuf buf) {
        buf.m_130064_(p.pos);  buf.writeBoolean(p.open);  buf.m_130130_(p.type);
        buf.writeBoolean(p.powered);  buf.writeBoolean(p.switchedOn);
        buf.writeFloat(p.output);  buf.writeFloat(p.fuel);  buf.writeFloat(p.charge);
        buf.writeFloat(p.windHere);  buf.writeFloat(p.siteBiome);
        buf.writeFloat(p.siteAlt);   buf.writeFloat(p.siteExp);
        buf.writeBoolean(p.siteOpen);
        // Presence flag: false ends the packet here; true is followed by the name, ten floats and
        // seven ints.
        buf.writeBoolean(p.grid != null);
        if (p.grid == null) return;
        PowerNet.Stats g = p.grid;
        buf.m_130072_(g.name(), 64);
        // decode reads these back by position, f[0] as produced through f[9] as wind, so
        // reordering this list changes which Stats field each value lands in.
        for (float f : new float[] { g.produced(), g.capacity(), g.demand(),
                g.delivered(), g.stored(), g.storeCap(), g.batteryFlow(),
                g.fuel(), g.fuelBurn(), g.wind() })
            buf.writeFloat(f);
        // In decode n[0] to n[6] stand for generators through stationsWorking in exactly this
        // order.
        for (int i : new int[] { g.generators(), g.winds(), g.batteries(),
                g.lights(), g.lightsLit(), g.stations(), g.stationsWorking() })
            buf.m_130130_(i);
    }

    public static PowerInfoPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();  boolean open = buf.readBoolean();
        int type = buf.m_130242_();
        boolean powered = buf.readBoolean(), on = buf.readBoolean();
        float output = buf.readFloat(), fuel = buf.readFloat(), charge = buf.readFloat();
        float windHere = buf.readFloat(), siteBiome = buf.readFloat();
        float siteAlt = buf.readFloat(), siteExp = buf.readFloat();
        boolean siteOpen = buf.readBoolean();
        PowerNet.Stats g = null;
        if (buf.readBoolean()) {
            String name = buf.m_130136_(64);
            // The counts 10 and 7 must equal the array lengths in encode, or every later read is
            // shifted.
            float[] f = new float[10];
            for (int i = 0; i < f.length; i++) f[i] = buf.readFloat();
            int[] n = new int[7];
            for (int i = 0; i < n.length; i++) n[i] = buf.m_130242_();
            // wind is written last among the floats but is the last Stats argument
            g = new PowerNet.Stats(name, f[0], f[1], f[2], f[3], f[4], f[5], f[6],
                    f[7], f[8], n[0], n[1], n[2], n[3], n[4], n[5], n[6], f[9]);
        }
        return new PowerInfoPacket(pos, open, type, powered, on, output, fuel,
                charge, windHere, siteBiome, siteAlt, siteExp, siteOpen, g);
    }

    public static void handle(PowerInfoPacket p, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx,
                () -> PowerScreen.receive(p));
    }
}
