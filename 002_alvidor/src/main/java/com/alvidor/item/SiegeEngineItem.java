/*
 * Block item for a siege block whose tooltip shows a description for its mark and a shared tension
 * hint. The mark is fixed at construction and only picks the translation key. The rest of that key
 * comes from the registry id with any mark suffix removed.
 */
package com.alvidor.item;

import com.alvidor.block.siege.SiegeEngineBlock;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Het item dat bij een siege-blok hoort; de tooltip toont de mark.
 */
public class SiegeEngineItem extends BlockItem {

    public final int mark;

    public SiegeEngineItem(SiegeEngineBlock block, int mark, Properties props) {
        super(block, props);
        this.mark = mark;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        // Strips a final "_mk" plus exactly one digit, so ids for different marks share one base
        // key. An id ending in "_mk12" would not match and would stay whole.
        String id = ForgeRegistries.ITEMS.getKey(this).m_135815_().replaceAll("_mk\\d$", "");
        tip.add(Component.m_237115_("alvidor.siege.mark." + id + "." + mark).m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237115_("alvidor.siege.tension_hint").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public void m_6192_(Map<Block, Item> map, Item item) {
        // bewust leeg: dit item registreert zich niet in de blok→item-map
    }
}
