package com.alvidor.network;

import com.alvidor.client.gui.SkillXpHud;
import com.alvidor.skills.KenshiSkill;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the player's Kenshi skill state.
 *
 * Packet layout (8 bytes total):
 *   byte  skillOrdinal   (index into KenshiSkill.values())
 *   short level
 *   float xpFraction     (progress within current level)
 *   boolean toast        (show "+XP" popup above hotbar?)
 */
public final class SkillUpdatePacket {

    public final int   skillOrdinal;
    public final int   level;
    public final float xpFraction;
    public final boolean toast;

    /**
     * This three-argument form always shows the toast.
     */
    public SkillUpdatePacket(KenshiSkill skill, int level, float xpFraction) {
        this(skill, level, xpFraction, true);
    }

    /**
     * @param toast   show the +XP popup; false = silent sync.
     */
    public SkillUpdatePacket(KenshiSkill skill, int level, float xpFraction, boolean toast) {
        this.skillOrdinal = skill.ordinal();
        this.level        = level;
        this.xpFraction   = xpFraction;
        this.toast        = toast;
    }

    /** Encode for wire. */
    public static void encode(SkillUpdatePacket pkt, FriendlyByteBuf buf) {
        // The ordinal is written as one byte and read back unsigned. Decode clamps anything past
        // the last skill to KenshiSkill.COUNT - 1. Client and server must list the skills in the
        // same order.
        buf.writeByte(pkt.skillOrdinal);
        // The level is written as a short and read back signed, so it round-trips only within
        // -32768..32767.
        buf.writeShort(pkt.level);
        buf.writeFloat(pkt.xpFraction);
        buf.writeBoolean(pkt.toast);
    }

    /** Decode from wire. */
    public static SkillUpdatePacket decode(FriendlyByteBuf buf) {
        int   ordinal  = buf.readByte() & 0xFF;
        int   level    = buf.readShort();
        float xpFraction = buf.readFloat();
        boolean toast  = buf.readBoolean();
        KenshiSkill skill = KenshiSkill.values()[Math.min(ordinal, KenshiSkill.COUNT - 1)];
        return new SkillUpdatePacket(skill, level, xpFraction, toast);
    }

    /** Handle on the client thread. */
    public static void handle(SkillUpdatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // skillOrdinal was re-derived from the skill that decode already clamped.
                KenshiSkill skill = KenshiSkill.values()[pkt.skillOrdinal];
                // Always sync the stored skill state
                SkillXpHud.syncPlayerSkillState(skill, pkt.level, pkt.xpFraction);
                // Only show the update when toast is on
                if (pkt.toast) {
                    SkillXpHud.applyUpdate(skill, pkt.level, pkt.xpFraction);
                }
            })
        );
        ctx.get().setPacketHandled(true);
    }
}
