/*
 * Builds a Jolt ragdoll from an array of bone definitions and keeps it in step with the Minecraft
 * world around it. The constructor turns each bone into a rounded box body, ties children to
 * parents with swing-twist constraints, turns off collisions between related or overlapping bones,
 * adds the ragdoll to the physics system and can give it an initial push. After that, tick() loads
 * more static world geometry whenever the bodies leave the region loaded so far, active() decides
 * whether the simulation should keep running, and read() copies poses out. Jolt positions are
 * local to world.originX and originZ, and each reader adds them back. close() releases the bodies
 * and native objects and does nothing on a second call.
 */
package com.alvidor.physics;

import com.github.stephengold.joltjni.BodyInterface;
import com.github.stephengold.joltjni.BoxShape;
import com.github.stephengold.joltjni.CollisionGroup;
import com.github.stephengold.joltjni.GroupFilterTable;
import com.github.stephengold.joltjni.MassProperties;
import com.github.stephengold.joltjni.Part;
import com.github.stephengold.joltjni.Quat;
import com.github.stephengold.joltjni.RVec3;
import com.github.stephengold.joltjni.Ragdoll;
import com.github.stephengold.joltjni.RagdollRef;
import com.github.stephengold.joltjni.RagdollSettings;
import com.github.stephengold.joltjni.ShapeRefC;
import com.github.stephengold.joltjni.Skeleton;
import com.github.stephengold.joltjni.SwingTwistConstraintSettings;
import com.github.stephengold.joltjni.enumerate.EActivation;
import com.github.stephengold.joltjni.enumerate.EMotionQuality;
import com.github.stephengold.joltjni.enumerate.EMotionType;
import com.github.stephengold.joltjni.enumerate.EOverrideMassProperties;
import com.alvidor.AlviDor;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Рэгдолл из тел Jolt: коробки по костям скелета, связанные с родителями шарнирами swing-twist.
 * По мере движения подгружает вокруг себя статику мира и отдаёт позы костей через {@link #read}.
 */
public final class JoltRagdoll {
    /** Сколько позиционных итераций solver'а на тело. */
    private static final int POSITION_STEPS = 6;
    /** Запас к сумме средних полуразмеров двух костей, при котором они считаются пересекающимися. */
    private static final float OVERLAP_MARGIN = 0.03F;
    /** Доля толчка, добавляемая к скорости тела, и её предел. */
    private static final float KICK_SHARE = 0.5F;
    /**
     * Caps the added speed: a push of length 20 gives min(6, 20 * 0.5) = 6, not 10.
     */
    private static final float MAX_KICK = 6.0F;
    /** Множитель горизонтального толчка для самой нижней и самой верхней кости при опрокидывании. */
    private static final float TOPPLE_FEET = 0.25F;
    /**
     * Above 1, so the highest bone moves faster sideways than the shove itself, which tips the
     * body over.
     */
    private static final float TOPPLE_HEAD = 1.4F;
    /** Усиление и предельная скорость подтягивания к точке привязи. */
    private static final float TETHER_GAIN = 6.0F;
    /**
     * Example: when the center is 0.5 beyond the slack, the wanted speed is min(4, 0.5 * 6) = 3.
     */
    private static final float TETHER_MAX_SPEED = 4.0F;

    /**
     * Одна кость скелета в мировых координатах.
     * @param parent индекс родительской кости, или отрицательный для корня.
     * @param center центр тела.
     * @param rotation ориентация тела.
     * @param half полуразмеры коробки.
     * @param mass масса тела.
     * @param joint точка шарнира к родителю.
     * @param twistAxis ось скручивания шарнира.
     * @param twistDeg предел скручивания в градусах в обе стороны.
     * @param swingDeg половина угла конуса отклонения в градусах.
     */
    public record BoneDef(int parent, Vector3d center, Quaternionf rotation, Vector3f half,
                          float mass, Vector3d joint, Vector3f twistAxis, float twistDeg, float swingDeg) {
    }

    private final PhysicsWorld world;
    private final Level level;
    private final RagdollRef ragdoll;
    /**
     * Body ids in the order the ragdoll returns them; topple pairs bodyIds[i] with bones[i].
     */
    private final int[] bodyIds;
    /**
     * Ids returned by each addStatics call; close() removes them from the world.
     */
    private final List<Integer> statics = new ArrayList<>();
    /**
     * Passed to every addStatics call, so successive loads share one coverage set.
     */
    private final LongSet covered = PhysicsWorld.newCoverage();
    /**
     * Holds the Java wrappers of native objects built for this ragdoll so they stay reachable
     * until close() closes them.
     */
    private final List<Object> keepAlive = new ArrayList<>();
    /** Область, для которой статика мира уже подгружена (с запасом). */
    private AABB loaded;
    /**
     * Center of the initial bounds; active() measures drift from this point.
     */
    private final Vec3 start;
    /**
     * Counts tick() calls since creation or since the last kick() or wake().
     */
    private int ticks;
    private boolean closed;

    /**
     * Reused scratch objects for reading body state; each call overwrites them.
     */
    private final RVec3 readPosition = new RVec3();
    private final Quat readRotation = new Quat();

    /**
     * Создаёт рэгдолл.
     * @param world физический мир.
     * @param level мир для подгрузки статики, или {@code null}.
     * @param bones кости; родитель задаётся индексом.
     * @param groupId идентификатор группы, передаётся в {@code createRagdoll}.
     * @param shove начальный толчок, или {@code null}.
     */
    public JoltRagdoll(PhysicsWorld world, Level level, BoneDef[] bones, int groupId, Vector3f shove) {
        this.world = world;
        this.level = level;
        final int n = bones.length;

        final Skeleton skeleton = new Skeleton();
        for (int i = 0; i < n; i++) {
            // Names come from the index, so each is unique; the parent link is given by index.
            final String name = "b" + i;
            if (bones[i].parent() < 0) {
                skeleton.addJoint(name);
            } else {
                skeleton.addJoint(name, bones[i].parent());
            }
        }
        skeleton.calculateParentJointIndices();
        keepAlive.add(skeleton);

        final RagdollSettings settings = new RagdollSettings();
        settings.setSkeleton(skeleton);
        // One part per bone in bone order, so parts[i] describes bones[i].
        settings.resizeParts(n);

        final Part[] parts = settings.getParts();
        for (int i = 0; i < n; i++) {
            final BoneDef b = bones[i];
            // Each half extent is floored at 0.01, so a zero or negative size still gives a valid
            // box.
            final float hx = Math.max(0.01F, b.half().x);
            final float hy = Math.max(0.01F, b.half().y);
            final float hz = Math.max(0.01F, b.half().z);
            // Convex radius is at most 0.02 and at most 40% of the smallest half extent: a
            // smallest extent of 0.05 gives min(0.02, 0.02) = 0.02, while 0.03 gives 0.012.
            final float round = Math.min(0.02F, Math.min(hx, Math.min(hy, hz)) * 0.4F);
            final BoxShape box = new BoxShape(new com.github.stephengold.joltjni.Vec3(hx, hy, hz), round);
            final ShapeRefC shapeRef = box.toRefC();
            keepAlive.add(shapeRef);

            final Part part = parts[i];
            part.setShape(shapeRef);
            // Only X and Z are shifted into the physics world's local frame; Y is used unchanged.
            part.setPosition(world.localX(b.center().x), (float) b.center().y, world.localZ(b.center().z));
            part.setRotation(new Quat(b.rotation().x, b.rotation().y, b.rotation().z, b.rotation().w));
            part.setMotionType(EMotionType.Dynamic);
            part.setObjectLayer(0);
            part.setFriction(0.6F);
            part.setRestitution(0.0F);
            part.setLinearDamping(0.15F);
            part.setAngularDamping(0.6F);
            part.setMaxAngularVelocity(25.0F);
            part.setMaxLinearVelocity(15.0F);
            part.setMotionQuality(EMotionQuality.LinearCast);
            part.setNumPositionStepsOverride(POSITION_STEPS);

            final MassProperties mass = shapeRef.getPtr().getMassProperties();
            // Mass is floored at 0.1, the shape's mass properties are scaled to it, and the result
            // is supplied as an override that carries both mass and inertia.
            mass.scaleToMass(Math.max(0.1F, b.mass()));
            part.setOverrideMassProperties(EOverrideMassProperties.MassAndInertiaProvided);
            part.setMassPropertiesOverride(mass);

            // Root bones get no constraint; every other part is tied to its parent at the bone's
            // joint point.
            if (b.parent() >= 0) {
                final SwingTwistConstraintSettings joint = new SwingTwistConstraintSettings();
                final RVec3 at = new RVec3(world.localX(b.joint().x), (float) b.joint().y,
                        world.localZ(b.joint().z));
                // Both constraint frames use the same world point and the same axes, so the joint
                // starts at rest in the built pose.
                joint.setPosition1(at);
                joint.setPosition2(at);
                final com.github.stephengold.joltjni.Vec3 twist =
                        new com.github.stephengold.joltjni.Vec3(b.twistAxis().x, b.twistAxis().y,
                                b.twistAxis().z);
                joint.setTwistAxis1(twist);
                joint.setTwistAxis2(twist);
                // Ось плоскости — перпендикуляр к оси скручивания.
                final Vector3f perpendicular = perpendicularTo(b.twistAxis());
                final com.github.stephengold.joltjni.Vec3 plane = new com.github.stephengold.joltjni.Vec3(
                        perpendicular.x, perpendicular.y, perpendicular.z);
                joint.setPlaneAxis1(plane);
                joint.setPlaneAxis2(plane);
                // Twist is symmetric: twistDeg 30 gives limits of -30 and +30 degrees in radians.
                // The same swingDeg sets both cone half angles, so the swing cone is round.
                joint.setTwistMinAngle((float) Math.toRadians(-b.twistDeg()));
                joint.setTwistMaxAngle((float) Math.toRadians(b.twistDeg()));
                joint.setNormalHalfConeAngle((float) Math.toRadians(b.swingDeg()));
                joint.setPlaneHalfConeAngle((float) Math.toRadians(b.swingDeg()));
                joint.setMaxFrictionTorque(0.8F);
                part.setToParent(joint);
            }
        }

        // Не сталкиваются родитель с ребёнком и кости, чьи примерные сферы пересекаются.
        final GroupFilterTable filter = new GroupFilterTable(n);
        keepAlive.add(filter);
        for (int i = 0; i < n; i++) {
            // The average half extent serves as a rough sphere radius: half sizes 0.1, 0.2, 0.3
            // give 0.2, so two such bones collide only when their centers are at least 0.2 + 0.2 +
            // 0.03 = 0.43 apart.
            final float ri = (bones[i].half().x + bones[i].half().y + bones[i].half().z) / 3.0F;
            // Each unordered pair is checked once, with j greater than i.
            for (int j = i + 1; j < n; j++) {
                final float rj = (bones[j].half().x + bones[j].half().y + bones[j].half().z) / 3.0F;
                final float reach = ri + rj + OVERLAP_MARGIN;
                if (bones[j].parent() == i || bones[i].parent() == j
                        || bones[i].center().distanceSquared(bones[j].center()) < reach * reach) {
                    filter.disableCollision(i, j);
                }
            }
        }
        for (int i = 0; i < n; i++) {
            // All parts share group 0 of the filter table and use their own index as the
            // sub-group, so the table entries for each pair i, j apply to those bodies.
            final CollisionGroup group = new CollisionGroup(filter, 0, i);
            keepAlive.add(group);
            parts[i].setCollisionGroup(group);
        }

        // These steps run after every part and constraint is set up and before createRagdoll
        // builds the bodies from the settings.
        settings.stabilize();
        settings.calculateConstraintPriorities();
        settings.calculateBodyIndexToConstraintIndex();
        keepAlive.add(settings);

        // The created ragdoll goes into keepAlive and is also held through a reference; close()
        // releases both.
        final Ragdoll created = settings.createRagdoll(groupId, 0L, world.system());
        keepAlive.add(created);
        this.ragdoll = created.toRef();
        ragdoll.addToPhysicsSystem(EActivation.Activate);
        this.bodyIds = ragdoll.getBodyIds();

        // A shove whose squared length is at most 1e-6 is skipped, and the bodies start at rest.
        if (shove != null && shove.lengthSquared() > 1.0E-6F) {
            topple(bones, shove);
        }

        // Statics are first loaded for the exact starting bounds, then the recorded region is
        // grown by 3 horizontally and 2 vertically, so tick() has room before it loads again.
        loaded = bounds();
        start = loaded.m_82399_();
        if (level != null) {
            statics.add(world.addStatics(level, loaded, covered));
        }
        loaded = loaded.m_82377_(3.0, 2.0, 3.0);
    }

    /** Идентификаторы тел рэгдолла. */
    int[] bodyIds() {
        return bodyIds;
    }

    /** Единичный вектор, перпендикулярный {@code direction}. */
    private static Vector3f perpendicularTo(Vector3f direction) {
        // The helper axis is world up unless the direction is nearly vertical (|y| at least 0.9),
        // where the cross product with up would be close to zero, so X is used instead.
        final Vector3f axis = Math.abs(direction.y) < 0.9F ? new Vector3f(0.0F, 1.0F, 0.0F)
                : new Vector3f(1.0F, 0.0F, 0.0F);
        return new Vector3f(direction).cross(axis).normalize();
    }

    public int parts() {
        return bodyIds.length;
    }

    /** Мировой AABB центров всех тел с запасом 0.3. */
    public AABB bounds() {
        // Bounds cover body centers only, not the box extents, which is why a 0.3 margin is added
        // at the end.
        final BodyInterface bodies = world.bodies();
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (int id : bodyIds) {
            bodies.getPosition(id, readPosition);
            // Only X and Z are local to the physics origin, so only they get the origin added
            // back.
            final double x = readPosition.xx() + world.originX;
            final double y = readPosition.yy();
            final double z = readPosition.zz() + world.originZ;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ).m_82400_(0.3);
    }

    public void tick() {
        ticks++;
        final AABB now = bounds();
        if (!PhysicsWorld.finite(now)) {
            // Позиции не конечны — статику не подгружаем.
            return;
        }
        // Вышел из подгруженной области — догрузить статику вокруг текущих границ.
        final AABB safe = loaded.m_82406_(1.5);
        // The loaded region is first shrunk by 1.5, so new statics are requested once either
        // corner of the current bounds comes within 1.5 of the loaded edge, not only after
        // crossing it.
        if (level != null && (!safe.m_82393_(now.f_82288_, now.f_82289_, now.f_82290_)
                || !safe.m_82393_(now.f_82291_, now.f_82292_, now.f_82293_))) {
            statics.add(world.addStatics(level, now, covered));
            // The new padded box is merged with the old region, so the recorded region only grows.
            loaded = loaded.m_82367_(now.m_82377_(3.0, 2.0, 3.0));
        }
    }

    public int ticks() {
        return ticks;
    }

    /**
     * Ends on the tick budget, on non-finite positions or on too much drift. For the first 5 ticks
     * it stays active even if every body sleeps; after that it stays active only while at least
     * one body is awake.
     */
    public boolean active(int maxTicks) {
        if (ticks >= maxTicks) {
            return false;
        }
        final AABB box = bounds();
        if (!PhysicsWorld.finite(box)) {
            return false;
        }
        final Vec3 c = box.m_82399_();
        // Слишком далеко ушёл от начальной точки — больше не активен.
        final double dx = c.f_82479_ - start.f_82479_;
        final double dz = c.f_82481_ - start.f_82481_;
        final double dy = c.f_82480_ - start.f_82480_;
        // Limits are more than 6 blocks horizontally (36 is 6 squared), more than 4 up, or more
        // than 32 down; for example dx 5 and dz 4 give 41 > 36, which ends the ragdoll.
        if (dx * dx + dz * dz > 36.0 || dy > 4.0 || -dy > 32.0) {
            return false;
        }
        if (ticks < 5) {
            return true;
        }
        final BodyInterface bodies = world.bodies();
        for (int id : bodyIds) {
            if (bodies.isActive(id)) {
                return true;
            }
        }
        return false;
    }

    /** Записывает мировые позиции (по 3 на тело) и вращения (по 4 на тело). */
    public void read(double[] pos, float[] rot) {
        // pos must hold 3 entries and rot 4 entries per body: body i fills pos[3i] to pos[3i+2]
        // and rot[4i] to rot[4i+3], in x, y, z, w order.
        final BodyInterface bodies = world.bodies();
        for (int i = 0; i < bodyIds.length; i++) {
            bodies.getPositionAndRotation(bodyIds[i], readPosition, readRotation);
            pos[i * 3] = readPosition.xx() + world.originX;
            pos[i * 3 + 1] = readPosition.yy();
            pos[i * 3 + 2] = readPosition.zz() + world.originZ;
            rot[i * 4] = readRotation.getX();
            rot[i * 4 + 1] = readRotation.getY();
            rot[i * 4 + 2] = readRotation.getZ();
            rot[i * 4 + 3] = readRotation.getW();
        }
    }

    /** Толкнуть одно тело: к скорости добавляется доля {@code push}, не больше {@link #MAX_KICK}. */
    public void kick(int part, Vector3f push) {
        if (part < 0 || part >= bodyIds.length) {
            return;
        }
        final float speed = push.length();
        if (speed < 1.0E-4F) {
            return;
        }
        // scaled multiplies push: a length of 4 gives min(6, 2) / 4 = 0.5, adding 2 along the
        // push, and a length of 20 gives 6 / 20 = 0.3, adding 6.
        final float scaled = Math.min(MAX_KICK, speed * KICK_SHARE) / speed;
        final BodyInterface bodies = world.bodies();
        final int id = bodyIds[part];
        // The body is woken before its velocity changes, so a sleeping body also takes the push.
        bodies.activateBody(id);
        final com.github.stephengold.joltjni.Vec3 now = bodies.getLinearVelocity(id);
        bodies.setLinearVelocity(id, now.getX() + push.x * scaled,
                now.getY() + push.y * scaled, now.getZ() + push.z * scaled);
        // Resetting ticks gives the ragdoll a fresh time budget and a fresh 5-tick grace in
        // active().
        ticks = 0;
    }

    /**
     * Начальная скорость: горизонтальный толчок растёт от нижних костей к верхним, чтобы тело опрокинулось.
     */
    private void topple(BoneDef[] bones, Vector3f shove) {
        double lo = Double.MAX_VALUE;
        double hi = -Double.MAX_VALUE;
        for (BoneDef b : bones) {
            lo = Math.min(lo, b.center().y);
            hi = Math.max(hi, b.center().y);
        }
        // The height span is floored at 0.2, so a flat or single-bone skeleton does not divide by
        // zero.
        final double span = Math.max(0.2, hi - lo);
        final BodyInterface bodies = world.bodies();
        // bodyIds[i] is paired with bones[i], and the loop stops at the shorter of the two arrays.
        for (int i = 0; i < bodyIds.length && i < bones.length; i++) {
            // k grows linearly from 0.25 at the lowest center to 1.4 at the highest: with lo 0 and
            // span 2, a bone at y 1 gets 0.25 + 1.15 * 0.5 = 0.825.
            final float k = TOPPLE_FEET + (TOPPLE_HEAD - TOPPLE_FEET) * (float) ((bones[i].center().y - lo) / span);
            // Velocity is set, not added, and the vertical part of the shove is the same for every
            // bone.
            bodies.setLinearVelocity(bodyIds[i], shove.x * k, shove.y, shove.z * k);
        }
    }

    /**
     * Подтягивает рэгдолл по горизонтали к точке ({@code x}, {@code z}), если его центр дальше {@code slack}.
     */
    public void tether(double x, double z, double slack) {
        final BodyInterface bodies = world.bodies();
        double mx = 0.0;
        double mz = 0.0;
        for (int id : bodyIds) {
            bodies.getPosition(id, readPosition);
            mx += readPosition.xx() + world.originX;
            mz += readPosition.zz() + world.originZ;
        }
        mx /= bodyIds.length;
        mz /= bodyIds.length;
        final double ex = x - mx;
        final double ez = z - mz;
        final double d = Math.sqrt(ex * ex + ez * ez);
        // Written as not-greater-than, so a NaN distance also returns without pulling.
        if (!(d > slack)) {
            return;
        }
        final float want = (float) Math.min(TETHER_MAX_SPEED, (d - slack) * TETHER_GAIN);
        final float dx = (float) (ex / d);
        final float dz = (float) (ez / d);
        for (int id : bodyIds) {
            final com.github.stephengold.joltjni.Vec3 v = bodies.getLinearVelocity(id);
            // Only the horizontal speed along the pull direction is raised to want; bodies already
            // moving that fast are left alone, and vertical speed is kept. For example, want 3 and
            // along 1 add 2 along the direction.
            final float along = v.getX() * dx + v.getZ() * dz;
            if (along >= want) {
                continue;
            }
            bodies.activateBody(id);
            bodies.setLinearVelocity(id, v.getX() + dx * (want - along), v.getY(),
                    v.getZ() + dz * (want - along));
        }
    }

    public void wake() {
        final BodyInterface bodies = world.bodies();
        for (int id : bodyIds) {
            bodies.activateBody(id);
        }
        // As in kick(), resetting ticks renews the budget and the 5-tick grace in active().
        ticks = 0;
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // The ragdoll leaves the physics system before its statics are removed and its native
        // objects are freed.
        ragdoll.removeFromPhysicsSystem();
        for (int id : statics) {
            world.removeBody(id);
        }
        ragdoll.close();
        // Освободить остальные нативные объекты.
        for (Object kept : keepAlive) {
            if (kept instanceof AutoCloseable closeable) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    AlviDor.LOGGER.debug(
                            "[physics] нативный объект уже освобождён: {}", e.toString());
                }
            }
        }
        // Clearing the list drops the references, and the closed flag makes a second close()
        // return early.
        keepAlive.clear();
    }
}
