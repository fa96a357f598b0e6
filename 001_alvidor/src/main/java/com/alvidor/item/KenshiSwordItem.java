/*
 * A sword whose attack damage in the main hand is scaled by a quality value stored on each stack,
 * and whose hover text shows that quality's label followed by stat lines from WeaponSpec.
 * getAttributeModifiers adds one extra multiplier on top of the inherited modifiers only when
 * there is a non-zero quality. m_7373_ writes the quality line first and then calls
 * appendKenshiStats. That method stops quietly when the item has no registry key or no matching
 * spec, and otherwise formats the spec's fractions with the three small helpers at the bottom.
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
 * Swords with Kenshi quality. Quality scales attack damage; the tooltip stats
 * (cut/blunt split, bleed, armour penetration, weight, length) come from {@link WeaponSpec}.
 */
public class KenshiSwordItem extends SwordItem implements KenshiWeaponItem {

    /**
     * A constant UUID gives the quality modifier the same identity on every call, so each lookup
     * yields the same modifier rather than a new one that could stack.
     */
    protected static final UUID QUALITY_DAMAGE_UUID = UUID.fromString("2f1a7e6c-8b3d-4a1e-9c5a-6b0e2d7f4a11");

    public KenshiSwordItem(Tier tier, int attackDamage, float attackSpeed, Properties properties) {
        super(tier, attackDamage, attackSpeed, properties.m_41487_(1));
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> base = super.getAttributeModifiers(slot, stack);
        // Only the main hand gets the quality bonus; every other slot returns the inherited map
        // untouched.
        if (slot != EquipmentSlot.MAINHAND) return base;

        int quality = WeaponQuality.get(stack);
        // A quality of 0 returns the inherited map as is, with no copy and no extra modifier.
        if (quality == 0) return base;

        // Adding to a copy leaves the map returned by super unchanged.
        Multimap<Attribute, AttributeModifier> result = HashMultimap.create(base);
        // Multiplier is relative to current damage.
        double extraMultiplier = WeaponQuality.damageMult(quality) - 1.0;
        // MULTIPLY_TOTAL scales the final value by (1 + amount), which is why 1.0 is subtracted
        // above: a damageMult of 1.25 gives an amount of 0.25, so the total damage is ×1.25.
        result.put(Attributes.f_22281_, new AttributeModifier(
                QUALITY_DAMAGE_UUID, "Kenshi weapon quality", extraMultiplier, AttributeModifier.Operation.MULTIPLY_TOTAL));
        return result;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The label comes from the quality tier that matches the stack's stored quality.
        tooltip.add(Component.m_237115_("alvidor.tooltip.quality_prefix")
                .m_7220_(WeaponQuality.tierFor(WeaponQuality.get(stack)).label())
                .m_130940_(ChatFormatting.GRAY));
        appendKenshiStats(stack, tooltip);
    }

    protected void appendKenshiStats(ItemStack stack, List<Component> tooltip) {
        // Items with no registry key get only the quality line.
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (key == null) return;
        // The spec is looked up by a string taken from the key, and a null spec also skips every
        // stat line.
        WeaponSpec s = WeaponSpec.of(key.m_135815_());
        if (s == null) return;
        tooltip.add(Component.m_237110_("alvidor.tooltip.weapon.class", Component.m_237115_(s.skill().nameKey()))
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_(s.twoHanded() ? "alvidor.tooltip.weapon.two_handed"
                : "alvidor.tooltip.weapon.one_handed").m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237110_("alvidor.tooltip.weapon.damage_split", pct(s.cut()), pct(s.blunt()))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("alvidor.tooltip.weapon.bleed", mult(s.bleed())).m_130940_(ChatFormatting.GRAY));
        // A negative armour penetration is drawn dark red and any other value grey.
        tooltip.add(Component.m_237110_("alvidor.tooltip.weapon.armour_pen", signedPct(s.armourPen()))
                .m_130940_(s.armourPen() < 0 ? ChatFormatting.DARK_RED : ChatFormatting.GRAY));
        // Locale.ROOT keeps the rounded weight free of locale-specific formatting; "%.0f" turns
        // 12.6 into "13".
        tooltip.add(Component.m_237110_("alvidor.tooltip.weapon.weight", String.format(java.util.Locale.ROOT, "%.0f", s.weightKg()), String.valueOf(s.length()))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * Turns a fraction into a whole percent, for example 0.65 becomes "65%".
     */
    private static String pct(float v) { return Math.round(v * 100) + "%"; }
    private static String mult(float v) { return String.format(java.util.Locale.ROOT, "%.1f", v) + "x"; }
    /**
     * Only positive values get a plus sign: 0.2 gives "+20%", -0.15 gives "-15%", and 0.004 rounds
     * to 0 and gives "0%".
     */
    private static String signedPct(float v) { int p = Math.round(v * 100); return (p > 0 ? "+" : "") + p + "%"; }
}
