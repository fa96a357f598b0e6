package com.alvidor.inventory;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * lets a player loot another player's body. layout mirrors
 * {@link RecruitEquipMenu}:
 *
 * <ul>
 *   <li>target's body -- slots 0..40: 4 armour (0–3), off-hand (4),
 *       27-slot inventory (5–31) and hotbar (32–40).</li>
 *
 *   <li>the looter's inventory + hotbar -- slots 41–76.</li>
 * </ul>
 *
 * both sides are fully editable.
 */
public final class PlayerBodyMenu extends AbstractContainerMenu {

    /** 4 armour + 1 off-hand + 27 inventory + 9 hotbar = 41. */
    public static final int BODY_SLOTS = 41;

    @Nullable public final Player body;   // null when the body can't be resolved client-side
    public final int bodyId;

    /** server path. */
    public PlayerBodyMenu(int id, Inventory looter, Player body) {
        this(id, looter, body.m_150109_(), body, body.m_19879_());
    }

    /** client path ({@link net.minecraftforge.common.extensions.IForgeMenuType}). */
    public PlayerBodyMenu(int id, Inventory looter, FriendlyByteBuf buf) {
        // The client has no real body inventory; a blank 41-slot container receives the synced
        // contents. The only thing read from the buffer is one int, the body's entity id.
        this(id, looter, new SimpleContainer(BODY_SLOTS), null, buf.readInt());
    }

    private PlayerBodyMenu(int id, Inventory looter, Container inv,
                           @Nullable Player body, int bodyId) {
        super(KenshiMenuTypes.PLAYER_BODY.get(), id);
        this.bodyId = bodyId;
        // Prefer the given body. Otherwise look the id up in the looter's level, leaving null
        // unless it is a loaded player.
        this.body = body != null ? body
                : looter.f_35978_.m_9236_().m_6815_(bodyId) instanceof Player p ? p : null;

        // ---- target body: armour (4), off-hand (1), inventory (36) ----
        // armour from helmet down to boots
        int[] armorIdx = {39, 38, 37, 36};
        // The order of addition fixes the menu indices: armour 0–3, off-hand 4, inventory 5–31,
        // hotbar 32–40. BODY_SLOTS and the quick-move ranges depend on it.
        for (int i = 0; i < 4; i++)
            m_38897_(new Slot(inv, armorIdx[i],
                    RecruitEquipMenu.ARMOR_POS[i][0], RecruitEquipMenu.ARMOR_POS[i][1]));
        m_38897_(new Slot(inv, 40, 77, 62));                              // off-hand
        for (int r = 0; r < 3; r++)                               // body inventory 9..35
            for (int c = 0; c < 9; c++)
                m_38897_(new Slot(inv, 9 + c + r * 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++)                               // body hotbar 0..8
            m_38897_(new Slot(inv, c, 8 + c * 18, 142));

        // ---- looter's inventory below ----
        RecruitEquipMenu.addWith(this, looter);
    }

    @Override
    public ItemStack m_7648_(Player p, int index) {
        Slot s = this.f_38839_.get(index);
        if (!s.m_6657_()) return ItemStack.f_41583_;
        ItemStack item = s.m_7993_();
        ItemStack copy = item.m_41777_();
        boolean fromBody = index < BODY_SLOTS;
        // plain merge both ways; from the looter only into the body's inventory
        if (!this.m_38903_(item, fromBody ? BODY_SLOTS : 5,
                fromBody ? this.f_38839_.size() : BODY_SLOTS, fromBody))
            return ItemStack.f_41583_;
        if (item.m_41619_()) s.m_5852_(ItemStack.f_41583_);
        else s.m_6654_();
        return copy;
    }

    @Override
    public boolean m_6875_(Player p) {
        // With no resolved body the menu never closes on its own. Otherwise the body must be alive
        // and within 8 blocks, because 64 is a squared distance.
        return body == null || (body.m_6084_() && body.m_20280_(p) < 64.0);
    }
}
