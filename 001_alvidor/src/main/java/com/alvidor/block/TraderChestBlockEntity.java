/*
 * Block entity holding a 27-slot chest inventory plus a day marker, lastStockDay, that is saved
 * and read under the LastStockDay tag key. The menu opened on it is a ChestMenu over this same
 * container. The base class reaches the items only through the m_7086_/m_6520_ pair, so replacing
 * the list in either place changes what every later access sees.
 */
package com.alvidor.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Inventaire 27 cases du coffre marchand. {@link #lastStockDay} mémorise le
 * dernier jour-monde où le coffre a été garni (-1 : jamais).
 */
public class TraderChestBlockEntity extends RandomizableContainerBlockEntity {

    private NonNullList<ItemStack> items = NonNullList.m_122780_(27, ItemStack.f_41583_);
    /**
     * Stays -1 until setLastStockDay is called, and loading falls back to -1 when the key is
     * absent, so a chest from a tag without the key acts as one never stocked.
     */
    private long lastStockDay = -1L;

    public TraderChestBlockEntity(BlockPos pos, BlockState state) {
        super(KenshiBlockEntities.TRADER_CHEST.get(), pos, state);
    }

    public long lastStockDay() {
        return lastStockDay;
    }

    /**
     * Stores any value unchecked, including negative days, then calls m_6596_.
     */
    public void setLastStockDay(long day) {
        this.lastStockDay = day;
        m_6596_();
    }

    @Override
    protected Component m_6820_() {
        return Component.m_237115_("block.alvidor.trader_chest");
    }

    @Override
    protected AbstractContainerMenu m_6555_(int id, Inventory inv) {
        return ChestMenu.m_39237_(id, inv, this);
    }

    @Override
    public int m_6643_() {
        // Must match the 27 used in both allocations of items, since the list has a fixed size.
        return 27;
    }

    @Override
    protected NonNullList<ItemStack> m_7086_() {
        return items;
    }

    @Override
    protected void m_6520_(NonNullList<ItemStack> list) {
        this.items = list;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A fresh empty list is allocated before reading, so slots absent from the tag end up
        // empty instead of keeping stale stacks.
        this.items = NonNullList.m_122780_(27, ItemStack.f_41583_);
        // When m_59631_ returns true, the tag's item data is not read and all 27 slots stay empty.
        if (!this.m_59631_(tag)) {
            ContainerHelper.m_18980_(tag, this.items);
        }
        this.lastStockDay = tag.m_128441_("LastStockDay") ? tag.m_128454_("LastStockDay") : -1L;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Items are written only when m_59634_ returns false, which matches the load path.
        if (!this.m_59634_(tag)) {
            ContainerHelper.m_18973_(tag, this.items);
        }
        // Written every time, so -1 is saved too and survives a save followed by a load.
        tag.m_128356_("LastStockDay", this.lastStockDay);
    }
}
