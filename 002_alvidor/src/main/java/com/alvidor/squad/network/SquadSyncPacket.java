/*
 * Carries a player's squad list from server to client as plain holder objects: squads, each with
 * its members and order settings, plus a selected index. The wire format is positional: encode
 * writes every field in a fixed order and decode reads them back in exactly that order, so any
 * field added, removed or moved in one method must change at the same point in the other. Member
 * weapons use the buffer's item-stack codec, so an item's tags survive the trip.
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
 * S2C: full squad state for the local player, handed to
 * {@link SquadState#receiveSync} on the client.
 */
public final class SquadSyncPacket {

    public final List<SquadDTO> squads;
    /** Index into the squads list of the currently-selected squad (0-based). */
    public final int selectedIndex;

    public static class MemberDTO {
        public final UUID         entityUUID;
        public final String       displayName;
        /**
         * Main-hand weapon carried by the member at sync time, as a full
         * {@link ItemStack} including its tags. Empty stack when unarmed or
         * not loaded.
         */
        public final ItemStack    weapon;

        public MemberDTO(UUID uuid, String name, ItemStack weapon) {
            this.entityUUID  = uuid;
            this.displayName = name;
            this.weapon      = weapon;
        }
    }

    public static class SquadDTO {
        public final UUID            id;
        public final String          name;
        public final List<MemberDTO> members;
        public final int             formationOrd;
        public final int             distanceOrd;
        /** Ordinal of the squad's attack mode. */
        public final int             attackModeOrd;
        /** Ordinal of the squad's movement mode. */
        public final int             movementModeOrd;
        /** Formation width of the squad's order. */
        public final double          formationWidth;
        public final boolean         folded;
        /** Ordinal of the squad's category. */
        public final int             categoryOrd;
        /** Ordinal of the squad's city role. */
        public final int             cityRoleOrd;
        /** The squad's headcount. */
        public final int             headcount;
        /**
         * Campaign state: 0 = none, 1 = any other campaign, 2 = caravan.
         * Derived server-side from the squad's linked Campaign at sync time.
         */
        public final int             campaignKind;

        /** True while this squad is on any campaign. */
        public boolean campaign() { return campaignKind != 0; }

        public SquadDTO(UUID id, String name, List<MemberDTO> members,
                         int formOrd, int distOrd, int attackOrd, int moveModeOrd,
                         double formWidth, boolean folded,
                         int categoryOrd, int cityRoleOrd, int headcount, int campaignKind) {
            this.id              = id;
            this.name            = name;
            this.members         = members;
            this.formationOrd    = formOrd;
            this.distanceOrd     = distOrd;
            this.attackModeOrd   = attackOrd;
            this.movementModeOrd = moveModeOrd;
            this.formationWidth  = formWidth;
            this.folded          = folded;
            this.categoryOrd     = categoryOrd;
            this.cityRoleOrd     = cityRoleOrd;
            this.headcount       = headcount;
            this.campaignKind    = campaignKind;
        }
    }

    /**
     * Stores the list as given; squadsDTO lists built by the sync helper are passed straight in,
     * and that helper always passes 0 for the selected index.
     */
    public SquadSyncPacket(List<SquadDTO> squads, int selectedIndex) {
        this.squads        = squads;
        this.selectedIndex = selectedIndex;
    }

    /**
     * Layout per squad: UUID, name, var-int member count, then each member's UUID, name and item,
     * followed by the order fields, folded flag, category, role, headcount and campaign kind; the
     * selected index comes once, after every squad.
     */
    public static void encode(SquadSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.squads.size());
        for (SquadDTO s : msg.squads) {
            buf.m_130077_(s.id);
            // The 64-character limit here must match the read limit in decode, as must the 32 used
            // for member names.
            buf.m_130072_(s.name, 64);
            buf.m_130130_(s.members.size());
            for (MemberDTO m : s.members) {
                buf.m_130077_(m.entityUUID);
                buf.m_130072_(m.displayName, 32);
                // An empty stack, used for unarmed or unloaded members, is written and read back
                // as empty.
                buf.m_130055_(m.weapon);
            }
            // Each ordinal is sent as one byte, so only values 0 to 255 round-trip; decode masks
            // with 0xFF to undo sign extension.
            buf.writeByte(s.formationOrd);
            buf.writeByte(s.distanceOrd);
            buf.writeByte(s.attackModeOrd);
            buf.writeByte(s.movementModeOrd);
            buf.writeDouble(s.formationWidth);
            buf.writeBoolean(s.folded);
            buf.writeByte(s.categoryOrd);
            buf.writeByte(s.cityRoleOrd);
            // Headcount goes as a var-int rather than a byte, so counts above 255 are kept.
            buf.m_130130_(s.headcount);
            // Campaign kind is one byte holding 0, 1 or 2.
            buf.writeByte(s.campaignKind);
        }
        buf.m_130130_(msg.selectedIndex);
    }

    public static SquadSyncPacket decode(FriendlyByteBuf buf) {
        // Reads the squad count first and uses it as the list's initial capacity.
        int count = buf.m_130242_();
        List<SquadDTO> squads = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID   id   = buf.m_130259_();
            String name = buf.m_130136_(64);
            int mCount  = buf.m_130242_();
            List<MemberDTO> members = new ArrayList<>(mCount);
            for (int j = 0; j < mCount; j++) {
                UUID uuid = buf.m_130259_();
                String mName = buf.m_130136_(32);
                ItemStack weapon = buf.m_130267_();
                members.add(new MemberDTO(uuid, mName, weapon));
            }
            // Masking restores unsigned values: an ordinal of 200 is written as byte -56, and -56
            // & 0xFF gives 200 again.
            int formOrd = buf.readByte() & 0xFF;
            int distOrd = buf.readByte() & 0xFF;
            int atkOrd  = buf.readByte() & 0xFF;
            int movOrd  = buf.readByte() & 0xFF;
            double width = buf.readDouble();
            boolean folded = buf.readBoolean();
            int catOrd   = buf.readByte() & 0xFF;
            int roleOrd  = buf.readByte() & 0xFF;
            int heads    = buf.m_130242_();
            // Unlike the ordinals this byte is not masked, which makes no difference for the
            // values 0 to 2 it carries.
            int campaign = buf.readByte();
            squads.add(new SquadDTO(id, name, members, formOrd, distOrd, atkOrd, movOrd, width,
                    folded, catOrd, roleOrd, heads, campaign));
        }
        // Read last because encode writes it after the whole squad list.
        int sel = buf.m_130242_();
        return new SquadSyncPacket(squads, sel);
    }

    public static void handle(SquadSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the update onto the main thread; the nested supplier means the
        // client-only SquadState is only reached when running on the client side.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> SquadState.receiveSync(msg)));
        // Marks the packet handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
