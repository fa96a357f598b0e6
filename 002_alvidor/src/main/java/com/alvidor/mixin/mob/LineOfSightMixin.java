/*
 * Replaces LivingEntity.hasLineOfSight with a terrain clip for KenshiMobBase mobs. This happens
 * only on a server level, when BlockCollide applies and terrain collision is on, and when both
 * entities share a level. A sight line from this mob's eye height to the other entity's eye height
 * goes to TerrainService.clip, and its answer becomes the result. In every other case, including a
 * distant target or no verdict from clip, vanilla runs.
 */
package com.alvidor.mixin.mob;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.mob.BlockCollide;
import com.alvidor.mob.terrain.TerrainService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LineOfSightMixin {

    /**
     * require = 0 lets loading continue if this method signature is not found.
     */
    @Inject(method = "hasLineOfSight(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void alvidor$snapshotSight(Entity other, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!(self instanceof KenshiMobBase) || !BlockCollide.applies(self) || !BlockCollide.terrainOn()
                || !(self.m_9236_() instanceof ServerLevel level) || other.m_9236_() != self.m_9236_()) {
            return;
        }
        Vec3 eye = new Vec3(self.m_20185_(), self.m_20188_(), self.m_20189_());
        Vec3 target = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        // Targets farther than 128 by this measure are left to the vanilla check.
        if (target.m_82554_(eye) > 128.0D) return;
        int r = TerrainService.clip(level, eye, target);
        // -1 means clip gave no verdict. Otherwise 0 counts as clear sight and any other value as
        // blocked.
        if (r == -1) return;
        boolean glob = r == 0;
        // The optional check receives the same verdict before it is returned.
        if (BlockCollide.CHECK) BlockCollide.checkSight(self, other, eye, target, glob);
        cir.setReturnValue(glob);
    }
}
