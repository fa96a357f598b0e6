/*
 * Takes over spawn-egg use for Kenshi animals in two ways: an animal's own egg used on it, or the
 * egg sneak-used on a block. Both cancel the normal interaction and then, on the server only,
 * spawn through newborn. newborn sets the age to zero, marks the animal persistent and uses up one
 * egg outside creative mode.
 */
package com.alvidor.animal;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Spawn eggs of Kenshi animals hatch newborns. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AnimalEggs {
    private AnimalEggs() {}

    /** Using an animal's own spawn egg on it spawns a newborn of that type at its position. */
    @SubscribeEvent
    public static void onEggOnAnimal(PlayerInteractEvent.EntityInteract event) {
        ItemStack st = event.getItemStack();
        if (!(event.getTarget() instanceof KenshiAnimalEntity)) return;
        // The egg's type, read with its tag, must match the target's type. Any other egg falls
        // through to normal handling.
        if (!(st.m_41720_() instanceof SpawnEggItem egg) || egg.m_43228_(st.m_41783_()) != event.getTarget().m_6095_()) return;
        // The event is cancelled before the server check, so the client also reports success
        // without spawning.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getLevel() instanceof ServerLevel sl) newborn(sl, egg.m_43228_(st.m_41783_()), event.getTarget().m_20183_(), event.getEntity(), st);
    }

    /** Sneak-using a Kenshi animal's spawn egg on a block spawns a newborn there. */
    @SubscribeEvent
    public static void onEggSneak(PlayerInteractEvent.RightClickBlock event) {
        ItemStack st = event.getItemStack();
        // Without sneaking, egg use on a block is left to the normal spawn-egg handling.
        if (!event.getEntity().m_6144_() || !(st.m_41720_() instanceof SpawnEggItem egg)) return;
        EntityType<?> type = egg.m_43228_(st.m_41783_());
        if (!KenshiAnimals.isAnimal(type)) return; // not ours — vanilla spawning untouched
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getLevel() instanceof ServerLevel sl)
            newborn(sl, type, event.getPos().m_121945_(event.getFace()), event.getEntity(), st);
    }

    private static void newborn(ServerLevel sl, EntityType<?> type, BlockPos at, Player p, ItemStack st) {
        Entity e = type.m_20592_(sl, st, p, at, MobSpawnType.SPAWN_EGG, true, false);
        // If the spawn yields nothing, or something that is not a Kenshi animal mob, this returns
        // before the egg is used up.
        if (!(e instanceof KenshiAnimalEntity a) || !(e instanceof Mob m)) return;
        a.body().setAgeDays(0);
        m.m_21530_(); // never despawns
        if (!p.m_150110_().f_35937_) st.m_41774_(1);
    }
}
