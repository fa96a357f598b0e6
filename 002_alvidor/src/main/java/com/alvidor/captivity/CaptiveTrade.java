/*
 * Prices a captive for two kinds of buyer and carries out the better deal: a ransom paid by the
 * captive's own NPC side, or a sale to the slave traders. best() builds both offers. For each one,
 * richest() picks the paying city and offer() caps the price by that city's cash; best() then
 * keeps the larger offer. accept() checks the actor's standing and recomputes best(). It then
 * withdraws the money from the buyer city's ledger and either frees or removes the captive,
 * adjusting faction relations and trust. The book is marked dirty after each completed deal.
 */
package com.alvidor.captivity;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.diag.EventJournal;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.polity.treaty.Treaties;
import com.alvidor.squad.PrisonerData;
import com.alvidor.trade.Ledger;
import com.alvidor.war.Intel;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Продажа пленных: выкуп их стороне или продажа работорговцам. Платит самый богатый
 * подходящий город, не больше доли своей наличности.
 */
public final class CaptiveTrade {

    /** Какую долю наличности города покупатель готов отдать за одного человека. */
    static final double CASH_SHARE = 0.5;

    /** Предложение меньше этой суммы не делается. */
    static final int MIN_OFFER = 40;

    private CaptiveTrade() {}

    /** Предложение покупателя. */
    public record Offer(String kind, int kats, String cityKey, String buyer, FactionId faction) {}

    /**
     * For example, power 50 gives 80 + 100 = 180, or 540 for a leader; the result never exceeds
     * 5000.
     */
    static int ransomPrice(KenshiMobBase m) {
        int p = 80 + Intel.power(m) * 2;
        if (Recruits.isLeader(m)) p *= 3;
        return Math.min(5000, p);
    }

    /**
     * broken receives the record's enslaved flag. For example, power 40 gives 100 + 100 = 200, or
     * 260 when broken, capped at 2000 before truncating to int.
     */
    static int slaverPrice(KenshiMobBase m, boolean broken) {
        double p = 100 + Intel.power(m) * 2.5;
        if (broken) p *= 1.3;
        return (int) Math.min(2000, p);
    }

    /** Лучшее из предложений выкупа и продажи; null — предложений нет. */
    @Nullable
    public static Offer best(ServerLevel level, CaptiveBook.Rec r) {
        // Players and captives still being carried get no offer, and the captive must also be
        // found as a KenshiMobBase before a price can be computed.
        if (r.player || r.where == CaptiveBook.Where.CARRIED) return null;
        if (!(Captivity.find(level, r.id) instanceof KenshiMobBase m)) return null;

        // Enslaved captives get no ransom offer. On equal amounts the ransom is kept, because the
        // sale wins only when it is strictly larger.
        Offer ransom = r.enslaved ? null : ransomOffer(level, r, m);
        Offer sale = slaverOffer(level, r, m);
        if (ransom == null) return sale;
        if (sale == null) return ransom;
        return sale.kats() > ransom.kats() ? sale : ransom;
    }

    /** Выкуп платит самый богатый город стороны пленного, если держит его не она сама. */
    @Nullable
    private static Offer ransomOffer(ServerLevel level, CaptiveBook.Rec r, KenshiMobBase m) {
        PolityRef side = Polity.fromStoreKey(level, r.side);
        // No ransom comes from a non-NPC side, from FactionId.NONE or from a faction that attacks
        // everything, nor when the side itself already holds the captive.
        if (!side.isNpc() || side.npc() == FactionId.NONE || side.npc().attacksEverything()) return null;
        if (Polity.is(level, side, r.holder)) return null;
        CitySites.City rich = richest(level, side.npc(), null);
        return rich == null ? null : offer("ransom", ransomPrice(m), rich, side.npc(), level);
    }

    /** Продажа работорговцам — только для игровой власти, не состоящей в коалиции против них. */
    @Nullable
    private static Offer slaverOffer(ServerLevel level, CaptiveBook.Rec r, KenshiMobBase m) {
        PolityRef holder = Polity.fromStoreKey(level, r.holder);
        if (!holder.isPlayer()) return null;
        if (Treaties.inCoalitionAgainst(level, holder, FactionId.SLAVE_TRADERS)) return null;
        // A caged captive can be sold only to slaver towns within 3000 of the cage's x and z;
        // without a cage, any slaver town qualifies.
        CitySites.City buyer = richest(level, FactionId.SLAVE_TRADERS,
                r.cage == null ? null : new int[] {r.cage.m_123341_(), r.cage.m_123343_()});
        return buyer == null ? null : offer("slavers", slaverPrice(m, r.enslaved), buyer, FactionId.SLAVE_TRADERS, level);
    }

    @Nullable
    private static Offer offer(String kind, int price, CitySites.City city, FactionId f, ServerLevel level) {
        String key = Settlement.key(city);
        // The price is cut to half the city's balance. For example, a price of 260 with 300 in the
        // ledger gives 150, while a balance of 60 gives 30, which is under MIN_OFFER and yields no
        // offer.
        int kats = Math.min(price, (int) (Ledger.balance(level, key) * CASH_SHARE));
        return kats < MIN_OFFER ? null : new Offer(kind, kats, key, city.name(), f);
    }

    /** Самый богатый город фракции (в радиусе 3000 от near, если задано); null — такого нет. */
    @Nullable
    private static CitySites.City richest(ServerLevel level, FactionId f, @Nullable int[] near) {
        KenshiTerrainDensityFunction tdf = WorldSim.tdf();
        if (tdf == null) return null;
        CitySites.City best = null;
        // Because the search starts at zero, a city with no positive balance is never picked; on
        // equal cash, the first city found is kept.
        int bestCash = 0;
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            // Only towns that no player holds and that f currently owns are counted.
            if (!c.town() || CityOwnership.playerHolderOf(level, c) != null) continue;
            if (CityOwnership.currentFaction(level, c).toFactionId() != f) continue;
            if (near != null && Math.hypot(c.cx() - near[0], c.cz() - near[1]) > 3000) continue;
            int cash = Ledger.balance(level, Settlement.key(c));
            if (cash > bestCash) { bestCash = cash; best = c; }
        }
        return best;
    }

    /**
     * Принять лучшее предложение за пленного. null — сделка прошла; иначе ключ отказа.
     * Деньги идут в казну власти-игрока.
     */
    @Nullable
    public static String accept(ServerPlayer actor, UUID id) {
        ServerLevel level = actor.m_284548_();
        CaptiveBook.Rec r = CaptiveBook.get(level).of(id);
        if (r == null) return "alvidor.captive.err.gone";
        // The checks run in this order, so a missing record reports gone before any holder or
        // permission error.
        if (!Polity.is(level, Polity.of(actor), r.holder)) return "alvidor.captive.err.not_holder";
        if (!PlayerFactionData.get(level).may(actor.m_20148_(), PlayerFactionData.Right.LAWS)) {
            return "alvidor.law.err.permission";
        }
        Offer o = best(level, r);
        if (o == null) return "alvidor.captive.err.no_offer";
        if (!(Captivity.find(level, r.id) instanceof KenshiMobBase m)) {
            return "alvidor.captive.err.gone";
        }

        // The ledger may pay less than was offered. paid is the amount that reaches the holder and
        // the journal, and the deal stops when it is zero or less.
        int paid = Ledger.withdraw(level, o.cityKey(), o.kats(), Ledger.Source.TRADE);
        if (paid <= 0) return "alvidor.captive.err.no_offer";
        PolityRef holder = Polity.fromStoreKey(level, r.holder);
        if (holder.isPlayer()) PlayerFactionData.get(level).depositTreasury(holder.player(), paid);

        // Any war-prisoner entry for this captive is forgotten before the captive is released or
        // removed.
        UUID warOwner = PrisonerData.get(level).findOwnerOf(r.id);
        if (warOwner != null) PrisonerData.get(level).forget(warOwner, r.id);

        FactionManager fm = FactionManager.get(level);
        PolityRef side = Polity.fromStoreKey(level, r.side);
        if (o.kind().equals("ransom")) {
            Captivity.releaseNow(level, r);
            // A ransom frees the captive and gives the holder 3 trust with the paying faction.
            if (holder.isPlayer()) fm.changeTrust(holder, PolityRef.npc(o.faction()), 3);
        } else {
            CageBlockEntity be = Captivity.cageOf(level, r);
            // The cage is released only when it still holds this captive, so another prisoner in
            // the same cage stays inside.
            if (be != null && r.id.equals(be.prisonerUuid())) be.releaseRansom(); // только если в клетке именно он
            Captivity.close(level, r.id);
            m.columnRemoval = true;
            m.m_146870_();
            if (holder.isPlayer()) {
                // A sale costs 6 relation with the anti-slavers, and 4 with the captive's NPC side
                // unless that side is the slave traders. It also gains 2 trust with the slave
                // traders.
                fm.changeRelation(holder, PolityRef.npc(FactionId.ANTI_SLAVERS), -6);
                // Продажа злит сторону пленного, если это не сами работорговцы.
                if (side.isNpc() && side.npc() != FactionId.SLAVE_TRADERS) {
                    fm.changeRelation(holder, side, -4);
                }
                fm.changeTrust(holder, PolityRef.npc(FactionId.SLAVE_TRADERS), 2);
            }
        }

        CaptiveBook.get(level).touch();
        EventJournal.write("capture", actor.m_36316_().getName() + ": " + r.name
                + " - " + o.kind() + " за " + paid + " кат (" + o.buyer() + ")");
        // null signals success; every failure path returns a translation key instead.
        return null;
    }
}
