package com.alvidor.mixin.player;

import com.alvidor.skills.WaterRun;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Set the swimming flag for a player who should be swimming instead of
 * walking on the water surface.
 *
 * <p>Cases where we set it:
 * <ul>
 *   <li>The player is not already swimming, riding or fall-flying; AND</li>
 *   <li>{@link WaterRun#wants} returned false, i.e. the player is not
 *       meant to walk on the surface; AND</li>
 *   <li>The player is in water deeper than their fluid jump
 *       threshold.</li>
 * </ul>
 *
 * <p>If the player IS meant to walk on the surface, vanilla's swimming
 * state is left alone.
 */
@Mixin(Entity.class)
public abstract class PlayerSwimPoseMixin {

    /**
     * TAIL, so this runs after vanilla's own update. It only ever turns swimming on, never off.
     */
    @Inject(method = "updateSwimming", at = @At("TAIL"))
    private void alvidor$swimPose(CallbackInfo ci) {
        if (!((Object) this instanceof Player self)) return;
        // Nothing to do when m_6069_ already reports true.
        if (self.m_6069_()) return;
        if (self.m_20159_() || self.m_21255_()) return;  // riding/fall-flying wins
        // If walking-on-surface — leave vanilla's pose alone.
        if (WaterRun.wants(self, WaterRun.athletics(self))) return;
        // Otherwise set swimming when the water is deep enough.
        boolean partial = self.m_20069_()
                && self.m_204036_(FluidTags.f_13131_) > self.m_20204_();
        // Needs both the water check and a fluid height strictly above m_20204_. A height exactly
        // equal to it does not count.
        if (partial) self.m_20282_(true);
    }
}
