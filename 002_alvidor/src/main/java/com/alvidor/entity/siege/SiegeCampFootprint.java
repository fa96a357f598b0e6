package com.alvidor.entity.siege;

import com.alvidor.block.siege.SiegeEngineBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved record, per siege camp, of the original block states the camp changed, so the camp can later be
 *  torn down and the ground restored. */
public final class SiegeCampFootprint extends SavedData {
	private static final String KEY = "kenshi_siege_camp_footprint";
	/** Delay before a camp released at the player starts draining. */
	public static final long TROPHY_TICKS = 48000L;
	/** Delay before a camp that no open campaign holds starts draining. */
	public static final long ORPHAN_TICKS = 24000L;
	/**
	 * 6000 ticks is five minutes at 20 ticks per second.
	 */
	private static final long ORPHAN_SWEEP = 6000L; // interval between orphan sweeps

	/** One camp's record: {@code decayAt} is the game tick at which it starts draining (0 = not scheduled);
	 * once {@code draining}, recorded blocks are restored batch by batch. */
	private static final class Camp {
		/** Ordered first-seen so the drain is a stable sweep, not hash noise. */
		final Map<Long, BlockState> blocks = new LinkedHashMap<>();
		/** What the camp placed at recorded positions, to tell its blocks from later changes. */
		final Map<Long, BlockState> placed = new HashMap<>();
		boolean draining; // stop growing, start tearing down
		long decayAt; // game tick the camp starts draining; 0 while unscheduled
	}

	private final Map<Long, Camp> camps = new LinkedHashMap<>();

	public static SiegeCampFootprint get(ServerLevel level) {
		return level.m_7654_().m_129783_().m_8895_().m_164861_(SiegeCampFootprint::load, SiegeCampFootprint::new, KEY);
	}

	/** Recorded blocks scanned per draining camp per tick. */
	private static final int BATCH_PER_TICK = 40;
	/** Game time of the last orphan sweep; -1 before the first. */
	private static long lastSweep = -1;
	public static void tickTeardown(ServerLevel level) {
		SiegeCampFootprint data = get(level);
		// Returning here skips the sweep, so lastSweep only advances while some camp exists.
		if (data.camps.isEmpty()) return;
		long now = level.m_46467_();
		// orphan sweep at most once per ORPHAN_SWEEP ticks, or again if the clock went backwards
		if (lastSweep < 0 || now - lastSweep >= ORPHAN_SWEEP || now < lastSweep) {
			lastSweep = now;
			data.sweepOrphans(level, now);
		}
		// camps whose decay time has passed start draining
		for (Camp c : data.camps.values())
			if (!c.draining && c.decayAt > 0 && now >= c.decayAt) { c.draining = true; data.m_77762_(); }
		// drainingCamps copies the centres first, because drainBatch removes fully drained camps
		// from the map.
		for (BlockPos camp : data.drainingCamps()) data.drainBatch(level, camp, BATCH_PER_TICK);
	}

	/** Schedules decay for camps that no campaign still before WITHDRAW holds. */
	private void sweepOrphans(ServerLevel level, long now) {
		java.util.Set<Long> held = new java.util.HashSet<>(); // camp centres of campaigns not yet withdrawing
		for (com.alvidor.war.Campaign c : com.alvidor.war.CampaignData.get(level).all())
			if (c.camp != null && c.stage().ordinal() < com.alvidor.war.Stage.WITHDRAW.ordinal()) held.add(c.camp.center().m_121878_());
		for (var e : camps.entrySet()) {
			Camp c = e.getValue();
			// Keys are compared in the same packed-long form, so only an exact camp centre counts
			// as held. An existing decayAt is never pushed back, and a camp that becomes held
			// again keeps its schedule.
			if (!c.draining && c.decayAt <= 0 && !held.contains(e.getKey())) { c.decayAt = now + ORPHAN_TICKS; m_77762_(); }
		}
	}

	/** Releases a camp: not at the player, teardown begins now; at the player, it starts draining after
	 * TROPHY_TICKS, never later than an already scheduled decay. */
	public static void release(ServerLevel level, BlockPos camp, boolean atPlayer) {
		SiegeCampFootprint data = get(level);
		// Teardown starts at once; a camp with nothing recorded is simply forgotten.
		if (!atPlayer) { data.beginTeardown(camp); return; }
		Camp c = data.camps.get(camp.m_121878_());
		if (c == null) return;
		if (c.blocks.isEmpty()) { data.camps.remove(camp.m_121878_()); data.m_77762_(); return; } // nothing recorded: forget the camp
		if (c.draining) return; // already draining: leave it alone
		long at = level.m_46467_() + TROPHY_TICKS;
		c.decayAt = c.decayAt > 0 ? Math.min(c.decayAt, at) : at; // an earlier scheduled decay is kept
		data.m_77762_();
	}

	/** Drains a camp right away, in up to 200 batches. */
	public static void finishNow(ServerLevel level, BlockPos camp) {
		SiegeCampFootprint data = get(level);
		Camp c = data.camps.get(camp.m_121878_());
		if (c == null) return;
		c.draining = true;
		// At most 200 × 40 = 8000 scans. Entries in unloaded chunks are moved to the back after
		// each visit.
		for (int guard = 0; guard < 200 && !data.drainBatch(level, camp, BATCH_PER_TICK); guard++) {}
		// Leftovers in unloaded chunks stay recorded and are restored with the next teardown of a
		// camp at this spot; a draining camp would drop every block a new build here records.
		c.draining = false;
		c.decayAt = 0;
	}

	/** Records the original state at a position; the first record wins. Ignored while the camp is draining. */
	public void record(BlockPos camp, BlockPos pos, BlockState original) {
		// The first record creates the camp's entry, so recording is what brings a camp into the
		// saved data.
		Camp c = camps.computeIfAbsent(camp.m_121878_(), k -> new Camp());
		if (c.draining) return;
		// A position changed twice keeps the state from before the first change.
		c.blocks.putIfAbsent(pos.m_121878_(), original);
		m_77762_();
	}

	/** Remembers what the camp placed at an already recorded position; the first note wins. */
	public void notePlaced(BlockPos camp, BlockPos pos, BlockState placedState) {
		Camp c = camps.get(camp.m_121878_());
		// Order matters: a placed state is only noted for a position already passed to record.
		if (c == null || c.draining || !c.blocks.containsKey(pos.m_121878_())) return;
		c.placed.putIfAbsent(pos.m_121878_(), placedState);
		m_77762_();
	}

	/** Whether the current block should be put back to the original: not if it already is the original;
	 * with a placed state, only if it is still that block; otherwise not if it is air, and only if it has
	 * no block entity or a siege engine or turret one. */
	private static boolean ours(ServerLevel level, BlockPos pos, BlockState now, BlockState original, @Nullable BlockState placed) {
		if (now.equals(original)) return false;
		// A noted placed state decides alone: the block is put back only while it is still the
		// block the camp placed.
		if (placed != null) return now.m_60713_(placed.m_60734_());
		// Without a note, air means the block is already gone, so nothing is put back.
		if (now.m_60795_()) return false;
		BlockEntity be = level.m_7702_(pos);
		// Any other block entity is left as it is, not overwritten.
		return be == null || be instanceof SiegeEngineBlockEntity || be instanceof com.alvidor.block.turret.TurretBlockEntity;
	}

	/** The first recorded, loaded turret within {@code radius} of {@code center} that {@code mine} does not
	 * own, or null. */
	@Nullable
	public BlockPos enemyTurretNear(ServerLevel level, BlockPos center, int radius, com.alvidor.factions.FactionId mine) {
		// Compared against the squared distance, so radius stays in blocks.
		double r2 = (double) radius * radius;
		for (Camp c : camps.values())
			for (long l : c.blocks.keySet()) {
				BlockPos p = BlockPos.m_122022_(l);
				// Unloaded positions are skipped before any state is read.
				if (center.m_123331_(p) > r2 || !com.alvidor.util.LoadedChunks.block(level, p)) continue;
				if (!(level.m_8055_(p).m_60734_() instanceof com.alvidor.block.turret.TurretBlock)) continue;
				// A turret block without a turret block entity counts as an enemy.
				if (level.m_7702_(p) instanceof com.alvidor.block.turret.TurretBlockEntity be && be.ownerFaction() == mine) continue; // own turret
				return p;
			}
		return null;
	}

	/** Starts draining a camp that has recorded blocks; otherwise forgets it. */
	public void beginTeardown(BlockPos camp) {
		Camp c = camps.get(camp.m_121878_());
		if (c != null && !c.blocks.isEmpty()) { c.draining = true; m_77762_(); }
		else camps.remove(camp.m_121878_());
	}

	/** Centres of all draining camps. */
	public List<BlockPos> drainingCamps() {
		List<BlockPos> out = new ArrayList<>();
		for (var e : camps.entrySet()) if (e.getValue().draining) out.add(BlockPos.m_122022_(e.getKey()));
		return out;
	}

	/** Scans up to {@code count} recorded blocks of a draining camp; those in loaded chunks are restored if
	 * {@link #ours} says so and dropped from the record. Returns true once the camp is gone or not draining. */
	public boolean drainBatch(ServerLevel level, BlockPos camp, int count) {
		Camp c = camps.get(camp.m_121878_());
		if (c == null || !c.draining) return true; // unknown or not draining: nothing to do
		Iterator<Map.Entry<Long, BlockState>> it = c.blocks.entrySet().iterator();
		List<Map.Entry<Long, BlockState>> skipped = new ArrayList<>();
		// Unloaded entries also use a scan slot, so count limits scans, not restorations.
		for (int scanned = 0; it.hasNext() && scanned < count; scanned++) {
			Map.Entry<Long, BlockState> e = it.next();
			BlockPos pos = BlockPos.m_122022_(e.getKey());
			if (com.alvidor.util.LoadedChunks.chunk(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4)) { // unloaded entries stay for later
				if (ours(level, pos, level.m_8055_(pos), e.getValue(), c.placed.get(e.getKey())))
					level.m_7731_(pos, e.getValue(), 3); // restore the original state
				// The entry is dropped whether or not it was restored, so a block judged not ours
				// is never revisited.
				c.placed.remove(e.getKey()); it.remove();
			} else { skipped.add(Map.entry(e.getKey(), e.getValue())); it.remove(); }
		}
		// Unloaded entries go to the back so later batches reach the loaded ones.
		for (Map.Entry<Long, BlockState> e : skipped) c.blocks.put(e.getKey(), e.getValue());
		m_77762_(); // persist after each batch
		if (c.blocks.isEmpty()) { camps.remove(camp.m_121878_()); return true; } // fully drained: forget the camp
		return false;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag list = new ListTag();
		camps.forEach((campLong, c) -> {
			CompoundTag campTag = new CompoundTag();
			campTag.m_128356_("Camp", campLong);
			campTag.m_128379_("Draining", c.draining);
			// Omitted at 0; load reads its absence back as 0.
			if (c.decayAt > 0) campTag.m_128356_("DecayAt", c.decayAt);
			ListTag blocksTag = new ListTag();
			c.blocks.forEach((posLong, state) -> {
				CompoundTag bt = new CompoundTag();
				bt.m_128356_("Pos", posLong);
				bt.m_128365_("State", NbtUtils.m_129202_(state));
				BlockState pl = c.placed.get(posLong);
				if (pl != null) bt.m_128365_("Placed", NbtUtils.m_129202_(pl));
				blocksTag.add(bt);
			});
			campTag.m_128365_("Blocks", blocksTag);
			list.add(campTag);
		});
		tag.m_128365_("Camps", list);
		return tag;
	}

	public static SiegeCampFootprint load(CompoundTag tag) {
		SiegeCampFootprint data = new SiegeCampFootprint();
		// 10 is the compound tag type, so elements of any other type are ignored.
		ListTag list = tag.m_128437_("Camps", 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag campTag = list.m_128728_(i);
			Camp c = new Camp();
			c.draining = campTag.m_128471_("Draining");
			c.decayAt = campTag.m_128454_("DecayAt"); // absent -> 0: no decay scheduled
			ListTag blocksTag = campTag.m_128437_("Blocks", 10);
			for (int j = 0; j < blocksTag.size(); j++) {
				CompoundTag bt = blocksTag.m_128728_(j);
				BlockState st = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), bt.m_128469_("State"));
				// List order is the saved first-seen order, which the LinkedHashMap keeps for the
				// drain.
				c.blocks.put(bt.m_128454_("Pos"), st);
				if (bt.m_128441_("Placed")) c.placed.put(bt.m_128454_("Pos"), NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), bt.m_128469_("Placed")));
			}
			// As with release and beginTeardown, a camp with no recorded blocks is dropped.
			if (!c.blocks.isEmpty()) data.camps.put(campTag.m_128454_("Camp"), c); // empty camps are not kept
		}
		return data;
	}
}
