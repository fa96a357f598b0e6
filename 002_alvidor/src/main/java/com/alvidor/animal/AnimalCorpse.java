package com.alvidor.animal;

import com.alvidor.entity.CombatMobEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

/**
 * The loot side of a dead or downed animal: what counts as a corpse, how long it lies, and the chest
 * opened over its {@link AnimalBody#loot} stock.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AnimalCorpse {
    /**
     * The count includes this corpse itself. So it takes 25 dying animals within 32 blocks to
     * trigger fast decay.
     */
    private static final int CROWD = 24;

    private AnimalCorpse() {}

    /** A dead or dying animal that is still in the world. */
    public static boolean isCorpse(Entity e) {
        // The m_213877_() check excludes a body that has already left the world.
        return e instanceof KenshiAnimalEntity && e instanceof LivingEntity le && le.m_21224_()
                && !le.m_213877_();
    }

    public static boolean openable(LivingEntity e) {
        if (!(e instanceof KenshiAnimalEntity)) return false;
        // a live animal that is down can be searched as well as a corpse
        return isCorpse(e) || (e.m_6084_() && e instanceof CombatMobEntity c && c.isDown());
    }

    /**
     * Death ticking. Client-side the body settles after a couple of ticks. Server-side the corpse is
     * removed after 6000 ticks, or 1200 when many animal corpses lie nearby, unless something carries it.
     */
    static void tickDeath(Mob mob, AnimalBody body) {
        if (mob.m_9236_().m_5776_()) {
            // Settles on the third client tick. From then on the counter is held at 0 every tick.
            if (!body.corpseSettled && ++mob.f_20919_ > 2) body.corpseSettled = true;
            if (body.corpseSettled) mob.f_20919_ = 0;
            return;                                                                       // visual only
        }
        mob.f_20919_++;
        // Rechecked every 100 ticks. corpseFast keeps its last result in between.
        if (mob.f_20919_ % CROWD_CHECK == 0) {
            // crowded with animal corpses -> decay faster
            body.corpseFast = mob.m_9236_().m_6443_(Mob.class, mob.m_20191_().m_82400_(CROWD_RADIUS),
                    e -> e instanceof KenshiAnimalEntity && e.m_21224_()).size() > CROWD;
        }
        // In ticks: 6000 is 5 minutes, 1200 is 1 minute.
        int life = body.corpseFast ? 1200 : 6000;
        // A carrier id below 0 means nobody carries it. A carried corpse outlives its timer.
        if (mob.f_20919_ >= life && body.carrierId() < 0 && !mob.m_213877_()) {
            mob.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        }
    }
    private static final int CROWD_RADIUS = 32;
    private static final int CROWD_CHECK = 100;

    /** Opens a three-row chest over {@link AnimalBody#loot}, rolling the loot first if needed. */
    public static void open(ServerPlayer p, LivingEntity e) {
        if (!(e instanceof KenshiAnimalEntity a) || !(p.m_9236_() instanceof ServerLevel sl)) return;
        AnimalBody body = a.body();
        // Rolled before the menu is built, so the chest shows the rolled stock.
        body.rollLootIfNeeded(sl);
        NetworkHooks.openScreen(p, new MenuProvider() {
            @Override public Component m_5446_() { return e.m_7755_(); }
            @Override public AbstractContainerMenu m_7208_(int id, Inventory inv, Player pl) {
                return new ChestMenu(MenuType.f_39959_, id, inv, body.loot(), 3) {
                    @Override public boolean m_6875_(Player who) {
                        // closes once the body is gone or the player walks away
                        return !e.m_213877_() && who.m_20270_(e) < 8.0f;
                    }
                };
            }
        });
    }

    /** Vanilla drops go into the body's loot stock; only what doesn't fit stays on the ground. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent event) {
        // Client-side drops are left alone.
        if (!(event.getEntity() instanceof KenshiAnimalEntity a) || event.getEntity().m_9236_().m_5776_()) return;
        AnimalBody body = a.body();
        body.markLootRolled();   // before the merge, so a later open doesn't roll the loot again
        // LOWEST priority runs after other listeners, so drops they added are merged too. Absorbed
        // drops are removed from the list.
        event.getDrops().removeIf(drop -> server(a, body, drop));
    }

    /** Merge one vanilla drop into the kept stock — absorbed falls out of the list, leftover stays loose. */
    private static boolean server(KenshiAnimalEntity a, AnimalBody body, ItemEntity drop) {
        ItemStack rest = body.loot().m_19173_(drop.m_32055_().m_41777_());
        // Fully absorbed: the drop leaves the world list.
        if (rest.m_41619_()) return true;
        drop.m_32045_(rest);   // the ItemEntity stays — partial merge, the leftover is loose in the world
        return false;
    }
}
