package com.alvidor.block;

import com.alvidor.event.WorldTickHandler;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.network.BeaconScreenOpenPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.NoticePacket;
import com.alvidor.network.WorkGraphSyncPacket;
import com.alvidor.pvp.PvpConfig;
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
 * Beacon de ciudad. Sin entidad.
 * <ul>
 *   <li>{@code setPlacedBy} → intenta activar el beacon del jugador en este bloque.</li>
 *   <li>{@code onRemove} → desactiva el beacon, deja ceniza si está configurada y degrada las
 *       squads de ciudad a sortie.</li>
 * </ul>
 * Click derecho: el owner abre el panel de la ciudad; los demás ven el estado.
 * Los pistones no pueden moverlo.
 */
public class CityBeaconBlock extends Block {

    public CityBeaconBlock(BlockBehaviour.Properties props) { super(props); }

    /**
     * Pushing would move the block without going through onRemove or deactivation at its old
     * position.
     */
    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Los pistones nunca pueden mover el beacon.
        return PushReaction.BLOCK;
    }

    /** Al colocar: intenta activar el beacon en ESTE bloque e informa del resultado. */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                               LivingEntity placer, ItemStack stack) {
        // Placement result messages are server-only and go only to a player placer.
        super.m_6402_(level, pos, state, placer, stack);
        if (level instanceof ServerLevel sl && placer instanceof ServerPlayer sp) {
            switch (Territories.tryActivateBeacon(sl, sp.m_20148_(), pos)) {
                case OK -> {
                    // The message shows side length 2r+1. For example, r = 16 gives 33 x 33.
                    int r = Territories.beaconRadius(sl, sp.m_20148_());
                    sp.m_213846_(Component.m_237110_("alvidor.msg.beacon.activated",
                            r * 2 + 1, r * 2 + 1).m_130940_(ChatFormatting.GREEN));
                }
                case ALREADY_HAVE -> sp.m_213846_(
                        Component.m_237115_("alvidor.msg.beacon.already_have")
                                .m_130940_(ChatFormatting.YELLOW));
                case OVERLAP_CITY -> sp.m_213846_(
                        Component.m_237115_("alvidor.msg.beacon.overlap_city")
                                .m_130940_(ChatFormatting.YELLOW));
                case OVERLAP_BEACON -> sp.m_213846_(
                        Component.m_237115_("alvidor.msg.beacon.overlap_beacon")
                                .m_130940_(ChatFormatting.YELLOW));
                case NOT_SURFACE -> sp.m_213846_(
                        Component.m_237115_("alvidor.msg.beacon.not_surface")
                                .m_130940_(ChatFormatting.YELLOW));
                case NO_SKY -> sp.m_213846_(
                        Component.m_237115_("alvidor.msg.beacon.no_sky")
                                .m_130940_(ChatFormatting.YELLOW));
                case TOO_SOON -> sp.m_213846_(
                        Component.m_237115_("alvidor.msg.beacon.too_soon")
                                .m_130940_(ChatFormatting.YELLOW));
                // Any other result sends no message.
                default -> {}
            }
        }
    }

    /** Al romperlo otro jugador: aviso en la action bar de a quién se lo ha destruido. */
    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            // Linear scan of every active beacon by position. A position with no active beacon
            // yields no warning.
            UUID owner = null;
            for (Map.Entry<UUID, TerritoryData.Beacon> e : TerritoryData.get(sl).all().entrySet()) {
                if (e.getValue().pos().equals(pos)) { owner = e.getKey(); break; }
            }
            // The owner breaking their own beacon gets no action-bar notice.
            if (owner != null && !owner.equals(sp.m_20148_())) {
                sp.m_5661_(Component.m_237110_("alvidor.msg.beacon.you_destroyed",
                        WorldTickHandler.beaconDisplayName(sl, owner),
                        ashMinutes()), true);
            }
        }
        // Called after the notice so vanilla break handling still runs.
        super.m_5707_(level, pos, state, player);
    }

    /** Minutos de ceniza para los mensajes. 0 = sin ceniza. */
    private static long ashMinutes() {
        // 1200 ticks per minute, floored: 1800 ticks shows as 1. A negative config value shows as
        // 0.
        return Math.max(0L, PvpConfig.ashTicks() / 1200L);
    }

    /** Click derecho: el owner abre el panel; si no, se muestra el estado del beacon. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level,
                                                                BlockPos pos, Player player,
                                                                InteractionHand hand,
                                                                BlockHitResult hit) {
        // The client only reports success. All state lookups and messages happen on the server.
        if (level.m_5776_() || !(level instanceof ServerLevel sl)) {
            return InteractionResult.m_19078_(level.m_5776_());
        }
        UUID active = null;
        for (Map.Entry<UUID, TerritoryData.Beacon> e : TerritoryData.get(sl).all().entrySet()) {
            if (e.getValue().pos().equals(pos)) { active = e.getKey(); break; }
        }
        if (active == null) {
            player.m_213846_(Component.m_237115_("alvidor.msg.beacon.inactive")
                    .m_130940_(ChatFormatting.GRAY));
            return InteractionResult.SUCCESS;
        }
        // Counts only CITY squads of the beacon owner, not of the clicker.
        int members = 0;
        for (Squad s
                : PlayerSquadData.get(sl).getSquads(active)) {
            if (s.getCategory() == Squad.Category.CITY) {
                members += s.getMembers().size();
            }
        }
        boolean mine = active.equals(player.m_20148_());
        int r = Territories.beaconRadius(sl, active);
        // El click del OWNER abre el panel de la ciudad. El de una ciudad ajena es el
        // mensaje de estado de abajo.
        if (mine && player instanceof ServerPlayer owner) {
            BeaconScreenOpenPacket snapshot =
                    BeaconScreenOpenPacket.build(owner);
            // If build returns null, the owner still gets the work-graph sync but no panel
            // snapshot.
            if (snapshot != null)
                KenshiPackets.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> owner),
                        snapshot);
            WorkGraphSyncPacket.sendTo(owner);
            return InteractionResult.SUCCESS;
        }
        // The foreign suffix is wrapped in §7 (grey) and §r (reset) so the grey does not bleed
        // into later text.
        player.m_213846_(Component.m_237110_("alvidor.msg.beacon.status",
                r * 2 + 1, r * 2 + 1, members)
                .m_7220_(mine ? Component.m_237119_()
                        : Component.m_237113_("  \u00A77").m_7220_(
                                Component.m_237115_("alvidor.msg.beacon.foreign"))
                          .m_130946_("\u00A7r"))
                .m_130940_(ChatFormatting.WHITE));
        return InteractionResult.SUCCESS;
    }

    /**
     * Al quitar el bloque (no al cambiar de estado dentro del mismo bloque): desactiva el
     * beacon, registra la ceniza si la hay, degrada las squads de ciudad y avisa a la facción.
     */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos,
                                   BlockState newState, boolean moved) {
        // Runs only when the block type changes. A state change within the same block must not
        // deactivate the beacon.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel sl) {
            // Returns null when no active beacon sits here, and then nothing else happens.
            UUID owner = TerritoryData.get(sl).deactivateAt(pos);
            if (owner != null) {
                String name  = WorldTickHandler
                        .beaconDisplayName(sl, owner);
                long   ash   = PvpConfig.ashTicks();
                if (ash > 0) {
                    // The ash lasts until current game time plus the configured ticks, using the
                    // owner's radius at removal time.
                    TerritoryData.get(sl).recordFallen(pos, sl.m_46467_() + ash, owner,
                            Territories.beaconRadius(sl, owner));
                }
                // La pérdida del beacon degrada las squads de ciudad a sortie.
                boolean demoted = PlayerSquadData.get(sl).demoteCityToSortie(sl, owner);
                Component text = ash > 0
                        ? Component.m_237110_("alvidor.msg.beacon.destroyed_ash",
                                name, ashMinutes())
                        : Component.m_237110_("alvidor.msg.beacon.destroyed", name);
                // Copied before appending so the translatable component built above is not changed
                // in place.
                if (demoted) text = text.m_6881_().m_130946_(" ")
                        .m_7220_(Component.m_237115_("alvidor.msg.beacon.squads_demoted"));
                // Aviso a todos los jugadores de la facción del owner.
                PlayerFactionData pf =
                        PlayerFactionData.get(sl);
                // Faction members are the online players sharing the owner's leader. leaderOf must
                // return non-null for every online player, because equals is called on it.
                UUID leader = pf.leaderOf(owner);
                for (ServerPlayer sp : sl.m_7654_().m_6846_().m_11314_()) {
                    if (!pf.leaderOf(sp.m_20148_()).equals(leader)) continue;
                    NoticePacket.send(sp, 2, text, "beacon");
                    // Only the owner gets a squad resync, since the demoted squads are theirs.
                    if (demoted && sp.m_20148_().equals(owner))
                        SquadSyncHelper.syncToPlayer(sp);
                }
            }
        }
        // super runs last so vanilla removal happens after the beacon bookkeeping.
        super.m_6810_(state, level, pos, newState, moved);
    }
}
