package com.alvidor.entity.siege;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.turret.TurretBlockEntity;
import com.alvidor.factions.FactionId;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Builds the besieger encampment: a circular earthen wall ring with gates toward
 * and away from the city, a paved clearing with a ring of campfires and a central
 * fire, and ballista turrets along the crest of the city-facing wall.
 *
 * <p>Every block the camp places is recorded in {@link SiegeCampFootprint} together
 * with what stood there before, so the camp can be torn down again.
 */
public final class SiegeCamp {

  private static final int WALL_THICK = 4;  // ring thickness, blocks
  private static final int WALL_HEIGHT = 4; // maximum wall rise above the ground, blocks
  private static final double GATE_HALF_WIDTH = 3.0; // half-width of each gate opening, blocks

  private SiegeCamp() {}

  /**
   * A deterministic spot on open ground near {@code camp}, for troop #{@code salt}
   * to idle on. Scatters them in a loose ring so they are not stacked on one block.
   */
  public static BlockPos idleSpot(ServerLevel level, BlockPos camp, int salt) {
    // Golden angle in radians, about 137.5 degrees per troop, so consecutive salts never line up.
    // A negative salt gives a negative angle, which cos and sin take as is.
    double a = (salt * 2.399963) % (Math.PI * 2); // golden-angle spread reads as natural
    // floorMod keeps the radius in 3..10 even for a negative salt. For example, salt 0 lands 3
    // blocks along +x and salt 9 lands at radius 4. Radius 10 stays inside the smallest wall,
    // whose inner edge is 13.
    int r = 3 + Math.floorMod(salt, 8);           // 3..10 blocks from the centre
    int x = camp.m_123341_() + (int) Math.round(Math.cos(a) * r);
    int z = camp.m_123343_() + (int) Math.round(Math.sin(a) * r);
    return ground(level, x, z);
  }

  /**
   * Build the camp: clear the plants around it, pave the floor, then lay the
   * campfire ring, the central fire, the wall ring with its gates open, and three
   * ballistae along the city-facing crest of the wall.
   */
  public static void build(ServerLevel level, BlockPos camp, BlockPos city, int troops, FactionId faction) {
    // Three ballistae by default.
    build(level, camp, city, troops, faction, 3);
  }

  /**
   * Like {@link #build}, but with an explicit ballista count (pass 0 to raise the
   * camp without artillery).
   */
  public static void build(ServerLevel level, BlockPos camp, BlockPos city, int troops, FactionId faction, int turretCount) {
    // Restore whatever an earlier camp at this spot left behind before building anew.
    SiegeCampFootprint.finishNow(level, camp);

    // Unit direction camp -> city, used to aim the crest and the gate passages.
    double dx = city.m_123341_() - camp.m_123341_();
    double dz = city.m_123343_() - camp.m_123343_();
    // The floor of 1 keeps camp == city from dividing by zero. Then fx = fz = 0 and atan2(0, 0) is
    // 0, so both gates open along the x axis.
    double len = Math.max(1, Math.sqrt(dx * dx + dz * dz));
    double fx = dx / len;
    double fz = dz / len;

    // Ring radius grows a touch with the force.
    double ring = 9 + Math.min(5, troops / 16);
    // Example: 40 troops gives 40 / 16 = 2, so ring is 11 and inner is 15. From 80 troops on, ring
    // stays at 14. The fire ring always sits 4 blocks inside the wall.
    int inner = (int) ring + WALL_THICK;

    // Clears out to 3 blocks past the wall's outer edge, which is 22 for inner 15. These removals
    // are not recorded, so teardown does not bring the plants back.
    clearAround(level, camp, inner + WALL_THICK + 3);
    // The floor swaps the top block in place, so the surface height the fires and wall read
    // afterwards is unchanged.
    buildFloor(level, camp, inner);

    // Campfire ring of rallying points + the central fire.
    int fires = Math.max(5, Math.min(9, 4 + troops / 12));
    // Between 5 and 9 fires. For example, 40 troops gives 4 + 40 / 12 = 7.
    for (int i = 0; i < fires; i++) {
      double a = (Math.PI * 2 * i) / fires;
      // Fires sit at radius ring, below inner, so they never fall on wall ground.
      campfire(level, camp, camp.m_123341_() + (int) Math.round(Math.cos(a) * ring),
          camp.m_123343_() + (int) Math.round(Math.sin(a) * ring));
    }
    campfire(level, camp, camp.m_123341_(), camp.m_123343_());

    // atan2 gives the city bearing in (-PI, PI]. awayFromCity can pass PI; norm folds that back
    // when angles are compared.
    double towardCity = Math.atan2(fz, fx);
    double awayFromCity = towardCity + Math.PI;
    // Gates on the approach and retreat faces so marchers and routers can pass; the
    // flanks run solid.
    List<BlockPos> faceCrest = buildWall(level, camp, inner, new double[] { awayFromCity, towardCity }, towardCity);

    // Mount the battery along the crest of the city-facing wall.
    if (!faceCrest.isEmpty() && turretCount > 0) {
      // Turrets take every step-th crest spot. For example, 30 spots and 3 turrets use indices 0,
      // 10 and 20. The list is in dx-then-dz scan order, so spacing follows that order rather than
      // angle.
      int step = Math.max(1, faceCrest.size() / turretCount);
      // With fewer spots than turrets, step is 1 and the loop ends at the end of the list.
      for (int i = 0; i < turretCount && i * step < faceCrest.size(); i++) {
        BlockPos c = faceCrest.get(i * step);
        turret(level, camp, faction, c.m_123341_(), c.m_123343_());
      }
    }
  }

  /**
   * Strip plants and other non-colliding blocks from the four layers above the
   * ground within {@code radius} of the camp. Anything with a collision box is
   * left alone.
   */
  private static void clearAround(ServerLevel level, BlockPos camp, int radius) {
    // Long arithmetic, matching the squared-distance test below.
    long r2 = (long) radius * radius;
    for (int dx = -radius; dx <= radius; dx++) {
      for (int dz = -radius; dz <= radius; dz++) {
        if ((long) dx * dx + (long) dz * dz > r2) {
          continue;
        }
        int x = camp.m_123341_() + dx;
        int z = camp.m_123343_() + dz;
        // Each column is measured from its own surface, so the cleared layers follow uneven
        // ground.
        int gy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        for (int dy = 0; dy <= 3; dy++) {
          BlockPos p = new BlockPos(x, gy + dy, z);
          BlockState st = level.m_8055_(p);
          if (st.m_60795_()) {
            continue;
          }
          // Only remove blocks without a collision box; leave anything solid alone.
          if (st.m_60812_(level, p).m_83281_()) {
            level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
          }
        }
      }
    }
  }

  /**
   * Lay a wall up to WALL_HEIGHT high on the ring band radius [inner, inner+WALL_THICK),
   * skipping gate sectors around {@code gateAngles}. Returns the spots just above the
   * outer courses within the {@code faceAngle} sector, for turret placement.
   */
  private static List<BlockPos> buildWall(ServerLevel level, BlockPos camp, int inner, double[] gateAngles, double faceAngle) {
    List<BlockPos> faceCrest = new ArrayList<>();
    int outer = inner + WALL_THICK;
    // This is the angle that spans GATE_HALF_WIDTH blocks at the inner edge, about 0.197 rad for
    // inner 15. Because the angle is fixed, the opening widens toward the outer edge.
    double gateHalfRad = Math.atan2(GATE_HALF_WIDTH, inner);
    double faceHalfRad = Math.toRadians(20.0); // crest sector that fronts the city

    for (int dx = -outer; dx <= outer; dx++) {
      for (int dz = -outer; dz <= outer; dz++) {
        double dist = Math.hypot(dx, dz);
        // The band is half-open: dist == inner is wall and dist == outer is not.
        if (dist < inner || dist >= outer) {
          continue;
        }
        double ang = Math.atan2(dz, dx);
        boolean atGate = false;
        for (double ga : gateAngles) {
          // norm keeps the difference in [-PI, PI], so a gate lying across the ±PI seam still
          // matches.
          if (Math.abs(norm(ang - ga)) < gateHalfRad) {
            atGate = true;
            break;
          }
        }
        if (atGate) {
          continue;
        }
        int x = camp.m_123341_() + dx;
        int z = camp.m_123343_() + dz;
        int gy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos ground = new BlockPos(x, gy, z);
        // Build from the block under the wall, falling back to dirt over air or fluid.
        BlockState material = level.m_8055_(ground.m_7495_()).m_60795_()
            || !level.m_8055_(ground.m_7495_()).m_60819_().m_76178_()
            ? Blocks.f_50493_.m_49966_() : level.m_8055_(ground.m_7495_());
        int ring = (int) Math.floor(dist - inner); // 0..WALL_THICK-1 from inner edge
        // Height rises from 1 at the inner edge to WALL_HEIGHT at the outer edge.
        int height = Mth.m_14045_(ring + 1, 1, WALL_HEIGHT);
        BlockPos top = null;
        for (int h = 0; h < height; h++) {
          BlockPos p = ground.m_6630_(h);
          // Fill only non-colliding spots, moving anyone standing there first.
          if (level.m_8055_(p).m_60812_(level, p).m_83281_()) {
            nudgeAway(level, camp, p);
            // Teardown restores exactly what stood here.
            SiegeCampFootprint.get(level).record(camp, p, level.m_8055_(p));
            level.m_7731_(p, material, 3);
          }
          // top advances even past a solid block left in place, so it marks the column's highest
          // course. height is at least 1, so top is never null below.
          top = p;
        }
        // Only the outermost 1.5 blocks of the band within 20 degrees of the city bearing become
        // crest spots. The spot is one above the top course.
        if (dist >= outer - 1.5 && Math.abs(norm(ang - faceAngle)) < faceHalfRad) {
          faceCrest.add(top.m_7494_());
        }
      }
    }
    return faceCrest;
  }

  /**
   * Pave the camp interior: the top solid block of each column is replaced by the
   * block beneath it (stone where that is air or fluid), recording the original.
   */
  private static void buildFloor(ServerLevel level, BlockPos camp, int inner) {
    // The floor reaches radius inner, where the wall band starts.
    long r2 = (long) inner * inner;
    for (int dx = -inner; dx <= inner; dx++) {
      for (int dz = -inner; dz <= inner; dz++) {
        if ((long) dx * dx + (long) dz * dz > r2) {
          continue;
        }
        int x = camp.m_123341_() + dx;
        int z = camp.m_123343_() + dz;
        int gy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos surface = new BlockPos(x, gy - 1, z); // the layer just under the air above
        BlockState material = level.m_8055_(surface.m_7495_());
        if (material.m_60795_() || !material.m_60819_().m_76178_()) {
          material = Blocks.f_50069_.m_49966_();
        }
        // Recorded before the write, so the footprint holds the original block.
        SiegeCampFootprint.get(level).record(camp, surface, level.m_8055_(surface));
        level.m_7731_(surface, material, 3);
      }
    }
  }

  /** Wrap an angle into [-PI, PI]. */
  private static double norm(double a) {
    // This loops rather than stepping once, because differences such as ang - awayFromCity can
    // reach nearly -3 * PI.
    while (a > Math.PI) {
      a -= Math.PI * 2;
    }
    while (a < -Math.PI) {
      a += Math.PI * 2;
    }
    return a;
  }

  /**
   * Move every living entity standing in {@code p} six blocks further out from the
   * camp centre, onto the surface there, before the spot is filled.
   */
  private static void nudgeAway(ServerLevel level, BlockPos camp, BlockPos p) {
    List<LivingEntity> occupants = level.m_6443_(
        LivingEntity.class, new AABB(p), LivingEntity::m_6084_);
    if (occupants.isEmpty()) {
      return;
    }
    double dx = p.m_123341_() - camp.m_123341_();
    double dz = p.m_123343_() - camp.m_123343_();
    // The floor of 1 avoids dividing by zero. At the centre the offset rounds to 0 and occupants
    // stay put. Otherwise, a spot 15 blocks east of the centre sends them to 21.
    double len = Math.max(1, Math.hypot(dx, dz));
    int nx = p.m_123341_() + (int) Math.round(dx / len * 6);
    int nz = p.m_123343_() + (int) Math.round(dz / len * 6);
    int ny = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, nx, nz);
    for (LivingEntity e : occupants) {
      // Occupants are placed at the surface height there, centred on the block.
      e.m_6021_(nx + 0.5, ny, nz + 0.5);
    }
  }

  /** Place a ballista owned by {@code faction} on the open ground at (x,z). */
  private static void turret(ServerLevel level, BlockPos camp, FactionId faction, int x, int z) {
    BlockPos g = ground(level, x, z);
    // An occupied surface spot is skipped, and nothing is recorded or replaced.
    if (!level.m_8055_(g).m_60795_()) {
      return;
    }
    nudgeAway(level, camp, g);
    SiegeCampFootprint.get(level).record(camp, g, level.m_8055_(g));
    level.m_7731_(g, KenshiBlocks.HARPOON_AUTOTURRET.get().m_49966_(), 3);
    // Without this block entity, no owner is set.
    if (level.m_7702_(g) instanceof TurretBlockEntity tbe) {
      tbe.setOwnerFaction(faction);
    }
  }

  /** Place a campfire on the open ground at (x,z), shoving aside anyone stood on it. */
  private static void campfire(ServerLevel level, BlockPos camp, int x, int z) {
    BlockPos p = ground(level, x, z);
    if (!level.m_8055_(p).m_60795_()) {
      return;
    }
    nudgeAway(level, camp, p);
    SiegeCampFootprint.get(level).record(camp, p, level.m_8055_(p));
    level.m_7731_(p, Blocks.f_50683_.m_49966_(), 3);
  }

  private static BlockPos ground(ServerLevel level, int x, int z) {
    return new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
  }
}
