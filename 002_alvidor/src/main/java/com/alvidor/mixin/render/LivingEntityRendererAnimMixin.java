/*
 * Wraps living-entity rendering in two places. The redirected setupAnim call first runs the
 * model's own setupAnim. Then, for a LivingEntity with a HumanoidModel, it runs KenshiAnimEngine
 * and hands its Result to PoseFinish, and FrameProfiler times the vanilla and engine steps.
 * Vanilla's render calls setupAnim before renderToBuffer, so the head that captureHead passes to
 * FirstPersonBody already carries the engine's pose and the finish. A shared static set keeps each
 * model/entity-type mismatch warning to a single log line.
 */
package com.alvidor.mixin.render;

import com.alvidor.AlviDor;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.anim.PoseFinish;
import com.alvidor.client.camera.FirstPersonBody;
import com.alvidor.client.diag.FrameProfiler;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * {@code LivingEntityRenderer.render} calls {@code model.setupAnim(...)} internally, so we REDIRECT that call:
 * vanilla's pose runs first, followed by the mod's animation engine and the pose finish.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererAnimMixin<T extends LivingEntity, M extends EntityModel<T>> {

    /** Hands the head pose to {@link FirstPersonBody} just before the model is drawn. */
    @Inject(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V"))
    private void alvidor$captureHead(T entity, float entityYaw, float partialTick,
                                         PoseStack ps, MultiBufferSource buf, int light, CallbackInfo ci) {
        // The renderer's model decides this, not the entity, so a non-humanoid model skips the
        // capture.
        if (((LivingEntityRenderer<?, ?>) (Object) this).m_7200_() instanceof HumanoidModel<?> hm) {
            FirstPersonBody.captureHead(entity, ps, hm);
        }
    }

    /**
     * This replaces only the setupAnim call, so the pose stack is not available here.
     */
    @Redirect(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V"))
    private void alvidor$animSetupAnim(EntityModel<T> model, Entity entity,
                                 float limbSwing, float limbSwingAmount,
                                 float ageInTicks, float netHeadYaw, float headPitch) {
        // The parameter is the erased Entity; a model whose entity type doesn't accept
        // this entity throws ClassCastException, which is warned about once per pair.
        long tVanilla = FrameProfiler.begin();
        try {
            // If this throws, the model keeps whatever pose it had, but the engine and finish
            // below still run.
            model.m_6973_((T) entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        } catch (ClassCastException e) {
            alvidor$warnTypeMismatch(model, entity, e);
        }
        // The timing span is closed even after a caught mismatch, because the catch does not
        // rethrow.
        FrameProfiler.endInner("поза (ваниль)", tVanilla);

        // Both checks below test the same condition, so PoseFinish always receives the engine's
        // actual result. NONE only gives res an initial value.
        KenshiAnimEngine.Result res = KenshiAnimEngine.Result.NONE;
        if (entity instanceof LivingEntity le && model instanceof HumanoidModel<?> hm) {
            long t = FrameProfiler.begin();
            res = KenshiAnimEngine.apply(le, hm, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            FrameProfiler.endInner("поза (движок мода)", t);
        }
        // The finish runs outside the profiled span, so its cost is not counted in the engine
        // timing.
        if (entity instanceof LivingEntity le && model instanceof HumanoidModel<?> hm) {
            PoseFinish.apply(le, hm, res, limbSwing, limbSwingAmount);
        }
    }

    /** Model class / entity type pairs already warned about. */
    private static final Set<String> ALVIDOR$WARNED = new HashSet<>();

    private static void alvidor$warnTypeMismatch(Object model, Entity entity, ClassCastException e) {
        // The key combines the model class name with the entity type, for example the model class
        // name, then a slash, then the entity type text.
        String key = model.getClass().getName() + "/" + String.valueOf(entity.m_6095_());
        // Set.add returns false when the key is already present, so each pair is logged only on
        // its first mismatch.
        if (!ALVIDOR$WARNED.add(key)) {
            return;
        }
        AlviDor.LOGGER.warn("[anim] {} не принимает {} — ванильная поза для неё не считается вовсе (плавание/добыча/еда будут застывшими). Расширь параметр модели до LivingEntity.",
                model.getClass().getSimpleName(), entity.m_6095_(), e);
    }
}
