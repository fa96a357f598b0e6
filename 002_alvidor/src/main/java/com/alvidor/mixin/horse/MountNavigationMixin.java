/*
 * Swaps the path navigation a mob builds for itself. Horses get a KenshiGroundNavigation, and
 * KenshiAnimalEntity instances get whatever BigBody.navigation returns. Every other mob keeps
 * vanilla navigation.
 */
package com.alvidor.mixin.horse;

import com.alvidor.animal.BigBody;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.entity.KenshiGroundNavigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
public abstract class MountNavigationMixin {

    @Inject(method = "createNavigation", at = @At("HEAD"), cancellable = true)
    private void alvidor$mountNavigation(Level level, CallbackInfoReturnable<PathNavigation> cir) {
        // Setting the return value at HEAD cancels the vanilla body, so the default navigation is
        // never built for these mobs. A horse that is also a KenshiAnimalEntity takes the horse
        // branch.
        if ((Object) this instanceof AbstractHorse horse) cir.setReturnValue(new KenshiGroundNavigation(horse, level));
        else if ((Object) this instanceof KenshiAnimalEntity) cir.setReturnValue(BigBody.navigation((Mob) (Object) this, level));
    }
}
