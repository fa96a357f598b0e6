package com.alvidor.stealth;

import com.alvidor.crime.KenshiEffects;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.NpcDisposition;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.StealthEyePacket;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.Skills;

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

/**
 * Server-side stealth eyes: ticks a sneaking player, finds every nearby Kenshi
 * mob, decides per-mob how much of a threat it is, and streams the result to
 * the client.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StealthHandler {

    private StealthHandler() {}

    /** Last state sent per player; lets a single reset be sent once sneaking stops. */
    private static final ConcurrentHashMap<UUID, Byte> LAST_STATE = new ConcurrentHashMap<>();
    /**
     * Scans run only on ticks where f_19797_ is a multiple of 8, so each player is checked once
     * every 8 ticks.
     */
    private static final int SCAN_INTERVAL = 8;
    /**
     * This is the cosine threshold for the forward arc. With unit vectors, a dot product above
     * 0.55 means within about 57° of the NPC's facing, a cone about 113° wide.
     */
    public static final double VISION_COS = 0.55;
    /** Horizontal scan radius around the sneaking player. */
    private static final int THREAT_SCAN_R = 28;
    /** Most threats listed in one packet. */
    private static final int MAX_THREATS = 12;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The tick event fires in two phases, so checking END alone keeps the scan to once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        if (sp.f_19797_ % SCAN_INTERVAL != 0) return;

        // Leaving the sneaking state sends exactly one reset. It goes out only if a state was
        // stored, and removing that state silences later scans until sneaking resumes.
        if (!sp.m_6144_() || sp.m_7500_() || sp.m_5833_()) {
            // Reset: state 0 with an empty threat list.
            if (LAST_STATE.remove(sp.m_20148_()) != null) {
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        new StealthEyePacket((byte) 0, List.of()));
            }
            return;
        }

        boolean wanted = sp.m_21023_(KenshiEffects.LAWBREAKER.get());
        java.util.List<int[]> threats = new java.util.ArrayList<>();
        byte state = 0;
        // Vertical reach is a fixed 16 blocks either way, while horizontal reach is THREAT_SCAN_R.
        for (KenshiMobBase npc : sp.m_9236_().m_45976_(KenshiMobBase.class,
                sp.m_20191_().m_82377_(THREAT_SCAN_R, 16.0, THREAT_SCAN_R))) {
            int lvl = threatLevel(npc, sp, wanted);
            if (lvl < 0) continue;
            // Overall state: 1 when seen, 2 when hostile.
            if (lvl >= 2) state = (byte) Math.max(state, lvl - 1);
            // The state is raised before this cap, so mobs past MAX_THREATS still count toward it
            // even though they are left out of the list.
            if (threats.size() >= MAX_THREATS) continue;
            // entity id, sight radius * 10, threat level.
            int r10 = (int) Math.round(Math.min(120, effectiveSight(npc, sp)) * 10);
            // The radius is capped at 120 and sent in tenths: 21.12 becomes 211, and r10 never
            // exceeds 1200.
            threats.add(new int[]{npc.m_19879_(), r10, lvl});
        }

        // A state of 0 is stored too, so a later stop of sneaking still sends the one reset.
        LAST_STATE.put(sp.m_20148_(), state);
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new StealthEyePacket(state, threats));
    }

    /**
     * Whether a sneaking player stays unnoticed by this NPC. Only a sneaking
     * survival-mode player can be hidden.
     */
    public static boolean hidden(KenshiMobBase npc, LivingEntity target) {
        // Targets that are not players are never hidden.
        if (!(target instanceof ServerPlayer sp) || !sp.m_6144_()) return false;
        if (sp.m_7500_() || sp.m_5833_()) return false;
        return !isSeenWhileSneaking(npc, sp);
    }

    /**
     * True if this NPC could, right now, notice the sneaking player: it is alive,
     * awake and not down, the player is within its sight (player's Stealth skill
     * and darkness shrink it, the NPC's Perception grows it), inside its forward
     * arc, and in line of sight.
     */
    public static boolean isSeenWhileSneaking(KenshiMobBase npc, ServerPlayer sp) {
        if (!npc.m_6084_() || npc.isDown() || npc.m_5803_()) return false;

        int stl = Skills.get(sp, KenshiSkill.STEALTH);
        int light = sp.m_9236_().m_46803_(sp.m_20183_());
        double lightF = 0.35f + 0.65f * (double) light / 15.0;
        double stealth = (1.0 - 0.9f * stl / 100.0) * lightF;
        // Beyond the sight radius nothing else is checked.
        if (npc.m_20270_(sp) > effectiveSight(npc, sp)) return false;

        // Vision arc.
        Vec3 toPlayer = sp.m_20182_().m_82546_(npc.m_20182_());
        // A near-zero offset has no direction for the arc test, so a player standing on the NPC
        // counts as seen.
        if (toPlayer.m_82556_() < 1.0e-4) return true;
        boolean facing = npc.m_20156_().m_82526_(toPlayer.m_82541_()) > VISION_COS;
        if (!facing) return false;

        // Line of sight is tested only for players already within range and inside the arc.
        return npc.m_142582_(sp);
    }

    /**
     * The sighting radius an NPC grants {@code sp}: follow range × NPC
     * Perception, shrunk by the player's Stealth and darkness. Shared by the
     * sight check and the server→client threat stream.
     */
    public static double effectiveSight(KenshiMobBase npc, ServerPlayer sp) {
        int stl = Skills.get(sp, KenshiSkill.STEALTH);
        int light = sp.m_9236_().m_46803_(sp.m_20183_());
        // Light 0 gives 0.35 and light 15 gives 1.0, so darkness at most cuts the radius to 35%.
        double lightF = 0.35f + 0.65f * (double) light / 15.0;
        // Stealth 100 leaves 10% of the radius. For example, attribute 32, Stealth 50, light 15
        // and Perception 20 give 32 × 0.55 × 1.0 × 1.2 = 21.12.
        double stealth = (1.0 - 0.9f * stl / 100.0) * lightF;
        return npc.m_21133_(Attributes.f_22277_)
                * stealth * (1.0 + npc.getSkillLevel(KenshiSkill.PERCEPTION) * 0.01f);
    }

    /**
     * What this NPC makes of the player. -1 = no mark (incapacitated, asleep or
     * an ally); 0 = out of sight range; 1 = in range but not seeing the player;
     * 2 = sees the player; 3 = targeting the player, or sees a wanted player or
     * one it is enraged at.
     */
    public static int threatLevel(KenshiMobBase npc, ServerPlayer sp, boolean wanted) {
        if (!npc.m_6084_() || npc.isDown() || npc.m_5803_()) return -1;
        // Allies are skipped before the targeting check, so an ally targeting the player still
        // shows no mark.
        if (DispositionResolver.resolve(npc, sp) == NpcDisposition.ALLY) return -1;
        // A mob targeting the player is level 3 regardless of distance or arc.
        if (npc.m_5448_() == sp) return 3;

        // Level 1 below therefore means within range but outside the arc or out of line of sight.
        if (npc.m_20270_(sp) > effectiveSight(npc, sp)) return 0;
        if (!isSeenWhileSneaking(npc, sp)) return 1;

        return !wanted && !npc.isEnragedAt(sp) ? 2 : 3;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the entry so a departed player leaves nothing behind in the map.
        LAST_STATE.remove(event.getEntity().m_20148_());
    }
}
