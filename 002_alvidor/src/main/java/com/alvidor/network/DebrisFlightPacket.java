/*
 * Sends a batch of debris flights from server to client for display only. Each Flight holds a
 * block state id, start and end points, a duration in ticks and a vy value, and the client hands
 * the list to DebrisFlightClient.
 */
package com.alvidor.network;

import com.alvidor.client.ruin.DebrisFlightClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C 一批坠物弹道：起点→落点 + 飞行时长 + 抛物线峰高。纯视效，交给 client 端播放。
 */
public final class DebrisFlightPacket {

  private static final int MAX = 512; // 硬上限：防畸形包撑爆解码

  /** 单个飞行：方块状态 id + 起点 + 落点 + 飞行时长(tick) + 峰高(抛物线 vy)。 */
  public record Flight(int stateId, float fx, float fy, float fz,
      float tx, float ty, float tz, float ticks, float vy) {}

  final List<Flight> flights;

  public DebrisFlightPacket(List<Flight> flights) { this.flights = flights; }

  public static void encode(DebrisFlightPacket p, FriendlyByteBuf b) {
    // At most MAX flights are written, the first ones in list order; with 600 flights only 512 go
    // out and the count written is 512.
    int n = Math.min(MAX, p.flights.size());
    b.m_130130_(n);
    for (int i = 0; i < n; i++) {
      Flight f = p.flights.get(i);
      b.m_130130_(f.stateId());
      b.writeFloat(f.fx()); b.writeFloat(f.fy()); b.writeFloat(f.fz());
      b.writeFloat(f.tx()); b.writeFloat(f.ty()); b.writeFloat(f.tz());
      b.writeFloat(f.ticks()); b.writeFloat(f.vy());
    }
  }

  public static DebrisFlightPacket decode(FriendlyByteBuf b) {
    int n = Math.min(MAX, b.m_130242_()); // 解码端同样封顶
    List<Flight> out = new ArrayList<>(n);
    for (int i = 0; i < n; i++) {
      // Java evaluates arguments left to right, so these reads follow encode's field order: id,
      // start x y z, end x y z, ticks, vy.
      out.add(new Flight(b.m_130242_(), b.readFloat(), b.readFloat(), b.readFloat(),
          b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat()));
    }
    return new DebrisFlightPacket(out);
  }

  public static void handle(DebrisFlightPacket p, Supplier<NetworkEvent.Context> ctx) {
    // DistExecutor makes the receive call run only on the client side.
    ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
        () -> () -> DebrisFlightClient.receive(p.flights)));
    ctx.get().setPacketHandled(true);
  }
}
