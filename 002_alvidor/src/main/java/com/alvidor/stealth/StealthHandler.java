package com.alvidor.stealth;

import com.alvidor.combat.BodyRules;
import com.alvidor.crime.KenshiEffects;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.NpcDisposition;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.StealthEyePacket;
import com.alvidor.skills.KenshiSkill;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StealthHandler {

    private StealthHandler() {}

    // Last watch state sent to each sneaking player; an entry means the eye overlay is showing.
    private static final ConcurrentHashMap<UUID, Byte> LAST_STATE = new ConcurrentHashMap<>();

    /** Stealth scan cadence (ticks). */
    private static final int SCAN_INTERVAL = 8;
    /** An NPC must be roughly facing a sneaking player to notice them — not a 360° gaze. */
    public static final double VISION_COS = 0.55;
    /** Horizontal scan half-width for the eye overlay. */
    private static final int THREAT_SCAN_R = 28;
    /** Cap on threats listed in one packet. */
    private static final int MAX_THREATS = 12;

    /**
     * Player tick: while sneaking, scan nearby NPCs and send the watch state and threat list to the
     * eye overlay; once the player stops sneaking, clear the overlay.
     */
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        // Runs on every 8th tick of the player's own tick counter, which staggers scans across
        // players.
        if (sp.f_19797_ % SCAN_INTERVAL != 0) return;
        if (!sp.m_6144_() || sp.m_7500_() || sp.m_5833_()) {
            // Not sneaking (or creative/spectator): withdraw the eye if it was showing.
            if (LAST_STATE.remove(sp.m_20148_()) != null) {
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        new StealthEyePacket((byte) 0, List.of()));
            }
            return;
        }
        // A wanted player is treated as engaged by anyone who sees them.
        boolean wanted = sp.m_21023_(KenshiEffects.LAWBREAKER.get());
        List<int[]> threats = new ArrayList<>();
        byte state = 0;
        // Scan box reaches 28 blocks horizontally and 16 vertically.
        for (KenshiMobBase npc : sp.m_9236_().m_45976_(KenshiMobBase.class,
                sp.m_20191_().m_82377_(THREAT_SCAN_R, 16, THREAT_SCAN_R))) {
            int lvl = threatLevel(npc, sp, wanted);
            if (lvl < 0) continue;
            // Levels 0 and 1 never raise the state; max keeps the strongest across all NPCs.
            if (lvl >= 2) state = (byte) Math.max(state, lvl - 1); // 1 = seen, 2 = engaged
            // NPCs past the cap still raise the state but are left out of the list.
            if (threats.size() >= MAX_THREATS) continue;
            // sight radius in tenths of a block, capped at 120 blocks
            int r10 = (int) Math.round(Math.min(120.0, effectiveSight(npc, sp)) * 10.0);
            threats.add(new int[]{npc.m_19879_(), r10, lvl});
        }
        // Stored even when the state is 0, so stopping later still sends the clear.
        LAST_STATE.put(sp.m_20148_(), state);
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new StealthEyePacket(state, threats));
    }

    /** Is {@code target} a sneaking player hidden from {@code npc}'s vision right now? */
    public static boolean hidden(KenshiMobBase npc, LivingEntity target) {
        if (!(target instanceof ServerPlayer sp)) return false;
        if (!sp.m_6144_()) return false;
        if (sp.m_5833_() || sp.m_7500_()) return false;        // creative/spectator: never hidden
        return !isSeenWhileSneaking(npc, sp);
    }

    /** Vision: stealth + light scaled sight range, a field-of-view cone in front, and line of sight. */
    public static boolean isSeenWhileSneaking(KenshiMobBase npc, ServerPlayer sp) {
        // Dead, downed or sleeping NPCs see nothing.
        if (!npc.m_6084_() || npc.isDown() || npc.m_5803_()) return false;

        // stealth and light factors, as in effectiveSight
        int stl   = BodyRules.skill(sp, KenshiSkill.STEALTH);
        int light = sp.m_9236_().m_46803_(sp.m_20183_());   // local light level
        double lightF    = 0.35F + (double) 0.65F * light / 15.0;
        double stealthMult = (1.0 - 0.9F * stl / 100.0) * lightF;

        double dist  = npc.m_20270_(sp);
        double range = effectiveSight(npc, sp);

        if (dist > range) return false;

        Vec3 toPlayer = sp.m_20182_().m_82546_(npc.m_20182_());
        // Within 0.01 block the player counts as seen; this also avoids normalising a zero vector.
        if (toPlayer.m_82556_() < 1e-4) return true;      // standing on them
        // A cosine of 0.55 is a half-angle of about 56.6° either side of where the NPC looks.
        boolean facing = npc.m_20156_().m_82526_(toPlayer.m_82541_()) > VISION_COS;

        // Line of sight is checked only after range and facing pass.
        return facing && npc.m_142582_(sp);
    }

    public static double effectiveSight(KenshiMobBase npc, ServerPlayer sp) {
        int stl   = BodyRules.skill(sp, KenshiSkill.STEALTH);
        int light = sp.m_9236_().m_46803_(sp.m_20183_());
        // Light 0 gives 0.35 and light 15 gives 1.0.
        double lightF    = 0.35F + (double) 0.65F * light / 15.0;
        double stealthMult = (1.0 - 0.9F * stl / 100.0) * lightF;
        // FOLLOW_RANGE scaled by stealth and light; PERCEPTION stretches it.
        return npc.m_21133_(Attributes.f_22277_) * stealthMult * (1.0 + BodyRules.skill(npc, KenshiSkill.PERCEPTION) * 0.01F);
    }

    /**
     * How a listed NPC reads in the eye: 3 engaging (or seeing a wanted player) · 2 seeing you ·
     * 1 in sight range but not seeing you · 0 out of sight range · -1 not a threat (ally, dead, down
     * or asleep).
     */
    public static int threatLevel(KenshiMobBase npc, ServerPlayer sp, boolean wanted) {
        if (!npc.m_6084_() || npc.isDown() || npc.m_5803_()) return -1;
        if (DispositionResolver.resolve(npc, sp) == NpcDisposition.ALLY) return -1; // not your enemy
        // Checked before range, so an NPC already targeting the player stays 3 even out of sight.
        if (npc.m_5448_() == sp) return 3;                                 // already engaging you
        if (npc.m_20270_(sp) > effectiveSight(npc, sp)) return 0;
        if (!isSeenWhileSneaking(npc, sp)) return 1;
        return wanted ? 3 : 2;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropped on logout so the next login starts with no overlay recorded.
        LAST_STATE.remove(event.getEntity().m_20148_());
    }
}
