package com.alvidor.block.turret;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.block.MountFrame;
import com.alvidor.block.StationSeatEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A pedestal turret or crossbow, mounted to whichever face the operator built it on. */
public class TurretBlock extends BaseEntityBlock {
    /**
     * The face the turret was built on. UP is the floor mount.
     */
    public static final DirectionProperty FACING = DirectionalBlock.f_52588_;

    /** The pedestal's heading around its axis, in 16ths of a turn. */
    public static final IntegerProperty ROTATION = BlockStateProperties.f_61390_;

    public final TurretType type;

    public TurretBlock(TurretType type, BlockBehaviour.Properties props) {
        super(props);
        this.type = type;
        // The default state is floor-mounted, facing segment 0.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.UP).m_61124_(ROTATION, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ROTATION);
    }

    /** The turret needs a sturdy face on the block it is mounted to. */
    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Direction face = state.m_61143_(FACING);
        // The support block lies one step against the facing, and the face it must have sturdy is
        // the one pointing at the turret.
        BlockPos base = pos.m_121945_(face.m_122424_());
        return level.m_8055_(base).m_60783_(level, base, face);
    }

    /** Breaks the turret when its support goes. */
    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos,
                              BlockPos neighborPos) {
        // Any neighbour change re-checks support, not only a change to the support block itself,
        // so an unsupported turret is replaced whichever side changed.
        if (!m_7898_(state, level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, dir, neighbor, level, pos, neighborPos);
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext ctx) {
        Direction face = ctx.m_43719_();
        BlockPos base = ctx.m_8083_().m_121945_(face.m_122424_());
        // Turrets don't stack on turrets.
        if (ctx.m_43725_().m_8055_(base).m_60734_() instanceof TurretBlock) return null;
        // Manned turrets only stand on the floor.
        if (type.manned() && face != Direction.UP) {
            // The message goes out only on the server, and only when there is a player to tell.
            if (ctx.m_43723_() != null && !ctx.m_43725_().m_5776_()) {
                ctx.m_43723_().m_5661_(Component.m_237115_("alvidor.turret.floor_only"), true);
            }
            return null;
        }
        // Face the placer's look direction; without a placer the pedestal takes segment 0.
        int rotation = ctx.m_43723_() == null
                ? 0
                : aimSegment(face,
                        ctx.m_43723_().m_20154_().f_82479_,
                        ctx.m_43723_().m_20154_().f_82480_,
                        ctx.m_43723_().m_20154_().f_82481_);
        // The heading is stored in the mount's own frame, so the same segment means different
        // world directions on different faces.
        return m_49966_().m_61124_(FACING, face).m_61124_(ROTATION, rotation);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // There is no static block model; the block entity's renderer draws the turret.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TurretBlockEntity(pos, state);
    }

    /** Stamps the placer as the owner. */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                        @Nullable LivingEntity placer,
                        ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // The owner is set only on the server, and only when there is a placer. Without one, the
        // turret keeps no owner.
        if (!level.m_5776_() && level.m_7702_(pos) instanceof TurretBlockEntity be && placer != null) {
            be.setOwner(placer.m_20148_());
        }
    }

    /** The rotation from the floor-mounted frame onto the given mount face, taken from the shared {@link MountFrame}. */
    public static Quaternionf mountRotation(Direction face) {
        return MountFrame.rotation(face);
    }

    /** True when the block is mounted on a wall. */
    public static boolean onWall(Direction face) {
        // Only horizontal facings count as walls, so floor and ceiling mounts both return false.
        return face.m_122434_().m_122479_();
    }

    /** Where the barrel pivot sits in world space: three-quarters of a block along the mount's up from the block centre. */
    public static Vec3 pivot(BlockPos pos, Direction face) {
        // 0.75 block is 12 px along the mount's up. On a floor mount the pivot sits 1.25 above the
        // block's bottom.
        Vector3f up = mountRotation(face).transform(new Vector3f(0.0f, 0.75f, 0.0f));
        return Vec3.m_82512_(pos).m_82520_(up.x, up.y, up.z);
    }

    /** A world-space offset expressed in the mount's local frame. */
    public static Vector3f toLocal(Direction face, double dx, double dy, double dz) {
        // The conjugate undoes the mount rotation, taking a world offset into the mount frame.
        return mountRotation(face).conjugate().transform(new Vector3f((float) dx, (float) dy, (float) dz));
    }

    /** Yaw of a local direction, in degrees, with 0 along +Z. */
    public static float yawOf(Vector3f local) {
        // 0 is along +Z and 90 is along +X, the same convention cradleLocal and barrelDir use.
        return (float) Math.toDegrees(Math.atan2(local.x, local.z));
    }

    /** Elevation of a local direction above the mount plane, in degrees. */
    public static float pitchOf(Vector3f local) {
        // The result lies in -90..90. A direction straight along the mount's up gives 90.
        return (float) Math.toDegrees(Math.atan2(local.y, Math.sqrt(local.x * local.x + local.z * local.z)));
    }

    /** A cradle point given in pixels, turned by the cradle's yaw and pitch and placed in the world relative to the pivot. */
    public static Vec3 cradlePoint(BlockPos pos, Direction face, float yaw, float pitch, float x, float y, float z) {
        // The point is built in the mount frame, then turned onto the face, then offset from the
        // pivot. Reordering these steps puts it on the wrong face.
        Vector3f p = cradleLocal(yaw, pitch, x, y, z);
        mountRotation(face).transform(p);
        return pivot(pos, face).m_82520_(p.x, p.y, p.z);
    }

    /** A cradle point given in pixels, pitched about X then yawed about Y, returned in blocks in the mount's frame. */
    public static Vector3f cradleLocal(float yaw, float pitch, float x, float y, float z) {
        double pr = Math.toRadians(pitch);
        double yr = Math.toRadians(yaw);
        // Pitch about X: positive pitch lifts +Z toward +Y. Pitch 90 takes (0,0,1) to (0,1,0).
        double y1 = y * Math.cos(pr) + z * Math.sin(pr);
        double z1 = -y * Math.sin(pr) + z * Math.cos(pr);
        // Yaw about Y after pitch: yaw 90 takes (0,0,1) to (1,0,0), which agrees with yawOf.
        double x2 = x * Math.cos(yr) + z1 * Math.sin(yr);
        double z2 = -x * Math.sin(yr) + z1 * Math.cos(yr);
        // Pixels become blocks only after both turns.
        return new Vector3f((float) (x2 / 16.0), (float) (y1 / 16.0), (float) (z2 / 16.0));
    }

    /** The bore axis in world space for the cradle's yaw and pitch. */
    public static Vec3 barrelDir(Direction face, float yaw, float pitch) {
        double pr = Math.toRadians(pitch);
        double yr = Math.toRadians(yaw);
        // A unit vector built with the same angle conventions as cradleLocal: yaw 0, pitch 0 gives
        // (0,0,1).
        Vector3f turned = new Vector3f((float) (Math.sin(yr) * Math.cos(pr)), (float) Math.sin(pr),
                (float) (Math.cos(yr) * Math.cos(pr)));
        Vector3f d = mountRotation(face).transform(turned);
        return new Vec3(d.x, d.y, d.z);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // A manned floor turret seats an empty-handed player who isn't already riding something.
        if (type.manned()
                && state.m_61143_(FACING) == Direction.UP
                && player.m_21120_(hand).m_41619_()
                && !player.m_20159_()) {
            // The client reports success without seating anyone; only the server mounts the
            // player.
            if (level.m_5776_()) return InteractionResult.SUCCESS;
            // CONSUME when the player was seated. Otherwise the seat is taken and the click fails.
            if (StationSeatEntity.mount(level, pos, player)) return InteractionResult.CONSUME;
            // The seat is taken.
            player.m_5661_(Component.m_237115_("alvidor.turret.occupied"), true);
            return InteractionResult.FAIL;
        }
        // Unmanned turrets, wall or ceiling mounts, and a full hand all fall through to normal
        // handling.
        return InteractionResult.PASS;
    }

    /** The yaw segment for an aim vector, on the mount's face, in 16ths of a turn. */
    public static int aimSegment(Direction face, double dx, double dy, double dz) {
        // The local yaw is turned into one of 16 segments, matching ROTATION's range.
        return RotationSegment.m_246374_(yawOf(toLocal(face, dx, dy, dz)));
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // There is no client ticker; turrets tick only on the server.
        if (level.m_5776_()) return null;
        // The ticker applies only when the block entity type is the registered turret type.
        return m_152132_(type, KenshiBlockEntities.TURRET.get(),
                (lvl, bpos, bstate, ent) -> TurretBlockEntity.serverTick(lvl, bpos, bstate, ent));
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        // FACING turns, and UP and DOWN stay put under any rotation. The heading keeps its world
        // direction, turned clockwise about Y with the structure.
        Vec3 dir = barrelDir(state.m_61143_(FACING), state.m_61143_(ROTATION) * 22.5f, 0.0f)
                .m_82524_((float) (-rot.ordinal() * Math.PI / 2));
        return withHeading(state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING))), dir);
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring goes through FACING, and the heading's world direction is mirrored with it.
        Vec3 dir = barrelDir(state.m_61143_(FACING), state.m_61143_(ROTATION) * 22.5f, 0.0f);
        if (mirror == Mirror.LEFT_RIGHT) dir = new Vec3(dir.f_82479_, dir.f_82480_, -dir.f_82481_);
        if (mirror == Mirror.FRONT_BACK) dir = new Vec3(-dir.f_82479_, dir.f_82480_, dir.f_82481_);
        return withHeading(state.m_60717_(mirror.m_54846_(state.m_61143_(FACING))), dir);
    }

    /** Sets ROTATION to the segment pointing along a world direction on the state's own face. */
    private static BlockState withHeading(BlockState state, Vec3 dir) {
        return state.m_61124_(ROTATION, aimSegment(state.m_61143_(FACING), dir.f_82479_, dir.f_82480_, dir.f_82481_));
    }
}
