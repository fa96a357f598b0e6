package com.alvidor.client.renderer;

import com.alvidor.block.MountFrame;
import com.alvidor.block.power.PowerBlock;
import com.alvidor.block.power.PowerBlockEntity;
import com.alvidor.block.power.PowerType;
import com.alvidor.block.power.PowerWind;
import com.alvidor.client.model.BatteryBankModel;
import com.alvidor.client.model.FluorescentLightModel;
import com.alvidor.client.model.GeneratorModel;
import com.alvidor.client.model.GeneratorSmallModel;
import com.alvidor.client.model.LightPostModel;
import com.alvidor.client.model.RiggedModel;
import com.alvidor.client.model.SearchlightModel;
import com.alvidor.client.model.SpotlightModel;
import com.alvidor.client.model.WindGeneratorModel;
import com.alvidor.client.model.WindGeneratorSmallModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders any {@link PowerBlockEntity} with the rig for its power type. Each frame the
 * pose is reset and a handful of animated parts are posed, then emissive parts are drawn
 * at full brightness.
 *
 * <p>Motion uses wall-clock deltas plus state carried on the block entity: the yaw chases
 * its wind target at a bounded angular velocity, the rotor blends its speed to its target
 * with a time constant, and the generator's internals spin.
 */
public class PowerRenderer implements BlockEntityRenderer<PowerBlockEntity> {

    private record Rig(RiggedModel model, ResourceLocation texture) {
    }

    private final Map<PowerType.Model, Rig> rigs = new EnumMap<>(PowerType.Model.class);

    // Every possibly-emissive part a rig can show.
    private static final String[] EMISSIVE = {
            "led_a", "led_b",
            "bar0", "bar1", "bar2", "bar3", "bar4",
            "lamp_glass", "lamp_glass1", "lamp_glass2", "lamp_glass3"};

    public PowerRenderer(BlockEntityRendererProvider.Context ctx) {
        rigs.put(PowerType.Model.GENERATOR_SMALL, new Rig(new GeneratorSmallModel(
                ctx.m_173582_(GeneratorSmallModel.LAYER)), GeneratorSmallModel.TEXTURE));
        rigs.put(PowerType.Model.GENERATOR, new Rig(new GeneratorModel(
                ctx.m_173582_(GeneratorModel.LAYER)), GeneratorModel.TEXTURE));
        rigs.put(PowerType.Model.BATTERY, new Rig(new BatteryBankModel(
                ctx.m_173582_(BatteryBankModel.LAYER)), BatteryBankModel.TEXTURE));
        rigs.put(PowerType.Model.WIND, new Rig(new WindGeneratorModel(
                ctx.m_173582_(WindGeneratorModel.LAYER)), WindGeneratorModel.TEXTURE));
        rigs.put(PowerType.Model.WIND_SMALL, new Rig(new WindGeneratorSmallModel(
                ctx.m_173582_(WindGeneratorSmallModel.LAYER)), WindGeneratorSmallModel.TEXTURE));
        rigs.put(PowerType.Model.LIGHT_POST, new Rig(new LightPostModel(
                ctx.m_173582_(LightPostModel.LAYER)), LightPostModel.TEXTURE));
        rigs.put(PowerType.Model.SPOTLIGHT, new Rig(new SpotlightModel(
                ctx.m_173582_(SpotlightModel.LAYER)), SpotlightModel.TEXTURE));
        rigs.put(PowerType.Model.SEARCHLIGHT, new Rig(new SearchlightModel(
                ctx.m_173582_(SearchlightModel.LAYER)), SearchlightModel.TEXTURE));
        rigs.put(PowerType.Model.FLUORESCENT, new Rig(new FluorescentLightModel(
                ctx.m_173582_(FluorescentLightModel.LAYER)), FluorescentLightModel.TEXTURE));
    }

    /** Wind generators reach beyond their block — always draw them. */
    @Override
    public boolean m_5932_(PowerBlockEntity be) {
        // Only wind kinds are drawn when off-screen.
        return be.type().kind == PowerType.Kind.WIND;
    }

    @Override
    public int m_142163_() {
        return 128; // view distance
    }

    @Override
    public void m_6922_(PowerBlockEntity be, float pt, PoseStack ps, MultiBufferSource src,
                        int light, int overlay) {
        Level level = be.m_58904_();
        if (level == null) {
            return;
        }
        PowerType type = be.type();
        Rig rig = rigs.get(type.model);
        // Rigs are shared by every block entity of that model, so the pose and variant are rebuilt
        // each frame.
        RiggedModel model = rig.model();
        Direction facing = be.m_58900_().m_61143_(PowerBlock.FACING);
        boolean powered = be.m_58900_().m_61143_(PowerBlock.POWERED);
        Quaternionf rot = MountFrame.rotation(facing);

        // Wall-clock delta drives this frame's motion.
        long nanos = Util.m_137569_();
        // The first frame gets dt 0. Gaps are capped at 0.1 s, so a pause or hitch does not jump
        // the animation. A 60 fps frame gives dt of about 0.0167.
        float dt = be.lastFrameNanos == 0L ? 0F : Math.min(0.1F, (nanos - be.lastFrameNanos) / 1_000_000_000F);
        be.lastFrameNanos = nanos;
        float time = level.m_46467_() + pt;

        // Clear last frame's pose, rebuild this frame's.
        model.resetPose();
        model.showVariant(type.show);

        switch (type.kind) {
            case WIND -> animateWind(be, model, type, facing, time, dt, level);
            case GENERATOR -> {
                if (powered) {
                    animateGenerator(be, model, type, rot, time, dt, level);
                } else {
                    part(model, "led_a", p -> p.f_104207_ = false);
                    part(model, "led_b", p -> p.f_104207_ = false);
                }
            }
            case BATTERY -> {
                // bars is the charge fraction rounded to fifths, from 0 to 5.
                int bars = Math.round(be.charge() / Math.max(1, type.capacity) * 5.0F);
                int lit = bars;
                if (be.batteryMode > 0 && bars < 5) {
                    // Charging lights bars one at a time — the bank visibly filling.
                    lit = bars + 1 + (int) (time / 8F) % (5 - bars);
                }
                // While batteryMode is negative, the top lit bar blinks off every other 6-tick
                // interval. With bars = 0 the index is -1, so nothing blinks.
                boolean blinkTop = be.batteryMode < 0 && (int) (time / 6F) % 2 == 0;
                for (int i = 0; i < 5; i++) {
                    ModelPart bar = model.part("bar" + i);
                    if (bar != null) {
                        bar.f_104207_ = i < lit && !(blinkTop && i == bars - 1);
                    }
                }
            }
            case LIGHT -> {
                if (powered) {
                    // A slow sweep of the lamp.
                    part(model, "sweep", p -> p.f_104204_ = 40F * Mth.m_14031_(time * 0.02F) * 0.017453292F);
                }
            }
            default -> { }
        }

        ps.m_85836_();
        ps.m_85837_(0.5, 0.5, 0.5);
        ps.m_252781_(rot);
        ps.m_85837_(0.0, 1.0, 0.0);
        ps.m_85841_(-1.0F, -1.0F, 1.0F);

        VertexConsumer buf = src.m_6299_(model.m_103119_(rig.texture()));
        model.m_7695_(ps, buf, light, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
        // Emissive parts render at full brightness; lamp glass is skipped when unpowered
        // or while a fluorescent tube flickers.
        boolean glassOff = !powered || (type == PowerType.FLUORESCENT_LIGHT && flicker(be, time));
        // The same buffer and pose as the body are used, but with packed light 0xF000F0.
        for (String name : EMISSIVE) {
            // Non-glass emissive parts are drawn even when glassOff is set.
            if (!glassOff || !name.startsWith("lamp_glass")) {
                model.renderPart(name, ps, buf, 0xF000F0, OverlayTexture.f_118083_);
            }
        }
        ps.m_85849_();
    }

    private static void animateWind(PowerBlockEntity be, RiggedModel m, PowerType type,
                                    Direction facing, float time, float dt, Level level) {
        if (type == PowerType.WIND_GENERATOR_BROKEN) {
            return; // broken blades stay still
        }
        float here = be.windHere(time);
        float output = type.windFactor(here);
        // The nacelle chases the live wind direction at a bounded 10°/s.
        float mount = facing == Direction.NORTH ? 180F : facing == Direction.EAST ? 90F
                : facing == Direction.WEST ? -90F : 0F; // the model defaults to facing SOUTH
        // The target is wrapped to ±180° relative to the mount. Yaw then steps by at most 10°·dt,
        // which is 1° on a 0.1 s frame.
        float target = Mth.m_14177_(PowerWind.direction(time) - mount);
        // The first frame snaps to the target, so a newly loaded turbine does not swing round.
        if (!be.yawInit) {
            be.yaw = target;
            be.yawInit = true;
        }
        // Wrapping the difference makes the nacelle turn the short way across ±180°.
        be.yaw += Mth.m_14036_(Mth.m_14177_(target - be.yaw), -10F * dt, 10F * dt);
        be.yaw = Mth.m_14177_(be.yaw);

        // Blades blend to their speed with a time constant; a small floor keeps them
        // turning slowly in light wind.
        float maxRpm = type == PowerType.WIND_GENERATOR_SMALL ? 420F : 160F;
        // When there is output, the speed spans 25% to 100% of maxRpm. Output 0.5 on the small
        // turbine gives 420 × 0.625 = 262.5. Without output it is 0.06 × here × maxRpm.
        float targetSpeed = maxRpm * (output > 0F ? 0.25F + 0.75F * output : 0.06F * here);
        float tau = targetSpeed > be.rotorSpeed ? 3F : 8F; // spins up faster than it coasts
        if (!be.rotorInit) {
            be.rotorSpeed = targetSpeed;
            be.rotorInit = true;
        }
        // Exponential approach: dt 0.05 with tau 3 closes about 1.65% of the gap per frame. tau
        // uses the speed from before this update.
        be.rotorSpeed += (targetSpeed - be.rotorSpeed) * (1F - (float) Math.exp(-dt / tau));
        // rotorSpeed is added as degrees per second of dt. Wrapping at 360 keeps spin small.
        be.spin = (be.spin + be.rotorSpeed * dt) % 360F;

        part(m, "nacelle", p -> p.f_104204_ = -be.yaw * 0.017453292F);
        part(m, "rotor", p -> p.f_104205_ = be.spin * 0.017453292F);
    }

    private static void animateGenerator(PowerBlockEntity be, RiggedModel m, PowerType type,
                                         Quaternionf rot, float time, float dt, Level level) {
        // Internal parts spin at wall-clock speed; the cabinet shudders with two
        // out-of-phase oscillations; the status LEDs blink on their own rhythms;
        // and smoke drifts off the exhaust while running.
        be.spin = (be.spin + 360F * dt) % 360F;
        float spin = be.spin * 0.017453292F;
        part(m, "spin_x", p -> p.f_104203_ = spin);
        part(m, "spin_z", p -> p.f_104205_ = spin);
        // This adds to the reset position, so the offset never accumulates across frames.
        part(m, "shake", p -> {
            p.f_104200_ += Mth.m_14031_(time * 3.7F) * 0.12F;
            p.f_104201_ += Mth.m_14031_(time * 5.3F) * 0.08F;
        });
        // led_a toggles every 10 ticks. led_b toggles every 13 ticks, shifted by 7, so the two
        // drift in and out of step.
        part(m, "led_a", p -> p.f_104207_ = (int) (time / 10F) % 2 == 0);
        part(m, "led_b", p -> p.f_104207_ = (int) ((time + 7F) / 13F) % 2 == 0);

        long now = level.m_46467_();
        // nextSmoke is game time held per block entity, giving at most one puff per 10 ticks
        // regardless of frame rate.
        if (now >= be.nextSmoke) {
            be.nextSmoke = now + 10;
            // Each model's own exhaust position in rig pixels, rotated into the block's frame.
            boolean small = type == PowerType.GENERATOR;
            float fx = small ? 3F : 6F;
            float fy = small ? 16F : 19F;
            float fz = small ? -2F : 14F;
            // Rig pixels are divided by 16 to get blocks. Y is lowered by 0.5 because c is the
            // block centre.
            Vector3f off = rot.transform(new Vector3f(fx / 16F, fy / 16F - 0.5F, fz / 16F));
            Vec3 c = be.m_58899_().m_252807_();
            level.m_7106_(ParticleTypes.f_123762_, c.f_82479_ + off.x, c.f_82480_ + off.y,
                    c.f_82481_ + off.z, 0.0D, 0.04D, 0.0D);
        }
    }

    /** Deterministic flicker: time is bucketed into two-tick epochs offset by position,
     *  and about 6 of every 256 epochs are dark. */
    private static boolean flicker(PowerBlockEntity be, float time) {
        long epoch = (long) (time / 2F) + be.m_58899_().m_121878_();
        long hash = epoch * -7046029254386353131L; // multiplicative scramble
        return (hash >>> 40 & 0xFF) < 6;           // ~6/256 epochs dark
    }

    private static void part(RiggedModel m, String name, Consumer<ModelPart> fn) {
        // A rig without the named part is skipped, so one animation path can serve several models.
        ModelPart p = m.part(name);
        if (p != null) {
            fn.accept(p);
        }
    }
}
