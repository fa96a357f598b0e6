package com.alvidor.client.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.alvidor.TestHost;
import com.alvidor.client.ClientKoPoseTracker;
import host.ClientHost;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** While the local player is knocked out the client tick stops their motion (falling
 *  goes on) and freezes the body yaw; getting up releases it. */
class KoCameraTest {

    @Test
    void knockoutFreezesMotionAndBodyYaw() throws Exception {
        ClientHost client = TestHost.startClient(new PrintStream(new ByteArrayOutputStream()));
        LocalPlayer p = client.minecraft().f_91074_;
        p.m_146922_(37f);
        p.m_20256_(new Vec3(0.3, 0.4, 0.2));

        ClientKoPoseTracker.applyState(p.m_20148_(), ClientKoPoseTracker.KO);
        client.tick();
        assertEquals(0.0, p.m_20184_().f_82479_);
        assertEquals(0.0, p.m_20184_().f_82480_);
        p.m_146922_(90f);
        assertEquals(37f, PlayerCameraEvents.bodyYawForRender(p));

        ClientKoPoseTracker.applyState(p.m_20148_(), ClientKoPoseTracker.NORMAL);
        client.tick();
        assertEquals(90f, PlayerCameraEvents.bodyYawForRender(p));
    }
}
