/*
 * Prices items for city trade. priceOf finds a buy price by trying these sources in order:
 * enchanted-book valuation, the fixed PRICES table keyed by the full id string, the WeaponSpec
 * profile for "alvidor" ids, the building-variant tables, and finally derivedPrice's formulas for
 * armor, tiered items and food. A price of 0 means the stack is not traded. sellPriceOf builds on
 * priceOf by halving its result with a floor of 1, except for the city beacon. The class keeps no
 * mutable state, and enchantedBook builds book stacks whose value priceOf then computes from their
 * enchantments.
 */
package com.alvidor.city;

import com.alvidor.block.building.KenshiBuildingBlocks;
import com.alvidor.block.building.KenshiBuildingVariants;
import com.alvidor.combat.WeaponSpec;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.WeaponQuality;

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
 * Цены купли/продажи в городах.
 *
 * Продажа = половина цены покупки. Покупается только то, у чего есть цена:
 * {@link #priceOf} == 0 — вне продажи. Предметы без записи в прайсе (броня,
 * инструменты, еда) получают цену по формуле.
 */
public final class TradePricing {
    private TradePricing() {}

    /**
     * Explicit prices, checked before any weapon or formula pricing, so an entry here overrides
     * them. Keys must be the full "namespace:path" string that the id's toString() produces.
     * Map.ofEntries throws during class initialisation if a key is repeated.
     */
    public static final Map<String, Integer> PRICES = Map.ofEntries(
            // сырьё мира
            Map.entry("minecraft:iron_ingot", 7), Map.entry("minecraft:raw_iron", 3),
            Map.entry("minecraft:copper_ingot", 5), Map.entry("minecraft:raw_copper", 2),
            Map.entry("minecraft:gold_ingot", 8), Map.entry("minecraft:arrow", 1),
            Map.entry("minecraft:torch", 1), Map.entry("minecraft:amethyst_shard", 8),
            Map.entry("minecraft:bone", 2), Map.entry("minecraft:string", 1),
            // блоки
            Map.entry("minecraft:oak_planks", 1), Map.entry("minecraft:stone", 1),
            Map.entry("minecraft:sandstone", 1), Map.entry("minecraft:glass", 2),
            Map.entry("minecraft:ladder", 1),
            // оружие ванилы
            Map.entry("minecraft:bow", 8), Map.entry("minecraft:shield", 8),
            // медицина
            Map.entry("alvidor:basic_first_aid_kit", 10),
            Map.entry("alvidor:standard_first_aid_kit", 25),
            Map.entry("alvidor:advanced_first_aid_kit", 60),
            Map.entry("alvidor:splint_kit", 20),
            Map.entry("alvidor:advanced_splint_kit", 45),
            Map.entry("minecraft:crossbow", 14),
            // редкие предметы — по высокой цене
            Map.entry("minecraft:elytra", 1200),
            Map.entry("minecraft:firework_rocket", 6),
            // красители
            Map.entry("minecraft:white_dye", 4), Map.entry("minecraft:orange_dye", 4),
            Map.entry("minecraft:magenta_dye", 4), Map.entry("minecraft:light_blue_dye", 4),
            Map.entry("minecraft:yellow_dye", 4), Map.entry("minecraft:lime_dye", 4),
            Map.entry("minecraft:pink_dye", 4), Map.entry("minecraft:gray_dye", 4),
            Map.entry("minecraft:light_gray_dye", 4), Map.entry("minecraft:cyan_dye", 4),
            Map.entry("minecraft:purple_dye", 4), Map.entry("minecraft:blue_dye", 4),
            Map.entry("minecraft:brown_dye", 4), Map.entry("minecraft:green_dye", 4),
            Map.entry("minecraft:red_dye", 4), Map.entry("minecraft:black_dye", 4),
            Map.entry("minecraft:coal", 4),
            Map.entry("minecraft:leather", 2),
            // ключи/отмычки
            Map.entry("alvidor:kenshi_key", 8), Map.entry("alvidor:kenshi_lockpick", 6),
            // двери: цена растёт с размером
            Map.entry("alvidor:kenshi_door", 8),
            Map.entry("alvidor:kenshi_barn_door", 12),
            Map.entry("alvidor:kenshi_door_3x2", 18),
            Map.entry("alvidor:kenshi_door_3x3", 24),
            Map.entry("alvidor:kenshi_door_4x2", 28),
            Map.entry("alvidor:kenshi_door_4x3", 36),
            Map.entry("alvidor:kenshi_wrench", 10),
            // доски и брёвна деревьев мира
            Map.entry("alvidor:dustwood_planks", 2), Map.entry("alvidor:ironwood_planks", 2),
            Map.entry("alvidor:ashwood_planks", 2), Map.entry("alvidor:copperwood_planks", 2),
            Map.entry("alvidor:dustwood_log", 3),
            // песок мира
            Map.entry("alvidor:black_sand", 1), Map.entry("alvidor:white_sand", 1),
            Map.entry("alvidor:red_sand", 1),
            // ферма
            Map.entry("minecraft:white_wool", 3),
            Map.entry("minecraft:wheat_seeds", 1), Map.entry("minecraft:wheat", 1),
            Map.entry("minecraft:beetroot_seeds", 1), Map.entry("minecraft:bone_meal", 2),
            // верстаки
            Map.entry("minecraft:anvil", 40), Map.entry("minecraft:enchanting_table", 60),
            // пластинки
            Map.entry("alvidor:music_disc_duel", 150), Map.entry("alvidor:music_disc_error_code", 150),
            Map.entry("alvidor:music_disc_fall_empire", 180),
            Map.entry("alvidor:music_disc_fertile_remix", 150), Map.entry("alvidor:music_disc_nenavist", 150),
            Map.entry("alvidor:music_disc_toughness", 150),
            // ремонт и протезы
            Map.entry("alvidor:repair_kit", 50),
            Map.entry("alvidor:prosthetic_arm", 80), Map.entry("alvidor:prosthetic_leg", 80),
            // городские устройства
            Map.entry("alvidor:city_beacon", 400), Map.entry("alvidor:ore_drill", 200),
            Map.entry("alvidor:quarry", 100));

    /** Цена продажи; маяк города выкупается по фиксированной цене, а не за половину цены покупки. */
    public static int sellPriceOf(ItemStack stack) {
        // The beacon would otherwise sell for 200, half its listed 400. It is caught before
        // priceOf and sold at a fixed 67.
        if (stack.m_41720_() == KenshiItems.CITY_BEACON.get()) return 67;
        int base = priceOf(stack);
        // Unpriced items (0) stay unsellable. Any priced item sells for at least 1, and odd prices
        // round down: 1 → 1, 7 → 3, 25 → 12.
        return base <= 0 ? 0 : Math.max(1, base / 2);
    }

    /** Цена покупки предмета, 0 = товар вне продажи. */
    public static int priceOf(ItemStack stack) {
        // Stacks for which m_41619_ is true are priced 0 before any item or id is examined.
        if (stack.m_41619_()) return 0;
        // книги зачарований — сумма ценности зачарований, от 1 до 1000
        if (stack.m_41720_() == Items.f_42690_) {
            int total = 0;
            for (Map.Entry<Enchantment, Integer> ench : EnchantmentHelper.m_44831_(stack).entrySet()) {
                total += enchantValue(ench.getKey(), ench.getValue());
            }
            // Each enchantment adds its enchantValue. The total is clamped to 1..1000, so a book
            // with no enchantments still costs 1, and Sharpness V (5 × 200) reaches the 1000 cap.
            return Math.min(1000, Math.max(1, total));
        }
        // The id string built here is the lookup key for PRICES, and its two parts drive the
        // "alvidor" branches below.
        ResourceLocation loc = stack.m_41720_().m_204114_().m_205785_().m_135782_();
        Integer p = PRICES.get(loc.toString());
        // A listed price returns immediately, so the weapon and formula paths below never see
        // listed items.
        if (p != null) return p;
        // наше оружие — по профилю оружия и качеству
        if ("alvidor".equals(loc.m_135827_())) {
            // WeaponSpec.of returns null for paths with no weapon profile, and those fall through
            // to the building checks. The stack's WeaponQuality matters only for profiled weapons.
            WeaponSpec spec = WeaponSpec.of(loc.m_135815_());
            if (spec != null) return spec.shopPrice(WeaponQuality.get(stack));
        }
        // наши строительные блоки, срезы, ступени и декор — дёшево
        if ("alvidor".equals(loc.m_135827_())) {
            String path = loc.m_135815_();
            // Tables are checked in the order slabs, stairs, decor, full blocks, so a path present
            // in more than one table takes the first match's price.
            if (KenshiBuildingVariants.SLABS.containsKey(path))
                return 1;
            if (KenshiBuildingVariants.STAIRS.containsKey(path))
                return 2;
            if (KenshiBuildingVariants.DECOR.containsKey(path))
                return path.equals("kenshi_glow_panel") ? 6 : 3; // светопанель дороже прочего декора
            if (KenshiBuildingBlocks.BLOCKS.containsKey(path))
                return 2;
        }
        // Every id not resolved above, vanilla or "alvidor", ends here and may still be priced 0.
        return derivedPrice(stack);
    }

    /** Базовая цена инструмента по материалу; для прочих — по прочности, бонусу урона и уровню. */
    private static int tierBase(Tier t) {
        // Vanilla tiers are matched by identity. Any other Tier goes through the weighted formula:
        // for example, values 500, 2 and 3 give 17.5 + 12 + 9 = 38.5, rounded to 39, and the
        // result is never below 3.
        if (t == Tiers.WOOD) return 3;
        if (t == Tiers.STONE) return 6;
        if (t == Tiers.IRON) return 16;
        if (t == Tiers.GOLD) return 12;
        if (t == Tiers.DIAMOND) return 70;
        if (t == Tiers.NETHERITE) return 160;
        double v = t.m_6609_() * 0.035 + t.m_6631_() * 6.0 + t.m_6604_() * 3.0;
        return Math.max(3, (int) Math.round(v));
    }

    /** Базовая цена брони по материалу. */
    private static int armorBase(ArmorMaterial m) {
        // Vanilla materials are matched by identity, and every other material is priced by
        // unknownArmorBase.
        if (m == ArmorMaterials.LEATHER) return 7;
        if (m == ArmorMaterials.CHAIN) return 14;
        if (m == ArmorMaterials.IRON) return 18;
        if (m == ArmorMaterials.GOLD) return 14;
        if (m == ArmorMaterials.TURTLE) return 20;
        if (m == ArmorMaterials.DIAMOND) return 75;
        if (m == ArmorMaterials.NETHERITE) return 170;
        return unknownArmorBase(m);
    }

    /** Для прочих материалов: по защите, твёрдости, сопротивлению отбрасыванию и прочности нагрудника. */
    private static int unknownArmorBase(ArmorMaterial m) {
        int defence = 0;
        // Sums m_7366_ across every ArmorItem.Type value, not just the slot being priced, so all
        // pieces of one material share the same base.
        for (ArmorItem.Type type : ArmorItem.Type.values()) defence += m.m_7366_(type);
        // Worked example: a summed 12, m_6651_ 1, m_6649_ 0 and chestplate m_266425_ 300 give 13.2
        // + 6 + 0 + 6 = 25.2, rounded to 25. The result never drops below 4.
        double v = defence * 1.1 + m.m_6651_() * 6.0 + m.m_6649_() * 60.0
                + m.m_266425_(ArmorItem.Type.CHESTPLATE) * 0.02;
        return Math.max(4, (int) Math.round(v));
    }

    /**
     * Multiplier that derivedPrice applies to an armor base. Slots other than the four armor slots
     * fall to the default 1.0.
     */
    private static double slotFactor(EquipmentSlot s) {
        return switch (s) {
            case CHEST -> 1.6;
            case LEGS -> 1.4;
            case HEAD -> 1.0;
            case FEET -> 0.9;
            default -> 1.0;
        };
    }

    /** Цена по формуле: броня, инструменты/оружие, еда. */
    private static int derivedPrice(ItemStack stack) {
        Item item = stack.m_41720_();
        if (item instanceof ArmorItem a) {
            // Armor price is the material base times the slot factor: an iron chestplate is 18 ×
            // 1.6 = 28.8 → 29, and iron boots are 18 × 0.9 = 16.2 → 16.
            return Math.max(1, (int) Math.round(armorBase(a.m_40401_()) * slotFactor(a.m_40402_())));
        }
        if (item instanceof TieredItem ti) {
            // Tiered items that are none of the five listed kinds keep k = 1.0.
            double k = 1.0;
            if (item instanceof SwordItem) k = 1.3;
            else if (item instanceof AxeItem) k = 1.1;
            else if (item instanceof PickaxeItem) k = 1.0;
            else if (item instanceof ShovelItem) k = 0.7;
            else if (item instanceof HoeItem) k = 0.7;
            // For example, an iron sword is 16 × 1.3 = 20.8 → 21, and a diamond shovel is 70 × 0.7
            // = 49.
            return Math.max(1, (int) Math.round(tierBase(ti.m_43314_()) * k));
        }
        // Food properties are requested with a null entity. Food costs half of m_38744_, rounded
        // half up, with a floor of 1, so 5 → 3 and 1 → 1.
        FoodProperties food = item.getFoodProperties(stack, null);
        if (food != null) return Math.max(1, (int) Math.round(food.m_38744_() * 0.5));
        return 0; // не броня, не инструмент и не еда — вне торговли
    }

    private static int enchantValue(Enchantment ench, int level) {
        // Only the registry path is used, so the namespace is ignored. Paths not listed below are
        // worth 50 per level.
        String id = ForgeRegistries.ENCHANTMENTS.getKey(ench).m_135815_();
        // Mending is a flat 900 whatever its level, already close to the 1000 book cap.
        if (id.equals("mending")) return 900;
        int perLevel = switch (id) {
            case "sharpness" -> 200;
            case "protection" -> 150;
            case "looting" -> 100;
            case "fire_aspect" -> 80;
            case "knockback" -> 60;
            case "unbreaking" -> 40;
            default -> 50;
        };
        // For example, Protection IV = 600 and Unbreaking III = 120.
        return perLevel * level;
    }

    /** Книга с одним зачарованием заданного уровня. */
    public static ItemStack enchantedBook(Enchantment ench, int level) {
        // The returned book carries just this one enchantment, so priceOf values it as
        // enchantValue(ench, level) clamped to 1..1000.
        ItemStack book = new ItemStack(Items.f_42690_);
        EnchantedBookItem.m_41153_(book, new EnchantmentInstance(ench, level));
        return book;
    }
}
