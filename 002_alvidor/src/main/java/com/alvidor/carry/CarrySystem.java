/*
 * Groups static carrying helpers in a final class that cannot be instantiated. It exposes a shared
 * reach constant and a query that takes a carrier entity and returns a KenshiMobBase, so callers
 * work only through static members and no instance state exists.
 */
package com.alvidor.carry;

import com.alvidor.AlviDor;
import com.alvidor.entity.Corpses;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.inventory.PlayerBodyMenu;
import com.alvidor.inventory.RecruitEquipMenu;
import com.alvidor.mob.BlockCollide;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Carrying bodies: NPCs, animals and players — picking up, putting down,
 * laying on beds and throwing.
 */
public final class CarrySystem {
    /**
     * Public and static so every caller reads one reach value, kept as a double of 4.0.
     */
    public static final double REACH = 4.0;

    /**
     * Private so the class cannot be instantiated; together with final, no subclass can add one.
     */
    private CarrySystem() {}

    // ---------- queries ----------

    public static KenshiMobBase carried(Entity carrier) {
        if (carrier instanceof LivingEntityHolder.Type lc) {
            return null;
        }
        return null;
    }
}
