/*
 * Turns a vanilla sword into a Kenshi weapon whose stats depend on per-stack quality data from
 * WeaponQuality. Meitou stacks get four times the durability. Any quality other than 50 adds a
 * main-hand attack-damage multiplier under a fixed modifier UUID. The tooltip shows the quality
 * grade and the meitou mark. It then looks up the WeaponSpec by the item's registry path and
 * formats its stats through small string helpers.
 */
package com.alvidor.item;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.alvidor.combat.WeaponSpec;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Base class for Kenshi blade weapons (everything that is a vanilla {@link SwordItem}).
 * Adds two things on top of vanilla:
 *
 * <ul>
 *   <li><b>Quality</b> from {@link WeaponQuality}: a main-hand attack-damage multiplier
 *       for any quality other than 50, and 4x durability for meitou weapons.
 *   <li><b>Kenshi stat tooltips</b> from {@link WeaponSpec} — class, hands, damage split,
 *       bleed strength, armour penetration, tempo, attack/defence modifiers, mounted bonus,
 *       weight and length.
 * </ul>
 */
public class KenshiSwordItem extends SwordItem implements KenshiWeaponItem {

    /**
     * The UUID is constant, so each call produces a modifier with the same identity and repeated
     * calls replace it rather than stacking.
     */
    protected static final UUID QUALITY_DAMAGE_UUID = UUID.fromString("2f1a7e6c-8b3d-4a1e-9c5a-6b0e2d7f4a11");

    public KenshiSwordItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        // Stack size is forced to 1 so each weapon keeps its own quality data.
        super(tier, attackDamage, attackSpeed, properties.m_41487_(1));
    }

    @Override
    public int getMaxDamage(ItemStack stack) {
        int base = super.getMaxDamage(stack);
        // Example: a base durability of 250 becomes 1000 for a meitou stack.
        return WeaponQuality.isMeitou(stack) ? base * 4 : base;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> base = super.getAttributeModifiers(slot, stack);
        // Off-hand and armour slots get the vanilla modifiers unchanged.
        if (slot != EquipmentSlot.MAINHAND) {
            return base;
        }
        int quality = WeaponQuality.get(stack);
        // Quality 50 is the neutral point, so no modifier is added and vanilla damage applies.
        if (quality == 50) {
            return base; // No extra modifier — vanilla value untouched.
        }
        // The base multimap is copied before the new entry is added, so the map returned by super
        // is not modified.
        Multimap<Attribute, AttributeModifier> result = HashMultimap.create(base);
        // MULTIPLY_TOTAL scales the total by 1 plus the amount. Example: a damageMult of 1.2 gives
        // an amount of 0.2, which multiplies the final damage by 1.2.
        result.put(Attributes.f_22281_, new AttributeModifier(
                QUALITY_DAMAGE_UUID, "Kenshi weapon quality",
                WeaponQuality.damageMult(quality) - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
        return result;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("alvidor.tooltip.quality_prefix")
                .m_7220_(WeaponQuality.grade(stack).label())
                .m_130940_(ChatFormatting.GRAY));
        if (WeaponQuality.isMeitou(stack)) {
            tooltip.add(Component.m_237115_("alvidor.tooltip.meitou")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        }
        appendKenshiStats(stack, tooltip);
    }

    /** Appends the weapon's Kenshi stats from its {@link WeaponSpec}, if it has one. */
    protected void appendKenshiStats(ItemStack stack, List<Component> tooltip) {
        // Items with no registry key get only the quality lines.
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (key == null) {
            return;
        }
        // The spec is looked up by the key's path alone; the namespace is not used. Items without
        // a spec show no stat lines.
        WeaponSpec spec = WeaponSpec.of(key.m_135815_());
        if (spec == null) {
            return;
        }

        tooltip.add(Component.m_237110_("alvidor.tooltip.weapon.class",
                        Component.m_237115_(spec.skill().nameKey()))
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_(spec.twoHanded()
                        ? "alvidor.tooltip.weapon.two_handed"
                        : "alvidor.tooltip.weapon.one_handed")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237110_("alvidor.tooltip.weapon.damage_split",
                pct(spec.cut()), pct(spec.blunt())).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("alvidor.tooltip.weapon.bleed", mult(spec.bleed()))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("alvidor.tooltip.weapon.armour_pen", signedPct(spec.armourPen()))
                .m_130940_(spec.armourPen() < 0 ? ChatFormatting.DARK_RED : ChatFormatting.GRAY));

        // Tempo is shown relative to 1. Example: 0.85 prints "-15%" in red, 1.1 prints "+10%" in
        // green, and exactly 1 prints "0%" in gray.
        tooltip.add(Component.m_237110_("alvidor.tooltip.weapon.tempo", signedPct(spec.tempo() - 1f))
                .m_130940_(spec.tempo() < 1f ? ChatFormatting.RED
                        : spec.tempo() > 1f ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        // The attack and defence lines appear only when the modifier is non-zero.
        if (spec.attackMod() != 0) {
            tooltip.add(Component.m_237110_("alvidor.tooltip.weapon.attack_mod", signed(spec.attackMod()))
                    .m_130940_(spec.attackMod() > 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        if (spec.defenceMod() != 0) {
            tooltip.add(Component.m_237110_("alvidor.tooltip.weapon.defence_mod", signed(spec.defenceMod()))
                    .m_130940_(spec.defenceMod() > 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        // The mounted line appears only when the multiplier differs from 1. Example: 1.25 shows
        // "+25%".
        if (spec.mountedMult() != 1f) {
            tooltip.add(Component.m_237110_("alvidor.tooltip.weapon.mounted", signedPct(spec.mountedMult() - 1f))
                    .m_130940_(ChatFormatting.GREEN));
        }
        // Weight is rounded to whole units with Locale.ROOT, so the decimal format does not change
        // with the player's locale.
        tooltip.add(Component.m_237110_("alvidor.tooltip.weapon.weight",
                        String.format(Locale.ROOT, "%.0f", spec.weightKg()), String.valueOf(spec.length()))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    private static String pct(float v) {
        // Example: 0.7 gives "70%".
        return Math.round(v * 100) + "%";
    }

    private static String mult(float v) {
        // One decimal place. Example: 1.5 gives "1.5x".
        return String.format(Locale.ROOT, "%.1f", v) + "x";
    }

    private static String signed(int v) {
        // Positives get an explicit plus sign. Example: 5 gives "+5", -3 gives "-3" and 0 gives
        // "0".
        return (v > 0 ? "+" : "") + v;
    }

    private static String signedPct(float v) {
        // The sign is chosen after rounding, so a tiny positive fraction that rounds to 0 prints
        // "0%". Example: -0.15 gives "-15%".
        int p = Math.round(v * 100);
        return (p > 0 ? "+" : "") + p + "%";
    }
}
