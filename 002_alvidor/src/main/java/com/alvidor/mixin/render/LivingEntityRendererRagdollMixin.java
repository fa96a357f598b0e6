package com.alvidor.mixin.render;

import com.alvidor.client.ragdoll.RagdollManager;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ties ragdolls into {@code LivingEntityRenderer}, so they work for every mob without a per-type renderer:
 *
 * <ul>
 *   <li>at TAIL, an entity {@link RagdollManager} wants gets a ragdoll spawned from its model, texture, pose,
 *       position, motion and layers;</li>
 *   <li>at HEAD, an entity whose render {@link RagdollManager} skips is not drawn.</li>
 * </ul>
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererRagdollMixin<T extends LivingEntity, M extends EntityModel<T>> {

    @Shadow
    protected M f_115290_;

    @Shadow
    protected List<RenderLayer<T, M>> f_115291_;

    @Shadow
    protected abstract void m_7523_(T livingEntity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks);

    @Shadow
    protected abstract void m_7546_(T livingEntity, PoseStack poseStack, float partialTicks);

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void alvidor$ragdollOwns(T entity, float entityYaw, float partialTicks, PoseStack ps,
                                         MultiBufferSource buffers, int packedLight, CallbackInfo ci) {
        // Cancelling at HEAD also skips the TAIL spawn hook for this frame.
        if (RagdollManager.skipsRender(entity)) ci.cancel();
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void alvidor$ragdollSpawn(T entity, float entityYaw, float partialTicks, PoseStack ps,
                                          MultiBufferSource buffers, int packedLight, CallbackInfo ci) {
        if (!RagdollManager.wants(entity)) return;

        // Example: 100 ticks with a partialTicks of 0.25 give 100.25.
        float ageInTicks = entity.f_19797_ + partialTicks;
        float bodyYaw = Mth.m_14189_(partialTicks, entity.f_20884_, entity.f_20883_);

        // Rebuild the model pose transform on a fresh stack, without the camera transform.
        PoseStack pose = new PoseStack();
        m_7523_(entity, pose, ageInTicks, bodyYaw, partialTicks);
        // These four steps mirror the render transform in the same order. Reordering them would
        // spawn the ragdoll in a pose other than the one drawn.
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        m_7546_(entity, pose, partialTicks);
        pose.m_252880_(0.0F, -1.501F, 0.0F);

        // The origin uses the same partialTicks as the pose, so both describe the same moment.
        Vec3 origin = new Vec3(Mth.m_14139_(partialTicks, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTicks, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTicks, entity.f_19792_, entity.m_20189_()));
        // Per-tick motion scaled by 20 (ticks per second).
        Vec3 motion = entity.m_20184_().m_82490_(20.0);

        // The matrix is copied into a new Matrix4f, so later use of pose cannot change what the
        // ragdoll received. The raw List cast only satisfies the generic signature.
        RagdollManager.spawn(entity, f_115290_, ((LivingEntityRenderer) (Object) this).m_5478_(entity),
                new Matrix4f(pose.m_85850_().m_252922_()), origin,
                new Vector3f((float) motion.f_82479_, (float) motion.f_82480_, (float) motion.f_82481_),
                (List) f_115291_);
    }
}
