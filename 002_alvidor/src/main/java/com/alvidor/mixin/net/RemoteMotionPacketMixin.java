/*
 * Feeds client-side entity movement packets into the entity's RemoteMotion instead of the vanilla
 * interpolation calls. Position moves and teleports always go to alvidor$push. Rotation-only
 * updates, ground flags and head yaw are buffered only when the motion already holds data, and
 * otherwise fall through to the vanilla method. Every buffered sample is stamped with
 * ServerTickClock.tick(), and the entity's own tick counter is also passed to push and rotate.
 * Until the clock is known, no motion is returned and every packet takes the vanilla path.
 */
package com.alvidor.mixin.net;

import com.alvidor.client.ServerTickClock;
import com.alvidor.network.track.RemoteMotion;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ClientPacketListener.class)
public abstract class RemoteMotionPacketMixin {

    /**
     * ordinal 0 and ordinal 1 are the first and second lerpTo calls in handleMoveEntity. The first
     * is buffered as a position move, the second as a rotation only.
     */
    @Redirect(method = "handleMoveEntity",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/world/entity/Entity;lerpTo(DDDFFIZ)V",
                       ordinal = 0))
    private void alvidor$move(Entity entity, double x, double y, double z, float yRot, float xRot,
                                  int steps, boolean teleport) {
        alvidor$push(entity, x, y, z, yRot, xRot, steps, teleport, false);
    }

    @Redirect(method = "handleMoveEntity",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/world/entity/Entity;lerpTo(DDDFFIZ)V",
                       ordinal = 1))
    private void alvidor$rot(Entity entity, double x, double y, double z, float yRot, float xRot,
                                 int steps, boolean teleport) {
        RemoteMotion motion = alvidor$motion(entity);
        // An empty motion means nothing has been pushed yet, so the packet's values go to vanilla
        // lerpTo instead.
        if (motion == null || motion.empty()) entity.m_6453_(x, y, z, yRot, xRot, steps, teleport);
        else motion.rotate(ServerTickClock.tick(), entity.f_19797_, yRot, xRot);
    }

    @Redirect(method = "handleTeleportEntity",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/world/entity/Entity;lerpTo(DDDFFIZ)V"))
    private void alvidor$teleport(Entity entity, double x, double y, double z, float yRot, float xRot,
                                      int steps, boolean teleport) {
        // The last flag marks a real teleport for the buffer. The packet's own teleport argument
        // is used only if vanilla lerpTo runs.
        alvidor$push(entity, x, y, z, yRot, xRot, steps, teleport, true);
    }

    /**
     * One redirect covers the ground flag in both handlers, under the same empty check.
     */
    @Redirect(method = {"handleMoveEntity", "handleTeleportEntity"},
              at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;setOnGround(Z)V"))
    private void alvidor$ground(Entity entity, boolean onGround) {
        RemoteMotion motion = alvidor$motion(entity);
        if (motion == null || motion.empty()) entity.m_6853_(onGround);
        else motion.ground(onGround);
    }

    @Redirect(method = "handleRotateMob",
              at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;lerpHeadTo(FI)V"))
    private void alvidor$head(Entity entity, float yaw, int steps) {
        RemoteMotion motion = alvidor$motion(entity);
        // Head yaw is stamped with the server tick only; unlike rotate, the entity's tick count is
        // not passed.
        if (motion == null || motion.empty()) entity.m_6541_(yaw, steps);
        else motion.head(ServerTickClock.tick(), yaw);
    }

    @Unique
    private static void alvidor$push(Entity entity, double x, double y, double z, float yRot, float xRot,
                                         int steps, boolean lerpTeleport, boolean teleport) {
        RemoteMotion motion = alvidor$motion(entity);
        // Unlike the other redirects, push buffers even into an empty motion, so the first
        // position packet is what fills it.
        if (motion == null) {
            entity.m_6453_(x, y, z, yRot, xRot, steps, lerpTeleport);
            return;
        }
        // The target pose is passed along with the entity's current position, yaw, pitch and
        // ground state.
        motion.push(ServerTickClock.tick(), entity.f_19797_, x, y, z, yRot, xRot, teleport,
                entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                entity.m_146908_(), entity.m_146909_(), entity.m_20096_());
    }

    @Unique
    private static RemoteMotion alvidor$motion(Entity entity) {
        // Every caller treats a null result as a signal to use the vanilla call.
        return ServerTickClock.known() ? RemoteMotion.of(entity) : null;
    }
}
