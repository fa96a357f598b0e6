package com.alvidor.client.gui;

/**
 * Pure rules for the bartering screen: what the offer costs, whether each side
 * can pay, and why a deal cannot be confirmed. Immutable: the screen hands it the
 * current offer and gets the verdict back.
 */
public final class TradeDeal {

    /** Why a deal cannot be confirmed. NONE means it can. */
    public enum Blocker {
        NONE_SELECTED,   // nothing on either side
        PLAYER_SHORT,    // you cannot pay for the buy list
        TRADER_SHORT,    // the trader cannot pay for your sell list
        NONE
    }

    private final long cost;
    private final long sellVal;
    /** What the player holds before this deal. */
    private final long playerKats;
    /** What the trader holds before this deal. */
    private final long traderKats;

    public TradeDeal(long cost, long sellVal, long playerKats, long traderKats) {
        // Negative inputs are clamped to 0.
        this.cost = Math.max(0, cost);
        this.sellVal = Math.max(0, sellVal);
        this.playerKats = Math.max(0, playerKats);
        this.traderKats = Math.max(0, traderKats);
    }

    public long cost() { return cost; }

    public long sellVal() { return sellVal; }

    /** Positive = you pocket kats; negative = the deal costs you. */
    public long net() { return sellVal - cost; }

    /** Kats you will hold after settling. */
    public long remaining() { return playerKats + net(); }

    /** Kats the trader will hold after settling. */
    public long traderPurse() { return traderKats + cost; }

    /**
     * The trader's purse counts the player's payment, so the trader can pay out of it. For
     * example, a trader with 10 selling for 50 and buying for 55 has 60, which is enough.
     */
    public boolean traderCanPay() { return sellVal <= traderPurse(); }

    /**
     * The player can likewise pay out of the sale. For example, holding 20, buying for 50 and
     * selling for 40 passes (50 ≤ 60) and leaves 10.
     */
    public boolean playerCanPay() { return cost <= playerKats + sellVal; }

    /** A deal with nothing on it is not a deal; the button stays off. */
    public boolean empty() { return cost == 0 && sellVal == 0; }

    /**
     * The single gate for Confirm. A deal is confirmable only when something is
     * selected and BOTH sides can settle.
     */
    public Blocker blocker() {
        // Checks run in this order, so an empty deal wins, and when both sides are short only
        // PLAYER_SHORT is reported.
        if (empty()) return Blocker.NONE_SELECTED;
        if (!playerCanPay()) return Blocker.PLAYER_SHORT;
        if (!traderCanPay()) return Blocker.TRADER_SHORT;
        return Blocker.NONE;
    }

    public boolean confirmable() { return blocker() == Blocker.NONE; }

    /** How many kats short the player is (0 if he can pay). */
    public long playerShortfall() { return Math.max(0, cost - playerKats - sellVal); }

    /** How many kats short the trader is (0 if he can pay). */
    public long traderShortfall() { return Math.max(0, sellVal - traderPurse()); }
}
