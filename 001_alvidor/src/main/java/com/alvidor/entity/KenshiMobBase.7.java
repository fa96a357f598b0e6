package com.alvidor.entity;

import com.alvidor.AlviDor;
import com.alvidor.block.MedBedBlock;
import com.alvidor.block.RepairBedBlock;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.command.KenshiCommand;
import com.alvidor.dialog.IDialogable;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.lod.SimIndex;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.NpcDisposition;
import com.alvidor.entity.npc.patrol.SpawnDirector;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.ProstheticItem;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillXpHandler;
import com.alvidor.skills.Skills;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadOrder;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.RegistryObject;

/**
 * Base for Kenshi-style mobs: race profile, limb health, faction, equipment rules
 * and bed rest.
 */
public abstract class KenshiMobBase extends Monster implements CombatMobEntity, IDialogable, LimbCarrier {

    /** NPC movement speed relative to the race profile's base speed. */
    public static final double NPC_SPEED_SCALE = 0.7;
    private static final float PROSTHETIC_SPAWN_CHANCE = 0.01f;

    protected LimbHealthData limbsCache;
    /** Speech handler for this mob. */
    protected final KenshiMobSpeech speech = new KenshiMobSpeech(this);
    /** Movement controller for this mob. */
    public final MobLocomotion locomotion;
    /**
     * True once a weapon has been in our main hand. Stops {@link #enforceRaceEquipment}
     * from giving a disarmed mob another weapon.
     */
    private boolean armedOnce;
    /** True while this body is part of a march; marching bodies are not valid targets. */
    public transient boolean marching;

    /** The bed this mob is resting in, or null. */
    public BlockPos medRestBed;

    /**
     * True while this mob only wanders in the background simulation; a nearby mob
     * picking it as a target requests its promotion.
     */
    public transient boolean simWander;

    /**
     * The attack mode of the owning player's squad order, or null on the client or
     * when the mob has no owner, no squad, or the squad isn't found.
     */
    protected final SquadOrder.AttackMode getSquadAttackMode() {
        // Returns null on the client, so the ServerLevel cast below always sees a server level.
        if (m_9236_().m_5776_()) return null;
        Optional<UUID> ownerOpt = getOwnerUUID();
        Optional<UUID> squadOpt = getSquadId();
        if (ownerOpt.isEmpty() || squadOpt.isEmpty()) return null;
        Squad s = PlayerSquadData.get((ServerLevel) m_9236_())
                .findSquad(ownerOpt.get(), squadOpt.get());
        return s == null ? null : s.getOrder().getAttackMode();
    }

    /** Melee hit: picks a random attack variant, deals attack damage and applies
     *  attribute + enchantment knockback. */
    @Override
    public boolean m_7327_(Entity target) {
        // No swing without at least one usable arm.
        LimbHealthData limbs = getLimbs();
        // With both arms unusable, no attack variant is rolled and no damage is dealt.
        if (!limbs.isUsable(LimbType.RIGHT_ARM) && !limbs.isUsable(LimbType.LEFT_ARM))
            return false;
        // The variant is 0 to 4.
        setAttackVariant((byte) f_19796_.m_188503_(5));
        float damage = (float) m_21133_(Attributes.f_22281_);
        float knockback = (float) m_21133_(Attributes.f_22282_) + EnchantmentHelper.m_44894_(this);
        boolean hit = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hit) {
            if (knockback > 0.0f && target instanceof LivingEntity le) {
                // Knockback is halved and pushes the target along this mob's facing, converting
                // yaw from degrees to radians. The attacker's own horizontal motion drops to 60%,
                // only when knockback was applied.
                le.m_147240_(knockback * 0.5f,
                    Mth.m_14031_(m_146908_() * ((float) Math.PI / 180f)),
                    -Mth.m_14089_(m_146908_() * ((float) Math.PI / 180f)));
                m_20256_(m_20184_().m_82542_(0.6, 1.0, 0.6));
            }
            m_19970_(this, target);
            m_21335_(target);
        }
        return hit;
    }

    /** After the vanilla equipment roll, replaces a held main-hand item with the
     *  faction's melee weapon. */
    @Override
    protected void m_213945_(RandomSource random, DifficultyInstance difficulty) {
        super.m_213945_(random, difficulty);
        // Only a main hand that vanilla filled is swapped. An empty hand stays empty here and is
        // left to enforceRaceEquipment.
        if (!m_6844_(EquipmentSlot.MAINHAND).m_41619_()) {
            m_8061_(EquipmentSlot.MAINHAND,
                KenshiCommand.factionMeleeWeapon(getFactionId(), random));
        }
    }

    /** Intentionally empty: no vanilla equipment enchanting. */
    protected void m_213946_(RandomSource random, DifficultyInstance difficulty) {
    }

    /** Vanilla attack check plus {@link #targetOutOfPlay}. */
    private boolean canAttackGates(LivingEntity target) {
        if (!super.m_6779_(target)) return false;
        return !targetOutOfPlay(target);
    }

    /**
     * Targets not worth attacking: spectator/creative players, knocked-out, carried,
     * imprisoned or marching mobs, caged players and downed players.
     */
    private boolean targetOutOfPlay(LivingEntity target) {
        if (target instanceof Player pp && (pp.m_5833_() || pp.m_7500_())) return true;
        if (target instanceof CombatMobEntity cme && cme.isKnockedOut()) return true;
        if (target instanceof KenshiMobBase km
            && (km.getCarrierId() >= 0 || km.isImprisoned() || km.marching)) return true;
        if (target instanceof Player pl && CageBlockEntity.isImprisoned(pl)) return true;
        return isPlayerDown(target);
    }

    /**
     * Whether we may target {@code target}: passes the gates and isn't an ally. A
     * background-simulated mob within 16 blocks is asked to be promoted.
     */
    @Override
    public boolean m_6779_(LivingEntity target) {
        if (!canAttackGates(target)) return false;
        // Allies are rejected only after the out-of-play gates pass.
        if (DispositionResolver.resolve(this, target) == NpcDisposition.ALLY) return false;
        // 16 * 16 is compared against a squared distance. Promotion is only requested, and
        // targeting still succeeds.
        if (target instanceof KenshiMobBase km && km.simWander
            && m_20280_(km) <= 16.0 * 16.0)
            SimIndex.requestPromotion(km, this);
        return true;
    }

    /** Server side only: a player downed by wounds (given their Toughness) or playing dead. */
    private boolean isPlayerDown(Entity target) {
        // On the client a player is never treated as downed here.
        if (m_9236_().f_46443_) return false;
        if (!(target instanceof Player pl)) return false;
        LimbHealthData l = PlayerLimbState.get(pl);
        int tgh = Skills.get(pl, KenshiSkill.TOUGHNESS);
        return l.isDown(tgh) || l.isPlayingDead();
    }

    /** Per-kind race definition: stats ({@link #attributesFor}), names, default faction, body. */
    public abstract RaceProfile raceProfile();

    /** The profile shown for this body; {@link #raceProfile()} by default. */
    public RaceProfile displayProfile() {
        return raceProfile();
    }

    /** Whether this race has a head part; true by default. */
    public boolean hasHeadPart() { return true; }

    /** Whether the race allows gear in this slot. */
    public boolean isEquipmentSlotAllowed(EquipmentSlot slot) {
        return raceProfile().allowsSlot(slot);
    }

    /**
     * Equips {@code stack} only if the race allows the slot. Returns false (no-op)
     * otherwise.
     */
    public boolean equipIfAllowed(EquipmentSlot slot, ItemStack stack) {
        if (!isEquipmentSlotAllowed(slot)) return false;
        m_8061_(slot, stack);
        return true;
    }

    /** Refuses items whose equipment slot the race doesn't allow. */
    @Override
    public boolean m_7066_(ItemStack stack) {
        EquipmentSlot slot = Mob.m_147233_(stack);
        return isEquipmentSlotAllowed(slot) && super.m_7066_(stack);
    }

    /** UUID of the crippled-leg speed modifier, taken from the race profile. */
    protected UUID crippledSpeedUuid() {
        return raceProfile().crippledUuid();
    }

    /** Athletics sprint speed modifier. */
    private static final UUID ATH_SPRINT_UUID = UUID.fromString("7f2c9d64-3b1a-4e8f-9c05-a1b2c3d4e6f7");
    /** Owned-mob speed modifier. */
    private static final UUID OWNED_SPEED_UUID = UUID.fromString("3a5e1c88-6d42-4b7a-9e13-0f8c2d5b7a41");

    /** Owned mobs get a speed bonus that cancels {@link #NPC_SPEED_SCALE} (1 / 0.7 - 1);
     *  unowned mobs lose it. */
    private void tickOwnedSpeed() {
        AttributeInstance attr = m_21051_(Attributes.f_22279_);
        if (attr == null) return;
        boolean owned = getOwnerUUID().isPresent();
        AttributeModifier mod = attr.m_22111_(OWNED_SPEED_UUID);
        if (!owned) {
            if (mod != null) attr.m_22120_(OWNED_SPEED_UUID);
            return;
        }
        if (mod == null) {
            // MULTIPLY_TOTAL scales by (1 + amount), so 0.4285714 gives ×1.4285714 = 1 / 0.7,
            // which cancels NPC_SPEED_SCALE. For example, a profile speed of 0.3 stored as 0.21
            // runs at 0.3 when owned. The value never changes, so it is only added when missing.
            attr.m_22118_(new AttributeModifier(OWNED_SPEED_UUID, "kenshi_owned_full_speed",
                    0.4285714285714286, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * While running (vanilla sprint flag or locomotion), adds the Athletics speed
     * multiplier as a modifier; removes it otherwise. Also grants Athletics XP for
     * sustained horizontal movement.
     */
    private void tickAthleticsSprint() {
        AttributeInstance attr = m_21051_(Attributes.f_22279_);
        if (attr != null) {
            boolean running = m_20142_() || locomotion.isRunningNow();
            double want = running
                ? SkillXpHandler.athleticsMult(getSkillLevel(KenshiSkill.ATHLETICS)) - 1.0 : 0.0;
            AttributeModifier mod = attr.m_22111_(ATH_SPRINT_UUID);
            // The modifier holds athleticsMult - 1 because MULTIPLY_TOTAL adds 1 back. A
            // multiplier of 1.25 is stored as 0.25. A wanted value within 1e-4 of zero counts as
            // no bonus, and a stored value within 1e-4 of the wanted one is kept without
            // re-adding.
            if (Math.abs(want) < 1e-4) {
                if (mod != null) attr.m_22120_(ATH_SPRINT_UUID);
            } else if (mod == null || Math.abs(mod.m_22218_() - want) > 1e-4) {
                if (mod != null) attr.m_22120_(ATH_SPRINT_UUID); // same UUID can't re-add with a new value
                attr.m_22118_(new AttributeModifier(ATH_SPRINT_UUID, "kenshi_athletics_sprint",
                    want, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
        // XP trickle: every 40 ticks of continuous horizontal movement.
        double dx = m_20185_() - athLastX, dz = m_20189_() - athLastZ;
        // 0.0009 is 0.03 squared, so a tick counts as movement only above 0.03 blocks
        // horizontally. The first call only records the position, so a fresh mob never counts its
        // spawn jump. Any still tick resets the 40-tick run, giving at most 0.8 XP per 40 moving
        // ticks.
        boolean moved = athLastPosInit && (dx * dx + dz * dz > 0.0009);
        athLastX = m_20185_(); athLastZ = m_20189_(); athLastPosInit = true;
        if (moved) {
            if (++athSprintTicks >= 40) { athSprintTicks = 0;
                addSkillXp(KenshiSkill.ATHLETICS, 0.8f); }
        } else athSprintTicks = 0;
    }

    private int athSprintTicks;
    private double athLastX, athLastZ;
    private boolean athLastPosInit;

    /**
     * Replaces the limb table with the race's default one, unless any limb has
     * cut or blunt damage.
     */
    public void applyRaceBody() {
        for (LimbType lt : LimbType.values()) {
            // Any cut or blunt damage on any limb aborts the swap. This keeps wounds from being
            // erased by a fresh default table.
            if (limbsCache.getCutDamage(lt) > 0f || limbsCache.getBluntDamage(lt) > 0f) return;
        }
        setLimbs(defaultLimbs());
    }

    /** Process-wide cap on body-mismatch warnings. */
    private static int bodyMismatchWarns = 0;

    /** Logs (up to 5 times) a non-prosthetic limb whose max HP differs from the race default. */
    private void warnIfBodyMismatch() {
        // The counter is static and shared by every mob in the process. Each mob logs only its
        // first mismatching limb, and logging stops after five warnings in total.
        if (bodyMismatchWarns >= 5) return;
        LimbHealthData want = defaultLimbs();
        for (LimbType lt : LimbType.values()) {
            if (limbsCache.isProsthetic(lt)) continue;
            if (Math.abs(limbsCache.getMaxHp(lt) - want.getMaxHp(lt)) < 0.01f) continue;
            bodyMismatchWarns++;
            AlviDor.LOGGER.warn("[BodyParity] {} ({}, раса={}) загружен с телом {}={}, "
                + "а по расе должно быть {}", m_7755_().getString(),
                getClass().getSimpleName(), KenshiRace.of(raceProfile()),
                lt, limbsCache.getMaxHp(lt), want.getMaxHp(lt));
            return;
        }
    }

    /** The race's own limb table when it has one, else a standard one. */
    protected LimbHealthData defaultLimbs() {
        KenshiRace race = KenshiRace.of(raceProfile());
        // A profile with no matching race falls back to the standard limb table.
        return race != null ? race.defaultLimbs() : LimbHealthData.standard();
    }

    /** The speech handler; subclasses may override. */
    protected KenshiMobSpeech getMobSpeech() { return speech; }

    /** Never leashable. */
    public boolean m_6935_(Player player) {
        return false;
    }

    /** Friendly by team/owner or by faction. */
    public boolean isNonHostile(LivingEntity e) {
        return isFriendly(e) || isFactionFriendly(e);
    }

    /**
     * Bed rest while {@link #medRestBed} is set. Repair beds go to
     * {@link #tickRepairRest}; robots on other beds end the rest. On a med bed or a
     * bed the mob is held on it, plays dead and heals until {@link #medRestHealed};
     * then, or when the bed is gone, the rest ends and AI resumes.
     */
    private void tickMedRest() {
        BlockPos bed = medRestBed;
        BlockState bs = m_9236_().m_8055_(bed);
        // Repair beds are checked before the robot test, so robots can still rest on repair beds.
        // On a med bed or plain bed, a robot ends the rest at once.
        if (bs.m_60734_() instanceof RepairBedBlock) {
            tickRepairRest(bed);
            return;
        }
        if (raceProfile().isRobot()) {
            medRestBed = null;
            resumeAi(AiSuspension.Reason.MED_REST);
            return;
        }
        boolean bedOk = bs.m_60734_() instanceof MedBedBlock
            || bs.m_60734_() instanceof BedBlock;
        LimbHealthData l = getLimbs();
        // A bed that has been broken or replaced ends the rest like a full heal does. Playing dead
        // is cleared so the mob is no longer skipped as a target.
        if (!bedOk || medRestHealed(l)) {
            medRestBed = null;
            l.setPlayingDead(false);
            setLimbs(l);
            resumeAi(AiSuspension.Reason.MED_REST);
            return;
        }
        suspendAi(AiSuspension.Reason.MED_REST);
        // Snap back onto the bed if we drifted more than 2 blocks away.
        if (m_20275_(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5) > 4.0)
            m_6021_(bed.m_123341_() + 0.5, bed.m_123342_() + 0.55, bed.m_123343_() + 0.5);
        l.setPlayingDead(true);
        // Only non-mechanical limbs rest-heal. Blood regenerates and the worst wounded
        // non-mechanical limb gets a first-aid dose every tick. All changes are written back with
        // one setLimbs call.
        l.bedRest(7.0f, lt -> !FirstAid.isMechanicalLimb(this, lt));
        l.regenBlood(2.0f);
        LimbType worst = MedicalKitItem.findWoundedLimb(l,
            lt -> !FirstAid.isMechanicalLimb(this, lt));
        if (worst != null) l.applyFak(worst, 1.5f);
        setLimbs(l);
    }

    /**
     * Repair bed: a mob with mechanical parts that still needs repair is held on the
     * bed playing dead; otherwise the rest ends and AI resumes.
     */
    private void tickRepairRest(BlockPos bed) {
        LimbHealthData l = getLimbs();
        if (!FirstAid.hasMechanicalParts(this) || !FirstAid.needsRepairBed(this, l)) {
            medRestBed = null;
            l.setPlayingDead(false);
            setLimbs(l);
            resumeAi(AiSuspension.Reason.MED_REST);
            return;
        }
        suspendAi(AiSuspension.Reason.MED_REST);
        // 4.0 is a squared distance, so this means more than 2 blocks from the bed's centre. The
        // mob is placed back at the centre, 0.55 above the bed block's base.
        if (m_20275_(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5) > 4.0)
            m_6021_(bed.m_123341_() + 0.5, bed.m_123342_() + 0.55, bed.m_123343_() + 0.5);
        if (!l.isPlayingDead()) {
            l.setPlayingDead(true);
            setLimbs(l);
        }
    }

    /** Blood at 95%+, no KO timer, and every remaining limb barely cut and at 90%+ HP. */
    private static boolean medRestHealed(LimbHealthData l) {
        // With a max blood of 100, resting continues below 95. Amputated limbs are skipped so an
        // amputee can still finish resting.
        if (l.getBlood() < l.getMaxBlood() * 0.95f) return false;
        if (l.getKoTimerSec() > 0) return false;
        for (LimbType lt : LimbType.values()) {
            if (l.isAmputated(lt)) continue;
            if (l.getCutDamage(lt) > 1.0f) return false;          // still actively bleeding
            if (l.getNaturalHp(lt) < l.getMaxHp(lt) * 0.9f) return false; // not rested up yet
        }
        return true;
    }

    /** Another Kenshi mob on the same team, or, without a team, with the same owner. */
    protected boolean isFriendly(LivingEntity e) {
        if (e instanceof KenshiMobBase other) {
            int myTeam = getTeamId();
            // Team 0 means no team. With a team, ownership is ignored. Entities that are not
            // Kenshi mobs are never friendly by this test.
            if (myTeam != 0) return other.getTeamId() == myTeam;
            Optional<UUID> myOwner = getOwnerUUID();
            if (myOwner.isPresent()) return myOwner.equals(other.getOwnerUUID());
            return false;
        }
        return false;
    }

    /** Log tag from the race profile. */
    protected String logTag() {
        return raceProfile().logTag();
    }

    public static AttributeSupplier.Builder attributesFor(RaceProfile p) {
        // Base attack damage defaults to 1.0.
        return attributesFor(p, 1.0);
    }

    /** Attributes from the race profile, with scaled movement speed and the given base attack damage. */
    public static AttributeSupplier.Builder attributesFor(RaceProfile p, double baseAttackDamage) {
        // Only movement speed is scaled: a profile speed of 0.3 becomes 0.21. Follow range is
        // fixed at 40 for every race.
        return Monster.m_33035_()
            .m_22268_(Attributes.f_22276_, p.maxHealth())
            .m_22268_(Attributes.f_22279_, p.movementSpeed() * NPC_SPEED_SCALE)
            .m_22268_(Attributes.f_22281_, baseAttackDamage)
            .m_22268_(Attributes.f_22277_, 40.0)
            .m_22268_(Attributes.f_22284_, p.armor());
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, @Nullable SpawnGroupData spawnData,
                                  @Nullable CompoundTag dataTag) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        RaceProfile p = raceProfile();
        m_6593_(Component.m_237113_(p.randomName(f_19796_)));
        m_20340_(true);
        setLimbs(defaultLimbs());
        setFactionId(p.defaultFaction());
        // Natural human spawns take their faction from the spawn group, or from the location.
        WildGroup group = null;
        if (reason == MobSpawnType.NATURAL && "human".equals(p.id())) {
            // Only the first member of a natural pack finds its faction from the location. Later
            // members receive the returned WildGroup as spawnData, so the whole pack shares one
            // faction.
            group = spawnData instanceof WildGroup g ? g : wildGroupAt(level.m_6018_());
            if (group != null) setFactionId(group.faction());
        }
        // Natural spawns of soldier-role races become patrols and get natural-spawn gear.
        if (reason == MobSpawnType.NATURAL && defaultRole() == BehaviorRole.SOLDIER) {
            setRole(BehaviorRole.PATROL);
            equipForNaturalSpawn();
        }
        // Dust bandit gear is applied after the patrol equipment step.
        if (group != null && group.faction() == FactionId.DUST_BANDITS)
            DustBanditEquip.makeBandit(this, f_19796_);
        if (reason == MobSpawnType.NATURAL)
            maybeSpawnWithProsthetic();
        // Returning the group passes it on to the rest of the spawn pack.
        return group != null ? group : result;
    }

    /** Spawn group data carrying the faction of a wild human group. */
    private record WildGroup(FactionId faction) implements SpawnGroupData { }

    /** Wild human faction at this position, or null without an active terrain density function. */
    @Nullable
    private WildGroup wildGroupAt(ServerLevel level) {
        KenshiTerrainDensityFunction tdf = SpawnDirector.activeTdf();
        // Without an active terrain density function there is no group, and the profile's default
        // faction stays.
        if (tdf == null) return null;
        BlockPos at = m_20183_();
        boolean banditLand = level.m_204166_(at).m_203656_(TagKey.m_203882_(
            Registries.f_256952_,
            new ResourceLocation("alvidor", "spawns_dust_bandits")));
        return new WildGroup(SpawnDirector.wildHumanFaction(
            level, tdf, at.m_123341_(), at.m_123343_(), banditLand, f_19796_));
    }

    private static final LimbType[] PROSTHETIC_LIMBS = {LimbType.RIGHT_ARM, LimbType.LEFT_ARM,
            LimbType.RIGHT_LEG, LimbType.LEFT_LEG};
    private boolean dimsRefreshed;
    private transient boolean heightScaleRolled;
    public double xCloak;
    public double yCloak;
    public double zCloak;
    public double xCloakO;
    public double yCloakO;
    public double zCloakO;
    private static final float HUNGER_DECAY_PER_TICK = 0.025f;
    public static final float NPC_XP_MULT = 3.0f;
    private long lastHitTick;
    private String lastHitBy;

    /**
     * A natural human or hive spawn outside the Holy Nation has a small chance to
     * carry one prosthetic limb, with the matching item kept in its prosthetic slot.
     */
    private void maybeSpawnWithProsthetic() {
        boolean eligibleRace = "human".equals(raceProfile().id()) || raceProfile().isHive();
        if (!eligibleRace) return;
        // Holy Nation members never spawn with a prosthetic.
        if (getFactionId() == FactionId.HOLY_NATION) return;
        // 1% chance per eligible natural spawn.
        if (f_19796_.m_188501_() >= PROSTHETIC_SPAWN_CHANCE) return;
        // Each of the four limbs is equally likely.
        LimbType lt = PROSTHETIC_LIMBS[f_19796_.m_188503_(PROSTHETIC_LIMBS.length)];
        LimbHealthData l = getLimbs();
        l.forceInstallProsthetic(lt);
        setLimbs(l);
        RegistryObject<ProstheticItem> item = lt.isArm() ? KenshiItems.PROSTHETIC_ARM : KenshiItems.PROSTHETIC_LEG;
        // Slot indices follow PROSTHETIC_LIMBS order. The default branch cannot be reached from
        // that array.
        int slotIdx = switch (lt) {
            case RIGHT_ARM -> 0;
            case LEFT_ARM -> 1;
            case RIGHT_LEG -> 2;
            case LEFT_LEG -> 3;
            default -> -1;
        };
        if (slotIdx >= 0) prostheticBacking()[slotIdx] = new ItemStack(item.get());
    }

    /**
     * Removes gear from slots the race can't use (stashed, or dropped if it can't be
     * stashed), then gives a civilian melee weapon once to a mob whose main hand has
     * never been armed and whose right arm is usable.
     */
    private void enforceRaceEquipment() {
        // Gear in disallowed slots is cleared first. It is stashed if possible and dropped at the
        // mob's position otherwise, so no item is lost.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (isEquipmentSlotAllowed(slot)) continue;
            ItemStack worn = m_6844_(slot);
            if (worn.m_41619_()) continue;
            m_8061_(slot, ItemStack.f_41583_);
            if (!stashLoot(worn)) m_19983_(worn);
        }
        // A race without a main hand gets nothing. Borrowed hands and mobs not allowed to conjure
        // items are left untouched and never set armedOnce.
        if (!isEquipmentSlotAllowed(EquipmentSlot.MAINHAND)) return;
        if (!mayConjureItems()) return;
        if (isHandBorrowed()) return;
        // Any held item marks the mob as armed for good. A later disarm then never triggers a
        // second free weapon.
        if (!m_6844_(EquipmentSlot.MAINHAND).m_41619_()) {
            armedOnce = true;
            return;
        }
        if (armedOnce) return;
        // A mob that has never been armed but has no usable right arm receives no weapon. It is
        // checked again on later calls.
        if (!getLimbs().isUsable(LimbType.RIGHT_ARM)) return;
        m_8061_(EquipmentSlot.MAINHAND, KenshiCommand.civilianMeleeWeapon(getFactionId(), f_19796_));
    }
}
