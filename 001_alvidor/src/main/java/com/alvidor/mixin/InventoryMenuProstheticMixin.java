package com.alvidor.mixin;

import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerProstheticState;
import com.alvidor.inventory.ProstheticContainer;
import com.alvidor.item.ProstheticItem;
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

/**
 * Adds the AlviDor prosthetic equipment slots to the player's inventory menu
 * AND locks the four armour slots to {@link net.minecraft.world.entity.EquipmentSlot}
 * filtering per player race.
 */
@Mixin(InventoryMenu.class)
public abstract class InventoryMenuProstheticMixin {

    /**
     * Holds one x/y pair per entry of ProstheticContainer.SLOTS, matched by index, so it must be
     * at least that long. An x of -26 places the slots left of the menu's left edge.
     */
    @Unique
    private static final int[][] ALVIDOR$SLOT_POS = {
        {-26, 8},
        {-26, 26},
        {-26, 44},
        {-26, 62},
    };

    /** First InventoryMenu slot index of the armour slots (HEAD, CHEST, LEGS, FEET). */
    @Unique
    private static final int ALVIDOR$ARMOR_SLOT_START = 5;

    /**
     * Order must match the vanilla armour slot order starting at ALVIDOR$ARMOR_SLOT_START.
     */
    @Unique
    private static final EquipmentSlot[] ALVIDOR$ARMOR_SLOTS = {
        EquipmentSlot.HEAD,
        EquipmentSlot.CHEST,
        EquipmentSlot.LEGS,
        EquipmentSlot.FEET
    };

    @Inject(method = "<init>", at = @At("TAIL"))
    private void alvidor$addProstheticSlots(Inventory inv, boolean active, Player player, CallbackInfo ci) {
        // Server-side: bind to player's actual saved state so equip/unequip is authoritative.
        // Client-side: use a standalone client container.
        ProstheticContainer prosInv = player instanceof ServerPlayer sp
            ? PlayerProstheticState.containerFor(sp)
            : PlayerProstheticState.clientContainer();

        AbstractContainerMenu self = (AbstractContainerMenu)(Object)this;
        // Container slot i backs ProstheticContainer.SLOTS[i]. The new slots are appended after
        // all vanilla slots.
        for (int i = 0; i < ProstheticContainer.SLOTS.length; i++) {
            LimbType lt = ProstheticContainer.SLOTS[i];
            int[] pos   = ALVIDOR$SLOT_POS[i];
            SrgSafeVanilla.containerMenuAddSlot(self, new Slot(prosInv, i, pos[0], pos[1]) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    // An item must be a ProstheticItem that fits this limb. On the server the
                    // container's limb state must also allow the install.
                    if (!(stack.m_41720_() instanceof ProstheticItem pi) || !pi.fits(lt)) return false;
                    // Server: must agree with the limb state of the container.
                    // Client: allow.
                    if (player instanceof ServerPlayer) return prosInv.limbs().canInstallProsthetic(lt);
                    return true;
                }

                @Override
                public int m_6641_() {
                    // Each prosthetic slot holds at most one item.
                    return 1;
                }
            });
        }

        alvidor$lockRaceArmorSlots(self, player);
    }

    @Unique
    private void alvidor$lockRaceArmorSlots(AbstractContainerMenu self, Player player) {
        // Only server menus are wrapped; client menus keep the vanilla armour slots.
        if (!(player instanceof ServerPlayer)) return;
        // Wrap each armour slot so its eligibility is re-checked against the player's
        // current race on every insert attempt. Items already worn are not ejected.
        for (int i = 0; i < ALVIDOR$ARMOR_SLOTS.length; i++) {
            int idx = ALVIDOR$ARMOR_SLOT_START + i;
            // Stops early if the menu has fewer slots than expected, leaving the remaining armour
            // slots unwrapped.
            if (idx >= self.f_38839_.size()) return;
            Slot orig = self.f_38839_.get(idx);
            final EquipmentSlot es = ALVIDOR$ARMOR_SLOTS[i];
            final Slot origSlot = orig;
            // The wrapper reuses the original container, container index and position, so it shows
            // and stores the same item.
            Slot wrapped = new Slot(
                    orig.f_40218_, orig.m_150661_(), orig.f_40220_, orig.f_40221_) {
                @Override public int m_6641_() { return 1; }
                @Override public boolean m_5857_(ItemStack stack) {
                    // The race check runs first; the original slot's own placement check still
                    // applies after it.
                    return RaceEquip.playerAllowsSlot(player, es)
                        && origSlot.m_5857_(stack);
                }
                // Pickup rules and the empty-slot icon are delegated unchanged to the original
                // slot.
                @Override public boolean m_8010_(Player p) { return origSlot.m_8010_(p); }
                @Override public Pair<ResourceLocation, ResourceLocation> m_7543_() {
                    return origSlot.m_7543_();
                }
            };
            // Keep the menu index of the slot being replaced.
            wrapped.f_40219_ = orig.f_40219_;
            // The wrapper replaces the slot in place, so the slot numbering used by clicks and
            // sync is unchanged.
            self.f_38839_.set(idx, wrapped);
        }
    }
}
