package com.alvidor.block.turret;

/**
 * Per-tier geometry carrier for turret and crossbow assemblies. All distances are in
 * model-space pixels (16 px = 1 block); convert to blocks at call sites as needed.
 *
 * <ul>
 *   <li>{@link #pivotY()} — barrel-assembly rotation axle height.</li>
 *   <li>{@link #muzzleZ()} — forward (+Z) extent of the barrel from the pivot, where
 *       the projectile emerges.</li>
 *   <li>{@link #loadedZ()} — position of the loaded projectile along the barrel.</li>
 *   <li>{@link #recoil()} — linear recoil distance when firing, in pixels.</li>
 *   <li>{@link #pitchMin()} / {@link #pitchMax()} — elevation bounds in degrees.
 *       0° = horizontal (forward +Z); negative = depression; positive = elevation.</li>
 *   <li>{@link #reloadSlide()} — the distance the barrel assembly slides when reloading.</li>
 *   <li>{@link #barrelX()} — per-barrel horizontal offset from the centreline.
 *       Single barrels have one entry of 0; twin guns are ±some.</li>
 *   <li>{@link #barrelY()} — per-barrel vertical offset.</li>
 *   <li>{@link #grip()} — the gunner's grip point as {x, y, z}.</li>
 *   <li>{@link #seatBack()} — distance to put the gunner behind the pivot.</li>
 *   <li>{@link #string()} — bow-string geometry:
 *       {@code new float[]{stringTipX, stringTipZ, nockDrawnZ, stringLenPx}}. Empty for tiers
 *       without a bow string, such as the harpoons.</li>
 * </ul>
 */
public record TurretGeometry(
    float pivotY,
    float muzzleZ,
    float loadedZ,
    float recoil,
    float pitchMin,
    float pitchMax,
    float reloadSlide,
    float[] barrelX,
    float[] barrelY,
    float[] grip,
    float seatBack,
    float[] string) {
  /**
   * The count comes from barrelX alone, so barrelY needs the same length. The array components are
   * stored as given and compared by reference in the record's equals and hashCode.
   */
  public int barrels() {
    return barrelX.length;
  }
}
