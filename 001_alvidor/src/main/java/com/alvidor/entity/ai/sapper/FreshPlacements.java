package com.alvidor.entity.ai.sapper;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks where players have placed blocks recently, so sappers can leave a
 * player's fresh work alone.
 *
 * <p>We key on game time since the last place, so only blocks placed within
 * {@link #FRESH_TICKS} are protected and everything older decays back into
 * "fair game."
 *
 * <p>Scope: per-dimension, server-side, in-memory. {@link #clearAll()} drops
 * everything. When a dimension's map reaches its cap we sweep out anything
 * past {@link #FRESH_TICKS}; if it is still full, new placements are not
 * recorded.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FreshPlacements {
	private FreshPlacements() {
	}

	/** 5 minutes at 20 TPS. Anything older is treated as terrain the world already had. */
	public static final long FRESH_TICKS = 6000L;

	/** Hard cap on tracked entries per dim. Bounds memory in pathological builds. */
	private static final int CAP = 20_000;

	private static final Map<ResourceKey<Level>, Long2LongOpenHashMap> PLACED = new HashMap<>();

	public static void clearAll() {
		PLACED.clear();
	}

	/**
	 * At LOWEST priority, and without receiving cancelled events, placements that another handler
	 * cancels are never recorded.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlace(BlockEvent.EntityPlaceEvent e) {
		if (!(e.getLevel() instanceof ServerLevel level)) return;
		// Only survival-style player placements are tracked; creative and
		// spectator players are skipped.
		if (!(e.getEntity() instanceof Player p)) return;
		if (p.m_7500_() || p.m_5833_()) return;

		// Maps are per dimension and created on the first tracked placement, so equal packed
		// positions in different dimensions never collide.
		Long2LongOpenHashMap map = PLACED.computeIfAbsent(level.m_46472_(), d -> new Long2LongOpenHashMap());
		long nowTick = level.m_46467_();
		// Stale entries are only swept at the cap, so readers must check age themselves.
		if (map.size() >= CAP) sweep(map, nowTick);
		// If the map is still full after sweeping, this placement is dropped and the block is not
		// protected.
		if (map.size() >= CAP) return;
		// Placing again at the same position overwrites the tick and restarts its window.
		map.put(e.getPos().m_121878_(), nowTick);
	}

	private static void sweep(Long2LongOpenHashMap map, long nowTick) {
		map.long2LongEntrySet().removeIf(en -> nowTick - en.getLongValue() > FRESH_TICKS);
	}

	/** True if a player placed this block recently enough that sappers should leave it alone. */
	public static boolean isFresh(ServerLevel level, BlockPos pos) {
		Long2LongOpenHashMap map = PLACED.get(level.m_46472_());
		if (map == null) return false;
		// MIN_VALUE marks an absent entry in one lookup; an entry stored at exactly that tick
		// would read as absent.
		long t = map.getOrDefault(pos.m_121878_(), Long.MIN_VALUE);
		if (t == Long.MIN_VALUE) return false;
		// The boundary is inclusive: a block placed at tick 1000 is fresh through 7000 and stale
		// from 7001. Sweep and snapshot use the same cut.
		return level.m_46467_() - t <= FRESH_TICKS;
	}

	/**
	 * Snapshot of all fresh positions inside [min, max], bounds inclusive.
	 */
	public static LongOpenHashSet snapshot(ServerLevel level, BlockPos min, BlockPos max) {
		LongOpenHashSet out = new LongOpenHashSet();
		Long2LongOpenHashMap map = PLACED.get(level.m_46472_());
		if (map == null) return out;
		long nowTick = level.m_46467_();
		for (var en : map.long2LongEntrySet()) {
			if (nowTick - en.getLongValue() > FRESH_TICKS) continue;
			long k = en.getLongKey();
			int x = BlockPos.m_121983_(k), y = BlockPos.m_122008_(k), z = BlockPos.m_122015_(k);
			if (x < min.m_123341_() || x > max.m_123341_()) continue;
			if (y < min.m_123342_() || y > max.m_123342_()) continue;
			if (z < min.m_123343_() || z > max.m_123343_()) continue;
			out.add(k);
		}
		return out;
	}
}
