package com.alvidor.animal;

import com.alvidor.production.KMaterial;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Kenshi animal species and their base stats. Every behaviour below is
 * derived from these values.
 */
public enum AnimalSpecies {

    /** Garru — herd. */
    GARRU("garru", Kind.HERD, "garru", "garru", "garru", 60, 30, 1f, 75, 150, 40f, 0.35f, 1f, 30f, 130, 0.4f, 0.8f, 1.6f, 2.6f, 250, 250, 250, 100, 250),
    /** Goat — herd. */
    GOAT("goat", Kind.HERD, "goat", "goat", "goat", 10, 10, 1f, 30, 80, 25f, 0.35f, 1f, 77f, 90, 0.0f, 1f, 0.7f, 1.2f, 150, 150, 100, 100, 100),
    /** Bull — herd. */
    BULL("bull", Kind.HERD, "bull", "bull", "bull", 70, 20, 1f, 75, 250, 40f, 0.45f, 1f, 30f, 130, 0.3f, 1f, 1.3f, 2.1f, 200, 200, 200, 100, 100),
    /** Swamp turtle — herd. */
    SWAMP_TURTLE("swamp_turtle", Kind.HERD, "swamp_turtle", "swamp_turtle", "turtle", 10, 10, 1.0f, 75, 150, 40f, 0.35f, 1.5f, 40f, 35, 0.2f, 1f, 4.4f, 4.4f, 100, 100, 100, 100, 100),
    /** Leviathan — herd. */
    LEVIATHAN("leviathan", Kind.HERD, "leviathan", "leviathan", "leviathan", 90, 40, 1.0f, 1000, 5000, 400f, 0.40f, 1.5f, 5f, 40, 1f, 1f, 8f, 12f, 2500, 5000, 5000, 2500, 2500),
    /** Bonedog — beast. */
    BONEDOG("bonedog", Kind.BEAST, "bonedog", "bonedog", "dog", 35, 10, 1f, 30, 250, 40f, 0.35f, 0.85f, 55f, 90, 4f, 0.1f, 0.9f, 1.3f, 200, 200, 200, 200, 200),
    /** Boneyard wolf — beast. */
    BONEYARD_WOLF("boneyard_wolf", Kind.BEAST, "bonedog", "boneyard_wolf", "dog", 50, 40, 1f, 30, 250, 45f, 0.35f, 1.5f, 66f, 90, 4f, 0.1f, 0.9f, 1.3f, 200, 200, 200, 200, 200),
    /** Beak thing — beast. */
    BEAK_THING("beak_thing", Kind.BEAST, "beak_thing", "beak_thing", "beak", 60, 35, 1f, 100, 400, 40f, 0.30f, 1f, 20f, 170, 0.4f, 0.0f, 1.6f, 6.8f, 250, 400, 400, 400, 400),
    /** Crab — beast. */
    CRAB("crab", Kind.BEAST, "crab", "crab", "spider", 70, 40, 1f, 250, 250, 1f, 1f, 1f, 25f, 50, 1f, 1f, 3.4f, 2.2f, 200, 200, 200, 200, 200),
    /** Megacrab — beast. */
    MEGACRAB("megacrab", Kind.BEAST, "crab", "crab", "spider", 50, 50, 2.2f, 250, 250, 100f, 1.5f, 2.25f, 5f, 50, 1f, 1f, 3.4f, 2.2f, 200, 200, 200, 200, 200),
    /** Blood spider — beast. */
    BLOOD_SPIDER("blood_spider", Kind.BEAST, "spider", "blood_spider", "spider", 5, 40, 1f, 20, 50, 1f, 0.15f, 0.3f, 60f, 100, 1f, 1f, 2.4f, 2.8f, 100, 100, 100, 100, 100),
    /** Skin spider — beast. */
    SKIN_SPIDER("skin_spider", Kind.BEAST, "spider", "skin_spider", "spider", 20, 40, 1f, 20, 50, 6f, 0.2f, 1f, 40f, 100, 1f, 1f, 2.4f, 2.8f, 100, 100, 100, 100, 100),
    /** Gorillo — beast. */
    GORILLO("gorillo", Kind.BEAST, "gorillo", "gorillo", "gorillo", 50, 60, 1f, 50, 450, 60f, 0.25f, 0.85f, 30f, 80, 0.5f, 1f, 2.2f, 2.1f, 300, 400, 400, 400, 200),
    /** Black gorillo — beast. */
    BLACK_GORILLO("black_gorillo", Kind.BEAST, "gorillo", "black_gorillo", "gorillo", 80, 80, 1f, 50, 300, 40f, 0.3f, 1.1f, 30f, 80, 0.5f, 1f, 2.2f, 2.1f, 300, 400, 400, 400, 200),
    /** Land bat — beast. */
    LAND_BAT("land_bat", Kind.BEAST, "land_bat", "land_bat", "spider", 50, 60, 1f, 50, 100, 60f, 0.25f, 0.85f, 30f, 80, 4.0f, 0.1f, 1.2f, 1.2f, 300, 400, 400, 400, 200),
    /** Raptor — beast. */
    RAPTOR("raptor", Kind.BEAST, "raptor", "raptor", "duck", 45, 30, 1f, 30, 250, 8f, 0.5f, 1.5f, 50f, 45, 4f, 0.1f, 1f, 1.5f, 100, 100, 100, 100, 100),
    /** Skimmer — beast. */
    SKIMMER("skimmer", Kind.BEAST, "skimmer", "skimmer", "spider", 20, 35, 1f, 20, 200, 8f, 0.2f, 0.8f, 40f, 100, 0.8f, 1f, 4.0f, 3.6f, 300, 300, 300, 300, 300),
    /** Robot spider — beast. */
    ROBOT_SPIDER("robot_spider", Kind.BEAST, "robot_spider", "robot_spider", "ironspider", 70, 40, 1f, 250, 250, 100f, 1f, 1f, 25f, 50, 1f, 1f, 3.6f, 2.1f, 200, 200, 200, 200, 200),
    /** Security spider — beast. */
    SECURITY_SPIDER("security_spider", Kind.BEAST, "robot_spider", "security_spider", "ironspider", 70, 60, 1f, 250, 250, 100f, 0.6f, 0.6f, 25f, 50, 1f, 1f, 3.6f, 2.1f, 200, 200, 200, 200, 200),

    /** Horse — herd. */
    HORSE("horse", Kind.HERD, "horse", "horse", "horse", 20, 5, 2.0f, 40, 90, 1f, 0.55f, 1.1f, 40f, 100, 0f, 1f, 1.27f, 1.45f, 40, 60, 50, 35, 35),
    /** Donkey — herd. */
    DONKEY("donkey", Kind.HERD, "donkey", "donkey", "horse", 20, 5, 2f, 30, 70, 1f, 0.45f, 0.87f, 40f, 80, 0.0f, 1f, 1.6f, 1.72f, 35, 50, 45, 30, 30);

    /** Herd animals can be fed; beasts are predators. */
    public enum Kind { HERD, BEAST }

    /** Registry / resource id. */
    public final String id;
    /**
     * Drives feeding and predation: isFood accepts food only for HERD, and hunts only targets HERD
     * prey.
     */
    public final Kind kind;
    /** Rig id, looked up through {@link AnimalRig#get}. */
    public final String rig;
    /** Base texture. */
    public final String texture;
    /** Voice key for the species' sounds. */
    public final String voice;
    /** Base strength attribute. */
    public final int strength;
    /** Base combat attribute. */
    public final int combat;
    /** Hit-point multiplier. */
    public final float hpMult;
    /** Range of the blood total an animal spawns with. */
    public final int minBlood;
    /**
     * Inclusive upper end of the spawn blood range; CRAB, MEGACRAB, ROBOT_SPIDER and
     * SECURITY_SPIDER set it equal to minBlood, giving a fixed total.
     */
    public final int maxBlood;
    /** Hit points of each body part. */
    public final int hpHead, hpChest, hpStomach, hpArm, hpLeg;
    /** Lifespan. */
    public final float lifespan;
    /**
     * scaleMax sets the full-grown size through adultHeight, and therefore whether a species
     * stomps or quakes.
     */
    public final float scaleMin, scaleMax; // scale_min / scale_max
    /**
     * Ordinary turning uses a quarter of this, clamped to 1..30, so GOAT's 77 gives 19.25. Combat
     * uses 0.6 of it, clamped to 3..40, so GOAT gets 40 instead of 46.2 and LEVIATHAN's 5 gives 3.
     */
    public final float turnRate;           // turn_rate → max turn speed
    /**
     * At 100 the walk speed is 0.10 + 0.16 = 0.26 and the run speed 0.3 per tick. Run speed
     * bottoms out at 0.08 below about 27 and tops out at 0.6 from 200.
     */
    public final int speedSkill;           // movement speed skill
    /**
     * Only the ratio matters for cutChance: BONEDOG's 4 against 0.1 cuts about 98% of the time. If
     * both are zero, every blow is blunt.
     */
    public final float cutMult, bluntMult; // cut_mult / blunt_mult → dealt type
    /**
     * adultHeight is height times scaleMax: LEVIATHAN's 12 * 1.5 = 18 both stomps (>= 4) and
     * quakes (>= 8), while CRAB's 2.2 * 1 does neither.
     */
    public final float width, height;      // base dimensions

    /**
     * Enum arguments are positional, so this order must match every entry. It differs from the
     * field order, because lifespan comes before the scales and the body-part hit points come
     * last.
     */
    AnimalSpecies(String id, Kind kind, String rig, String texture, String voice, int strength, int combat,
                   float hpMult, int minBlood, int maxBlood, float lifespan, float scaleMin, float scaleMax,
                   float turnRate, int speedSkill, float cutMult, float bluntMult, float width, float height,
                   int hpHead, int hpChest, int hpStomach, int hpArm, int hpLeg) {
        this.id = id; this.kind = kind; this.rig = rig; this.texture = texture; this.voice = voice;
        this.strength = strength; this.combat = combat; this.hpMult = hpMult;
        this.minBlood = minBlood; this.maxBlood = maxBlood;
        this.hpHead = hpHead; this.hpChest = hpChest; this.hpStomach = hpStomach;
        this.hpArm = hpArm; this.hpLeg = hpLeg;
        this.lifespan = lifespan; this.scaleMin = scaleMin; this.scaleMax = scaleMax;
        this.turnRate = turnRate; this.speedSkill = speedSkill;
        this.cutMult = cutMult; this.bluntMult = bluntMult; this.width = width; this.height = height;
    }

    /** Walk speed, derived from {@code speedSkill}. */
    public double moveSpeed() { return 0.10 + speedSkill * 0.0016; }

    /** Run speed per tick, derived from {@code speedSkill} and clamped to 0.08..0.6. */
    public double runPerTick() { return Math.max(0.08, Math.min(0.6, 0.3 * speedSkill / 100.0)); }

    /** Turn rate while in combat, degrees per tick, clamped to 3..40. */
    public float combatTurnPerTick() { return Math.max(3f, Math.min(40f, turnRate * 0.6f)); }

    /** Melee damage per strike, scaled by strength. */
    public double attackDamage() { return 1.5 + strength * 0.1; }

    /** Ordinary turn rate, degrees per tick, clamped to 1..30. */
    public float turnPerTick() { return Math.max(1f, Math.min(30f, turnRate * 0.25f)); }

    /** Chance a blow is delivered as a cut ({@code cutMult} vs {@code bluntMult}). */
    public float cutChance() { float t = cutMult + bluntMult; return t <= 0f ? 0f : cutMult / t; }

    /** Disposition toward others. */
    public enum Temper { AGGRESSIVE, WARNING, NEUTRAL, DEFENSIVE, SKITTISH }

    /** When a species is about. */
    public enum Activity { DAY, NIGHT, ALWAYS }

    /**
     * Any species not listed here becomes AGGRESSIVE. Only SKITTISH species flee.
     */
    public Temper temper() {
        return switch (this) {
            case GARRU -> Temper.WARNING;
            case BULL, RAPTOR -> Temper.NEUTRAL;
            case GOAT, HORSE, DONKEY -> Temper.SKITTISH;
            case SWAMP_TURTLE, LEVIATHAN -> Temper.DEFENSIVE;
            default -> Temper.AGGRESSIVE;
        };
    }

    /**
     * Any species not listed here is active by DAY.
     */
    public Activity activity() {
        return switch (this) {
            case BONEDOG, SKIMMER -> Activity.NIGHT;
            case CRAB, MEGACRAB, BLOOD_SPIDER, SKIN_SPIDER, LAND_BAT,
                 ROBOT_SPIDER, SECURITY_SPIDER -> Activity.ALWAYS;
            default -> Activity.DAY;
        };
    }

    /** Scent-tracking base range; zero for species that don't track blood. */
    public float bloodSmell() {
        // Species that don't track blood fall through to zero.
        return switch (this) {
            case BONEDOG, BONEYARD_WOLF, BEAK_THING -> 4f;
            case LAND_BAT -> 1.5f;
            default -> 0f;
        };
    }

    /** Extra melee reach. */
    public float reachBonus() { return this == SKIMMER ? 2.6f : 0f; }

    /** Goes to ground instead of prowling the surface. */
    public boolean burrows() { return this == SKIMMER; }

    /** False for horses and donkeys, true for every other species. */
    public boolean ownEntity() { return this != HORSE && this != DONKEY; }

    /** Full-grown height: base height times the maximum scale. */
    public float adultHeight() { return height * scaleMax; }

    /** Tall enough for its footfalls to stomp. */
    public boolean stomps() { return adultHeight() >= 4f; }

    /** Tall enough for its footfalls to shake the ground. */
    public boolean quakes() { return adultHeight() >= 8f; }

    /** Skittish species run away. */
    public boolean flees() { return temper() == Temper.SKITTISH; }

    /** Species that go about in packs. */
    public boolean pack() {
        // Species not listed here go about alone.
        return switch (this) {
            case RAPTOR, BONEDOG, ROBOT_SPIDER, SECURITY_SPIDER,
                 BLOOD_SPIDER, SKIN_SPIDER, LAND_BAT, BONEYARD_WOLF -> true;
            default -> false;
        };
    }

    /** Only herd animals take food. */
    public boolean isFood(ItemStack stack) {
        // Beasts refuse every item, so the kind check runs before the stack is read.
        if (kind != Kind.HERD) return false;
        Item item = stack.m_41720_();
        return item == Items.f_42405_ || item == Items.f_42129_
                || item == KMaterial.GREENFRUIT.item();
    }

    /** A predatory species treats a herd animal as prey, unless the prey is more
     *  than 1.5 times as strong. */
    public boolean hunts(AnimalSpecies prey) {
        // Only these five predators ever hunt, whatever their kind or temper.
        boolean predator = switch (this) {
            case BONEDOG, BONEYARD_WOLF, BEAK_THING, CRAB, MEGACRAB -> true;
            default -> false;
        };
        // The strength limit is inclusive: BEAK_THING at 60 still hunts LEVIATHAN at 90, since 90
        // <= 60 * 1.5. MEGACRAB at 50 hunts BULL at 70 but not GARRU... no wait — MEGACRAB at 50
        // allows prey up to 75, so it hunts both BULL at 70 and GARRU at 60.
        return predator && prey.kind == Kind.HERD && prey.strength <= strength * 1.5f;
    }

    /**
     * Linear scan that returns null for an unknown or null id. The first match wins, and every id
     * is currently distinct.
     */
    public static AnimalSpecies byId(String id) {
        for (AnimalSpecies s : values()) if (s.id.equals(id)) return s;
        return null;
    }
}
