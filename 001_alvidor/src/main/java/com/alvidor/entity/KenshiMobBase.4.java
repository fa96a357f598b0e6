/*
 * Abstract base for combat NPC mobs that keeps faction, team, squad, owner, allegiance, role,
 * hunger, captive stage, leader tier and flavor phrase in synced entity data, so clients can read
 * them through the client* getters while the server changes them. Server-side hooks decide ground
 * item pickup and squad AI goals, and gate behaviour on the owner's SquadAiConfig toggles. The
 * damage override runs a fixed chain: march immunity, front shield blocking, per-type immunities,
 * and interrupting a med rest before the base damage logic runs. Team changes are mirrored into
 * KenshiTeamRegistry, and the entry is removed again when the mob leaves the world.
 */
package com.alvidor.entity;

import com.alvidor.AlviDor;
import com.alvidor.block.peeler.PeelerBlock;
import com.alvidor.combat.DamageNumbers;
import com.alvidor.combat.MartialArts;
import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.dialog.CitizenFlavorDialogs;
import com.alvidor.dialog.IDialogable;
import com.alvidor.entity.ai.flight.ElytraGear;
import com.alvidor.entity.ai.flight.FlightState;
import com.alvidor.entity.npc.NpcBrain;
import com.alvidor.entity.npc.trader.TraderAnchor;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerAllegiance;
import com.alvidor.skills.SkillXpHandler;
import com.alvidor.squad.SelectionGlow;
import com.alvidor.squad.SquadAiConfig;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public abstract class KenshiMobBase extends Monster implements CombatMobEntity, IDialogable, LimbCarrier {
    /**
     * Each accessor is registered against KenshiMobBase, so every subclass shares these synced
     * slots; the generic type fixes what the slot holds, and the byte slots truncate whatever int
     * is written to them.
     */
    private static final EntityDataAccessor<Integer> DATA_TEAM_ID = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> DATA_FACTION_ID = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_UNIQUE_RECRUIT_ID = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_ROLE = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_SQUAD_ID = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_ALLEGIANCE = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Byte> DATA_HUNGER = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_CAPTIVE_STAGE = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_LEADER_TIER = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_FLAVOR_PHRASE = SynchedEntityData.m_135353_(KenshiMobBase.class,
            EntityDataSerializers.f_135027_);
    /**
     * -1 marks that no flavor phrase has been picked yet, which makes tickFlavorPhrase pick one on
     * its first run.
     */
    private long flavorPhraseDay = -1L;
    protected final NpcBrain brain = new NpcBrain();
    private transient boolean simEphemeral;
    @Nullable
    private UUID homeSquadId;
    private boolean squadGoalsChecked;
    public final FlightState flight;
    public transient boolean marching;
    private transient long marchingUntil;
    private boolean koFromCombat;
    public transient int medRestCooldownUntil;
    public BlockPos medRestBed;
    /**
     * The team, owner and squad getters read these mirrors and not the synced entries, so they
     * return whatever was last stored here.
     */
    private transient int teamIdMirror;
    private transient Optional<UUID> ownerMirror;
    private transient Optional<UUID> squadMirror;

    /**
     * Refuses while down, imprisoned, standing inside a PeelerBlock, or when offered armour for a
     * slot isEquipmentSlotAllowed rejects; otherwise accepts only if at least one personal
     * inventory slot is empty.
     */
    public boolean m_7243_(ItemStack stack) {
        if (isDown()) return false;
        if (isImprisoned() || m_9236_().m_8055_(m_20183_()).m_60734_() instanceof PeelerBlock) return false;
        if (stack.m_41720_() instanceof net.minecraft.world.item.ArmorItem ai && !isEquipmentSlotAllowed(ai.m_40402_())) return false;
        var inv = getPersonalInventory();
        boolean free = false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41619_()) {
                free = true;
                break;
            }
        }
        return free;
    }

    /**
     * A harvest claim by someone else always blocks pickup and the mob's own claim always allows
     * it; unclaimed items fall back to the litter rule.
     */
    public boolean mayTakeFromGround(ItemEntity e) {
        if (com.alvidor.entity.ai.HarvestClaim.isForeign(e, m_20148_())) return false;
        if (com.alvidor.entity.ai.HarvestClaim.isMine(e, m_20148_())) return true;
        return isLitter(e);
    }

    /**
     * A copy of the stack is handed to stashLoot, and the item entity is discarded only after
     * stashing succeeds, so a full stash leaves the item on the ground untouched.
     */
    protected void m_7581_(ItemEntity itemEntity) {
        if (!mayTakeFromGround(itemEntity)) return;
        var stack = itemEntity.m_32055_();
        if (stack.m_41619_() || !stashLoot(stack.m_41777_())) return;
        m_21053_(itemEntity);
        m_7938_(itemEntity, stack.m_41613_());
        itemEntity.m_146870_();
    }

    /**
     * An item tagged KenshiDroppedAt counts as litter 2400 ticks after that world time; for
     * example, a drop at 10000 becomes litter at 12400. Untagged items qualify once m_32059_
     * reaches 2400 or m_19749_ returns null.
     */
    public boolean isLitter(ItemEntity item) {
        var tag = item.getPersistentData();
        if (tag.m_128441_("KenshiDroppedAt")) {
            long since = item.m_9236_().m_46467_() - tag.m_128454_("KenshiDroppedAt");
            return since >= 2400L;
        }
        return item.m_32059_() >= 2400 || item.m_19749_() == null;
    }

    public Optional<UUID> getSquadId() { return squadMirror; }

    public Optional<UUID> getOwnerUUID() { return ownerMirror; }

    public Optional<UUID> displayAllegiance() {
        // The owner takes precedence; the synced allegiance is shown only for unowned mobs.
        return ownerMirror.isPresent() ? ownerMirror : f_19804_.m_135370_(DATA_ALLEGIANCE);
    }

    /** Unowned player-faction mobs show the allegiance of their faction leader. */
    private void refreshAllegiance() {
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        // Only unowned PLAYER-faction mobs get a leader UUID; every other mob is written an empty
        // allegiance.
        Optional<UUID> want = ownerMirror.isEmpty() && getFactionId() == FactionId.PLAYER
                ? Optional.ofNullable(PlayerAllegiance.leaderOf(sl, this)) : Optional.empty();
        // Writes only on change, which avoids a sync update when the value is the same.
        if (!want.equals(f_19804_.m_135370_(DATA_ALLEGIANCE))) f_19804_.m_135381_(DATA_ALLEGIANCE, want);
    }

    public @Nullable UUID getHomeSquadId() { return homeSquadId; }

    public void setHomeSquadId(@Nullable UUID id) { this.homeSquadId = id; }

    private void ensureSquadGoalsOnce() {
        // The flag is set before the owner check, so a mob that is unowned at its first
        // server-side check never gets squad goals through this path.
        if (squadGoalsChecked || m_9236_().m_5776_()) return;
        squadGoalsChecked = true;
        if (getOwnerUUID().isPresent()) ensureSquadControlGoals();
    }

    /**
     * Each goal is added only if no goal of its class is registered yet, so repeated calls never
     * duplicate: follow and hold at priority 2 in f_21345_, owner defence at priority 0 in
     * f_21346_.
     */
    public void ensureSquadControlGoals() {
        boolean hasFollow = f_21345_.m_148105_().stream()
                .anyMatch(g -> g.m_26015_() instanceof com.alvidor.entity.ai.SquadFollowGoal);
        boolean hasHold = f_21345_.m_148105_().stream()
                .anyMatch(g -> g.m_26015_() instanceof com.alvidor.entity.ai.HoldLineGoal);
        if (!hasFollow) f_21345_.m_25352_(2, new com.alvidor.entity.ai.SquadFollowGoal(this));
        if (!hasHold) f_21345_.m_25352_(2, new com.alvidor.entity.ai.HoldLineGoal(this));
        boolean hasDefence = f_21346_.m_148105_().stream()
                .anyMatch(g -> g.m_26015_() instanceof com.alvidor.entity.ai.OwnerDefenceTargetGoal);
        if (!hasDefence) f_21346_.m_25352_(0, new com.alvidor.entity.ai.OwnerDefenceTargetGoal(this));
    }

    /**
     * Unowned mobs and client-side calls always pass. An owned mob fails when the owner disabled
     * the toggle, or when the toggle is an aggro trigger other than DEFEND_SELF or
     * WORKERS_DEFEND_SETTLEMENT and the mob stays out of fights.
     */
    public boolean ownerAiEnabled(SquadAiConfig.Toggle t) {
        var owner = getOwnerUUID();
        if (owner.isEmpty()) return true;
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            var cfg = SquadAiConfig.get(sl);
            if (!cfg.get(owner.get(), t)) return false;
            if (t.aggroTrigger && t != SquadAiConfig.Toggle.DEFEND_SELF
                    && t != SquadAiConfig.Toggle.WORKERS_DEFEND_SETTLEMENT && staysOutOfFights()) return false;
            return true;
        }
        return true;
    }

    /**
     * True only server-side for an owned city worker whose owner has not enabled
     * WORKERS_DEFEND_SETTLEMENT.
     */
    public boolean staysOutOfFights() {
        var owner = getOwnerUUID();
        if (owner.isEmpty() || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return false;
        if (SquadAiConfig.get(sl).get(owner.get(), SquadAiConfig.Toggle.WORKERS_DEFEND_SETTLEMENT)) return false;
        return SquadAiConfig.isCityWorker(this, sl);
    }

    public void setSquadId(UUID id) { f_19804_.m_135381_(DATA_SQUAD_ID, Optional.ofNullable(id)); }

    public void startGliding() { m_20115_(7, true); }

    public void stopGliding() { m_20115_(7, false); }

    @Override
    protected void m_267689_(float distance) {
        // While m_21255_() is true the base method receives zero distance instead of the real one.
        super.m_267689_(m_21255_() ? 0f : distance);
    }

    @Override
    public void m_8061_(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        super.m_8061_(slot, stack);
        // flight is a final field assigned after the superclass constructor, so it can still be
        // null if equipment is set during construction; the guard skips elytra handling then.
        if (slot == net.minecraft.world.entity.EquipmentSlot.CHEST && flight != null && !m_9236_().m_5776_()) {
            ElytraGear.wearOnIssue(this);
            if (!ElytraGear.isElytra(stack)) ElytraGear.lowerRocket(this);
        }
    }

    /**
     * A null id stores an empty owner and leaves the other state alone; a real owner also calls
     * m_21530_() and clears the ephemeral flag.
     */
    public void setOwnerUUID(UUID id) {
        f_19804_.m_135381_(DATA_OWNER_UUID, Optional.ofNullable(id));
        if (id != null) {
            m_21530_();
            setSimEphemeral(false);
        }
    }

    @Override
    public void m_6043_() {
        // An ephemeral mob with a guard home skips the base call and has f_20891_ reset to 0 while
        // m_45930_ finds an entity within 160 blocks, compared as squared distance against 25600.
        if (simEphemeral && !brain().guardHome().isEmpty() && m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            var near = sl.m_45930_(this, -1);
            if (near != null && near.m_20280_(this) < 160.0 * 160.0) {
                this.f_20891_ = 0;
                return;
            }
        }
        super.m_6043_();
    }

    @Override
    public boolean m_142038_() {
        // The client also reports true while SelectionGlow marks this entity id.
        return super.m_142038_() || m_9236_().m_5776_() && SelectionGlow.isGlowing(m_19879_());
    }

    /**
     * The hold lasts 60 ticks: a call at time 1000 sets 1060, and the watchdog clears it on the
     * first tick after 1060 unless markMarching is called again.
     */
    public void markMarching(long now) {
        marching = true;
        marchingUntil = now + 60L;
    }

    public void clearMarching() {
        marching = false;
        marchingUntil = 0L;
    }

    /** Drops the march hold once the column stops renewing it. */
    private void tickMarchingWatchdog() {
        if (!marching || m_9236_().m_5776_()) return;
        if (m_9236_().m_46467_() <= marchingUntil) return;
        clearMarching();
        AlviDor.LOGGER.debug("{} '{}' \u0443\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u0435 \u043c\u0430\u0440\u0448\u0430 \u0438\u0441\u0442\u0435\u043a\u043b\u043e \u2014 \u043a\u043e\u043b\u043e\u043d\u043d\u0430 \u043f\u0435\u0440\u0435\u0441\u0442\u0430\u043b\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0442\u044c",
                logTag(), m_7755_().getString());
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // koFromCombat is refreshed only while the mob is still up, so hits on a downed mob keep
        // the earlier value.
        if (!isDown()) koFromCombat = SkillXpHandler.trainsToughness(source);
        if (isAsleep()) wakeUpAnnoyed();
        // While marching, every source without the tag checked here is ignored entirely.
        if (marching && !source.m_269533_(DamageTypeTags.f_268738_)) return false;
        ItemStack offhand = m_6844_(EquipmentSlot.OFFHAND);
        // The block applies only with the matching offhand item raised, the shield not disabled,
        // and a source that neither carries the checked tag nor is reported by MartialArts as
        // piercing.
        if (!offhand.m_41619_() && offhand.m_150930_(Items.f_42740_) && m_21254_() && !isShieldDisabled()
                && !source.m_269533_(DamageTypeTags.f_276146_) && !MartialArts.piercesShield(source)) {
            Vec3 attackPos = source.m_7270_();
            boolean fromFront = false;
            if (attackPos != null) {
                Vec3 viewVec = m_20252_(1.0F);
                // The vector points from the attacker to the mob on the horizontal plane. A mob at
                // x=0 looking along +x, hit from x=5, gives (-1,0,0) with a dot product of -1,
                // which counts as a front hit. A null source position never blocks.
                Vec3 attackVec = new Vec3(m_20185_() - attackPos.f_82479_, 0.0, m_20189_() - attackPos.f_82481_)
                        .m_82541_();
                fromFront = attackVec.m_82526_(viewVec) < 0.0;
            }
            if (fromFront) {
                // Shield wear is a third of the damage with a minimum of 1: 10 damage costs 3, and
                // 2 damage costs 1.
                int durDmg = Math.max(1, (int) (amount / 3.0F));
                offhand.m_41622_(durDmg, this, e -> e.m_21166_(EquipmentSlot.OFFHAND));
                Entity direct = source.m_7640_();
                // Axe hits knock the shield out for a while
                if (direct instanceof LivingEntity le && le.m_21205_().m_41720_() instanceof AxeItem) disableShield(100);
                m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12346_, SoundSource.NEUTRAL, 1.0F, 1.0F);
                if (!m_9236_().m_5776_() && m_9236_() instanceof ServerLevel sl && direct != null) {
                    DamageNumbers.sendBlock(sl, this, direct);
                }
                m_6674_(InteractionHand.OFF_HAND);
                // A blocked hit returns false before the disturb and med-rest handling, so those
                // never run for it.
                return false;
            }
        }
        if (isDown() && source.m_276093_(DamageTypes.f_268612_)) return false;
        if (raceProfile().isRobot() && source.m_276093_(DamageTypes.f_268722_)) return false;
        if (!m_9236_().m_5776_() && amount > 0.0F) TraderAnchor.disturb(this);
        // Any positive damage during med rest clears the bed, ends playing dead, resumes the
        // suspended AI and blocks med rest for 600 ticks.
        if (!m_9236_().m_5776_() && medRestBed != null && amount > 0.0F) {
            medRestBed = null;
            LimbHealthData l = getLimbs();
            l.setPlayingDead(false);
            setLimbs(l);
            resumeAi(AiSuspension.Reason.MED_REST);
            medRestCooldownUntil = f_19797_ + 600;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public int getTeamId() { return teamIdMirror; }

    @Override
    public void setTeamId(int id) {
        // Clients only write the synced value; the registry is maintained server-side.
        if (m_9236_().m_5776_()) {
            f_19804_.m_135381_(DATA_TEAM_ID, id);
            return;
        }
        // Team 0 means no team and is never registered. A change from 3 to 5 removes the entry
        // under 3 and adds one under 5, and setting the same id leaves the registry alone.
        int old = getTeamId();
        f_19804_.m_135381_(DATA_TEAM_ID, id);
        if (old == id) return;
        KenshiTeamRegistry reg = KenshiTeamRegistry.get(m_9236_());
        if (old != 0) reg.remove(old, this);
        if (id != 0) reg.add(id, this);
    }

    @Override
    public void onRemovedFromWorld() {
        // The registry entry is dropped before the base removal, so the registry keeps no entry
        // for a removed mob.
        if (!m_9236_().m_5776_()) {
            int team = getTeamId();
            if (team != 0) KenshiTeamRegistry.get(m_9236_()).remove(team, this);
        }
        super.onRemovedFromWorld();
    }

    public com.alvidor.entity.npc.BehaviorRole clientRole() {
        try {
            // A role name that BehaviorRole does not recognise makes valueOf throw, which maps to
            // NONE.
            return com.alvidor.entity.npc.BehaviorRole.valueOf(f_19804_.m_135370_(DATA_ROLE));
        } catch (IllegalArgumentException e) {
            return com.alvidor.entity.npc.BehaviorRole.NONE;
        }
    }

    public int clientHunger() { return f_19804_.m_135370_(DATA_HUNGER); }

    public int clientCaptiveStage() {
        // A negative synced stage falls back to the cage check, which gives 0 when a CageBlock
        // occupies the feet block or the one above, and -1 otherwise.
        int synced = f_19804_.m_135370_(DATA_CAPTIVE_STAGE);
        if (synced >= 0) return synced;
        return standingInCage() ? 0 : -1;
    }

    public boolean standingInCage() {
        var lvl = m_9236_();
        if (lvl == null) return false;
        var p = m_20183_();
        for (int dy = 0; dy <= 1; dy++) {
            if (lvl.m_8055_(p.m_6630_(dy)).m_60734_() instanceof com.alvidor.block.cage.CageBlock) return true;
        }
        return false;
    }

    public void refreshCaptiveStageSync() {
        byte stage = (byte) captiveStage();
        // The stage is cast to a byte and written only when it differs from the synced value.
        if (f_19804_.m_135370_(DATA_CAPTIVE_STAGE) != stage) f_19804_.m_135381_(DATA_CAPTIVE_STAGE, stage);
    }

    public int clientLeaderTier() { return f_19804_.m_135370_(DATA_LEADER_TIER); }

    /**
     * The cast keeps only the low byte, so tiers above 127 wrap, and 200 reads back as -56.
     */
    public void setLeaderTier(int tier) { f_19804_.m_135381_(DATA_LEADER_TIER, (byte) tier); }

    public int clientFlavorPhrase() { return f_19804_.m_135370_(DATA_FLAVOR_PHRASE); }

    private void tickFlavorPhrase() {
        if (brain().guardHome().isEmpty()) return;
        boolean firstTime = flavorPhraseDay < 0L;
        // After the first pick, the check runs once per 1200 ticks at an offset set by the entity
        // id, so mobs are staggered: id 2405 checks when f_19797_ % 1200 is 5.
        if (!firstTime && f_19797_ % 1200 != (m_19879_() % 1200)) return;
        // With 24000 ticks per day, a day time of 50000 gives day 2, and a new phrase is picked
        // only when the day number changes.
        long day = m_9236_().m_46468_() / 24000L;
        if (!firstTime && day == flavorPhraseDay) return;
        flavorPhraseDay = day;
        int idx = CitizenFlavorDialogs.pickFor(this);
        f_19804_.m_135381_(DATA_FLAVOR_PHRASE, (byte) idx);
    }

    private int siegeAdviceCd;

    private void tickSiegeAdvice() {
        if (!isCitizen() || isDown() || m_5448_() != null) return;
        // The cooldown counts down per call and resets to between 600 and 1799 ticks before the
        // level check, so each attempt costs a full cooldown even when nothing is said.
        if (--siegeAdviceCd > 0) return;
        siegeAdviceCd = 600 + f_19796_.m_188503_(1200);
        if (!(m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        var op = com.alvidor.entity.siege.SiegeDirector.operationNear(sl, m_20183_(), 220.0);
        // Advice is given only near a siege operation that is neither assaulting nor retreating,
        // and only when m_45930_ finds an entity within 24 blocks.
        if (op == null || op.phase.assaulting() || op.phase == com.alvidor.entity.siege.SiegePhase.RETREAT) return;
        if (sl.m_45930_(this, 24.0) == null) return;
        say(KenshiSpeech.siegeAdvice(getRng()));
    }

    @Override
    public FactionId getFactionId() {
        return FactionId.fromString(f_19804_.m_135370_(DATA_FACTION_ID));
    }

    @Override
    public void setFactionId(FactionId id) {
        // A null faction is stored as the NONE name, so getFactionId always has a name to parse.
        f_19804_.m_135381_(DATA_FACTION_ID, id != null ? id.name() : FactionId.NONE.name());
    }

    public String getUniqueRecruitId() { return f_19804_.m_135370_(DATA_UNIQUE_RECRUIT_ID); }

    /**
     * A null id is stored as an empty string, since the synced slot holds a String.
     */
    public void setUniqueRecruitId(String id) { f_19804_.m_135381_(DATA_UNIQUE_RECRUIT_ID, id == null ? "" : id); }
}
