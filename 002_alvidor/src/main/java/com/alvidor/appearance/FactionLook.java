/*
 * Gives human NPCs a faction-specific hairstyle, beard and colour at spawn. A static table, filled
 * once when the class loads, maps each faction to a Look, and apply reads it to pick each part at
 * random. In apply, the Holy Nation sex and scorch override runs first, so every later choice sees
 * the updated isFemale. Slaves skip the table entirely. Factions with no entry, and any part whose
 * book is null, keep the hair the NPC already has.
 */
package com.alvidor.appearance;

import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionId;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

/**
 * Dresses faction NPCs: every faction draws its men's and women's hairstyles and its beards
 * from its own books, with a faction-wide chance of dyed hair. Slaves get a rough shave
 * ({@link #SLAVE_HAIR}/{@link #SLAVE_BEARD}) instead of their faction's look. Factions without
 * a book keep whatever hair they rolled.
 */
public final class FactionLook {

    /**
     * One faction's looks: the male and female style books, optional beard book, and the chance
     * the hair is dyed. A {@code null} book keeps the rolled style or beard.
     */
    private record Look(Hairstyle[] men, @Nullable Hairstyle[] women, @Nullable Beard[] beards, float dye) {
    }

    // Short names keep the table below readable.
    private static final Hairstyle BALD = Hairstyle.NONE;
    /**
     * Hairstyle and Beard both have a LONG constant, so these two aliases tell them apart in the
     * table.
     */
    private static final Hairstyle LONG_HAIR = Hairstyle.LONG;
    private static final Beard SHAVEN = Beard.NONE;
    private static final Beard LONG_BEARD = Beard.LONG;

    /**
     * Keyed by enum, so a lookup for a faction no put call listed returns null rather than
     * throwing.
     */
    private static final Map<FactionId, Look> LOOKS = new EnumMap<>(FactionId.class);

    /**
     * One Look instance can be shared by several factions. If a faction appears in two calls, the
     * later Look overwrites the earlier one.
     */
    private static void put(Look look, FactionId... factions) {
        for (FactionId f : factions) LOOKS.put(f, look);
    }

    static {
        // Holy Nation
        put(new Look(
                new Hairstyle[]{Hairstyle.MONK, Hairstyle.MONK, Hairstyle.SHORT, Hairstyle.SHORT, Hairstyle.BUZZ,
                        Hairstyle.BUZZ, BALD, BALD, Hairstyle.SLICKED},
                new Hairstyle[]{Hairstyle.BOB, Hairstyle.BOB, LONG_HAIR, Hairstyle.BRAIDS, Hairstyle.BRAIDS,
                        Hairstyle.BUNS},
                new Beard[]{Beard.FULL, Beard.FULL, LONG_BEARD, LONG_BEARD, Beard.FORKED, Beard.BRAIDED, Beard.WALRUS},
                0.00f), FactionId.HOLY_NATION);

        // United Cities and their outlaws
        put(new Look(
                new Hairstyle[]{Hairstyle.SAMURAI, Hairstyle.SAMURAI, Hairstyle.SAMURAI, Hairstyle.TOPKNOT,
                        Hairstyle.TOPKNOT, Hairstyle.MAN_BUN, Hairstyle.MAN_BUN, Hairstyle.SLICKED, Hairstyle.SHORT},
                new Hairstyle[]{Hairstyle.BUNS, Hairstyle.BUNS, Hairstyle.HIGH_TAIL, Hairstyle.HIGH_TAIL, LONG_HAIR,
                        LONG_HAIR, Hairstyle.BOB, Hairstyle.TOPKNOT},
                new Beard[]{SHAVEN, SHAVEN, SHAVEN, Beard.GOATEE, Beard.GOATEE, Beard.MUSTACHE, Beard.MUSTACHE,
                        Beard.HANDLEBAR, Beard.WALRUS},
                0.00f), FactionId.UNITED_CITIES, FactionId.YABUTA_OUTLAWS);

        // Traders Guild
        put(new Look(
                new Hairstyle[]{Hairstyle.SLICKED, Hairstyle.SLICKED, Hairstyle.SLICKED, Hairstyle.POMPADOUR,
                        Hairstyle.POMPADOUR, Hairstyle.SHORT, Hairstyle.SHORT, Hairstyle.MAN_BUN, Hairstyle.SIDE_SHAVE},
                new Hairstyle[]{Hairstyle.BOB, Hairstyle.BOB, Hairstyle.HIGH_TAIL, Hairstyle.HIGH_TAIL, Hairstyle.WAVY,
                        Hairstyle.WAVY, Hairstyle.BUNS},
                new Beard[]{SHAVEN, SHAVEN, SHAVEN, Beard.HANDLEBAR, Beard.HANDLEBAR, Beard.GOATEE, Beard.GOATEE,
                        Beard.CHIN_STRAP},
                0.05f), FactionId.TRADERS_GUILD);

        // Ninjas
        put(new Look(
                new Hairstyle[]{Hairstyle.BUZZ, Hairstyle.BUZZ, Hairstyle.SHORT, Hairstyle.SHORT,
                        Hairstyle.UNDERCUT, Hairstyle.UNDERCUT, Hairstyle.PONYTAIL, Hairstyle.TOPKNOT},
                new Hairstyle[]{Hairstyle.HIGH_TAIL, Hairstyle.HIGH_TAIL, Hairstyle.HIGH_TAIL, Hairstyle.PONYTAIL,
                        Hairstyle.PONYTAIL, Hairstyle.BOB, Hairstyle.SIDE_SHAVE},
                new Beard[]{SHAVEN, SHAVEN, SHAVEN, SHAVEN, Beard.STUBBLE, Beard.STUBBLE},
                0.05f), FactionId.TRADE_NINJAS, FactionId.BLACK_DRAGON_NINJAS);

        // Swampers
        put(new Look(
                new Hairstyle[]{Hairstyle.DREADS, Hairstyle.DREADS, Hairstyle.DREADS, Hairstyle.CORNROWS,
                        Hairstyle.CORNROWS, Hairstyle.WILD, Hairstyle.WILD, Hairstyle.BRAIDS, Hairstyle.MAN_BUN},
                new Hairstyle[]{Hairstyle.DREADS, Hairstyle.DREADS, Hairstyle.CORNROWS, Hairstyle.BRAIDS,
                        Hairstyle.SIDE_BRAID, Hairstyle.WILD},
                new Beard[]{Beard.BRAIDED, Beard.BRAIDED, Beard.FULL, Beard.FULL, Beard.GOATEE, Beard.STUBBLE},
                0.1f), FactionId.SWAMPERS, FactionId.SWAMP_NINJAS);

        // Bandits and drifters
        put(new Look(
                new Hairstyle[]{Hairstyle.WILD, Hairstyle.WILD, Hairstyle.WILD, Hairstyle.MOHAWK, Hairstyle.MOHAWK,
                        Hairstyle.BUZZ, Hairstyle.BUZZ, Hairstyle.MULLET, Hairstyle.MULLET, Hairstyle.SIDE_SHAVE,
                        Hairstyle.DREADS},
                new Hairstyle[]{Hairstyle.WILD, Hairstyle.WILD, Hairstyle.SIDE_SHAVE, Hairstyle.TWIN_TAILS,
                        Hairstyle.UNDERCUT, Hairstyle.PONYTAIL},
                new Beard[]{Beard.STUBBLE, Beard.STUBBLE, Beard.STUBBLE, Beard.FULL, Beard.FULL, Beard.CHIN_STRAP,
                        Beard.HORSESHOE, SHAVEN},
                0.15f), FactionId.DUST_BANDITS, FactionId.GORRILLO_BANDITS, FactionId.SCAVENGERS,
                FactionId.GUTTERS, FactionId.RED_SABRES, FactionId.HOLY_NATION_OUTLAWS, FactionId.MONGREL,
                FactionId.DEADCAT);

        // Reavers, raiders and manhunters
        put(new Look(
                new Hairstyle[]{Hairstyle.HIGH_MOHAWK, Hairstyle.HIGH_MOHAWK, Hairstyle.MOHAWK, Hairstyle.MOHAWK,
                        Hairstyle.SPIKES, Hairstyle.SPIKES, Hairstyle.WARRIOR_BRAID, Hairstyle.WARRIOR_BRAID, BALD},
                new Hairstyle[]{Hairstyle.HIGH_MOHAWK, Hairstyle.MOHAWK, Hairstyle.SPIKES, Hairstyle.WARRIOR_BRAID,
                        Hairstyle.TWIN_TAILS, Hairstyle.SIDE_SHAVE},
                new Beard[]{Beard.FORKED, Beard.FORKED, Beard.BRAIDED, Beard.BRAIDED, Beard.FULL, Beard.CHIN_STRAP},
                0.3f), FactionId.REAVERS, FactionId.CRAB_RAIDERS, FactionId.MANHUNTERS);

        // Slavers
        put(new Look(
                new Hairstyle[]{BALD, BALD, Hairstyle.UNDERCUT, Hairstyle.UNDERCUT, Hairstyle.SLICKED,
                        Hairstyle.SLICKED, Hairstyle.MULLET},
                new Hairstyle[]{Hairstyle.BOB, Hairstyle.SLICKED, Hairstyle.HIGH_TAIL, Hairstyle.UNDERCUT},
                new Beard[]{Beard.HORSESHOE, Beard.HORSESHOE, Beard.GOATEE, Beard.GOATEE, Beard.WALRUS, Beard.STUBBLE},
                0.00f), FactionId.SLAVE_TRADERS, FactionId.THRALL_MASTERS);

        // Mercenaries and hunters
        put(new Look(
                new Hairstyle[]{Hairstyle.SHORT, Hairstyle.SHORT, Hairstyle.UNDERCUT, Hairstyle.UNDERCUT,
                        Hairstyle.BUZZ, Hairstyle.BUZZ, Hairstyle.MAN_BUN, Hairstyle.PONYTAIL},
                new Hairstyle[]{Hairstyle.PONYTAIL, Hairstyle.PONYTAIL, Hairstyle.HIGH_TAIL, Hairstyle.BOB,
                        Hairstyle.SIDE_BRAID},
                new Beard[]{Beard.STUBBLE, Beard.STUBBLE, SHAVEN, SHAVEN, Beard.FULL, Beard.SIDEBURNS},
                0.03f), FactionId.TECH_HUNTERS, FactionId.MERCENARY_GUILD, FactionId.UNITED_HEROES_LEAGUE,
                FactionId.HOUNDS);

        // Nomads
        put(new Look(
                new Hairstyle[]{Hairstyle.DREADS, Hairstyle.DREADS, Hairstyle.BRAIDS, Hairstyle.BRAIDS, LONG_HAIR,
                        LONG_HAIR, Hairstyle.WILD, Hairstyle.CORNROWS},
                new Hairstyle[]{Hairstyle.BRAIDS, Hairstyle.BRAIDS, Hairstyle.SIDE_BRAID, LONG_HAIR, Hairstyle.WAVY},
                new Beard[]{LONG_BEARD, LONG_BEARD, Beard.FULL, Beard.FULL, Beard.FORKED},
                0.00f), FactionId.NOMADS);

        // Anti-slavers and rebel farmers
        put(new Look(
                new Hairstyle[]{Hairstyle.CORNROWS, Hairstyle.CORNROWS, Hairstyle.SHORT, Hairstyle.SHORT,
                        Hairstyle.BUZZ, Hairstyle.DREADS, Hairstyle.BOWL},
                new Hairstyle[]{Hairstyle.SIDE_BRAID, Hairstyle.BRAIDS, Hairstyle.BOB, Hairstyle.BUNS},
                new Beard[]{Beard.FULL, Beard.STUBBLE, Beard.STUBBLE, Beard.SIDEBURNS, SHAVEN},
                0.05f), FactionId.ANTI_SLAVERS, FactionId.REBEL_FARMERS);
    }

    /** Slaves wear these instead of their faction's look. */
    private static final Hairstyle[] SLAVE_HAIR = {BALD, BALD, Hairstyle.BUZZ};
    /**
     * Repeating an entry weights it. A slave man is clean-shaven one time in three and stubbled
     * two times in three, and the hair is bald two times in three.
     */
    private static final Beard[] SLAVE_BEARD = {SHAVEN, Beard.STUBBLE, Beard.STUBBLE};

    /** The dyes a faction's {@link Look#dye()} chance picks from. */
    private static final HairColor[] DYES = {HairColor.RED, HairColor.BLUE, HairColor.GREEN, HairColor.PURPLE,
            HairColor.PINK};

    /** A uniformly random element of {@code options}. */
    private static <T> T pick(T[] options, Random rng) {
        // Weights come only from repetition. In the Holy Nation men's book, MONK appears twice
        // among nine entries, so it comes up 2/9 of the time. An empty array would make nextInt
        // throw, so every book must have at least one entry.
        return options[rng.nextInt(options.length)];
    }

    /**
     * Static helpers only, so the class has no instances.
     */
    private FactionLook() {}

    /**
     * Gives a human NPC its faction's hair. Holy Nation NPCs other than citizens, traders and
     * slaves are made male and non-scorched first.
     */
    public static void apply(KenshiMobBase mob, FactionId faction, @Nullable BehaviorRole role, Random rng) {
        // Any mob that is not a HumanEntity is left untouched, because only HumanEntity exposes
        // the sex, scorch and hair setters used here.
        if (!(mob instanceof HumanEntity human)) return;
        // Citizens, traders and slaves are exempt from the Holy Nation override below, so they
        // keep their rolled sex and scorch.
        boolean worker = role == BehaviorRole.CITIZEN || role == BehaviorRole.TRADER || role == BehaviorRole.SLAVE;
        // This must run before isFemale is read below. Otherwise a Holy Nation soldier rolled
        // female would get a women's style and a forced shave instead of the men's books.
        if (faction == FactionId.HOLY_NATION && !worker) {
            human.setFemale(false);
            // Only the flag changes here. The hair colour is taken from the existing hair and is
            // not rerolled to match.
            human.setScorch(false);
        }

        // Read once before any change, this supplies the colour that is kept and the fallbacks for
        // null books.
        Hair current = human.hair();
        // Checked before the faction lookup, so slaves of any faction get the rough cut, even
        // factions with no Look. They also never roll a dye and keep their current colour.
        if (role == BehaviorRole.SLAVE) {
            // Women never get a beard, so they are set to SHAVEN without consuming a beard roll.
            human.setHair(new Hair(pick(SLAVE_HAIR, rng),
                    human.isFemale() ? SHAVEN : pick(SLAVE_BEARD, rng), current.color()));
            return;
        }

        Look look = LOOKS.get(faction);
        // A faction with no Look keeps its whole rolled hair, including colour, because the dye
        // roll is skipped too.
        if (look == null) return;

        // The men's book is never null and is always used for men. For women, a null book keeps
        // the current style.
        Hairstyle style = !human.isFemale() ? pick(look.men(), rng)
                : look.women() != null ? pick(look.women(), rng)
                : current.style();
        // Women are always shaven, whatever the beard book holds. For men, a null book keeps the
        // current beard.
        Beard beard = human.isFemale() ? SHAVEN
                : look.beards() != null ? pick(look.beards(), rng) : current.beard();
        // nextFloat returns a value in [0, 1), so a dye of 0.00 never dyes. For reavers (0.3),
        // hair is dyed about 30% of the time, and each of the five dyes about 6%.
        HairColor color = rng.nextFloat() < look.dye() ? pick(DYES, rng) : current.color();
        // Writes all three parts in one new record, so style, beard and colour change together.
        human.setHair(new Hair(style, beard, color));
    }
}
