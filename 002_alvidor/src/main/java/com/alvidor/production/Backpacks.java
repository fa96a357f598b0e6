package com.alvidor.production;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.KenshiItems;
import com.alvidor.network.BackpackWornPacket;
import com.alvidor.network.KenshiPackets;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.RegistryObject;

/**
 * Backpacks: a pack worn on the back whose contents open in a chest screen. Each pack
 * is one ItemStack that keeps its items in its own NBT.
 */
public final class Backpacks {
    /** Persistent-data key holding the last worn-pack code sent to clients. */
    private static final String SENT = "alvidor_backpack_sent";

    private Backpacks() {}

    /**
     * The backpack currently worn, for players (their back slot) and Kenshi mobs
     * (their backpack). Empty if nothing is worn.
     */
    public static ItemStack worn(LivingEntity e) {
        // Players are checked first, so a player is always answered from the back slot and never
        // from a mob backpack.
        if (e instanceof Player p) {
            return BackSlot.get(p);
        }
        if (e instanceof KenshiMobBase k) {
            return k.backpack();
        }
        return ItemStack.f_41583_;
    }

    /** The pack worn by an entity, or null if it isn't wearing one. */
    @Nullable
    public static BackpackType wornType(LivingEntity e) {
        ItemStack s = worn(e);
        return s.m_41720_() instanceof BackpackItem bi ? bi.type : null;
    }

    /**
     * Open the inventory screen of backpack {@code stack}: a generic 9xN chest with the
     * pack's rows. Contents are saved into the stack's NBT on every change and on close.
     */
    public static void open(ServerPlayer sp, ItemStack stack) {
        if (!(stack.m_41720_() instanceof BackpackItem bi)) return;
        int rows = bi.type.rows;
        SimpleContainer inv = new SimpleContainer(rows * 9) {
            @Override
            public void m_6596_() {
                super.m_6596_();
                // Writes the contents back on every change, so the stack's NBT matches the screen
                // even before the menu closes.
                save(stack, this);
                BackSlot.flush(sp);
            }

            /** No bags inside bags. */
            @Override
            public boolean m_7013_(int slot, ItemStack st) {
                return !(st.m_41720_() instanceof BackpackItem);
            }
        };
        load(stack, inv);
        // Pack types are expected to have 1 to 6 rows; any other count gets the 9x6 screen.
        MenuType<ChestMenu> type = switch (rows) {
            case 1 -> MenuType.f_39957_;
            case 2 -> MenuType.f_39958_;
            case 3 -> MenuType.f_39959_;
            case 4 -> MenuType.f_39960_;
            case 5 -> MenuType.f_39961_;
            default -> MenuType.f_39962_;
        };
        sp.m_5893_(new SimpleMenuProvider((id, pinv, pl) -> {
            // The menu stays open only while the player still holds this exact stack,
            // and clicks that would move the open pack itself are ignored.
            ChestMenu menu = new ChestMenu(type, id, pinv, inv, rows) {
                @Override
                public boolean m_6875_(Player vp) {
                    // Compared by instance, not by equality: once the holder no longer has this
                    // exact stack object, even an identical copy closes the menu.
                    return !stack.m_41619_() && Backpacks.holds(vp, stack);
                }

                @Override
                public void m_150399_(int slotId, int button, ClickType click, Player vp) {
                    // A click on the slot that holds the open pack itself is dropped, so it can't
                    // be picked up while its own screen is open.
                    if (slotId >= 0 && slotId < this.f_38839_.size()
                            && this.f_38839_.get(slotId).m_7993_() == stack) return;
                    // Number-key swaps (buttons 0 to 8 are hotbar slots) and the offhand swap
                    // (button 40) are dropped when they would move the open pack.
                    if (click == ClickType.SWAP
                            && ((button >= 0 && button < 9 && vp.m_150109_().m_8020_(button) == stack)
                                || (button == 40 && vp.m_21206_() == stack))) return;
                    super.m_150399_(slotId, button, click, vp);
                }

                @Override
                public void m_6877_(Player vp) {
                    super.m_6877_(vp);
                    // Saves again after the menu closes, as a last write of the final contents.
                    save(stack, inv);
                    BackSlot.flush(vp);
                }
            };
            // Swap the pack's own slots for ones that refuse other backpacks.
            for (int i = 0; i < rows * 9; i++) {
                Slot orig = menu.f_38839_.get(i);
                Slot rec = new Slot(inv, orig.m_150661_(), orig.f_40220_, orig.f_40221_) {
                    @Override
                    public boolean m_5857_(ItemStack st) {
                        return !(st.m_41720_() instanceof BackpackItem);
                    }
                };
                // The new slot takes the menu position of the one it replaces, so clicks and sync
                // keep finding it at the same index.
                rec.f_40219_ = i;
                menu.f_38839_.set(i, rec);
            }
            return menu;
        }, stack.m_41786_()));
    }

    /** True if the player has exactly this ItemStack instance in the back slot, main inventory or offhand. */
    private static boolean holds(Player p, ItemStack stack) {
        if (BackSlot.get(p) == stack) return true;
        Inventory inv = p.m_150109_();
        // inv.items covers the hotbar and main inventory; armour slots are not searched.
        for (ItemStack s : inv.f_35974_) if (s == stack) return true;
        for (ItemStack s : inv.f_35976_) if (s == stack) return true;
        return false;
    }

    /** Open the player's worn backpack, or tell them they wear none. */
    public static void openWorn(ServerPlayer sp) {
        ItemStack s = worn(sp);
        if (s.m_41619_()) {
            sp.m_5661_(Component.m_237115_("alvidor.backpack.none"), true);
        } else {
            open(sp, s);
        }
    }

    private static void load(ItemStack stack, SimpleContainer inv) {
        CompoundTag tag = stack.m_41783_();
        // A pack with no Items tag opens empty.
        if (tag == null || !tag.m_128441_("Items")) return;
        NonNullList<ItemStack> list = NonNullList.m_122780_(inv.m_6643_(), ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag, list);
        for (int i = 0; i < list.size(); i++) inv.m_6836_(i, list.get(i));
    }

    private static void save(ItemStack stack, SimpleContainer inv) {
        NonNullList<ItemStack> list = NonNullList.m_122780_(inv.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) list.set(i, inv.m_8020_(i));
        // The true flag writes Items even when every slot is empty, so emptying a pack replaces
        // its old list instead of leaving it behind.
        ContainerHelper.saveAllItems(stack.m_41784_(), list, true);
    }

    /**
     * Gives the mob a random pack from the given types with the given chance
     * (skipping if it already wears one).
     */
    public static void giveRandom(KenshiMobBase m, Random rnd, float chance, BackpackType... types) {
        // types must not be empty, since nextInt(0) would throw. A chance of 0 never gives a pack
        // and 1 or more always does, unless the mob already wears one.
        if (!m.backpack().m_41619_() || types.length == 0 || rnd.nextFloat() >= chance) return;
        RegistryObject<Item> reg = KenshiItems.BACKPACKS.get(types[rnd.nextInt(types.length)]);
        // A type with no registered item gives nothing.
        if (reg != null) m.setBackpack(new ItemStack(reg.get()));
    }

    /**
     * How full a pack is, coarsely: 0 empty, 1 up to a third, 2 up to two thirds,
     * 3 fuller. Sent to clients together with the worn pack type.
     */
    public static int fill(ItemStack worn) {
        if (!(worn.m_41720_() instanceof BackpackItem bi)) return 0;
        CompoundTag tag = worn.m_41783_();
        // Counts entries in the Items list (tag type 10 is compound), which is occupied slots, not
        // items. For example, 3 rows give 27 slots: 9 used gives 1, 10 gives 2 and 19 gives 3.
        int used = tag != null && tag.m_128441_("Items") ? tag.m_128437_("Items", 10).size() : 0;
        if (used == 0) return 0;
        float f = (float) used / (bi.type.rows * 9);
        return f <= 1f / 3 ? 1 : f <= 2f / 3 ? 2 : 3;
    }

    /**
     * Server side, every 10 ticks (staggered by entity id): sends the worn pack's type and
     * fill to trackers and the entity itself, only when it changed since the last send.
     */
    public static void syncTick(LivingEntity e) {
        // Staggered by id: an entity with id 23 sends on ticks 3, 13, 23 and so on.
        if (e.m_9236_().m_5776_() || e.f_19797_ % 10 != e.m_19879_() % 10) return;
        BackpackType t = wornType(e);
        // ordinal*4 plus fill (0..3) packs both values into one int, and -1 means none. For
        // example, ordinal 2 with fill 3 gives 11.
        int code = t == null ? -1 : t.ordinal() * 4 + fill(worn(e));
        var data = e.getPersistentData();
        // The last code sent is kept in persistent data; resend() clears it to force the next
        // send.
        if (data.m_128441_(SENT) && data.m_128451_(SENT) == code) return;
        data.m_128405_(SENT, code);
        KenshiPackets.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> e),
                new BackpackWornPacket(e.m_19879_(), code));
    }

    /** Forces the next syncTick to re-send. */
    public static void resend(LivingEntity e) {
        e.getPersistentData().m_128473_(SENT);

    }
}
