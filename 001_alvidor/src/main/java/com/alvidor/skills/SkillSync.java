package com.alvidor.skills;

import com.alvidor.network.KenshiPackets;
import com.alvidor.network.SkillUpdatePacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * sends a player's skill state to their client so the hud + skills screen show
 * server truth. call {@link #one} / {@link #all} from the server side.
 */
public final class SkillSync {

    private SkillSync() {}

    /** push one skill (level + xp progress) to the player. */
    public static void one(ServerPlayer sp, KenshiSkill skill) {
        // The reads go through Skills, which load the player's nbt into the cache if it isn't
        // there yet. Each call sends one packet.
        KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new SkillUpdatePacket(skill,
                        Skills.get(sp, skill),
                        Skills.getXpFraction(sp, skill),
                        false)
        );
    }

    /** push every skill. */
    public static void all(ServerPlayer sp) {
        // Sends KenshiSkill.COUNT separate packets, 23 in all, rather than a batch.
        for (KenshiSkill skill : KenshiSkill.values()) one(sp, skill);
    }
}
