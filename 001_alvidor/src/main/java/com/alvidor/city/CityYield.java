package com.alvidor.city;

/**
 * What a city produces per day, by the tier of its walls and its ruin, and which
 * resource it yields by the biome it stands on.
 */
public final class CityYield {
    private CityYield() {}

    /** Daily yield at tier 0; each higher tier adds this much more a day. */
    public static final int BASE_PER_DAY = 24;

    /** Days of output the stock can hold. */
    public static final int STOCK_DAYS = 7;

    /** New recruits per in-game day. */
    public static final int RECRUITS_PER_DAY = 5;
    /** Recruits a city musters daily while it is not ruined. */
    public static final int HIRE_PER_DAY = 1;
    /** Most recruits a city can hold waiting. */
    public static final int HIRE_POOL_MAX = 10;

    /** Hire price by wall tier, the tier clamped to 0..2. */
    public static int hirePrice(int tier) {
        // Tier 0 costs 300, tier 1 costs 400, and tier 2 and above cost 500. A negative tier costs
        // as tier 0.
        return 300 + 100 * Math.max(0, Math.min(2, tier));
    }

    public enum Resource {
        KATS("alvidor.yield.kats"),
        IRON("alvidor.yield.iron"),
        COPPER("alvidor.yield.copper"),
        STONE("alvidor.yield.stone"),
        FOOD("alvidor.yield.food"),
        FUEL("alvidor.yield.fuel");

        private final String key;
        Resource(String key) { this.key = key; }
        /** Lang key for the resource's shown name. */
        public String nameKey() { return key; }
    }

    /** Recruits gained per day: none once the city is ruined. */
    public static int recruitsPerDay(int tier, int ruin) {
        // Uses the same threshold of 60 as Ruin.RUINED_AT. The tier does not change the rate.
        return ruin >= 60 ? 0 : HIRE_PER_DAY;
    }

    /** Daily output: grows with wall tier, scaled down by ruin. */
    public static int perDay(int tier, int ruin) {
        // A negative tier counts as 0. Tier 1 at ruin 40 gives 48 x 0.6 = 28.8, rounded to 29.
        int base = BASE_PER_DAY * (1 + Math.max(0, tier));
        double mult = Ruin.capacityMult(ruin);
        int out = (int) Math.round(base * mult);
        return Math.max(0, out);
    }

    /** The stock never exceeds {@link #STOCK_DAYS} days of this city's output, so a
     *  ruined city holds less. */
    public static int stockCap(int tier, int ruin) {
        // Tier 1 at ruin 40 holds 29 x 7 = 203.
        return perDay(tier, ruin) * STOCK_DAYS;
    }

    /**
     * The resource a site yields, from its biome name. A site whose biome matches none of
     * the known groups yields KATS when it is a town, STONE otherwise.
     */
    public static Resource of(String biome, boolean town) {
        String b = biome == null ? "" : biome;
        // The checks run in this order and the first match wins, so a name holding both "iron" and
        // "ash" yields IRON. A null biome matches nothing and falls to the default.
        if (b.contains("iron") || b.contains("steel") || b.contains("scrap")) return Resource.IRON;
        if (b.contains("ash") || b.contains("volcan") || b.contains("black")) return Resource.FUEL;
        if (b.contains("swamp") || b.contains("green") || b.contains("forest")
                || b.contains("grass") || b.contains("flood")) return Resource.FOOD;
        if (b.contains("crag") || b.contains("rock") || b.contains("stone")
                || b.contains("canyon") || b.contains("mount")) return Resource.STONE;
        if (b.contains("copper") || b.contains("dust") || b.contains("hive")) return Resource.COPPER;
        return town ? Resource.KATS : Resource.STONE;
    }
}
