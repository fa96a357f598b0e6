package com.alvidor.client.event;

import com.alvidor.client.ClientStamina;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.combat.Stamina;
import com.alvidor.network.DodgeRollPacket;
import com.alvidor.network.KenshiPackets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sidestep-dodge input. While guarding on the ground, a press of the sprint key
 * rolls in the held movement direction (straight back if none is held). The
 * roll glides locally for feedback and is sent to the server.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientDodgeInput {

    // Sample the sprint key ourselves to detect the press edge.
    private static boolean sprintWasDown;

    private ClientDodgeInput() {}

    /**
     * Far enough in the past that the first roll is never throttled while the level clock is still
     * near zero.
     */
    private static long lastRoll = -1_000;

    // Sidestep glide, applied locally each END tick; the speed tapers off
    // over the roll.
    private static final double ROLL_SPEED = 0.30;
    private static int rollLeft;
    private static double rollDx, rollDz;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null) { rollLeft = 0; sprintWasDown = false; return; }

        // This runs before the screen check, so a roll that has started finishes even with a
        // screen open.
        if (rollLeft > 0) {
            // Full speed while k >= 0.5 (rollLeft 18 down to 9), then tapering; at rollLeft 1, v =
            // 0.30 * 0.422, about 0.127.
            float k = rollLeft / 18.0F;
            double v = ROLL_SPEED * Math.min(1.0, 0.35 + 1.3 * k);
            p.m_20334_(rollDx * v, p.m_20184_().f_82480_, rollDz * v);
            rollLeft--;
        }

        if (mc.f_91080_ != null) { sprintWasDown = false; return; } // no dodging while a screen is open
        boolean down = mc.f_91066_.f_92091_.m_90857_();

        // Fire on the first down-tick.
        boolean pressed = down && !sprintWasDown;
        // Updated before the guard checks, so a refused press is used up; holding the key never
        // fires a roll later.
        sprintWasDown = down;
        boolean guarding = ClientBlockInput.isGuarding() || p.m_21254_();
        if (!pressed || !guarding || !p.m_20096_() || p.m_6047_()
                || p.m_20159_() || p.m_20069_() || p.m_5833_()) return;

        // Direction from the movement input. Nothing held means straight back.
        float fwd = p.f_108618_.f_108567_;
        float side = p.f_108618_.f_108566_;
        if (side == 0f && fwd == 0f) fwd = -1f;

        long now = p.m_9236_().m_46467_();
        // 24 against the 18-tick roll leaves at least 6 ticks between rolls.
        if (now >= lastRoll && now - lastRoll < 24) return;   // client throttle
        // Not enough stamina: no roll.
        if (!p.m_7500_() && ClientStamina.current() < 22.0F
                * Stamina.hungerCostMult(p)) return;

        // Rotate the input into world space by the view yaw, normalized to a
        // unit step.
        float yaw = p.m_146908_() * 0.017453292F;
        double dx = -Math.sin(yaw) * fwd + Math.cos(yaw) * side;
        double dz = Math.cos(yaw) * fwd + Math.sin(yaw) * side;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.001) return;
        // Normalized so a diagonal input (len about 1.414) rolls no faster than a straight one.
        dx /= len;
        dz /= len;

        lastRoll = now;
        rollDx = dx;
        rollDz = dz;
        // The 18 here, the 18 in the taper's divisor and the 18 in lockFor must stay equal.
        rollLeft = 18;
        p.m_6858_(false);
        if (!p.m_7500_()) {
            ClientStamina.predictSpend(22.0F * Stamina.hungerCostMult(p));
        }
        KenshiAnimEngine.playDodge(p, true, (float) dx, (float) dz);
        // No attack until the roll is over.
        ClientAttackGate.lockFor(18);

        KenshiPackets.CHANNEL.sendToServer(new DodgeRollPacket((float) dx, (float) dz));
    }
}
