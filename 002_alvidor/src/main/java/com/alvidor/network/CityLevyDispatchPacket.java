/*
 * Takes a client request to send troops from one named city against another. On the server it
 * resolves both names, checks ownership and passes the march to FactionWarEngine.dispatchLevy.
 * encode and decode handle the four fields in the same order, with the same 64 bound on each city
 * name, so they must change together. handle does its work inside enqueueWork, answers the sender
 * through FeedbackPacket in green or red, and marks the packet handled at once.
 */
package com.alvidor.network;

import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.FactionWarEngine;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.util.WorldNames;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S 派遣 origin 城驻军出征 target 城。
 * 服务端鉴权：玩家所在派系的首领须为 origin 城的持有者。
 */
public final class CityLevyDispatchPacket {

  /**
   * City names must match CitySites.named exactly; an unknown name makes handle return without any
   * reply.
   */
  public final String originCity;
  public final String targetCity;
  public final int troops;
  public final boolean capture;

  public CityLevyDispatchPacket(String originCity, String targetCity, int troops, boolean capture) {
    this.originCity = originCity;
    this.targetCity = targetCity;
    this.troops = troops;
    this.capture = capture;
  }

  public static void encode(CityLevyDispatchPacket pkt, FriendlyByteBuf buf) {
    buf.m_130072_(pkt.originCity, 64);
    buf.m_130072_(pkt.targetCity, 64);
    buf.m_130130_(pkt.troops);
    buf.writeBoolean(pkt.capture);
  }

  public static CityLevyDispatchPacket decode(FriendlyByteBuf buf) {
    return new CityLevyDispatchPacket(buf.m_130136_(64), buf.m_130136_(64), buf.m_130242_(),
        buf.readBoolean());
  }

  public static void handle(CityLevyDispatchPacket pkt, Supplier<NetworkEvent.Context> ctx) {
    ctx.get().enqueueWork(() -> {
      ServerPlayer sp = ctx.get().getSender();
      if (sp == null) return;
      ServerLevel level = sp.m_284548_();
      KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
      if (bs == null) return;
      // Cities are rebuilt from level.m_7328_() and a terrain function built from the active biome
      // source. With no active source, nothing can be resolved and the request is dropped
      // silently.
      KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
      CitySites.City origin = null;
      CitySites.City target = null;
      // There is no break because one pass fills both origin and target; if the two names are
      // equal, both point to the same city.
      for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
        if (c.name().equals(pkt.originCity)) origin = c;
        if (c.name().equals(pkt.targetCity)) target = c;
      }
      if (origin == null || target == null) return;
      UUID leader = PlayerFactionData.get(level).leaderOf(sp.m_20148_());
      // Ownership is checked through the faction: the sender's faction leader must be the holder
      // of origin, and that leader's UUID is what dispatchLevy receives.
      if (!leader.equals(CityOwnership.playerHolderOf(level, origin))) {
        FeedbackPacket.reply(sp, Component.m_237115_("alvidor.msg.levy.not_yours").m_130940_(ChatFormatting.RED), true);
        return;
      }
      FactionWarEngine.Dispatch d = FactionWarEngine.dispatchLevy(
          level, origin, target, pkt.troops, leader, pkt.capture);
      if (d.result == FactionWarEngine.DispatchResult.OK) {
        FeedbackPacket.reply(sp, Component.m_237110_("alvidor.msg.levy.sent",
            d.troopsSent, WorldNames.of(target.name()))
            .m_130940_(ChatFormatting.GREEN), true);
      } else {
        // Failures map to message keys; any result that is neither OK nor one of the three listed
        // falls back to the not_yours key.
        String k = switch (d.result) {
          case NO_GUARD_AVAILABLE -> "alvidor.msg.levy.no_troops";
          case LEVY_ALREADY_OUT -> "alvidor.msg.levy.already_out";
          case ALREADY_CONTESTED -> "alvidor.msg.levy.busy";
          default -> "alvidor.msg.levy.not_yours";
        };
        FeedbackPacket.reply(sp, Component.m_237115_(k).m_130940_(ChatFormatting.RED), true);
      }
    });
    ctx.get().setPacketHandled(true);
  }
}
