package com.alvidor.mixin;

import com.alvidor.item.KatPouchItem;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes shift+click on any Kat Pouch merge every other Kat Pouch in the menu
 * into it (summing kats) instead of shuffling it into another slot.
 *
 * Hooks {@link AbstractContainerMenu#clicked} so it fires on every menu.
 */
@Mixin(AbstractContainerMenu.class)
public abstract class KatPouchQuickMoveMixin {

    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void alvidor$mergeKatPouchesOnShiftClick(int slotId, int button,
                                                         ClickType clickType,
                                                         Player player,
                                                         CallbackInfo ci) {
        // Only shift-clicks are handled; every other click type goes to vanilla.
        if (clickType != ClickType.QUICK_MOVE) return;
        AbstractContainerMenu self = (AbstractContainerMenu)(Object)this;
        // Click ids outside the slot list, such as clicks outside the window, are left to vanilla.
        if (slotId < 0 || slotId >= self.f_38839_.size()) return;
        Slot clickedSlot = self.f_38839_.get(slotId);
        ItemStack clicked = clickedSlot.m_7993_();
        // A pouch is merged into only if the player may take it from its slot. The same rule
        // applies to the other pouches.
        if (!(clicked.m_41720_() instanceof KatPouchItem) || !clickedSlot.m_8010_(player)) return;

        // Sum kats across every AlviDor pouch anywhere in the menu.
        long total = KatPouchItem.getKats(clicked);
        boolean foundAnother = false;
        // Every other takeable pouch in the menu is emptied and its kats are added. The total is
        // summed in a long. For example, pouches of 100 and 250 merge into one pouch of 350.
        for (Slot s : self.f_38839_) {
            if (s == clickedSlot) continue;
            ItemStack st = s.m_7993_();
            if (st.m_41720_() instanceof KatPouchItem && s.m_8010_(player)) {
                total += KatPouchItem.getKats(st);
                s.m_5852_(ItemStack.f_41583_);
                foundAnother = true;
            }
        }
        // With only one pouch, vanilla quick-move runs as usual.
        if (!foundAnother) return; // single pouch — fall through to normal move

        KatPouchItem.setKats(clicked, total);
        // The slot is marked changed after the new total is written, and vanilla is cancelled so
        // the merged pouch stays in its slot.
        clickedSlot.m_6654_();
        ci.cancel();
    }
}
