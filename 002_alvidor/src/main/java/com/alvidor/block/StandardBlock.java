package com.alvidor.block;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.city.CaptureWindow;
import com.alvidor.city.CityCapture;
import com.alvidor.command.MobTypes;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.entity.siege.CityDefenseData;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.pvp.PvpRules;
import com.alvidor.territory.Territories;
import com.alvidor.util.WorldNames;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A faction standard that can stand on the ground, hang on a wall or hang from a ceiling.
 * Placing it inside a town tries to claim that town for the placer's faction leader.
 */
public class StandardBlock extends BaseEntityBlock {

  public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
  public static final EnumProperty<StandardMount> MOUNT = EnumProperty.m_61587_("mount", StandardMount.class);

  /** Ground-mounted pole. */
  private static final VoxelShape SHAPE = Block.m_49796_(6, 0, 6, 10, 16, 10);
  /** Wall-mounted shapes, keyed by FACING, the side opposite the one the standard rests against. */
  private static final Map<Direction, VoxelShape> SHAPE_WALL = Map.of(Direction.NORTH,
      Block.m_49796_(6, 6, 6, 10, 10, 16), Direction.SOUTH, Block.m_49796_(6, 6, 0, 10, 10, 10),
      Direction.EAST, Block.m_49796_(0, 6, 6, 10, 10, 10), Direction.WEST, Block.m_49796_(6, 6, 6, 16, 10, 10));
  /** Ceiling-mounted shape, hanging from the block above. */
  private static final VoxelShape SHAPE_CEILING = Block.m_49796_(6, 11, 6, 10, 16, 10);

  public StandardBlock(BlockBehaviour.Properties props) {
    super(props);
    m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH)
        .m_61124_(MOUNT, StandardMount.GROUND));
  }

  @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    builder.m_61104_(FACING, MOUNT);
  }

  @Override public BlockState m_5573_(BlockPlaceContext ctx) {
    Direction face = ctx.m_43719_();
    // FACING stores the clicked face, so the supporting block is on the opposite side; supportSide
    // and the wall shapes both rely on this.
    if (face.m_122434_().m_122479_()) {                    // clicked a wall side: hang on it
      return m_49966_().m_61124_(FACING, face).m_61124_(MOUNT, StandardMount.WALL);
    }
    // A top face gives GROUND, and the underside of a block (DOWN) gives CEILING. The standard
    // faces opposite the placer's horizontal direction.
    return m_49966_()                                      // otherwise face the placer; hang below
        .m_61124_(FACING, ctx.m_8125_().m_122424_())       // when clicked from underneath
        .m_61124_(MOUNT, face == Direction.DOWN ? StandardMount.CEILING : StandardMount.GROUND);
  }

  @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
    return switch (state.m_61143_(MOUNT)) {
      // The wall shapes are keyed by FACING, the opposite of the support side. A missing
      // key falls back to the ground pole.
      case WALL -> SHAPE_WALL.getOrDefault(state.m_61143_(FACING), SHAPE);
      case CEILING -> SHAPE_CEILING;
      case GROUND -> SHAPE;
    };
  }

  /** The side of the block this mount rests against. */
  private static Direction supportSide(BlockState state) {
    // This must agree with the shapes and with placement: WALL rests opposite FACING, CEILING
    // rests on the block above, and GROUND rests on the block below.
    return switch (state.m_61143_(MOUNT)) {
      case WALL -> state.m_61143_(FACING).m_122424_();
      case CEILING -> Direction.UP;
      case GROUND -> Direction.DOWN;
    };
  }

  @Override public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
    BlockState support = level.m_8055_(pos.m_121945_(supportSide(state)));
    return !support.m_60795_() && !support.m_247087_();        // needs a non-air, non-replaceable support
  }

  @Override public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor,
                                      LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
    // Only a change on the support side can remove the standard; changes to other neighbours go to
    // the default handling.
    if (dir == supportSide(state) && !m_7898_(state, level, pos)) {
      return Blocks.f_50016_.m_49966_();                       // support gone: the standard drops off
    }
    return super.m_7417_(state, dir, neighbor, level, pos, neighborPos);
  }

  @Override public RenderShape m_7514_(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

  @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) {
    return new StandardBlockEntity(pos, state);
  }

  @Override public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    super.m_6402_(level, pos, state, placer, stack);
    // Claims and messages happen only on the server and only for a player placer. Other placers
    // still get the block, but no owner is set.
    if (!(level instanceof ServerLevel sl) || !(placer instanceof ServerPlayer sp)) return;
    if (!(sl.m_7702_(pos) instanceof StandardBlockEntity be)) return;

    // The standard belongs to the placer's faction leader rather than the placer, so claims and
    // ownership checks compare leaders.
    UUID leader = PlayerFactionData.get(sl).leaderOf(sp.m_20148_());
    be.setOwner(FactionId.PLAYER, leader);

    // Inside a city the placement is a claim attempt; if that already told the player something, stop.
    boolean claimSpoke = tryClaimCity(sl, sp, pos, leader);
    // tryClaimCity also returns false after a successful claim and outside any city, so both cases
    // still get the "raised" message.
    if (claimSpoke) return;
    sp.m_5661_(Component.m_237110_("alvidor.msg.standard.raised",
        PlayerFactionData.get(sl).nameOf(leader)).m_130940_(ChatFormatting.GREEN), true);
  }

  @Override public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
    super.m_6810_(state, level, pos, newState, moved);
  }

  /**
   * Records which mob types of the leader's faction are alive and standing inside the city bounds,
   * so the city's garrison can be made up of them.
   */
  private static void recordCaptureComposition(ServerLevel sl, String cityKey, CitySites.City city,
                                               ServerPlayer sp, UUID leader) {
    PlayerFactionData pf = PlayerFactionData.get(sl);
    // The box is a square of side 2 × radius around the city centre and spans the whole build
    // height, so mobs at any altitude inside the city count.
    AABB box = new AABB(city.cx() - city.radius(), sl.m_141937_(), city.cz() - city.radius(),
        city.cx() + city.radius(), sl.m_151558_(), city.cz() + city.radius());
    Map<String, Integer> comp = new LinkedHashMap<>();
    // Mobs count only if they are alive and not down, and only if their owner's leader is this
    // leader. Mobs with no owner are skipped.
    for (KenshiMobBase mob : sl.m_6443_(KenshiMobBase.class, box, m -> m.m_6084_() && !m.isDown())) {
      UUID owner = mob.getOwnerUUID().orElse(null);
      if (owner != null && leader.equals(pf.leaderOf(owner))) {
        String race = MobTypes.specOf(mob);
        // Mobs without a spec are ignored. For example, three mobs of spec "a" and one of spec "b"
        // give {a=3, b=1}, kept in the order first seen.
        if (race != null) comp.merge(race, 1, Integer::sum);
      }
    }
    // If no mob qualifies, any existing garrison composition is left unchanged.
    if (!comp.isEmpty()) WorldSim.get(sl).setGarrisonComposition(cityKey, comp);
  }

  @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                             InteractionHand hand, BlockHitResult hit) {
    if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp)) {
      // Off the server, or for a non-server player, the block returns the side-dependent result
      // and does nothing else.
      return InteractionResult.m_19078_(level.f_46443_);
    }
    // The holder of the city is pointed to the beacon for management.
    CitySites.City city = Territories.cityAt(sl, pos.m_123341_(), pos.m_123343_());
    // PASS lets the interaction fall through for anyone who does not hold the city.
    if (city == null) return InteractionResult.PASS;
    UUID leader = PlayerFactionData.get(sl).leaderOf(sp.m_20148_());
    if (!leader.equals(CityOwnership.playerHolderOf(sl, city))) return InteractionResult.PASS;
    sp.m_5661_(Component.m_237110_("alvidor.msg.city.manage_in_beacon", WorldNames.of(city.name())),
        true);
    return InteractionResult.CONSUME;
  }

  /**
   * Tries to claim the city at {@code pos} for {@code leader}.
   *
   * @return true if the player was already told why nothing was claimed.
   */
  private static boolean tryClaimCity(ServerLevel sl, ServerPlayer sp, BlockPos pos, UUID leader) {
    CitySites.City city = Territories.cityAt(sl, pos.m_123341_(), pos.m_123343_());
    if (city == null) return false;
    // Non-town settlements are refused before the PvP and capture checks.
    if (!city.town()) {                               // non-town settlements cannot be claimed directly
      explainRefusal(sl, sp, city);
      return true;
    }

    String pvp = PvpRules.captureRefusal(sl, leader);
    // A PvP refusal is ignored when the leader already holds this city, so a holder can re-plant a
    // standard in their own city.
    if (pvp != null && !leader.equals(CityOwnership.playerHolderOf(sl, city))) {
      sp.m_5661_(Component.m_237110_(pvp, WorldNames.of(city.name()))
          .m_130940_(ChatFormatting.RED), true);
      return true;
    }

    String cityKey = Settlement.key(city);
    CityOwnership own = CityOwnership.get(sl);
    long now = sl.m_46467_();
    CityOwnership.Vuln vuln = own.vulnerabilityOf(cityKey, now);
    // An undefended city not already held by this leader opens a capture window on the spot.
    if (vuln == null && CityCapture.undefended(sl, city)
        && !leader.equals(CityOwnership.playerHolderOf(sl, city))) {
      CityCapture.openWindow(sl, city, WorldFaction.PLAYER_HELD, leader);
      // Opening the window changes the vulnerability record, so it is read again. Without this
      // reread, the same placement would still see no window.
      vuln = own.vulnerabilityOf(cityKey, now);
    }
    if (vuln == null) {
      explainIntact(sl, sp, city, cityKey);
      return true;
    }
    // The settlement's guard count is passed so that claimState can decide between GUARDED and a
    // claimable state.
    int garrison = WorldSim.get(sl).settlement(city).guard;
    CaptureWindow.State state = own.claimState(cityKey, WorldFaction.PLAYER_HELD, leader, now, garrison);

    // Only YOURS and FREE go on to transfer the city. Every other state sends a message and stops.
    if (state != CaptureWindow.State.YOURS && state != CaptureWindow.State.FREE) {
      String key = switch (state) {
        case GUARDED -> "alvidor.msg.standard.claim_guarded";
        case WAIT -> "alvidor.msg.standard.claim_wait";
        default -> "alvidor.msg.standard.claim_denied";
      };
      sp.m_5661_(Component.m_237110_(key, city.name()).m_130940_(ChatFormatting.RED), true);
      return true;
    }

    // Ownership moves first, then the garrison makeup is recorded from mobs present at that
    // moment, then the claim is logged.
    CityCapture.transfer(sl, city, CityOwnership.Holder.ofPlayer(leader));
    recordCaptureComposition(sl, cityKey, city, sp, leader);
    WorldEventLog.get(sl).add(sl, now,
        WorldEventLog.Scope.place(cityKey, city.cx(), city.cz()).and(leader),
        "alvidor.event.city.claimed",
        PlayerFactionData.get(sl).nameOf(leader), city.name());
    // This returns false so the caller adds the "raised" message after a successful claim.
    return false;
  }

  /** Tells the player why placing a standard here does not claim the settlement. */
  public static void explainRefusal(ServerLevel sl, ServerPlayer sp, CitySites.City city) {
    if (!city.town()) {
      String parent = WorldSim.get(sl).peekParentCityKey(Settlement.key(city));
      // Only a parent key with the "city:" prefix names the parent city. For example, "city:abc"
      // is shown as "abc"; any other key gives the generic outpost message.
      Component why = parent != null && parent.startsWith("city:")
          ? Component.m_237110_("alvidor.msg.standard.outpost_follows_city",
              parent.substring("city:".length()))
          : Component.m_237115_("alvidor.msg.standard.outpost_no_claim");
      sp.m_5661_(why.m_130940_(ChatFormatting.YELLOW), true);
      return;
    }
    explainIntact(sl, sp, city, Settlement.key(city));
  }

  /** Reports the defenders still standing and the count at which the city breaks. */
  private static void explainIntact(ServerLevel sl, ServerPlayer sp, CitySites.City city, String cityKey) {
    CityDefenseData.Rec rec = CityDefenseData.get(sl).rec(cityKey);
    int standing = CityCapture.defenderStrength(sl, city);
    // The peak never drops below the current count, so a record with no slaughter yet still gives
    // a meaningful threshold.
    int peak = Math.max(rec.slaughterPeak, standing);
    // The city breaks at 15% of its peak, rounded down. For example, a peak of 20 gives 3, and a
    // peak of 6 gives 0.
    int breakAt = (int) Math.floor(peak * 0.15);
    sp.m_5661_(Component.m_237110_("alvidor.msg.standard.claim_intact",
            WorldNames.of(city.name()), standing, breakAt)
        .m_130940_(ChatFormatting.RED), true);
  }
}
