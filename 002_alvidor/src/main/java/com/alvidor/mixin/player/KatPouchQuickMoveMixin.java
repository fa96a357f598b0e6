package com.alvidor.mixin.player;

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
 * Merge {@link KatPouchItem}s when one is shift-clicked.
 *
 * <p>Behaviour: when a QUICK_MOVE click lands on a pouch the player
 * may pick up, the kats of every other pouch in the menu that the
 * player may pick up are added to the clicked pouch, the other pouches
 * are removed, and vanilla's move is cancelled. Total kat is preserved.
 *
 * <p>If there is no other pouch, the merge is a no-op and vanilla
 * shift-click proceeds as usual.
 */
@Mixin(AbstractContainerMenu.class)
public abstract class KatPouchQuickMoveMixin {

    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void alvidor$mergeKatPouchesOnShiftClick(int slotId, int button,
                                                          ClickType clickType,
                                                          Player player,
                                                          CallbackInfo ci) {
        // Only shift-clicks. Every other click type goes straight to vanilla.
        if (clickType != ClickType.QUICK_MOVE) return;
        AbstractContainerMenu self = (AbstractContainerMenu) (Object) this;
        // Negative ids, such as clicks outside the menu, and out-of-range ids are ignored.
        if (slotId < 0 || slotId >= self.f_38839_.size()) return;
        Slot clickedSlot = self.f_38839_.get(slotId);
        ItemStack clicked = clickedSlot.m_7993_();
        if (!(clicked.m_41720_() instanceof KatPouchItem)) return;
        // A pouch the player may not pick up is never merged into.
        if (!clickedSlot.m_8010_(player)) return;

        long total = KatPouchItem.getKats(clicked);
        boolean foundAnother = false;
        // Order across iteration doesn't matter — kat preservation
        // depends on summing every pouch, not which one survives.
        for (Slot s : self.f_38839_) {
            if (s == clickedSlot) continue;
            ItemStack st = s.m_7993_();
            if (!(st.m_41720_() instanceof KatPouchItem)) continue;
            if (!s.m_8010_(player)) continue;
            total += KatPouchItem.getKats(st);
            // Each source pouch is emptied as its kats are added, so every kat is counted exactly
            // once.
            s.m_5852_(ItemStack.f_41583_);
            foundAnother = true;
        }
        // With no other pouch, the clicked pouch is untouched and vanilla's shift-click runs.
        if (!foundAnother) return;
        // Example: the clicked pouch holds 100 and two others hold 40 and 60. The clicked pouch
        // ends with 200 and the other two are empty.
        KatPouchItem.setKats(clicked, total);
        // Mark the clicked slot changed so the new total is synced.
        clickedSlot.m_6654_();
        // Cancelled so vanilla doesn't then move the merged pouch.
        ci.cancel();
    }
}
