/*
 * Estimates item weights in kilograms and sums them for stacks and the contents stored in their
 * NBT. A cache miss in unit runs compute, which tries a fixed chain of rules and returns the first
 * that applies: the armor table loaded from a JSON resource, per-type weights, block weight as
 * shape volume times a density, name-based material weights, then class and stack-size fallbacks.
 * stack and the public contents read item lists from NBT and recurse into nested tags down to a
 * fixed depth. Block densities depend on block tags, so the shared cache must be emptied through
 * clearCache whenever tags reload, which WeightEvents does on TagsUpdatedEvent.
 */
package com.alvidor.weight;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvidor.AlviDor;
import com.alvidor.combat.WeaponSpec;
import com.alvidor.item.ProstheticItem;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.production.BackpackItem;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MilkBucketItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Веса предметов в кг — по материалу, форме блока, прочности и таблице веса брони Kenshi.
 * Контейнеры учитывают вес своего содержимого.
 */
public final class ItemWeights {
    private ItemWeights() {}

    /** Кэш веса единицы предмета; сбрасывается при перезагрузке тегов (см. {@link WeightEvents}). */
    private static final Map<Item, Float> CACHE = new ConcurrentHashMap<>();

    /** Сброс кэша (вес зависит от тегов — при обновлении тегов пересчитываем). */
    public static void clearCache() {
        // Entries are simply dropped; the next unit call for each item recomputes it against the
        // current tags.
        CACHE.clear();
    }

    /** Вес одной единицы предмета в кг (кэшируемый). */
    public static float unit(Item item) {
        // This one Items constant returns 0 straight away and never enters the cache.
        if (item == Items.f_41852_) return 0f;
        // Get and put are separate steps, so two threads missing at once may both run compute and
        // the later put wins; compute returns a primitive float, so no null ever reaches the
        // ConcurrentHashMap, which rejects null values.
        Float w = CACHE.get(item);
        if (w == null) {
            w = compute(item);
            CACHE.put(item, w);
        }
        return w;
    }

    /**
     * Полный вес стака в кг: свой вес × количество + вес СОДЕРЖИМОГО
     * (рюкзак в рюкзаке и т.п.) без множителя рюкзака.
     */
    public static float stack(ItemStack stack) {
        // An empty stack weighs nothing, before any tag is read.
        if (stack.m_41619_()) return 0f;
        float w = unit(stack.m_41720_()) * stack.m_41613_();
        CompoundTag tag = stack.m_41783_();
        // Contents count once per item in the stack, e.g. 3 backpacks of 2 kg each holding 5 kg
        // weigh 3 × 2 + 5 × 3 = 21 kg; no carry multiplier is applied here.
        if (tag != null) w += contents(tag, 0) * stack.m_41613_();
        return w;
    }

    /**
     * Вес СОДЕРЖИМОГО контейнера в кг (0 — пусто/не контейнер). Если sayMult и это рюкзак,
     * вес умножается на множитель рюкзака carryMult.
     */
    public static float contents(ItemStack stack, boolean sayMult) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return 0f;
        float raw = contents(tag, 0);
        // Only a BackpackItem with sayMult true is scaled, e.g. 10 kg raw with a carryMult of 0.5
        // gives 5 kg; any other item returns the raw sum even when sayMult is true.
        return sayMult && stack.m_41720_() instanceof BackpackItem b ? raw * b.type.carryMult : raw;
    }

    /** Сумма весов содержимого (список "Items" в теге предмета или в его "BlockEntityTag"). */
    private static float contents(CompoundTag root, int depth) {
        // Depths 0, 1 and 2 are summed; a level nested deeper than that contributes 0.
        if (depth > 2) return 0f; // вложенность ограничена (от зацикливаний)
        ListTag items = null;
        // 9 — список, 10 — составной тег
        if (root.m_128425_("Items", 9)) {
            items = root.m_128437_("Items", 10);
        } else if (root.m_128425_("BlockEntityTag", 10)) {
            CompoundTag be = root.m_128469_("BlockEntityTag");
            if (be.m_128425_("Items", 9)) items = be.m_128437_("Items", 10);
        }
        if (items == null || items.isEmpty()) return 0f;
        float w = 0f;
        for (int i = 0; i < items.size(); i++) {
            CompoundTag it = items.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(it.m_128461_("id"));
            Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            // Entries whose id doesn't parse, names no registered item, or resolves to the
            // zero-weight Items constant are skipped instead of failing the whole sum.
            if (item == null || item == Items.f_41852_) continue;
            // A missing Count means 1; masking with 0xFF keeps the value in 0–255, so a stored -56
            // counts as 200.
            int c = it.m_128441_("Count") ? (it.m_128445_("Count") & 0xFF) : 1;
            w += unit(item) * c;
            // A nested item's contents are multiplied by its count, as stack does, and are read
            // one depth deeper.
            if (it.m_128425_("tag", 10)) w += contents(it.m_128469_("tag"), depth + 1) * c; // рюкзак в рюкзаке
        }
        return w;
    }

    private static float compute(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        String name = id == null ? "" : id.m_135815_();
        // Вес брони Kenshi из таблицы; без значения — общие правила ниже
        if (item instanceof KenshiArmorItem) {
            Float kg = ARMOR_KG.get(name);
            if (kg != null) return kg;
        }
        // протезы — вес по серии
        if (item instanceof ProstheticItem pt) return pt.series().itemStats().weightKg();
        // рюкзак — собственный вес по типу
        if (item instanceof BackpackItem bp) return bp.type.weightKg;
        // оружие — из WeaponSpec
        WeaponSpec wpn = WeaponSpec.of(item);
        // A WeaponSpec weight of 0 or less counts as no data and the chain continues.
        if (wpn != null && wpn.weightKg() > 0f) return wpn.weightKg();
        // Every BlockItem is decided by block(), so block items never reach the name and class
        // rules below.
        if (item instanceof BlockItem bi) return block(bi.m_40614_());
        // материал/предмет по имени ресурса
        Float named = material(name);
        if (named != null) return named;
        // Two values read from the armor item combine as first + 1.5 × second with a 0.5 kg floor,
        // e.g. 6 and 2 give 9 kg, 0 and 0 give 0.5 kg.
        if (item instanceof ArmorItem a) return Math.max(0.5f, a.m_40404_() + a.m_40405_() * 1.5f);
        if (item instanceof ShieldItem) return 5f;
        if (item instanceof CrossbowItem) return 3f;
        if (item instanceof BowItem) return 1f;
        if (item instanceof TieredItem t) return tier(t.m_43314_());
        // A bucket whose fluid is this one Fluids constant weighs 0.5 kg, any other 1.5 kg.
        if (item instanceof BucketItem bucket) return bucket.getFluid() == Fluids.f_76191_ ? 0.5f : 1.5f;
        if (item instanceof MilkBucketItem) return 1.5f;
        if (item instanceof SpawnEggItem) return 0f;
        // Items passing this check get 0.3 kg when the compared value is 1, else 0.1 kg, and never
        // reach the stack-size thresholds below.
        if (item.m_41472_()) return item.m_41459_() == 1 ? 0.3f : 0.1f;
        if (item.m_41459_() >= 64) return 0.02f; // мелкие стакающиеся ресурсы
        if (item.m_41459_() >= 16) return 0.1f;
        // Max damage / 500 is added with a cap of 2, e.g. 250 gives 1.0 kg and 1500 or more gives
        // 2.5 kg; with no durability the result is 0.5 kg.
        return 0.5f + Math.min(2f, item.getMaxDamage(new ItemStack(item)) / 500f); // не стакающиеся
    }

    /** Материалы и ресурсы по пути ресурса; null — не распознано. */
    private static Float material(String name) {
        // A nugget weighs a ninth of its ingot, found by recursing on the renamed string, e.g.
        // gold_nugget → gold_ingot → 0.6 / 9 ≈ 0.067 kg.
        if (name.endsWith("_nugget")) {
            Float n = material(name.replace("_nugget", "_ingot"));
            return n == null ? 0.03f : n / 9f;
        }
        // Raw ore pieces share the ORE weight; names ending in _block are excluded and go on to
        // later checks.
        if (name.startsWith("raw_") && !name.endsWith("_block")) return ORE;
        if (name.equals("iron_ingot") || name.endsWith("iron_ingot")) return IRON;
        if (name.equals("gold_ingot")) return GOLD;
        if (name.equals("copper_ingot")) return COPPER;
        if (name.equals("netherite_ingot") || name.equals("netherite_scrap")) return NETHERITE;
        // Reached only after the named ingots, so any other _ingot name weighs the same as iron.
        if (name.endsWith("_ingot")) return IRON;               // прочие слитки
        if (name.equals("coal") || name.equals("charcoal")) return 0.03f;
        if (name.equals("diamond") || name.equals("emerald") || name.equals("lapis_lazuli")
                || name.equals("amethyst_shard") || name.equals("quartz")) return 0.01f;
        if (name.equals("redstone") || name.equals("glowstone_dust") || name.endsWith("_dust")) return 0.005f;
        if (name.equals("flint") || name.equals("clay_ball")) return 0.03f;
        if (name.equals("brick") || name.equals("nether_brick")) return 0.03f;
        return null;
    }

    private static float tier(Tier t) {
        // Tiers are compared by identity, so any tier not listed here, including one added outside
        // Tiers, gets the 1.5 kg default.
        if (t == Tiers.WOOD) return 0.8f;
        if (t == Tiers.STONE) return 1.2f;
        if (t == Tiers.GOLD) return 1.8f;
        if (t == Tiers.NETHERITE) return 2.0f;
        return 1.5f; // железо/алмаз и прочие
    }

    /** Блок: особые веса для отдельных блоков, иначе плотность × реальный объём формы. */
    private static float block(Block b) {
        // These specific blocks get fixed weights ahead of the shape-based estimate.
        if (b == Blocks.f_50075_) return 3.6000001f;
        if (b == Blocks.f_50074_) return 5.4f;
        if (b == Blocks.f_50721_) return 9.0f;
        if (b == Blocks.f_152598_ || b == Blocks.f_152600_ || b == Blocks.f_152599_) return 1.35f;
        // Any AnvilBlock instance, including subclasses, weighs 12.4 kg.
        if (b instanceof AnvilBlock) return 12.400001f;
        BlockState st = b.m_49966_();
        // This one sound type uses 3.15 kg per full block instead of a density, more than twice
        // METAL, so a full cube of it weighs 3.15 kg.
        if (st.m_60827_() == SoundType.f_154663_) return volume(b) * 3.1499999f;
        // The default weight is fill fraction × density, e.g. a shape filling half the cube with
        // STONE density 0.06 gives 0.03 kg.
        return volume(b) * density(b, st);
    }

    /** Доля заполнения куба фигурой блока (ступени/плиты и т.п. — не целый куб). */
    private static float volume(Block b) {
        try {
            // The default state's shape is read against an empty world at the origin, so shapes
            // that depend on neighbours or position aren't reflected.
            VoxelShape sh = b.m_49966_().m_60808_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
            if (sh.m_83281_()) return 0.1f; // пустая форма — мелкая вещица
            double v = 0;
            // Box volumes are summed in block units and clamped to 0.1–1, e.g. one box with a full
            // footprint and a quarter height gives 0.25.
            for (AABB a : sh.m_83299_()) v += a.m_82362_() * a.m_82376_() * a.m_82385_();
            return (float) Math.max(0.1, Math.min(1.0, v));
        } catch (RuntimeException e) {
            // If the shape lookup throws, the block counts as a full cube.
            return 1.0f;
        }
    }

    private static float density(Block b, BlockState st) {
        // сначала — по тегам
        if (st.m_204336_(Tags.Blocks.ORES)) return ORE;
        if (st.m_204336_(BlockTags.f_13035_)) return LEAVES;
        if (st.m_204336_(BlockTags.f_13106_)) return LOG;
        if (st.m_204336_(BlockTags.f_13090_) || st.m_204336_(BlockTags.f_13097_)
                || st.m_204336_(BlockTags.f_13096_)) return PLANKS;
        if (st.m_204336_(BlockTags.f_13089_) || st.m_204336_(BlockTags.f_215838_)) return WOOL;
        if (st.m_204336_(BlockTags.f_13047_)) return ICE;
        if (st.m_204336_(BlockTags.f_13029_)) return SAND;
        if (st.m_204336_(BlockTags.f_144274_)) return DIRT;
        if (st.m_204336_(Tags.Blocks.GRAVEL)) return GRAVEL;
        if (st.m_204336_(Tags.Blocks.OBSIDIAN)) return OBSIDIAN;
        if (st.m_204336_(Tags.Blocks.STORAGE_BLOCKS)) return METAL;
        // растения — по классу блока
        if (b instanceof BushBlock || b instanceof FlowerBlock || b instanceof CropBlock
                || b instanceof VineBlock || st.m_247087_()) return PLANT;
        // затем — по звуку блока
        SoundType s = st.m_60827_();
        if (s == SoundType.f_56743_ || s == SoundType.f_56749_ || s == SoundType.f_56725_
                || s == SoundType.f_154663_ || s == SoundType.f_56728_ || s == SoundType.f_56762_) return METAL;
        if (s == SoundType.f_154677_ || s == SoundType.f_154678_ || s == SoundType.f_154679_
                || s == SoundType.f_154680_ || s == SoundType.f_56718_ || s == SoundType.f_154659_) return DEEPSLATE;
        if (s == SoundType.f_56720_ || s == SoundType.f_154660_ || s == SoundType.f_154661_
                || s == SoundType.f_56753_) return SOFT_STONE;
        if (s == SoundType.f_56742_ || s == SoundType.f_56721_ || s == SoundType.f_222470_
                || s == SoundType.f_222471_) return STONE;
        if (s == SoundType.f_56736_ || s == SoundType.f_244244_ || s == SoundType.f_243772_
                || s == SoundType.f_271497_) return PLANKS;
        if (s == SoundType.f_56763_) return LOG;
        if (s == SoundType.f_56746_ || s == SoundType.f_271168_ || s == SoundType.f_56716_
                || s == SoundType.f_56717_) return SAND;
        if (s == SoundType.f_56739_ || s == SoundType.f_276658_ || s == SoundType.f_154672_
                || s == SoundType.f_222469_) return GRAVEL;
        if (s == SoundType.f_56744_) return GLASS;
        if (s == SoundType.f_56745_) return WOOL;
        if (s == SoundType.f_56747_ || s == SoundType.f_154681_) return SNOW;
        if (s == SoundType.f_56740_ || s == SoundType.f_56758_ || s == SoundType.f_56752_
                || s == SoundType.f_154674_ || s == SoundType.f_271239_ || s == SoundType.f_154669_
                || s == SoundType.f_154668_) return DIRT;
        // остальное — по твёрдости блока
        float hard = st.m_60800_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
        if (hard < 0f) return OBSIDIAN; // неразрушимые блоки
        // Otherwise 0.02 + 0.02 × hardness with hardness capped at 10, e.g. hardness 3 gives 0.08
        // and hardness 10 or more gives 0.22.
        return Math.min(OBSIDIAN, 0.02f + 0.02f * Math.min(hard, 10f));
    }

    /** Kenshi-вес предметов брони: /assets/alvidor/weights/kenshi_armor.json (кг). */
    private static final Map<String, Float> ARMOR_KG = loadArmor();

    private static Map<String, Float> loadArmor() {
        Map<String, Float> m = new HashMap<>();
        // Runs once during class initialisation through the ARMOR_KG initializer; a missing
        // resource leaves the table empty, so every Kenshi armor item falls through to the general
        // rules.
        InputStream in = ItemWeights.class.getResourceAsStream("/assets/alvidor/weights/kenshi_armor.json");
        if (in == null) return m;
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            JsonObject kg = root.getAsJsonObject("kg");
            // Entries are stored as they are read, so a non-numeric value or a missing kg object
            // ends loading with a logged error while the entries read before it stay in the table.
            for (Map.Entry<String, JsonElement> e : kg.entrySet()) m.put(e.getKey(), e.getValue().getAsFloat());
        } catch (Exception e) {
            AlviDor.LOGGER.error("[weight] битая таблица веса брони: {}", e.toString());
        }
        return m;
    }

    // ── базовые веса материалов, кг
    static final float STONE = 0.06f;
    static final float DEEPSLATE = 0.07f;
    static final float ORE = 0.15f;
    static final float OBSIDIAN = 0.25f;
    static final float SOFT_STONE = 0.04f;
    static final float DIRT = 0.05f;
    static final float SAND = 0.06f;
    static final float GRAVEL = 0.07f;
    static final float LOG = 0.12f;
    static final float PLANKS = 0.03f;
    static final float GLASS = 0.02f;
    static final float WOOL = 0.01f;
    static final float LEAVES = 0.003f;
    static final float PLANT = 0.003f;
    static final float SNOW = 0.01f;
    static final float ICE = 0.03f;
    static final float METAL = 1.5f;
    /**
     * IRON through NETHERITE are per-item ingot weights that material() returns directly, not
     * densities; ORE serves both as a block density and as the raw-ore item weight.
     */
    static final float IRON = 0.4f;
    static final float GOLD = 0.6f;
    static final float COPPER = 0.35f;
    static final float NETHERITE = 1.0f;
}
