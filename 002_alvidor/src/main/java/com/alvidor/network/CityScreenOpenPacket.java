/*
 * Carries a snapshot of one city's ruling state from server to client to open the city screen.
 * gather builds it on the server from WorldSim, CityRuleData, Supply, Levy, FactionWarEngine and
 * CityRuleTicker. encode and decode move its twelve fields in one fixed order, and handle passes
 * the result to CityScreen.open on the client.
 */
package com.alvidor.network;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.city.CityRaces;
import com.alvidor.city.CityRuleData;
import com.alvidor.city.CityRuleTicker;
import com.alvidor.city.Levy;
import com.alvidor.city.Supply;
import com.alvidor.client.gui.CityScreen;
import com.alvidor.entity.npc.patrol.FactionWarEngine;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C 开治城面板。gather 收集面板要素(驻军/可征兵/断补/出征/国库/日收/工资/种族/崩塌进度)。
 */
public final class CityScreenOpenPacket {

  public final String cityName;
  public final int garrison;
  public final int guardMax;
  public final int available;
  public final boolean cutOff;
  public final boolean levyOut;
  public final int treasury;
  public final int income;
  public final int wages;
  public final boolean wagesPaid;
  public final String nativeRace;
  public final int ruin;

  public CityScreenOpenPacket(String cityName, int garrison, int guardMax, int available,
      boolean cutOff, boolean levyOut, int treasury, int income, int wages, boolean wagesPaid,
      String nativeRace, int ruin) {
    this.cityName = cityName;
    this.garrison = garrison;
    this.guardMax = guardMax;
    this.available = available;
    this.cutOff = cutOff;
    this.levyOut = levyOut;
    this.treasury = treasury;
    this.income = income;
    this.wages = wages;
    this.wagesPaid = wagesPaid;
    this.nativeRace = nativeRace;
    this.ruin = ruin;
  }

  /**
   * Field order here must match decode exactly; cityName is bounded at 64 and nativeRace at 32,
   * and decode uses the same bounds.
   */
  public static void encode(CityScreenOpenPacket pkt, FriendlyByteBuf buf) {
    buf.m_130072_(pkt.cityName, 64);
    buf.m_130130_(pkt.garrison);
    buf.m_130130_(pkt.guardMax);
    buf.m_130130_(pkt.available);
    buf.writeBoolean(pkt.cutOff);
    buf.writeBoolean(pkt.levyOut);
    buf.m_130130_(pkt.treasury);
    buf.m_130130_(pkt.income);
    buf.m_130130_(pkt.wages);
    buf.writeBoolean(pkt.wagesPaid);
    buf.m_130072_(pkt.nativeRace, 32);
    buf.m_130130_(pkt.ruin);
  }

  public static CityScreenOpenPacket decode(FriendlyByteBuf buf) {
    // Each read is its own statement so the order mirrors encode line by line; reordering any one
    // would shift every later field.
    String cityName = buf.m_130136_(64);
    int garrison = buf.m_130242_();
    int guardMax = buf.m_130242_();
    int available = buf.m_130242_();
    boolean cutOff = buf.readBoolean();
    boolean levyOut = buf.readBoolean();
    int treasury = buf.m_130242_();
    int income = buf.m_130242_();
    int wages = buf.m_130242_();
    boolean wagesPaid = buf.readBoolean();
    String nativeRace = buf.m_130136_(32);
    int ruin = buf.m_130242_();
    return new CityScreenOpenPacket(cityName, garrison, guardMax, available, cutOff, levyOut,
        treasury, income, wages, wagesPaid, nativeRace, ruin);
  }

  public static void handle(CityScreenOpenPacket pkt, Supplier<NetworkEvent.Context> ctx) {
    KenshiPackets.onClient(ctx, () -> CityScreen.open(pkt));
  }

  /** 收集本城面板要素。 */
  public static CityScreenOpenPacket gather(ServerLevel level, CitySites.City city, UUID leader) {
    WorldSim sim = WorldSim.get(level);
    Settlement res = sim.settlement(city);
    CityRuleData.Rec rule = CityRuleData.get(level).of(Settlement.key(city));
    String nativeRace = CityRaces.forFaction(city.faction().toFactionId());
    // The local cutOff is Supply.ruined over guard, patrol and whether the city is still supplied,
    // and it only feeds dailyIncome; the packet's own cutOff flag is taken straight from
    // sim.isCutOff.
    boolean cutOff = Supply.ruined(res.guard, res.patrol, !sim.isCutOff(city));
    // available comes from Levy.available on the current guard and cap, wages is sent as 0, and a
    // city with no race mapping sends an empty string so encode always gets a string.
    return new CityScreenOpenPacket(city.name(), res.guard, res.guardMax,
        Levy.available(res.guard, res.guardMax), sim.isCutOff(city),
        FactionWarEngine.levyOut(level, Settlement.key(city)),
        rule.treasury, CityRuleTicker.dailyIncome(city, rule, cutOff),
        0, rule.wagesPaid, nativeRace == null ? "" : nativeRace, rule.ruin);
  }
}
