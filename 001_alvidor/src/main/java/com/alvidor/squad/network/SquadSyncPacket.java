/*
 * Carries the squad snapshot built by SquadSyncHelper and hands it to SquadState.receiveSync on
 * the client. For each squad, encode writes its id and name, then a counted list of members (id,
 * display name, weapon). It follows with the order ordinals, formation width, fold flag, category
 * and city role, and writes the selected index last. decode reads the same fields back in the same
 * order, so any field added to one must be added to the other at the same position.
 */
package com.alvidor.squad.network;

import com.alvidor.client.gui.SquadState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet listing all squads, their members, and their orders, used to (re)populate
 * the client-side squad GUI.
 *
 * Sent server → client.
 */
public final class SquadSyncPacket {

    public final List<SquadDTO> squads;
    /**
     * Index of the squad the GUI should select; SquadSyncHelper always sends 0.
     */
    public final int selectedIndex;

    public SquadSyncPacket(List<SquadDTO> squads, int selectedIndex) {
        this.squads = squads;
        this.selectedIndex = selectedIndex;
    }

    public static void encode(SquadSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.squads.size());
        for (SquadDTO sq : msg.squads) {
            buf.m_130077_(sq.id);
            // Squad and member names use the same limit of 64 as decode.
            buf.m_130072_(sq.name, 64);
            buf.m_130130_(sq.members.size());
            for (MemberDTO m : sq.members) {
                buf.m_130077_(m.entityUUID);
                buf.m_130072_(m.displayName, 64);
                buf.m_130055_(m.weapon);
            }
            // Each ordinal is written as a single byte and decode masks it with 0xFF, so only
            // values 0..255 survive the round trip unchanged.
            buf.writeByte(sq.formationOrd);
            buf.writeByte(sq.distanceOrd);
            buf.writeByte(sq.attackModeOrd);
            buf.writeByte(sq.movementModeOrd);
            buf.writeDouble(sq.formationWidth);
            buf.writeBoolean(sq.folded);
            buf.writeByte(sq.categoryOrd);
            buf.writeByte(sq.cityRoleOrd);
        }
        buf.m_130130_(msg.selectedIndex);
    }

    public static SquadSyncPacket decode(FriendlyByteBuf buf) {
        // The squad and member counts come first on the wire, so the loops know how many entries
        // follow and the lists are pre-sized from them.
        int n = buf.m_130242_();
        List<SquadDTO> squads = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID id = buf.m_130259_();
            String name = buf.m_130136_(64);
            int memberCount = buf.m_130242_();
            List<MemberDTO> members = new ArrayList<>(memberCount);
            for (int j = 0; j < memberCount; j++) {
                UUID m = buf.m_130259_();
                String mName = buf.m_130136_(64);
                ItemStack weapon = buf.m_130267_();
                members.add(new MemberDTO(m, mName, weapon));
            }
            int formOrd = buf.readByte() & 0xFF;
            int distOrd = buf.readByte() & 0xFF;
            int atkOrd = buf.readByte() & 0xFF;
            int movOrd = buf.readByte() & 0xFF;
            double width = buf.readDouble();
            boolean folded = buf.readBoolean();
            int catOrd = buf.readByte() & 0xFF;
            int roleOrd = buf.readByte() & 0xFF;
            squads.add(new SquadDTO(id, name, members, formOrd, distOrd, atkOrd, movOrd, width, folded, catOrd, roleOrd));
        }
        int sel = buf.m_130242_();
        return new SquadSyncPacket(squads, sel);
    }

    public static void handle(SquadSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued to the main thread, and DistExecutor runs receiveSync only when on
        // the client dist.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> SquadState.receiveSync(msg)
        ));
        ctx.get().setPacketHandled(true);
    }

    /**
     * One squad's row for the client. Enum values travel as ordinals, so the client must map them
     * back using the same enum order as the server.
     */
    public static class SquadDTO {
        public final UUID id;
        public final String name;
        public final List<MemberDTO> members;
        public final int formationOrd;
        public final int distanceOrd;
        public final int attackModeOrd;
        public final int movementModeOrd;
        public final double formationWidth;
        public final boolean folded;
        public final int categoryOrd;
        public final int cityRoleOrd;

        public SquadDTO(UUID id, String name, List<MemberDTO> members,
                        int formOrd, int distOrd, int attackOrd, int moveModeOrd,
                        double formWidth, boolean folded, int categoryOrd, int cityRoleOrd) {
            this.id = id;
            this.name = name;
            this.members = members;
            this.formationOrd = formOrd;
            this.distanceOrd = distOrd;
            this.attackModeOrd = attackOrd;
            this.movementModeOrd = moveModeOrd;
            this.formationWidth = formWidth;
            this.folded = folded;
            this.categoryOrd = categoryOrd;
            this.cityRoleOrd = cityRoleOrd;
        }
    }

    /**
     * One member's row; the name and weapon describe the entity as it was when the snapshot was
     * built, or placeholders if it was not loaded.
     */
    public static class MemberDTO {
        public final UUID entityUUID;
        public final String displayName;
        public final ItemStack weapon;
        public MemberDTO(UUID u, String n, ItemStack weapon) {
            this.entityUUID = u; this.displayName = n; this.weapon = weapon;
        }
    }
}
