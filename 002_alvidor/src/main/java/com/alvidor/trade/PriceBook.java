package com.alvidor.trade;

import com.alvidor.alife.CityPrices;
import com.alvidor.city.TradePricing;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.polity.treaty.Treaties;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * Unit prices for trading with a city: the item's base price times the city's price multiplier,
 * the relation factor between the trader and the city's owner, and any active trade event.
 * A city at war with the trader is closed and quotes nothing.
 */
public final class PriceBook {
    private PriceBook() {}

    /** Buy-from-city factor in a city your own polity holds. */
    public static final double OWNER = 0.75;

    public enum Side { BUY_FROM_CITY, SELL_TO_CITY }

    /**
     * The unit price of one item, or 0 when the item has no price or the city is closed to
     * {@code who}. Any priced item costs at least 1.
     */
    public static int unit(ServerLevel level, @Nullable CitySites.City city,
                           ItemStack st, Side side, @Nullable PolityRef who) {
        // An empty stack is never priced.
        if (st.m_41619_()) return 0;
        // Buying and selling read separate base tables.
        int base = side == Side.BUY_FROM_CITY ? TradePricing.priceOf(st) : TradePricing.sellPriceOf(st);
        if (base <= 0) return 0;
        // Checked before the multipliers, so a city at war quotes 0 on both sides.
        if (closed(level, city, who)) return 0;
        // City multiplier × relation factor × event multiplier.
        double m = CityPrices.multiplier(level, city, st) * relationFactor(level, city, side, who)
                * TradeEvents.multiplier(level, city, st, side);
        // The floor keeps any priced item at 1 or more. For example, base 1 × 0.4 rounds to 0 and
        // becomes 1.
        return Math.max(1, (int) Math.round(base * m));
    }

    /**
     * How far the city's multiplier and trade events move a price, in percent; relations are
     * left out.
     */
    public static int trendPercent(ServerLevel level, @Nullable CitySites.City city,
                                   ItemStack st, Side side) {
        double m = CityPrices.multiplier(level, city, st) * TradeEvents.multiplier(level, city, st, side);
        // For example, a combined multiplier of 1.15 gives 15 and 0.8 gives -20.
        return (int) Math.round((m - 1.0) * 100);
    }

    /** True when {@code who} is at war with the city's owner. */
    public static boolean closed(ServerLevel level, @Nullable CitySites.City city,
                                 @Nullable PolityRef who) {
        PolityRef owner = ownerOf(level, city);
        // No owner, no trader or a none trader means the city is open.
        if (owner == null || who == null || who.isNone()) return false;
        return Polity.tier(level, who, owner) == FactionManager.RelationTier.WAR;
    }

    /**
     * The price factor from the relation between {@code who} and the city's owner; an active
     * trade treaty ({@link Treaties#tradeBetween}) counts as ally. No owner or no trader means 1.
     */
    static double relationFactor(ServerLevel level, @Nullable CitySites.City city,
                                         Side side, @Nullable PolityRef who) {
        PolityRef owner = ownerOf(level, city);
        if (owner == null || who == null || who.isNone()) return 1.0;
        // Only true when both sides are player polities and Polity.same matches them.
        boolean mine = owner.isPlayer() && who.isPlayer()
                && Polity.same(level, owner.player(), who.player());
        FactionManager.RelationTier tier = Polity.tier(level, who, owner);
        // The treaty lifts prices to ally rates even from enemy or war. closed() reads the tier
        // without treaties, so a treaty does not reopen a city at war.
        if (Treaties.tradeBetween(level, who, owner))
            tier = FactionManager.RelationTier.ALLY;
        return factor(tier, side, mine);
    }

    /** Your own city sells to you at {@link #OWNER}; otherwise allies get better prices both
     * ways, enemies worse, and neutral and war pay the list price (war is refused earlier by
     * {@link #closed}). */
    static double factor(FactionManager.RelationTier tier, Side side, boolean ownCity) {
        // Your own city sells to you at OWNER whatever the tier; selling to it still follows the
        // tier.
        if (side == Side.BUY_FROM_CITY && ownCity) return OWNER;
        return switch (tier) {
            case ALLY -> side == Side.BUY_FROM_CITY ? 0.90 : 1.10;   // cheaper to buy, dearer to sell
            case NEUTRAL -> 1.00;
            case ENEMY -> side == Side.BUY_FROM_CITY ? 1.25 : 0.80;  // dear both ways
            case WAR -> 1.00;                                                // (closed earlier)
        };
    }

    /**
     * The city's owner: the holding player's polity, else its NPC faction, else null.
     */
    @Nullable
    static PolityRef ownerOf(ServerLevel level, @Nullable CitySites.City city) {
        if (city == null) return null;
        UUID seat = CityOwnership.playerHolderOf(level, city);
        // A player holder outranks the city's NPC faction.
        if (seat != null) return Polity.of(level, seat);
        FactionId holder = CityOwnership.currentFaction(level, city)
                .toFactionId();
        // FactionId.NONE counts as unowned, so prices take factor 1 and the city is never closed.
        return holder == FactionId.NONE ? null : PolityRef.npc(holder);
    }
}
