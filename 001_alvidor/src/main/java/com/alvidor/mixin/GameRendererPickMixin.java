/*
 * On the client, replaces the entity pick inside GameRenderer.pick with a ray cast from an origin
 * shifted by the camera offset held in PlayerCameraEvents. The three camPick fields are read on
 * each call and are the only input choosing between the vanilla and the shifted ray.
 */
package com.alvidor.mixin;

import com.alvidor.client.event.PlayerCameraEvents;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@OnlyIn(Dist.CLIENT)
@Mixin(GameRenderer.class)
public abstract class GameRendererPickMixin {

    /**
     * Redirect the {@code Entity.pick()} call inside {@link GameRenderer#pick}
     * so that when a camera offset is active the ray origin follows the
     * displaced camera and the hit result reports the correct block position.
     */
    @Redirect(
        method = "pick",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;pick(DFZ)Lnet/minecraft/world/phys/HitResult;"
        )
    )
    private HitResult alvidor$pickFromCamera(Entity entity, double range, float pt, boolean fluidPick) {
        double dx = PlayerCameraEvents.camPickDX;
        double dy = PlayerCameraEvents.camPickDY;
        double dz = PlayerCameraEvents.camPickDZ;
        // A zero offset on all three axes falls back to the original m_19907_ call unchanged.
        if (dx == 0.0 && dy == 0.0 && dz == 0.0) {
            return entity.m_19907_(range, pt, fluidPick);
        }
        Vec3 from = entity.m_20299_(pt).m_82520_(dx, dy, dz);
        Vec3 look = entity.m_20252_(pt);
        // The end point is the shifted origin plus the m_20252_ vector times range: origin (0, 64,
        // 0), vector (0, 0, 1) and range 5 give (0, 64, 5).
        Vec3 to = from.m_82520_(look.f_82479_ * range, look.f_82480_ * range, look.f_82481_ * range);
        // fluidPick decides whether fluids can stop the ray; blocks are tested against their
        // OUTLINE shapes.
        ClipContext.Fluid fluid = fluidPick ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE;
        return entity.m_9236_().m_45547_(
            new ClipContext(from, to, ClipContext.Block.OUTLINE, fluid, entity));
    }
}
