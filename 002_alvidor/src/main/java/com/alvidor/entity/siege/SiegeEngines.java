/*
 * Keeps a server-side registry of siege engine block entities for each level, indexed both by
 * engine UUID and by an integer handle from a shared counter that starts at HANDLE_BASE. The
 * lookups get, byHandle, within and all return only engines whose isAlive holds. engineAt maps an
 * engine or frame block back to its engine, and visibleFrom relies on it to accept a ray that hits
 * the engine itself. walkTarget lets one int name either an engine handle or an ordinary entity
 * id, and resolves it to a position to walk to.
 */
package com.alvidor.entity.siege;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.MultiblockFrameBlock;
import com.alvidor.block.siege.SiegeEngineBlock;
import com.alvidor.block.siege.SiegeEngineBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.Level;

/**
 * 攻城器械注册表 + 句柄空间。
 * <p>仅服务端登记；按 level 分桶（WeakHashMap），句柄自 {@link #HANDLE_BASE} 起递增。
 */
public final class SiegeEngines {
    private SiegeEngines() {}

    /** 句柄基：器械句柄从 1<<30 起。 */
    public static final int HANDLE_BASE = 1 << 30;

    /**
     * A single counter is shared by every level. getAndIncrement hands out distinct handles even
     * when called from several threads.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(HANDLE_BASE);

    /** 从 HANDLE_BASE 起递增分配句柄。 */
    public static int nextHandle() {
        return NEXT.getAndIncrement();
    }

    private static final class Index {
        final Map<UUID, SiegeEngineBlockEntity> byId = new HashMap<>();
        final Map<Integer, SiegeEngineBlockEntity> byHandle = new HashMap<>();
    }

    /**
     * Levels are weak keys, so the index of a level nobody else references can be collected
     * without an explicit remove.
     */
    private static final Map<Level, Index> LEVELS = new WeakHashMap<>();

    public static void add(SiegeEngineBlockEntity be) {
        Level l = be.m_58904_();
        // Client-side levels are never indexed, so every lookup on them finds nothing.
        if (l == null || l.m_5776_()) return;
        Index ix = LEVELS.computeIfAbsent(l, k -> new Index());
        ix.byId.put(be.engineId(), be);
        ix.byHandle.put(be.handle(), be);
    }

    public static void remove(SiegeEngineBlockEntity be) {
        Level l = be.m_58904_();
        if (l == null) return;
        Index ix = LEVELS.get(l);
        if (ix == null) return;
        // The two-argument remove deletes an entry only if the key still maps to this very block
        // entity. A newer engine registered under the same id or handle is left in place.
        ix.byId.remove(be.engineId(), be);
        ix.byHandle.remove(be.handle(), be);
    }

    @javax.annotation.Nullable
    public static SiegeEngineBlockEntity get(Level l, @javax.annotation.Nullable UUID id) {
        if (id == null) return null;
        Index ix = LEVELS.get(l);
        SiegeEngineBlockEntity be = ix != null ? ix.byId.get(id) : null;
        // Entries stay in the maps until remove runs, so liveness is checked on every read.
        return be != null && be.isAlive() ? be : null;
    }

    /** 句柄反查；低于 HANDLE_BASE 的不是器械句柄，返 null。 */
    @javax.annotation.Nullable
    public static SiegeEngineBlockEntity byHandle(Level l, int handle) {
        // Handles start at 1 << 30, which is 1073741824. Smaller values are rejected without a
        // lookup.
        if (handle < HANDLE_BASE) return null;
        Index ix = LEVELS.get(l);
        SiegeEngineBlockEntity be = ix != null ? ix.byHandle.get(handle) : null;
        return be != null && be.isAlive() ? be : null;
    }

    /** box 内（按器械中心判）的存活器械。 */
    public static java.util.List<SiegeEngineBlockEntity> within(Level l, net.minecraft.world.phys.AABB box) {
        java.util.List<SiegeEngineBlockEntity> out = new java.util.ArrayList<>();
        Index ix = LEVELS.get(l);
        if (ix == null) return out;
        for (SiegeEngineBlockEntity be : ix.byId.values())
            if (be.isAlive() && box.m_82390_(be.center())) out.add(be);
        return out;
    }

    /** 本 level 全部存活器械。 */
    public static java.util.List<SiegeEngineBlockEntity> all(Level l) {
        Index ix = LEVELS.get(l);
        if (ix == null) return new java.util.ArrayList<>();
        java.util.List<SiegeEngineBlockEntity> out = new java.util.ArrayList<>(ix.byId.size());
        for (SiegeEngineBlockEntity be : ix.byId.values()) if (be.isAlive()) out.add(be);
        return out;
    }

    /**
     * 方块处的器械：器械本体方块直接取其 BE；框架方块经 findMaster 找本体。找不到 → null。
     */
    @javax.annotation.Nullable
    public static SiegeEngineBlockEntity engineAt(Level l, net.minecraft.core.BlockPos clicked) {
        net.minecraft.world.level.block.state.BlockState cs = l.m_8055_(clicked);
        // The engine block itself carries the block entity, so it is read at the clicked position.
        if (cs.m_60734_() instanceof SiegeEngineBlock)
            return l.m_7702_(clicked) instanceof SiegeEngineBlockEntity be && be.isAlive() ? be : null;
        if (!cs.m_60713_(KenshiBlocks.SIEGE_ENGINE_FRAME.get())) return null;
        // A frame block holds no engine data, so the master block is located first and its block
        // entity is used.
        net.minecraft.core.BlockPos master = MultiblockFrameBlock.findMaster(l, clicked);
        return master != null && l.m_7702_(master) instanceof SiegeEngineBlockEntity be && be.isAlive() ? be : null;
    }

    /**
     * 从 eye 到器械位置上方 1 格的视线：无阻挡，或首个命中的方块属于该器械，即可见。
     */
    public static boolean visibleFrom(Level l, net.minecraft.world.phys.Vec3 eye, SiegeEngineBlockEntity be) {
        net.minecraft.world.phys.Vec3 at = be.position().m_82520_(0, 1.0D, 0);
        net.minecraft.world.phys.BlockHitResult r = l.m_45547_(
                new net.minecraft.world.level.ClipContext(eye, at,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, null));
        // Frame blocks also resolve through engineAt, so a ray stopped by any part of the target
        // engine still counts as a clear view.
        return r.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS
                || engineAt(l, r.m_82425_()) == be;
    }

    /** 竖直方向的容差：高度差超出此值的部分才计入距离。 */
    private static final double CREW_AIRY_DY = 6.0D;

    /** 实体到 crew 点的平方距离（竖直差先扣除 CREW_AIRY_DY）。 */
    public static double crewReach2(net.minecraft.world.entity.Entity e,
            net.minecraft.world.phys.Vec3 crew) {
        double dx = e.m_20185_() - crew.f_82479_;
        double dz = e.m_20189_() - crew.f_82481_;
        // Example: a height gap of 8 counts only as 2, so with dx 3 and dz 4 the result is 9 + 16
        // + 4 = 29. Any gap of 6 or less adds nothing.
        double dy = Math.max(0.0D, Math.abs(e.m_20186_() - crew.f_82480_) - CREW_AIRY_DY);
        return dx * dx + dz * dz + dy * dy;
    }

    /**
     * 句柄→步行目标：器械句柄给 crew 点，其余按实体 id 取存活实体的位置；无效 → null。
     */
    public static net.minecraft.world.phys.Vec3 walkTarget(Level l, int id) {
        // A negative id is invalid both as a handle and as an entity id.
        if (id < 0) return null;
        SiegeEngineBlockEntity be = byHandle(l, id);
        // If no live engine owns this handle, the id falls through to the entity lookup below.
        if (be != null) {
            net.minecraft.world.phys.Vec3 crew = be.crewPoint();
            // y 取 crew 点高度与该列地表高度的较小者
            int mx = net.minecraft.util.Mth.m_14107_(crew.f_82479_), mz = net.minecraft.util.Mth.m_14107_(crew.f_82481_);
            int top = l.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, mx, mz);
            // Example: with a crew point at y 80 over a surface at 72 the target y is 72, while a
            // crew point at 64 under that surface keeps 64.
            return new net.minecraft.world.phys.Vec3(crew.f_82479_, Math.min(crew.f_82480_, top), crew.f_82481_);
        }
        net.minecraft.world.entity.Entity e = l.m_6815_(id);
        return e != null && e.m_6084_() ? e.m_20182_() : null;
    }

}
