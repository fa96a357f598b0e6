/*
 * Defines a crossbow-armed mounted unit built on CavalryEntity. It sets fixed attribute values,
 * registers its movement and targeting goals in priority order, and equips a crossbow plus armour.
 * Each server tick it may also steer its horse so the rider keeps its distance from the target.
 * Horse steering is skipped while HoldLineGoal claims ranged movement, so the goal and the tick
 * override do not both issue paths.
 */
package com.alvidor.entity;

import com.alvidor.entity.ai.GroupCohesionGoal;
import com.alvidor.entity.ai.HoldLineGoal;
import com.alvidor.entity.ai.KenshiCrossbowGoal;
import com.alvidor.entity.ai.KenshiSwimGoal;
import com.alvidor.entity.ai.KnockedOutGoal;
import com.alvidor.entity.ai.LowHpRetreatGoal;
import com.alvidor.entity.ai.SquadFollowGoal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CrossbowCavalryEntity extends CavalryEntity {
  public CrossbowCavalryEntity(EntityType<? extends CrossbowCavalryEntity> type, Level level) { super(type, level); }

  @Override protected String logTag() { return "[CCB]"; }

  /**
   * Five literal values are layered onto the Monster.m_33035_() builder rather than being read
   * from a race profile.
   */
  public static AttributeSupplier.Builder createAttributes() {
    return Monster.m_33035_()
        .m_22268_(Attributes.f_22276_, 140.0D).m_22268_(Attributes.f_22279_, 0.154D)
        .m_22268_(Attributes.f_22281_, 1.0D).m_22268_(Attributes.f_22277_, 35.0D)
        .m_22268_(Attributes.f_22284_, 5.0D);
  }

  /**
   * Goals in f_21345_ are ordered by priority. The knocked-out goal sits alone at 0, so it
   * outranks swimming, retreat, line-holding and the crossbow goal. The second collection,
   * f_21346_, receives only the target-selection goals.
   */
  @Override
  protected void m_8099_() {
    f_21345_.m_25352_(0, new KnockedOutGoal<>(this));
    f_21345_.m_25352_(1, new KenshiSwimGoal(this));
    f_21345_.m_25352_(1, new OpenDoorGoal(this, true));
    f_21345_.m_25352_(2, new LowHpRetreatGoal<>(this));
    f_21345_.m_25352_(2, new HoldLineGoal(this));
    f_21345_.m_25352_(2, new SquadFollowGoal(this));
    f_21345_.m_25352_(3, new KenshiCrossbowGoal<>(this));
    addCitizenGoals(5, 6, 4);
    // Cohesion partners are chosen in order: a squad mate always counts. Otherwise, a non-zero
    // team id limits partners to CombatMobEntity with the same id. With team 0, any CavalryEntity
    // counts, and that includes this class.
    f_21345_.m_25352_(5, new GroupCohesionGoal<>(this, e -> {
      if (isSquadMate(e)) return true;
      int myTeam = getTeamId();
      if (myTeam != 0) return e instanceof CombatMobEntity cme && cme.getTeamId() == myTeam;
      return e instanceof CrossbowCavalryEntity || e instanceof CavalryEntity;
    }));
    f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
    f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
    f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    addCitizenTargetGoal();
    f_21346_.m_25352_(1, new HurtByTargetGoal(this));
    addFactionTargetingGoal(2);
    // Both monster scans stop when proactive targeting is off. Priority 3 picks non-friendly
    // CombatMobEntity instances before priority 4 picks any other Monster.
    f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false,
        e -> isProactiveTargetingEnabled() && e instanceof CombatMobEntity && !isFriendly(e)));
    f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Monster.class, true,
        e -> isProactiveTargetingEnabled() && !(e instanceof CombatMobEntity)));
  }

  /**
   * The main hand is filled directly, while the four armour pieces go through equipIfAllowed and
   * can be refused. The loop then runs m_21409_ with 0 on every EquipmentSlot, whether filled or
   * not.
   */
  @Override
  public void equipCavalry() {
    m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_));
    equipIfAllowed(EquipmentSlot.HEAD, new ItemStack(Items.f_42464_));
    equipIfAllowed(EquipmentSlot.CHEST, new ItemStack(Items.f_42465_));
    equipIfAllowed(EquipmentSlot.LEGS, new ItemStack(Items.f_42466_));
    equipIfAllowed(EquipmentSlot.FEET, new ItemStack(Items.f_42467_));
    for (EquipmentSlot s : EquipmentSlot.values()) m_21409_(s, 0f);
  }

  @Override
  protected void m_8024_() {
    super.m_8024_();
    LivingEntity target = m_5448_();
    if (target == null || !target.m_6084_()) return;
    // Steering is only re-evaluated on every fifth value of f_19797_, which keeps path requests
    // from being reissued each tick.
    if (f_19797_ % 5 != 0) return;
    // Kite on horseback: back off when the target is close, close in when it is far.
    if (m_20202_() instanceof AbstractHorse horse) {
      if (HoldLineGoal.ownsRangedMovement(this)) return;
      // Between 7 and 14 no new path is issued, so the horse keeps whatever course it already has.
      double dist = m_20270_(target);
      if (dist < 7.0) {
        Vec3 away = m_20182_().m_82546_(target.m_20182_());
        // Only the horizontal components are used. With away components of 3 and 4, len is 5 and
        // the horse is sent 4.8 and 6.4 from the rider, 8 in total. The 0.1 guard avoids dividing
        // by a near-zero length when both stand on the same spot.
        double len = Math.sqrt(away.f_82479_ * away.f_82479_ + away.f_82481_ * away.f_82481_);
        if (len > 0.1) horse.m_21573_().m_26519_(m_20185_() + away.f_82479_ / len * 8.0, m_20186_(), m_20189_() + away.f_82481_ / len * 8.0, 1.6D);
      } else if (dist > 14.0) {
        horse.m_21573_().m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), 1.3D);
      }
    }
  }
}
