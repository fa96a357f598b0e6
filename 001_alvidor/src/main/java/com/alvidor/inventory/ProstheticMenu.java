/*
 * Builds the screen for fitting prosthetics onto a KenshiMobBase: four limb slots over a
 * ProstheticContainer, then 27 player inventory and 9 hotbar slots, 40 in all. The four-argument
 * constructor takes the patient and its container directly. The buffer constructor reads an entity
 * id, looks it up in the viewer's level, and if no KenshiMobBase matches, builds a container with
 * four f_41583_ items and LimbHealthData.standard. Shift-click moves items between the limb slots
 * and the player's slots.
 */
package com.alvidor.inventory;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.ProstheticItem;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ProstheticMenu extends AbstractContainerMenu {

    /**
     * Layout in pixels; the SLOT_ constants give menu indices: limbs 0 to 3, player inventory 4 to
     * 30, hotbar 31 to 39.
     */
    public static final int IMG_W  = 176;
    public static final int SLOT_ROW_Y = 20;
    public static final int INV_Y  = 52;
    public static final int HOT_Y  = 110;
    public static final int IMG_H  = 134;
    public static final int[][] SLOT_POS = {
        { 44, SLOT_ROW_Y }, { 62, SLOT_ROW_Y }, { 86, SLOT_ROW_Y }, { 104, SLOT_ROW_Y }
    };
    public static final int SLOT_PROS_END   = 4;
    public static final int SLOT_INV_START  = 4;
    public static final int SLOT_HOT_START  = 31;
    public static final int SLOT_TOTAL      = 40;

    @Nullable public final KenshiMobBase patient;

    public ProstheticMenu(int windowId, Inventory playerInv, KenshiMobBase patient, ProstheticContainer prosInv) {
        super(KenshiMenuTypes.PROSTHETIC.get(), windowId);
        this.patient = patient;
        for (int i = 0; i < ProstheticContainer.SLOTS.length; i++) {
            final LimbType lt = ProstheticContainer.SLOTS[i];
            final int[] pos = SLOT_POS[i];
            m_38897_(new Slot(prosInv, i, pos[0], pos[1]) {
                // Accepts only a ProstheticItem that fits this limb, and only while the patient's
                // limb data allows an install.
                @Override public boolean m_5857_(ItemStack s) {
                    return s.m_41720_() instanceof ProstheticItem pi
                        && pi.fits(lt)
                        && prosInv.limbs().canInstallProsthetic(lt);
                }
                // One item per limb slot.
                @Override public int m_6641_() { return 1; }
                // A filled slot stays active so its prosthetic can still be taken out after
                // canInstallProsthetic turns false; an empty slot is active only while an install
                // is allowed.
                @Override public boolean m_6659_() {
                    return m_6657_() || prosInv.limbs().canInstallProsthetic(lt);
                }
            });
        }
        // Player inventory indices 9 to 35 in rows of nine, 18 pixels apart: row 1, column 2 uses
        // index 2 + 9 + 9 = 20 at x 44, y 70.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                m_38897_(new Slot(playerInv, c + r * 9 + 9, 8 + c * 18, INV_Y + r * 18));
        // Hotbar indices 0 to 8 on one row at HOT_Y.
        for (int h = 0; h < 9; h++)
            m_38897_(new Slot(playerInv, h, 8 + h * 18, HOT_Y));
    }

    public ProstheticMenu(int windowId, Inventory playerInv, FriendlyByteBuf buf) {
        this(windowId, playerInv, resolveMob(playerInv.f_35978_, buf.readInt()));
    }

    /**
     * With no mob, backing builds a new array on every call and the setter discards updates, so
     * writes to that container do not last.
     */
    private ProstheticMenu(int windowId, Inventory playerInv, @Nullable KenshiMobBase mob) {
        this(windowId, playerInv, mob,
             mob != null ? mob.getProstheticInventory()
                         : new ProstheticContainer(() -> {
                                                       ItemStack[] empty = new ItemStack[4];
                                                       Arrays.fill(empty, ItemStack.f_41583_);
                                                       return empty;
                                                   },
                                                   LimbHealthData::standard,
                                                   l -> {}));
    }

    @Nullable
    private static KenshiMobBase resolveMob(Player viewer, int entityId) {
        // Yields null when the id names no entity or a non-KenshiMobBase one; instanceof is also
        // false for a null lookup result.
        final Entity e = viewer.m_9236_().m_6815_(entityId);
        return (e instanceof KenshiMobBase mob) ? mob : null;
    }

    /**
     * Closes when there is no patient, the patient fails m_6084_, or the player is farther than
     * 10.0.
     */
    @Override public boolean m_6875_(Player player) {
        return patient != null && patient.m_6084_() && patient.m_20270_(player) <= 10.0f;
    }

    @Override public ItemStack m_7648_(Player player, int index) {
        final Slot slot = f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;
        final ItemStack item = slot.m_7993_();
        final ItemStack result = item.m_41777_();
        // Limb slots 0 to 3 send items into the player range 4 to 40; player slots send them into
        // limb range 0 to 4, where each slot's m_5857_ check and limit of one apply.
        if (index < 4) {
            if (!m_38903_(item, 4, 40, true)) return ItemStack.f_41583_;
        } else {
            if (!m_38903_(item, 0, 4, false)) return ItemStack.f_41583_;
        }
        // Reached only after some items moved; result holds the stack from m_41777_ taken before
        // the move.
        if (item.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else                 slot.m_6654_();
        return result;
    }
}
