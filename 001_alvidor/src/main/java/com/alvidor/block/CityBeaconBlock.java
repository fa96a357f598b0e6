/*
 * Binds a player's territory to this block's position through three hooks that call Territories,
 * TerritoryData and PlayerSquadData. Placing the block makes one activation attempt for a
 * server-side player and reports the result in chat. Using it finds which owner's active beacon
 * sits here, then either opens the owner's screen through packets or prints a status line.
 * Removing it deactivates that beacon, records it as fallen and demotes the owner's city squads.
 * No owner is kept in the block, so use and removal find the owner by matching stored beacon
 * positions.
 */
package com.alvidor.block;

import com.alvidor.network.BeaconScreenOpenPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.WorkGraphSyncPacket;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;

import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.PacketDistributor;

/**
 * The City Beacon. Placing it tries to activate the placer's territory beacon; breaking it
 * deactivates the territory and demotes the owner's city squads to sortie squads.
 */
public class CityBeaconBlock extends Block {

    public CityBeaconBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /**
     * Pistons can't move the block, so the position stored in the territory record keeps matching
     * where the beacon stands.
     */
    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only a placement by a player on the server activates anything; client-side placements
        // and non-player placers leave the block without a territory.
        if (!(level instanceof ServerLevel sl) || !(placer instanceof ServerPlayer sp)) return;
        // Each failure reason gets its own yellow message; any result not listed here falls to
        // default and sends nothing.
        switch (Territories.tryActivateBeacon(sl, sp.m_20148_(), pos)) {
            case OK -> {
                // The size is shown as a square side of 2r+1 blocks, so radius 16 reads as 33 by
                // 33.
                int r = Territories.beaconRadius(sl, sp.m_20148_());
                sp.m_213846_(Component.m_237110_("alvidor.msg.beacon.activated", r * 2 + 1, r * 2 + 1)
                    .m_130940_(ChatFormatting.GREEN));
            }
            case ALREADY_HAVE ->
                sp.m_213846_(Component.m_237115_("alvidor.msg.beacon.already_have").m_130940_(ChatFormatting.YELLOW));
            case OVERLAP_CITY ->
                sp.m_213846_(Component.m_237115_("alvidor.msg.beacon.overlap_city").m_130940_(ChatFormatting.YELLOW));
            case OVERLAP_BEACON ->
                sp.m_213846_(Component.m_237115_("alvidor.msg.beacon.overlap_beacon").m_130940_(ChatFormatting.YELLOW));
            case NOT_SURFACE ->
                sp.m_213846_(Component.m_237115_("alvidor.msg.beacon.not_surface").m_130940_(ChatFormatting.YELLOW));
            case NO_SKY ->
                sp.m_213846_(Component.m_237115_("alvidor.msg.beacon.no_sky").m_130940_(ChatFormatting.YELLOW));
            case TOO_SOON ->
                sp.m_213846_(Component.m_237115_("alvidor.msg.beacon.too_soon").m_130940_(ChatFormatting.YELLOW));
            default -> {
            }
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // On the client this returns the client-side success result without doing any work,
        // because the lookups below need the server's saved data.
        if (level.m_5776_() || !(level instanceof ServerLevel sl)) return InteractionResult.m_19078_(level.m_5776_());

        // Linear scan over every active beacon; the first owner whose stored position equals this
        // block wins, and null means no beacon is active here.
        UUID active = null;
        for (Map.Entry<UUID, TerritoryData.Beacon> e : TerritoryData.get(sl).all().entrySet())
            if (e.getValue().pos().equals(pos)) { active = e.getKey(); break; }

        if (active == null) {
            player.m_213846_(Component.m_237115_("alvidor.msg.beacon.inactive").m_130940_(ChatFormatting.GRAY));
            return InteractionResult.SUCCESS;
        }

        // Counts only members of the owner's CITY squads.
        int members = 0;
        for (Squad s : PlayerSquadData.get(sl).getSquads(active))
            if (s.getCategory() == Squad.Category.CITY) members += s.getMembers().size();

        boolean mine = active.equals(player.m_20148_());
        int r = Territories.beaconRadius(sl, active);

        // The owner gets the screen snapshot, skipped when build returns null, followed by the
        // work graph; everyone else gets the status line, with the foreign tag appended only for
        // non-owners.
        if (mine && player instanceof ServerPlayer owner) {
            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(owner);
            if (snapshot != null) KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> owner), snapshot);
            WorkGraphSyncPacket.sendTo(owner);
        } else {
            player.m_213846_(Component.m_237110_("alvidor.msg.beacon.status", r * 2 + 1, r * 2 + 1, members)
                .m_7220_(mine ? Component.m_237119_()
                    : Component.m_237113_("  §7").m_7220_(Component.m_237115_("alvidor.msg.beacon.foreign")).m_130946_("§r"))
                .m_130940_(ChatFormatting.WHITE));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Runs only when the block becomes a different block, so a state change on the same block
        // keeps the territory; super runs last, after the territory data is updated.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel sl) {
            UUID owner = TerritoryData.get(sl).deactivateAt(pos);
            // A null owner means no active beacon was stored at this position, and nothing else
            // happens.
            if (owner != null) {
                // Remember the fallen beacon for 72000 ticks (three in-game days).
                TerritoryData.get(sl).recordFallen(pos, sl.m_46467_() + 72_000L, owner, Territories.beaconRadius(sl, owner));
                // City squads revert to sortie squads once their beacon is gone.
                boolean demoted = PlayerSquadData.get(sl).demoteCityToSortie(sl, owner);
                // An offline owner gives null, yet the territory and squad changes still stand;
                // the squad sync is sent only when squads were actually demoted.
                ServerPlayer sp = sl.m_7654_().m_6846_().m_11259_(owner);
                if (sp != null) {
                    sp.m_213846_(Component.m_237115_("alvidor.msg.beacon.destroyed").m_130940_(ChatFormatting.RED));
                    if (demoted) {
                        sp.m_213846_(Component.m_237115_("alvidor.msg.beacon.squads_demoted").m_130940_(ChatFormatting.YELLOW));
                        SquadSyncHelper.syncToPlayer(sp);
                    }
                }
            }
        }
        super.m_6810_(state, level, pos, newState, moved);
    }
}
