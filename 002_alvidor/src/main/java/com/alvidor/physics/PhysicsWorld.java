/*
 * Wraps one Jolt physics system whose X and Z coordinates are shifted by a per-cell origin, so
 * float positions stay small near the cell centre. The constructor sets up two object layers that
 * share one broad-phase layer, along with gravity, solver settings, a temp allocator and a worker
 * pool. step advances the system by a fixed 0.05 s. addStatics turns the block collision boxes
 * near an area into one static compound body, using a coverage set from newCoverage to skip blocks
 * already taken. removeBody undoes such a body by id, and close releases the pool, the allocator
 * and the system.
 */
package com.alvidor.physics;

import com.github.stephengold.joltjni.Body;
import com.github.stephengold.joltjni.BodyCreationSettings;
import com.github.stephengold.joltjni.BodyInterface;
import com.github.stephengold.joltjni.BoxShape;
import com.github.stephengold.joltjni.BroadPhaseLayerInterfaceTable;
import com.github.stephengold.joltjni.JobSystem;
import com.github.stephengold.joltjni.JobSystemThreadPool;
import com.github.stephengold.joltjni.ObjectLayerPairFilterTable;
import com.github.stephengold.joltjni.ObjectVsBroadPhaseLayerFilter;
import com.github.stephengold.joltjni.ObjectVsBroadPhaseLayerFilterTable;
import com.github.stephengold.joltjni.PhysicsSettings;
import com.github.stephengold.joltjni.PhysicsSystem;
import com.github.stephengold.joltjni.ShapeRefC;
import com.github.stephengold.joltjni.ShapeResult;
import com.github.stephengold.joltjni.StaticCompoundShapeSettings;
import com.github.stephengold.joltjni.TempAllocator;
import com.github.stephengold.joltjni.TempAllocatorImpl;
import com.github.stephengold.joltjni.Vec3;
import com.github.stephengold.joltjni.enumerate.EActivation;
import com.github.stephengold.joltjni.enumerate.EMotionType;
import com.alvidor.AlviDor;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Один физический мир Jolt на ячейку. Тела едут в СВОИХ
 * координатах (origin-сдвиг ячейки); вход/выход — через {@link #localX}.
 */
public final class PhysicsWorld {

    /**
     * Object layer ids: moving bodies collide with each other and with statics, while
     * static-static pairs are disabled in the constructor. Both layers map to broad-phase layer 0.
     */
    public static final int LAYER_MOVING = 0;
    public static final int LAYER_STATIC = 1;

    /** Полу-радиус AABB вокруг NPC, в котором строятся статики. */
    private static final int STATIC_RADIUS_XZ = 4;
    private static final int STATIC_RADIUS_Y = 3;
    /** Защита от вырождения AABB (слишком большой габарит не строится). */
    private static final double MAX_STATIC_SPAN = 48;
    /**
     * Number of collision steps Jolt splits each fixed update into.
     */
    private static final int COLLISION_STEPS = 4;

    /**
     * Cell centre in world coordinates, subtracted by localX and localZ. Y has no origin, so
     * heights pass through unchanged apart from the float cast.
     */
    public final double originX;
    public final double originZ;

    private final PhysicsSystem system;
    private final TempAllocator temp;
    private final JobSystem jobs;
    /**
     * Use count changed by PhysicsWorlds.acquire and release; it is package-private so that class
     * can reach it.
     */
    int users;

    /** AABB годен для построения геометрии: все его координаты конечны. */
    public static boolean finite(AABB b) {
        // A NaN or infinite coordinate would make the block range in addStatics meaningless, so
        // such a region is refused before any scan.
        return Double.isFinite(b.f_82288_) && Double.isFinite(b.f_82289_)
                && Double.isFinite(b.f_82290_) && Double.isFinite(b.f_82291_)
                && Double.isFinite(b.f_82292_) && Double.isFinite(b.f_82293_);
    }

    PhysicsWorld(double originX, double originZ) {
        this.originX = originX;
        this.originZ = originZ;

        int numObjLayers = 2;
        int numBpLayers = 1;

        // The explicit static-static disable means static bodies never test against each other.
        ObjectLayerPairFilterTable ovo = new ObjectLayerPairFilterTable(numObjLayers);
        ovo.enableCollision(LAYER_MOVING, LAYER_MOVING);
        ovo.enableCollision(LAYER_MOVING, LAYER_STATIC);
        ovo.disableCollision(LAYER_STATIC, LAYER_STATIC);

        BroadPhaseLayerInterfaceTable bp =
                new BroadPhaseLayerInterfaceTable(numObjLayers, numBpLayers);
        bp.mapObjectToBroadPhaseLayer(LAYER_MOVING, 0);
        bp.mapObjectToBroadPhaseLayer(LAYER_STATIC, 0);

        ObjectVsBroadPhaseLayerFilter ovb =
                new ObjectVsBroadPhaseLayerFilterTable(bp, numBpLayers, ovo, numObjLayers);

        system = new PhysicsSystem();
        // Capacity limits: up to 2048 bodies, 8192 body pairs and 4096 contact constraints; 0 body
        // mutexes leaves that count to Jolt's default.
        system.init(2048, 0, 8192, 4096, bp, ovb, ovo);
        system.setGravity(0f, -9.81f, 0f);

        // Settings are fetched, adjusted and written back: 10 velocity and 2 position iterations,
        // and sleep after 0.5 s below 0.03 point velocity.
        PhysicsSettings settings = system.getPhysicsSettings();
        settings.setNumVelocitySteps(10);
        settings.setNumPositionSteps(2);
        settings.setTimeBeforeSleep(0.5f);
        settings.setPointVelocitySleepThreshold(0.03f);
        settings.setSpeculativeContactDistance(0.06f);
        settings.setPenetrationSlop(0.01f);
        system.setPhysicsSettings(settings);

        // 4 MiB of scratch memory, plus a pool of 8 threads with room for 2048 jobs and 2
        // barriers; both are passed to every update.
        temp = new TempAllocatorImpl(4 * 1024 * 1024);
        jobs = new JobSystemThreadPool(2048, 8, 2);
    }

    public PhysicsSystem system() {
        return system;
    }

    public BodyInterface bodies() {
        return system.getBodyInterface();
    }

    /** Мировая (overworld) координата → координата поля СВОЕЙ ячейки. */
    public float localX(double worldX) {
        // Example: with originX 6144, worldX 6150.5 gives 6.5. Subtracting in double before the
        // cast keeps the precision a float world coordinate would lose.
        return (float) (worldX - originX);
    }

    /** Мировая (overworld) координата → координата поля СВОЕЙ ячейки. */
    public float localZ(double worldZ) {
        return (float) (worldZ - originZ);
    }

    /** Один шаг симуляции на 0,05 с; ненулевые флаги ошибок пишутся в лог. */
    public void step() {
        // The step is a fixed 0.05 s whatever real time has passed. A non-zero result holds Jolt
        // error flags; it is logged and the world keeps running.
        int error = system.update(0.05f, COLLISION_STEPS, temp, jobs);
        if (error != 0) {
            AlviDor.LOGGER.warn("[physics] update вернул флаги ошибок {}", error);
        }
    }

    /**
     * Новый пустой набор покрытых блоков для {@link #addStatics}.
     */
    public static LongSet newCoverage() {
        // Passing the same set to several addStatics calls keeps any block from being built into
        // more than one body.
        return new LongOpenHashSet();
    }

    /**
     * Строит одно статическое тело из коллизионных боксов блоков вокруг
     * {@code around} (с запасом): каждый бокс — отдельный {@link BoxShape}
     * в одном {@link StaticCompoundShapeSettings}.
     * <p>
     * {@code covered} — набор упакованных позиций уже учтённых блоков; такие
     * блоки пропускаются, новые в него добавляются.
     *
     * @return id тела или -1, если строить нечего или не удалось
     */
    public int addStatics(Level level, AABB around, LongSet covered) {
        // The area is widened by the STATIC_RADIUS values. The region is then refused if it is
        // non-finite or any extent is above MAX_STATIC_SPAN. For example, a 45-wide box plus 4 on
        // each side gives 53 and is refused.
        AABB region = around.m_82377_(STATIC_RADIUS_XZ, STATIC_RADIUS_Y, STATIC_RADIUS_XZ);
        if (!finite(region)
                || region.m_82362_() > MAX_STATIC_SPAN
                || region.m_82376_() > MAX_STATIC_SPAN
                || region.m_82385_() > MAX_STATIC_SPAN) {
            AlviDor.LOGGER.warn(
                    "[physics] статика не строится: габарит тела сломан {}", around);
            return -1;
        }

        StaticCompoundShapeSettings compound = new StaticCompoundShapeSettings();
        // Держит ссылки на формы, пока составная форма не создана
        List<ShapeRefC> keep = new ArrayList<>();

        // The region centre becomes the body position. Each box offset below is relative to it, so
        // the compound's parts keep small coordinates.
        double cx = region.m_82399_().f_82479_;
        double cy = region.m_82399_().f_82480_;
        double cz = region.m_82399_().f_82481_;
        int count = 0;
        for (BlockPos pos : BlockPos.m_121976_(
                (int) Math.floor(region.f_82288_), (int) Math.floor(region.f_82289_),
                (int) Math.floor(region.f_82290_), (int) Math.floor(region.f_82291_),
                (int) Math.floor(region.f_82292_), (int) Math.floor(region.f_82293_))) {
            // Через long — позиция из перебора изменяемая
            if (!covered.add(pos.m_121878_())) {
                // The block is already covered, by this call or an earlier one with the same set.
                // It is skipped even if it has changed since.
                continue;
            }
            VoxelShape shape = level.m_8055_(pos)
                    .m_60742_(level, pos, CollisionContext.m_82749_());
            if (shape.m_83281_()) {
                continue;
            }
            for (AABB box : shape.m_83299_()) {
                // Half extents of each box, which is what BoxShape takes.
                float hx = (float) (box.m_82362_() / 2);
                float hy = (float) (box.m_82376_() / 2);
                float hz = (float) (box.m_82385_() / 2);
                // Boxes thinner than 0.002 on any axis are dropped.
                if (hx < 0.001f || hy < 0.001f || hz < 0.001f) {
                    continue;
                }
                // The convex radius is at most 0.04 and at most half the smallest half extent. A
                // full block (half 0.5) gets 0.04, while a box with hy 0.03125 gets 0.015625.
                float round = Math.min(0.04f, Math.min(hx, Math.min(hy, hz)) * 0.5f);
                BoxShape piece = new BoxShape(new Vec3(hx, hy, hz), round);
                keep.add(piece.toRefC());
                // Box centre is the block position plus the box minimum plus the half extent,
                // minus the region centre. Example: block x 10, box min 0, hx 0.5 and cx 12 give
                // an offset of -1.5.
                compound.addShape(
                        (float) (pos.m_123341_() + box.f_82288_ + hx - cx),
                        (float) (pos.m_123342_() + box.f_82289_ + hy - cy),
                        (float) (pos.m_123343_() + box.f_82290_ + hz - cz),
                        piece);
                count++;
            }
        }
        // When no box is found, no body is made, yet the scanned blocks stay in covered.
        if (count == 0) {
            return -1;
        }
        // Region height is at most 48, so at most 24 below the centre. The stub at -100 therefore
        // lies well outside any scanned block.
        if (count == 1) {
            // Крошечный бокс-заглушка далеко внизу, чтобы в составе было больше одной части.
            compound.addShape(0f, -100f, 0f, new BoxShape(new Vec3(0.1f, 0.1f, 0.1f), 0.01f));
        }

        // On error -1 is returned, but covered already holds these blocks, so later calls with the
        // same set will not retry them.
        ShapeResult result = compound.create();
        if (result.hasError()) {
            AlviDor.LOGGER.warn("[physics] статика из {} боксов отвергнута: {}",
                    count, result.getError());
            return -1;
        }
        // The body sits at the region centre, in cell-local X and Z but in world Y, with friction
        // 0.6.
        BodyCreationSettings settings = new BodyCreationSettings()
                .setShape(result.get())
                .setPosition(localX(cx), (float) cy, localZ(cz))
                .setMotionType(EMotionType.Static)
                .setObjectLayer(LAYER_STATIC)
                .setFriction(0.6f);
        Body body = bodies().createBody(settings);
        // The body is added without activation, since static bodies do not simulate. The broad
        // phase is then rebuilt, a cost paid on every successful call.
        bodies().addBody(body, EActivation.DontActivate);
        system.optimizeBroadPhase();
        return body.getId();
    }

    /** Удаляет тело (no-op при отрицательном id). */
    public void removeBody(int bodyId) {
        // Negative ids, such as the -1 from addStatics, are ignored, so that result can be passed
        // straight back. Each body is removed from the system before it is destroyed.
        if (bodyId >= 0) {
            bodies().removeBody(bodyId);
            bodies().destroyBody(bodyId);
        }
    }

    /**
     * Called by PhysicsWorlds when the last user releases this world, or from closeAll.
     */
    void close() {
        jobs.close();
        temp.close();
        system.close();
    }
}
