/*
 * Moves the first-person camera to a station seat's stand point while the local player rides one,
 * and hides the hand then. Both handlers use the same active() test; the angles handler runs at
 * low priority, so its position is set after higher-priority handlers of the same event have run.
 */
package com.alvidor.client.camera;

import com.alvidor.block.StationSeatEntity;
import com.alvidor.mixin.render.CameraAccessor;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** First-person camera for a player on a station seat: places the camera at the seat's
 *  stand point at eye height and hides the hand. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TurretCamera {

    private TurretCamera() {}

    /**
     * True only while riding a station seat, in first-person view, with the player as the camera
     * entity.
     */
    public static boolean active(Minecraft mc) {
        return mc.f_91074_ != null
                && mc.f_91074_.m_20202_() instanceof StationSeatEntity
                && mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON
                && mc.m_91288_() == mc.f_91074_;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        // The pattern match repeats the seat check only to bind the seat variable.
        if (!active(mc) || !(mc.f_91074_.m_20202_() instanceof StationSeatEntity seat)) return;
        float pt = (float) event.getPartialTick();
        // The stand point depends on the player's view yaw at this partial tick, and eye height is
        // added above it.
        Vec3 at = seat.standPoint(mc.f_91074_.m_5675_(pt)).m_82520_(0, mc.f_91074_.m_20192_(), 0);
        ((CameraAccessor) event.getCamera()).alvidor$setPosition(at.f_82479_, at.f_82480_, at.f_82481_);
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // Cancelling skips drawing the held item and arm while seated.
        if (active(Minecraft.m_91087_())) event.setCanceled(true);
    }
}
