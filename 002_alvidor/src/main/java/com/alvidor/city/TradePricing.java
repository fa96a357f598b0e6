package com.alvidor.city;

import com.alvidor.animal.AnimalCrateItem;
import com.alvidor.animal.HorseCrateItem;
import com.alvidor.block.building.KenshiBuildingBlocks;
import com.alvidor.block.building.KenshiBuildingVariants;
import com.alvidor.block.power.PowerType;
import com.alvidor.combat.WeaponSpec;
import com.alvidor.combat.kenshi.ArmourStats;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.ProstheticItem;
import com.alvidor.item.WeaponQuality;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.production.CostModel;
import com.alvidor.production.KCrop;
import com.alvidor.production.KFood;
import com.alvidor.production.KMaterial;
import com.alvidor.production.StationType;
import com.alvidor.production.StorageType;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.HorseArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What an item costs to buy and fetches when sold. Base prices by item, then
 * derived from what the item is: armour by material and slot, tools by tier,
 * enchanted books by what they carry, food by its nutrition.
 */
public final class TradePricing {
    private TradePricing() {}

    /** Explicit base prices (buy). Anything not listed falls back to derivation. */
    public static final Map<String, Integer> PRICES = Map.ofEntries(
        Map.entry("minecraft:iron_ingot", 7), Map.entry("minecraft:raw_iron", 3),
        Map.entry("minecraft:copper_ingot", 5), Map.entry("minecraft:raw_copper", 2),
        Map.entry("minecraft:gold_ingot", 8), Map.entry("minecraft:arrow", 1),
        Map.entry("minecraft:torch", 1), Map.entry("minecraft:amethyst_shard", 8),
        Map.entry("minecraft:bone", 2), Map.entry("minecraft:string", 1),
        Map.entry("minecraft:oak_planks", 1), Map.entry("minecraft:stone", 1),
        Map.entry("minecraft:sandstone", 1), Map.entry("minecraft:glass", 2),
        Map.entry("minecraft:ladder", 1), Map.entry("minecraft:bow", 8),
        Map.entry("minecraft:shield", 8),
        // medicine
        Map.entry("alvidor:basic_first_aid_kit", 10),
        Map.entry("alvidor:standard_first_aid_kit", 25),
        Map.entry("alvidor:advanced_first_aid_kit", 60),
        Map.entry("alvidor:splint_kit", 20),
        Map.entry("alvidor:advanced_splint_kit", 45),
        // sharpening
        Map.entry("alvidor:whetstone", 30),
        // smithing
        Map.entry("minecraft:netherite_scrap", 60),
        Map.entry("alvidor:valkyrie_plate", 3600),
        Map.entry("alvidor:valkyrie_helmet", 900),
        Map.entry("alvidor:valkyrie_legplates", 1500),
        // fireworks, dyes, coal and leather
        Map.entry("minecraft:firework_rocket", 6),
        Map.entry("minecraft:white_dye", 4), Map.entry("minecraft:orange_dye", 4),
        Map.entry("minecraft:magenta_dye", 4), Map.entry("minecraft:light_blue_dye", 4),
        Map.entry("minecraft:yellow_dye", 4), Map.entry("minecraft:lime_dye", 4),
        Map.entry("minecraft:pink_dye", 4), Map.entry("minecraft:gray_dye", 4),
        Map.entry("minecraft:light_gray_dye", 4), Map.entry("minecraft:cyan_dye", 4),
        Map.entry("minecraft:purple_dye", 4), Map.entry("minecraft:blue_dye", 4),
        Map.entry("minecraft:brown_dye", 4), Map.entry("minecraft:green_dye", 4),
        Map.entry("minecraft:red_dye", 4), Map.entry("minecraft:black_dye", 4),
        Map.entry("minecraft:coal", 4), Map.entry("minecraft:leather", 5),
        // keys and lockpicks
        Map.entry("alvidor:kenshi_key", 8), Map.entry("alvidor:kenshi_lockpick", 6),
        // doors
        Map.entry("alvidor:kenshi_door", 8), Map.entry("alvidor:kenshi_barn_door", 12),
        Map.entry("alvidor:kenshi_door_3x2", 18), Map.entry("alvidor:kenshi_door_3x3", 24),
        Map.entry("alvidor:kenshi_door_4x2", 28), Map.entry("alvidor:kenshi_door_4x3", 36),
        // engineering
        Map.entry("alvidor:kenshi_wrench", 10),
        // timber
        Map.entry("alvidor:dustwood_planks", 2),
        Map.entry("alvidor:ironwood_planks", 2),
        Map.entry("alvidor:ashwood_planks", 2),
        Map.entry("alvidor:copperwood_planks", 2),
        Map.entry("alvidor:dustwood_log", 3),
        // sands
        Map.entry("alvidor:black_sand", 1), Map.entry("alvidor:white_sand", 1),
        Map.entry("alvidor:red_sand", 1),
        // farming
        Map.entry("minecraft:white_wool", 3), Map.entry("minecraft:wheat_seeds", 1),
        Map.entry("minecraft:wheat", 1), Map.entry("minecraft:beetroot_seeds", 1),
        Map.entry("minecraft:bone_meal", 2),
        // workstations
        Map.entry("minecraft:anvil", 40), Map.entry("minecraft:enchanting_table", 60),
        // music discs
        Map.entry("alvidor:music_disc_duel", 150),
        Map.entry("alvidor:music_disc_error_code", 150),
        Map.entry("alvidor:music_disc_fall_empire", 180),
        Map.entry("alvidor:music_disc_fertile_remix", 150),
        Map.entry("alvidor:music_disc_nenavist", 150),
        Map.entry("alvidor:music_disc_toughness", 150),
        // repair kits
        Map.entry("alvidor:repair_kit", 50),
        Map.entry("alvidor:authentic_skeleton_repair_kit", 18),
        // maps and the city beacon
        Map.entry("alvidor:old_map", 40),
        Map.entry("alvidor:city_beacon", 400),
        // mining
        Map.entry("alvidor:mine", 200),
        Map.entry("alvidor:ore_drill", 300),
        Map.entry("alvidor:ore_drill_2", 420),
        Map.entry("alvidor:ore_drill_3", 650),
        Map.entry("alvidor:terrain_scanner", 60),
        Map.entry("alvidor:sk_right_arm", 30), Map.entry("alvidor:sk_left_arm", 30),
        Map.entry("alvidor:sk_right_leg", 30), Map.entry("alvidor:sk_left_leg", 30),
        Map.entry("alvidor:smk_right_arm", 45), Map.entry("alvidor:smk_left_arm", 45),
        Map.entry("alvidor:smk_right_leg", 45), Map.entry("alvidor:smk_left_leg", 45),
        Map.entry("alvidor:soldier_right_arm", 40), Map.entry("alvidor:soldier_left_arm", 40),
        Map.entry("alvidor:soldier_right_leg", 40), Map.entry("alvidor:soldier_left_leg", 40),
        Map.entry("alvidor:screamer_right_arm", 25), Map.entry("alvidor:screamer_left_arm", 25),
        Map.entry("alvidor:screamer_right_leg", 25), Map.entry("alvidor:screamer_left_leg", 25)
    );

    /**
     * Rules: an empty or unpriced stack (0) sells for 0, and anything priced sells for at least 1.
     */
    public static int sellPriceOf(ItemStack stack) {
        // the city beacon sells at a fixed rate; everything else sells for half its buy price
        if (stack.m_41720_() == KenshiItems.CITY_BEACON.get()) return 67;
        int base = priceOf(stack);
        if (base <= 0) return 0;
        // Integer halving rounds down, so a buy price of 7 sells for 3 and a buy price of 1 still
        // sells for 1.
        return Math.max(1, base / 2);
    }

    /**
     * The checks run in a fixed order and the first match wins. Books, crates and prosthetics come
     * before the PRICES table, and that table comes before every derived price.
     */
    public static int priceOf(ItemStack stack) {
        if (stack.m_41619_()) return 0;
        // Enchanted books have no static price - value them by what's written in them.
        if (stack.m_41720_() == Items.f_42690_) {
            int total = 0;
            for (var e : EnchantmentHelper.m_44831_(stack).entrySet())
                total += enchantValue(e.getKey(), e.getValue());
            // The total is clamped to [1, 1000]. A book with no enchantments costs 1, Sharpness
            // III costs 600, and Mending together with anything else hits the 1000 ceiling.
            return Math.min(1000, Math.max(1, total));
        }
        // animal crates use their stock's or breed's price
        if (stack.m_41720_() instanceof AnimalCrateItem crate) return crate.stock().price;
        if (stack.m_41720_() instanceof HorseCrateItem horse) return horse.breed().price;
        // This is the item's registry id, and every lookup below is keyed on it.
        ResourceLocation loc = stack.m_41720_().m_204114_().m_205785_().m_135782_();

        // prosthetic limbs price themselves per stack
        if (stack.m_41720_() instanceof ProstheticItem limb) return limb.price(stack);

        // A PRICES entry overrides all the namespace-based pricing below. Ids outside alvidor
        // fall straight through to derivedPrice.
        Integer explicit = PRICES.get(loc.toString());
        if (explicit != null) return explicit;

        // production materials, foods and crop seeds
        if ("alvidor".equals(loc.m_135827_())) {
            KMaterial mat = KMaterial.byId(loc.m_135815_());
            if (mat != null) return mat.price;
            KFood food = KFood.byId(loc.m_135815_());
            if (food != null) return food.price;
            // "_seeds" is six characters long, so for an id "abc_seeds" the crop looked up is
            // "abc". Any seed whose crop exists costs a flat 3.
            if (loc.m_135815_().endsWith("_seeds") && KCrop.byId(
                loc.m_135815_().substring(0, loc.m_135815_().length() - 6)) != null) return 3;
        }
        if ("alvidor".equals(loc.m_135827_())) {
            WeaponSpec spec = WeaponSpec.of(loc.m_135815_());
            // Weapons are priced by the quality read from this stack.
            if (spec != null) return spec.shopPrice(WeaponQuality.get(stack));
        }
        // building blocks
        if ("alvidor".equals(loc.m_135827_())) {
            // The variant maps are tried in this order, so an id found in more than one map takes
            // the first map's price.
            String p = loc.m_135815_();
            if (KenshiBuildingVariants.SLABS.containsKey(p)) return 1;
            if (KenshiBuildingVariants.STAIRS.containsKey(p)) return 2;
            if (KenshiBuildingVariants.WALLS.containsKey(p)) return 1;
            if (KenshiBuildingVariants.DECOR.containsKey(p))
                return p.equals("kenshi_glow_panel") ? 6 : 3;
            if (KenshiBuildingBlocks.BLOCKS.containsKey(p)) return 2;
        }
        // stations, storage and power blocks
        if ("alvidor".equals(loc.m_135827_())) {
            // A result of 0 means the id is not a station, storage or power block, so pricing
            // falls through.
            int built = buildBlockPrice(loc.m_135815_());
            if (built > 0) return built;
        }
        // curated shop price; Kenshi armour scales it by level and never drops
        // below its derived price
        if ("alvidor".equals(loc.m_135827_())) {
            // For Kenshi armour the level factor is 0.7 + level/100 (level 30 gives x1.0). If
            // curated is 0, the derived price wins.
            int curated = CostModel.shopPrice(stack.m_41720_());
            if (stack.m_41720_() instanceof KenshiArmorItem)
                return Math.max(derivedPrice(stack),
                                (int) Math.round(curated * (0.7 + KenshiArmorItem.level(stack) / 100.0)));
            // Anything else with no curated price (0) falls through to derivedPrice.
            if (curated > 0) return curated;
        }
        return derivedPrice(stack);
    }

    /** Buy price of station, storage and power blocks, 0 = not one of them. */
    private static int buildBlockPrice(String path) {
        StationType st = StationType.byId(path);
        if (st != null)
            return switch (st.id) {
                case "well" -> 60;
                case "stove", "fish_drying_rack" -> 80;
                default -> st.mode == StationType.Mode.AUTO
                    ? 260 : 120;
            };
        // The first StorageType whose id equals the path sets the price.
        for (StorageType stc : StorageType.values())
            if (stc.id.equals(path))
                return stc.id.equals("grain_silo") ? 90 : 45;
        for (PowerType pt : PowerType.values())
            if (pt.id.equals(path))
                return switch (pt.kind) {
                    case GENERATOR -> 180;
                    // Any wind id containing "small" anywhere costs 160.
                    case WIND -> pt.id.contains("small") ? 160 : 320;
                    case BATTERY -> 220;
                    case LIGHT -> 35;
                };
        return 0;
    }

    /** Base raw-worth of a vanilla tool tier. */
    private static int tierBase(Tier tier) {
        if (tier == Tiers.WOOD) return 3;
        if (tier == Tiers.STONE) return 6;
        if (tier == Tiers.IRON) return 16;
        if (tier == Tiers.GOLD) return 12;
        if (tier == Tiers.DIAMOND) return 70;
        if (tier == Tiers.NETHERITE) return 160;
        // modded tier: infer from its stats
        double v = tier.m_6609_() * 0.035 + tier.m_6631_() * 6.0 + tier.m_6604_() * 3.0;
        return Math.max(3, (int) Math.round(v));
    }

    /** Base piece cost of an armour material (per 1 piece, before slot factor). */
    private static int armorBase(ArmorMaterial material) {
        // Vanilla materials are matched by identity, and anything else goes to unknownArmorBase.
        if (material == ArmorMaterials.LEATHER) return 28;
        if (material == ArmorMaterials.CHAIN) return 56;
        if (material == ArmorMaterials.IRON) return 72;
        if (material == ArmorMaterials.GOLD) return 56;
        if (material == ArmorMaterials.TURTLE) return 80;
        if (material == ArmorMaterials.DIAMOND) return 300;
        if (material == ArmorMaterials.NETHERITE) return 680;
        // modded / unknown material: infer from what it actually defends with
        return unknownArmorBase(material);
    }

    /** Estimate for an unknown material from its total defence, toughness,
     *  knockback resistance and chestplate durability. */
    private static int unknownArmorBase(ArmorMaterial m) {
        int defense = 0;
        // Defence is summed across every armour type, not read for one slot.
        for (ArmorItem.Type t : ArmorItem.Type.values()) defense += m.m_7366_(t);
        double v = defense * 1.1 + m.m_6651_() * 6.0 + m.m_6649_() * 60.0
                 + m.m_266425_(ArmorItem.Type.CHESTPLATE) * 0.02;
        // The result is scaled by 4 and floored at 16. A summed defence of 10 with every other
        // term 0 gives 11 x 4 = 44.
        return Math.max(16, (int) Math.round(v * 4.0));
    }

    /** Base piece price of Kenshi armour by material. */
    private static int kenshiArmorBase(ArmourStats.Material m) {
        // The switch has no default, so a new material must be priced here before the class
        // compiles.
        return switch (m) {
            case CLOTH -> 40;
            case LEATHER -> 56;
            case CHAIN -> 112;
            case PLATE -> 144;
        };
    }

    /** Price factor by slot: chest carries the most material. */
    private static double slotFactor(EquipmentSlot slot) {
        // Hand slots fall to the default of 1.0. An iron chestplate comes to 72 x 1.6 = 115.2,
        // which rounds to 115.
        return switch (slot) {
            case CHEST -> 1.6;
            case LEGS -> 1.4;
            case FEET -> 0.9;
            case HEAD -> 1.0;
            default -> 1.0;
        };
    }

    /** Price multiplier for faction armour sets, by item id prefix. */
    private static double armorPrestige(String path) {
        // Only prefixes of the item path are matched, and the first match decides the multiplier.
        if (path.startsWith("heavy_samurai")) return 3.0;
        if (path.startsWith("samurai")) return 2.0;
        if (path.startsWith("holy_nation")) return 1.6;
        if (path.startsWith("police")) return 1.25;
        return 1.0;
    }

    /** Price anything we don't list explicitly from what it is. */
    private static int derivedPrice(ItemStack stack) {
        Item item = stack.m_41720_();
        // Kenshi armour is checked before plain ArmorItem so it gets its own pricing
        if (item instanceof KenshiArmorItem kai)
            return Math.max(1, (int) Math.round(
                kenshiArmorBase(kai.spec.material())
                * slotFactor(kai.m_40402_())
                * armorPrestige(item.m_204114_().m_205785_().m_135782_().m_135815_())
                * (0.7 + KenshiArmorItem.level(stack) / 100.0)));
        if (item instanceof ArmorItem armor)
            return Math.max(1, (int) Math.round(armorBase(armor.m_40401_())
                                                * slotFactor(armor.m_40402_())));
        if (item instanceof HorseArmorItem ha) {
            // Four vanilla horse armours are fixed. Any other horse armour is m_41368_ x 130,
            // never below 100.
            if (ha == Items.f_42654_) return 160;
            if (ha == Items.f_42651_) return 420;
            if (ha == Items.f_42652_) return 360;
            if (ha == Items.f_42653_) return 1500;
            return Math.max(100, ha.m_41368_() * 130);
        }
        if (item instanceof TieredItem tiered) {
            // per-class multiplier so a sword costs more than a same-tier axe/pick
            double cls = 1.0;
            // TieredItem subclasses not listed keep 1.0. An iron sword comes to 16 x 1.3 = 20.8,
            // which rounds to 21, and a stone shovel to 6 x 0.7 = 4.2, which rounds to 4.
            if (item instanceof SwordItem) cls = 1.3;
            else if (item instanceof AxeItem) cls = 1.1;
            else if (item instanceof PickaxeItem) cls = 1.0;
            else if (item instanceof ShovelItem) cls = 0.7;
            else if (item instanceof HoeItem) cls = 0.7;
            return Math.max(1, (int) Math.round(tierBase(tiered.m_43314_()) * cls));
        }
        // food: priced from its nutrition
        FoodProperties fp = item.getFoodProperties(stack, null);
        if (fp != null) return Math.max(1, (int) Math.round(fp.m_38744_() * 0.5));
        // A result of 0 marks the item as unpriced, and sellPriceOf then returns 0 as well.
        return 0;
    }

    /** Book value of an enchantment: Mending is flat, the rest are priced per level. */
    private static int enchantValue(Enchantment ench, int level) {
        // Only the id path is compared, so an enchantment from any namespace whose path is
        // "sharpness" is also priced at 200 per level.
        String id = ForgeRegistries.ENCHANTMENTS.getKey(ench).m_135815_();
        // Mending is flat at every level, while the rest scale linearly with level.
        if (id.equals("mending")) return 900;
        int per = switch (id) {
            case "sharpness" -> 200;
            case "protection" -> 150;
            case "looting" -> 100;
            case "fire_aspect" -> 80;
            case "knockback" -> 60;
            case "unbreaking" -> 40;
            default -> 50;
        };
        return per * level;
    }

    /** Build an enchanted book holding the given enchantment at the given level. */
    public static ItemStack enchantedBook(Enchantment ench, int level) {
        // priceOf values the result by reading its stored enchantments back.
        ItemStack book = new ItemStack(Items.f_42690_);
        EnchantedBookItem.m_41153_(book, new EnchantmentInstance(ench, level));
        return book;
    }
}
