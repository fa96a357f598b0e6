package com.alvidor.client.captivity;

import com.alvidor.captivity.CaptivityPacket;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.network.KenshiPackets;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client side of slave control in a camp. The server tells us whether we are
 *  driven and where to go; this side plans a path with SlavePath, turns the
 *  player toward it, opens doors on the way and drives the movement input. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SlaveAutoClient {

    private static boolean on;
    private static @Nullable BlockPos target;
    private static @Nullable List<BlockPos> path;
    private static int step;
    private static int stuckTicks;
    private static int replanCd;
    private static int doorCd;

    private SlaveAutoClient() {}

    private static Vec3 lastPos = Vec3.f_82478_;

    /**
     * A target of 0 or control switched off means no target.
     */
    public static void receive(boolean on, long target) {
        BlockPos nt = on && target != 0L ? BlockPos.m_122022_(target) : null;
        // The path is kept when the same target is sent again, so a repeated update does not
        // restart the walk.
        if (nt == null || !nt.equals(SlaveAutoClient.target)) path = null;
        SlaveAutoClient.on = on;
        SlaveAutoClient.target = nt;
    }

    /** Clears all driving state. */
    public static void reset() {
        // lastPos is left as it is. Stuck detection compares against it on the next input update.
        on = false;
        target = null;
        path = null;
        doorCd = 0;
        replanCd = 0;
        stuckTicks = 0;
        step = 0;
    }

    public static boolean driving() { return on; }
    public static boolean inCamp() {
        CompoundTag r = CaptiveClient.status();
        return r != null && r.m_128471_("camp");
    }

    private static boolean arrived(LocalPlayer p) {
        // Within 2.2 blocks of the target block's centre counts as arrived.
        return target != null && p.m_20182_().m_82554_(Vec3.m_82512_(target)) <= 2.2;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null) { reset(); return; }

        // The control key toggles slave control, but only while in the camp.
        while (KenshiKeyBindings.SLAVE_CONTROL.m_90859_()) {
            if (inCamp()) KenshiPackets.CHANNEL.sendToServer(new CaptivityPacket.Toggle());
        }

        if (!on || target == null || !inCamp()) return;
        // Cooldowns count down only while driving.
        if (replanCd > 0) replanCd--;
        if (doorCd > 0) doorCd--;

        if (arrived(p)) {
            doLook(p, Vec3.m_82512_(target), true);
            path = null;
            return;
        }

        // Plans at most once per 40 ticks. If no path is found, the player only faces the target
        // until the cooldown ends and a new plan is tried.
        if (path == null && replanCd == 0) {
            path = SlavePath.find(mc.f_91073_, p.m_20183_(), target);
            step = 0;
            replanCd = 40;
        }
        Vec3 to = next(p);
        if (to == null) {
            // No path to follow: just face the target.
            doLook(p, Vec3.m_82512_(target), false);
            return;
        }
        doLook(p, to, false);

        // Open a closed door (either half) on the next two path blocks once
        // it is within reach.
        if (doorCd == 0 && path != null) {
            // Looks at the current and the next path block, each at foot and head height, and uses
            // at most one door per 20 ticks.
            for (int i = step; i < Math.min(path.size(), step + 2); i++) {
                for (BlockPos dp : new BlockPos[]{path.get(i), path.get(i).m_7494_()}) {
                    if (!SlavePath.closedDoor(mc.f_91073_.m_8055_(dp))) continue;
                    if (p.m_20182_().m_82554_(Vec3.m_82512_(dp)) < 3.0) {
                        mc.f_91072_.m_233732_(p, InteractionHand.MAIN_HAND,
                                new BlockHitResult(Vec3.m_82512_(dp), Direction.UP, dp, false));
                        doorCd = 20;
                        return;
                    }
                }
            }
        }
    }

    /** The next path block to walk to, skipping those already reached. Null
     *  once the path is gone or used up. */
    private static @Nullable Vec3 next(LocalPlayer p) {
        if (path == null) return null;
        while (step < path.size()) {
            BlockPos b = path.get(step);
            double dx = b.m_123341_() + 0.5 - p.m_20185_();
            double dz = b.m_123343_() + 0.5 - p.m_20189_();
            // A block counts as reached within 0.3 blocks horizontally (0.09 = 0.3²) and 1.2
            // vertically. Reached blocks are skipped.
            boolean aboard = dx * dx + dz * dz < 0.09 && Math.abs(p.m_20186_() - b.m_123342_()) < 1.2;
            if (!aboard) {
                // Too far from the next path block: drop the path.
                if (dx * dx + dz * dz > 9.0) { path = null; return null; }
                return new Vec3(b.m_123341_() + 0.5, b.m_123342_(), b.m_123343_() + 0.5);
            }
            step++;
        }
        path = null;
        return null;
    }

    /** Ease the yaw toward the point and the pitch toward it at the station,
     *  or slightly down while walking; stops sprinting. */
    private static void doLook(LocalPlayer p, Vec3 at, boolean station) {
        double dx = at.f_82479_ - p.m_20185_();
        double dz = at.f_82481_ - p.m_20189_();
        // This converts an atan2 angle to the game's yaw, where 0 faces +z. The turn is limited to
        // 18 degrees per tick.
        float wantYaw = (float) (Mth.m_14136_(dz, dx) * (180F / (float) Math.PI)) - 90F;
        p.m_146922_(Mth.m_14148_(p.m_146908_(), wantYaw, 18F));
        // Head yaw follows body yaw so the view and movement stay aligned.
        p.m_5616_(p.m_146908_());
        double hd = Math.sqrt(dx * dx + dz * dz);
        // At the station the pitch aims at the point. While walking it is fixed at 15 degrees
        // down.
        float wantPitch = station
                ? (float) -(Mth.m_14136_(at.f_82480_ - p.m_20188_(), hd) * (180F / (float) Math.PI))
                : 15F;
        p.m_146926_(Mth.m_14121_(p.m_146909_(), wantPitch, 6F));
        p.m_6858_(false);
    }

    /** Replace the player's movement input: walk forward when facing the next
     *  path block, slower on the last stretch, jump up a block or against a
     *  wall, and replan when stuck. */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent e) {
        if (!on || !inCamp() || !(e.getEntity() instanceof LocalPlayer p)) return;
        Input in = e.getInput();
        // All input is cleared before anything else, so the player's own keys are overridden even
        // when there is nothing to walk to.
        in.f_108567_ = 0F;
        in.f_108566_ = 0F;
        in.f_108568_ = in.f_108569_ = in.f_108570_ = in.f_108571_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
        if (target == null || arrived(p) || path == null || step >= path.size()) {
            stuckTicks = 0;
            return;
        }
        BlockPos b = path.get(step);
        double dx = b.m_123341_() + 0.5 - p.m_20185_();
        double dz = b.m_123343_() + 0.5 - p.m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        float want = (float) (Mth.m_14136_(dz, dx) * (180F / (float) Math.PI)) - 90F;
        // Forward is pressed only while facing within 50 degrees of the next block. Otherwise the
        // player stands and turns.
        if (Math.abs(Mth.m_14177_(want - p.m_146908_())) < 50F) {
            in.f_108567_ = 1F;
            in.f_108568_ = true;
            // Ease off on the last stretch so it does not overshoot the block.
            if (d < 0.8) in.f_108567_ = 0.5F;
        }
        // A block up or a wall ahead needs a jump, from the ground.
        if (p.m_20096_() && (b.m_123342_() > p.m_146904_() || p.f_19862_)) {
            in.f_108572_ = true;
        }
        // Barely moving for a while: replan.
        if (p.m_20182_().m_82557_(lastPos) < 0.0004) stuckTicks++;
        else stuckTicks = 0;
        lastPos = p.m_20182_();
        // More than 40 stuck updates drops the path. Clearing replanCd lets the next tick plan
        // again at once.
        if (stuckTicks > 40) {
            path = null;
            replanCd = 0;
            stuckTicks = 0;
        }
    }
}
