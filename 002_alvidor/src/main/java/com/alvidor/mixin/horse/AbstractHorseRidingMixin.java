package com.alvidor.mixin.horse;

import com.alvidor.mount.HorseRiding;
import com.alvidor.mount.RiddenHorse;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Езда на лошади: свой ввод и скорость через {@link HorseRiding},
 * своя посадка всадника, без вставания на дыбы при прыжке.
 */
@Mixin(AbstractHorse.class)
public abstract class AbstractHorseRidingMixin implements RiddenHorse {

    /**
     * Kept in memory only, never saved. Each tick it is fed back to HorseRiding.tick as the
     * previous speed.
     */
    @Unique private float alvidor$speed;

    @Override public float alvidor$rideSpeed() { return this.alvidor$speed; }
    @Override public void alvidor$setRideSpeed(float v) { this.alvidor$speed = v; }

    /** Курс и дистанция для езды под управлением ИИ. */
    @Unique private float alvidor$aiYaw = Float.NaN;
    @Unique private float alvidor$rideDist;

    @Override public float alvidor$aiYaw() { return this.alvidor$aiYaw; }
    @Override public void alvidor$setAiYaw(float yaw) { this.alvidor$aiYaw = yaw; }
    @Override public float alvidor$rideDist() { return this.alvidor$rideDist; }
    @Override public void alvidor$setRideDist(float d) { this.alvidor$rideDist = d; }

    @Inject(method = "getRiddenRotation", at = @At("HEAD"), cancellable = true)
    private void alvidor$keepYaw(LivingEntity rider, CallbackInfoReturnable<Vec2> cir) {
        // поворот берётся от самой лошади, а не от всадника
        AbstractHorse self = (AbstractHorse) (Object) this;
        // Setting the value at HEAD cancels the vanilla body, which never runs.
        cir.setReturnValue(new Vec2(self.m_146909_(), self.m_146908_()));
    }

    /** Ванильный ввод всадника отбрасываем: движение задаёт {@link HorseRiding}. */
    @Inject(method = "getRiddenInput", at = @At("HEAD"), cancellable = true)
    private void alvidor$noInput(Player rider, Vec3 input, CallbackInfoReturnable<Vec3> cir) {
        // Vanilla movement gets zero rider input, so only HorseRiding moves the horse.
        cir.setReturnValue(Vec3.f_82478_);
    }

    /** Скорость езды считается каждый тик по вводу всадника и хранится в сущности. */
    @Inject(method = "tickRidden", at = @At("TAIL"))
    private void alvidor$ride(Player rider, Vec3 input, CallbackInfo ci) {
        AbstractHorse self = (AbstractHorse) (Object) this;
        // When this check fails, the stored speed keeps its last value.
        if (!self.m_6109_()) return;
        this.alvidor$speed = HorseRiding.tick(self, rider, rider.f_20902_, rider.f_20900_,
                this.alvidor$speed);
    }

    /**
     * Всадник садится на высоту седла с учётом высоты своего бедра;
     * поворот его тела — как у лошади.
     */
    @Inject(method = "positionRider", at = @At("TAIL"))
    private void alvidor$seat(Entity passenger, Entity.MoveFunction move, CallbackInfo ci) {
        // Non-living passengers keep vanilla placement.
        if (!(passenger instanceof LivingEntity rider)) return;
        AbstractHorse self = (AbstractHorse) (Object) this;
        // Example: horse at y 64.0, saddle top 1.4, rider hip 0.9 gives 64.0 + 1.4 − 0.9 + 0.06 =
        // 64.56.
        double y = self.m_20186_() + HorseRiding.saddleTop(self) - HorseRiding.hipHeight(rider) + 0.06;
        move.m_20372_(passenger, self.m_20185_(), y, self.m_20189_());
        // Both the current and the previous value are copied, so the rider's interpolated turn
        // matches the horse.
        rider.f_20883_ = self.f_20883_;
        rider.f_20884_ = self.f_20884_;
    }

    /** Прыжок без вставания на дыбы. */
    @Redirect(method = {"handleStartJump", "onPlayerJump"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/animal/horse/AbstractHorse;standIfPossible()V"))
    private void alvidor$jumpNoRear(AbstractHorse self) {}
}
