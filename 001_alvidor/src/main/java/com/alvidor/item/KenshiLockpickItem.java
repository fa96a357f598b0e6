/*
 * Adds two fixed translated tooltip lines, the first in dark gray and the second in dark red, to
 * an otherwise plain item.
 */
package com.alvidor.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Lockpick tool; stacks up to 16. */
public class KenshiLockpickItem extends Item {

    public KenshiLockpickItem() {
        super(new Item.Properties().m_41487_(16));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> lines, TooltipFlag flag) {
        // Both lines are the same for every stack, whatever the level or tooltip flag.
        lines.add(Component.m_237115_("alvidor.tooltip.lockpick.1").m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_("alvidor.tooltip.lockpick.2").m_130940_(ChatFormatting.DARK_RED));
    }
}
