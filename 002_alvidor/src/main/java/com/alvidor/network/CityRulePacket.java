/*
 * Handles a client's city-rule action on the server, where the only action is hiring one more
 * guard. The city is found by exact name and the sender's faction leader must hold it. The guard
 * is then paid for in kats, priced by the city's race, and added to the WorldSim garrison. Each
 * outcome is answered through FeedbackPacket, except an unknown city or no active biome source,
 * which return silently.
 */
package com.alvidor.network;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.city.CityRaces;
import com.alvidor.city.GarrisonPrice;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.item.EconomyHelper;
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

/** C2S 治城操作：买守卫(驻城加兵)。只能操作自己治的城——服务端真鉴权。 */
public final class CityRulePacket {

  public enum Action {
    BUY_GUARD
  }

  public final String cityName;
  public final Action action;

  public CityRulePacket(String cityName, Action action) {
    this.cityName = cityName;
    this.action = action;
  }

  public static void encode(CityRulePacket pkt, FriendlyByteBuf buf) {
    buf.m_130072_(pkt.cityName, 64);
    // The action is written as an enum and read back with Action.class, so both sides must share
    // the same Action type.
    buf.m_130068_(pkt.action);
  }

  public static CityRulePacket decode(FriendlyByteBuf buf) {
    return new CityRulePacket(buf.m_130136_(64), buf.m_130066_(Action.class));
  }

  public static void handle(CityRulePacket pkt, Supplier<NetworkEvent.Context> ctx) {
    ctx.get().enqueueWork(() -> {
      ServerPlayer sp = ctx.get().getSender();
      if (sp == null) return;
      ServerLevel level = sp.m_284548_();
      KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
      if (bs == null) return;
      KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
      CitySites.City city = null;
      for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
        // Stops at the first city whose name matches; later cities with the same name are ignored.
        if (c.name().equals(pkt.cityName)) { city = c; break; }
      }
      if (city == null) return;

      // 资格：玩家所在派系的首领须为本城持有者
      UUID leader = PlayerFactionData.get(level).leaderOf(sp.m_20148_());
      if (!leader.equals(CityOwnership.playerHolderOf(level, city))) {
        FeedbackPacket.reply(sp, Component.m_237115_("alvidor.msg.levy.not_yours").m_130940_(ChatFormatting.RED), true);
        return;
      }

      // The key is taken before the switch and is what seedGarrison writes to.
      String key = Settlement.key(city);

      switch (pkt.action) {
        case BUY_GUARD -> {
          // 加一名守卫：按本城种族定价扣 kats
          String race = CityRaces.forFaction(city.faction().toFactionId());
          int price = GarrisonPrice.of(race);
          Settlement res = WorldSim.get(level).settlement(city);
          // Capacity is checked before any charge, so a full garrison costs nothing; with guard 5
          // and guardMax 5 the player only sees garrison_full.
          if (res.guard >= res.guardMax) {
            FeedbackPacket.reply(sp, Component.m_237115_("alvidor.msg.city.garrison_full").m_130940_(ChatFormatting.RED), true);
            return;
          }
          // tryRemoveKats runs only when price is above zero. A zero or negative price, or a
          // failed payment, ends in the no_kats message with no guard added. With guard 3, the new
          // garrison is seeded as 4.
          if (price > 0 && EconomyHelper.tryRemoveKats(sp, price)) {
            WorldSim.get(level).seedGarrison(key, res.guard + 1);
            FeedbackPacket.reply(sp, Component.m_237110_("alvidor.msg.city.guard_hired", price, res.guard, res.guardMax)
                .m_130940_(ChatFormatting.GREEN), true);
          } else {
            FeedbackPacket.reply(sp, Component.m_237110_("alvidor.msg.city.no_kats", price).m_130940_(ChatFormatting.RED), true);
          }
        }
      }
    });
    ctx.get().setPacketHandled(true);
  }
}
