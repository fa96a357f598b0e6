/*
 * Backs a storage block with a chest-style inventory of the block type's rows times nine slots,
 * checks every insertion against that type's accepted items, and keeps a fill fraction of occupied
 * slots. The server recomputes the fill after each change and saves it with the items under the
 * "Fill" key. Clients receive only that float, through the update tag or the data packet. The menu
 * is a vanilla ChestMenu, and for restricted types its container slots are swapped for slots that
 * run the same item check.
 */
package com.alvidor.production;

import com.alvidor.block.KenshiBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Holds the contents of {@link StorageBlock}s and controls which items each
 * {@link StorageType} may hold.
 *
 * <p>The server tracks the fraction of slots in use and syncs it to clients for rendering.
 */
public class StorageBlockEntity extends RandomizableContainerBlockEntity {
    /**
     * Field initializers run after the superclass constructor, so type() can already read the
     * block state here. A block that is not a StorageBlock gets 27 slots from the wooden chest's 3
     * rows.
     */
    private NonNullList<ItemStack> items = NonNullList.m_122780_(type().rows * 9, ItemStack.f_41583_);
    /**
     * The last computed fraction of non-empty slots; on clients it is set only from synced tags.
     */
    private float fill;

    public StorageBlockEntity(BlockPos pos, BlockState state) {
        super(KenshiBlockEntities.STORAGE.get(), pos, state);
    }

    /** Which kind of container this is; defaults to the wooden chest if the block is not a storage block. */
    public StorageType type() {
        return m_58900_().m_60734_() instanceof StorageBlock b ? b.type : StorageType.WOODEN_CHEST;
    }

    /** Fraction of stack slots in use, 0..1, for rendering. */
    public float fill() {
        return fill;
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        // Applies the same per-type rule as the filtered menu slots, so general types accept any
        // stack.
        return type().accepts(stack);
    }

    @Override
    public void m_6596_() {
        super.m_6596_();
        // Only recomputed on the server; the block update re-sends the fill level to clients.
        if (f_58857_ == null || f_58857_.m_5776_()) return;

        // Counts occupied slots, not items: 9 non-empty stacks in a 3-row box give 9/27 ≈ 0.333,
        // however full each stack is.
        int used = 0;
        for (ItemStack s : items) {
            if (!s.m_41619_()) used++;
        }

        // The size is never zero, because every type has at least one row.
        float f = (float) used / items.size();
        // Changes under 0.001 are ignored, so no update is sent for them. Otherwise the same state
        // is re-sent with flag 2 to push the new value to clients.
        if (Math.abs(f - fill) > 0.001) {
            fill = f;
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    @Override
    protected Component m_6820_() {
        return Component.m_237115_(m_58900_().m_60734_().m_7705_());
    }

    @Override
    protected AbstractContainerMenu m_6555_(int id, Inventory inventory) {
        int rows = type().rows;
        // Each row count from 1 to 5 picks its own menu type; any larger count uses the default.
        MenuType<ChestMenu> menuType = switch (rows) {
            case 1 -> MenuType.f_39957_;
            case 2 -> MenuType.f_39958_;
            case 3 -> MenuType.f_39959_;
            case 4 -> MenuType.f_39960_;
            case 5 -> MenuType.f_39961_;
            default -> MenuType.f_39962_;
        };
        ChestMenu menu = new ChestMenu(menuType, id, inventory, this, rows);

        // General chests take anything.
        // Restricted types get filtered slots that only accept their listed items.
        if (!type().general()) {
            // Only the first rows*9 menu slots belong to this container; the player inventory
            // slots after them are left as built.
            for (int i = 0; i < rows * 9; i++) {
                Slot old = menu.f_38839_.get(i);

                // Keeps the old slot's container index and screen position, so only the placement
                // check differs.
                Slot restricted = new Slot(this, old.m_150661_(), old.f_40220_, old.f_40221_) {
                    @Override
                    public boolean m_5857_(ItemStack stack) {
                        return type().accepts(stack);
                    }
                };
                // Copies the list position into the new slot before it takes the original's place.
                restricted.f_40219_ = i;
                menu.f_38839_.set(i, restricted);
            }
        }

        return menu;
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    protected NonNullList<ItemStack> m_7086_() {
        return items;
    }

    @Override
    protected void m_6520_(NonNullList<ItemStack> newItems) {
        items = newItems;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Items are written only when the superclass check on the tag returns false; Fill is
        // written either way.
        if (!m_59634_(tag)) {
            ContainerHelper.m_18973_(tag, items);
        }
        tag.m_128350_("Fill", fill);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Rebuilt at the current type's size before reading, so slots absent from the tag stay
        // empty.
        items = NonNullList.m_122780_(type().rows * 9, ItemStack.f_41583_);
        if (!m_59631_(tag)) {
            ContainerHelper.m_18980_(tag, items);
        }
        fill = tag.m_128457_("Fill");
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Starts from the one-block box, grows it by 1.5 on every side and stretches it 3 along y,
        // which covers the footprint cells beside and above the root.
        return new AABB(f_58858_).m_82400_(1.5).m_82363_(0, 3, 0);
    }

    @Override
    public CompoundTag m_5995_() {
        // Holds only Fill, so inventory contents never travel through this sync.
        CompoundTag tag = new CompoundTag();
        tag.m_128350_("Fill", fill);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        // A packet without a tag leaves the client's fill unchanged.
        if (packet.m_131708_() != null) {
            fill = packet.m_131708_().m_128457_("Fill");
        }
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // Reads only Fill and does not pass the tag to the superclass.
        fill = tag.m_128457_("Fill");
    }
}
