/*
 * Holds one mob's siege state as plain fields, each read by a no-argument method and written by a
 * one-argument method of the same name. save and load persist only the gunner flag, the role with
 * its sector, and the pre-siege weapon. The setters for gunner, moveToId, holdPos and guardCenter
 * also stamp a claim time taken from the bound owner's game time. directed() then reports the unit
 * as claimed only while a direction is set and that stamp is less than CLAIM_TTL_TICKS old. Call
 * bindOwner before those setters, or they take no stamp and directed stays false.
 */
package com.alvidor.entity.siege;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Mob 的攻城组件：把单位攻城所需的全部状态集中到一处。
 * <p>{@link #save}/{@link #load} 只序列化<b>非默认态</b>（炮手、角色/扇区、攻城前武器）。
 * 纯数据持有者，无行为。
 */
public final class SiegeComponent {

    // ═══════════ 导航目标 ═══════════
    private int moveToId = -1;
    /**
     * A non-null hold position is one of the three conditions directed() accepts as a direction.
     */
    @javax.annotation.Nullable private BlockPos holdPos = null;
    /** 驾驶的炮台位置；null = 不驾炮。 */
    @javax.annotation.Nullable private BlockPos crewTurret = null;
    private boolean looseHold = false;

    private boolean stormAdvance = false;
    /** 分组防守中心。 */
    @javax.annotation.Nullable private BlockPos guardCenter = null;
    /** 分组防守半径。 */
    private int guardRadius = 0;
    /** 当前攻击范围，-1=未设。 */
    private int attackRange = -1;
    private boolean noFight = false;
    /** 攻城目标城 cityKey；null=非攻城。 */
    @javax.annotation.Nullable private String siegeTarget = null;
    private boolean allIn = false;
    /** 冲突对方实体 UUID；null=无冲突。不落盘。 */
    @javax.annotation.Nullable private transient java.util.UUID clash = null;
    /** clash 中我方的侧索引；非冲突时无意义。 */
    private transient int side = 0;

    // ═══════════ 角色分派 ═══════════
    private SiegeRole role = SiegeRole.NONE;
    /** 扇区 id。 */
    private int sector = -1;
    /** 本单位是否被派作攻城军医。 */
    private boolean medic = false;
    /** 本单位是否被派作炮手。 */
    private boolean gunner = false;
    /**
     * The empty stack means no weapon is remembered. save skips it, and load leaves it unchanged
     * when the key is absent.
     */
    private ItemStack preSiegeWeapon = ItemStack.f_41583_;

    public SiegeRole role() { return role; }
    public void role(SiegeRole v) { this.role = v; }
    public int sector() { return sector; }
    public void sector(int v) { this.sector = v; }
    public boolean medic() { return medic; }
    public void medic(boolean v) { this.medic = v; }
    public boolean gunner() { return gunner; }
    /**
     * Only setting true renews the claim. Clearing the flag leaves claimAt alone, but directed()
     * still turns false unless moveToId or holdPos is set.
     */
    public void gunner(boolean v) { this.gunner = v; if (v) renewClaim(); }
    public ItemStack preSiegeWeapon() { return preSiegeWeapon; }
    public void preSiegeWeapon(ItemStack v) { this.preSiegeWeapon = v; }

    // ═══════════ 卡住监测 ═══════════
    private double stuckX = Double.NaN, stuckZ = Double.NaN;
    private long stuckSince = 0;
    private int stuckStrikes = 0;

    public double stuckX() { return stuckX; }
    public double stuckZ() { return stuckZ; }
    public long stuckSince() { return stuckSince; }
    /**
     * Records the sampled position together with its tick, which becomes stuckSince for later
     * elapsed-time checks.
     */
    public void markPos(double x, double z, long tick) {
        stuckX = x; stuckZ = z; stuckSince = tick;
    }
    public int stuckStrikes() { return stuckStrikes; }
    public void stuckStrikes(int v) { stuckStrikes = v; }

    // ═══════════ 以下状态仅存于内存，不落盘 ═══════════
    private int groundedUntil = 0;

    // ═══════════ 寻路失败 / 落点黑名单 ═══════════
    /** 上个失败目标 id（-1 无）及其冷却到期时刻。 */
    private int failId = -1, failUntil = 0;
    @javax.annotation.Nullable private BlockPos failPos = null;
    private int failPosUntil = 0;

    // ═══════════ 受击节流 ═══════════
    private int hurtSeenTs = 0;

    private int freeze = 0;

    // ═══════════ 结构射击节拍（不落盘） ═══════════
    // 初值远小于任何 gameTime，首轮必放行。
    private long structShotAt = Long.MIN_VALUE / 2;

    // ═══════════ 战利品 ═══════════
    private boolean lootDone = false;
    private int lootMisses = 0;
    @javax.annotation.Nullable private BlockPos lootOpenPos = null;
    private boolean lootFocus = false;

    private static final long CLAIM_NEVER = Long.MIN_VALUE;

    /**
     * Writes a key only for non-default state, so a fresh component adds nothing to the tag. The
     * sector is written only together with a role other than NONE.
     */
    public void save(CompoundTag tag) {
        if (gunner) tag.m_128379_("KenshiSiegeGunner", true);
        if (role != SiegeRole.NONE) {
            tag.m_128359_("KenshiSiegeRole", role.name());
            tag.m_128405_("KenshiSiegeSector", sector);
        }
        if (!preSiegeWeapon.m_41619_())
            tag.m_128365_("KenshiPreSiegeWeapon", preSiegeWeapon.m_41739_(new CompoundTag()));
    }

    /**
     * gunner is read unconditionally, so a missing key gives false. Role, sector and weapon change
     * only when their keys are present, so values already held are kept for absent keys.
     */
    public void load(CompoundTag tag) {
        gunner = tag.m_128471_("KenshiSiegeGunner");
        if (tag.m_128441_("KenshiSiegeRole")) {
            // A stored name that matches no role reads back as NONE through SiegeRole.fromString.
            role = SiegeRole.fromString(tag.m_128461_("KenshiSiegeRole"));
            sector = tag.m_128451_("KenshiSiegeSector");
        }
        if (tag.m_128441_("KenshiPreSiegeWeapon")) preSiegeWeapon = ItemStack.m_41712_(tag.m_128469_("KenshiPreSiegeWeapon"));
    }

    public int moveToId() { return moveToId; }
    /**
     * Only non-negative ids count as a move order and renew the claim; -1 means no target.
     */
    public void moveToId(int v) { moveToId = v; if (v >= 0) renewClaim(); }
    @javax.annotation.Nullable public BlockPos holdPos() { return holdPos; }
    @javax.annotation.Nullable public net.minecraft.core.BlockPos crewTurret() { return crewTurret; }
    public void crewTurret(@javax.annotation.Nullable net.minecraft.core.BlockPos v) { this.crewTurret = v; }
    /**
     * Only a non-null position renews the claim. Setting null clears the hold without touching
     * claimAt.
     */
    public void holdPos(@javax.annotation.Nullable BlockPos v) { holdPos = v; if (v != null) renewClaim(); }

    // ── 占用时钟 ──
    // claimAt：上次占用时刻（gameTime）；Long.MIN_VALUE=未占用。不落盘。
    private transient long claimAt = Long.MIN_VALUE;
    /**
     * Example: a claim stamped at tick 1000 is still fresh at 1599 (599 < 600) and stale from
     * 1600.
     */
    public static final long CLAIM_TTL_TICKS = 600; // 30s 无刷新即过期

    /** 刷新占用时刻；仅服务端、已绑定 owner 时生效。 */
    private void renewClaim() { if (owner != null && !owner.m_9236_().m_5776_()) renewClaim(owner.m_9236_().m_46467_()); }

    /**
     * Lets callers stamp the claim with an explicit time, without needing a bound owner or a
     * server-side level.
     */
    public void renewClaim(long now) { claimAt = now; }
    /** claimAt 在 TTL 内。 */
    public boolean claimFresh(long now) { return claimAt != Long.MIN_VALUE && now - claimAt < CLAIM_TTL_TICKS; }
    /**
     * 本单位是否正被占用：无方向（gunner/moveToId/holdPos）即非占用；有方向时 claimAt 须在 TTL 内。
     */
    public boolean directed(long now) { return (gunner || moveToId >= 0 || holdPos != null) && claimFresh(now); }

    /** 注入 owner，供 renewClaim 取 gameTime（未注入时不刷新）。 */
    @javax.annotation.Nullable private net.minecraft.world.entity.Mob owner;
    /**
     * Until this runs, the private renewClaim does nothing. Setters called earlier leave claimAt
     * at Long.MIN_VALUE, and claimFresh stays false.
     */
    public void bindOwner(net.minecraft.world.entity.Mob m) { this.owner = m; }

    public boolean looseHold() { return looseHold; }
    public void looseHold(boolean v) { this.looseHold = v; }

    public boolean stormAdvance() { return stormAdvance; }
    public void stormAdvance(boolean v) { this.stormAdvance = v; }

    @javax.annotation.Nullable public BlockPos guardCenter() { return guardCenter; }
    /**
     * Setting a guard center renews the claim, but directed() does not check guardCenter, so a
     * guard center alone does not make the unit directed.
     */
    public void guardCenter(@javax.annotation.Nullable BlockPos v) { guardCenter = v; if (v != null) renewClaim(); }

    public int guardRadius() { return guardRadius; }
    public void guardRadius(int v) { guardRadius = v; }

    public int attackRange() { return attackRange; }
    public void attackRange(int v) { attackRange = v; }

    public boolean noFight() { return noFight; }
    public void noFight(boolean v) { noFight = v; }

    @javax.annotation.Nullable public String siegeTarget() { return siegeTarget; }
    public void siegeTarget(@javax.annotation.Nullable String v) { siegeTarget = v; }

    public boolean allIn() { return allIn; }
    public void allIn(boolean v) { allIn = v; }

    @javax.annotation.Nullable public java.util.UUID clash() { return clash; }
    public void clash(@javax.annotation.Nullable java.util.UUID v) { clash = v; }

    public int side() { return side; }
    public void side(int v) { side = v; }

    public int groundedUntil() { return groundedUntil; }
    public void groundedUntil(int v) { groundedUntil = v; }

    public int failId() { return failId; }
    public void failId(int v) { failId = v; }

    public int failUntil() { return failUntil; }
    public void failUntil(int v) { failUntil = v; }

    @javax.annotation.Nullable public BlockPos failPos() { return failPos; }
    public void failPos(@javax.annotation.Nullable BlockPos v) { failPos = v; }

    public int failPosUntil() { return failPosUntil; }
    public void failPosUntil(int v) { failPosUntil = v; }

    public int hurtSeenTs() { return hurtSeenTs; }
    public void hurtSeenTs(int v) { hurtSeenTs = v; }

    public int freeze() { return freeze; }
    public void freeze(int v) { freeze = v; }

    public long structShotAt() { return structShotAt; }
    public void structShotAt(long v) { structShotAt = v; }

    public boolean lootDone() { return lootDone; }
    public void lootDone(boolean v) { this.lootDone = v; }

    public int lootMisses() { return lootMisses; }
    public void lootMisses(int v) { this.lootMisses = v; }
    /**
     * Pre-increments and returns the new count: a count of 2 becomes 3, and 3 is returned.
     */
    public int addLootMiss() { return ++lootMisses; }

    @javax.annotation.Nullable public BlockPos lootOpenPos() { return lootOpenPos; }
    public void lootOpenPos(@javax.annotation.Nullable BlockPos v) { this.lootOpenPos = v; }

    public boolean lootFocus() { return lootFocus; }
    public void lootFocus(boolean v) { this.lootFocus = v; }
}
