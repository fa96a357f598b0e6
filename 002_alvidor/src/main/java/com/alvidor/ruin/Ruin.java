package com.alvidor.ruin;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.city.CityData;
import com.alvidor.law.Deed;
import com.alvidor.law.LawWitnesses;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ruin-instead-of-loss: decides what happens to a block broken on protected ground — it turns
 * into a phantom that remembers the original state instead of disappearing, so it can be restored.
 */
public final class Ruin {
    private Ruin() {
    }

    /** Technical blocks are never turned into ruins. */
    public static boolean isTechnical(BlockState st) {
        Block b = st.m_60734_();
        // Phantoms and debris carry block entities of their own, so they must be ruled out before
        // the block-entity rule below would call them technical.
        if (b instanceof PhantomBlock || b instanceof DebrisBlock) return false;
        if (b instanceof EntityBlock) {
            if (b instanceof com.alvidor.block.door.SlidingDoor) return false; // has a block entity, but can be wrecked
            if (b instanceof com.alvidor.block.turret.TurretBlock) return false; // has a block entity, but can be wrecked
            return true; // everything else with a block entity is technical
        }
        // Reached only by blocks without a block entity; the block-entity branch above has already
        // returned for the rest.
        if (b instanceof com.alvidor.block.CityBeaconBlock) return true;
        if (b instanceof com.alvidor.block.MultiblockFrameBlock) return true;
        // workstations and beds
        return b instanceof CraftingTableBlock || b instanceof AnvilBlock || b instanceof BedBlock
                || b instanceof GrindstoneBlock || b instanceof net.minecraft.world.level.block.StonecutterBlock
                || b instanceof net.minecraft.world.level.block.LoomBlock;
    }

    /** Trivial blocks simply vanish when broken — no ruin, no debris. */
    public static boolean isTrivial(BlockState st) {
        Block b = st.m_60734_();
        // Compared by block identity, so every state of a listed block counts as trivial.
        return b == KenshiBlocks.DRY_GRASS.get()
                || b == Blocks.f_50034_ || b == Blocks.f_50359_
                || b == Blocks.f_50035_ || b == Blocks.f_50360_
                || b == Blocks.f_50036_ || b == Blocks.f_50083_ || b == Blocks.f_50125_;
    }

    /** Air or a phantom: the position counts as open. */
    public static boolean open(BlockState st) {
        return st.m_60795_() || st.m_60734_() instanceof PhantomBlock;
    }

    /** Indestructible-by-commoners, repairable. */
    public static boolean isPhantom(BlockState st) {
        return st.m_60734_() instanceof PhantomBlock;
    }

    /** Is this position on protected ground or inside anybody's claim? */
    public static boolean onTerritory(ServerLevel level, BlockPos pos) {
        // Where territories do not apply, nothing is protected and every break is a plain one.
        if (!Territories.territoriesApply(level)) return false;
        // Only x and z are looked at, so protection covers the whole column at any height.
        if (Territories.mobProtected(level, pos.m_123341_(), pos.m_123343_())) return true;
        if (TerritoryData.get(level).claimAt(pos.m_123341_(), pos.m_123343_()) != null) return true;
        return false;
    }

    /** May this breaker modify blocks here? */
    public static boolean isMember(ServerLevel level, @Nullable Entity breaker, BlockPos pos) {
        // A null breaker or any non-player never counts as a member, so its damage on protected
        // ground is always wrecked.
        return breaker instanceof Player p && Territories.canModify(level, p, pos);
    }

    /** Phantoms are only left outside cities whose wall look is a ruin. */
    private static boolean repairable(ServerLevel level, BlockPos pos) {
        // Outside any city the ground is repairable; inside one, only a city whose wall look is a
        // ruin gets plain removal instead of phantoms.
        com.alvidor.worldgen.city.CitySites.City city = Territories.cityAt(level, pos.m_123341_(), pos.m_123343_());
        return city == null
                || com.alvidor.worldgen.city.CityLook.wall(city) != com.alvidor.worldgen.city.CityLook.Wall.RUIN;
    }

    /**
     * Wrecks the block and the rest of its group (door halves, sliding door parts). On foreign,
     * repairable ground every part becomes a phantom pointing at the group's anchor; otherwise
     * the parts are simply removed. A blast origin launches debris.
     */
    public static boolean wreck(ServerLevel level, BlockPos pos, @Nullable Entity breaker, @Nullable Vec3 blast) {
        BlockState st = level.m_8055_(pos);
        if (st.m_60795_() || st.m_60734_() instanceof PhantomBlock) return false;
        // Debris is handled before the technical and hardness checks; it is removed without drops
        // and still counts as a wreck.
        if (st.m_60734_() instanceof DebrisBlock) {
            // rubble is simply cleared
            level.m_7471_(pos, false);
            return true;
        }
        if (isTechnical(st)) return false;
        // A negative destroy time marks a block that no tool can break.
        if (st.m_60800_(level, pos) < 0) return false;   // unbreakable, leave it be
        if (st.m_60734_() instanceof net.minecraft.world.level.block.LiquidBlock) return false;

        // Phantoms are left only for a breaker who may not build here; members, unprotected ground
        // and ruin-look cities get the block removed.
        boolean phantom = onTerritory(level, pos) && !isMember(level, breaker, pos)
                && repairable(level, pos);
        fx(level, pos, st);

        // Anything but a door yields a group of one and takes the single-block branch below.
        java.util.List<BlockPos> group = groupOf(level, pos, st);
        if (group.size() > 1) {
            // snapshot the whole group first, the parts are replaced one by one
            java.util.List<BlockState> states = new java.util.ArrayList<>();
            // States are read before any part changes, because removing one door half can make the
            // other react; later parts would otherwise be read already changed.
            for (BlockPos p : group) states.add(level.m_8055_(p));
            // Every part points at this same anchor, and restore brings the anchor back first.
            BlockPos anchor = group.get(0);                // the first part of the group is the anchor
            for (int i = 0; i < group.size(); i++) {
                BlockPos p = group.get(i);
                BlockState s = states.get(i);
                // Skips group positions that now hold another block, such as a door half that is
                // already gone.
                if (!s.m_60713_(st.m_60734_())) continue;        // not part of this block
                if (phantom) {
                    placePhantom(level, p, s, anchor, 19);
                } else {
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 35);
                }
            }
        } else if (phantom) {
            // A lone phantom has no anchor, so restore treats it as a single block.
            placePhantom(level, pos, st, null, 3);
        } else {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 35);
        }
        // Debris is launched with the state captured before the block was replaced.
        if (blast != null) Debris.launch(level, pos, st, blast);
        return true;
    }

    /** Unconditional removal of any breakable block, without phantoms. */
    public static boolean demolish(ServerLevel level, BlockPos pos, @Nullable Vec3 blast) {
        BlockState st = level.m_8055_(pos);
        // Unlike wreck, this also removes technical blocks, liquids and debris, and touches only
        // this one position, never the rest of a group.
        if (st.m_60795_() || st.m_60734_() instanceof PhantomBlock) return false;
        if (st.m_60800_(level, pos) < 0) return false;   // unbreakable, leave it be
        fx(level, pos, st);
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 35);
        if (blast != null) Debris.launch(level, pos, st, blast);
        return true;
    }

    /**
     * Reports vandalism: inside a city to the city's law, otherwise to the law of the settlement
     * whose beacon owns the ground.
     */
    public static void vandal(ServerPlayer sp, BlockPos pos) {
        ServerLevel level = sp.m_284548_();
        com.alvidor.worldgen.city.CitySites.City city = com.alvidor.crime.CrimeHandler.cityAt(level, pos);
        // A city takes precedence; the beacon owner is consulted only outside cities.
        if (city != null) {
            LawWitnesses.later(sp, city, Deed.VANDALISM);
            return;
        }
        UUID owner = Territories.beaconOwnerAt(level, pos.m_123341_(), pos.m_123343_());
        // Ground with neither a city nor a beacon owner reports nothing.
        if (owner == null) return;
        com.alvidor.crime.LawAuthority law = com.alvidor.crime.LawAuthority.atSettlement(level, owner);
        LawWitnesses.later(sp, "settlement:" + owner, law.displayName(level).getString(), law, Deed.VANDALISM, 300);
    }

    /**
     * Break sound and particles of the ruin layer, rate-limited to {@link #BREAK_FX_PER_TICK} per
     * server tick; further breaks in the same tick skip the effect, not the damage.
     */
    private static final int BREAK_FX_PER_TICK = 6;
    /**
     * These are static, so one limit is shared by every level; the count restarts whenever the
     * game time seen differs from the last call.
     */
    private static long fxTick = -1L;
    private static int fxCount = 0;

    private static void fx(ServerLevel level, BlockPos pos, net.minecraft.world.level.block.state.BlockState st) {
        long now = level.m_46467_();
        if (now != fxTick) { fxTick = now; fxCount = 0; }
        // Example: ten wrecks in one tick give effects for the first six, while the other four
        // still happen silently.
        if (fxCount++ < BREAK_FX_PER_TICK) {
            level.m_46796_(2001, pos, net.minecraft.world.level.block.Block.m_49956_(st));
        }
    }

    /** Leaves a phantom at the position that keeps the original block state. */
    public static void placePhantom(ServerLevel level, BlockPos pos, BlockState original, @Nullable BlockPos anchor, int flags) {
        // air, phantoms and rubble are never stored
        if (original.m_60795_() || original.m_60734_() instanceof PhantomBlock) return;
        if (original.m_60734_() instanceof DebrisBlock) return;
        // Only if the phantom block entity exists after placement are the original and the game
        // time stored and the city's phantom count raised by one.
        level.m_7731_(pos, RuinBlocks.PHANTOM.get().m_49966_(), flags);
        if (level.m_7702_(pos) instanceof PhantomBlockEntity be) {
            be.set(original, anchor, level.m_46467_());
            CityData.get(level).phantomDelta(pos, 1);
        }
    }

    /** The original blockstate if this position is a phantom; otherwise {@code null}. */
    @Nullable
    public static BlockState originalAt(Level level, BlockPos pos) {
        // Takes any Level, so it also answers on a client; it gives null for every non-phantom
        // position.
        return level.m_7702_(pos) instanceof PhantomBlockEntity be ? be.original() : null;
    }

    /**
     * Restores the original block from the phantom; for an anchored group every phantom of the
     * same anchor within 4 blocks is restored. Returns {@code false} if a living entity stands here.
     */
    public static boolean restore(ServerLevel level, BlockPos pos) {
        if (!(level.m_7702_(pos) instanceof PhantomBlockEntity be)) return false;
        BlockState original = be.original();
        // Returns false even though the phantom is cleared, because no block came back.
        if (original.m_60795_()) {
            // nothing to restore: only the phantom goes away
            level.m_7471_(pos, false);
            return false;
        }
        // Only this position is checked for standing entities, even when a whole group is
        // restored.
        if (occupied(level, pos)) return false;
        BlockPos anchor = be.anchor();
        if (anchor != null) {
            // the whole group, the anchor first
            java.util.List<BlockPos> parts = new java.util.ArrayList<>();
            // Scans a 9 by 9 by 9 box, 729 positions, around the anchor; parts more than 4 blocks
            // away on any axis stay phantoms.
            for (BlockPos p : BlockPos.m_121940_(anchor.m_7918_(-4, -4, -4), anchor.m_7918_(4, 4, 4))) {
                if (level.m_7702_(p) instanceof PhantomBlockEntity pb && anchor.equals(pb.anchor())) {
                    // Kept as a copy because the box iteration hands out one reused position.
                    parts.add(p.m_7949_());
                }
            }
            // Moves the anchor to the front; List.sort is stable, so the other parts keep their
            // scan order.
            parts.sort((a, b) -> a.equals(anchor) ? -1 : b.equals(anchor) ? 1 : 0);
            for (BlockPos p : parts) {
                // Stored states go back exactly as they were, without the bed and door pairing of
                // placeRestored, since each part had its own phantom.
                BlockState s = level.m_7702_(p) instanceof PhantomBlockEntity pb ? pb.original() : null;
                if (s != null) level.m_7731_(p, s, 19);
            }
            // One sound plays for the whole group, at the restored position.
            sound(level, pos, original);
            return true;
        }
        placeRestored(level, pos, original);
        sound(level, pos, original);
        return true;
    }

    /** Is any living, non-spectator entity standing in the block? */
    public static boolean occupied(ServerLevel level, BlockPos pos) {
        // Dead and spectating entities do not block a restore; the box is widened by 0.2 so an
        // entity brushing the block also counts.
        return !level.m_6443_(LivingEntity.class,
                new AABB(pos).m_82406_(0.2), e -> e.m_6084_() && !e.m_5833_()).isEmpty();
    }

    /** Plays the block's place sound for a restoration. */
    private static void sound(ServerLevel level, BlockPos pos, BlockState st) {
        net.minecraft.world.level.block.SoundType t =
                st.getSoundType(level, pos, null);
        // Example: a sound type with volume 1.0 and pitch 1.0 plays at volume 1.0 and pitch 0.8.
        level.m_5594_(null, pos, t.m_56777_(), net.minecraft.sounds.SoundSource.BLOCKS,
                (t.m_56773_() + 1.0F) / 2.0F, t.m_56774_() * 0.8F);
    }

    /**
     * Places the original state; beds and doors get both halves at once, derived from the half
     * that stood here.
     */
    public static void placeRestored(Level level, BlockPos pos, BlockState st) {
        if (st.m_60734_() instanceof BedBlock) {
            net.minecraft.core.Direction facing = st.m_61143_(BedBlock.f_54117_);
            net.minecraft.world.level.block.state.properties.BedPart part = st.m_61143_(BedBlock.f_49440_);
            // The foot is this block if it was the foot, otherwise the block one step against the
            // facing; the head is always one step along the facing from the foot.
            BlockPos foot = part == net.minecraft.world.level.block.state.properties.BedPart.FOOT
                    ? pos : pos.m_121945_(facing.m_122424_());
            // Both halves take facing and all other properties from the stored half; only the part
            // changes.
            BlockState footSt = st.m_61124_(BedBlock.f_49440_, net.minecraft.world.level.block.state.properties.BedPart.FOOT);
            level.m_7731_(foot, footSt, 3);
            level.m_7731_(foot.m_121945_(facing), footSt.m_61124_(BedBlock.f_49440_, net.minecraft.world.level.block.state.properties.BedPart.HEAD), 3);
            return;
        }
        if (st.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock
                && st.m_61138_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61401_)) {
            // The lower half is this block or the one below it, and the upper half always goes
            // directly above the lower.
            BlockPos lower = st.m_61143_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61401_)
                    == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER ? pos : pos.m_7495_();
            BlockState lowerSt = st.m_61124_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61401_,
                    net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER);
            // The lower half is set before the upper, and both positions are set unconditionally.
            level.m_7731_(lower, lowerSt, 19);
            level.m_7731_(lower.m_7494_(), lowerSt.m_61124_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61401_,
                    net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 19);
            return;
        }
        level.m_7731_(pos, st, 3);
    }

    /**
     * Multi-block group of the broken block: a sliding door yields its master part first and then
     * its other parts, a vanilla door both halves (lower first), anything else only itself.
     */
    private static java.util.List<BlockPos> groupOf(ServerLevel level, BlockPos pos, BlockState st) {
        java.util.List<BlockPos> out = new java.util.ArrayList<>();
        if (st.m_60734_() instanceof com.alvidor.block.door.SlidingDoor door) {
            BlockPos master = door.masterPos(level, pos, st);
            // If the master cannot be found or now holds another block, only this position is
            // wrecked.
            if (master != null && level.m_8055_(master).m_60713_(st.m_60734_())) {
                out.add(master.m_7949_());
                // The master goes in first so it becomes the group's anchor; it is filtered out
                // here so it is not added twice.
                door.forEachPart(master, level.m_8055_(master), p -> {
                    if (!p.equals(master)) out.add(p.m_7949_());
                });
                return out;
            }
        } else if (st.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock
                && st.m_61138_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61401_)) {
            BlockPos lower = st.m_61143_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61401_)
                    == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER ? pos : pos.m_7495_();
            // The lower half goes first, so for a door the anchor is always the lower half.
            out.add(lower.m_7949_());
            out.add(lower.m_7494_().m_7949_());
            return out;
        }
        out.add(pos.m_7949_());
        return out;
    }

    /** Reset hook: drops the static fx rate-limit counters. */
    public static void clearAll() {
        // A time of -1 never matches the game time, so the next effect starts a fresh count.
        fxTick = -1L;
        fxCount = 0;
    }
}
