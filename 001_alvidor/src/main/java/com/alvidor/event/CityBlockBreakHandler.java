/*
 * Enforces city protection through three Forge events: block breaks, explosions and entity block
 * placement. Each affected position is mapped to a city through CityData.findCity. It is then
 * tracked as player-placed, recorded as pending damage with a tolerance change and a vandalism
 * deed, or cancelled inside wall, tower and gate zones. Damage records and player-placed tracking
 * live in the same per-city CityData store. A break or explosion at a tracked position consumes
 * the tracking instead of recording damage, and a matching placement clears damage. Wall zones
 * come from CityPlan objects cached in a static map, and repairs are handed straight to nearby
 * citizen mobs.
 */
package com.alvidor.event;

import com.alvidor.AlviDor;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.city.CityData;
import com.alvidor.city.PendingDamage;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiSpeech;
import com.alvidor.law.Deed;
import com.alvidor.law.LawWitnesses;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * city 区块 server-side block break / place / explosion 处理.
 *
 * <p>规则 (cityman 会修城内任何被毁方块):
 * <ul>
 *   <li>创造模式 → 允许 + 记录 damage (cityman 立即可修)</li>
 *   <li>城墙 zone ({@link CityPlan.Zone#WALL}/{@link CityPlan.Zone#TOWER}/{@link CityPlan.Zone#GATE}) + 非创造 →
 *       硬拒绝 + actionbar + VANDALISM {@link CrimeData.Crime crime}</li>
 *   <li>内城任意方块 + 非创造 → 允许 + record damage + decT + VANDALISM</li>
 *   <li>玩家自放方块 + 后破 → 直接清追踪 (不 record damage)</li>
 *   <li>城外 → 忽略</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CityBlockBreakHandler {

    private CityBlockBreakHandler() {}

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Player player = event.getPlayer();
        // Players passing the m_5833_ check are ignored here, and the place and explosion handlers
        // apply the same check.
        if (player.m_5833_()) return;

        BlockPos pos = event.getPos();
        BlockState state = event.getState();
        // States passing m_60795_ have nothing to record, so the break is ignored before any city
        // lookup.
        if (state.m_60795_()) return;

        // 琐碎方块 (血迹 / 干草等) 不记 city damage.
        if (isTrivialTerritoryBlock(state)) return;

        CityData cityData = CityData.get(level);
        Optional<Long> cityOpt = cityData.findCity(pos);
        if (cityOpt.isEmpty()) return;
        // This long is the city key for every later CityData call, tolerance and repair filter in
        // this handler.
        long cityLong = cityOpt.get();

        // 有修建权的玩家 (Territories.canModify) 可在自己 area 修建 / 拆除:
        // 记 placed-tracking, 不记 damage / crime.
        if (Territories.canModify(level, player, pos)) {
            // A break by someone with build rights still marks the position as player-placed. A
            // later break or explosion there then consumes that mark instead of recording damage.
            cityData.markPlayerPlaced(cityLong, pos);
            return;
        }

        // 该城 holder 可在城内任意拆除, 不记 damage / decT / crime.
        CitySites.City holderCity = CrimeHandler.cityAt(level, pos);
        if (holderCity != null
                && player instanceof ServerPlayer hsp
                && CrimeHandler.isHolder(level, hsp, holderCity)) {
            cityData.markPlayerPlaced(cityLong, pos);
            return;
        }

        // 玩家自放方块后破 → 清 placed-tracking, 不记 damage.
        if (cityData.unmarkPlayerPlaced(cityLong, pos)) return;

        // 城墙/塔/门 zone: 非创造玩家硬拒绝 + VANDALISM.
        if (!player.m_7500_() && isWallZone(level, pos)) {
            event.setCanceled(true);
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(
                        Component.m_237115_("alvidor.msg.city.wall_protected"), true);
                CitySites.City wallCity = CrimeHandler.cityAt(level, pos);
                if (wallCity != null) {
                    LawWitnesses.later(sp, wallCity, Deed.VANDALISM);
                }
            }
            return;
        }
        // 创造模式破坏: dueTick = gameTick - 300, damage 立即可修.
        if (player.m_7500_()) {
            // Subtracting 300 puts the due tick in the past. For example, a break at game tick
            // 12000 is stored as due at 11700.
            cityData.addDamage(cityLong, pos, state, level.m_46467_() - 300L);
            // 直接让最近 cityman 接 repair task — 不等 sweep 轮.
            assignCreativeRepair(level, cityData, cityLong, pos, state);
            return;
        }
        // 普通玩家内城破坏: record damage + decT.
        cityData.addDamage(cityLong, pos, state, level.m_46467_());
        // Each ordinary break costs this player 25 tolerance in this city. A matching re-placement
        // in onBlockPlace gives the same 25 back.
        cityData.decreaseTolerance(cityLong, player.m_20148_(), 25);

        // 另记该城内的个人 VANDALISM violation.
        if (player instanceof ServerPlayer sp) {
            CitySites.City vandalCity = CrimeHandler.cityAt(level, pos);
            if (vandalCity != null) {
                LawWitnesses.later(sp, vandalCity, Deed.VANDALISM);
            }
        }
        // The logged tolerance is read after the decrease above, so it already includes the 25
        // deduction.
        AlviDor.LOGGER.debug(
                "[City] {} broke {} in city {}. Tol={}",
                player.m_7755_().getString(), pos, cityLong,
                cityData.getTolerance(cityLong, player.m_20148_()));
    }

    /**
     * 爆炸波及的城内方块: 下一 tick 统一检查, 已变空气且非玩家自放者记 damage (立即可修).
     * 有主爆炸对该玩家每城只扣一次 tolerance; 每城最多指派 4 个 cityman 修复.
     */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // 从 Explosion 提取 owner Player 作 tolerance 扣除目标.
        Player player = null;
        // Only a Player returned by m_252906_ that fails the m_5833_ check is charged. Any other
        // source leaves player null, so damage is still recorded but no tolerance is deducted.
        if (event.getExplosion().m_252906_() instanceof Player p && !p.m_5833_()) {
            player = p;
        }
        // Copied into a final local because the deferred lambda captures it.
        final Player finalPlayer = player;
        // 只收集落在某个城内的方块, 并记下各自所属城市.
        CityData cityData = CityData.get(level);
        // These are three parallel lists: index i in each describes one affected block, its city
        // and its state before the blast.
        List<Long> cityLongs = new ArrayList<>();
        List<BlockPos> posList = new ArrayList<>();
        List<BlockState> states = new ArrayList<>();
        for (BlockPos p : event.getAffectedBlocks()) {
            // The state is read before the blast changes the world, and it is later stored as the
            // original to restore.
            BlockState s = level.m_8055_(p);
            if (s.m_60795_() || isTrivialTerritoryBlock(s)) continue;
            var cityOpt = cityData.findCity(p);
            if (cityOpt.isEmpty()) continue;
            cityLongs.add(cityOpt.get());
            posList.add(p.m_7949_());
            states.add(s);
        }
        if (cityLongs.isEmpty()) return;
        // 所有方块打包进 1 个延后任务; repair 指派按 cityLong 分别计数.
        level.m_7654_().m_6937_(new TickTask(
            level.m_7654_().m_129921_() + 1, () -> {
                long now = level.m_46467_();
                Set<Long> toleranceHit = new HashSet<>();
                Map<Long, Integer> repairCount = new HashMap<>();
                for (int i = 0; i < cityLongs.size(); i++) {
                    long cityLong = cityLongs.get(i);
                    BlockPos pos = posList.get(i);
                    BlockState st = states.get(i);
                    // Only positions whose current state now passes m_60795_ count. Blocks that
                    // survived the blast are skipped.
                    if (!level.m_8055_(pos).m_60795_()) continue;
                    // A player-placed mark is consumed without recording damage, the same rule as
                    // for breaks.
                    if (cityData.unmarkPlayerPlaced(cityLong, pos)) continue;
                    cityData.addDamage(cityLong, pos, st, now - 300L);
                    // HashSet.add is true only the first time a city is seen, so the owner loses
                    // 60 once per city per explosion. For example, 12 blocks in city A and 3 in
                    // city B give one deduction in each city.
                    if (finalPlayer != null && toleranceHit.add(cityLong)) {
                        cityData.decreaseTolerance(cityLong, finalPlayer.m_20148_(), 60);
                    }
                    // The counter rises only when an assignment succeeds, so later blocks keep
                    // trying until 4 repairers have been given blocks in that city. The remaining
                    // blocks stay as damage entries only.
                    int assigned = repairCount.getOrDefault(cityLong, 0);
                    if (assigned < 4) {
                        if (tryAssignExplosionRepair(level, cityLong, pos, st, finalPlayer)) {
                            repairCount.put(cityLong, assigned + 1);
                        }
                    }
                }
            }));
    }

    /**
     * 玩家在城内落方块: 若该处有 damage 且放的是原类型 (恢复原状) → 清 damage + incT;
     * 类型不符 → 放行, damage 保留. 无 damage 记录时城墙 zone 拒绝 (client snap back),
     * 其他位置记 placed-tracking.
     */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Placements by non-player entities are ignored.
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_5833_()) return;

        BlockPos pos = event.getPos();
        CityData cityData = CityData.get(level);
        Optional<Long> cityOpt = cityData.findCity(pos);
        if (cityOpt.isEmpty()) return;
        long cityLong = cityOpt.get();

        // 有修建权的玩家: 直接记 placed-tracking, cityman 不修玩家自放的东西.
        if (Territories.canModify(level, player, pos)) {
            cityData.markPlayerPlaced(cityLong, pos);
            return;
        }

        // 玩家在被毁位置落方块: 与 original 同类型 → 清 damage; 否则 damage 维持.
        Optional<PendingDamage> existing = cityData.getDamagesCopy(cityLong).stream()
                .filter(d -> d.pos.equals(pos)).findFirst();
        if (existing.isPresent()) {
            PendingDamage dmg = existing.get();
            // Blocks are compared rather than whole states, so any state of the original block
            // counts as restoring it.
            if (event.getPlacedBlock().m_60734_().equals(dmg.original.m_60734_())) {
                cityData.removeDamage(cityLong, pos);
                if (!player.m_7500_()) {
                    cityData.increaseTolerance(cityLong, player.m_20148_(), 25);
                }
            }
            // A damaged position always returns here, whether or not the block matched. It is
            // never marked as player-placed and never checked against the wall zone, so placing
            // over damage is not cancelled.
            return;
        }
        // 城墙 zone 非创造玩家无权落方块. Snap back 之.
        if (!player.m_7500_() && isWallZone(level, pos)) {
            event.setCanceled(true);
            if (player instanceof ServerPlayer sp) {
                // The update packet sends the server's block at pos to this client, replacing the
                // block the client already showed.
                sp.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(level, pos));
                sp.f_36095_.m_150429_();
                sp.m_5661_(
                        Component.m_237115_("alvidor.msg.city.wall_protected"), true);
            }
            return;
        }
        // Plain place: record tracking so subsequent break clears damage.
        cityData.markPlayerPlaced(cityLong, pos);
    }

    /** 琐碎方块 (血迹 / 干草及几种 vanilla 方块) 不进城市破坏记录. */
    private static boolean isTrivialTerritoryBlock(BlockState state) {
        Block b = state.m_60734_();
        // The built block registry has no blood blocks (blood is particles there), so only the
        // grass blocks remain to test.
        return b == KenshiBlocks.DRY_GRASS.get()
            || b == Blocks.f_50034_
            || b == Blocks.f_50359_
            || b == Blocks.f_50035_
            || b == Blocks.f_50360_
            || b == Blocks.f_50036_;
    }

    /** 按城市中心坐标缓存 {@link CityPlan}. */
    private static final Map<Long, CityPlan> PLAN_CACHE
            = new HashMap<>();
    /** 清空 plan 缓存. */
    public static void clearAll() { PLAN_CACHE.clear(); }

    private static CityPlan planOf(
            CitySites.City c, long seed) {
        // The centre x fills the high 32 bits and z the low 32. For cx = 1 and cz = -1 the key is
        // 0x1FFFFFFFF.
        long key = ((long) c.cx() << 32) ^ (c.cz() & 0xFFFFFFFFL);
        // computeIfAbsent builds the plan once per key and reuses it until clearAll empties the
        // map.
        return PLAN_CACHE.computeIfAbsent(key, k -> CityPlan.of(c, seed));
    }

    /** pos 是否落在附近某 town 的城墙/塔/门 zone 内. */
    private static boolean isWallZone(ServerLevel level,
            BlockPos pos) {
        // Without an active biome source no city sites can be located, so no position counts as
        // wall.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return false;
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        // Only town() sites are checked. The first plan whose zone at this x/z column is WALL,
        // TOWER or GATE returns true, so y plays no part.
        for (CitySites.City c : CitySites.nearby(
                level.m_7328_(), pos.m_123341_(), pos.m_123343_(), tdf)) {
            if (!c.town()) continue;
            CityPlan plan = planOf(c, level.m_7328_());
            CityPlan.Zone zone = plan.zoneAt(pos.m_123341_(), pos.m_123343_());
            if (zone == CityPlan.Zone.WALL
                    || zone == CityPlan.Zone.TOWER
                    || zone == CityPlan.Zone.GATE) {
                return true;
            }
        }
        return false;
    }

    /** 创造模式破坏城内方块后, 让 40×10×40 范围内最近的空闲 cityman 直接接 repair task
     *  (排除 knockedOut 和已有 repair task 者). */
    private static void assignCreativeRepair(ServerLevel level, CityData cityData,
                                             long cityLong, BlockPos pos, BlockState state) {
        AABB box = new AABB(pos).m_82377_(40.0, 10.0, 40.0);
        // Candidates must belong to this same city, pass m_6084_, not be knocked out and have no
        // repair task already.
        List<KenshiMobBase> citizens = level.m_6443_(
                KenshiMobBase.class, box,
                m -> m.isCitizen() && m.getCityOriginLong() == cityLong
                        && m.m_6084_() && !m.isKnockedOut()
                        && !m.hasRepairTask());
        if (citizens.isEmpty()) return;
        // Picks the candidate with the smallest m_20275_ value to pos's coordinates.
        KenshiMobBase closest = citizens.stream()
                .min(Comparator.comparingDouble(m ->
                        m.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())))
                .orElse(null);
        if (closest == null) return;
        closest.say(KenshiSpeech.citizenCreativeMutter(closest.getRng()));
        closest.assignRepair(pos, state);
    }

    /** 爆炸后指派 repair: 优先最近的无目标 cityman; 全部有目标时取离 attacker 最远者
     *  (attacker = null 时任取一个), 清除其目标后指派. */
    private static boolean tryAssignExplosionRepair(ServerLevel level, long cityLong, BlockPos pos,
                                                  BlockState state, Player attacker) {
        // This search box is wider than in the creative case: 60, 15, 60 here against 40, 10, 40
        // there.
        AABB box = new AABB(pos).m_82377_(60.0, 15.0, 60.0);
        List<KenshiMobBase> citizens = level.m_6443_(
                KenshiMobBase.class, box,
                m -> m.isCitizen() && m.getCityOriginLong() == cityLong
                        && m.m_6084_() && !m.isKnockedOut()
                        && !m.hasRepairTask());
        if (citizens.isEmpty()) return false;
        // 先找最近的无目标 cityman.
        KenshiMobBase repairer = citizens.stream()
                .filter(m -> m.m_5448_() == null)
                .min(Comparator.comparingDouble(m ->
                        m.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())))
                .orElse(null);
        if (repairer == null) {
            // fallback: 离 attacker 最远的 cityman, 放弃当前目标去修
            repairer = citizens.stream()
                    .max(Comparator.comparingDouble(m -> attacker != null ? m.m_20270_(attacker) : 0))
                    .orElse(null);
            // m_6710_(null) is called on the chosen mob before it is given the repair.
            if (repairer != null) repairer.m_6710_(null);
        }
        if (repairer != null) {
            repairer.assignRepair(pos, state);
            // Returning true tells the explosion task to count this assignment toward its limit of
            // 4 per city.
            return true;
        }
        return false;
    }
}
