package com.alvidor.item;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Wapenkwaliteit: een 0–100 getal. GRADE (de trede) en LOOK zijn daarvan afgeleid;
 * damageMult volgt rechtstreeks uit het getal.
 */
public final class WeaponQuality {

    private WeaponQuality() {}

    /**
     * Stores the raw 0–100 number, not a grade ordinal.
     */
    private static final String NBT_KEY = "KenshiGrade";
    // Legacy NBT: als er geen Grade is, wordt de oude waarde gelezen, opgeteld bij DEFAULT
    // en begrensd op MIN..CRAFT_MAX.
    private static final String LEGACY_KEY = "KenshiQuality";
    /**
     * DEFAULT equals MK_I's level and is the neutral point of damageMult.
     */
    public static final int MIN = 0, MAX = 100, DEFAULT = 50;
    /** Plafond voor gecrafte kwaliteit. */
    public static final int CRAFT_MAX = 80;

    /** De grade-treden; gradeFor kiest de hoogste trede ≤ level. */
    public enum Grade {
        /**
         * Levels must stay ascending: gradeFor keeps the last constant at or below the input, and
         * nearest keeps the earlier one on a tie (45 gives CATUN_3).
         */
        RUSTED_JUNK(5, "rusted_junk", ChatFormatting.DARK_RED, 1.00f, 1.00f),
        RUSTING_BLADE(10, "rusting_blade", ChatFormatting.RED, 1.00f, 1.00f),
        MID_GRADE_SALVAGE(15, "mid_grade_salvage", ChatFormatting.GRAY, 0.90f, 1.00f),
        OLD_REFITTED(20, "old_refitted", ChatFormatting.GRAY, 0.90f, 1.00f),
        REFITTED(25, "refitted", ChatFormatting.WHITE, 0.90f, 1.00f),
        CATUN_1(30, "catun_1", ChatFormatting.WHITE, 1.00f, 1.20f),
        CATUN_2(35, "catun_2", ChatFormatting.WHITE, 1.00f, 1.20f),
        CATUN_3(40, "catun_3", ChatFormatting.GREEN, 1.00f, 1.20f),
        MK_I(50, "mk_1", ChatFormatting.GREEN, 1.00f, 1.00f),
        MK_II(55, "mk_2", ChatFormatting.GREEN, 1.00f, 1.00f),
        MK_III(60, "mk_3", ChatFormatting.AQUA, 1.00f, 1.00f),
        EDGE_1(70, "edge_1", ChatFormatting.AQUA, 1.10f, 1.00f),
        EDGE_2(75, "edge_2", ChatFormatting.YELLOW, 1.10f, 1.00f),
        EDGE_3(80, "edge_3", ChatFormatting.YELLOW, 1.10f, 1.00f),
        MEITOU(100, "meitou", ChatFormatting.GOLD, 1.10f, 1.00f);

        public final int level;
        private final String key;
        public final ChatFormatting color;
        /** Vermenigvuldiger voor snijschade. */
        public final float cutMod;
        /** Vermenigvuldiger voor stompe schade. */
        public final float bluntMod;

        Grade(int level, String key, ChatFormatting color, float cutMod, float bluntMod) {
            this.level = level;
            this.key = key;
            this.color = color;
            this.cutMod = cutMod;
            this.bluntMod = bluntMod;
        }

        /** Gekleurde grade-naam (taal-afhankelijk); meitou ook vet. */
        public MutableComponent label() {
            MutableComponent c = Component.m_237115_("alvidor.grade." + key).m_130940_(color);
            return this == MEITOU ? c.m_130940_(ChatFormatting.BOLD) : c;
        }

        /** Welk uiterlijk deze grade toont (zie {@link Look}). */
        public Look look() {
            // Uses this grade's threshold level, not the raw quality number.
            if (level <= 10) return Look.RUST;
            if (level <= 25) return Look.SALVAGE;
            if (level <= 60) return Look.STEEL;
            if (level <= 80) return Look.EDGE;
            return Look.MEITOU;
        }
    }

    /** Uiterlijk per kwaliteitsklasse. */
    public enum Look { RUST, SALVAGE, STEEL, EDGE, MEITOU }

    /** Ruwe 0–100 waarde; zonder tag DEFAULT. */
    public static int get(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return DEFAULT;
        if (tag.m_128441_(NBT_KEY)) return tag.m_128451_(NBT_KEY);
        // Migratie van de oude kwaliteitswaarde.
        if (tag.m_128441_(LEGACY_KEY)) {
            int l = tag.m_128451_(LEGACY_KEY);
            // The legacy value is treated as an offset from DEFAULT. Examples: 20 gives 70, 40
            // gives min(80, 90) = 80, and -60 gives 0.
            return Math.max(MIN, Math.min(CRAFT_MAX, DEFAULT + l));
        }
        return DEFAULT;
    }

    public static void set(ItemStack stack, int level) {
        // Clamps to 0..100 without the craft cap, and removes the legacy key so later reads use
        // only NBT_KEY.
        stack.m_41784_().m_128405_(NBT_KEY, Math.max(MIN, Math.min(MAX, level)));
        stack.m_41784_().m_128473_(LEGACY_KEY);
    }

    /** Zet op de trede (= dat exacte getal). */
    public static void set(ItemStack stack, Grade g) { set(stack, g.level); }

    /** Trede van de stack (de hoogste ≤ level). */
    public static Grade grade(ItemStack stack) { return gradeFor(get(stack)); }

    public static Grade gradeFor(int level) {
        // Levels below 5 still fall back to RUSTED_JUNK.
        Grade best = Grade.RUSTED_JUNK;
        for (Grade g : Grade.values()) if (g.level <= level) best = g;
        return best;
    }

    /** Dichtstbijzijnde trede bij een (vrij) getal. */
    public static Grade nearest(int level) {
        Grade best = Grade.RUSTED_JUNK;
        for (Grade g : Grade.values()) {
            if (Math.abs(g.level - level) < Math.abs(best.level - level)) best = g;
        }
        return best;
    }

    /**
     * True for any stored value of 100 or more.
     */
    public static boolean isMeitou(ItemStack stack) { return get(stack) >= Grade.MEITOU.level; }

    /** Kwaliteit als fractie 0–1. */
    public static float q(ItemStack stack) { return Math.max(0f, Math.min(1f, get(stack) / (float) MAX)); }

    /** Basis (50) = ×1,0; schaalt lineair met de kwaliteit over de hele range. */
    public static float damageMult(int level) {
        // Not clamped here: 0 gives 0.5, 100 gives 1.5, and any value outside 0..100 extends the
        // line.
        return 1f + (level - DEFAULT) / 100f;
    }
}
