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
 * Kat pouch — stores a Kat balance on a single, unstackable item.
 *
 * <p>The Kat count lives in the "Kats" long tag; the stack is always count 1 so each
 * pouch carries its own balance. All interactions use {@code ClickAction.SECONDARY}:
 * with the pouch on the cursor, clicking an empty slot draws Kats out ({@link #TAKE_OUT}
 * at a time), clicking another pouch or a Kat stack absorbs it. With the pouch in a slot,
 * clicking it with another pouch or a Kat stack on the cursor absorbs that.</p>
 */
public class KatPouchItem extends Item {

    private static final String TAG_KATS = "Kats";

    /** Kats drawn per right-click take-out. */
    public static final int TAKE_OUT = 64;

    public KatPouchItem() {
        super(new Properties().m_41487_(1));
    }

    /**
     * A stack with no tag reads as 0 Kats.
     */
    public static long getKats(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128454_(TAG_KATS) : 0L;
    }

    public static void setKats(ItemStack stack, long amount) {
        // Negative amounts are stored as 0, and the tag is created if the stack has none.
        stack.m_41784_().m_128356_(TAG_KATS, Math.max(0L, amount));
    }

    /** Pouch holding {@code kats}. */
    public static ItemStack of(RegistryObject<KatPouchItem> item, long kats) {
        ItemStack stack = new ItemStack((ItemLike) item.get());
        setKats(stack, kats);
        return stack;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("alvidor.tooltip.kat_pouch", getKats(stack))
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("alvidor.tooltip.kat_pouch_hint")
                .m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public boolean m_142207_(ItemStack heldStack, Slot slot, ClickAction action, Player player) {
        if (action != ClickAction.SECONDARY) {
            return false;
        }
        ItemStack slotStack = slot.m_7993_();
        if (slotStack.m_41619_()) {
            // Pouch on cursor, secondary-click an empty slot: draw a Kat stack out.
            long have = getKats(heldStack);
            // An empty pouch still consumes the click, but nothing is placed.
            if (have <= 0L) {
                return true;
            }
            // The draw is capped at TAKE_OUT. A pouch holding 150 gives 64 and keeps 86, while one
            // holding 10 gives all 10 and keeps 0.
            ItemStack out = new ItemStack((ItemLike) KenshiItems.KAT.get(), (int) Math.min(TAKE_OUT, have));
            // If the slot rejects the stack, nothing changes and the click is left to normal
            // handling.
            if (!slot.m_5857_(out)) {
                return false;
            }
            slot.m_5852_(out);
            // The pouch is only debited after the stack is placed, so a rejected placement never
            // loses Kats.
            setKats(heldStack, have - out.m_41613_());
            return true;
        }
        // Absorbing a pouch into itself would double its balance and then empty the slot, so it is
        // refused.
        if (slotStack == heldStack) {
            return false;
        }
        if (slotStack.m_41720_() == this) {
            setKats(heldStack, getKats(heldStack) + getKats(slotStack));
            slot.m_5852_(ItemStack.f_41583_);
            return true;
        }
        // The whole Kat stack is absorbed and its slot cleared.
        if (slotStack.m_41720_() instanceof KatItem) {
            setKats(heldStack, getKats(heldStack) + slotStack.m_41613_());
            slot.m_5852_(ItemStack.f_41583_);
            return true;
        }
        return false;
    }

    /**
     * This is the pouch-in-slot case. The slot pouch gains the cursor's Kats, is set back into the
     * slot so the change is applied, and the cursor is emptied.
     */
    @Override
    public boolean m_142305_(ItemStack slotStack, ItemStack heldStack, Slot slot, ClickAction action,
                              Player player, SlotAccess access) {
        if (action != ClickAction.SECONDARY || heldStack.m_41619_() || heldStack == slotStack) {
            return false;
        }
        if (heldStack.m_41720_() == this) {
            setKats(slotStack, getKats(slotStack) + getKats(heldStack));
            slot.m_5852_(slotStack);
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
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }
}
