/*
 * Models each production station kind as an enum constant. Each constant carries an id, a work
 * mode, a power figure, a governing skill, a quality ceiling, a body footprint built by box() and
 * a deferred supplier of its recipes. The supplier only runs on the first recipes() call, and the
 * result is then cached as an immutable list. Several helpers generate recipes from other catalogs
 * instead of listing them by hand: the building block definitions, the KenshiArmors registry, the
 * WeaponSpec catalog and StorageType. retime() derives the manual and automatic variants of an
 * existing list by scaling its times. byId(), rig(), mine(), mineRate() and armourBench() give
 * lookups and per-station settings on top of the constants.
 */
package com.alvidor.production;

import com.alvidor.block.building.KenshiBuildingBlocks;
import com.alvidor.combat.WeaponSpec;
import com.alvidor.combat.kenshi.ArmourStats;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.item.armor.KenshiArmors;
import com.alvidor.skills.KenshiSkill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.SoundType;
import net.minecraftforge.registries.RegistryObject;

/** Типы производственных станций и их рецепты. */
public enum StationType {

    // ── Первичная переработка ──
    IRON_REFINERY ("iron_refinery", Mode.AUTO, -15, KenshiSkill.LABOURING, 0,
            box(1, 1, 0, 1, 2), StationType::ironRefining),
    /**
     * Reuses the automatic refinery's list through slower(), so every time is multiplied by 1.8
     * and rounded. iron_plates goes from 300 to 540 ticks and each metal building block from 120
     * to 216. box(0,1,0,0,1) gives a two-cell body: the host plus one cell at x+1.
     */
    MANUAL_IRON_REFINERY("manual_iron_refinery", Mode.MANUAL, 0, KenshiSkill.LABOURING, 0,
            box(0, 1, 0, 0, 1), () -> slower(ironRefining())),
    /**
     * The second in() passes two ids under one count. The wool comment in weaving() shows that
     * such a multi-id entry accepts any of its ids, and the same pattern is used below for meats,
     * logs, stones and planks.
     */
    STEEL_REFINERY("steel_refinery", Mode.AUTO, -20, KenshiSkill.LABOURING, 0,
            box(1, 1, 0, 1, 2), () -> List.of(StationRecipe.make("steel_bars")
                    .in(2, "iron_plates").in(1, "minecraft:coal", "minecraft:charcoal").ticks(360).build())),
    /**
     * box(1,1,0,1,3) spans x from -1 to 1 (3), z from 0 to 1 (2) and y from 0 to 2 (3), so the
     * body holds 3*2*3 = 18 cells, the host included.
     */
    STONE_PROCESSOR("stone_processor", Mode.AUTO, -10, KenshiSkill.LABOURING, 0,
            box(1, 1, 0, 1, 3), StationType::stoneProcessing),
    /**
     * slower() turns building_materials from 240 into 432 ticks and each stone block from 120 into
     * 216. rig() also maps this constant onto the manual iron refinery's rig.
     */
    MANUAL_STONE_PROCESSOR("manual_stone_processor", Mode.MANUAL, 0, KenshiSkill.LABOURING, 0,
            box(0, 1, 0, 0, 1), () -> slower(stoneProcessing())),
    /**
     * copper_alloy made here feeds engineering_bench, hemp_processor, robotics_bench and many
     * assembly recipes, so this bench sits early in the tech chain.
     */
    COPPER_ALLOY_BENCH("copper_alloy_bench", Mode.MANUAL, 0, KenshiSkill.LABOURING, 0,
            box(0, 1, 0, 0, 1), () -> List.of(StationRecipe.make("copper_alloy")
                    .in(4, "minecraft:copper_ingot").in(1, "iron_plates").ticks(300).build())),

    // ── Ткачество ──
    FABRIC_LOOM ("fabric_loom", Mode.MANUAL, 0, KenshiSkill.LABOURING, 0,
            box(0, 1, 0, 0, 2), StationType::weaving),
    /**
     * faster() scales all three fabric recipes from 300 to 180 ticks. In assembly() this loom is
     * built by consuming a fabric_loom.
     */
    AUTO_LOOM("auto_loom", Mode.AUTO, -10, KenshiSkill.LABOURING, 0,
            box(1, 1, 0, 0, 2), () -> faster(weaving())),

    // ── Выделка кожи ──
    TANNING_BENCH ("tanning_bench", Mode.MANUAL, 0, KenshiSkill.LABOURING, 0,
            box(0, 1, 0, 0, 1), () -> List.of(
                    StationRecipe.make("minecraft:leather").in(2, "animal_skin").ticks(240).build(),
                    StationRecipe.make("minecraft:leather").in(4, "minecraft:rabbit_hide").ticks(240).build())),
    /**
     * box(0,0,0,0,2) has no horizontal extent, so the body is the host plus the single cell
     * directly above it.
     */
    HEMP_PROCESSOR("hemp_processor", Mode.MANUAL, 0, KenshiSkill.LABOURING, 0,
            box(0, 0, 0, 0, 2), () -> List.of(
                    StationRecipe.make("hashish").in(3, "hemp").ticks(300).build())),

    // ── Доспех ──
    CHAINMAIL_FABRICATOR("chainmail_fabricator", Mode.MANUAL, 0, KenshiSkill.ARMOUR_SMITHING, 0,
            box(0, 1, 0, 0, 1), () -> List.of(
                    StationRecipe.make("chainmail_sheet").in(2, "steel_bars").ticks(400).build())),
    /**
     * armour_plating made here is the input of PLATE armour recipes and of the Valkyrie workshop
     * and its assembly.
     */
    PLATE_SMITHY("plate_smithy", Mode.MANUAL, 0, KenshiSkill.ARMOUR_SMITHING, 0,
            box(0, 1, 0, 0, 2), () -> List.of(
                    StationRecipe.make("armour_plating").in(2, "steel_bars").ticks(500).build())),
    /**
     * armourBench(CLOTH) returns this constant, so cloth armour recipes and the backpack recipes
     * appear together on one bench.
     */
    CLOTHING_BENCH("clothing_bench", Mode.MANUAL, 0, KenshiSkill.ARMOUR_SMITHING, 0,
            box(0, 1, 0, 0, 1), StationType::clothing),

    // ── Производство предметов KenshiArmor по материалу ──
    LEATHER_ARMOUR_BENCH("leather_armour_bench", Mode.MANUAL, 0, KenshiSkill.ARMOUR_SMITHING, 0,
            box(0, 1, 0, 0, 1), () -> kenshiArmour(ArmourStats.Material.LEATHER)),
    /**
     * These three benches each list registry armour of one material. armourBench() returns exactly
     * these constants for LEATHER, CHAIN and PLATE, so the two mappings have to be changed
     * together.
     */
    CHAIN_ARMOUR_BENCH("chain_armour_bench", Mode.MANUAL, 0, KenshiSkill.ARMOUR_SMITHING, 0,
            box(0, 1, 0, 0, 1), () -> kenshiArmour(ArmourStats.Material.CHAIN)),
    HEAVY_ARMOUR_SMITHY("heavy_armour_smithy", Mode.MANUAL, 0, KenshiSkill.ARMOUR_SMITHING, 0,
            box(0, 1, 0, 0, 2), () -> kenshiArmour(ArmourStats.Material.PLATE)),

    // ── Оружейное дело ──
    WEAPON_SMITH("weapon_smith", Mode.MANUAL, 0, KenshiSkill.WEAPON_SMITHING, 40,
            box(0, 1, 0, 0, 2), StationType::weapons),
    /**
     * All three smith tiers call weapons(), but each constant holds its own supplier, so each
     * builds a separate list with the same contents. They differ only in maxQuality (40, 60, 80).
     * assembly() upgrades each tier by consuming the previous one, and rig() gives the upper two
     * the first tier's rig.
     */
    WEAPON_SMITH_2("weapon_smith_2", Mode.MANUAL, 0, KenshiSkill.WEAPON_SMITHING, 60,
            box(0, 1, 0, 0, 2), StationType::weapons),
    WEAPON_SMITH_3("weapon_smith_3", Mode.MANUAL, 0, KenshiSkill.WEAPON_SMITHING, 80,
            box(0, 1, 0, 0, 2), StationType::weapons),
    /**
     * Crossbow recipes come from crossbows(), whose intermediates are made on this same bench.
     */
    CROSSBOW_BENCH("crossbow_bench", Mode.MANUAL, 0, KenshiSkill.WEAPON_SMITHING, 0,
            box(0, 1, 0, 0, 1), StationType::crossbows),
    /**
     * count() sets the output quantity, for example 8 arrows from one iron plate and two sticks.
     * Each AP recipe consumes 8 finished bolts plus one netherite scrap and yields 8, so it
     * converts bolts without changing their number.
     */
    ARROW_BENCH("arrow_bench", Mode.MANUAL, 0, KenshiSkill.WEAPON_SMITHING, 0,
            box(0, 1, 0, 0, 1), () -> List.of(
                    StationRecipe.make("minecraft:arrow").count(8).in(1, "iron_plates").in(2, "minecraft:stick").ticks(160).build(),
                    StationRecipe.make("bolt_toothpick").count(8).in(1, "iron_plates").ticks(160).build(),
                    StationRecipe.make("bolt_regular").count(8).in(1, "iron_plates").in(1, "minecraft:stick").ticks(200).build(),
                    StationRecipe.make("bolt_heavy").count(6).in(2, "iron_plates").in(1, "minecraft:stick").ticks(240).build(),
                    StationRecipe.make("bolt_long").count(6).in(1, "iron_plates").in(2, "minecraft:stick").ticks(240).build(),
                    // AP-версии из готовых болтов.
                    StationRecipe.make("bolt_toothpick_ap").count(8).in(8, "bolt_toothpick")
                            .in(1, "minecraft:netherite_scrap").ticks(240).build(),
                    StationRecipe.make("bolt_regular_ap").count(8).in(8, "bolt_regular")
                            .in(1, "minecraft:netherite_scrap").ticks(240).build(),
                    StationRecipe.make("bolt_heavy_ap").count(8).in(8, "bolt_heavy")
                            .in(1, "minecraft:netherite_scrap").ticks(240).build(),
                    StationRecipe.make("bolt_long_ap").count(8).in(8, "bolt_long")
                            .in(1, "minecraft:netherite_scrap").ticks(240).build(),
                    // Осадные снаряды.
                    StationRecipe.make("siege_bolt").count(2).in(1, "steel_bars")
                            .in(1, "minecraft:oak_log", "minecraft:spruce_log", "dustwood_log", "ironwood_log")
                            .in(1, "minecraft:red_dye").ticks(300).build(),
                    StationRecipe.make("onager_shot").count(2)
                            .in(3, "minecraft:cobblestone").in(1, "iron_plates").ticks(240).build(),
                    StationRecipe.make("trebuchet_shrapnel").count(2)
                            .in(3, "minecraft:cobblestone").in(1, "fabric", "minecraft:string").ticks(240).build())),

    // ── Инженерия / роботехника ──
    ENGINEERING_BENCH("engineering_bench", Mode.MANUAL, 0, KenshiSkill.ENGINEERING, 0,
            box(0, 1, 0, 0, 1), () -> List.of(
                    StationRecipe.make("electrical_components").in(2, "copper_alloy").in(1, "minecraft:redstone").ticks(500).build(),
                    StationRecipe.make("repair_kit").in(2, "iron_plates").in(1, "electrical_components").ticks(300).build(),
                    StationRecipe.make("authentic_skeleton_repair_kit").in(2, "iron_plates").ticks(200).build())),
    /**
     * robotics_components does not call quality(), while every limb recipe here does. The limbs
     * that need an ai_core also have the longest time, 1600 ticks, which stealth_leg shares
     * without one.
     */
    ROBOTICS_BENCH("robotics_bench", Mode.MANUAL, 0, KenshiSkill.ENGINEERING, 0,
            box(0, 1, 0, 0, 2), () -> List.of(
                    StationRecipe.make("robotics_components").in(2, "electrical_components").in(2, "steel_bars").in(1, "copper_alloy").ticks(700).build(),
                    // Скелет-конечности
                    StationRecipe.make("skeleton_arm").in(2, "robotics_components").in(1, "steel_bars").ticks(800).quality().build(),
                    StationRecipe.make("skeleton_leg").in(3, "robotics_components").in(2, "steel_bars").ticks(800).quality().build(),
                    StationRecipe.make("stealth_leg").in(2, "robotics_components").in(1, "steel_bars").ticks(1600).quality().build(),
                    StationRecipe.make("klr_arm").in(2, "robotics_components").in(2, "iron_plates").ticks(1000).quality().build(),
                    StationRecipe.make("klr_leg").in(2, "robotics_components").in(2, "iron_plates").ticks(1000).quality().build(),
                    StationRecipe.make("economy_arm").in(1, "electrical_components").in(3, "steel_bars").ticks(400).quality().build(),
                    StationRecipe.make("economy_leg").in(1, "electrical_components").in(3, "steel_bars").ticks(400).quality().build(),
                    StationRecipe.make("industrial_lifter_arm").in(4, "robotics_components").in(3, "steel_bars").in(1, "ai_core").ticks(1600).quality().build(),
                    StationRecipe.make("scout_leg").in(4, "robotics_components").in(2, "steel_bars").in(1, "ai_core").ticks(1600).quality().build(),
                    StationRecipe.make("steady_arm").in(4, "robotics_components").in(1, "electrical_components").in(1, "ai_core").ticks(1600).quality().build(),
                    StationRecipe.make("thief_arm").in(4, "robotics_components").in(1, "electrical_components").in(1, "ai_core").ticks(1600).quality().build())),
    /**
     * Making one SK limb costs 4 robotics_components. MECH_RECYCLER turns any of these limbs back
     * into a single robotics_components.
     */
    SKELETON_LIMB_BENCH("skeleton_limb_bench", Mode.MANUAL, 0, KenshiSkill.ENGINEERING, 0,
            box(0, 1, 0, 0, 1), StationType::skeletonLimbs),

    // ── Фудлайн: урожай → еда ──
    GRAIN_MILL("grain_mill", Mode.MANUAL, 0, KenshiSkill.COOKING, 0,
            box(0, 0, 0, 0, 2), () -> List.of(
                    StationRecipe.make("flour").in(3, "minecraft:wheat").ticks(160).build(),
                    StationRecipe.make("rice").count(2).in(2, "riceweed").ticks(160).build())),
    /**
     * dustwich accepts either this mod's baked_bread or vanilla bread in the same entry, alongside
     * dried_meat from the drying rack.
     */
    BREAD_OVEN("bread_oven", Mode.MANUAL, 0, KenshiSkill.COOKING, 0,
            box(0, 1, 0, 0, 2), () -> List.of(
                    StationRecipe.make("baked_bread").count(2).in(1, "flour").ticks(240).build(),
                    StationRecipe.make("dustwich").count(2).in(1, "baked_bread", "minecraft:bread").in(1, "dried_meat").ticks(200).build())),
    /**
     * These recipes chain into each other. rice_bowl needs rice from GRAIN_MILL, gohan needs
     * rice_bowl, and foodcube needs rice_bowl, dried_meat and cooked_vegetables. nutri_ration_pack
     * then consumes foodcube and gohan.
     */
    STOVE("stove", Mode.MANUAL, 0, KenshiSkill.COOKING, 0,
            box(0, 0, 0, 0, 1), () -> List.of(
                    StationRecipe.make("rice_bowl").in(2, "rice").ticks(120).build(),
                    StationRecipe.make("gohan").in(1, "rice_bowl").in(1, "greenfruit").ticks(140).build(),
                    StationRecipe.make("cooked_vegetables").count(2).in(3, "greenfruit").ticks(120).build(),
                    StationRecipe.make("meatwrap").count(2).in(2, "minecraft:beef", "minecraft:mutton", "minecraft:porkchop", "minecraft:chicken", "minecraft:rabbit").in(1, "flour").ticks(200).build(),
                    StationRecipe.make("foodcube").count(2).in(1, "rice_bowl").in(1, "dried_meat").in(1, "cooked_vegetables").ticks(300).build(),
                    StationRecipe.make("ration_pack").in(2, "dustwich").in(1, "dried_meat").in(1, "fabric").ticks(300).build(),
                    StationRecipe.make("nutri_ration_pack").in(2, "foodcube").in(1, "gohan").in(1, "fabric").ticks(400).build())),
    /**
     * box(0,0,0,0,3) makes a three-cell column: the host plus two cells stacked above it.
     * SAKE_STILL has the same shape and shares this rig through rig().
     */
    RUM_STILL("rum_still", Mode.MANUAL, 0, KenshiSkill.COOKING, 0,
            box(0, 0, 0, 0, 3), () -> List.of(
                    StationRecipe.make("rum").in(3, "minecraft:cactus").ticks(400).build(),
                    StationRecipe.make("grog").in(3, "minecraft:wheat").ticks(360).build(),
                    StationRecipe.make("bloodrum").in(2, "rum").in(1, "minecraft:beef", "minecraft:mutton", "minecraft:porkchop", "minecraft:chicken", "minecraft:rabbit").ticks(500).build())),
    SAKE_STILL("sake_still", Mode.MANUAL, 0, KenshiSkill.COOKING, 0,
            box(0, 0, 0, 0, 3), () -> List.of(
                    StationRecipe.make("sake").in(3, "riceweed").ticks(400).build())),
    /**
     * The single fuel recipe takes four of any listed crop. box(1,1,0,1,2) spans 3 x 2 z 2 y,
     * which is 12 cells.
     */
    BIOFUEL_DISTILLERY("biofuel_distillery", Mode.AUTO, -5, KenshiSkill.COOKING, 0,
            box(1, 1, 0, 1, 2), () -> List.of(
                    StationRecipe.make("fuel").in(4, "greenfruit", "hemp", "minecraft:wheat", "minecraft:sugar_cane").ticks(400).build())),
    /**
     * dried_meat made here is an input of dustwich, foodcube and ration_pack.
     */
    FISH_DRYING_RACK("fish_drying_rack", Mode.MANUAL, 0, KenshiSkill.COOKING, 0,
            box(0, 1, 0, 0, 2), () -> List.of(
                    StationRecipe.make("dried_meat").in(1, "minecraft:beef", "minecraft:mutton", "minecraft:porkchop", "minecraft:chicken", "minecraft:rabbit").ticks(300).build(),
                    StationRecipe.make("chewsticks").count(2).in(2, "minecraft:cactus").ticks(240).build(),
                    StationRecipe.make("dried_cod").in(1, "minecraft:cod").ticks(240).build(),
                    StationRecipe.make("dried_salmon").in(1, "minecraft:salmon").ticks(240).build(),
                    StationRecipe.make("dried_tropical_fish").in(1, "minecraft:tropical_fish").ticks(240).build())),

    // ── Медицина / выживание ──
    MEDICAL_WORKBENCH("medical_workbench", Mode.MANUAL, 0, KenshiSkill.FIELD_MEDIC, 0,
            box(0, 1, 0, 0, 1), () -> List.of(
                    StationRecipe.make("basic_first_aid_kit").in(2, "fabric").ticks(200).build(),
                    StationRecipe.make("standard_first_aid_kit").in(3, "fabric").in(1, "hashish").ticks(300).build(),
                    StationRecipe.make("advanced_first_aid_kit").in(4, "fabric").in(2, "hashish").in(1, "electrical_components").ticks(500).build(),
                    StationRecipe.make("splint_kit").in(2, "minecraft:stick").in(1, "fabric").ticks(160).build(),
                    StationRecipe.make("advanced_splint_kit").in(2, "iron_plates").in(1, "fabric").ticks(300).build())),
    /**
     * Turns one empty bucket into a water bucket in 100 ticks, under LABOURING rather than
     * COOKING.
     */
    WELL("well", Mode.MANUAL, 0, KenshiSkill.LABOURING, 0,
            box(0, 0, 0, 0, 2), () -> List.of(
                    StationRecipe.make("minecraft:water_bucket").in(1, "minecraft:bucket").ticks(100).build())),

    // ── Переработка механоидов / кремация ──
    MECH_RECYCLER("mech_recycler", Mode.AUTO, -15, KenshiSkill.ENGINEERING, 0,
            box(1, 1, 0, 1, 2), () -> List.of(
                    StationRecipe.make("electrical_components").count(2).in(1, "damaged_cpu").ticks(400).build(),
                    // Роботячьи/скелет-конечности → запчасти.
                    StationRecipe.make("robotics_components").in(1,
                            "sk_right_arm","sk_left_arm","sk_right_leg","sk_left_leg",
                            "smk_right_arm","smk_left_arm","smk_right_leg","smk_left_leg",
                            "soldier_right_arm","soldier_left_arm","soldier_right_leg","soldier_left_leg",
                            "screamer_right_arm","screamer_left_arm","screamer_right_leg","screamer_left_leg").ticks(500).build(),
                    StationRecipe.make("robotics_components").count(3).in(1, "robot_wreck").ticks(800).build())),
    /**
     * box(0,1,0,1,2) spans x 0 to 1, z 0 to 1 and y 0 to 1, so the body has 8 cells.
     */
    CREMATORIUM("crematorium", Mode.AUTO, -10, KenshiSkill.LABOURING, 0,
            box(0, 1, 0, 1, 2), () -> List.of(
                    StationRecipe.make("minecraft:coal").count(4).in(1, "corpse").ticks(600).build())),

    // ── Добыча ──
    MINE  ("mine", Mode.MANUAL, 0, KenshiSkill.LABOURING, 0,
            box(0, 0, 0, 0, 2), StationType::mining),
    /**
     * All four mining constants share mining(), which has recipes without inputs. mine()
     * recognises exactly these four, and mineRate() scales their speed. Among them, only
     * ORE_DRILL_3 uses Mode.AUTO.
     */
    ORE_DRILL  ("ore_drill",  Mode.MANUAL, -20, KenshiSkill.LABOURING, 0,
            box(0, 0, 0, 0, 2), StationType::mining),
    ORE_DRILL_2("ore_drill_2",Mode.MANUAL, -25, KenshiSkill.LABOURING, 0,
            box(0, 0, 0, 0, 2), StationType::mining),
    ORE_DRILL_3("ore_drill_3",Mode.AUTO, -35, KenshiSkill.LABOURING, 0,
            box(0, 0, 0, 0, 2), StationType::mining),
    // ── Ассемблер: сборка станций и построек ──
    ASSEMBLY_BENCH("assembly_bench", Mode.MANUAL, 0, KenshiSkill.ENGINEERING, 0,
            box(0, 1, 0, 0, 1), StationType::assembly),
    // Доспех «Валькирия».
    VALKYRIE_WORKSHOP("valkyrie_workshop", Mode.MANUAL, 0, KenshiSkill.ARMOUR_SMITHING, 0,
            box(0, 1, 0, 0, 2), () -> List.of(
                    StationRecipe.make("valkyrie_helmet").in(4, "steel_bars").in(2, "armour_plating")
                            .in(2, "robotics_components").in(1, "ai_core").ticks(2400).build(),
                    StationRecipe.make("valkyrie_plate").in(10, "steel_bars").in(6, "armour_plating")
                            .in(6, "robotics_components").in(4, "electrical_components")
                            .in(1, "power_core").in(1, "ai_core").ticks(6000).build(),
                    StationRecipe.make("valkyrie_legplates").in(6, "steel_bars").in(4, "armour_plating")
                            .in(3, "robotics_components").ticks(3000).build(),
                    // Ремонт нагрудника: старый нагрудник идёт во входы.
                    StationRecipe.make("valkyrie_plate").in(1, "valkyrie_plate").in(4, "steel_bars")
                            .in(2, "armour_plating").in(2, "robotics_components").ticks(1500).build()));

    /**
     * Matched exactly by byId(), used for the default rig name "station_" + id, and used as the
     * output id when assembly() builds the station.
     */
    public final String id;
    public final Mode mode;
    /**
     * Stored as given. Every AUTO constant has a negative value; MANUAL constants have 0, except
     * ORE_DRILL (-20) and ORE_DRILL_2 (-25).
     */
    public final int power;
    public final KenshiSkill skill;
    /**
     * Nonzero only for the three weapon smith tiers (40, 60, 80); every other constant passes 0.
     */
    public final int maxQuality;      // потолок качества этой станции
    /**
     * Built by box(). Index 0 is always the host {0,0,0}, and every other entry is an {x,y,z}
     * offset from it that appears once.
     */
    public final int[][] cells;       // клетки корпуса относительно хоста
    /**
     * Called at most once, by the first recipes() call that finds the cache empty.
     */
    private final Supplier<List<StationRecipe>> recipeSource;
    /**
     * Stays null until recipes() fills it, and afterwards holds the immutable copy.
     */
    private List<StationRecipe> recipes;

    public enum Mode {
        MANUAL,
        AUTO
    }

    /**
     * The supplier is only stored here, not invoked. Enum constants are initialised before the
     * later static fields BEDS, LOGS, PLANKS and WOOL, so building recipes here would see those
     * arrays as null. Deferring also postpones the registry get() calls in kenshiArmour().
     */
    StationType(String id, Mode mode, int power, KenshiSkill skill, int maxQuality,
                int[][] cells, Supplier<List<StationRecipe>> recipes) {
        this.id = id; this.mode = mode; this.power = power; this.skill = skill;
        this.maxQuality = maxQuality; this.cells = cells; this.recipeSource = recipes;
    }

    /** Станция добычи. */
    public boolean mine() {
        // Identity checks against the four mining constants; every other station returns false.
        return this == MINE || this == ORE_DRILL || this == ORE_DRILL_2 || this == ORE_DRILL_3;
    }

    /** Множитель скорости добычи станции. */
    public float mineRate() {
        // Only the three drills have their own rate. MINE and every non-mining station fall into
        // default and get 0.45, so ORE_DRILL works at 1.25 / 0.45, about 2.8 times MINE's rate.
        return switch (this) {
            case ORE_DRILL   -> 1.25F;
            case ORE_DRILL_2 -> 1.40F;
            case ORE_DRILL_3 -> 1.40F;
            default          -> 0.45F;
        };
    }

    /**
     * Lazily builds and caches the list. Later calls return the same instance without calling the
     * supplier again.
     */
    public List<StationRecipe> recipes() {
        if (recipes == null) {
            // List.copyOf gives an unmodifiable list and rejects null elements. The check that
            // follows requires fewer than 100 recipes, because the comment says the recipe index
            // travels as a byte-sized window button value.
            recipes = List.copyOf(recipeSource.get());
            // Номер рецепта передаётся кнопкой окна размером в байт.
            if (recipes.size() >= 100)
                throw new IllegalStateException(id + ": рецептов " + recipes.size()
                        + " ≥ 100 (кнопки окна — байт)");
        }
        // The same cached instance is returned to every caller, and it cannot be modified.
        return recipes;
    }

    /** Имя рига станции: {@code station_<id>}; часть станций делит риг с другой. */
    public String rig() {
        // Stations that share a model name the other station's rig. Every other constant gets
        // "station_" + id, for example "station_iron_refinery".
        return switch (this) {
            case ORE_DRILL_2, ORE_DRILL_3 -> "station_ore_drill";
            case WEAPON_SMITH_2, WEAPON_SMITH_3 -> "station_weapon_smith";
            case VALKYRIE_WORKSHOP -> "station_robotics_bench";
            case SAKE_STILL -> "station_rum_still";
            case MANUAL_STONE_PROCESSOR -> "station_manual_iron_refinery";
            default -> "station_" + id;
        };
    }

    /**
     * Builds the assembler's output list: stations first, then buildings, then storage. Upgrade
     * recipes consume the previous tier as an input, for example iron_refinery takes one
     * manual_iron_refinery and ore_drill_3 takes one ore_drill_2. There are 74 fixed entries
     * before the storage loop, so the loop can add at most 25 more before recipes() rejects the
     * list for reaching 100.
     */
    private static List<StationRecipe> assembly() {
        List<StationRecipe> l = new ArrayList<>();
        l.add(StationRecipe.make("iron_refinery").in(1, "manual_iron_refinery").in(10, "iron_plates").ticks(600).build());
        l.add(StationRecipe.make("stone_processor").in(1, "manual_stone_processor").in(6, "iron_plates").in(10, "building_materials").ticks(600).build());
        l.add(StationRecipe.make("weapon_smith").in(8, "iron_plates").in(6, "building_materials").in(1, "minecraft:anvil").ticks(700).build());
        l.add(StationRecipe.make("leather_armour_bench").in(4, "iron_plates").in(6, "minecraft:leather").ticks(400).build());
        l.add(StationRecipe.make("medical_workbench").in(4, "iron_plates").in(6, "fabric").ticks(400).build());
        l.add(StationRecipe.make("arrow_bench").in(7, "iron_plates").in(4, PLANKS).ticks(400).build());
        l.add(StationRecipe.make("biofuel_distillery").in(6, "iron_plates").in(4, "building_materials").ticks(500).build());
        l.add(StationRecipe.make("sake_still").in(3, "iron_plates").in(6, PLANKS).ticks(400).build());
        l.add(StationRecipe.make("crematorium").in(12, "building_materials").in(4, "iron_plates").ticks(500).build());
        l.add(StationRecipe.make("steel_refinery").in(20, "iron_plates").in(10, "building_materials").ticks(900).build());
        l.add(StationRecipe.make("weapon_smith_2").in(1, "weapon_smith").in(6, "steel_bars").ticks(800).build());
        l.add(StationRecipe.make("chainmail_fabricator").in(4, "steel_bars").in(4, "iron_plates").ticks(600).build());
        l.add(StationRecipe.make("chain_armour_bench").in(2, "steel_bars").in(4, "iron_plates").in(4, "minecraft:leather").ticks(500).build());
        l.add(StationRecipe.make("crossbow_bench").in(7, "iron_plates").in(2, "steel_bars").ticks(600).build());
        l.add(StationRecipe.make("copper_alloy_bench").in(4, "iron_plates").in(2, "steel_bars").ticks(500).build());
        l.add(StationRecipe.make("engineering_bench").in(4, "steel_bars").in(4, "copper_alloy").in(8, "iron_plates").ticks(800).build());
        l.add(StationRecipe.make("auto_loom").in(1, "fabric_loom").in(8, "iron_plates").in(2, "electrical_components").ticks(700).build());
        l.add(StationRecipe.make("hemp_processor").in(3, "copper_alloy").in(1, "electrical_components").ticks(600).build());
        l.add(StationRecipe.make("plate_smithy").in(6, "steel_bars").in(2, "copper_alloy").in(6, "building_materials").ticks(900).build());
        l.add(StationRecipe.make("heavy_armour_smithy").in(4, "steel_bars").in(2, "armour_plating").in(4, "minecraft:leather").ticks(900).build());
        l.add(StationRecipe.make("robotics_bench").in(6, "steel_bars").in(4, "electrical_components").in(4, "copper_alloy").ticks(1000).build());
        l.add(StationRecipe.make("mech_recycler").in(4, "steel_bars").in(4, "electrical_components").in(6, "iron_plates").ticks(900).build());
        // Добыча: каждый тир собирается из предыдущего
        l.add(StationRecipe.make("ore_drill").in(1, "mine").in(4, "steel_bars").in(2, "electrical_components").in(2, "minecraft:diamond").ticks(900).build());
        l.add(StationRecipe.make("ore_drill_2").in(1, "ore_drill").in(4, "electrical_components").in(2, "copper_alloy").in(4, "minecraft:diamond").ticks(1000).build());
        l.add(StationRecipe.make("weapon_smith_3").in(1, "weapon_smith_2").in(6, "steel_bars").in(1, "cpu_unit").ticks(1200).build());
        l.add(StationRecipe.make("ore_drill_3").in(1, "ore_drill_2").in(2, "ai_core").in(4, "robotics_components").in(6, "minecraft:diamond").ticks(1600).build());
        l.add(StationRecipe.make("skeleton_limb_bench").in(4, "robotics_components").in(1, "cpu_unit").in(4, "iron_plates").ticks(1400).build());
        l.add(StationRecipe.make("valkyrie_workshop").in(1, "robotics_bench").in(2, "ai_core").in(1, "power_core").in(8, "armour_plating").ticks(2400).build());
        // ── Постройки: энергия, свет, турели, осадные машины ──
        l.add(StationRecipe.make("generator").in(8, "iron_plates").in(1, "minecraft:furnace").in(4, "building_materials").ticks(600).build());
        l.add(StationRecipe.make("wind_generator_small").in(4, "iron_plates").in(4, "fabric").ticks(500).build());
        l.add(StationRecipe.make("light_post").in(2, "iron_plates").in(1, "minecraft:lantern").ticks(240).build());
        l.add(StationRecipe.make("med_bed").in(4, "fabric").in(2, "iron_plates").in(1, BEDS).ticks(400).build());
        l.add(StationRecipe.make("training_turret").in(4, "iron_plates").in(4, PLANKS).ticks(400).build());
        l.add(StationRecipe.make("wind_generator").in(8, "iron_plates").in(6, "fabric").in(2, "steel_bars").ticks(700).build());
        l.add(StationRecipe.make("light_post_2").in(1, "light_post").in(1, "steel_bars").ticks(240).build());
        l.add(StationRecipe.make("spotlight").in(2, "steel_bars").in(1, "copper_alloy").in(1, "minecraft:glass").ticks(400).build());
        l.add(StationRecipe.make("mounted_crossbow").in(4, "steel_bars").in(6, "iron_plates").in(1, "ranger").ticks(700).build());
        l.add(StationRecipe.make("training_turret_2").in(1, "training_turret").in(2, "steel_bars").ticks(400).build());
        l.add(StationRecipe.make("siege_frame").in(2, "steel_bars").in(8, PLANKS).ticks(500).build());
        l.add(StationRecipe.make("siege_mechanism").in(4, "steel_bars").in(2, "copper_alloy").ticks(600).build());
        l.add(StationRecipe.make("catapult").in(1, "siege_frame").in(1, "siege_mechanism").in(4, LOGS).ticks(900).build());
        l.add(StationRecipe.make("catapult_medium").in(1, "catapult").in(1, "siege_frame").in(1, "siege_mechanism").in(6, "iron_plates").ticks(1100).build());
        l.add(StationRecipe.make("kenshi_cage").in(4, "steel_bars").in(4, "iron_plates").ticks(500).build());
        l.add(StationRecipe.make("generator_2").in(1, "generator").in(4, "copper_alloy").in(2, "electrical_components").ticks(900).build());
        l.add(StationRecipe.make("battery_bank").in(4, "copper_alloy").in(4, "electrical_components").in(4, "iron_plates").ticks(800).build());
        l.add(StationRecipe.make("wind_generator_2").in(1, "wind_generator").in(10, "iron_plates").in(8, "electrical_components").ticks(1000).build());
        l.add(StationRecipe.make("light_post_3").in(1, "light_post_2").in(1, "electrical_components").ticks(300).build());
        l.add(StationRecipe.make("searchlight").in(1, "spotlight").in(2, "steel_bars").in(2, "electrical_components").ticks(600).build());
        l.add(StationRecipe.make("fluorescent_light").in(1, "electrical_components").in(2, "minecraft:glass").in(1, "iron_plates").ticks(300).build());
        l.add(StationRecipe.make("harpoon_turret").in(3, "steel_bars").in(4, "copper_alloy").in(10, "iron_plates").in(1, "electrical_components").ticks(1000).build());
        l.add(StationRecipe.make("harpoon_turret_mk2").in(1, "harpoon_turret").in(4, "steel_bars").in(2, "electrical_components").in(2, "robotics_components").ticks(1100).build());
        l.add(StationRecipe.make("harpoon_turret_mk2_light").in(1, "harpoon_turret_mk2").in(1, "spotlight").ticks(400).build());
        l.add(StationRecipe.make("mounted_crossbow_mk2").in(1, "mounted_crossbow").in(2, "steel_bars").in(1, "electrical_components").ticks(700).build());
        l.add(StationRecipe.make("mounted_crossbow_mk2_light").in(1, "mounted_crossbow_mk2").in(1, "spotlight").ticks(400).build());
        l.add(StationRecipe.make("training_turret_3").in(1, "training_turret_2").in(1, "electrical_components").in(1, "ranger").ticks(500).build());
        l.add(StationRecipe.make("catapult_heavy").in(1, "catapult_medium").in(2, "siege_mechanism").in(6, "steel_bars").in(2, "copper_alloy").ticks(1400).build());
        l.add(StationRecipe.make("catapult_mk2").in(1, "catapult").in(1, "siege_mechanism").in(6, "steel_bars").in(2, "copper_alloy").ticks(1200).build());
        l.add(StationRecipe.make("catapult_medium_mk2").in(1, "catapult_medium").in(1, "siege_mechanism").in(8, "steel_bars").in(2, "copper_alloy").ticks(1300).build());
        l.add(StationRecipe.make("catapult_heavy_mk2").in(1, "catapult_heavy").in(2, "siege_mechanism").in(10, "steel_bars").in(4, "copper_alloy").ticks(1800).build());
        l.add(StationRecipe.make("repair_bed").in(5, "electrical_components").in(4, "iron_plates").in(2, "copper_alloy").ticks(800).build());
        l.add(StationRecipe.make("city_beacon").in(8, "steel_bars").in(4, "electrical_components").in(16, "building_materials").ticks(1600).build());
        l.add(StationRecipe.make("generator_3").in(1, "generator_2").in(1, "power_core").in(4, "steel_bars").ticks(1400).build());
        l.add(StationRecipe.make("generator_4").in(1, "generator_3").in(1, "power_core").in(6, "electrical_components").ticks(1600).build());
        l.add(StationRecipe.make("catapult_mk3").in(1, "catapult_mk2")
                .in(2, "robotics_components").in(8, "steel_bars").in(1, "cpu_unit")
                .ticks(1800).build());
        l.add(StationRecipe.make("catapult_medium_mk3").in(1, "catapult_medium_mk2")
                .in(3, "robotics_components").in(8, "steel_bars").in(1, "cpu_unit").ticks(1900).build());
        l.add(StationRecipe.make("catapult_heavy_mk3").in(1, "catapult_heavy_mk2")
                .in(4, "robotics_components").in(12, "steel_bars").in(1, "power_core").in(1, "cpu_unit").ticks(2600).build());
        l.add(StationRecipe.make("harpoon_turret_double").in(1, "harpoon_turret_mk2")
                .in(6, "steel_bars").in(6, "copper_alloy").in(1, "cpu_unit").ticks(1400).build());
        l.add(StationRecipe.make("harpoon_turret_double_light").in(1, "harpoon_turret_double")
                .in(1, "spotlight").ticks(400).build());
        l.add(StationRecipe.make("harpoon_turret_multi").in(1, "harpoon_turret_double")
                .in(6, "steel_bars").in(4, "robotics_components").in(1, "cpu_unit").ticks(1600).build());
        l.add(StationRecipe.make("harpoon_autoturret").in(1, "harpoon_turret")
                .in(1, "cpu_unit").in(2, "electrical_components").ticks(1200).build());
        l.add(StationRecipe.make("harpoon_autoturret_mk2").in(1, "harpoon_turret_mk2")
                .in(1, "cpu_unit").in(2, "electrical_components").ticks(1300).build());
        l.add(StationRecipe.make("harpoon_autoturret_double").in(1, "harpoon_turret_double")
                .in(1, "cpu_unit").in(4, "electrical_components").ticks(1500).build());
        l.add(StationRecipe.make("harpoon_autoturret_multi").in(1, "harpoon_turret_multi")
                .in(1, "cpu_unit").in(4, "electrical_components").ticks(1700).build());
        l.add(StationRecipe.make("kenshi_peeler").in(4, "robotics_components").in(1, "ai_core").in(4, "steel_bars").ticks(1800).build());
        // ── Хранилища: часть без рецепта, сейф из стали, остальные из досок ──
        for (StorageType t : StorageType.values()) switch (t) {
            // Listed storage types get no recipe here. STRONGBOX gets a steel recipe, and the
            // default branch gives every other StorageType, including any added later, the planks
            // recipe.
            case WOODEN_CHEST, STORAGE_BOXES, STORAGE_STONE, STORAGE_ORE, STORAGE_FUEL,
                    STORAGE_BOOZE, STORAGE_MEAT, STORAGE_GREENFRUIT, STORAGE_HEMP,
                    GRAIN_SILO, STORAGE_FABRIC, STORAGE_LEATHER, FEEDER_FODDER, FEEDER_MEAT -> {}
            // StorageType's id field becomes the output id, so assembly produces the storage item
            // under that same id.
            case STRONGBOX -> l.add(StationRecipe.make(t.id).in(4, "steel_bars").in(2, "iron_plates").ticks(500).build());
            default -> l.add(StationRecipe.make(t.id).in(2, "iron_plates").in(4, PLANKS).ticks(240).build());
        }
        // Returned as a mutable ArrayList; recipes() copies it into an immutable list before
        // caching.
        return l;
    }

    /**
     * crossbow_parts and spring_steel are intermediates consumed by later recipes in this same
     * list. ranger is also consumed by mounted_crossbow and training_turret_3 in assembly().
     */
    private static List<StationRecipe> crossbows() {
        // crossbow_parts yields 2 per craft from one steel bar and two iron plates, while ranger
        // alone needs 2 of them.
        return List.of(
                StationRecipe.make("crossbow_parts").count(2).in(1, "steel_bars").in(2, "iron_plates").ticks(300).build(),
                StationRecipe.make("spring_steel").in(2, "steel_bars").in(1, "minecraft:coal", "minecraft:charcoal").ticks(360).build(),
                StationRecipe.make("junkbow").in(2, "iron_plates").in(2, PLANKS).in(1, "minecraft:string").in(1, "crossbow_parts").ticks(300).build(),
                StationRecipe.make("toothpick").in(2, "steel_bars").in(1, PLANKS).in(1, "minecraft:string").in(1, "crossbow_parts").ticks(360).build(),
                StationRecipe.make("ranger").in(2, "steel_bars").in(2, PLANKS).in(1, "minecraft:string").in(2, "crossbow_parts").ticks(500).build(),
                StationRecipe.make("spring_bat").in(3, "steel_bars").in(2, "spring_steel").in(1, "minecraft:string").ticks(600).build(),
                StationRecipe.make("oldworld_bow_mk1").in(3, "steel_bars").in(2, "crossbow_parts").in(1, "minecraft:string").ticks(700).build(),
                StationRecipe.make("oldworld_bow_mk2").in(3, "steel_bars").in(3, "crossbow_parts").in(1, "minecraft:string").ticks(800).build(),
                StationRecipe.make("eagles_cross").in(4, "steel_bars").in(3, "crossbow_parts").in(2, PLANKS).in(2, "minecraft:string").ticks(900).build());
    }
    /**
     * Builds one "minecraft:<name>_bed" id per DyeColor value, in declaration order, using the
     * string from m_41065_. med_bed passes the whole array as one input entry.
     */
    private static final String[] BEDS = Arrays.stream(
            DyeColor.values()).map(c -> "minecraft:" + c.m_41065_() + "_bed").toArray(String[]::new);
    /**
     * Used by catapult. siege_bolt lists its own shorter set of four logs inline instead.
     */
    private static final String[] LOGS = {"minecraft:oak_log", "minecraft:spruce_log", "minecraft:birch_log",
            "minecraft:dark_oak_log", "minecraft:jungle_log", "minecraft:acacia_log", "dustwood_log", "ironwood_log"};
    /**
     * Shared plank choices for arrow_bench, sake_still, storage, shields, staffs, polearm shafts
     * and crossbows.
     */
    private static final String[] PLANKS = {"minecraft:oak_planks", "minecraft:spruce_planks", "minecraft:birch_planks",
            "minecraft:dark_oak_planks", "minecraft:jungle_planks", "minecraft:acacia_planks", "dustwood_planks", "ironwood_planks"};
    /**
     * Built like BEDS with the "_wool" suffix; weaving() passes it as a single one-wool entry.
     */
    private static final String[] WOOL = Arrays.stream(
            DyeColor.values()).map(c -> "minecraft:" + c.m_41065_() + "_wool").toArray(String[]::new);

    /**
     * iron_plates comes first, then the generated metal block recipes, so index 0 is always the
     * plate recipe for both refinery variants.
     */
    private static List<StationRecipe> ironRefining() {
        List<StationRecipe> l = new ArrayList<>();
        l.add(StationRecipe.make("iron_plates").in(2, "minecraft:iron_ingot").ticks(300).build());
        // metalBlocks() returns a fresh list on every call, so the two refinery variants never
        // share a list.
        l.addAll(metalBlocks());
        return l;
    }
    /**
     * Neither recipe calls in(), so mining produces raw iron (900 ticks) or 2 cobblestone (300
     * ticks) without consuming inputs.
     */
    private static List<StationRecipe> mining() {
        return List.of(
                StationRecipe.make("minecraft:raw_iron").ticks(900).build(),
                StationRecipe.make("minecraft:cobblestone").count(2).ticks(300).build());
    }

    /**
     * Index 0 is always building_materials from four of any listed stone. It is followed by one
     * recipe per building block definition whose sound is SoundType.f_56742_, kept in DEFS order.
     */
    private static List<StationRecipe> stoneProcessing() {
        List<StationRecipe> l = new ArrayList<>();
        l.add(StationRecipe.make("building_materials")
                .in(4, "minecraft:cobblestone", "minecraft:stone", "minecraft:cobbled_deepslate",
                        "minecraft:deepslate", "minecraft:andesite", "minecraft:diorite",
                        "minecraft:granite", "minecraft:tuff", "minecraft:sandstone").ticks(240).build());
        // Каменные строительные блоки: 1 building_materials → 4 шт.
        for (KenshiBuildingBlocks.Def d : KenshiBuildingBlocks.DEFS) if (d.sound() == SoundType.f_56742_) {
            // The builder is kept in a variable so the sandbag case can add a second input before
            // ticks() and build() close it.
            StationRecipe.Builder b = StationRecipe.make(d.id())
                    .count(4).in(1, "building_materials");
            // Мешкам с песком нужна ещё ткань.
            if (d.id().equals("kenshi_sandbags")) b.in(1, "fabric");
            // Each stone block yields 4 for one building_materials in 120 ticks. kenshi_sandbags
            // additionally needs one fabric.
            l.add(b.ticks(120).build());
        }
        return l;
    }
    /**
     * Selects definitions whose sound is SoundType.f_56743_. Each yields 4 blocks from one iron
     * plate in 120 ticks.
     */
    private static List<StationRecipe> metalBlocks() {
        List<StationRecipe> l = new ArrayList<>();
        for (KenshiBuildingBlocks.Def d : KenshiBuildingBlocks.DEFS) if (d.sound() == SoundType.f_56743_)
            l.add(StationRecipe.make(d.id()).count(4).in(1, "iron_plates").ticks(120).build());
        return l;
    }
    /**
     * All three recipes produce one fabric in 300 ticks, from two hemp, one wool of any DyeColor,
     * or four strings.
     */
    private static List<StationRecipe> weaving() {
        return List.of(
                StationRecipe.make("fabric").in(2, "hemp").ticks(300).build(),
                StationRecipe.make("fabric").in(1, WOOL).ticks(300).build(),      // шерсть любого цвета
                StationRecipe.make("fabric").in(4, "minecraft:string").ticks(300).build());
    }
    /** Ручной вариант = ×1.8 времени. */
    private static List<StationRecipe> slower(List<StationRecipe> l) {
        return retime(l, 1.8f);
    }
    /** Автоматический вариант = ×0.6 времени. */
    private static List<StationRecipe> faster(List<StationRecipe> l) {
        return retime(l, 0.6f);
    }
    /**
     * Rebuilds each recipe through the StationRecipe constructor with the same inputs, output,
     * count and quality flag, changing only the time. Math.round scales it, so 300 ticks at k=1.8
     * becomes 540 and 240 at k=0.6 becomes 144. Order and size match the input list.
     */
    private static List<StationRecipe> retime(List<StationRecipe> l, float k) {
        List<StationRecipe> out = new ArrayList<>();
        for (StationRecipe r : l)
            out.add(new StationRecipe(r.in(), r.out(), r.count(), Math.round(r.ticks() * k), r.quality()));
        return out;
    }

    /** Рецепты всех доспехов KenshiArmors данного материала, кроме фракционных. */
    private static List<StationRecipe> kenshiArmour(ArmourStats.Material mat) {
        // The result follows the iteration order of KenshiArmors.ALL.
        List<StationRecipe> out = new ArrayList<>();
        for (Map.Entry<String, RegistryObject<KenshiArmorItem>> e
                : KenshiArmors.ALL.entrySet()) {
            String id = e.getKey();
            // get() resolves each registry entry, which is why this runs only from a deferred
            // recipe supplier.
            KenshiArmorItem it = e.getValue().get();
            // Skips items of another material and ids that KenshiArmors.factionOnly marks.
            if (it.spec.material() != mat || KenshiArmors.factionOnly(id)) continue;
            out.add(armourRecipe(id, it));
        }
        return out;
    }

    /** Рецепт доспеха: число единиц материала по слоту (шлем 1 / нагрудник 3 /
     *  поножи 2), для ткани и кожи больше, тяжёлый доспех — на единицу больше. */
    public static StationRecipe armourRecipe(String id, KenshiArmorItem it) {
        // For example, a LEATHER helmet whose weight ordinal is below 2 gets n = round(1*1.5) = 2:
        // two leather plus one fabric, taking 200 + 80*2 = 360 ticks. A HEAVY PLATE chestplate
        // gets n = 3+1 = 4 armour_plating, one leather and one fabric, taking 520 ticks.
        ArmourStats.Material mat = it.spec.material();
        // Switches on the value from m_266204_: HELMET 1, CHESTPLATE 3, LEGGINGS 2, and 1 for
        // anything else.
        int base = switch (it.m_266204_()) {
            case HELMET -> 1; case CHESTPLATE -> 3; case LEGGINGS -> 2; default -> 1; };
        // Cloth and leather scale by 2 for weight values at ordinal 2 or later and by 1.5
        // otherwise. Math.round lifts 1.5 to 2, and max keeps n at least 1. Chain and plate only
        // add one for HEAVY.
        int n = switch (mat) {
            case CLOTH, LEATHER -> Math.max(1, Math.round(base * (it.spec.weight()
                    .ordinal() >= 2 ? 2f : 1.5f)));
            default -> base + (it.spec.weight() == ArmourStats.Weight.HEAVY ? 1 : 0);
        };
        StationRecipe.Builder b = StationRecipe.make(id);
        // A switch statement without default. armourBench's exhaustive switch expression shows
        // these four are every Material constant, so each recipe gets at least its main input.
        switch (mat) {
            case CLOTH -> b.in(n, "fabric");
            case LEATHER -> b.in(n, "minecraft:leather").in(1, "fabric");
            // For chain and plate n is at most 4, so n/3 is 0 or 1 and the leather count always
            // comes out as one.
            case CHAIN -> b.in(n, "chainmail_sheet").in(Math.max(1, n / 3), "minecraft:leather");
            case PLATE -> b.in(n, "armour_plating").in(Math.max(1, n / 3), "minecraft:leather").in(1, "fabric");
        }
        // Time grows with material count, and every armour recipe is quality-graded.
        return b.ticks(200 + 80 * n).quality().build();
    }

    /** Станция, на которой делают доспех данного материала. */
    public static StationType armourBench(ArmourStats.Material mat) {
        // This switch expression has no default and still compiles, which proves Material has
        // exactly these four constants. Adding one breaks this method until it is mapped here.
        return switch (mat) {
            case CLOTH -> CLOTHING_BENCH;
            case LEATHER -> LEATHER_ARMOUR_BENCH;
            case CHAIN -> CHAIN_ARMOUR_BENCH;
            case PLATE -> HEAVY_ARMOUR_SMITHY;
        };
    }

    /** Скамейка одежды = весь тканевый доспех + рюкзаки. */
    private static List<StationRecipe> clothing() {
        // Copies the cloth armour list into a new ArrayList so the six backpack recipes can be
        // appended after it.
        List<StationRecipe> out = new ArrayList<>(
                kenshiArmour(ArmourStats.Material.CLOTH));
        out.add(StationRecipe.make("small_backpack").in(2, "fabric").in(1, "minecraft:leather").ticks(300).build());
        out.add(StationRecipe.make("medium_backpack").in(3, "fabric").in(2, "minecraft:leather").ticks(400).build());
        out.add(StationRecipe.make("large_backpack").in(5, "fabric").in(3, "minecraft:leather").ticks(600).build());
        out.add(StationRecipe.make("thieves_backpack").in(3, "minecraft:leather").in(1, "fabric").ticks(400).build());
        out.add(StationRecipe.make("wooden_backpack").in(6, "minecraft:stick").in(3, "fabric").in(2, "minecraft:string").ticks(500).build());
        out.add(StationRecipe.make("traders_backpack").in(6, "minecraft:wheat").in(4, "fabric").in(4, "minecraft:stick").ticks(700).build());
        return out;
    }

    /** Кузница оружия: весь каталог WeaponSpec, кроме доски, дубины и копий,
     *  плюс копья из наконечника, щит и точило. */
    private static List<StationRecipe> weapons() {
        // The order follows the iteration order of WeaponSpec.all().values().
        List<StationRecipe> out = new ArrayList<>();
        for (WeaponSpec spec : WeaponSpec.all().values()) {
            String id = spec.id();
            // These ids are excluded from the catalog loop. Spears come back below as spear_tip,
            // wooden_spear and steel_spear.
            if (id.equals("plank") || id.equals("club") || id.endsWith("_spear")) continue;
            // металл по весу оружия: от 1 до 5 единиц
            int metal = Math.max(1, Math.min(5, 1 + Math.round(spec.weightKg() / 4f)));
            StationRecipe.Builder b = StationRecipe.make(id);
            // Iron clubs and sticks use iron plates, one more than the metal count. A staff uses a
            // fixed 1 plate and 3 planks. Everything else uses metal steel bars.
            if (id.equals("iron_club") || id.equals("iron_stick"))
                b.in(metal + 1, "iron_plates");
            else if (id.equals("staff"))
                b.in(1, "iron_plates").in(3, PLANKS); // окованный посох
            else b.in(metal, "steel_bars");
            // Polearms other than the staff add two planks for a shaft on top of their metal.
            if (spec.skill() == KenshiSkill.POLEARMS && !id.equals("staff"))
                b.in(2, PLANKS); // древко
            b.in(1, "minecraft:leather"); // рукоять
            // Two-handed weapons take 900 ticks and one-handed 600, and all catalog weapons are
            // quality-graded.
            out.add(b.ticks(spec.twoHanded() ? 900 : 600).quality().build());
        }
        // spear_tip is an ungraded intermediate made on this same bench for the two spears that
        // follow.
        out.add(StationRecipe.make("spear_tip").in(1, "iron_plates").ticks(240).build());
        out.add(StationRecipe.make("wooden_spear").in(2, "minecraft:stick")
                .in(1, "spear_tip").ticks(300).quality().build());
        // steel_spear consumes an iron_stick, which the catalog loop above makes on this same
        // bench, so a steel spear takes two crafting steps.
        out.add(StationRecipe.make("steel_spear").in(1, "iron_stick")
                .in(1, "spear_tip").in(1, "minecraft:leather").ticks(450).quality().build());
        // The shield and the whetstone are ungraded extras added after the weapon catalog.
        out.add(StationRecipe.make("minecraft:shield").in(6, PLANKS).in(1, "iron_plates").ticks(300).build());
        out.add(StationRecipe.make("whetstone").in(1, "iron_plates").in(2, "minecraft:cobblestone").ticks(200).build());
        return out;
    }

    /** Конечности скелета SK. */
    private static List<StationRecipe> skeletonLimbs() {
        // Creates one recipe per left and right SK arm and leg, each costing 4 robotics_components
        // and 2 steel bars over 1200 ticks.
        List<StationRecipe> out = new ArrayList<>();
        for (String l : new String[]{"sk_right_arm", "sk_left_arm", "sk_right_leg", "sk_left_leg"})
            out.add(StationRecipe.make(l).in(4, "robotics_components").in(2, "steel_bars").ticks(1200).build());
        return out;
    }

    /**
     * The arguments give the body's extent: xl cells toward negative x, xr toward positive x, zb
     * toward negative z, zf toward positive z, and h layers upward from y=0.
     */
    private static int[][] box(int xl, int xr, int zb, int zf, int h) {
        List<int[]> l = new ArrayList<>();
        // The host is inserted first so cells[0] is always the origin.
        l.add(new int[]{0, 0, 0});               // хост
        // Loops y outermost, then x, then z, skipping the origin so the host is not listed twice.
        // box(0,1,0,0,1) gives {0,0,0},{1,0,0}. With h=0 the loops never run and only the host
        // remains.
        for (int y = 0; y < h; y++)
            for (int x = -xl; x <= xr; x++)
                for (int z = -zb; z <= zf; z++)
                    if (x == 0 && y == 0 && z == 0) continue;
                    else l.add(new int[]{x, y, z});
        // Converts the list to an int[][] in insertion order.
        return l.toArray(new int[0][]);
    }

    /**
     * Scans the constants in declaration order and returns the first exact, case-sensitive id
     * match. If nothing matches it returns null, which also happens for a null argument because
     * equals(null) is false.
     */
    public static StationType byId(String id) {
        for (StationType t : values()) if (t.id.equals(id)) return t;
        return null;
    }
}
