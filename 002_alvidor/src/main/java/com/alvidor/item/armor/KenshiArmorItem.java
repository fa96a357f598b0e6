/*
 * Armor item whose protection comes from its own spec plus a per-stack quality level and faction
 * livery kept in the stack's tag, not from the vanilla material, which is zeroed. The constructor
 * copies coverage into an EnumMap and turns a null or empty body list into null, meaning any body
 * may wear it. Static helpers read and write the lock, level and livery tags, and stats() combines
 * spec, level and livery into the numbers the tooltip prints. Equipping first passes the vanilla
 * check and then checks that the item fits the wearer's race body. Wings make the item damageable
 * with 600 durability and hand flight decisions to Jetpack.
 */
package com.alvidor.item.armor;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.kenshi.ArmourStats;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.factions.FactionId;
import com.alvidor.race.KenshiRace;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.util.WorldNames;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;

public class KenshiArmorItem extends ArmorItem {
    /**
     * Base numbers that stats() passes to ArmourStats.of together with the stack's level, so two
     * stacks of one item can differ.
     */
    public final ArmourStats.Spec spec;
    /** Зона покрытия → доля 0..1. */
    public final Map<LimbType, Float> coverage;
    /** Бонусы надетой одежды ({@link GearMods}, из {@code "mods"} JSON). */
    public final GearMods mods;
    /** Предмет можно запереть (замок показывается как проклятие привязки). */
    public final boolean lockable;
    /** Какие тела идут ({@code humanoid/hive/skeleton}); null = все (по умолчанию). */
    @Nullable public final Set<String> bodies;
    /** Крылья: полёт как на элитре. */
    public final boolean wings;

    public KenshiArmorItem(Type type, ArmourStats.Spec spec, Map<LimbType, Float> coverage,
                           GearMods mods, boolean lockable, @Nullable Set<String> bodies,
                           boolean wings, Properties props) {
        // MATERIAL reports zero defense and toughness, so all real protection has to come from
        // stats() rather than vanilla armor values.
        super(MATERIAL, type, props.m_41487_(1));
        this.spec = spec;
        // The copy means later changes to the caller's map do not reach the item, and EnumMap
        // iterates in LimbType declaration order, which fixes the order of coverage lines in the
        // tooltip.
        this.coverage = new EnumMap<>(LimbType.class);
        this.coverage.putAll(coverage);
        this.mods = mods;
        this.lockable = lockable;
        // An empty list is treated like no list, so it means "fits every body" rather than "fits
        // none"; the stored copy is unmodifiable and has no stable order.
        this.bodies = bodies == null || bodies.isEmpty() ? null : Set.copyOf(bodies);
        this.wings = wings;
    }

    // ── КРЫЛЬЯ ──
    // Полёт и расход на каждом тике решает Jetpack; крылья портятся (прочность 600).

    /** Полёт разрешён только у крыльев и только если Jetpack позволяет. */
    public boolean canElytraFly(ItemStack stack, LivingEntity entity) {
        return wings && Jetpack.canFly(stack, entity);
    }

    /** Каждый тик раскрытых крыльев: передаётся в Jetpack. */
    public boolean elytraFlightTick(ItemStack stack, LivingEntity entity, int flightTicks) {
        return wings && Jetpack.flightTick(stack, entity, flightTicks);
    }

    @Override
    public int getMaxDamage(ItemStack stack) {
        // Only winged items have durability; for everything else isDamageable below returns false,
        // so the super value is never used to wear the item down.
        return wings ? 600 : super.getMaxDamage(stack);
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        return wings;
    }

    /** Тип тела расы по её слотам экипировки. */
    public static String body(KenshiRace race) {
        var slots = race.profile().equipSlots();
        // HIVE and SKELETON are matched before the empty check; a race with no equipment slots
        // yields "none", which fits only an item whose bodies list names "none".
        if (slots.equals(KenshiRace.Slots.HIVE)) return "hive";
        if (slots.equals(KenshiRace.Slots.SKELETON)) return "skeleton";
        if (slots.isEmpty()) return "none";
        return "humanoid";
    }

    /** Налезет ли предмет на это тело (без {@code "bodies"} — на всех). */
    public static boolean fits(ItemStack stack, KenshiRace race) {
        // Stacks of other items always fit, so callers can pass any stack.
        if (!(stack.m_41720_() instanceof KenshiArmorItem k)) return true;
        return k.bodies == null || k.bodies.contains(body(race));
    }

    @Override
    public boolean canEquip(ItemStack stack, EquipmentSlot slot, Entity entity) {
        if (!super.canEquip(stack, slot, entity)) return false;
        // Non-living entities and unrestricted items skip the race check.
        if (bodies == null || !(entity instanceof LivingEntity le)) return true;
        var c = KenshiCharacter.of(le);
        // A living entity with no KenshiCharacter is allowed, so only known characters are
        // filtered by body.
        return c == null || fits(stack, c.raceKind());
    }

    // ── ЗАМОК ──
    // NBT-флаг, по умолчанию выключен; действует только у запираемых предметов.
    private static final String NBT_LOCKED = "KenshiLocked";

    public static boolean isLocked(ItemStack stack) {
        // The flag counts only on lockable items, so a stray tag on any other item is ignored.
        return stack.m_41720_() instanceof KenshiArmorItem k && k.lockable
                && stack.m_41783_() != null && stack.m_41783_().m_128471_(NBT_LOCKED);
    }

    public static ItemStack setLocked(ItemStack stack, boolean locked) {
        // Locking creates the tag if needed; unlocking removes only the key and leaves the tag in
        // place. The same stack is returned for chaining.
        if (locked) stack.m_41784_().m_128379_(NBT_LOCKED, true);
        else if (stack.m_41783_() != null) stack.m_41783_().m_128473_(NBT_LOCKED);
        return stack;
    }

    /** Запертая броня получает виртуальное проклятие привязки; прочие чары —
     *  только если у предмета есть список {@code Enchantments}. */
    @Override
    public int getEnchantmentLevel(ItemStack stack, Enchantment ench) {
        // A locked stack reports binding curse at level 1 whatever its real enchantments are.
        if (ench == Enchantments.f_44975_ && isLocked(stack)) return 1;
        CompoundTag tag = stack.m_41783_();
        // Tag type 9 is a list; without an Enchantments list the method returns 0 without asking
        // super.
        if (tag != null && tag.m_128425_("Enchantments", 9)) return super.getEnchantmentLevel(stack, ench);
        return 0;
    }

    @Override
    public Map<Enchantment, Integer> getAllEnchantments(ItemStack stack) {
        Map<Enchantment, Integer> all = super.getAllEnchantments(stack);
        if (!isLocked(stack)) return all;
        // Copied before adding the curse so the map returned by super is not modified.
        HashMap<Enchantment, Integer> m = new HashMap<>(all);
        m.put(Enchantments.f_44975_, 1);
        return m;
    }

    // ── КАЧЕСТВО (уровень 0–100) ──
    // NBT-тэг {@code KenshiLevel}; без тега — стандартный грейд.

    private static final String NBT_LEVEL = "KenshiLevel";
    /** Окраска фракции: имя {@link FactionId} в нижнем регистре. Пусто = стандарт. */
    private static final String NBT_LIVERY = "KenshiLivery";

    public static int level(ItemStack stack) {
        var tag = stack.m_41783_();
        return tag != null && tag.m_128441_(NBT_LEVEL)
                ? tag.m_128451_(NBT_LEVEL) : ArmourStats.Grade.STANDARD.level;
    }

    /** Окраска фракции ({@code ""} = стандарт). */
    public static String livery(ItemStack stack) {
        var tag = stack.m_41783_();
        return tag != null ? tag.m_128461_(NBT_LIVERY) : "";
    }

    /** Задать окраску фракции; null и NONE ничего не меняют. */
    public static ItemStack withLivery(ItemStack stack, FactionId f) {
        if (f == null || f == FactionId.NONE) return stack;
        // Stored as the lowercase enum name, which the tooltip later turns back with
        // FactionId.fromString.
        stack.m_41784_().m_128359_(NBT_LIVERY, f.name().toLowerCase(Locale.ROOT));
        return stack;
    }

    /** Установить качество (0–100); кламп в допустимый диапазон. */
    public static ItemStack withLevel(ItemStack stack, int level) {
        // Out-of-range input is clamped, e.g. 150 becomes 100 and -5 becomes 0.
        stack.m_41784_().m_128405_(NBT_LEVEL, Mth.m_14045_(level, 0, 100));
        return stack;
    }

    /** Качество по грейду. */
    public static ItemStack withGrade(ItemStack stack, ArmourStats.Grade grade) {
        // The grade's level is written as is, without clamping.
        stack.m_41784_().m_128405_(NBT_LEVEL, grade.level);
        return stack;
    }

    /** Итоговые статы с учётом окраски: { cut, blunt, pierce, stun }. */
    public float[] stats(ItemStack stack) {
        // Uses the default standard level when the stack has no level tag, and an empty livery
        // leaves the stats to FactionArmour.adjust unchanged only as far as that method treats "".
        return FactionArmour.adjust(ArmourStats.of(spec, level(stack)), livery(stack));
    }

    /** Ванильная (не наша) броня рисуется ванильной моделью. */
    public static boolean drawsVanilla(ItemStack stack) {
        return stack.m_41720_() instanceof ArmorItem && !(stack.m_41720_() instanceof KenshiArmorItem);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        // The grade shown is derived from the stored level, so a withLevel value between grades
        // shows the grade that Grade.of picks.
        ArmourStats.Grade grade = ArmourStats.Grade.of(level(stack));
        tip.add(Component.m_237110_("alvidor.tooltip.armor.grade",
                Component.m_237115_(grade.key())).m_130940_(ChatFormatting.GRAY));
        float[] s = stats(stack);
        String liv = livery(stack);
        if (!liv.isEmpty())
            tip.add(Component.m_237110_("alvidor.tooltip.armor.livery",
                    WorldNames.of(FactionId.fromString(liv).displayName()))
                    .m_130940_(ChatFormatting.DARK_AQUA));
        if (isLocked(stack))
            tip.add(Component.m_237115_("alvidor.tooltip.armor.locked")
                    .m_130940_(ChatFormatting.RED));
        if (bodies != null) {
            // порядок фиксированный — стабильно между запусками (Set.copyOf не держит порядок)
            MutableComponent who = Component.m_237119_();
            boolean first = true;
            for (String b : new String[]{"humanoid", "hive", "skeleton"}) {
                if (!bodies.contains(b)) continue;
                // A separator goes before every entry except the first, e.g. bodies {skeleton,
                // hive} print as hive, then skeleton.
                if (!first) who = who.m_6881_().m_130946_(", ");
                who = who.m_6881_().m_7220_(Component.m_237115_("alvidor.tooltip.armor.body." + b));
                first = false;
            }
            tip.add(Component.m_237110_("alvidor.tooltip.armor.bodies", who)
                    .m_130940_(ChatFormatting.YELLOW));
        }
        modsTooltip(tip);
        // With no coverage zones the damage lines are skipped, but grade, livery, lock, body and
        // mod lines still appear above this notice.
        if (coverage.isEmpty()) {
            tip.add(Component.m_237115_("alvidor.tooltip.armor.no_protection")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            return;
        }
        tip.add(Component.m_237110_("alvidor.tooltip.armor.cut", pct(s[0]))
                .m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237110_("alvidor.tooltip.armor.blunt", pct(s[1]))
                .m_130940_(ChatFormatting.GRAY));
        // Soak is 20 times the larger of cut and blunt, e.g. cut 0.4 and blunt 0.55 give
        // round(11.0) = 11.
        tip.add(Component.m_237110_("alvidor.tooltip.armor.soak",
                Math.round(20.0F * Math.max(s[0], s[1])))
                .m_130940_(ChatFormatting.GRAY));
        // Pierce is printed as a rounded number, not a percent, and only above 0.5.
        if (s[2] > 0.5F)
            tip.add(Component.m_237110_("alvidor.tooltip.armor.pierce",
                    Math.round(s[2])).m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237110_("alvidor.tooltip.armor.stun", pct(s[3]))
                .m_130940_(ChatFormatting.DARK_GRAY));
        // зоны покрытия; у лимбов ключ с суффиксом "_full"
        tip.add(Component.m_237115_("alvidor.tooltip.armor.coverage")
                .m_130940_(ChatFormatting.GOLD));
        // Each zone shows its share as a percent, e.g. 0.75 prints as "75%".
        for (var e : coverage.entrySet())
            tip.add(Component.m_237113_("  ")
                    .m_7220_(Component.m_237115_("alvidor.limb." + e.getKey().name().toLowerCase(Locale.ROOT)
                            + (e.getKey().isLimb ? "_full" : "")))
                    .m_130946_(" " + pct(e.getValue()))
                    .m_130940_(ChatFormatting.DARK_GRAY));
    }

    private static String pct(float v) {
        // Rounds the fraction to whole percent, e.g. 0.456 gives 45.6 and then "46%".
        return Math.round(v * 100) + "%";
    }

    /** Бонусы одежды: множители показываются, только если отличаются от 1. */
    private void modsTooltip(List<Component> tip) {
        mult(tip, "athletics", mods.athletics());
        mult(tip, "stealth", mods.stealth());
        // Combat skill is an integer bonus shown with an explicit sign, green when positive and
        // red when negative.
        if (mods.combatSkill() != 0)
            tip.add(Component.m_237110_("alvidor.tooltip.armor.combat_skill",
                            (mods.combatSkill() > 0 ? "+" : "") + mods.combatSkill())
                    .m_130940_(mods.combatSkill() > 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
        mult(tip, "combat_speed", mods.combatSpeed());
        // Weather protection is listed only when positive, as a percent.
        if (mods.weather() > 0)
            tip.add(Component.m_237110_("alvidor.tooltip.armor.weather", pct(mods.weather()))
                    .m_130940_(ChatFormatting.GREEN));
        if (mods.clearEyes())
            tip.add(Component.m_237115_("alvidor.tooltip.armor.clear_eyes")
                    .m_130940_(ChatFormatting.GREEN));
        // ненулевые бонусы к навыкам
        for (KenshiSkill sk : KenshiSkill.values()) {
            int v = mods.skill(sk);
            if (v != 0)
                tip.add(Component.m_237110_("alvidor.tooltip.armor.skill",
                                Component.m_237115_(sk.nameKey()), (v > 0 ? "+" : "") + v)
                        .m_130940_(v > 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
    }

    private static void mult(List<Component> tip, String key, float v) {
        // Values within 0.001 of 1 count as no change; otherwise, e.g. 1.15 gives d = 15 and
        // "+15%" in green, and 0.9 gives -10 and "-10%" in red.
        if (Math.abs(v - 1F) < 0.001F) return;
        int d = Math.round((v - 1F) * 100);
        tip.add(Component.m_237110_("alvidor.tooltip.armor." + key, (d > 0 ? "+" : "") + d + "%")
                .m_130940_(d > 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    // материал-заглушка: нулевая ванильная защита, прочность и стойкость
    static final ArmorMaterial MATERIAL = new ArmorMaterial() {
        // Zero defense for every slot, so the vanilla armor bar gets nothing from this item.
        public int m_266425_(Type t) { return 0; }
        public int m_7366_(Type t) { return 0; }
        public int m_6646_() { return 9; }
        public SoundEvent m_7344_() { return SoundEvents.f_11678_; }
        public Ingredient m_6230_() { return Ingredient.f_43901_; }
        // Name under which the vanilla material identifies this armor.
        public String m_6082_() { return "alvidor:kenshi"; }
        public float m_6651_() { return 0; }
        public float m_6649_() { return 0; }
    };
}
