/*
 * Reacts when the client applies a server correction of the vehicle's position. If the local
 * player rides an AbstractHorse for which m_6109_ holds, the horse's ride speed and four other
 * horse values are logged. The stored ride speed is then reset to zero.
 */
package com.alvidor.mixin.net;

import com.alvidor.AlviDor;
import com.alvidor.mount.RiddenHorse;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientVehicleCorrectionMixin {

    @Inject(method = "handleMoveVehicle", at = @At("TAIL"))
    private void alvidor$onCorrection(ClientboundMoveVehiclePacket packet, CallbackInfo ci) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Corrections for other vehicles, or when there is no local player, pass through
        // unchanged.
        if (player == null || !(player.m_20201_() instanceof AbstractHorse horse) || !horse.m_6109_()) return;
        // The cast requires every AbstractHorse to implement RiddenHorse, or it throws
        // ClassCastException.
        RiddenHorse h = (RiddenHorse) horse;
        // String.format uses the default locale, so the speed's decimal separator depends on the
        // client's locale. The remaining placeholders take the four horse values in order.
        AlviDor.LOGGER.info("[horse] поправка сервера: скорость {} м/с, на земле {}, упор {}, дыбы {}, ранен {}",
                String.format("%.1f", h.alvidor$rideSpeed()), horse.m_20096_(), horse.f_19862_,
                horse.m_30622_(), horse.f_20916_);
        // The next ride step starts from a speed of zero, not from the speed held before the
        // correction.
        h.alvidor$setRideSpeed(0.0F);
    }
}
