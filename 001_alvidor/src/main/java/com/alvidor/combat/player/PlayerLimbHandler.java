package com.alvidor.combat.player;

import com.alvidor.block.MedBedBlock;
import com.alvidor.block.RepairBedBlock;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.CombatLog;
import com.alvidor.combat.CombatMath;
import com.alvidor.combat.DamageNumbers;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.PunchRecoil;
import com.alvidor.combat.limb.ArmorCalc;
import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.combat.limb.LimbDamageHandler;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbTick;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.RepairKitItem;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PlayerKoStatePacket;
import com.alvidor.network.PlayerLimbSyncPacket;
import com.alvidor.network.PlayerLimbVisibilityPacket;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillConfig;
import com.alvidor.skills.SkillXpHandler;
import com.alvidor.skills.Skills;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.SleepingTimeCheckEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Per-player Kenshi limb/blood mechanics.
 *
 * <p>Intercepts damage in {@link LivingHurtEvent} and routes it into limb and blood
 * health; {@link LivingDamageEvent} then heals back the vanilla HP loss so vanilla
 * health stays full. Limb/blood death sets health to 0 or kills the player directly.</p>
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerLimbHandler {

    // ── Physics constants ─────────────────────────────────────────────────────
    /** Fall damage to legs is multiplied ×2. */
    private static final float FALL_LEG_MULTIPLIER = 2.0f;
    /** Fall also drains blood: share of the fall damage applied to blood. */
    private static final float FALL_SHOCK_RATIO = 1.0f;

    // ── KO debuffs (reapplied every tick, auto-expire on stand) ──────────────
    private static final int KO_SLOWNESS_AMP = 9;   // Slowness X
    private static final int KO_WEAKNESS_AMP = 4;   // Weakness V

    // Step height: vanilla player is 0.6; crawling players get 1.0. Restored when crawling stops.
    private static final float DEFAULT_STEP_HEIGHT = 0.6f;
    private static final float CRAWL_STEP_HEIGHT   = 1.0f;

    /**
     * Agility sets the step-height bonus attribute. No bonus while crawling.
     * The base value is only written when it differs from the wanted bonus.
     */
    private static void applyAgilityStep(Player player) {
        AttributeInstance attr = player.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get());
        if (attr == null) return;
        boolean crawling = CRAWL_PLAYERS.contains(player.m_20148_());
        double bonus = crawling ? 0.0
                : SkillConfig.agilityStepHeight(
                        Skills.get(player, KenshiSkill.AGILITY),
                        DEFAULT_STEP_HEIGHT) - DEFAULT_STEP_HEIGHT;
        // Example: if agilityStepHeight returns 0.9 for the player's agility, the addition is 0.3
        // over the vanilla 0.6. Crawling forces 0, and an unchanged value is not rewritten.
        if (attr.m_22115_() != bonus) attr.m_22100_(bonus);
    }
    private static final UUID HP_SHIELD_UUID =
            UUID.fromString("a7f3c2e1-b8d4-4f5a-9c6e-2d1b0a3f4e5c");
    private static final UUID CRIPPLED_SPEED_UUID =
            UUID.fromString("5e2c9a71-3f46-4c88-9b0d-7a1e64c2d905");
    private static final String HP_SHIELD_NAME = "alvidor.limb_hp_shield";
    private static final double HP_SHIELD_ADD = 999_980.0;

    /** Re-entrancy guard: if true, we are inside our own heal/kill cycle. */
    private static final ThreadLocal<Boolean> INSIDE = ThreadLocal.withInitial(() -> false);

    /** Last tick the player was hit (server tick). */
    private static final Map<UUID, Long> LAST_HIT_TICK = new ConcurrentHashMap<>();
    /** Blood only regens after this many ticks out of combat (600 = 30 s). */
    private static final long COMBAT_REGEN_SUPPRESS_TICKS = 600L;

    private PlayerLimbHandler() {}

    // ── Damage interception ──────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Robot bodies ignore this damage type.
        if (FirstAid.isRobot(event.getEntity())
                && event.getSource().m_276093_(DamageTypes.f_268722_)) {
            // Cancelled before any scaling, logging or combat-time tracking.
            event.setCanceled(true);
            return;
        }
        // Robot bodies ignore these damage types as well.
        if (FirstAid.isRobot(event.getEntity())
                && (event.getSource().m_276093_(DamageTypes.f_268631_)
                        || event.getSource().m_276093_(DamageTypes.f_268468_)
                        || event.getSource().m_276093_(DamageTypes.f_268546_))) {
            event.setCanceled(true);
            return;
        }
        // ── Toughness and pain scale incoming damage ──
        if (event.getEntity() instanceof ServerPlayer painSp
                && event.getAmount() > 0.0f && event.getAmount() < 500.0f) {
            int tghNow = Skills.get(painSp, KenshiSkill.TOUGHNESS);
            // toughness dampens damage; pain scales it further
            float amount = event.getAmount()
                    * LimbHealthData.toughnessDamageMult(tghNow)
                    * PlayerLimbState.get(painSp).painDamageMult(tghNow);
            event.setAmount(amount);
        }
        // INSIDE is set while this handler routes damage and while the kill paths run, so nested
        // hurt events skip the limb routing.
        if (INSIDE.get()) return;   // guard: do not re-trigger limb logic
        if (!(event.getEntity() instanceof Player player)) return;
        // Only the server routes damage.
        if (player.m_9236_().m_5776_()) return;
        // Creative / spectator mode: players in these modes cannot be limb-wounded
        if (player.m_7500_() || player.m_5833_()) return;
        // Damage with this tag reaches vanilla directly
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        // Allow instant kill from huge hits (>=500)
        if (event.getAmount() >= 500.0f) return;   // let vanilla handle it

        INSIDE.set(true);
        try {
            // ── Limbs take half of the vanilla amount ──
            float damage = event.getAmount() * 0.5f;
            // Zero or negative damage is cancelled, so vanilla never applies it either.
            if (damage <= 0f) { event.setCanceled(true); return; }

            LimbHealthData limbs = PlayerLimbState.get(player);
            SkillXpHandler.recordRecoveryDamage(player, event.getSource());
            boolean wasDead = limbs.isDead();
            int hitOrdinal;

            if (event.getSource().m_269533_(DamageTypeTags.f_268549_)) {
                // ── Fall — damage both legs, ×2 ──
                float legDamage = damage * FALL_LEG_MULTIPLIER;
                // Severed and prosthetic state must be read before the damage lands. That way
                // justSevered can see the transition and onLimbSevered gets the state the leg had
                // before the hit.
                boolean rWas = limbs.isAmputated(LimbType.RIGHT_LEG);
                boolean lWas = limbs.isAmputated(LimbType.LEFT_LEG);
                boolean rWasPro = limbs.isProsthetic(LimbType.RIGHT_LEG);
                boolean lWasPro = limbs.isProsthetic(LimbType.LEFT_LEG);
                limbs.damageLimb(LimbType.RIGHT_LEG, legDamage, false); // fall: bruising only
                limbs.damageLimb(LimbType.LEFT_LEG, legDamage, false);
                if (LimbDamageHandler.justSevered(limbs, LimbType.RIGHT_LEG, rWas))
                    LimbDamageHandler.onLimbSevered(
                            (ServerLevel) player.m_9236_(),
                            player, limbs, LimbType.RIGHT_LEG, rWasPro, tgh(player));
                if (LimbDamageHandler.justSevered(limbs, LimbType.LEFT_LEG, lWas))
                    LimbDamageHandler.onLimbSevered(
                            (ServerLevel) player.m_9236_(),
                            player, limbs, LimbType.LEFT_LEG, lWasPro, tgh(player));
                // The fall also drains blood, on top of its leg damage
                float bloodBeforeFall = limbs.getBlood();
                limbs.damageBlood(damage * FALL_SHOCK_RATIO);
                limbs.checkBloodKoCrossing(bloodBeforeFall);
                CombatLog.logFall(player.m_7755_().getString(), damage,
                        limbs.getGreenHp(LimbType.RIGHT_LEG),
                        limbs.getGreenHp(LimbType.LEFT_LEG),
                        limbs.getBlood());
                // Only one number is shown even though both legs take legDamage.
                DamageNumbers.send((ServerLevel) player.m_9236_(), player, legDamage, null);

                // -1 means no single limb is flashed on the client.
                hitOrdinal = -1;
            } else {
                // ── Non-fall damage — single limb, cut vs blunt from source type ──
                boolean isCut = CombatMath.classifyCut(event.getSource());
                // A missing limb may be swapped for another, and all later checks use the
                // redirected limb.
                LimbType hit = CombatMath.redirectIfMissing(
                        CombatMath.selectLimb(event.getSource(), player), limbs, player);

                // Mechanical limbs ignore damage with this tag
                if (event.getSource().m_269533_(DamageTypeTags.f_268745_)
                        && FirstAid.isMechanicalLimb(player, hit)) {
                    event.setCanceled(true);
                    return;
                }

                // Blood is sampled before either damageLimb call, so the crossing check below
                // covers bleeding from both the cut and blunt parts.
                float bloodBefore = limbs.getBlood();

                // ── Armor splits the damage into cut and blunt parts ──
                float armorPts = ArmorCalc.getArmor(player, hit);
                // split[0] is the cut part and split[1] the blunt part. Cut damage is always
                // applied, even when zero; blunt damage only when positive.
                float[] split  = ArmorCalc.split(player, hit, damage, isCut);
                float cutDmg   = split[0];
                float bluntDmg = split[1];
                float totalDmg = cutDmg + bluntDmg;

                // Read before damage for the same reason as in the fall branch.
                boolean wasProsthetic = hit.isLimb && limbs.isProsthetic(hit);
                boolean wasAmputated  = hit.isLimb && limbs.isAmputated(hit);
                boolean robotHit      = FirstAid.isMechanicalLimb(player, hit);
                boolean wholeRobot    = FirstAid.isRobot(player);
                // A mechanical limb on a flesh body doesn't bleed.
                float bleedMult = robotHit && !wholeRobot ? 0f : FirstAid.bleedMult(player);
                limbs.damageLimb(hit, cutDmg, true, bleedMult);
                if (bluntDmg > 0) limbs.damageLimb(hit, bluntDmg, false, bleedMult);
                // Robot wear: every hit on a mechanical part adds wear.
                if (robotHit) limbs.applyWear(hit, totalDmg);

                // ── Reverse impact — the attacker takes recoil from the hit ──
                if (event.getSource().m_7639_() instanceof LivingEntity puncher)
                    PunchRecoil.apply(puncher, player, hit);

                DamageNumbers.send((ServerLevel) player.m_9236_(), player, cutDmg + bluntDmg, event.getSource().m_7639_());
                // Start KO countdown (tgh-based) the first time this limb hits its threshold
                if (limbs.isAtKoPoint(hit, tgh(player)) && limbs.getKoTimerSec() == 0) {
                    limbs.triggerKoTimer(hit, totalDmg, tgh(player));
                }
                if (LimbDamageHandler.justSevered(limbs, hit, wasAmputated))
                    LimbDamageHandler.onLimbSevered((ServerLevel) player.m_9236_(),
                            player, limbs, hit, wasProsthetic, tgh(player));
                // Blood KO crossing
                limbs.checkBloodKoCrossing(bloodBefore);

                // ── Attacker identity ──
                Entity srcEnt = event.getSource().m_7639_();
                String attackerName;
                if (srcEnt instanceof KenshiMobBase kAtk) {
                    ItemStack wStack = kAtk.m_21205_();
                    String wName = wStack.m_41619_() ? "-" :
                        (ForgeRegistries.ITEMS.getKey(wStack.m_41720_()) != null
                            ? ForgeRegistries.ITEMS.getKey(wStack.m_41720_()).m_135815_() : "?");
                    attackerName = srcEnt.m_6095_().m_147048_()
                        + "(MA:" + kAtk.getSkillLevel(KenshiSkill.MELEE_ATTACK)
                        + ",W:" + wName + ")";
                } else {
                    attackerName = srcEnt != null
                        ? srcEnt.m_6095_().m_147048_()
                        : event.getSource().m_19385_();
                }

                // Only non-fall hits record combat time, so falls don't delay blood regen.
                LAST_HIT_TICK.put(player.m_20148_(), player.m_9236_().m_46467_());
                // ── Combat log (post-hit snapshot) ──
                int pt = tgh(player);
                String st = limbs.isDead() ? "DEAD"
                        : limbs.isKnockedOut(pt) ? "KO"
                        : limbs.isCrawling(pt) ? "CRAWL" : "OK";
                CombatLog.logHit(
                    player.m_7755_().getString(),
                    attackerName, isCut, hit.name(), damage,
                    armorPts, cutDmg, bluntDmg,
                    limbs.getNaturalHp(hit), limbs.getHp(hit), limbs.getCutDamage(hit),
                    limbs.getBlood(), limbs.getKoTimerSec(), st, gearString(player));

                // Armor hit sound — only when the limb has at least 5 armor
                if (armorPts >= 5) playArmorHitSound(player, hit);
                hitOrdinal = hit.ordinal();
            }

            // ── Terminal death — drop any remaining HP immediately ────────────
            if (!wasDead && limbs.isDead()) {
                CombatLog.log(player.m_7755_().getString(),
                    "DEATH  blood=" + String.format("%.1f", limbs.getBlood())
                    + (limbs.isBloodExsanguinated() ? " (bled out)" : " (vital destroyed)"));
                // State is saved before health drops to 0, and this path returns without the
                // client sync below. The finally block still clears INSIDE.
                PlayerLimbState.set(player, limbs);
                player.m_21153_(0.0f);
                return;
            }

            // ── Persist + sync ────────────────────────────────────────────
            PlayerLimbState.set(player, limbs);
            syncToPlayer((ServerPlayer) player, limbs, hitOrdinal);
            broadcastLimbVisibility((ServerPlayer) player, limbs);
        } finally {
            INSIDE.set(false);
        }
    }

    // ── Vanilla HP restore ────────────────────────────────────────────────────

    /**
     * Heal back the HP vanilla just took: health is tracked by limbs and blood instead.
     * Skipped for dying players, bypass-tagged damage and huge hits (>=500).
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().m_5776_()) return;
        // Creative/spectator: no limb damage
        if (player.m_7500_() || player.m_5833_()) return;
        // Already dying — don't heal back
        if (player.m_21224_()) return;
        // Once the limbs report death, the loss is no longer healed back.
        if (PlayerLimbState.get(player).isDead()) return;
        // Bypass-tagged damage stays
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        if (event.getAmount() >= 500.0f) return;   // huge hit → let it kill
        // This heals back exactly the amount vanilla subtracts, so net health is unchanged and all
        // real harm lives in the limb state.
        player.m_5634_(event.getAmount());          // undo vanilla's HP loss
    }

    // ── Leg crippling + KO / playing-dead in single tick handler ─────────────────

    private static int tgh(Player p) {
        return Skills.get(p, KenshiSkill.TOUGHNESS);
    }

    /** Players currently knocked out, crawling or playing dead; anchor = where playing dead began. */
    private static final Set<UUID> KO_PLAYERS         = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<UUID> CRAWL_PLAYERS      = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<UUID> PLAYING_DEAD_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Map<UUID, Vec3> PLAY_DEAD_ANCHOR = new ConcurrentHashMap<>();

    /** Moves armor worn in slots the race can't use into the inventory, dropping it if full. */
    private static void enforceRaceEquipSlots(ServerPlayer sp) {
        KenshiRace race = PlayerRaceState.current(sp);
        if (race == null) return;
        RaceProfile profile = race.profile();
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // Runs every tick. Allowed slots are untouched and an empty blocked slot does nothing.
            // The stack goes to the inventory first and is dropped only if it doesn't fit.
            if (!profile.allowsSlot(slot)) {
                ItemStack worn = sp.m_6844_(slot);
                if (!worn.m_41619_()) {
                    sp.m_8061_(slot, ItemStack.f_41583_);
                    if (!sp.m_150109_().m_36054_(worn)) sp.m_36176_(worn, false);
                    sp.m_5661_(Component
                            .m_237115_("alvidor.msg.race.slot_blocked"), true);
                }
            }
        }
    }

    /** Number of nearby living Monsters not owned by this player — drives the wake-up fear. */
    private static int countNearbyEnemies(Player player) {
        // Mobs owned by this player are excluded; a KenshiMobBase without an owner still counts.
        AABB box = player.m_20191_().m_82377_(16, 6, 16);
        return player.m_9236_().m_6443_(Monster.class, box,
                m -> m.m_6084_() && !(m instanceof KenshiMobBase km && km.getOwnerUUID().filter(player.m_20148_()::equals).isPresent())).size();
    }

    /** Med and repair beds can be slept in at any time of day. */
    @SubscribeEvent
    public static void onSleepingTimeCheck(SleepingTimeCheckEvent event) {
        // Allowed only while on a med or repair bed; otherwise the vanilla check decides.
        if (event.getEntity() instanceof ServerPlayer sp
                && (MedBedBlock.restingOn(sp)
                    || RepairBedBlock.restingOn(sp)))
            event.setResult(Event.Result.ALLOW);
    }

    /** Holds the vanilla sleep counter at 0 while resting on a working bed, so vanilla never
     *  finishes the sleep. */
    private static void zeroSleepCounter(ServerPlayer sp) {
        // sleepCounter is private; reflect once.
        try {
            // The field is looked up once and cached. If both names fail, the exception is
            // swallowed, the cache stays null and the lookup is tried again on the next call.
            if (SLEEP_COUNTER_FIELD == null) {
                Class<?> c = Player.class;
                Field f;
                try { f = c.getDeclaredField("f_36110_"); }
                catch (NoSuchFieldException e) { f = c.getDeclaredField("sleepCounter"); }
                f.setAccessible(true);
                SLEEP_COUNTER_FIELD = f;
            }
            SLEEP_COUNTER_FIELD.setInt(sp, 0);
        } catch (Throwable ignored) { /* field not reachable — sleep counter runs as vanilla */ }
    }
    @Nullable private static Field SLEEP_COUNTER_FIELD;

    /** Starts bed rest: the player plays dead, anchored at the given position. */
    public static void startBedRest(ServerPlayer sp, Vec3 anchor) {
        LimbHealthData l = PlayerLimbState.get(sp);
        // Flag, sets and anchor are all set before the size refresh so onEntitySize sees the prone
        // pose.
        l.setPlayingDead(true);
        PlayerLimbState.set(sp, l);
        syncToPlayer(sp, l);
        PLAYING_DEAD_PLAYERS.add(sp.m_20148_());
        PLAY_DEAD_ANCHOR.put(sp.m_20148_(), anchor);
        // Velocity is zeroed so leftover motion doesn't end playing dead through the movement
        // check in onPlayerTick.
        sp.m_20256_(Vec3.f_82478_);
        sp.m_6210_();
        broadcastKoState(sp, (byte) 4);
    }

    /** Repair and medical kits are self-treatment and don't end playing dead. */
    private static boolean isSelfTreatment(ItemStack st) {
        // Only the held item's class is checked.
        return st.m_41720_() instanceof RepairKitItem
            || st.m_41720_() instanceof MedicalKitItem;
    }

    /** Stop playing dead: drop the prone capsule and return to the normal or crawl pose. */
    public static void clearPlayingDead(ServerPlayer sp) {
        LimbHealthData l = PlayerLimbState.get(sp);
        // Returns early when not playing dead, so the attack, jump and block-break handlers can
        // call it unconditionally without sending packets.
        if (!l.isPlayingDead()) return;
        l.setPlayingDead(false);
        PlayerLimbState.set(sp, l);
        syncToPlayer(sp, l);
        PLAYING_DEAD_PLAYERS.remove(sp.m_20148_());
        PLAY_DEAD_ANCHOR.remove(sp.m_20148_());
        sp.m_6210_();
        // Falls back to crawl (1) or normal (0) depending on the current limbs.
        broadcastKoState(sp, l.isCrawling(tgh(sp)) ? (byte) 1 : (byte) 0);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick at END on the server. Creative and spectator players are skipped
        // entirely, so their sets are left as they were.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().m_5776_()) return;
        if (player.m_7500_() || player.m_5833_()) return;

        LimbHealthData limbs = PlayerLimbState.get(player);
        int playerTgh = tgh(player);

        if (player instanceof ServerPlayer racedSp) {
            enforceRaceEquipSlots(racedSp);
        }

        // Dead player — safety net for externally-inflicted death.
        // INSIDE guard keeps the limb logic out while the player dies.
        if (limbs.isDead() && player instanceof ServerPlayer deadSp && !deadSp.m_21224_()) {
            CombatLog.log(deadSp.m_7755_().getString(),
                "DEATH  (tick) " + (limbs.isBloodExsanguinated() ? "blood drained out" : "vital destroyed"));
            INSIDE.set(true);
            try {
                deadSp.m_21153_(0.0f);
                deadSp.m_6667_(deadSp.m_9236_().m_269111_().m_287172_());
            } finally { INSIDE.set(false); }
            return;
        }

        UUID uid = player.m_20148_();
        // Shock counts as down even without a limb KO.
        boolean down = limbs.isKnockedOut(playerTgh) || limbs.isShocked();

        // Amputated (lost) offhand can't hold anything — forcibly drop it.
        if (!down && limbs.isAmputated(LimbType.LEFT_ARM) && player instanceof ServerPlayer spOff) {
            ItemStack off = spOff.m_6844_(EquipmentSlot.OFFHAND);
            if (!off.m_41619_()) {
                spOff.m_36176_(off.m_41777_(), true);
                spOff.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            }
        }

        if (down) {
            // ── KO branch — collapsed on the ground ──────────────────────────
            boolean justDown = !KO_PLAYERS.contains(uid);
            KO_PLAYERS.add(uid);
            // Going down cancels playing dead and forgets its anchor.
            PLAYING_DEAD_PLAYERS.remove(uid);
            PLAY_DEAD_ANCHOR.remove(uid);

            if (limbs.isPlayingDead()) {
                limbs.setPlayingDead(false);
                PlayerLimbState.set(player, limbs);
            }

            // Slowness X (immobile) + Weakness V (can't fight) while down
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, KO_SLOWNESS_AMP, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_,  25, KO_WEAKNESS_AMP, false, false));
            // Stop horizontal and upward movement
            Vec3 mov = player.m_20184_();
            // Horizontal and upward motion are zeroed, but downward motion is kept so a downed
            // player still falls.
            player.m_20334_(0, Math.min(mov.f_82480_, 0.0), 0);

            if (justDown) {
                boolean shocked = limbs.isShocked();
                CombatLog.logKo(player.m_7755_().getString(),
                    (shocked ? "SHOCK" : "KO") + " start"
                    + "  blood=" + String.format("%.1f", limbs.getBlood())
                    + " shockSec=" + limbs.getShockTimer()
                    + " koSec=" + limbs.getKoTimerSec()
                    + " tgh=" + playerTgh);
                player.m_6210_();   // downed hitbox
                // Close any open container
                ((ServerPlayer) player).m_6915_();
                // Drop aggro: clear every mob currently targeting this player.
                AABB range = player.m_20191_().m_82400_(32.0);
                // Targets are cleared once on the down edge; onMobTarget keeps new targets off
                // afterwards.
                player.m_9236_().m_6443_(Mob.class, range,
                    mob -> mob.m_5448_() == player).forEach(mob -> mob.m_6710_(null));
                // Notify clients of the KO state (shock variant = 3)
                broadcastKoState((ServerPlayer) player,
                        shocked && !limbs.isKnockedOut(playerTgh) ? (byte) 3 : (byte) 2);
            }

        } else {
            // ── Recovery side (transition out of KO/shock) ────────────────────
            boolean justUp = KO_PLAYERS.remove(uid);
            if (justUp) {
                // Waking from KO: start playing dead (only on this edge).
                limbs.setPlayingDead(true);
                // Fear: more enemies nearby add more pain on waking.
                int enemies = countNearbyEnemies(player);
                // Example: 3 enemies give 0.3 × painCapacity, and 5 or more are capped at 0.5 ×.
                // No enemies add no pain.
                float fear = Math.min(0.5f, enemies * 0.1f) * LimbHealthData.painCapacity(playerTgh);
                if (fear > 0f) limbs.addPain(fear);
                PlayerLimbState.set(player, limbs);
                syncToPlayer((ServerPlayer) player, limbs);
                CombatLog.logKo(player.m_7755_().getString(),
                    "WAKE -> playing dead (fear+" + (int) fear + ")");
                // Recovery XP: woke from a KO
                SkillXpHandler.onKoRecovery(player);
                player.m_6210_();   // prone capsule while playing dead
                broadcastKoState((ServerPlayer) player, (byte) 4);
                // Mobs targeting the player drop it
                AABB clr = player.m_20191_().m_82400_(32.0);
                player.m_9236_().m_6443_(Mob.class, clr,
                        m -> m.m_5448_() == player).forEach(m -> m.m_6710_(null));
            }

            // Playing dead lasts until the player moves
            if (limbs.isPlayingDead()) {
                PLAYING_DEAD_PLAYERS.add(uid);
                // Playing dead takes priority over crawling, so the crawl flag is dropped.
                if (CRAWL_PLAYERS.remove(uid)) player.m_274367_(DEFAULT_STEP_HEIGHT);
                // Moving more than 0.2 blocks from the anchor, or moving right now, ends it.
                Vec3 anchor = PLAY_DEAD_ANCHOR.get(uid);
                // The first tick of playing dead without an anchor records the current position
                // and skips the movement check.
                if (anchor == null) {
                    PLAY_DEAD_ANCHOR.put(uid, player.m_20182_());
                } else {
                    double dx = player.m_20185_() - anchor.f_82479_, dz = player.m_20189_() - anchor.f_82481_;
                    // 0.04 is 0.2 squared, so this compares squared horizontal distance. With dx =
                    // dz = 0.15 the sum is 0.045, which ends playing dead.
                    boolean movedFar = dx * dx + dz * dz > 0.04;
                    boolean movingNow = player.m_20184_().m_165925_() > 0.008;
                    if (movedFar || movingNow) clearPlayingDead((ServerPlayer) player);
                }
            } else if (limbs.isCrawling(playerTgh)) {
                // ── Crawl branch ───
                boolean justCrawled = !CRAWL_PLAYERS.contains(uid);
                CRAWL_PLAYERS.add(uid);
                // No sprinting while crawling
                player.m_6858_(false);
                Vec3 mov = player.m_20184_();
                // Only upward motion is cut while crawling; horizontal movement stays.
                if (mov.f_82480_ > 0) player.m_20334_(mov.f_82479_, 0, mov.f_82481_);
                player.m_274367_(CRAWL_STEP_HEIGHT);   // enable wall-step while crawling
                if (justCrawled) { player.m_6210_(); broadcastKoState((ServerPlayer) player, (byte) 1); }

            } else {
                // ── Normal branch — restore everything ────────────────────────
                boolean justStoppedCrawling = CRAWL_PLAYERS.remove(uid);
                // Step height and pose are restored only on the edge out of crawling.
                if (justStoppedCrawling) {
                    player.m_274367_(DEFAULT_STEP_HEIGHT);
                    player.m_6210_();
                    broadcastKoState((ServerPlayer) player, (byte) 0);
                }
            }
        }

        // Applied every tick for every non-creative player, whichever branch ran.
        if (player instanceof ServerPlayer speedSp)
            BodyRules.applyLegSpeed(speedSp, CRIPPLED_SPEED_UUID);

        // ── Periodic KO-state sync + agility step height (every 2 s) ─────
        if (player.f_19797_ % 40 == 7) {
            if (player instanceof ServerPlayer spSync) {
                // The state is re-derived from the current limbs in the same order as above: down,
                // then playing dead, then crawl, then normal.
                byte cur = down ? (limbs.isShocked() && !limbs.isKnockedOut(playerTgh) ? (byte) 3 : (byte) 2)
                        : limbs.isPlayingDead() ? (byte) 4
                        : limbs.isCrawling(playerTgh) ? (byte) 1 : (byte) 0;
                broadcastKoState(spSync, cur);
                applyAgilityStep(spSync);
            }
        }

        // ── Limb tick every second ──
        if (player.f_19797_ % 20 == 0 && player instanceof ServerPlayer sp) {
            // Shared limb behaviour lives in LimbTick.
            LimbTick.tick(new PlayerLimbCarrier(sp));
            // Broadcast limb visibility
            broadcastLimbVisibility(sp, PlayerLimbState.get(sp));

            // ── Robots don't get hungry ────────────────────────────────
            LimbHealthData l = PlayerLimbState.get(sp);
            boolean isRobot = FirstAid.isRobot(sp);
            if (isRobot) {
                FoodData food = sp.m_36324_();
                // Either value being low tops both back up, checked once a second.
                if (food.m_38702_() < 20 || food.m_38722_() < 5f) {
                    food.m_38705_(20);
                    food.m_38717_(5f);
                }
            }

            // ── Med bed heals flesh; repair bed fixes mechanical parts ─────────
            boolean hasMechanical = FirstAid.hasMechanicalParts(sp);
            // Both beds require sleeping or playing dead on the bed. A robot never uses the med
            // bed, and the repair bed needs mechanical parts.
            boolean onMedBed    = !isRobot && (sp.m_5803_() || l.isPlayingDead()) && MedBedBlock.restingOn(sp);
            boolean onRepairBed = hasMechanical && (sp.m_5803_() || l.isPlayingDead()) && RepairBedBlock.restingOn(sp);
            boolean restingHere = onMedBed || onRepairBed;
            // Keep vanilla from finishing the sleep while on a working bed.
            if (sp.m_5803_() && restingHere) zeroSleepCounter(sp);

            // When both beds apply, only the med-bed branch runs.
            if (onMedBed) {
                if (!MedBedBlock.keepResting(sp)) {
                    // Rest is over: get up and stop playing dead
                    if (sp.m_5803_()) sp.m_5796_();
                    clearPlayingDead(sp);
                } else {
                    // Bed rest heals flesh limbs and regenerates blood; mechanical limbs are skipped.
                    boolean dirty = l.bedRest(7f,
                            lt -> !FirstAid.isMechanicalLimb(sp, lt));
                    if (l.getBlood() < l.getMaxBlood()) { l.regenBlood(2f); dirty = true; }
                    if (dirty) { PlayerLimbState.set(sp, l); syncToPlayer(sp, l); }
                }
            } else if (onRepairBed) {
                // Repair bed: mechanical parts only.
                boolean dirty = FirstAid.repairBedTick(sp, l);
                if (dirty) { PlayerLimbState.set(sp, l); syncToPlayer(sp, l); }
            }
        }
    }

    // ── Limb carrier adapter ──────────────────────────────────────────────────

    /** Adapts a player to {@link LimbCarrier} for {@link LimbTick}. */
    private record PlayerLimbCarrier(ServerPlayer player) implements LimbCarrier {
        @Override public LimbHealthData getLimbHealth() { return PlayerLimbState.get(player); }
        @Override public void persistLimbHealth(LimbHealthData limbs) {
            PlayerLimbState.set(player, limbs);
            syncToPlayer(player, limbs);          // -1: no hit flash
        }
        @Override public int limbToughness() { return tgh(player); }
        @Override public int limbStrength() {
            return Skills.get(player,
                    KenshiSkill.STRENGTH);
        }
        @Override public boolean canBloodRegen() { return canBloodRegenNow(player); }
        /**
         * Skipped when the player is already dying. The kill runs inside the INSIDE guard so the
         * resulting hurt events skip limb routing.
         */
        @Override public void onLimbDeath() {
            // Already dying — never re-die
            if (player.m_21224_()) return;
            LimbHealthData l = PlayerLimbState.get(player);
            CombatLog.log(player.m_7755_().getString(),
                "DEATH  " + (l.getBlood() <= 0 ? "blood loss (tick)" : "vital destroyed (tick)"));
            INSIDE.set(true);
            try { player.m_6074_(); } finally { INSIDE.set(false); }
        }
    }

    // ── Login / logout / respawn sync ────────────────────────────────────────

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // The runtime sets are cleared and step height reset before the shield and the sync.
            KO_PLAYERS.remove(sp.m_20148_());
            CRAWL_PLAYERS.remove(sp.m_20148_());
            PLAYING_DEAD_PLAYERS.remove(sp.m_20148_());
            sp.m_274367_(DEFAULT_STEP_HEIGHT);   // reset step height
            applyHpShield(sp);
            syncToPlayer(sp, PlayerLimbState.get(sp));
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            KO_PLAYERS.remove(sp.m_20148_());
            CRAWL_PLAYERS.remove(sp.m_20148_());
            PLAYING_DEAD_PLAYERS.remove(sp.m_20148_());
            // Dropping the last hit tick means a relog lifts the regen delay.
            LAST_HIT_TICK.remove(sp.m_20148_());
            // Save limb health before evicting it from the cache
            LimbHealthData data = PlayerLimbState.get(sp);
            PlayerLimbState.set(sp, data);
            PlayerLimbState.evict(sp.m_20148_());
            PlayerProstheticState.evict(sp.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            KO_PLAYERS.remove(sp.m_20148_());
            CRAWL_PLAYERS.remove(sp.m_20148_());
            PLAYING_DEAD_PLAYERS.remove(sp.m_20148_());
            sp.m_274367_(DEFAULT_STEP_HEIGHT);
            applyHpShield(sp);
            // Reset limb-health NBT and prosthetics — respawn means death
            PlayerLimbState.reset(sp);
            PlayerProstheticState.clear(sp);
            syncToPlayer(sp, PlayerLimbState.get(sp));
            broadcastKoState(sp, (byte) 0);
        }
    }

    // ── Blood regen gate ──────────────────────────────────────────────────────

    /** True when blood may regen — no combat hit in the last 30 s. */
    public static boolean canBloodRegenNow(ServerPlayer sp) {
        // A player never hit defaults to tick 0. Example: after a hit at tick 10000, regen is
        // allowed from tick 10601; at exactly 10600 it is still blocked.
        long last = LAST_HIT_TICK.getOrDefault(sp.m_20148_(), 0L);
        return sp.m_9236_().m_46467_() - last > COMBAT_REGEN_SUPPRESS_TICKS;
    }

    // ── HP shield ─────────────────────────────────────────────────────────────

    /**
     * Add a large MAX_HEALTH addition modifier, then top up current HP.
     * Base player max = 20, so ADD 999980 → 1M.
     */
    private static void applyHpShield(ServerPlayer sp) {
        AttributeInstance attr = sp.m_21051_(Attributes.f_22276_);
        if (attr == null) return;
        // The old modifier is removed first because adding a modifier whose UUID is already
        // present throws. This lets login and respawn call it again without failing.
        attr.m_22120_(HP_SHIELD_UUID);
        attr.m_22118_(new AttributeModifier(
                HP_SHIELD_UUID, HP_SHIELD_NAME, HP_SHIELD_ADD, AttributeModifier.Operation.ADDITION));
        // Health is topped up to the new maximum right after the modifier changes it.
        sp.m_21153_(sp.m_21233_());
    }

    // ── KO / Crawl bounding-box shrink + eye-height ──────────────────────────

    @SubscribeEvent
    public static void onEntitySize(EntityEvent.Size event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_() == null || player.m_9236_().m_5776_()) return;   // server only
        UUID id = player.m_20148_();
        // The pose is read only from these sets, so every caller must change KO_PLAYERS,
        // CRAWL_PLAYERS or PLAYING_DEAD_PLAYERS before it refreshes the size. A refresh done
        // before the set changes keeps the old capsule until the next refresh.
        boolean down = KO_PLAYERS.contains(id);
        boolean prone = CRAWL_PLAYERS.contains(id) || PLAYING_DEAD_PLAYERS.contains(id);
        // Sizes come from DownedPose.
        EntityDimensions size = DownedPose.sizeFor(down, prone);
        // A null size leaves the vanilla size unchanged.
        if (size == null) return;
        event.setNewSize(size);
        event.setNewEyeHeight(DownedPose.eyeFor(down));
    }

    // ── No jumping while downed / crawling ────────────────────────────────────

    @SubscribeEvent
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.m_7500_() || sp.m_5833_()) return;
        LimbHealthData limbs = PlayerLimbState.get(sp);
        int t = tgh(sp);
        if (limbs.isDown(t) || limbs.isCrawling(t)) {
            // Vertical motion is cleared while horizontal motion is kept.
            Vec3 mov = sp.m_20184_();
            sp.m_20334_(mov.f_82479_, 0.0, mov.f_82481_);
        }
        // Jumping ends playing dead
        if (limbs.isPlayingDead()) clearPlayingDead(sp);
    }

    // ── No mob aggro while downed ─────────────────────────────────────────────

    @SubscribeEvent
    public static void onMobTarget(LivingChangeTargetEvent event) {
        if (!(event.getNewTarget() instanceof ServerPlayer sp)) return;
        LimbHealthData l = PlayerLimbState.get(sp);
        // Downed or playing-dead players can't be targeted
        if (l.isDown(tgh(sp)) || l.isPlayingDead()) event.setCanceled(true);
    }

    // ── No block breaking without a usable right arm ─────────────────────────

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer sp)) return;
        if (sp.m_7500_()) return;
        PlayerLimbState.get(sp);
        // Breaking blocks needs a usable right arm
        if (!BodyRules.canUseArm(sp, LimbType.RIGHT_ARM)) {
            event.setCanceled(true);
            return;
        }
        clearPlayingDead(sp);   // breaking blocks ends playing dead
    }

    // ── No item dropping while down ──────────────────────────────────────────

    @SubscribeEvent
    public static void onDropItem(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer sp)) return;
        if (sp.m_7500_()) return;
        LimbHealthData l = PlayerLimbState.get(sp);
        if (l.isDown(tgh(sp))) event.setCanceled(true);
    }

    // ── No item use with a missing arm ────────────────────────────────────────

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.m_7500_()) return;
        // Arm gating: a missing arm can't use an item
        if (!BodyRules.canUseArm(sp, handToArm(event.getHand()))) {
            event.setCanceled(true);
        }
    }

    // ── No block use while down ───────────────────────────────────────────────

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.m_7500_()) return;
        LimbHealthData limbs = PlayerLimbState.get(sp);
        if (limbs.isDown(tgh(sp))) {
            event.setCanceled(true);
            return;
        }
        // Repair/medical kit used while playing dead = self-treatment, doesn't wake
        if (!isSelfTreatment(sp.m_21120_(event.getHand()))) clearPlayingDead(sp);
        // Arm gating: missing arm can't use the held item; resync the open menu
        if (!BodyRules.canUseArm(sp, handToArm(event.getHand()))) {
            // Only item use is denied; use of the block itself is left as vanilla decides.
            event.setUseItem(Event.Result.DENY);
            sp.f_36096_.m_150429_();
        }
    }

    // ── No empty-hand use with a missing arm ──────────────────────────────────

    @SubscribeEvent
    public static void onRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.m_7500_()) return;
        if (!BodyRules.canUseArm(sp, handToArm(event.getHand()))) event.setCanceled(true);
    }

    // ── No attack when unable to swing ────────────────────────────────────────

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.m_7500_()) return;
        if (!BodyRules.canSwing(sp)) {
            event.setCanceled(true);
            return;
        }
        clearPlayingDead(sp);   // attacking ends playing dead
    }

    // ── Limb → arm mapping (arm gating) ──────────────────────────────────────

    /** MAIN_HAND = right arm, OFF_HAND = left arm. */
    private static LimbType handToArm(InteractionHand hand) {
        return BodyRules.armOf(hand);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Human-readable gear string for combat log. */
    private static String gearString(Player player) {
        String helm  = slotName(player, EquipmentSlot.HEAD);
        String chest = slotName(player, EquipmentSlot.CHEST);
        String legs  = slotName(player, EquipmentSlot.LEGS);
        String feet  = slotName(player, EquipmentSlot.FEET);
        String main  = slotName(player, EquipmentSlot.MAINHAND);
        return "H=" + helm + " C=" + chest + " L=" + legs + " B=" + feet + " W=" + main;
    }

    private static String slotName(Player player, EquipmentSlot slot) {
        ItemStack stack = player.m_6844_(slot);
        if (stack.m_41619_()) return "-";
        ResourceLocation loc =
            ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return loc != null ? loc.m_135815_() : "?";
    }

    /** Play the armor's equip sound on a hit, except for leather, chain and gold armor. */
    private static void playArmorHitSound(Player player, LimbType limb) {
        ItemStack stack = player.m_6844_(ArmorCalc.getSlot(limb));
        // A non-armor item in the slot makes no sound.
        if (!(stack.m_41720_() instanceof ArmorItem armorItem)) return;
        ArmorMaterial mat = armorItem.m_40401_();
        if (mat == ArmorMaterials.LEATHER || mat == ArmorMaterials.CHAIN
                || mat == ArmorMaterials.GOLD) return;
        // Random pitch in the armor-hit range for natural variation
        float pitch = 1.25f + player.m_217043_().m_188501_() * 0.2f;
        player.m_9236_().m_6263_(null,
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                mat.m_7344_(), SoundSource.PLAYERS, 0.55f, pitch);
    }

    /**
     * Broadcast player KO state to all clients tracking this player (including self).
     * state: 0=normal, 1=crawl, 2=limb-KO, 3=shock-KO, 4=playing dead.
     */
    private static void broadcastKoState(ServerPlayer sp, byte state) {
        KenshiPackets.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                new PlayerKoStatePacket(sp.m_20148_(), state));
    }

    private static void syncToPlayer(ServerPlayer sp, LimbHealthData limbs, int hitLimb) {
        // Sent only to the player itself. hitLimb is a LimbType ordinal, or -1 for none.
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new PlayerLimbSyncPacket(limbs.toNbt(), hitLimb));
    }

    private static void syncToPlayer(ServerPlayer sp, LimbHealthData limbs) {
        syncToPlayer(sp, limbs, -1);
    }

    /** Broadcast limb visibility flags to all clients tracking this player. */
    public static void broadcastLimbVisibility(ServerPlayer sp, LimbHealthData limbs) {
        byte flags = 0;
        // The low four bits mark amputation and the high four prosthetics. Example: right arm
        // amputated plus a left-leg prosthetic gives 0x81, and with bit 7 set the byte is
        // negative.
        if (limbs.isAmputated(LimbType.RIGHT_ARM))  flags |= 0x01;
        if (limbs.isAmputated(LimbType.LEFT_ARM))   flags |= 0x02;
        if (limbs.isAmputated(LimbType.RIGHT_LEG))  flags |= 0x04;
        if (limbs.isAmputated(LimbType.LEFT_LEG))   flags |= 0x08;
        if (limbs.isProsthetic(LimbType.RIGHT_ARM)) flags |= 0x10;
        if (limbs.isProsthetic(LimbType.LEFT_ARM))  flags |= 0x20;
        if (limbs.isProsthetic(LimbType.RIGHT_LEG)) flags |= 0x40;
        if (limbs.isProsthetic(LimbType.LEFT_LEG))  flags |= (byte) 0x80;
        KenshiPackets.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                new PlayerLimbVisibilityPacket(sp.m_20148_(), flags));
    }
}
