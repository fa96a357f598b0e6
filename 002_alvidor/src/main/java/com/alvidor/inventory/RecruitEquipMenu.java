package com.alvidor.inventory;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.Corpses;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.ProstheticItem;
import com.alvidor.production.BackSlot;
import com.alvidor.worldgen.SrgSafeVanilla;
import com.mojang.datafixers.util.Pair;

import java.util.Arrays;
import java.util.EnumSet;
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
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * the kenshi equipment screen: armour, hands, prosthetics, backpack and the
 * mob's inventory, above the looker's own inventory and hotbar.
 */
public final class RecruitEquipMenu extends AbstractContainerMenu {

    // ---- container geometry, shared with the screen ----
    public static final int IMG_W = 176;
    public static final int IMG_H = 166;
    public static final int DOLL_X = 26;
    public static final int DOLL_Y = 8;
    public static final int DOLL_W = 51;
    public static final int DOLL_H = 72;
    public static final int[][] ARMOR_POS = {
            {8,                8          },    // helmet
            {8,                26         },    // chest
            {8,                44         },    // legs
            {8,                62         },    // boots
    };
    public static final int OFF_X = 77;                 // off-hand
    public static final int MAIN_X = 95;                // main hand
    // both hands share one row
    public static final int HANDS_Y = 62;
    public static final int MOD_X = -26;                // prosthetic and backpack column, left of the panel
    public static final int BACK_Y = 90;
    public static final int[] PROS_Y = {8, 26, 44, 62}; // right arm, left arm, right leg, left leg
    public static final int POCKET_Y = 84;              // mob inventory rows
    public static final int BELT_Y = 142;               // mob belt (inventory slots 0..8)
    public static final int DOCK_Y = 170;
    public static final int WITH_POCKET_Y = 187;        // looker's inventory rows
    public static final int WITH_BELT_Y = 245;          // looker's hotbar
    public static final int DOCK_H = 100;

    // slot index ranges
    public static final int SLOT_EQUIP_END = 6;     // 0..5 equipment, in MobEquipContainer.SLOTS order
    public static final int SLOT_PROS_START = 6;    // 6..9 prosthetics
    public static final int SLOT_BACK = 10;         // backpack
    public static final int SLOT_OTHER_START = 11;  // [11, 47) mob inventory
    public static final int SLOT_OTHER_END = 47;
    public static final int SLOT_INV_START = 47;    // [47, 83) the looker's own inventory
    public static final int SLOT_TOTAL = 83;

    // vanilla empty-slot placeholder icons
    private static final ResourceLocation[] ICONS = {
            new ResourceLocation("minecraft", "item/empty_armor_slot_helmet"),
            new ResourceLocation("minecraft", "item/empty_armor_slot_chestplate"),
            new ResourceLocation("minecraft", "item/empty_armor_slot_leggings"),
            new ResourceLocation("minecraft", "item/empty_armor_slot_boots"),
            null,                                     // main hand: no placeholder
            new ResourceLocation("minecraft", "item/empty_armor_slot_shield"),
    };
    /**
     * Indexed like ICONS and MobEquipContainer.SLOTS: four armour positions, then main hand and
     * off-hand on the shared row.
     */
    private static final int[][] EQUIP_POS = {
            ARMOR_POS[0], ARMOR_POS[1], ARMOR_POS[2], ARMOR_POS[3],
            {MAIN_X, HANDS_Y}, {OFF_X, HANDS_Y},
    };


    @Nullable public final KenshiMobBase mob; // null when mob id failed to resolve client-side
    public final Set<EquipmentSlot> blocked;
    /** extra text line sent to the client with the menu */
    public final String infoLine;

    /** server construction path */
    public RecruitEquipMenu(int windowId, Inventory playerInv, @Nullable KenshiMobBase mob, String infoLine) {
        super(KenshiMenuTypes.RECRUIT_EQUIP.get(), windowId);
        this.mob = mob;
        this.infoLine = infoLine;
        // equipment slots this mob isn't allowed to use
        Set<EquipmentSlot> b = EnumSet.noneOf(EquipmentSlot.class);
        // With no mob the set stays empty and no slot is locked.
        if (mob != null)
            for (EquipmentSlot s : MobEquipContainer.SLOTS)
                if (!mob.isEquipmentSlotAllowed(s)) b.add(s);
        blocked = b;

        // ---- equipment: blocked slots accept nothing and are inactive; empty with no mob ----
        Container equip = mob != null ? new MobEquipContainer(mob) : new SimpleContainer(SLOT_EQUIP_END);
        for (int i = 0; i < SLOT_EQUIP_END; i++) {
            EquipmentSlot eSlot = MobEquipContainer.SLOTS[i];
            boolean locked = blocked.contains(eSlot);
            ResourceLocation icon = ICONS[i];
            // Locked slots reject everything and are inactive. Hands take any item; armour slots
            // take only an ArmorItem whose slot matches.
            m_38897_(new Slot(equip, i, EQUIP_POS[i][0], EQUIP_POS[i][1]) {
                @Override public boolean m_5857_(ItemStack s) {
                    if (locked) return false;
                    if (eSlot == EquipmentSlot.MAINHAND || eSlot == EquipmentSlot.OFFHAND) return true;
                    return s.m_41720_() instanceof ArmorItem ai && ai.m_40402_() == eSlot;
                }
                @Override public boolean m_6659_() { return !locked; }
                // Only the main hand has no placeholder, so it returns null.
                @Override @Nullable public Pair<ResourceLocation, ResourceLocation> m_7543_() {
                    return icon != null ? Pair.of(InventoryMenu.f_39692_, icon) : null;
                }
            });
        }

        // ---- prosthetics: an empty stand-in when there is no mob ----
        ProstheticContainer pros = mob != null ? mob.getProstheticInventory()
                : new ProstheticContainer(() -> {
                            ItemStack[] empty = new ItemStack[ProstheticContainer.SLOTS.length];
                            Arrays.fill(empty, ItemStack.f_41583_);
                            return empty;
                        },
                        LimbHealthData::standard, l -> {});
        for (int i = 0; i < ProstheticContainer.SLOTS.length; i++) {
            LimbType lt = ProstheticContainer.SLOTS[i];
            m_38897_(new Slot(pros, i, MOD_X, PROS_Y[i]) {
                // The item must be a prosthetic made for this limb, and the limb data must allow
                // an install.
                @Override public boolean m_5857_(ItemStack s) {
                    return s.m_41720_() instanceof ProstheticItem pi
                            && pi.fits(lt) && pros.limbs().canInstallProsthetic(lt);
                }
                @Override public int m_6641_() { return 1; } // one prosthetic per limb
            });
        }

        // backpack: every change is written back to the mob
        SimpleContainer back = new SimpleContainer(1) {
            // Every change notification copies the slot to the mob, so the mob's backpack always
            // follows the slot.
            @Override public void m_6596_() {
                super.m_6596_();
                if (mob != null) mob.setBackpack(m_8020_(0));
            }
        };
        // Filling the slot triggers the write-back above, which hands the mob the same stack
        // again.
        if (mob != null) back.m_6836_(0, mob.backpack());
        m_38897_(BackSlot.slot(back, MOD_X, BACK_Y));

        // The mob's rows go in before its belt. Menu indices 11..37 map to mob slots 9..35 and
        // 38..46 map to belt slots 0..8.
        SimpleContainer inv = mob != null ? mob.getPersonalInventory() : new SimpleContainer(36);
        // 3 rows of the mob's inventory (slots 9..35)
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                m_38897_(new Slot(inv, 9 + c + r * 9, 8 + c * 18, POCKET_Y + r * 18));
        // the mob's belt (slots 0..8)
        for (int c = 0; c < 9; c++)
            m_38897_(new Slot(inv, c, 8 + c * 18, BELT_Y));

        addWith(this, playerInv);
    }

    /**
     * adds the looker's inventory and hotbar below a menu; addSlot is
     * protected, so this goes through {@link SrgSafeVanilla}.
     */
    static void addWith(AbstractContainerMenu m, Inventory looker) {
        // Always adds 36 slots, the 27 inventory slots and then the 9 hotbar slots. That makes
        // indices 47..82 here and 41..76 in the body menu.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                SrgSafeVanilla.containerMenuAddSlot(m,
                        new Slot(looker, 9 + c + r * 9, 8 + c * 18, WITH_POCKET_Y + r * 18));
        for (int c = 0; c < 9; c++)
            SrgSafeVanilla.containerMenuAddSlot(m,
                    new Slot(looker, c, 8 + c * 18, WITH_BELT_Y));
    }

    /** client path: mob entity id and info line from the buffer */
    public RecruitEquipMenu(int windowId, Inventory playerInv, FriendlyByteBuf buf) {
        // The buffer must hold the entity id first, then the info line, which is read with a limit
        // of 64.
        this(windowId, playerInv,
                playerInv.f_35978_.m_9236_().m_6815_(buf.readInt()) instanceof KenshiMobBase m ? m : null,
                buf.m_130136_(64));
    }

    /**
     * A menu whose mob did not resolve is never valid.
     */
    @Override public boolean m_6875_(Player player) {
        // alive or a corpse, and within 10 blocks
        return mob != null && (mob.m_6084_() || Corpses.isCorpse(mob))
                && mob.m_20270_(player) <= 10.0f;
    }

    @Override public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack item = slot.m_7993_();
        ItemStack result = item.m_41777_();
        // Mob-side items, indices 0..46, go to the looker's slots, filled from the end. Looker
        // items try equipment, then prosthetics and backpack (6..10), then the mob's inventory,
        // stopping at the first range that takes any of the stack.
        if (index < SLOT_INV_START) {
            if (!this.m_38903_(item, SLOT_INV_START, SLOT_TOTAL, true))
                return ItemStack.f_41583_;
        } else if (!this.m_38903_(item, 0, SLOT_EQUIP_END, false)
                && !this.m_38903_(item, SLOT_PROS_START, SLOT_OTHER_START, false)
                && !this.m_38903_(item, SLOT_OTHER_START, SLOT_OTHER_END, false)) {
            return ItemStack.f_41583_;
        }
        // An emptied source slot is cleared, otherwise it is only marked changed. The returned
        // copy is the stack as it was before the move.
        if (item.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return result;
    }
}
