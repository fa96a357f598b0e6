package com.alvidor.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.RegistryObject;

/**
 * The Kat Pouch — a single item that stores any number of kats in an NBT
 * {@code Kats} long counter. Right-click with the pouch in an inventory to
 * withdraw kats; right-click kats or another pouch onto it to deposit.
 */
public class KatPouchItem extends Item {

    private static final String TAG_KATS = "Kats";
    /** Maximum kats taken out per right-click withdrawal. */
    public static final int TAKE_OUT = 64;

    public KatPouchItem() {
        // Pouches never stack, so each Kats counter belongs to exactly one item.
        super(new Properties().m_41487_(1));
    }

    public static long getKats(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack without a tag reads as 0 kats.
        return tag != null ? tag.m_128454_(TAG_KATS) : 0L;
    }

    public static void setKats(ItemStack stack, long amount) {
        // Negative amounts are stored as 0, and the tag is created if it is absent.
        stack.m_41784_().m_128356_(TAG_KATS, Math.max(0L, amount));
    }

    /** Convenience: builds a pouch stack holding {@code kats}. */
    public static ItemStack of(RegistryObject<KatPouchItem> item, long kats) {
        ItemStack stack = new ItemStack((ItemLike) item.get());
        setKats(stack, kats);
        return stack;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("alvidor.tooltip.kat_pouch", getKats(stack)).m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("alvidor.tooltip.kat_pouch_hint").m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Right-click the carried pouch onto a slot: an empty slot receives up to
     * {@link #TAKE_OUT} kats; kats or another pouch in the slot are absorbed.
     */
    @Override
    public boolean m_142207_(ItemStack heldStack, Slot slot, ClickAction action, Player player) {
        // Only the secondary click is handled. Returning false leaves every other click to default
        // handling.
        if (action != ClickAction.SECONDARY) return false;
        ItemStack slotStack = slot.m_7993_();
        if (slotStack.m_41619_()) {
            long have = getKats(heldStack);
            // An empty pouch still consumes the click, so nothing else happens to the empty slot.
            if (have <= 0) return true;
            // The count is capped at TAKE_OUT, so the int cast is safe. For example, 150 kats puts
            // 64 in the slot and leaves 86; 30 kats puts 30 and leaves 0.
            ItemStack out = new ItemStack((ItemLike) KenshiItems.KAT.get(), (int) Math.min(TAKE_OUT, have));
            // If the slot refuses kats, the pouch keeps its balance.
            if (!slot.m_5857_(out)) return false;
            slot.m_5852_(out);
            setKats(heldStack, have - out.m_41613_());
            return true;
        }
        // Without this guard, a pouch merged into itself would double its balance and then clear
        // the slot.
        if (slotStack == heldStack) return false;
        // Another pouch in the slot is emptied into the held one and removed, so the sum of both
        // balances is kept.
        if (slotStack.m_41720_() == this) {
            setKats(heldStack, getKats(heldStack) + getKats(slotStack));
            slot.m_5852_(ItemStack.f_41583_);
            return true;
        }
        // The whole kat stack is absorbed, whatever its count.
        if (slotStack.m_41720_() instanceof KatItem) {
            setKats(heldStack, getKats(heldStack) + slotStack.m_41613_());
            slot.m_5852_(ItemStack.f_41583_);
            return true;
        }
        return false;
    }

    /**
     * Right-click kats or another pouch carried on the cursor onto this pouch:
     * deposit them into the pouch.
     */
    @Override
    public boolean m_142305_(ItemStack slotStack, ItemStack heldStack, Slot slot, ClickAction action, Player player, SlotAccess access) {
        if (action != ClickAction.SECONDARY) return false;
        // An empty cursor or the same stack is ignored. Absorbing a stack into itself would double
        // its balance.
        if (heldStack.m_41619_() || heldStack == slotStack) return false;
        if (heldStack.m_41720_() == this) {
            setKats(slotStack, getKats(slotStack) + getKats(heldStack));
            slot.m_5852_(slotStack);
            // The cursor is emptied only after its kats have been added to the slot's pouch.
            access.m_142104_(ItemStack.f_41583_);
            return true;
        }
        if (heldStack.m_41720_() instanceof KatItem) {
            setKats(slotStack, getKats(slotStack) + heldStack.m_41613_());
            slot.m_5852_(slotStack);
            access.m_142104_(ItemStack.f_41583_);
            return true;
        }
        return false;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Use in the world hands the held stack back unchanged.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }
}
