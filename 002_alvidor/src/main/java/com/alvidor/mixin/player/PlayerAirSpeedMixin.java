package com.alvidor.mixin.player;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scale a player's air speed the same way their ground speed is scaled.
 *
 * <p>The factor is how far the {@code MOVEMENT_SPEED} attribute's value
 * is from its base value, so speed-ups and slowdowns on the ground carry
 * over to movement in the air. Nothing here edits the attribute.</p>
 */
@Mixin(Player.class)
public abstract class PlayerAirSpeedMixin {

    @Inject(method = "getFlyingSpeed", at = @At("RETURN"), cancellable = true)
    private void alvidor$airSpeedLikeGround(CallbackInfoReturnable<Float> cir) {
        Player self = (Player) (Object) this;

        // Ability flight keeps vanilla's speed.
        if (self.m_150110_().f_35935_) return;

        AttributeInstance attr = self.m_21051_(Attributes.f_22279_);
        // A missing attribute or a base of zero or less would make the ratio undefined, so
        // vanilla's speed is kept.
        if (attr == null || attr.m_22115_() <= 0.0) return;

        // Factor = current value / (base value, times 1.3 while
        // sprinting), clamped to 0.25..3.
        double vanilla = attr.m_22115_() * (self.m_20142_() ? 1.3 : 1.0);
        // Example, not sprinting: base 0.1 and value 0.15 give k = 1.5. A value of 0.02 gives 0.2,
        // which is clamped to 0.25.
        float k = (float) Math.max(0.25, Math.min(3.0, attr.m_22135_() / vanilla));
        // Factors within 0.001 of 1 return vanilla's exact value.
        if (Math.abs(k - 1f) > 0.001f)
            cir.setReturnValue(cir.getReturnValue() * k);
    }
}
