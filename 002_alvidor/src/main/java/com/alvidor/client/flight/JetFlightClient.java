package com.alvidor.client.flight;

import com.alvidor.item.armor.Jetpack;
import com.alvidor.network.JetEnginePacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.sound.KenshiSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The jump key as the jetpack throttle: while fall-flying with a jetpack, hold jump to
 *  spool the engine up. The engine state is sent to the server; the spool, the camera
 *  roll and shake, the mouse-stick steering and the engine loop are client-local. */
@Mod.EventBusSubscriber(modid = "alvidor", value = Dist.CLIENT)
public final class JetFlightClient {
    private JetFlightClient() {}

    private static boolean sentOn, cut;
    private static float spool, roll, rollPrev, rollRate, shake, shakePrev;
    private static JetLoop loop;
    /** roll rate follows the held strafe keys */
    private static final float ROLL_RATE = 9f;            // °/tick at full key
    /** The stick: the mouse's accumulated offset in degrees, capped to the cone. It
     *  sets the pitch and yaw rates and is drawn as the aim ring on the HUD. */
    private static float stickX, stickY;
    public static final float CONE = 26f;                 // stick cap and HUD cone, degrees
    private static final float MAX_PITCH = 3.6f, MAX_YAW = 0.9f;
    /** rate springs: pitch and yaw rates in degrees per tick, eased toward the stick */
    private static float pitchRate, yawRate;
    private static long frameNs;
    /** the flight orientation, integrated per frame while flying */
    private static final Quaternionf ORI = new Quaternionf();
    private static boolean oriOn;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent ev) {
        if (ev.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null) { reset(); return; }
        Jetpack.localPlayerId = p.m_19879_();
        boolean flying = p.m_21255_() && Jetpack.wears(p);
        boolean jump = mc.f_91066_.f_92089_.m_90857_() && mc.f_91080_ == null;
        // cut clears only on a tick with jump released, so holding jump through an engine cut
        // keeps the engine off.
        if (!jump) cut = false;   // releasing jump re-arms the engine after a cut
        boolean wantOn = flying && jump && !cut && p.f_19797_ > 0;

        // engine on/off changes go to the server
        if (wantOn != sentOn) {
            KenshiPackets.CHANNEL.sendToServer(new JetEnginePacket(wantOn));
            sentOn = wantOn;
        }
        // Full spool-up takes 10 ticks and full spool-down takes 8.
        spool = wantOn ? Math.min(1f, spool + 0.10f) : Math.max(0f, spool - 0.125f);
        // Leaving flight drops the spool at once, without the ramp.
        if (!flying) spool = 0f;
        Jetpack.localSpool = spool;
        tickSound(mc, p);
        if (flying && !oriOn) startOrientation(p);
        if (!flying && oriOn) oriOn = false;

        rollPrev = roll;
        // without the orientation the roll eases back to level
        if (!oriOn) { rollRate = 0; roll += (0f - roll) * 0.2f; }
        shakePrev = shake;
        // shake grows with speed, scaled by the spool
        double speed = p.m_20184_().m_82553_();
        // 0 at speed 0.95 and 1 at 2.05. At speed 1.5 with no spool: 0.5 · 0.35 = 0.175. Shake
        // then closes 6% of the gap per tick.
        float raw = flying ? (float) Mth.m_14008_((speed - 0.95) / 1.1, 0, 1)
                * (0.35f + 0.65f * spool) : 0f;
        shake += (raw - shake) * 0.06f;
    }

    private static void reset() {
        sentOn = false; cut = false;
        spool = 0f; Jetpack.localSpool = 0f; rollRate = 0f; rollPrev = 0f; roll = 0f;
        shakePrev = 0f; shake = 0f; oriOn = false;
        if (loop != null) { loop.done(); loop = null; }
    }

    /** Engine cut: the engine stays off until jump is released. */
    public static void engineCut() { cut = true; sentOn = false; }

    private static void tickSound(Minecraft mc, Player p) {
        if (spool > 0.02f && (loop == null || loop.m_7801_())) {
            loop = new JetLoop(p);
            mc.m_91106_().m_120367_(loop);
        }
    }

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles ev) {
        float partial = (float) ev.getPartialTick();
        float camRoll = rollPrev + Mth.m_14177_(roll - rollPrev) * partial;
        float sh = Mth.m_14179_(partial, shakePrev, shake);
        // Below these limits the camera angles are left untouched.
        if (Math.abs(camRoll) < 0.05f && sh < 0.01f) return;
        if (sh > 0.01f) {
            // layered sine turbulence on pitch, yaw and roll
            Minecraft o = Minecraft.m_91087_();
            float t = (o.f_91074_ == null ? 0 : o.f_91074_.f_19797_) + partial;
            // Full shake moves pitch and yaw by up to 0.30° and roll by 0.36°. The mixed
            // frequencies keep the pattern from repeating quickly.
            float amt = sh * 0.30f;
            ev.setPitch(ev.getPitch() + amt * (Mth.m_14031_(t * 0.83f) * 0.6f + Mth.m_14031_(t * 1.71f) * 0.4f));
            ev.setYaw(ev.getYaw() + amt * (Mth.m_14031_(t * 0.67f + 1.3f) * 0.6f + Mth.m_14031_(t * 1.49f + 0.4f) * 0.4f));
            camRoll += amt * 1.2f * Mth.m_14031_(t * 0.97f + 2.2f);
        }
        ev.setRoll(ev.getRoll() + camRoll);
    }

    /** This frame's interpolated roll, in degrees. */
    public static float roll(float partialTicks) {
        return rollPrev + Mth.m_14177_(roll - rollPrev) * partialTicks;
    }

    /** Per render frame: the stick and strafe keys set target rates, the rates spring
     *  toward them and are integrated into the orientation, which is written back to
     *  the player. */
    @SubscribeEvent
    public static void onFrame(TickEvent.RenderTickEvent ev) {
        if (ev.phase != TickEvent.Phase.START) return;
        long now = System.nanoTime();
        // The first frame gives dt 0. Any stall counts as at most 0.1 s, so one long frame can't
        // spin the orientation.
        float dt = frameNs == 0 ? 0 : Math.min(0.1f, (now - frameNs) / 1e9f);
        frameNs = now;
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // frameNs is still updated on these returns, so the first active frame measures a real
        // interval.
        if (!oriOn || p == null || dt <= 0 || Minecraft.m_91087_().m_91104_()) return;

        float dtT = dt * 20f;                                   // seconds → ticks
        // Authority is speed / 1.3 clamped to 0.3..1, e.g. speed 0.65 → 0.5.
        float authT = Mth.m_14036_((float) p.m_20184_().m_82553_() / 1.3f, 0.3f, 1f);

        // target rates: the stick's share of the cone, scaled by speed authority
        float tp = (stickY / CONE) * MAX_PITCH * authT;
        float ty = (stickX / CONE) * MAX_YAW * authT;
        // Roll keeps more authority at low speed: 9 · 0.65 = 5.85°/tick at the floor.
        float tr = -p.f_108618_.f_108566_ * ROLL_RATE * (0.5f + 0.5f * authT);

        // ease the rates toward the targets, frame-rate independent
        float k = 1f - (float) Math.exp(-dt * 4f);
        pitchRate += (tp - pitchRate) * k;
        yawRate += (ty - yawRate) * k;
        rollRate += (tr - rollRate) * k;

        float y0 = p.m_146908_(), p0 = p.m_146909_(), r0 = roll;
        // integrate: yaw, pitch and roll about the orientation's own axes
        ORI.rotateY((float) Math.toRadians(yawRate * dtT));
        ORI.rotateX((float) Math.toRadians(-pitchRate * dtT));
        ORI.rotateZ((float) Math.toRadians(rollRate * dtT));
        applyOrientation(p);
        // shift the previous angles too, so interpolation doesn't replay the turn
        if (Math.abs(p.m_146908_() - y0) <= 90) {   // a large jump already set them
            p.f_19859_ += p.m_146908_() - y0;
            p.f_19860_ += p.m_146909_() - p0;
            // Shifted by the wrapped change, so a roll crossing ±180° doesn't interpolate the long way
            // round.
            rollPrev += Mth.m_14177_(roll - r0);
        }
    }

    /** The stick as a local-space direction: tangents of its angles, z forward. */
    public static Vector3f aimLocal() {
        return new Vector3f((float) Math.tan(Math.toRadians(stickX)),
                (float) Math.tan(Math.toRadians(stickY)), 1f);
    }

    /** Whether this entity's body follows the local orientation. */
    public static boolean planeBody(LivingEntity e) {
        // Only the local player, and only while the orientation is on.
        return oriOn && e == Minecraft.m_91087_().f_91074_;
    }

    /** Fixed rotation from the orientation frame to the player model's body frame. */
    private static final Quaternionf BODY_FIX =
            new Quaternionf(0, Mth.f_13994_ / 2, Mth.f_13994_ / 2, 0);

    public static Quaternionf bodyRotation(float pt) {
        return new Quaternionf(ORI).mul(BODY_FIX);
    }

    /** Whether the flight orientation is active. */
    public static boolean orientActive() { return oriOn; }

    /** Mouse deltas move the stick, capped to the cone. */
    public static void mouseTurn(double dx, double dy) {
        // 0.15° of stick per mouse unit. The stick accumulates and is only recentered when the
        // orientation starts.
        stickX -= (float) (dx * 0.15);
        stickY -= (float) (dy * 0.15);
        float l = Mth.m_14116_(stickX * stickX + stickY * stickY);
        // Scales back to the rim and keeps the direction, e.g. (30, 40), length 50 → (15.6, 20.8).
        if (l > CONE) { stickX *= CONE / l; stickY *= CONE / l; }
    }

    private static void startOrientation(Player p) {
        // seed the orientation from the current yaw and pitch
        ORI.identity().rotateY((float) Math.toRadians(-p.m_146908_()))
                .rotateX((float) Math.toRadians(p.m_146909_()));
        stickY = 0; stickX = 0;     // stick centered
        rollPrev = 0; roll = 0; rollRate = 0;
        yawRate = 0; pitchRate = 0;
        oriOn = true;
    }

    /** Writes the orientation back as the player's yaw, pitch and head yaw and as the
     *  camera roll; a heading jump past 90° skips interpolation. */
    private static void applyOrientation(Player p) {
        // Renormalized every frame so that repeated rotations don't let the quaternion drift off
        // unit length.
        ORI.normalize();
        Vector3f fwd = ORI.transform(new Vector3f(0f, 0f, 1f));
        Vector3f up = ORI.transform(new Vector3f(0f, 1f, 0f));
        // Clamped because rounding can push |fwd.y| past 1, where asin gives NaN.
        float pitch = (float) Math.toDegrees(Math.asin(Mth.m_14036_(-fwd.y, -1f, 1f)));
        float yaw = (float) Math.toDegrees(Math.atan2(-fwd.x, fwd.z));
        // roll: body-up measured about forward against the level frame of the heading
        Vector3f upLevel = new Quaternionf().rotateY((float) Math.toRadians(-yaw))
                .rotateX((float) Math.toRadians(pitch)).transform(new Vector3f(0f, 1f, 0f));
        Vector3f cross = new Vector3f(upLevel).cross(up);
        // Signed angle from the level-frame up to the body up, with its sign taken about fwd.
        roll = (float) Math.toDegrees(Math.atan2(cross.dot(fwd), upLevel.dot(up)));
        float rawY = p.m_146908_();
        // The wrapped difference is added instead of assigning yaw, so the stored yaw keeps its
        // accumulated turns.
        float newY = rawY + Mth.m_14177_(yaw - rawY);
        p.m_146922_(newY); p.m_146926_(pitch);
        if (Math.abs(newY - rawY) > 90) {     // large jump: no interpolated spin
            p.f_19859_ = newY; p.f_19860_ = pitch; rollPrev = roll;
            p.f_20883_ = newY; p.f_20884_ = newY;
        }
        p.m_5616_(newY);
    }

    /** 0..1 — the local engine spool. */
    public static float spool() { return spool; }


    private static final class JetLoop extends AbstractTickableSoundInstance {
        private final Player player;

        JetLoop(Player player) {
            super(KenshiSounds.JET_LOOP.get(), SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.player = player;
            f_119578_ = true; f_119579_ = 0; f_119573_ = 0.01f; f_119582_ = true;
            f_119575_ = 0.0; f_119576_ = 0.0; f_119577_ = 0.0;   // relative: plays at the listener
        }

        @Override public void m_7788_() {
            // stop once the player is gone or the engine is off and faded out
            if (player.m_213877_() || (spool <= 0f && f_119573_ < 0.02f)) { m_119609_(); return; }
            // volume follows the spool; pitch rises with spool and speed
            double spd = player.m_20184_().m_82553_();
            float target = 0.95f * spool;
            // Volume closes 25% of the gap to 0.95 · spool each tick.
            f_119573_ += (target - f_119573_) * 0.25f;
            // Pitch runs from 0.65 at idle to 1.10 at full spool. Speed adds up to 0.25 more,
            // reached at speed 2.5.
            f_119574_ = 0.65f + 0.45f * spool + (float) Math.min(0.25, spd * 0.1);
        }
        void done() { m_119609_(); }
    }
}
