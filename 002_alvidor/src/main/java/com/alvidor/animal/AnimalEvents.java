package com.alvidor.animal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Consequences of a death: a tamed animal drops its pack, a wild group member's death is reported,
 * and nearby aggressive animals with a blood sense pick up the scent of the body.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AnimalEvents {
    private AnimalEvents() {}

    private static final int SCENT_TICKS = 1200;

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent ev) {
        LivingEntity dead = ev.getEntity();
        // Server only.
        if (dead.m_9236_().m_5776_()) return;
        if (dead instanceof KenshiAnimalEntity k && k.keep() != null) k.keep().dropPack(); // tamed: packs drop at the body
        // a wild group member's death goes to the wildlife director
        if (dead instanceof KenshiAnimalEntity w && w.social().wild() && w.social().groupId() != 0L
                && dead.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)
            com.alvidor.animal.wild.WildlifeDirector.onDeath(sl, (Mob) dead, w.social().groupId());
        // The scent lasts 1200 game ticks past the death.
        long until = dead.m_9236_().m_46467_() + SCENT_TICKS;
        // The box reaches 64 blocks across and only 16 vertically. The per-animal radius below
        // narrows it further.
        for (Mob m : dead.m_9236_().m_6443_(Mob.class, dead.m_20191_().m_82377_(64, 16, 64),
                other -> other != dead && other instanceof KenshiAnimalEntity a
                        && a.species().bloodSmell() > 0 && other.m_6084_())) {
            KenshiAnimalEntity a = (KenshiAnimalEntity) m;
            // Example: bloodSmell 2 gives 32 blocks. Above 4, the radius is still bounded by the
            // box.
            double r = 16 * a.species().bloodSmell();
            if (m.m_20280_(dead) > r * r) continue;
            if (m.m_5448_() != null) continue; // already has a target
            // Only aggressive tempers act on the scent.
            if (a.social().temper() == AnimalSpecies.Temper.AGGRESSIVE) a.social().smell(dead.m_20183_(), until);
        }
    }
}
