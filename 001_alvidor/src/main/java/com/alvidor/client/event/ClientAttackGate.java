package com.alvidor.client.event;

import com.alvidor.client.ClientStamina;
import com.alvidor.client.ClientTicks;
import com.alvidor.client.camera.CombatLockOn;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.player.PlayerStamina;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.SwingStartPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side swing committal.
 *
 * <p>A left-click while a swing is still committed, or while stunned, does
 * NOT queue another attack — the click is swallowed. Otherwise the swing is
 * committed: stamina is pre-spent, the lockout set, the server told, and the
 * player lunges slightly forward.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientAttackGate {

    /**
     * Client tick before which new swings are refused; it is set to now plus the first move's
     * totalTicks on commit.
     */
    private static int lockedUntil = 0;
    /** Stunned until this client tick. */
    private static int stunnedUntil = 0;
    /** End tick of the short window after this client's own swing commit.
     *  0 = no swing. */
    private static int combatSwingUntil = 0;

    private ClientAttackGate() {
    }

    /** Locks out swings for the given number of ticks from now. */
    public static void stun(int ticks) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) {
            return;
        }
        // Max keeps a longer pending stun from being shortened by a shorter one. With no player,
        // the stun is dropped.
        stunnedUntil = Math.max(stunnedUntil, ClientTicks.now() + ticks);
    }

    public static boolean isStunned() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p != null && ClientTicks.now() < stunnedUntil;
    }

    /**
     * Is this entity's swing a combat swing? Always for other entities; for
     * the local player only within the short window after its own commit.
     */
    public static boolean isCombatSwing(LivingEntity e) {
        Minecraft mc = Minecraft.m_91087_();
        if (e != mc.f_91074_) {
            return true; // other entities
        }
        // The window is inclusive: a commit at tick 100 counts as a combat swing through tick 102.
        return mc.f_91074_ != null && ClientTicks.now() <= combatSwingUntil;
    }

    @SubscribeEvent
    public static void onAttackKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) {
            return;
        }
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();

        // Digging stays vanilla: never gate a dig in progress, and let a
        // dual-use tool work on the block it aims at.
        boolean lookingAtBlock = mc.f_91077_ != null
                && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK;
        // The block checks come first, so mining never spends stamina or hits the lockout.
        if (lookingAtBlock && mc.f_91072_ != null
                && mc.f_91072_.m_105296_()) {
            // Mid-dig — never gate the continuous hold.
            return;
        }
        if (lookingAtBlock && AttackMoves.isDualUseTool(p.m_21205_())) {
            return;
        }
        if (!BodyRules.canUseSwingCombat(p)) {
            return;
        }

        // Not enough stamina for the swing: swallow the click.
        float cost = PlayerStamina.swingCost(p, p.m_21205_());
        if (ClientStamina.current() < cost) {
            event.setSwingHand(false);
            event.setCanceled(true);
            return;
        }

        AttackMove[] chain = AttackMoves.chainFor(p.m_21205_());
        // Items with no move chain keep the vanilla attack untouched.
        if (chain == null) {
            return;
        }

        int now = ClientTicks.now();
        if (now < lockedUntil || now < stunnedUntil) {
            // Committed to a swing or stunned out of one: the click is swallowed.
            event.setSwingHand(false);
            event.setCanceled(true);
            return;
        }

        // Commit: stamina pre-spend, then lock out for the first move's
        // full duration.
        ClientStamina.predictSpend(cost);

        // Only the first move's length is locked. For example, totalTicks 12 at tick 100 refuses
        // clicks until tick 112.
        lockedUntil = now + chain[0].totalTicks;
        combatSwingUntil = now + 2;
        CombatLockOn.noteCombat();
        KenshiPackets.CHANNEL.sendToServer(
                new SwingStartPacket());

        // Small forward lunge along the facing direction.
        float rad = p.m_146908_() * 3.1415927F / 180.0F;
        p.m_20256_(p.m_20184_().m_82520_(-0.3F * Mth.m_14031_(rad), 0.0, 0.3F * Mth.m_14089_(rad)));
    }
}
