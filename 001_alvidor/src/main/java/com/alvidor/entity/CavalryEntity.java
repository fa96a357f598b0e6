/*
 * A mounted melee variant of SkeletonMk2Entity. It builds its own goal list: knockout, retreat,
 * line-holding, squad and charge goals come ahead of idle ones. It targets unfriendly
 * CombatMobEntity mobs and other Monster mobs when proactive targeting is on. On spawn it gets
 * faction gear and a horse it rides; the horse loses its own goals and gets the rider's move
 * speed, so the rider steers it.
 */
package com.alvidor.entity;

import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.ai.CavalryChargeGoal;
import com.alvidor.entity.ai.GroupCohesionGoal;
import com.alvidor.entity.ai.HoldLineGoal;
import com.alvidor.entity.ai.KenshiSwimGoal;
import com.alvidor.entity.ai.KnockedOutGoal;
import com.alvidor.entity.ai.LowHpRetreatGoal;
import com.alvidor.entity.ai.SquadFollowGoal;

import java.util.ArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class CavalryEntity extends SkeletonMk2Entity {

    public CavalryEntity(EntityType<? extends CavalryEntity> type, Level level) {
        super(type, level);
    }

    @Override protected String logTag() { return "[CV]"; }

    /** Смещение всадника при езде верхом. */
    @Override
    public double m_6049_() {
        return -0.6;
    }

    /** Кавалерист сам верхом — игроков на плече не носит. */
    @Override protected boolean shoulderCarriesPlayers() { return false; }

    public static AttributeSupplier.Builder createAttributes() {
        // The speed of 0.154 is reused as the horse's base speed in mountHorse, so change both
        // together.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 160.0)
                .m_22268_(Attributes.f_22279_, 0.154)
                .m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22277_, 30.0)
                .m_22268_(Attributes.f_22284_, 6.0);
    }

    @Override
    protected void m_8099_() {
        // super is not called, so this method alone builds the goal list. Lower numbers win in the
        // goal selector, so a knockout overrides everything else.
        this.f_21345_.m_25352_(0, new KnockedOutGoal<>(this)); // нокаут — высший приоритет
        this.f_21345_.m_25352_(1, new KenshiSwimGoal(this));
        this.f_21345_.m_25352_(1, new OpenDoorGoal(this, true));
        this.f_21345_.m_25352_(2, new LowHpRetreatGoal<>(this));
        this.f_21345_.m_25352_(2, new HoldLineGoal(this));
        this.f_21345_.m_25352_(2, new SquadFollowGoal(this));
        this.f_21345_.m_25352_(3, new CavalryChargeGoal<>(this)); // налёт
        addCitizenGoals(5, 6, 4);
        // Держаться вместе: сквад, своя команда, а без команды — другие кавалеристы.
        this.f_21345_.m_25352_(5, new GroupCohesionGoal<>(this,
                e -> {
                    // Example: with team 3, a squad mate passes at once, and another combat mob
                    // passes only if it is also on team 3. With team 0, any CavalryEntity passes
                    // whatever its team.
                    if (isSquadMate(e)) return true;
                    int my = getTeamId();
                    if (my != 0) return e instanceof CombatMobEntity c && c.getTeamId() == my;
                    return e instanceof CavalryEntity;
                }));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        addCitizenTargetGoal();
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        addFactionTargetingGoal(2);
        // Priority 3 picks unfriendly mobs of type Monster that implement CombatMobEntity, and
        // priority 4 covers every other Monster. Both stay idle while proactive targeting is off.
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false,
                e -> isProactiveTargetingEnabled()
                        && e instanceof CombatMobEntity && !isFriendly(e)));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Monster.class, true,
                e -> isProactiveTargetingEnabled() && !(e instanceof CombatMobEntity)));
    }

    /** При спавне: снаряжение и конь под седлом. */
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, SpawnGroupData spawnData, CompoundTag dataTag) {
        SpawnGroupData result = super.m_6518_(level, difficulty, spawnType, spawnData, dataTag);
        // Gear and horse come after the parent call, so the main-hand item set here replaces any
        // set there.
        equipCavalry();
        // A horse is spawned only on a ServerLevel; otherwise the mob stays on foot.
        if (level instanceof ServerLevel sl) {
            mountHorse(sl);
        }
        return result;
    }

    /** Оружие фракции в руку, броня в разрешённые слоты; всё без шанса выпадения. */
    public void equipCavalry() {
        this.m_8061_(EquipmentSlot.MAINHAND,
                KenshiCommand.factionMeleeWeapon(getFactionId(), this.m_217043_()));
        equipIfAllowed(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        equipIfAllowed(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
        equipIfAllowed(EquipmentSlot.LEGS, new ItemStack(Items.f_42470_));
        equipIfAllowed(EquipmentSlot.FEET, new ItemStack(Items.f_42471_));
        // Drop chance 0 is applied to every slot, including ones not filled here.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.m_21409_(slot, 0.0F);
        }
    }

    /** Конь: убираем все цели лошади и сажаем кавалериста в седло. */
    public void mountHorse(ServerLevel sl) {
        Horse horse = EntityType.f_20457_.m_20615_(sl);
        // If the horse can't be created, the rider simply stays on foot.
        if (horse == null) return;
        horse.m_7678_(this.m_20185_(), this.m_20186_(), this.m_20189_(),
                this.m_146908_(), 0f);
        // The horse is made tamed and adult (age 0), and persistence keeps it from despawning.
        horse.m_30651_(true);
        horse.m_146762_(0);
        horse.m_21530_();
        // Собственных целей у лошади нет — ею правит всадник.
        new ArrayList<>(horse.f_21345_.m_148105_())
                .forEach(w -> horse.f_21345_.m_25363_(w.m_26015_()));
        new ArrayList<>(horse.f_21346_.m_148105_())
                .forEach(w -> horse.f_21346_.m_25363_(w.m_26015_()));
        horse.m_21051_(Attributes.f_22279_).m_22100_(0.154); // скорость как у кавалериста
        // The horse joins the level before the rider mounts, and the mount is forced.
        sl.m_7967_(horse);
        m_7998_(horse, true);
    }
}
