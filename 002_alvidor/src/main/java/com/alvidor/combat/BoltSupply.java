package com.alvidor.combat;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.crossbow.BoltItem;
import com.alvidor.item.crossbow.BoltKind;
import com.alvidor.item.crossbow.KenshiCrossbowItem;
import com.alvidor.pet.PetEntity;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

/**
 * <b>Who carries bolts.</b> Unowned Kenshi mobs (pets excepted) shoot from a finite quiver kept in
 * their personal inventory; everyone else never runs dry.
 *
 * <p>A limited shooter is issued a quiver the first time it is checked, sized by its
 * {@code CROSSBOWS} skill, and gets another once it is empty and {@link #RESUPPLY_TICKS} have passed
 * since the last issue.
 */
public final class BoltSupply {

    /** Persistent-data key holding the tick the last quiver was issued. */
    private static final String ISSUED = "alvidor_quiver";
    /** Bolts in every quiver. */
    private static final int QUIVER_MIN = 14;
    /** Extra bolts at skill 100, scaled linearly. */
    private static final int QUIVER_BONUS = 14;
    /** Wait after the last issue before an empty quiver is refilled. */
    private static final long RESUPPLY_TICKS = 24000L;
    private static final String ON_SUPPLY = "alvidor_on_supply";

    private BoltSupply() {}

    /** Whether this mob draws from a finite quiver: an unowned, non-pet Kenshi mob. */
    private static boolean limited(Mob m) {
        // Owned mobs, pets and anything that isn't a KenshiMobBase never run dry.
        return m instanceof KenshiMobBase k && !(m instanceof PetEntity) && k.getOwnerUUID().isEmpty();
    }

    /** Whether this unit brings its own bolts and gets no quiver issued; currently never. */
    private static boolean selfSupplied(KenshiMobBase k) {
        return false;
    }

    /** Whether there is a bolt to shoot; issues or refills the quiver of limited shooters when due. */
    public static boolean has(Mob m) {
        if (!limited(m)) return true;
        ItemStack held = KenshiCrossbowItem.held(m);
        // A limited mob holding anything other than a Kenshi crossbow reports a bolt available.
        if (!(held.m_41720_() instanceof KenshiCrossbowItem k)) return true;
        KenshiMobBase mob = (KenshiMobBase) m;
        CompoundTag tag = mob.getPersistentData();
        long now = mob.m_9236_().m_46467_();
        int count = count(mob.getPersonalInventory(), k.bow.ammo);
        // A self-supplied unit would rely only on what it already carries and never be issued a
        // quiver.
        if (selfSupplied(mob)) return count > 0;
        // First check, or empty and the resupply wait has passed: issue a new quiver.
        if (!tag.m_128441_(ISSUED)
                || (count == 0 && now - tag.m_128454_(ISSUED) >= RESUPPLY_TICKS)) {
            tag.m_128356_(ISSUED, Math.max(1L, now));
            // Uses the effective skill, so injuries shrink the quiver. Example: skill 50 gives 14
            // + round(7.0) = 21 bolts; skill 100 gives 28.
            int n = QUIVER_MIN + Math.round(QUIVER_BONUS * BodyRules.skill(m, KenshiSkill.CROSSBOWS) / 100f);
            mob.getPersonalInventory().m_19173_(new ItemStack(KenshiItems.bolt(k.bow.ammo).get(), n));
            // Recounted rather than assumed to be n, so the answer reflects what actually sits in
            // the inventory.
            count = count(mob.getPersonalInventory(), k.bow.ammo);
        }
        return count > 0;
    }

    /**
     * Whether a mob holding a crossbow keeps it: it has a bolt, or it holds a siege position.
     */
    public static boolean keepsCrossbow(Mob m) {
        if (!(m.m_21205_().m_41720_() instanceof CrossbowItem)) return false;
        // A mob holding a siege position keeps its crossbow even with an empty quiver.
        return has(m) || (m instanceof KenshiMobBase k && k.siege().holdPos() != null);
    }

    /** Spend one bolt of the held crossbow's kind. No-op for shooters that aren't {@link #limited}. */
    public static void consume(Mob m) {
        if (!limited(m)) return;
        ItemStack held = KenshiCrossbowItem.held(m);
        if (!(held.m_41720_() instanceof KenshiCrossbowItem k)) return;
        SimpleContainer inv = ((KenshiMobBase) m).getPersonalInventory();
        // Takes one bolt from the first matching stack only.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41720_() instanceof BoltItem b && b.kind == k.bow.ammo) {
                s.m_41774_(1);
                if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
                return;
            }
        }
    }

    private static int count(SimpleContainer inv, BoltKind kind) {
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41720_() instanceof BoltItem b && b.kind == kind) {
                n += s.m_41613_();
            }
        }
        return n;
    }
}
