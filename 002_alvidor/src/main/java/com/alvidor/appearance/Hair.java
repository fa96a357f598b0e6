package com.alvidor.appearance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

/**
 * One character's hair: a {@link Hairstyle Hairstyle}, a {@link Beard Beard} and a
 * {@link HairColor HairColor}. Saved to NBT by name, and packed into one int by {@link #pack}.
 */
public record Hair(Hairstyle style, Beard beard, HairColor color) {

    public static final String TAG_STYLE = "KenshiHair";
    public static final String TAG_BEARD = "KenshiBeard";
    public static final String TAG_COLOR = "KenshiHairColor";

    /** Style, beard and colour ordinals, one byte each. */
    public int pack() {
        // One byte per part, so each enum must stay under 256 values. Style 3, beard 5, colour 10
        // packs to 3 + 1280 + 655360 = 656643.
        return style.ordinal() | beard.ordinal() << 8 | color.ordinal() << 16;
    }

    public static Hair unpack(int packed) {
        // Bytes beyond an enum's range fall back to that enum's default in of().
        return new Hair(Hairstyle.of(packed & 0xFF), Beard.of(packed >> 8 & 0xFF), HairColor.of(packed >> 16 & 0xFF));
    }

    /** Whether there is any hairstyle or beard to draw. */
    public boolean hasHair() {
        return style != Hairstyle.NONE || beard != Beard.NONE;
    }

    public void save(CompoundTag tag) {
        // Stored by constant name, so renaming a constant makes older saves fail to load.
        tag.m_128359_(TAG_STYLE, style.name());
        tag.m_128359_(TAG_BEARD, beard.name());
        tag.m_128359_(TAG_COLOR, color.name());
    }

    /** Reads back what {@link #save} wrote; null if there is no hair tag or a name is unknown. */
    public static Hair load(CompoundTag tag) {
        // Without a style tag there is no saved hair; the caller decides the fallback.
        if (!tag.m_128441_(TAG_STYLE)) return null;
        Hairstyle s = Hairstyle.byName(tag.m_128461_(TAG_STYLE));
        // A missing beard tag means clean-shaven.
        Beard b = tag.m_128441_(TAG_BEARD) ? Beard.byName(tag.m_128461_(TAG_BEARD)) : Beard.NONE;
        // Unlike the beard tag, the colour tag is required. An unknown colour name makes the whole
        // load return null.
        HairColor c = HairColor.byName(tag.m_128461_(TAG_COLOR));
        return s != null && b != null && c != null ? new Hair(s, b, c) : null;
    }

    /** Rolls a random hair by the style, beard and colour weights. Women never get a beard. */
    public static Hair roll(RandomSource rng, boolean female, boolean scorched) {
        Hairstyle st = Hairstyle.NONE;
        int sum = 0;
        for (Hairstyle s : Hairstyle.all()) sum += female ? s.weightFemale : s.weightMale;
        // max(1, …) keeps the bound positive. If every weight were zero, no style would match and
        // the hair stays NONE.
        int r = rng.m_188503_(Math.max(1, sum));
        for (Hairstyle s : Hairstyle.all()) {
            // Subtracting weights until the roll goes negative picks each style with odds
            // proportional to its weight.
            r -= female ? s.weightFemale : s.weightMale;
            if (r < 0) {
                st = s;
                break;
            }
        }
        Beard bd = Beard.NONE;
        if (!female) {
            int bsum = 0;
            for (Beard b : Beard.all()) bsum += b.weight;
            // Beard weights sum to 114, so this bound is never zero.
            int q = rng.m_188503_(bsum);
            for (Beard b : Beard.all()) {
                q -= b.weight;
                if (q < 0) {
                    bd = b;
                    break;
                }
            }
        }
        HairColor c = HairColor.BLACK;
        int csum = 0;
        // Dyes weigh 0 for both groups, so they only appear through FactionLook or the barber.
        for (HairColor x : HairColor.all()) csum += scorched ? x.weightScorch : x.weightGreen;
        int q = rng.m_188503_(Math.max(1, csum));
        for (HairColor x : HairColor.all()) {
            q -= scorched ? x.weightScorch : x.weightGreen;
            if (q < 0) {
                c = x;
                break;
            }
        }
        return new Hair(st, bd, c);
    }

    /** The plain default hair for a race variant. */
    public static Hair defaultFor(int variant) {
        // Variants not listed here get no hair in dark brown.
        return switch (variant) {
            case 1 -> new Hair(Hairstyle.BOB, Beard.NONE, HairColor.DARK_BROWN);
            case 2 -> new Hair(Hairstyle.SHORT, Beard.NONE, HairColor.WHITE);
            case 3 -> new Hair(Hairstyle.LONG, Beard.NONE, HairColor.WHITE);
            default -> new Hair(Hairstyle.NONE, Beard.NONE, HairColor.DARK_BROWN);
        };
    }
}
