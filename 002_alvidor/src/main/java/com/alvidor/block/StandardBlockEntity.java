/*
 * Keeps a placed standard's faction and holder, saves them under "Faction" and "Holder", and sends
 * the same fields to clients so the banner texture can follow the faction. setOwner marks the data
 * dirty and, on the server, sends a block update so clients get the new owner through the update
 * tag and packet.
 */
package com.alvidor.block;

import com.alvidor.factions.FactionId;
import com.alvidor.steelring.SteelRingLook;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Stores the faction and holder of a placed standard and picks the banner texture from the faction.
 */
public class StandardBlockEntity extends BlockEntity {
  private FactionId faction = FactionId.NONE;
  @Nullable private UUID holder;

  public StandardBlockEntity(BlockPos pos, BlockState state) {
    super(KenshiBlockEntities.STANDARD.get(), pos, state);
  }

  public FactionId faction() { return faction; }
  @Nullable public UUID holder() { return holder; }

  public void setOwner(FactionId faction, @Nullable UUID holder) {
    // A null faction is stored as NONE, so saving can always call faction.name().
    this.faction = faction == null ? FactionId.NONE : faction;
    this.holder = holder;
    m_6596_();
    // Skipped before the entity is in a level and on the client, where there is nothing to push.
    if (f_58857_ != null && !f_58857_.m_5776_()) {
      f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);   // sync the new owner to clients
    }
  }

  /** The banner texture for the current faction. */
  public ResourceLocation bannerTexture() {
    FactionId f = faction == null ? FactionId.NONE : faction;
    return new ResourceLocation("alvidor", SteelRingLook.cloakPath(f));
  }

  @Override public AABB getRenderBoundingBox() {
    // Inflating the one-block box by 2, 3 and 2 gives a 5 by 7 by 5 box centred on the block.
    return new AABB(f_58858_).m_82377_(2.0, 3.0, 2.0); // the banner extends beyond the block
  }

  @Override protected void m_183515_(CompoundTag tag) {
    super.m_183515_(tag);
    tag.m_128359_("Faction", faction.name());
    if (holder != null) tag.m_128362_("Holder", holder);
  }

  @Override public void m_142466_(CompoundTag tag) {
    super.m_142466_(tag);
    faction = FactionId.fromString(tag.m_128461_("Faction"));
    // A missing Holder reads back as null, matching the save, which leaves it out.
    holder = tag.m_128403_("Holder") ? tag.m_128342_("Holder") : null;
  }

  @Override public CompoundTag m_5995_() {
    CompoundTag tag = new CompoundTag();
    // The client update tag reuses the save fields, and the packet below carries this tag.
    m_183515_(tag);
    return tag;
  }

  @Nullable @Override public Packet<ClientGamePacketListener> m_58483_() {
    return ClientboundBlockEntityDataPacket.m_195640_(this);
  }
}
