package com.alvidor.mixin;

import com.alvidor.AlviDor;
import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.diag.FrameProfiler;
import com.alvidor.client.event.CarryClientEvents;
import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.limb.LimbPartVisibility;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.entity.KenshiMobBase;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Перехватывает вызов {@code model.setupAnim(...)} внутри {@code LivingEntityRenderer.render}.
 *
 * <p>Цепочка слоёв позы (порядок = приоритет):
 * <ol>
 *   <li>Ванильный {@code setupAnim}.</li>
 *   <li>{@link KenshiAnimEngine}.</li>
 *   <li>{@link #alvidor$applyCombatPose} / {@link #alvidor$applyMobCombatPose} — KO / ползание /
 *       верховая поза, если движок не выставил полную позу.</li>
 *   <li>{@link #alvidor$applyCarryHold} — рука несущего.</li>
 *   <li>{@link #alvidor$syncOuterLayers} — внешние слои следуют за позой тела.</li>
 *   <li>{@link LimbPartVisibility} — видимость частей.</li>
 * </ol>
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererAnimMixin<T extends LivingEntity, M extends EntityModel<T>> {

    // unchecked: приведение к T; при несовпадении типа модели и сущности — один раз лог,
    // ванильная поза для этой пары не считается.
    @SuppressWarnings("unchecked")
    @Redirect(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V"
            )
    )
    private void alvidor$animSetupAnim(EntityModel<T> model, Entity entity,
                                           float limbSwing, float limbSwingAmount,
                                           float ageInTicks, float netHeadYaw, float headPitch) {
        // The cast to T is unchecked, so a model/entity mismatch surfaces as ClassCastException
        // inside the call below. It is caught, logged once, and the chain continues with whatever
        // pose the model already holds.
        long tVanilla = FrameProfiler.begin();
        try {
            model.m_6973_((T) entity, limbSwing, limbSwingAmount,
                    ageInTicks, netHeadYaw, headPitch);
        } catch (ClassCastException e) {
            alvidor$warnTypeMismatch(model, entity, e);
        }
        // Timing is recorded even when the call above threw.
        FrameProfiler.endInner("поза (ванилль)", tVanilla);
        // NONE stays for non-living entities or non-humanoid models, so the combat pose is never
        // blocked by a skipped engine step.
        KenshiAnimEngine.Result res = KenshiAnimEngine.Result.NONE;
        if (entity instanceof LivingEntity living0 && model instanceof HumanoidModel<?> humAnim) {
            long tAnim = FrameProfiler.begin();
            res = KenshiAnimEngine.apply(living0, humAnim,
                    limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            FrameProfiler.endInner("поза (движок мода)", tAnim);
        }
        // Боевая поза накладывается, только если движок не выставил полную позу.
        if (entity instanceof LivingEntity living) {
            // A full engine pose suppresses only the combat layer. Carry hold, layer sync and
            // visibility below still run.
            if (res != KenshiAnimEngine.Result.POSED_FULL) {
                if (living instanceof Player player && model instanceof HumanoidModel<?> hum) {
                    alvidor$applyCombatPose(player, hum, limbSwing, limbSwingAmount);
                } else if (living instanceof KenshiMobBase mob && model instanceof HumanoidModel<?> mobHum) {
                    alvidor$applyMobCombatPose(mob, mobHum, limbSwing, limbSwingAmount);
                }
            }
            // Order is required. The carry arm is set before the sync so its outer layer follows
            // the raised arm. Visibility runs last so it sees the final pose.
            if (model instanceof HumanoidModel<?> humC) {
                alvidor$applyCarryHold(living, humC);
                alvidor$syncOuterLayers(humC);
                LimbPartVisibility.apply(humC, living);
            }
        }
    }

    /**
     * Копирует трансформ базовых частей на внешние слои модели, чтобы оболочка
     * следовала за итоговой позой тела.
     */
    private static void alvidor$syncOuterLayers(HumanoidModel<?> m) {
        // This pair works for any humanoid model. The five pairs below exist only on PlayerModel.
        alvidor$copyPart(m.f_102809_, m.f_102808_);
        if (m instanceof PlayerModel<?> pm) {
            alvidor$copyPart(pm.f_103378_, m.f_102810_);
            alvidor$copyPart(pm.f_103374_, m.f_102812_);
            alvidor$copyPart(pm.f_103375_, m.f_102811_);
            alvidor$copyPart(pm.f_103376_, m.f_102814_);
            alvidor$copyPart(pm.f_103377_, m.f_102813_);
        }
    }

    private static void alvidor$copyPart(ModelPart to, ModelPart from) {
        // A missing part on either side skips that pair silently.
        if (to == null || from == null) return;
        to.m_104315_(from);
        to.f_233553_ = from.f_233553_;
        to.f_233554_ = from.f_233554_;
        to.f_233555_ = from.f_233555_;
    }

    /** warn один раз на пару (класс модели, тип сущности) */
    private static final Set<String> ALVIDOR$WARNED = new HashSet<>();

    private static void alvidor$warnTypeMismatch(Object model, Entity entity, ClassCastException e) {
        String key = model.getClass().getName() + "/" + entity.m_6095_();
        // add returns false for a key already present, which is what limits the warning to once.
        if (!ALVIDOR$WARNED.add(key)) return;
        AlviDor.LOGGER.warn(
                "[anim] {} не принимает {} — ванильная поза для неё не считается вовсе "
                        + "(плавание/добыча/еда будут застывшими). Расширь параметр модели до LivingEntity.",
                model.getClass().getSimpleName(), entity.m_6095_(), e);
    }

    /** Несущий держит ношу поднятой рукой. */
    private static void alvidor$applyCarryHold(LivingEntity living, HumanoidModel<?> m) {
        // Non-carriers keep the arm pose from the earlier layers.
        if (!CarryClientEvents.isCarrier(living.m_19879_())) {
            return;
        }
        // Fixed values overwrite the engine and combat pose for this arm on every frame the entity
        // is a carrier.
        m.f_102812_.f_104203_ = -2.6F;
        m.f_102812_.f_104204_ = 0.0F;
        m.f_102812_.f_104205_ = 0.35F;
    }

    // ── боевая поза ──────────────────────────────────────────────────

    /**
     * KO / притворная смерть — лежачая поза; ползание — поза ползания.
     * В остальных случаях поза не трогается.
     */
    private static void alvidor$applyCombatPose(Player player, HumanoidModel<?> m,
                                                    float limbSwing, float limbSwingAmount) {
        Minecraft mc = Minecraft.m_91087_();
        UUID uuid = player.m_20148_();
        // Both states share one lying pose. They are checked before crawl, so they win when
        // several flags are set.
        if (ClientKoPoseTracker.isDown(uuid) || ClientKoPoseTracker.isPlayingDead(uuid)) {
            alvidor$applyKoPose(m);
        } else if (ClientKoPoseTracker.isCrawl(uuid)) {
            // состояние конечностей известно только для своего игрока
            LimbHealthData limbs =
                    (player == mc.f_91074_) ? PlayerLimbHud.getLastLimbs() : null;
            alvidor$applyCrawlPose(m, limbSwing, limbSwingAmount, limbs);
        }
    }

    /** KO / ползание / верховая поза для мобов. */
    private static void alvidor$applyMobCombatPose(KenshiMobBase mob,
                                                       HumanoidModel<?> m,
                                                       float limbSwing, float limbSwingAmount) {
        // Priority is KO, then crawl, then riding. Only one pose is applied.
        if (mob.isKnockedOut()) {
            alvidor$applyKoPose(m);
        } else if (mob.isCrawling()) {
            alvidor$applyCrawlPose(m, limbSwing, limbSwingAmount, mob.getLimbs());
        } else if (mob.m_20159_() && mob.m_20202_() instanceof AbstractHorse) {
            alvidor$applyRidingPose(m);
        }
    }

    /** Всадник на лошади: ноги вперёд и чуть наружу, корпус немного наклонён. */
    private static void alvidor$applyRidingPose(HumanoidModel<?> m) {
        // Only the legs and one body axis are set. The arms keep the pose from earlier layers.
        m.f_102813_.f_104203_ = -0.62831855F;
        m.f_102814_.f_104203_ = -0.62831855F;
        m.f_102813_.f_104204_ =  0.15707964F;   // колени наружу
        m.f_102814_.f_104204_ = -0.15707964F;
        m.f_102813_.f_104205_ = 0.0F;
        m.f_102814_.f_104205_ = 0.0F;
        m.f_102810_.f_104203_ = 0.1F;           // корпус чуть вперёд
    }

    /** KO: корпус и голова ровно, руки и ноги разведены. */
    private static void alvidor$applyKoPose(HumanoidModel<?> m) {
        m.f_102810_.f_104203_ = 0.0F;
        m.f_102810_.f_104204_ = 0.0F;
        m.f_102810_.f_104205_ = 0.0F;

        // ── голова ──
        m.f_102808_.f_104203_ = 0.0F;
        m.f_102808_.f_104204_ = 0.0F;
        m.f_102809_.f_104203_ = 0.0F;
        m.f_102809_.f_104204_ = 0.0F;
        m.f_102809_.f_104205_ = 0.0F;

        // ── руки разведены ──
        m.f_102811_.f_104203_ = 0.0F;
        m.f_102811_.f_104204_ = 0.0F;
        // The two arms use equal and opposite values, giving a mirrored spread. The legs below
        // follow the same rule.
        m.f_102811_.f_104205_ = 0.98174775F;
        m.f_102812_.f_104203_ = 0.0F;
        m.f_102812_.f_104204_ = 0.0F;
        m.f_102812_.f_104205_ = -0.98174775F;

        // ── ноги чуть разведены ──
        m.f_102813_.f_104203_ = 0.0F;
        m.f_102813_.f_104204_ = 0.0F;
        m.f_102813_.f_104205_ = 0.44879895F;
        m.f_102814_.f_104203_ = 0.0F;
        m.f_102814_.f_104204_ = 0.0F;
        m.f_102814_.f_104205_ = -0.44879895F;
    }

    /**
     * Ползание: руки перебирают от базового угла из конфига, ноги качаются в такт;
     * негодная нога не двигается.
     */
    private static void alvidor$applyCrawlPose(HumanoidModel<?> m,
                                                   float limbSwing, float limbSwingAmount,
                                                   LimbHealthData limbs) {
        // Example: swing 0.4 puts the arms at armBase + 0.2 and armBase − 0.2, and the legs at
        // +0.14 and −0.14. With limbSwingAmount 0, swing is 0 and the limbs rest at armBase and 0.
        float swing = Mth.m_14089_(limbSwing * 1.3F) * limbSwingAmount;
        // Read from config on every frame, so a changed value shows without a reload.
        float armBase = (float) KenshiClientConfig.crawlArmPitch;

        // корпус и голова ровно
        m.f_102810_.f_104203_ = 0.0F;
        m.f_102810_.f_104204_ = 0.0F;
        m.f_102810_.f_104205_ = 0.0F;
        m.f_102808_.f_104203_ = 0.0F;
        m.f_102808_.f_104204_ = 0.0F;
        m.f_102809_.f_104203_ = 0.0F;
        m.f_102809_.f_104204_ = 0.0F;
        m.f_102809_.f_104205_ = 0.0F;

        // руки: по разные стороны груди, перебирают поочерёдно
        m.f_102811_.f_104203_ = armBase + swing * 0.5F;
        m.f_102811_.f_104204_ = 0.0F;
        m.f_102811_.f_104205_ = 0.15F;
        m.f_102812_.f_104203_ = armBase - swing * 0.5F;
        m.f_102812_.f_104204_ = 0.0F;
        m.f_102812_.f_104205_ = -0.15F;

        // ноги: негодная нога застывает под постоянным углом
        boolean rBad = limbs != null && !limbs.isUsable(LimbType.RIGHT_LEG);
        boolean lBad = limbs != null && !limbs.isUsable(LimbType.LEFT_LEG);
        // The legs swing in opposite phase. An unusable leg is held at 0.08 regardless of swing.
        m.f_102813_.f_104203_ = rBad ? 0.08F : swing * 0.35F;
        m.f_102813_.f_104204_ = 0.0F;
        m.f_102813_.f_104205_ = 0.08F;
        m.f_102814_.f_104203_ = lBad ? 0.08F : -swing * 0.35F;
        m.f_102814_.f_104204_ = 0.0F;
        m.f_102814_.f_104205_ = -0.08F;
    }
}
