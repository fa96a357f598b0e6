package com.alvidor.mixin.player;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the vanilla {@code DATA_PLAYER_MAIN_HAND} synched-data key
 * of {@code Player}.
 *
 * <p>Static interface accessors are how Mixin synthesises a getter
 * for a static field it can't otherwise reach.</p>
 */
@Mixin(Player.class)
public interface PlayerMainHandAccessor {
    @Accessor("DATA_PLAYER_MAIN_HAND")
    static EntityDataAccessor<Byte> alvidor$mainHandKey() {
        // Never runs once the accessor is applied. The name in @Accessor must match the static
        // field in Player.
        throw new AssertionError(); // bytecode-replaced by Mixin
    }
}
