package com.alvidor.ruin;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;

/**
 * The pieces a pile is made of, kept so the pile looks like what fell rather than copies of one
 * block.
 *
 * <p>The ids are plain block state ids, handed to the model through {@link #PIECES}.
 */
public class DebrisBlockEntity extends BlockEntity {

    /** Model data property carrying the piece state ids. */
    public static final ModelProperty<int[]> PIECES = new ModelProperty<>();

    /**
     * The array is never null and holds from 0 to MAX_LAYERS state ids, oldest first.
     */
    private int[] pieces = new int[0];

    public DebrisBlockEntity(BlockPos pos, BlockState state) {
        super(RuinBlocks.DEBRIS_BE.get(), pos, state);
    }

    /** The piece to crumble as: the base of the pile. */
    public BlockState firstPiece() {
        // pieces[0] is the piece that started the pile, so it is its base.
        return pieces.length == 0 ? Blocks.f_49994_.m_49966_() : Block.m_49803_(pieces[0]);
    }

    void addPiece(BlockState state) {
        // Pieces arriving at a full array are not recorded. The pile keeps its first MAX_LAYERS
        // ids.
        if (pieces.length >= DebrisBlock.MAX_LAYERS) return; // no more pieces than layers
        pieces = Arrays.copyOf(pieces, pieces.length + 1);
        pieces[pieces.length - 1] = Block.m_49956_(state);
        // The entity is marked changed so the new piece is saved. The block update then resyncs
        // clients so the model shows it.
        m_6596_();
        if (f_58857_ != null)
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128385_("Pieces", pieces);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        pieces = tag.m_128465_("Pieces");
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        // The initial sync carries only the piece ids, which is all the model reads.
        tag.m_128385_("Pieces", pieces);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        // `super.onDataPacket` loads the tag into `pieces`; only then is the model data refreshed.
        super.onDataPacket(net, pkt);
        // The tag must already be loaded into pieces before model data is rebuilt, or the model
        // shows the old pieces.
        requestModelDataUpdate();
        if (f_58857_ != null && f_58857_.m_5776_())
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 8);
    }

    @Override
    public ModelData getModelData() {
        // The model gets a copy, never the live array.
        return ModelData.builder().with(PIECES, pieces.clone()).build();
    }
}
