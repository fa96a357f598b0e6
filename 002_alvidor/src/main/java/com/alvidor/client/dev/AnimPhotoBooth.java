/*
 * Runs a scripted sprite-capture session from client ticks. After a join delay, setup parses the
 * spec into scenes. For each scene and each of the three azimuths, begin stages the player and
 * world on the integrated server thread. Every tick, drive holds the scene's keys and motion,
 * placeCamera positions a marker camera around the subject, and shoot saves cropped screenshots at
 * a fixed cadence. All progress lives in static fields shared by these methods, and next advances
 * angle, then scene, calling begin again each time, until the last pass ends the session.
 */
package com.alvidor.client.dev;

import com.alvidor.AlviDor;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.KenshiItems;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.race.KenshiRace;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.PlayerSkillState;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Dev-инструмент съёмки спрайтов. ДЕФОЛТНО ВЫКЛЮЧЕН: включается системным свойством
 * {@code -Dalvidor.booth=<spec>}, делает серию PNG из клиента и закрывает игру.
 *
 * <p>Спек — пары {@code action:item}, перечисленные через запятую, например:
 * {@code punch:none,kick:none,heal:none,bow:none,roll:alvidor:roll_shoes}
 *
 * <p>Кадр = центральный квадрат экрана (80% его меньшей стороны). Именование:
 * {@code <action>_<item>_a<azimuth>_f<n>.png} в {@code <gameDir>/booth/}.
 * Позиция камеры считается из azimuth.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class AnimPhotoBooth {

    /**
     * Only static members and event handlers; the class is never instantiated.
     */
    private AnimPhotoBooth() {}

    /**
     * Empty when the property is absent, and onTick then returns at once, so nothing else in the
     * class runs.
     */
    private static final String SPEC = System.getProperty("alvidor.booth", "");
    /** Если задано и раса ещё не выбрана — дев-игрок получает эту расу. */
    private static final String RACE = System.getProperty("alvidor.boothRace", "");
    /** Ракурсы (азимуты камеры, градусы). */
    private static final int[] ANGLES = {35, 90, 215};
    /** Питч FP-камеры по ракурсу. */
    private static final int[] FP_PITCH = {0, 45, 75};
    /**
     * Screenshots per pass (one scene at one azimuth); defaults to 4.
     */
    private static final int FRAMES = Integer.getInteger("alvidor.boothFrames", 4);
    /**
     * Ticks between shots once settled; with SETTLE 25 and EVERY 3, shots fire on ticks 25, 28, 31
     * and 34 for four frames.
     */
    private static final int EVERY = Integer.getInteger("alvidor.boothEvery", 3);
    /**
     * Settle ticks before the first shot for scenes whose action does not start with "armor".
     */
    private static final int SETTLE = 25;
    /** Ожидание перед съёмкой для armor-сцен (тиков). */
    private static final int ARMOR_SETTLE = 80;
    /** Показывать хитбоксы сущностей. */
    private static final boolean HITBOX = Boolean.getBoolean("alvidor.boothHitbox");
    /** Цель для hit-сцен: спавнится перед игроком. */
    private static java.util.UUID dummy;

    /** Моб-актор armor-сцены, кадрируемый объект. */
    private static volatile java.util.UUID subjectId;
    /**
     * Armor actor spawned last; unlike subjectId it is not cleared at scene start, so the next
     * server task can still find and discard that mob.
     */
    private static java.util.UUID lastSubject;
    /**
     * Ticks spent waiting for the armor actor to show up in the client world; onTick stops waiting
     * after 400.
     */
    private static int waitSubject;
    /** Сет брони для armor-сцен. */
    private static final String ARMOR_SET = System.getProperty("alvidor.boothArmor", "drifter");

    /**
     * A leading "fp" marks a first-person scene and is stripped by action(), e.g. "fpbow" gives fp
     * true and action "bow"; fullAction keeps the prefix for file names.
     */
    private record Scene(String fullAction, String item) {
        boolean fp() { return fullAction.startsWith("fp"); }
        String action() { return fp() ? fullAction.substring(2) : fullAction; }
    }

    /**
     * Stays null until setup runs, which onTick treats as "not started".
     */
    private static List<Scene> scenes;

    /**
     * Index of the current scene; -1 before setup, and reaching scenes.size() means the session is
     * over.
     */
    private static int scene = -1;
    /**
     * Shared index into ANGLES and FP_PITCH for the current pass.
     */
    private static int angle;
    /**
     * Ticks since the pass began, counted only after any armor-actor wait ends.
     */
    private static int tick;
    /**
     * Shots taken in this pass; reaching FRAMES moves to the next pass.
     */
    private static int frame;
    /**
     * Ticks to wait once player, level and server exist before setup runs: 120 ticks, six seconds
     * at 20 ticks per second.
     */
    private static int joinWait = 120;

    /**
     * Marker entity built in setup; placeCamera moves it and makes it the camera entity for
     * third-person scenes.
     */
    private static Marker cam;
    /**
     * Output folder "booth" under the game directory, created in setup.
     */
    private static File out;

    /**
     * Order per tick: guards, respawn of a dead player, join delay, armor-actor wait, then drive,
     * camera and shot.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase makes the booth act once per client tick.
        if (SPEC.isEmpty() || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // Staging goes through the integrated server, so the booth does nothing without a local
        // single-player server.
        if (p == null || mc.f_91073_ == null || mc.m_91092_() == null) return;
        // игрок умер — пробуем воскресить раз в секунду
        if (p.m_21224_()) {
            // Uses the player's tick counter modulo 20, i.e. one attempt per second; returning
            // keeps a dead player out of the shots.
            if (mc.f_91074_.f_19797_ % 20 == 0) p.m_7583_();
            return;
        }
        if (joinWait > 0) {
            // Decrement and test together make setup run exactly once, on the tick the counter
            // reaches zero.
            if (--joinWait == 0) setup(mc, p);
            return;
        }
        // Once next has pushed scene past the last index this returns for good, in case the client
        // keeps ticking.
        if (scenes == null || scene >= scenes.size()) return;

        // открытый экран закрываем перед съёмкой
        if (mc.f_91080_ != null) mc.m_91152_(null);

        Scene s = scenes.get(scene);
        // Only the exact action "armor" has a mob actor; after 400 waiting ticks the pass goes on
        // without it and placeCamera falls back to the player.
        if (s.action().equals("armor") && subject(mc) == null && waitSubject++ < 400) return;
        tick++;
        // drive resets the player's yaw before placeCamera reads it to orient the camera.
        drive(mc, p, s);
        placeCamera(mc, p, s);
        int settle = s.action().startsWith("armor") ? ARMOR_SETTLE : SETTLE;
        // Example with SETTLE 25 and EVERY 3: tick 25 gives (0 % 3 == 0) a shot, ticks 26 and 27
        // do not, tick 28 does.
        if (tick >= settle && (tick - settle) % EVERY == 0) {
            shoot(mc, s);
            // next calls begin, which zeroes tick and frame for the new pass.
            if (++frame >= FRAMES) next(mc, p);
        }
    }

    /**
     * Builds the scene list, prepares the output folder and client options, creates the camera
     * marker, then starts scene 0.
     */
    private static void setup(Minecraft mc, LocalPlayer p) {
        scenes = new ArrayList<>();
        // Limit 2 keeps namespaced item ids whole: "roll:alvidor:roll_shoes" gives action
        // "roll" and item "alvidor:roll_shoes". Parts without a colon are silently dropped.
        for (String part : SPEC.split(",")) {
            String[] kv = part.trim().split(":", 2);
            if (kv.length == 2) scenes.add(new Scene(kv[0], kv[1]));
        }
        out = new File(mc.f_91069_, "booth");
        out.mkdirs();
        // GUI прячем, вид от третьего лица
        mc.f_91066_.f_92062_ = true;
        mc.f_91066_.f_92126_ = false;
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        mc.f_91066_.m_231927_().m_231514_(1.0);
        if (HITBOX) mc.m_91290_().m_114473_(true); // -Dalvidor.boothHitbox=true — показать хитбоксы
        // The marker is built against the client level and only serves as a camera anchor.
        cam = EntityType.f_147036_.m_20615_(mc.f_91073_);
        AlviDor.LOGGER.info("[booth] сцен: {}", scenes.size());
        // Set even with an empty list, in which case onTick sees scene >= size and does nothing
        // more.
        scene = 0;
        if (!scenes.isEmpty()) begin(mc, p);
    }

    /**
     * Resets client-side counters and held keys right away, while player and world staging is
     * queued to the server thread and finishes later; shots wait out the settle ticks in the
     * meantime.
     */
    private static void begin(Minecraft mc, LocalPlayer p) {
        // Captured as a local so the server task sees this scene even if the fields change before
        // it runs.
        Scene s = scenes.get(scene);
        subjectId = null;
        waitSubject = 0;
        releaseKeys(mc);
        tick = 0;
        frame = 0;
        // настройка игрока и мира — на серверном потоке
        IntegratedServer server = mc.m_91092_();
        // The player's UUID is read on the client thread and used to look up the matching server
        // player inside the task.
        java.util.UUID id = p.m_20148_();
        server.execute(() -> {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            // If the server player is missing, nothing is staged but the client still runs and
            // shoots the pass.
            if (sp == null) return;
            sp.m_143403_(GameType.SURVIVAL);
            sp.m_20331_(true);
            sp.m_150110_().f_35934_ = true;
            sp.m_6885_();
            sp.m_20095_();
            // конечности — в исходное состояние
            KenshiCharacter.of(sp).saveLimbs(PlayerLimbState.createDefault(sp));
            sp.m_21153_(sp.m_21233_());
            // помечаем игрока как уже заспавненного
            CompoundTag root = sp.getPersistentData().m_128469_("PlayerPersisted");
            root.m_128379_("kenshiSpawned", true);
            sp.getPersistentData().m_128365_("PlayerPersisted", root);
            ServerLevel lvl = server.m_129783_();
            // A race is assigned only when none is chosen yet; KenshiRace.valueOf throws
            // IllegalArgumentException for a name that is not an enum constant.
            if (!RACE.isEmpty() && PlayerRaceState.current(sp) == null)
                PlayerRaceState.finalizeChoice(sp, KenshiRace.valueOf(RACE));
            lvl.m_8615_(6000L);
            lvl.m_8606_(6000, 0, false, false);
            // пол площадки для съёмки
            BlockPos base = new BlockPos(0, 250, 0);
            for (int x = -12; x <= 12; x++) for (int z = -6; z <= 40; z++)
                lvl.m_46597_(base.m_7918_(x, 0, z), net.minecraft.world.level.block.Blocks.f_50058_.m_49966_());
            // Centres the player on block 0,0, standing on the floor at y 251.
            sp.m_8999_(lvl, 0.5, 251.0, 0.5, 0f, 0f);

            // убираем цель и актора прошлой сцены
            String act = s.action();
            // Target and actor ids are cleared even when their entity is already gone, so each is
            // removed at most once.
            if (dummy != null) {
                net.minecraft.world.entity.Entity old = lvl.m_8791_(dummy);
                if (old != null) old.m_146870_();
                dummy = null;
            }
            if (lastSubject != null) {
                net.minecraft.world.entity.Entity old = lvl.m_8791_(lastSubject);
                if (old != null) old.m_146870_();
                lastSubject = null;
            }
            // Mob-actor scene: the area is first cleared of every KenshiMobBase inside the box,
            // then a fresh mob of the requested type is spawned at the origin.
            if (act.equals("armor")) {
                // очищаем площадку от мобов
                for (KenshiMobBase old : lvl.m_45976_(KenshiMobBase.class, new net.minecraft.world.phys.AABB(-20, 240, -20, 20, 270, 45)))
                    old.m_146870_();
                // For armor, prop and backpack scenes the item is a bare path in the alvidor
                // namespace. Default scenes take a full id through stack().
                EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(
                        new net.minecraft.resources.ResourceLocation("alvidor", s.item()));
                // If the created entity is not a KenshiMobBase, nothing is spawned and subjectId
                // stays null, so onTick waits out its 400 ticks.
                net.minecraft.world.entity.Entity ent = type.m_20615_(lvl);
                if (ent instanceof KenshiMobBase m) {
                    m.m_7678_(0.5, 251.0, 0.5, 0f, 0f);
                    m.m_5618_(0f);
                    m.m_5616_(0f);
                    lvl.m_7967_(m);
                    // без AI моб стоит на месте
                    m.suspendAi(AiSuspension.Reason.DEBUG);
                    // снимаем всё снаряжение
                    for (EquipmentSlot slot : EquipmentSlot.values()) {
                        if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) m.m_8061_(slot, ItemStack.f_41583_);
                    }
                    m.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                    m.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
                    // надеваем сет ARMOR_SET
                    for (net.minecraftforge.registries.RegistryObject<com.alvidor.item.armor.KenshiArmorItem> ro
                            : com.alvidor.item.armor.KenshiArmors.ofSet(ARMOR_SET)) {
                        m.equipIfAllowed(ro.get().m_40402_(), new ItemStack(ro.get()));
                    }
                    // subjectId lets the client camera find the mob; lastSubject lets the next
                    // begin remove it.
                    subjectId = lastSubject = m.m_20148_();
                }
                sp.m_8999_(lvl, 0.5, 251.0, 30.5, 0f, 0f); // игрока отводим подальше от актора
                sp.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                // Armor branches return early, skipping the held item, food and stamina steps at
                // the end.
                return;
            } else if (act.equals("armorself") || act.equals("armorwalk") || act.equals("armorcrouch")) {
                // сет надевается на самого игрока
                for (net.minecraftforge.registries.RegistryObject<com.alvidor.item.armor.KenshiArmorItem> ro
                        : com.alvidor.item.armor.KenshiArmors.ofSet(ARMOR_SET)) {
                    EquipmentSlot slot = ro.get().m_40402_();
                    // только в слоты, разрешённые расой игрока
                    if (com.alvidor.race.RaceEquip.playerAllowsSlot(sp, slot))
                        sp.m_8061_(slot, new ItemStack(ro.get()));
                }
                sp.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                return;
            }
            // The target stands at z 2.1 with yaw 180, facing the player at z 0.5, who drive keeps
            // at yaw 0, facing +z.
            if (act.startsWith("hit")) {
                // hit-сцены: перед игроком ставим неподвижного человека-цель
                com.alvidor.entity.HumanEntity m =
                        com.alvidor.entity.KenshiEntities.HUMAN.get().m_20615_(lvl);
                if (m != null) {
                    m.m_7678_(0.5, 251.0, 2.1, 180f, 0f);
                    m.m_5618_(180f);
                    m.m_5616_(180f);
                    lvl.m_7967_(m);
                    m.suspendAi(com.alvidor.entity.AiSuspension.Reason.DEBUG);
                    m.setFactionId(com.alvidor.factions.FactionId.SHEK_KINGDOM);
                    m.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                    dummy = m.m_20148_();
                }
                // дальше — как attack-сцена того же тира
                act = "attack" + act.substring(3);
            }

            // Length 7 means "attack" plus one tier letter, so plain "attack" skips skill setup; A
            // gives 25, M gives 60, any other letter such as N gives 5.
            if (act.startsWith("attack") && act.length() == 7) {
                // хвост = тир (attackN/A/M): уровень Melee Attack и Martial Arts по тиру
                int lvl2 = switch (act.charAt(6)) { case 'A' -> 25; case 'M' -> 60; default -> 5; };
                for (KenshiSkill sk : new KenshiSkill[] {
                        KenshiSkill.MELEE_ATTACK, KenshiSkill.MARTIAL_ARTS}) {
                    PlayerSkillState.setLevel(sp, sk, lvl2);
                    EntitySkills.sync(sp, sk);
                }
            }

            // The prop sits four blocks ahead of the player, matching the +4.0 offset placeCamera
            // uses for prop scenes.
            if (act.equals("prop")) {
                BlockPos bp = new BlockPos(0, 251, 4);
                Block block = BuiltInRegistries.f_256975_.m_7745_(
                        new net.minecraft.resources.ResourceLocation("alvidor", s.item()));
                BlockState st = block.m_49966_();
                // Only blocks with that facing property are turned: floor-mounted power blocks
                // face north, all others face up.
                if (st.m_61138_(net.minecraft.world.level.block.DirectionalBlock.f_52588_))
                    st = st.m_61124_(net.minecraft.world.level.block.DirectionalBlock.f_52588_,
                            block instanceof com.alvidor.block.power.PowerBlock pb
                                    && pb.type.mount == com.alvidor.block.power.PowerType.Mount.FLOOR
                                    ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.UP);
                lvl.m_46597_(bp, st);
                // как при установке блока игроком
                block.m_6402_(lvl, bp, st, sp, new ItemStack(block));
                sp.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                return;
            }
            if (act.equals("backpack")) {
                net.minecraft.world.item.Item item = BuiltInRegistries.f_257033_.m_7745_(
                        new net.minecraft.resources.ResourceLocation("alvidor", s.item()));
                // The backpack item goes into slot 0 of the back-slot container.
                com.alvidor.production.BackSlot.container(sp).m_6836_(0, new ItemStack(item));
                com.alvidor.production.BackSlot.container(sp).m_6596_();
                sp.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                return;
            }
            if (act.startsWith("siege")) {
                // окончание item (heavy/medium) задаёт тир катапульты; игрок садится за неё
                BlockPos ep = new BlockPos(0, 251, 4);
                com.alvidor.entity.siege.CatapultTier tier = s.item().endsWith("heavy")
                        ? com.alvidor.entity.siege.CatapultTier.HEAVY
                        : s.item().endsWith("medium")
                        ? com.alvidor.entity.siege.CatapultTier.MEDIUM
                        : com.alvidor.entity.siege.CatapultTier.LIGHT;
                // The catapult cell 0,251,4 matches the fixed 0.5, 4.5 point placeCamera frames
                // for siege scenes.
                com.alvidor.block.siege.SiegeEngineBlock.placeAt(lvl, ep, tier,
                        net.minecraft.core.Direction.SOUTH, false);
                sp.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                // 64 of the tier's default ammo go into the inventory before the player is seated.
                sp.m_150109_().m_36054_(new ItemStack(tier.defaultAmmo().item(), 64));
                com.alvidor.block.StationSeatEntity.mount(lvl, ep, sp);
                return;
            }
            if (act.startsWith("turret")) {
                // item = id турели; игрок садится за неё с навыком турелей 30
                BlockPos tp = new BlockPos(0, 251, 1);
                com.alvidor.block.turret.TurretType type =
                        com.alvidor.block.turret.TurretType.byId(s.item());
                // An unknown turret id yields null: nothing is placed, but the branch still
                // returns.
                if (type != null) {
                    lvl.m_46597_(tp, com.alvidor.block.KenshiBlocks.turret(type).m_49966_());
                    sp.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                    PlayerSkillState.setLevel(sp, KenshiSkill.TURRETS, 30);
                    EntitySkills.sync(sp, KenshiSkill.TURRETS);
                    com.alvidor.block.StationSeatEntity.mount(lvl, tp, sp);
                }
                return;
            }
            // Default scenes need a full id such as "alvidor:roll_shoes", unlike the bare paths in
            // the branches above.
            ItemStack st = stack(s.item());
            sp.m_21008_(InteractionHand.MAIN_HAND, st);
            // полная сытость и выносливость
            sp.m_36324_().m_38705_(20);
            com.alvidor.combat.Stamina.refill(sp);
        });
    }

    /**
     * Maps a scene item to a stack: "none" gives the empty stack, "crossbow_loaded" builds a
     * loaded crossbow, anything else is looked up as a registry id.
     */
    private static ItemStack stack(String id) {
        if (id.equals("none")) return ItemStack.f_41583_;
        if (id.equals("crossbow_loaded")) {
            // заряженный арбалет: стрела в ChargedProjectiles и флаг заряда
            ItemStack c = new ItemStack(KenshiItems.crossbow(com.alvidor.item.crossbow.KenshiCrossbow.RANGER).get());
            CompoundTag tag = c.m_41784_();
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            // One projectile stack is saved as a tag into the list the crossbow reads as its load.
            list.add(new ItemStack(net.minecraft.world.item.Items.f_42412_).m_41739_(new CompoundTag()));
            tag.m_128365_("ChargedProjectiles", list);
            net.minecraft.world.item.CrossbowItem.m_40884_(c, true);
            return c;
        }
        // The one-argument ResourceLocation puts an id without a colon into the minecraft
        // namespace.
        net.minecraft.world.item.Item item = BuiltInRegistries.f_257033_.m_7745_(
                new net.minecraft.resources.ResourceLocation(id));
        return new ItemStack(item);
    }

    /**
     * Runs every tick, reapplying rotation, speed and keys so the pose stays stable through the
     * shots.
     */
    private static void drive(Minecraft mc, LocalPlayer p, Scene s) {
        // тело и голова игрока смотрят на yaw 0
        p.m_146922_(0f);
        p.m_5616_(0f);
        // наклон взгляда: для fp — по ракурсу, иначе по типу сцены
        p.m_146926_(s.fp() ? FP_PITCH[angle] : (s.action().equals("bow") || s.action().equals("xbow")) ? -5f
                : s.action().startsWith("turret") ? -8f : s.action().startsWith("siege") ? -15f : 10f);

        // armorwalk/armorcrouch двигаются как walk/crouch
        String moveAction = switch (s.action()) {
            case "armorwalk" -> "walk";
            case "armorcrouch" -> "crouch";
            default -> s.action();
        };
        // Only walk, run and crouch move; the vertical velocity is kept and the horizontal push is
        // along +z, the way yaw 0 faces.
        double speed = switch (moveAction) { case "walk" -> 0.2159; case "run" -> 0.2806; case "crouch" -> 0.0648; default -> 0.0; };
        // скорость движения задаём напрямую
        if (speed > 0) p.m_20334_(0.0, p.m_20184_().f_82480_, speed);
        // клавиши сцены
        switch (moveAction) {
            case "run" -> p.m_6858_(true);
            case "crouch" -> mc.f_91066_.f_92090_.m_7249_(true);
            case "bow" -> {
                // щелчок на 2-м тике, дальше клавиша удерживается
                if (tick == 2) KeyMapping.m_90835_(mc.f_91066_.f_92095_.getKey());
                mc.f_91066_.f_92095_.m_7249_(true);
            }
            case "roll" -> {
                mc.f_91066_.f_92086_.m_7249_(true);
                // нажатие раз в 20 тиков
                mc.f_91066_.f_92091_.m_7249_(tick % 20 == 1);
            }
            case "block" -> mc.f_91066_.f_92095_.m_7249_(true);
            // Fires on ticks 5, 45, 85, one shot per 40 ticks.
            case "turretfire" -> { if (tick % 40 == 5) KeyMapping.m_90835_(mc.f_91066_.f_92096_.getKey()); }
            case "siegefire" -> { if (tick % 40 == 5) KeyMapping.m_90835_(mc.f_91066_.f_92096_.getKey()); }
            // клик атаки раз в 12 тиков
            case "attack", "attackN", "attackA", "attackM", "hit", "hitN", "hitA", "hitM" -> {
                // Clicks on ticks 1, 13, 25 and so on.
                if (tick % 12 == 1) KeyMapping.m_90835_(mc.f_91066_.f_92096_.getKey());
            }
        }
    }

    /**
     * Releases the six key mappings drive can press; the run flag is set on the player and is not
     * part of this list.
     */
    private static void releaseKeys(Minecraft mc) {
        for (KeyMapping k : new KeyMapping[]{ mc.f_91066_.f_92085_, mc.f_91066_.f_92091_,
                mc.f_91066_.f_92090_, mc.f_91066_.f_92095_, mc.f_91066_.f_92086_, mc.f_91066_.f_92096_ })
            k.m_7249_(false);
    }

    /**
     * First-person scenes use the player's own view; all others aim the marker at the subject from
     * the current azimuth.
     */
    private static void placeCamera(Minecraft mc, LocalPlayer p, Scene s) {
        if (s.fp()) {
            // вид из глаз игрока; для турелей GUI не прячем
            mc.f_91066_.f_92062_ = !s.action().startsWith("turret");
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            // Switches the camera back from the marker when a first-person scene follows a
            // third-person one.
            if (mc.m_91288_() != p) mc.m_91118_(p);
            return;
        }
        mc.f_91066_.f_92062_ = true;
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);

        // Example: azimuth 90 with subject yaw 0 gives fx 0 and fz 1, so dx = -1 and dz = 0, and
        // the camera goes to the subject's -x side.
        double rad = Math.toRadians(ANGLES[angle]);
        // ракурс считается от взгляда актора (моб в armor-сцене, иначе игрок)
        Entity subj = subject(mc);
        Entity who = subj != null ? subj : p;
        double fx = -Math.sin(Math.toRadians(who.m_146908_()));
        double fz = Math.cos(Math.toRadians(who.m_146908_()));
        // направление взгляда, повёрнутое на угол ракурса
        double dx = fx * Math.cos(rad) - fz * Math.sin(rad);
        double dz = fz * Math.cos(rad) + fx * Math.sin(rad);
        boolean siege = s.action().startsWith("siege");
        boolean prop = s.action().equals("prop") || siege;
        double ox = siege ? 0.5 : who.m_20185_();     // siege sits at the fixed booth cell, not the (moving) actor
        double oz = siege ? 4.5 : prop ? who.m_20189_() + 4.0 : who.m_20189_(); // prop стоит в 4 блоках перед игроком
        // размер объекта в кадре (блоков)
        double size = siege ? (s.item().endsWith("heavy") ? 6.5 : 2.8) : prop ? propSize(s.item()) : 1.0;
        // Props get a distance that grows with size, e.g. size 3.5 gives 2.5 + 4.9 = 7.4 blocks;
        // other scenes use 2.8.
        double dist = prop ? 2.5 + size * 1.4 : 2.8;
        double cx = ox + dx * dist;
        double cy = who.m_20186_() + (prop ? size * 0.6 : 1.25);
        double cz = oz + dz * dist;
        double tx = ox - cx, ty = who.m_20186_() + (prop ? size * 0.5 : 0.95) - cy, tz = oz - cz;
        // Continuing the example: tx = 2.8 and tz = 0 give yaw -90, facing +x toward the subject;
        // ty = 0.95 - 1.25 = -0.3 gives a pitch of about +6.1, looking slightly down.
        float yaw = (float) Math.toDegrees(Math.atan2(-tx, tz));
        float pitch = (float) -Math.toDegrees(Math.atan2(ty, Math.sqrt(tx * tx + tz * tz)));

        double len = Math.sqrt(tx * tx + ty * ty + tz * tz);
        // камеру сдвигаем на 4 блока к цели
        cx += tx / len * 4.0; cy += ty / len * 4.0; cz += tz / len * 4.0;

        cam.m_7678_(cx, cy, cz, yaw, pitch);
        // сбрасываем прошлую позу, чтобы камера не интерполировала от неё
        cam.f_19854_ = cx; cam.f_19855_ = cy; cam.f_19856_ = cz;
        cam.f_19859_ = yaw; cam.f_19860_ = pitch;
        // Only switches when needed, so the camera entity is not reset every tick.
        if (mc.m_91288_() != cam) mc.m_91118_(cam);
    }

    /** Клиентская сущность-актор armor-сцены или null; заодно фиксирует её поворот. */
    private static Entity subject(Minecraft mc) {
        // Returns null until the server task has set subjectId and the client has received that
        // entity; the lookup is a linear scan of client entities.
        if (subjectId == null || mc.f_91073_ == null) return null;
        for (net.minecraft.world.entity.Entity e : mc.f_91073_.m_104735_()) {
            if (e.m_20148_().equals(subjectId)) {
                // фиксируем поворот актора
                e.m_146922_(0f); e.m_5618_(0f); e.m_5616_(0f);
                if (e instanceof net.minecraft.world.entity.LivingEntity le) { le.f_20884_ = 0f; le.f_20886_ = 0f; }
                return e;
            }
        }
        return null;
    }

    /** Примерный размер prop-блока (блоков) по его id. */
    private static double propSize(String id) {
        // "wind_generator_small" must be tested before "wind_generator", because the shorter
        // prefix also matches the small variant.
        return id.startsWith("wind_generator_small") ? 3.5
                : id.startsWith("wind_generator") ? 10.0
                : id.startsWith("light_post") ? 3.2 : 1.6;
    }

    /**
     * Crops the centre square of a framebuffer grab and writes it as a PNG.
     */
    private static void shoot(Minecraft mc, Scene s) {
        NativeImage full = Screenshot.m_92279_(mc.m_91385_());
        int w = full.m_84982_(), h = full.m_85084_();
        // Example: a 1920x1080 frame gives side 864 with offsets ox 528 and oy 108.
        int side = (int) (Math.min(w, h) * 0.8);
        NativeImage crop = new NativeImage(side, side, false);
        int ox = (w - side) / 2, oy = (h - side) / 2;
        for (int y = 0; y < side; y++) for (int x = 0; x < side; x++)
            crop.m_84988_(x, y, full.m_84985_(ox + x, oy + y));
        // For example "punch_none_a35_f0.png"; colons become underscores so "alvidor:roll_shoes"
        // is written as "alvidor_roll_shoes", and first-person names carry the pitch in the
        // a-field.
        String name = String.format("%s_%s_a%d_f%d.png",
                s.fullAction(), s.item().replace(':', '_'), s.fp() ? FP_PITCH[angle] : ANGLES[angle], frame);
        try {
            crop.m_85056_(new File(out, name));
        } catch (IOException e) {
            AlviDor.LOGGER.error("[booth] не записан {}", name, e);
        } finally {
            crop.close();
            full.close();
        }
    }

    /**
     * Steps through the azimuths first, then the scenes: after the third angle, angle wraps to 0
     * and scene advances.
     */
    private static void next(Minecraft mc, LocalPlayer p) {
        if (++angle >= ANGLES.length) {
            angle = 0;
            scene++;
        }
        if (scene >= scenes.size()) {
            releaseKeys(mc);
            AlviDor.LOGGER.info("[booth] готово: {}", out);
            mc.m_91395_();
            return;
        }
        // begin runs for every pass, so each scene's staging (floor, spawns, equipment) is
        // repeated once per azimuth.
        begin(mc, p);
    }
}
