package com.alvidor.captivity;

import com.alvidor.appearance.Beard;
import com.alvidor.appearance.Hair;
import com.alvidor.appearance.Haired;
import com.alvidor.appearance.Hairstyle;
import com.alvidor.appearance.PlayerHair;
import com.alvidor.block.cage.Shackles;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.RepairKitItem;
import com.alvidor.item.SplintKitItem;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.item.armor.KenshiArmors;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.util.Containers;
import com.alvidor.util.LoadedChunks;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Captivity marks people: the head is shaved, a ragged shirt and pants
 * replace what was worn, and belongings go to the holder's chests. The
 * hair grows back over time.
 */
public final class SlaveLook {

    private static final String TAG = "kenshiShaved";
    /**
     * WEEK is 168000 ticks, seven days of 24000. BUZZ_AT is 72000 ticks, three days.
     */
    static final long WEEK = 168_000L;
    static final long BUZZ_AT = 72_000L;

    static final String RAG_SHIRT = "slave_rag_shirt";
    static final String RAG_PANTS = "ragged_halfpants";

    private SlaveLook() {}

    /** A captive or ex-captive: shackled, shaved, or still in the rags. */
    public static boolean looks(LivingEntity e) {
        // The tag stays until grow() removes it after WEEK, so a freed captive still matches for
        // that long.
        return Shackles.worn(e) || e.getPersistentData().m_128441_(TAG) || rags(e);
    }

    private static boolean rags(LivingEntity e) {
        return e.m_6844_(EquipmentSlot.CHEST)
            .m_41720_() == KenshiArmors.item(RAG_SHIRT);
    }

    /** Apply the look to a player or mob; what they give up goes to the
     *  employer's chests. */
    static void mark(ServerLevel level, LivingEntity e, @Nullable UUID employer) {
        shave(e);
        dress(level, e, EquipmentSlot.CHEST, RAG_SHIRT, employer);
        dress(level, e, EquipmentSlot.LEGS, RAG_PANTS, employer);
        // Mobs lose what they hold in their hands.
        if (!(e instanceof ServerPlayer)) {
            for (EquipmentSlot hand : new EquipmentSlot[]{
                    EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
                ItemStack held = e.m_6844_(hand);
                if (held.m_41619_()) continue;
                if (employer != null) stash(level, employer, held.m_41777_());
                e.m_8061_(hand, ItemStack.f_41583_);
            }
        }
        // A player's inventory goes to the chests, except what they may keep.
        if (e instanceof ServerPlayer sp && employer != null) {
            Inventory inv = sp.m_150109_();
            int taken = 0;
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack st = inv.m_8020_(i);
                if (st.m_41619_() || keeps(st)) continue;
                ItemStack left = stash(level, employer, st.m_41777_());
                // Counts slots that gave up anything, not items. A slot only partly stashed keeps
                // the rest.
                if (left.m_41613_() != st.m_41613_()) taken++;
                inv.m_6836_(i, left);
            }
            if (taken > 0) sp.m_5661_(Component
                .m_237115_("alvidor.slave.stripped")
                .m_130940_(ChatFormatting.RED), false);
        }
    }

    /** Food, medical, repair and splint kits, and lockable or rag armour stay. */
    private static boolean keeps(ItemStack st) {
        Item it = st.m_41720_();
        // && binds tighter than ||, so the lockable and rag test applies only to armour. Any other
        // armour is taken.
        return it.m_41473_() != null
            || it instanceof MedicalKitItem
            || it instanceof RepairKitItem
            || it instanceof SplintKitItem
            || it instanceof KenshiArmorItem k
                && (k.lockable
                    || it == KenshiArmors.item(RAG_SHIRT)
                    || it == KenshiArmors.item(RAG_PANTS));
    }

    private static void dress(ServerLevel level, LivingEntity e,
                              EquipmentSlot slot, String id,
                              @Nullable UUID employer) {
        KenshiArmorItem item = KenshiArmors.item(id);
        var ch = KenshiCharacter.of(e);
        // If the race or slot cannot wear the rag, the current piece is left on.
        if (item == null || ch == null || !ch.allowsSlot(slot)
                || !KenshiArmorItem.fits(new ItemStack(item), ch.raceKind())) return;
        ItemStack worn = e.m_6844_(slot);
        if (worn.m_41720_() == item) return; // already wearing it
        if (!worn.m_41619_()) {
            // The worn piece goes to the chests; a player keeps it dressed if the
            // rest fits neither the chests nor the inventory.
            ItemStack left = employer == null
                ? worn.m_41777_() : stash(level, employer, worn.m_41777_());
            // A mob has no inventory fallback, so anything left over is overwritten and lost.
            if (!left.m_41619_() && e instanceof ServerPlayer sp
                    && !sp.m_150109_().m_36054_(left)) return;
        }
        e.m_8061_(slot, new ItemStack(item));
    }

    /** Puts the stack into the employer's loaded chests, filling empty slots
     *  and merging with equal stacks; returns what did not fit. */
    private static ItemStack stash(ServerLevel level,
            UUID employer, ItemStack st) {
        for (BlockPos p
                : TerritoryChestRegistry.get(level).chestsOf(level, employer)) {
            if (st.m_41619_()) break;
            if (!LoadedChunks.block(level, p)) continue;
            Container c = Containers.at(level, p);
            if (c == null) continue;
            for (int i = 0; i < c.m_6643_() && !st.m_41619_(); i++) {
                ItemStack have = c.m_8020_(i);
                if (have.m_41619_()) {
                    // An empty slot takes the whole remainder in one go. Merging into an existing
                    // stack is capped at its max size.
                    c.m_6836_(i, st.m_41777_());
                    st.m_41764_(0);
                } else if (ItemStack.m_150942_(have, st)
                        && have.m_41613_() < have.m_41741_()) {
                    int n = Math.min(st.m_41613_(), have.m_41741_() - have.m_41613_());
                    have.m_41769_(n);
                    st.m_41774_(n);
                }
            }
            c.m_6596_();
        }
        return st;
    }

    static void shave(LivingEntity e) {
        Hair cur = hairOf(e);
        if (cur == null) return; // no hair to shave
        CompoundTag t = e.getPersistentData().m_128469_(TAG);
        // The original hair is saved only on the first shave, so shaving again does not overwrite
        // it with NONE. Each shave does reset "at", which restarts the regrowth timers.
        if (!t.m_128441_("hair")) t.m_128405_("hair", own(e));
        t.m_128356_("at", e.m_9236_().m_46467_());
        e.getPersistentData().m_128365_(TAG, t);
        set(e, new Hair(Hairstyle.NONE, Beard.NONE, cur.color()));
    }

    /** A buzz cut after BUZZ_AT ticks, the old hair back after WEEK. */
    public static void grow(LivingEntity e) {
        // Untagged entities are skipped.
        if (!e.getPersistentData().m_128441_(TAG) || e.m_9236_().f_46443_) return;
        CompoundTag t = e.getPersistentData().m_128469_(TAG);
        long age = e.m_9236_().m_46467_() - t.m_128454_("at");
        Hair cur = hairOf(e);
        if (age >= WEEK) {
            // The tag goes even when the hair is not restored, so a restyled captive keeps the new
            // style.
            e.getPersistentData().m_128473_(TAG);
            int was = t.m_128451_("hair");
            // Only restore while the hair is still shaved or buzzed.
            if (cur != null && (cur.style() == Hairstyle.NONE || cur.style() == Hairstyle.BUZZ))
                set(e, was < 0 ? null : Hair.unpack(was));
        } else if (age >= BUZZ_AT && cur != null && cur.style() == Hairstyle.NONE) {
            set(e, new Hair(Hairstyle.BUZZ, Beard.NONE, cur.color()));
        }
    }

    @Nullable
    private static Hair hairOf(LivingEntity e) {
        if (e instanceof Haired h) return h.hair();
        if (e instanceof ServerPlayer sp) {
            Hair cur = PlayerHair.get(sp);
            // A player without custom hair still counts as haired, using the race default, so
            // shaving applies to them.
            return cur != null ? cur : Hair.defaultFor(PlayerRaceState.currentVariant(sp));
        }
        return null;
    }

    private static int own(LivingEntity e) {
        // Unlike hairOf, this stores -1 for a player with no custom hair, so the restore brings
        // back the default rather than a copy of it.
        if (e instanceof ServerPlayer sp) {
            Hair h = PlayerHair.get(sp);
            return h == null ? -1 : h.pack();
        }
        Hair h = hairOf(e);
        return h == null ? -1 : h.pack();
    }

    private static void set(LivingEntity e, @Nullable Hair h) {
        if (e instanceof Haired haired) {
            if (h != null) haired.setHair(h);
        } else if (e instanceof ServerPlayer sp) PlayerHair.set(sp, h);
    }
}
