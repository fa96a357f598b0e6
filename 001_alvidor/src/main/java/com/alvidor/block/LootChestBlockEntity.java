package com.alvidor.block;

import java.util.Arrays;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 27-slot chest with an optional owner and per-{@link LootCategory} accept flags.
 */
public class LootChestBlockEntity extends RandomizableContainerBlockEntity {

    /**
     * Sized 27 because the menu below is three rows of nine (3 × 9 = 27). The slot count and the
     * reset in the load method must use the same number.
     */
    private NonNullList<ItemStack> items = NonNullList.m_122780_(27, ItemStack.f_41583_);
    /** UUID of the owning player (null = unclaimed). */
    @Nullable private UUID owner;
    /**
     * Per-{@link LootCategory} accept flags, indexed by {@code LootCategory.ordinal()}. All
     * categories default to accepting.
     */
    private final boolean[] accept = defaultAccept();

    /**
     * The length follows LootCategory.values(), so adding a category grows the array. New
     * categories start out accepting.
     */
    private static boolean[] defaultAccept() {
        boolean[] a = new boolean[LootCategory.values().length];
        Arrays.fill(a, true);
        return a;
    }

    public LootChestBlockEntity(BlockPos pos, BlockState state) {
        super(KenshiBlockEntities.LOOT_CHEST.get(), pos, state);
    }

    @Nullable
    public UUID getOwner() { return owner; }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        m_6596_();
    }

    /** Does this chest accept {@code category}? (toggleable; default true). */
    public boolean accepts(LootCategory category) { return accept[category.ordinal()]; }

    /** The chest's accept flag for the key item's category. */
    public boolean accepts(ItemStack key) { return accept[LootCategory.of(key).ordinal()]; }

    /** The full accept-flag array (a reference, indexed by category ordinal). */
    public boolean[] acceptFlags() { return accept; }

    /** Set the accept flag for one category ordinal; out-of-range ordinals are ignored. */
    public void setAccept(int ordinal, boolean value) {
        // An out-of-range ordinal changes nothing and does not mark the chest as changed.
        if (ordinal >= 0 && ordinal < accept.length) {
            accept[ordinal] = value;
            m_6596_();
        }
    }

    @Override
    protected Component m_6820_() {
        return Component.m_237115_("block.alvidor.loot_chest");
    }

    @Override
    protected AbstractContainerMenu m_6555_(int id, Inventory inv) {
        return ChestMenu.m_39237_(id, inv, this);
    }

    @Override
    public int m_6643_() { return 27; }

    @Override
    protected NonNullList<ItemStack> m_7086_() { return items; }

    @Override
    protected void m_6520_(NonNullList<ItemStack> list) { this.items = list; }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Starts from a fresh empty list, so slots missing from the tag load as empty rather than
        // keeping earlier contents.
        items = NonNullList.m_122780_(27, ItemStack.f_41583_);
        // A tag that names a loot table skips the stored items; the table supplies the contents
        // instead.
        if (!m_59631_(tag)) {
            ContainerHelper.m_18980_(tag, items);
        }
        // A tag without an Owner entry clears any owner held in memory to null.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        if (tag.m_128441_("Accept")) {
            byte[] b = tag.m_128463_("Accept");
            // Copies only up to the shorter of the two lengths. Categories past the saved array
            // keep their current flags, and extra saved bytes are ignored.
            for (int i = 0; i < accept.length && i < b.length; i++) accept[i] = b[i] != 0;
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // This mirrors the load method: items are written only when no loot table is being saved.
        if (!m_59634_(tag)) {
            ContainerHelper.m_18973_(tag, items);
        }
        if (owner != null) tag.m_128362_("Owner", owner);
        // One byte per category ordinal, 1 for accept and 0 for refuse. For example, four
        // categories with the third refused give {1, 1, 0, 1}.
        byte[] b = new byte[accept.length];
        for (int i = 0; i < accept.length; i++) b[i] = (byte) (accept[i] ? 1 : 0);
        tag.m_128382_("Accept", b);
    }
}
