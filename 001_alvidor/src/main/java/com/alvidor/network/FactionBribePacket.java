package com.alvidor.network;

import com.alvidor.city.CityData;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.BribePricing;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.item.EconomyHelper;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * <p>«Договорились» из вкладки «Дипломатия» (C2S). Покупает один шаг репутации с
 * выбранной фракцией за каты; размер шага и цену сервер берёт из
 * {@link BribePricing}. Каты списываются через {@link EconomyHelper}.
 *
 * <p>Сервер заново считает котировку в момент нажатия. Если каты не набраны —
 * ничего не происходит, кроме сообщения игроку.
 */
public final class FactionBribePacket {

    /** Имя {@link WorldFaction} — строкой. */
    public final String factionName;

    /**
     * Цена, которую игрок видел на экране и на которую нажал «договорились». Если
     * серверная цена выше {@code agreedCost}, каты НЕ списываются, а игрок получает
     * свежий вид экрана и сообщение «цена изменилась».
     */
    public final int agreedCost;

    public FactionBribePacket(String factionName, int agreedCost) {
        this.factionName = factionName;
        this.agreedCost = agreedCost;
    }

    public static void encode(FactionBribePacket pkt, FriendlyByteBuf buf) {
        buf.m_130072_(pkt.factionName, 32);
        buf.m_130130_(pkt.agreedCost);
    }

    public static FactionBribePacket decode(FriendlyByteBuf buf) {
        return new FactionBribePacket(buf.m_130136_(32), buf.m_130242_());
    }

    public static void handle(FactionBribePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;

            WorldFaction wf;
            try {
                // Locale.ROOT keeps the upper-casing independent of the server's default locale.
                // An unknown name drops the packet with no reply.
                wf = WorldFaction.valueOf(pkt.factionName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return;
            }
            FactionId fid = wf.toFactionId();
            if (fid == FactionId.NONE || fid == FactionId.PLAYER) return; // защита от подделки

            // Котировка шага для числа городов этой фракции, удерживаемых игроком.
            ServerLevel level = sp.m_284548_();
            // A faction with no cities held by the player is priced with a count of 0.
            Map<FactionId, Integer> held = BribePricing.heldCitiesOf(level, sp.m_20148_());
            BribePricing.Quote quote =
                    BribePricing.quote(level, sp.m_20148_(), fid, held.getOrDefault(fid, 0));
            // A blocked quote with no blockKey ends silently. Nothing is charged either way.
            if (!quote.allowed() || quote.step() <= 0) {
                if (quote.blockKey() != null) {
                    sp.m_5661_(Component.m_237115_(quote.blockKey()).m_130940_(ChatFormatting.GRAY), false);
                }
                return;
            }
            // Цена выросла между открытием экрана и нажатием: не списываем,
            // шлём свежий вид экрана.
            if (quote.cost() > pkt.agreedCost) {
                // Only a higher price is rejected. With a lower one the server's cost is charged,
                // not agreedCost: agreed 100 and quote 120 is rejected, agreed 100 and quote 80
                // charges 80.
                sp.m_5661_(Component.m_237110_("alvidor.msg.bribe.price_changed",
                                quote.cost())
                                .m_130940_(ChatFormatting.YELLOW),
                        false);
                KenshiPackets.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> sp),
                        DiplomacyRequestPacket.gather(level, sp.m_20148_()));
                return;
            }
            int cost = quote.cost();
            int points = quote.step();
            // Kats are taken before any reputation change, so a failed payment leaves reputation
            // and tolerance untouched.
            if (!EconomyHelper.tryRemoveKats(sp, cost)) {
                sp.m_5661_(Component.m_237110_("alvidor.msg.bribe.no_kats", cost)
                                .m_130940_(ChatFormatting.RED),
                        false);
                return;
            }
            FactionManager fm = FactionManager.get(level);
            // Reputation and city tolerance both grow by the same points from the quote.
            fm.changePlayerReputation(sp.m_20148_(), fid, points);

            // Поднимаем толерантность в городах фракции на те же points.
            liftCityTolerance(sp, fid, points);

            // Сообщаем, сколько открытых обвинений у этой фракции ещё осталось.
            CrimeData cd = CrimeData.get(level);
            LawAuthority laf = LawAuthority.of(fid);
            // Only the count is reported. The bribe itself does not close any charges here.
            int n = cd.openCount(sp.m_20148_(), laf);
            if (n > 0) {
                sp.m_5661_(Component.m_237110_("alvidor.msg.bribe.charges_left", n)
                                .m_130940_(ChatFormatting.GOLD),
                        false);
            }

            // Свежий вид экрана дипломатии.
            DiplomacyDataPacket data = DiplomacyRequestPacket.gather(level, sp.m_20148_());
            KenshiPackets.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> sp), data);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Поднимает толерантность игрока во ВСЕХ именованных городах, которыми сейчас
     * владеет {@code fid}, на {@code points}. Возвращает число затронутых городов
     * (0, если активного источника биомов нет).
     */
    public static int liftCityTolerance(ServerPlayer sp, FactionId fid, int points) {
        ServerLevel level = sp.m_284548_();
        CityData cd = CityData.get(level);
        // With no active biome source no cities can be enumerated, so nothing changes and 0 is
        // returned.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return 0;
        // The density function is built from the active source's seed offset and island scale, and
        // CitySites.named uses it to place the named cities.
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        int touched = 0;
        for (CitySites.City city : CitySites.named(level.m_7328_(), tdf)) {
            // Только города, которыми владеет подкупаемая фракция.
            if (CityOwnership
                            .currentFaction(level, city)
                            .toFactionId()
                    != fid) continue;
            // Tolerance is keyed by the value taken from the corner (cx − radius, flatY, cz −
            // radius). For example, cx=100, cz=-40, radius=30 and flatY=64 give BlockPos(70, 64,
            // -70).
            long gateChunk = new BlockPos(
                            city.cx() - city.radius(), city.flatY(), city.cz() - city.radius())
                    .m_121878_();
            cd.increaseTolerance(gateChunk, sp.m_20148_(), points);
            // Counts only the cities currently owned by fid.
            touched++;
        }
        return touched;
    }
}
