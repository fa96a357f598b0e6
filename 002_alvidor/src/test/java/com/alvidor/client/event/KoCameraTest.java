package com.alvidor.client.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import com.alvidor.client.ClientKoPoseTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

/** Job 101: while the local player is knocked out the client tick stops their motion (falling
 *  goes on) and freezes the body yaw; getting up releases it. */
class KoCameraTest {

    @Test
    void knockoutFreezesMotionAndBodyYaw() {
        UUID id = UUID.randomUUID();
        float[] yaw = {37f};
        Vec3[] motion = {new Vec3(0.3, 0.4, 0.2)};
        LocalPlayer p = new LocalPlayer() {
            @Override public UUID m_20148_() { return id; }
            @Override public float m_146908_() { return yaw[0]; }
            @Override public Vec3 m_20184_() { return motion[0]; }
            @Override public void m_20334_(double x, double y, double z) { motion[0] = new Vec3(x, y, z); }
        };
        new Minecraft().f_91074_ = p;
        TickEvent.ClientTickEvent end = new TickEvent.ClientTickEvent(TickEvent.Phase.END);

        ClientKoPoseTracker.applyState(id, ClientKoPoseTracker.KO);
        PlayerCameraEvents.onClientTick(end);
        assertEquals(0.0, motion[0].f_82479_);
        assertEquals(0.0, motion[0].f_82480_);
        yaw[0] = 90f;
        assertEquals(37f, PlayerCameraEvents.bodyYawForRender(p));

        ClientKoPoseTracker.applyState(id, ClientKoPoseTracker.NORMAL);
        PlayerCameraEvents.onClientTick(end);
        assertEquals(90f, PlayerCameraEvents.bodyYawForRender(p));
    }
}
