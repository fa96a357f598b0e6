/*
 * Lets players buy an empty city lot by clicking a sign placed on or beside it. The server finds
 * the city at the sign's column, rebuilds that city's plan, picks the lot at or next to the sign
 * and prices it by footprint area. The offer is refused if the lot is claimed or the player is
 * hostile to the city's faction; otherwise it is sent to that player as a packet with the sign
 * position and the price. The sign is a thin board whose shape follows its facing and which turns
 * toward the player who places it.
 */
package com.alvidor.block;

import com.alvidor.network.HouseBuyOfferPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.util.WorldNames;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.PacketDistributor;

/**
 * A "FOR SALE" sign. Right-click it to get the buy offer for the city lot it stands on
 * (or next to): the price is {@link #KATS_PER_BLOCK} kats per footprint block. Only
 * unclaimed, unbuilt non-shop lots sell, and not to players hostile to the city's faction.
 */
public class SaleSignBlock extends HorizontalDirectionalBlock {

    /** Price per block of the lot's footprint, in kats. */
    public static final int KATS_PER_BLOCK = 2;

    /**
     * A board 12 pixels wide, 14 high and 6 deep spanning X for north or south facings; SHAPE_EW
     * is the same board turned to span Z.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(2, 0, 5, 14, 14, 11);
    private static final VoxelShape SHAPE_EW = Block.m_49796_(5, 0, 2, 11, 14, 14);

    public SaleSignBlock(BlockBehaviour.Properties props) {
        super(props);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Takes the opposite of the player's looking direction, so the board's front faces whoever
        // placed it.
        return this.m_49966_().m_61124_(f_54117_, ctx.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // East and west facings lie on the X axis and get the board spanning Z; north and south
        // get SHAPE.
        return state.m_61143_(f_54117_).m_122434_() == Direction.Axis.X ? SHAPE_EW : SHAPE;
    }

    /** The city, lot and price of a sale offer. */
    public record Offer(CitySites.City city,
                        CityPlan.Lot lot, int price) {
    }

    /**
     * Resolve the sale offer at {@code pos}: the city lot at or beside it, or null when off
     * city, off plan, a shop lot or already built on.
     */
    public static Offer offerAt(ServerLevel serverLevel, BlockPos pos) {
        // Only the block's X and Z are used, so the sign's height never changes which city or lot
        // is found.
        var city = Territories.cityAt(serverLevel, pos.m_123341_(), pos.m_123343_());
        if (city == null) return null;
        var gen = KenshiBiomeSource.getActiveInstance();
        // Returns null when no KenshiBiomeSource instance is active.
        if (gen == null) return null;
        // The plan is rebuilt from the city and the level's seed on every call rather than read
        // from stored data.
        var plan = CityPlan.of(city, serverLevel.m_7328_());
        var lot = plan.lotAt(pos.m_123341_(), pos.m_123343_());
        if (lot == null) {
            // A sign beside a lot also works: the four horizontal neighbours are tried in
            // Direction.Plane.HORIZONTAL order and the first lot found wins.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                lot = plan.lotAt(pos.m_123341_() + d.m_122429_(), pos.m_123343_() + d.m_122431_());
                if (lot != null) break;
            }
        }
        if (lot == null) return null;
        // Shop lots and lots with a building aren't for sale.
        if (lot.shop() >= 0 || lot.building() != null) return null;
        // Price is footprint area times KATS_PER_BLOCK; e.g. an 8 by 10 lot covers 80 blocks and
        // costs 160 kats.
        return new Offer(city, lot, lot.w() * lot.d() * KATS_PER_BLOCK);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client only reports success; all lookups and messages happen on the server.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        // Territory data needs a ServerLevel and the packet needs a ServerPlayer target; without
        // them PASS lets other handling proceed.
        if (!(level instanceof ServerLevel serverLevel)
                || !(player instanceof ServerPlayer sp))
            return InteractionResult.PASS;

        Offer offer = offerAt(serverLevel, pos);
        // No city, no lot at or beside the sign, a shop lot or a built lot all end in this same
        // grey message.
        if (offer == null) {
            sp.m_213846_(Component.m_237115_("alvidor.msg.sale.unbound")
                    .m_130940_(ChatFormatting.GRAY));
            return InteractionResult.CONSUME;
        }
        // The claim test looks only at the lot's corner block (x0, z0), so the lot counts as sold
        // once that block is claimed.
        if (TerritoryData.get(serverLevel)
                .isClaimed(offer.lot().x0(), offer.lot().z0())) {
            sp.m_213846_(Component.m_237115_("alvidor.msg.sale.sold")
                    .m_130940_(ChatFormatting.GRAY));
            return InteractionResult.CONSUME;
        }
        // Hostility is tested with the player's UUID against the city faction's enum ordinal.
        if (Territories.playerHostileTo(
                serverLevel, sp.m_20148_(), offer.city().faction().ordinal())) {
            sp.m_213846_(Component.m_237110_("alvidor.msg.sale.hostile",
                    WorldNames.of(offer.city().faction().displayName))
                    .m_130940_(ChatFormatting.RED));
            return InteractionResult.CONSUME;
        }

        // Only this player receives the offer, and the packet holds the sign position and price,
        // not the lot.
        KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new HouseBuyOfferPacket(pos, offer.price()));
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        // Only FACING turns; getShape then picks the matching board by axis.
        return state.m_61124_(f_54117_, rot.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation the mirror maps the current facing to.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
    }
}
