/*
 * Snapshot of one player's character card, built on the server by of and handed to
 * ClientPlayerCards.accept on the client. of gathers limb health as NBT and one byte per skill in
 * SkillPanels.FULL order. It adds rounded hunger, the race profile's name key with its robot and
 * hive flags, and the colour pf.colorOf returns for pf.leaderOf of the player's UUID. encode and
 * decode move the record's components in declaration order.
 */
package com.alvidor.network;

import com.alvidor.character.Hunger;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.client.ClientPlayerCards;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;
import com.alvidor.skills.SkillPanels;
import com.alvidor.skills.Skills;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PlayerCardPacket(UUID target,
                                CompoundTag limbs,
                                byte[] skills,
                                int hunger,
                                String raceKey,
                                boolean robot,
                                boolean hive,
                                int factionColor) {

    public static PlayerCardPacket of(ServerPlayer sp) {
        KenshiCharacter who  = KenshiCharacter.of(sp);
        LimbHealthData  limbs = who.limbs();
        // Skills are capped at 127 so each fits a signed byte; a skill of 150 is sent as 127.
        // Index i always means SkillPanels.FULL[i], so both sides must share that array's order.
        byte[] skills = new byte[SkillPanels.FULL.length];
        for (int i = 0; i < skills.length; i++)
            skills[i] = (byte) Math.min(127, Skills.get(sp, SkillPanels.FULL[i]));
        KenshiRace   race    = who.raceKind();
        RaceProfile  profile = race.profile();
        PlayerFactionData pf  = PlayerFactionData.get(sp.m_284548_());
        int               col = pf.colorOf(pf.leaderOf(sp.m_20148_()));
        return new PlayerCardPacket(sp.m_20148_(), limbs.toNbt(), skills,
                Math.round(Hunger.of(sp)), profile.nameKey(),
                profile.isRobot(), profile.isHive(), col);
    }

    /**
     * Write order here must match the argument order in decode, and raceKey uses the same 128
     * limit in both.
     */
    public static void encode(PlayerCardPacket pkt, FriendlyByteBuf buf) {
        buf.m_130077_(pkt.target);
        buf.m_130079_(pkt.limbs);
        buf.m_130087_(pkt.skills);
        buf.m_130130_(pkt.hunger);
        buf.m_130072_(pkt.raceKey, 128);
        buf.writeBoolean(pkt.robot);
        buf.writeBoolean(pkt.hive);
        buf.writeInt(pkt.factionColor);
    }

    public static PlayerCardPacket decode(FriendlyByteBuf buf) {
        return new PlayerCardPacket(buf.m_130259_(), buf.m_130260_(),
                buf.m_130052_(), buf.m_130242_(),
                buf.m_130136_(128), buf.readBoolean(), buf.readBoolean(),
                buf.readInt());
    }

    public static void handle(PlayerCardPacket pkt,
                              Supplier<NetworkEvent.Context> ctx) {
        // The client call sits behind DistExecutor, so ClientPlayerCards is only run when this is
        // on the client dist.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> ClientPlayerCards.accept(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
