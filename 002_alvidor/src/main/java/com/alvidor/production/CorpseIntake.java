package com.alvidor.production;

import com.alvidor.animal.AnimalCorpse;
import com.alvidor.animal.AnimalSpecies;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.carry.CarryLoad;
import com.alvidor.carry.CarrySystem;
import com.alvidor.entity.Corpses;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Feeding carried dead bodies to a crematorium or mech recycler: robots go to the
 * recycler, everything organic to the crematorium. The station gets a corpse or wreck
 * item, and the body's own items drop on top of the station.
 */
public final class CorpseIntake {
    private CorpseIntake() {}

    /** True if the carried body was handled here (fed, or refused with a message). */
    public static boolean tryFeed(ServerPlayer sp, StationBlockEntity be) {
        StationType t = be.type();
        // Other stations return false, so the caller can go on with its normal handling.
        if (t != StationType.CREMATORIUM && t != StationType.MECH_RECYCLER) return false;
        LivingEntity held = CarrySystem.carriedBody(sp);
        // Animals are tried first and need both types; anything else has to be a KenshiMobBase.
        if (held instanceof KenshiAnimalEntity a
                && held instanceof Mob m) return feedAnimal(sp, be, m, a);
        if (!(held instanceof KenshiMobBase carried)) return false;
        if (!Corpses.isCorpse(carried)) {
            sp.m_5661_(Component.m_237115_("alvidor.corpse.alive"), true);
            return true; // a living body is refused
        }
        boolean robot = Corpses.robot(carried);
        // Robots may only go to the recycler and organic bodies only to the crematorium. A
        // mismatch is refused with a message but still counts as handled.
        if (robot != (t == StationType.MECH_RECYCLER)) {
            sp.m_5661_(Component.m_237115_(robot
                    ? "alvidor.corpse.need_recycler" : "alvidor.corpse.need_crematorium"), true);
            return true;
        }
        ItemStack out = new ItemStack((robot ? KMaterial.ROBOT_WRECK : KMaterial.CORPSE).item());
        // Only slots 0 to 5 are used, and only an empty one: each humanoid body becomes a single
        // item, and these never merge.
        for (int i = 0; i < 6; i++) {
            if (!be.m_8020_(i).m_41619_()) continue;
            be.m_6836_(i, out);
            be.m_6596_();
            BlockPos pos = be.m_58899_();
            // Release the carry, spill the body's items, then remove it.
            CarrySystem.clear(carried);
            Corpses.spill(carried, pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5);
            carried.m_146870_();
            sp.m_9236_().m_5594_(null, pos, robot ? SoundEvents.f_11668_
                    : SoundEvents.f_11874_, SoundSource.BLOCKS, 0.7f, 0.8f);
            sp.m_5661_(Component.m_237115_("alvidor.corpse.fed"), true);
            return true;
        }
        // All six slots are taken: the body is refused and stays carried.
        sp.m_5661_(Component.m_237115_("alvidor.corpse.full"), true);
        return true;
    }

    /**
     * A dead animal: the station gets its carry weight, rounded and clamped to 1..64,
     * in corpse or wreck items, added to an empty slot or a matching stack with room.
     */
    private static boolean feedAnimal(ServerPlayer sp, StationBlockEntity be, Mob m,
                                      KenshiAnimalEntity a) {
        if (!AnimalCorpse.isCorpse(m)) {
            sp.m_5661_(Component.m_237115_("alvidor.corpse.alive"), true);
            return true; // a living animal is refused
        }
        AnimalSpecies species = a.species();
        boolean robot = species == AnimalSpecies.ROBOT_SPIDER
                || species == AnimalSpecies.SECURITY_SPIDER;
        if (robot != (be.type() == StationType.MECH_RECYCLER)) {
            sp.m_5661_(Component.m_237115_(robot
                    ? "alvidor.corpse.need_recycler" : "alvidor.corpse.need_crematorium"), true);
            return true;
        }
        Item out = (robot ? KMaterial.ROBOT_WRECK : KMaterial.CORPSE).item();
        // Example: a weight of 0.3 rounds to 0 and gives 1, 12.6 gives 13, and 150 is capped at
        // 64.
        int units = Math.max(1, Math.min(64, Math.round(CarryLoad.weight(m))));
        for (int i = 0; i < 6; i++) {
            ItemStack slot = be.m_8020_(i);
            // A taken slot is used only if it holds the same item and all units fit; units are
            // never split across slots.
            if (!slot.m_41619_() && (!slot.m_150930_(out) || slot.m_41613_() + units > slot.m_41741_())) continue;
            be.m_6836_(i, new ItemStack(out, slot.m_41619_() ? units : slot.m_41613_() + units));
            be.m_6596_();
            BlockPos pos = be.m_58899_();
            // Release the carry and drop the body's loot.
            a.body().setCarrierId(-1);
            SimpleContainer loot = a.body().loot();
            for (int li = 0; li < loot.m_6643_(); li++) {
                // Removing while dropping leaves the loot container empty.
                ItemStack drop = loot.m_8016_(li);
                if (!drop.m_41619_()) Containers.m_18992_(
                        sp.m_9236_(), pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, drop);
            }
            m.m_146870_();
            sp.m_9236_().m_5594_(null, pos, robot ? SoundEvents.f_11668_
                    : SoundEvents.f_11874_, SoundSource.BLOCKS, 0.7f, 0.8f);
            sp.m_5661_(Component.m_237115_("alvidor.corpse.fed"), true);
            return true;
        }
        sp.m_5661_(Component.m_237115_("alvidor.corpse.full"), true);
        return true;
    }
}
