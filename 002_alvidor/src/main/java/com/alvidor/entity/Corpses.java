package com.alvidor.entity;

import com.alvidor.combat.FirstAid;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Corpse decay and drops:
 *   - a fallen {@link KenshiMobBase} stays as a prone corpse for {@link #LIFE}
 *     ticks (see {@link #isCorpse});
 *   - with more than {@link #CROWD} dead mobs nearby, corpses decay five
 *     times faster;
 *   - death drops are stashed into the corpse's personal inventory, and only
 *     what doesn't fit falls to the ground.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Corpses {
    /** Full decay time: 5 minutes @20TPS. */
    public static final int LIFE = 20 * 60 * 5;

    /**
     * Only more than 24 dead mobs switch a corpse to fast decay, not 24 or more. Fast decay is
     * LIFE / 5 = 1200 ticks instead of 6000.
     */
    private static final int CROWD = 24;
    private static final int CROWD_RADIUS = 32;
    /**
     * The search runs only when f_20919_ is a multiple of 100, so corpseFast can trail a change in
     * the crowd by up to 99 ticks.
     */
    private static final int CROWD_CHECK = 100;

    private Corpses() {}

    public static boolean isCorpse(Entity e) {
        return e instanceof KenshiMobBase m
                && m.m_21224_()
                && !m.m_213877_();
    }

    /** Whether this mob is a robot, as decided by {@link FirstAid}. */
    public static boolean robot(KenshiMobBase m) {
        return FirstAid.isRobot(m);
    }

    /** Pins the corpse prone and checks its age against its life span.
     *  Returns {@code true} once the life is done and nobody carries it. */
    static boolean tick(KenshiMobBase m) {
        m.setProne((byte) 2);

        // Crowd → fast decay; re-measured every so often (it's a search).
        if (m.f_20919_ % CROWD_CHECK == 0) {
            // Every KenshiMobBase in the box that passes m_21224_ is counted, including this mob
            // whenever it passes too.
            int near = m.m_9236_()
                    .m_6443_(KenshiMobBase.class,
                            m.m_20191_().m_82400_(CROWD_RADIUS),
                            LivingEntity::m_21224_)
                    .size();
            m.corpseFast = near > CROWD;
        }
        int life = m.corpseFast ? LIFE / 5 : LIFE;
        // A carried corpse never comes due here, however old. It becomes due on the first check
        // after getCarrierId() drops below 0.
        return m.f_20919_ >= life && m.getCarrierId() < 0; // not while being carried
    }

    /**
     * Moves each death drop into the corpse's personal inventory; only the
     * part that doesn't fit is still dropped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent e) {
        // LOWEST priority runs this after the other handlers, so it stashes the drop list as they
        // left it.
        if (!(e.getEntity() instanceof KenshiMobBase m) || m.m_9236_().m_5776_()) return;
        SimpleContainer have = m.getPersonalInventory();
        e.getDrops().removeIf(drop -> {
            ItemStack s = drop.m_32055_().m_41777_();
            // Stash into the pocket; whatever doesn't fit comes back.
            ItemStack rest = have.m_19173_(s);
            if (rest.m_41619_()) return true; // all of it fit → no ground drop
            drop.m_32045_(rest); // drop only the remainder
            return false;
        });
    }

    /** Spills everything the mob carries at the given point: equipment,
     *  personal inventory and backpack fall as {@link ItemEntity}s and are
     *  emptied from the mob. */
    public static void spill(KenshiMobBase m, double x, double y, double z) {
        Level level = m.m_9236_();
        // Each non-empty stack becomes its own ItemEntity at the given point and empty ones are
        // skipped. Equipment and backpack slots are then set to f_41583_.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack st = m.m_6844_(slot);
            if (st.m_41619_()) continue;
            level.m_7967_(new ItemEntity(level, x, y, z, st.m_41777_()));
            m.m_8061_(slot, ItemStack.f_41583_);
        }
        SimpleContainer inv = m.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8016_(i);
            if (st.m_41619_()) continue;
            level.m_7967_(new ItemEntity(level, x, y, z, st));
        }
        ItemStack bag = m.backpack();
        if (!bag.m_41619_()) {
            level.m_7967_(new ItemEntity(level, x, y, z, bag));
            m.setBackpack(ItemStack.f_41583_);
        }
    }
}
