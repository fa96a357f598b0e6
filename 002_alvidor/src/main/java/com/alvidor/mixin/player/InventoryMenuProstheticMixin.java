package com.alvidor.mixin.player;

import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerProstheticState;
import com.alvidor.inventory.ProstheticContainer;
import com.alvidor.item.ProstheticItem;
import com.alvidor.production.BackSlot;
import com.alvidor.production.BackpackItem;
import com.alvidor.race.RaceEquip;
import com.alvidor.worldgen.SrgSafeVanilla;
import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Append slots to {@link InventoryMenu}:
 *
 * <ul>
 *   <li>4 prosthetic slots (L_ARM / R_ARM / L_LEG / R_LEG) wrapping
 *       {@link ProstheticContainer}.</li>
 *   <li>1 back-pack slot wrapping {@link BackSlot} (single-item
 *       container around {@link BackpackItem}).</li>
 * </ul>
 *
 * <p>The new slots sit in a column left of the vanilla inventory.
 */
@Mixin(InventoryMenu.class)
public abstract class InventoryMenuProstheticMixin {

    /**
     * Indexed in step with ProstheticContainer.SLOTS. That array must not be longer than this one,
     * or the loop throws ArrayIndexOutOfBoundsException. Rows are 18 apart.
     */
    @Unique
    private static final int[][] ALVIDOR$SLOT_POS = {
            { -26,   8 },   // L_ARM
            { -26,  26 },   // R_ARM
            { -26,  44 },   // L_LEG
            { -26,  62 },   // R_LEG
    };

    /** Vanilla InventoryMenu slot 0 is the crafting result, 1-4 the
     *  crafting grid and 5-8 the armor; 9-45 are the player's main
     *  inventory, hotbar and offhand. Back-pack transfers only fire
     *  from this range. */
    @Unique
    private static final int ALVIDOR$INVENTORY_START = 9;
    /**
     * Inclusive bound: the check below lets 45 itself through.
     */
    @Unique
    private static final int ALVIDOR$INVENTORY_END   = 45;

    /** First of the four vanilla armor slots (HEAD, CHEST, LEGS, FEET). */
    @Unique
    private static final int ALVIDOR$ARMOR_SLOT_START = 5;

    /**
     * TAIL, so vanilla's slots already exist: the armor slots at 5..8 can be wrapped, and the new
     * slots append after them. The back slot must stay the last slot appended, because
     * quickMoveStack looks for it as the final slot.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void alvidor$addProstheticSlots(Inventory inv, boolean active,
                                                  Player player, CallbackInfo ci) {
        // Server: pull the existing per-player container.
        // Client: use the client-side container so the screen renders.
        ProstheticContainer prosInv = (player instanceof ServerPlayer sp)
                ? PlayerProstheticState.containerFor(sp)
                : PlayerProstheticState.clientContainer();

        AbstractContainerMenu self = (AbstractContainerMenu) (Object) this;
        // ----- hand/leg prosthetic slots -----
        for (int i = 0; i < ProstheticContainer.SLOTS.length; i++) {
            final LimbType lt = ProstheticContainer.SLOTS[i];
            int[] pos = ALVIDOR$SLOT_POS[i];
            int idx = i;
            // Menu slot i maps to container slot i of prosInv, in the same order as
            // ProstheticContainer.SLOTS.
            SrgSafeVanilla.containerMenuAddSlot(self, new Slot(prosInv, idx, pos[0], pos[1]) {
                @Override public boolean m_5857_(ItemStack s) {
                    if (!(s.m_41720_() instanceof ProstheticItem pi)) return false;
                    if (!pi.fits(lt)) return false;
                    // Server side: only succeed if this slot is
                    // actually installable.
                    if (player instanceof ServerPlayer) {
                        // The server also asks the limb state whether lt can take a prosthetic
                        // now, so only the server can refuse a fitting item.
                        return prosInv.limbs().canInstallProsthetic(lt);
                    }
                    // Client side: just type-check locally.
                    return true;
                }
                // One prosthetic per limb slot.
                @Override public int m_6641_() { return 1; }
            });
        }
        // ----- back-pack slot -----
        // Position it just below the leg prosthetics.
        SrgSafeVanilla.containerMenuAddSlot(self, BackSlot.slot(BackSlot.container(player), -26, 90));

        // ----- race-locked armor slots -----
        // Replace slots 5/6/7/8 (head/chest/legs/feet) with slots on
        // the same container that only accept items the player's race
        // allows in that equipment slot.
        alvidor$lockRaceArmorSlots(self, player);
    }

    /**
     * Wrap each vanilla armor slot of an InventoryMenu with a slot
     * that rejects items when {@link RaceEquip#playerAllowsSlot}
     * disallows that equipment slot for this player. Vanilla's armor
     * slots are indices 5..8 inside {@code InventoryMenu.slots}:
     * 5=HEAD, 6=CHEST, 7=LEGS, 8=FEET.
     *
     * <p>Runs once at menu construction and only on the server.</p>
     */
    @Unique
    private void alvidor$lockRaceArmorSlots(AbstractContainerMenu self, Player player) {
        // Returns early on the client, so client menus keep the unwrapped vanilla armor slots.
        if (!(player instanceof ServerPlayer)) return;  // server-side only
        final EquipmentSlot EQUIP_HEAD  = EquipmentSlot.HEAD;
        final EquipmentSlot EQUIP_CHEST = EquipmentSlot.CHEST;
        final EquipmentSlot EQUIP_LEGS  = EquipmentSlot.LEGS;
        final EquipmentSlot EQUIP_FEET  = EquipmentSlot.FEET;
        // Wrap each one.
        final EquipmentSlot[] ARMOR_SLOTS = {
            EQUIP_HEAD, EQUIP_CHEST, EQUIP_LEGS, EQUIP_FEET
        };
        for (int i = 0; i < ARMOR_SLOTS.length; i++) {
            int idx = ALVIDOR$ARMOR_SLOT_START + i;
            // Stops instead of indexing past the end. Slots already wrapped stay wrapped.
            if (idx >= self.f_38839_.size()) return;
            final Slot orig = self.f_38839_.get(idx);
            final EquipmentSlot es = ARMOR_SLOTS[i];
            // Built from the original slot's container, slot index and x/y, so it holds the same
            // item and draws in the same place.
            Slot wrapped = new Slot(orig.f_40218_, orig.m_150661_(), orig.f_40220_, orig.f_40221_) {
                @Override public int m_6641_() { return 1; }
                @Override public boolean m_5857_(ItemStack s) {
                    // The race check comes first: a disallowed equipment slot rejects every item
                    // before the original slot's own rules are asked.
                    if (!RaceEquip.playerAllowsSlot(player, es)) return false;
                    return orig.m_5857_(s);
                }
                // Delegate pickup and background-icon checks to the
                // original slot.
                @Override public boolean m_8010_(Player p) {
                    return orig.m_8010_(p);
                }
                @Override public Pair<ResourceLocation, ResourceLocation> m_7543_() {
                    return orig.m_7543_();
                }
            };
            // Keep the replaced slot's index in the menu.
            wrapped.f_40219_ = orig.f_40219_;
            // Replaced in place with set, so the menu size and every other slot index stay
            // unchanged.
            self.f_38839_.set(idx, wrapped);
        }
    }

    /**
     * Vanilla InventoryMenu's quickMoveStack only routes between a
     * specific list of slots; ours are post-appended so we
     * piggyback: if the shifted item is a back-pack, route to the
     * back-slot first.
     */
    @Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true)
    private void alvidor$backpackToBack(Player player, int index,
                                             CallbackInfoReturnable<ItemStack> cir) {
        AbstractContainerMenu self = (AbstractContainerMenu) (Object) this;
        // Only intercept shift-clicks in the player's own inventory range
        // (main inventory, hotbar, offhand); crafting and armor slots are
        // left to vanilla.
        if (index < ALVIDOR$INVENTORY_START || index > ALVIDOR$INVENTORY_END) return;
        // Guards a menu shorter than the expected range.
        if (index >= self.f_38839_.size()) return;
        Slot from = self.f_38839_.get(index);
        ItemStack st = from.m_7993_();
        // Only back-packs are intercepted. Anything else falls through to vanilla's
        // quickMoveStack.
        if (!(st.m_41720_() instanceof BackpackItem)) return;
        // Back slot is the last element we appended, after the 4
        // prosthetic slots — recompute index rather than rely on
        // a fixed offset.
        Slot back = self.f_38839_.get(self.f_38839_.size() - 1);
        // Identity comparison: it matches only if BackSlot.container returns the same instance the
        // slot was built with, and only when the back slot is empty. Otherwise vanilla handles the
        // click.
        if (back.f_40218_ == BackSlot.container(player) && !back.m_6657_()) {
            // Moves the whole stack and empties the source. Returning EMPTY tells the caller
            // nothing is left to move.
            back.m_5852_(st.m_41777_());
            from.m_5852_(ItemStack.f_41583_);
            cir.setReturnValue(ItemStack.f_41583_);
        }
    }
}
