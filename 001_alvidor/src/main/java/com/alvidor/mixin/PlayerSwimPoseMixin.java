/*
 * Forces the swimming pose on a player afloat in water, after vanilla updateSwimming has run. It
 * only ever sets the flag to true, so clearing it is left to vanilla.
 */
package com.alvidor.mixin;

import com.alvidor.skills.WaterRun;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Игрок, держащийся на плаву в воде, переходит в позу плавания. */
@Mixin(Entity.class)
public abstract class PlayerSwimPoseMixin {

    @Inject(method = "updateSwimming", at = @At("TAIL"))
    private void alvidor$swimPose(CallbackInfo ci) {
        if ((Object) this instanceof Player self) {
            // Any of these three flags skips the check, leaving vanilla's result as is.
            if (self.m_6069_() || self.m_20159_() || self.m_21255_()) return;
            // бег по воде не переводится в плавание
            if (WaterRun.wants(self,
                    WaterRun.athletics(self)))
                return;
            // Afloat means in water with the fluid height for that tag above the threshold from
            // m_20204_.
            boolean afloat = self.m_20069_()
                    && self.m_204036_(FluidTags.f_13131_) > self.m_20204_();
            if (afloat) self.m_20282_(true);
        }
    }
}
