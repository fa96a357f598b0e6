/*
 * Defines a blunt sword item on the heavy-steel tier and fills its tooltip with six grey or
 * dark-grey lines, only one of which depends on the stack.
 */
package com.alvidor.item;

import com.alvidor.combat.BluntWeapon;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The Heavy Jitte: a blunt sword built on {@link KenshiSwordItem}.
 */
public class HeavyJitteItem extends KenshiSwordItem implements BluntWeapon {
    public HeavyJitteItem(Item.Properties properties) {
        // The heavy-steel tier plus 5 and -2.8F go to the parent constructor, and KenshiSwordItem
        // decides what those two numbers mean.
        super(KenshiWeaponTier.HEAVY_STEEL, 5, -2.8F, properties);
    }

    /**
     * Lines are appended in a fixed order: damage type, quality, weight, defence, value, flavour.
     * Level and flag are not read.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Quality line, read from the stack.
        int quality = WeaponQuality.get(stack);
        tooltip.add(Component.m_237115_("alvidor.tooltip.heavy_jitte.damage_type")
                .m_130940_(ChatFormatting.GRAY));
        // This is the only stack-dependent line: the stored quality number is mapped by
        // WeaponQuality.tierFor to a tier, and that tier's label follows the prefix key.
        tooltip.add(Component.m_237115_("alvidor.tooltip.quality_prefix")
                .m_7220_(WeaponQuality.tierFor(quality).label())
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("alvidor.tooltip.heavy_jitte.weight")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("alvidor.tooltip.heavy_jitte.defence")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("alvidor.tooltip.heavy_jitte.value")
                .m_130940_(ChatFormatting.GRAY));
        // The flavour line is dark grey and italic, which sets it apart from the plain grey stat
        // lines above.
        tooltip.add(Component.m_237115_("alvidor.tooltip.heavy_jitte.flavor")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
