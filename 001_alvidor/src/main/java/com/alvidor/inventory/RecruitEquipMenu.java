/*
 * Builds the screen for equipping a recruit: six equipment slots over a MobEquipContainer, 27
 * slots over the mob's personal inventory, then 27 player inventory and 9 hotbar slots, 69 in all.
 * Equipment slots listed by an IRecruitableEntity's getBlockedEquipSlots are locked. The buffer
 * constructor resolves the mob from an entity id and reads an info line limited to 64; with no mob
 * found, empty SimpleContainers of the same sizes keep the layout complete. Shift-click moves
 * items between the player's slots and the mob's two sections.
 */
package com.alvidor.inventory;

import com.alvidor.entity.IRecruitableEntity;
import com.alvidor.entity.KenshiMobBase;
import com.mojang.datafixers.util.Pair;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

public final class RecruitEquipMenu extends AbstractContainerMenu {

    public static final int IMG_W        = 300;
    public static final int IMG_H        = 172;
    public static final int LEFT_W       = 128;
    public static final int RIGHT_START  = LEFT_W + 4;
    public static final int PORT_X       = 20;
    public static final int PORT_Y       = 4;
    public static final int PORT_W       = 48;
    public static final int PORT_H       = 72;
    /**
     * Screen positions in MobEquipContainer.SLOTS order: the four armor slots down the left, then
     * main hand and off hand side by side.
     */
    static final int[][] EQUIP_POS = {
        {  2,  4 }, {  2, 22 }, {  2, 40 }, {  2, 58 },
        { 72, 58 }, { 91, 58 },
    };
    /**
     * Background icons in the same order; the main-hand entry is null, so m_7543_ returns null for
     * that slot.
     */
    private static final ResourceLocation[] SLOT_ICONS = {
        new ResourceLocation("minecraft", "item/empty_armor_slot_helmet"),
        new ResourceLocation("minecraft", "item/empty_armor_slot_chestplate"),
        new ResourceLocation("minecraft", "item/empty_armor_slot_leggings"),
        new ResourceLocation("minecraft", "item/empty_armor_slot_boots"),
        null,
        new ResourceLocation("minecraft", "item/empty_armor_slot_shield"),
    };
    public static final int RIGHT_X      = RIGHT_START + 4;
    public static final int RECR_INV_Y  = 18;
    public static final int PLYR_INV_Y  = 90;
    public static final int HOT_Y       = 150;
    /**
     * Index ranges: equipment 0 to 5, recruit inventory 6 to 32, player inventory 33 to 59, hotbar
     * 60 to 68, SLOT_TOTAL 69.
     */
    public static final int SLOT_EQUIP_END  = 6;
    public static final int SLOT_RECR_START = SLOT_EQUIP_END;
    public static final int SLOT_RECR_END   = SLOT_RECR_START + 27;
    public static final int SLOT_INV_START  = SLOT_RECR_END;
    public static final int SLOT_HOT_START  = SLOT_INV_START  + 27;
    public static final int SLOT_TOTAL      = SLOT_HOT_START  + 9;

    public final KenshiMobBase mob;
    public final Set<EquipmentSlot> blocked;
    public final String infoLine;

    public RecruitEquipMenu(int windowId, Inventory playerInv, KenshiMobBase mob, String infoLine) {
        super(KenshiMenuTypes.RECRUIT_EQUIP.get(), windowId);
        this.mob      = mob;
        this.infoLine = infoLine;
        // A mob that is not an IRecruitableEntity, or null, gets an empty set, so no slot is
        // locked.
        this.blocked  = mob instanceof IRecruitableEntity r
            ? r.getBlockedEquipSlots() : Set.of();
        final Container equip = mob != null ? new MobEquipContainer(mob) : new SimpleContainer(SLOT_EQUIP_END);
        final SimpleContainer    recruitInv = mob != null ? mob.getPersonalInventory() : new SimpleContainer(27);
        for (int i = 0; i < SLOT_EQUIP_END; i++) {
            final EquipmentSlot eSlot = MobEquipContainer.SLOTS[i];
            // Captured once at construction, so a change to the mob's blocked slots does not reach
            // a menu already open.
            final boolean locked = blocked.contains(eSlot);
            final int[] pos = EQUIP_POS[i];
            final ResourceLocation icon = SLOT_ICONS[i];
            m_38897_(new Slot(equip, i, pos[0], pos[1]) {
                @Override public boolean m_5857_(ItemStack s) {
                    if (locked) return false;
                    // Hand slots take any item; armor slots take only an ArmorItem whose m_40402_
                    // equals this slot.
                    return eSlot == EquipmentSlot.MAINHAND
                        || eSlot == EquipmentSlot.OFFHAND
                        || (s.m_41720_() instanceof ArmorItem ai && ai.m_40402_() == eSlot);
                }
                // Locked slots are inactive, so items can neither go in nor come out.
                @Override public boolean m_6659_() { return !locked; }
                @Override @Nullable public Pair<ResourceLocation, ResourceLocation> m_7543_() {
                    return icon != null
                        ? Pair.of(InventoryMenu.f_39692_, icon)
                        : null;
                }
            });
        }
        // Recruit slots use personal inventory indices 0 to 26, drawn from x RIGHT_X (136), y 18.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                m_38897_(new Slot(recruitInv, c + r * 9, RIGHT_X + c * 18, RECR_INV_Y + r * 18));
        // Player inventory indices 9 to 35 start at y 90, below the recruit grid.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                m_38897_(new Slot(playerInv, c + r * 9 + 9, RIGHT_X + c * 18, PLYR_INV_Y + r * 18));
        // Hotbar indices 0 to 8 on one row at y 150.
        for (int h = 0; h < 9; h++)
            m_38897_(new Slot(playerInv, h, RIGHT_X + h * 18, HOT_Y));
    }

    public RecruitEquipMenu(int windowId, Inventory playerInv, FriendlyByteBuf buf) {
        // A missing or non-KenshiMobBase entity gives a null mob, which the main constructor
        // handles with an empty blocked set and SimpleContainers.
        this(windowId, playerInv,
            playerInv.f_35978_.m_9236_().m_6815_(buf.readInt()) instanceof KenshiMobBase m ? m : null,
            buf.m_130136_(64));
    }

    @Override
    public boolean m_6875_(Player player) {
        // Uses the same 10.0 limit as MobEquipContainer. A settled corpse stays open (CarrySystem
        // opens this menu over one); a body that has left the world does not.
        return mob != null && !mob.m_213877_() && mob.m_20270_(player) <= 10.0f;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        final Slot slot = f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;
        final ItemStack item = slot.m_7993_();
        final ItemStack result = item.m_41777_();
        // Equipment and recruit slots send items to the player's inventory and hotbar. Player
        // slots try the equipment slots first, so armor fills a matching free slot before the
        // recruit inventory gets it.
        if (index < SLOT_INV_START) {
            if (!m_38903_(item, SLOT_INV_START, SLOT_TOTAL, true)) return ItemStack.f_41583_;
        } else {
            if (!m_38903_(item, 0, SLOT_EQUIP_END, false)
             && !m_38903_(item, SLOT_RECR_START, SLOT_RECR_END, false)) return ItemStack.f_41583_;
        }
        // Reached only after some items moved; result is the stack from m_41777_ taken before the
        // move.
        if (item.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else                 slot.m_6654_();
        return result;
    }
}
