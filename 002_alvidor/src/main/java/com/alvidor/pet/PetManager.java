package com.alvidor.pet;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.factions.FactionId;
import com.alvidor.network.KenshiPackets;
import com.alvidor.pet.network.PetSyncPacket;
import com.alvidor.talk.TalkDirector;
import com.alvidor.talk.TalkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Жизненный цикл питомцев: спавн, отзыв, учёт живых, синхронизация с клиентом и запреты.
 * Сущность несёт только поведение.
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class PetManager {

    private PetManager() {}

    /** Пока {@code true} — спавн питомца санкционирован этим менеджером. */
    private static final ThreadLocal<Boolean> PASS = ThreadLocal.withInitial(() -> false);

    /** Пока {@code true} — спавн помеченной лошади санкционирован {@link #addJokeHorse}. */
    private static final ThreadLocal<Boolean> HORSE_PASS = ThreadLocal.withInitial(() -> false);

    /** Тег лошади, которая может попасть в мир только через {@link #addJokeHorse}. */
    public static final String JOKE_HORSE_TAG = "KenshiPetJokeHorse";

    /** Провести лошадь мимо вето {@link #onJokeHorseJoin}. */
    static void addJokeHorse(ServerLevel level, Horse horse) {
        HORSE_PASS.set(true);
        try {
            level.m_7967_(horse);
        } finally {
            HORSE_PASS.set(false);
        }
    }

    /** Помеченная лошадь, появившаяся не через {@link #addJokeHorse} (например, загрузкой чанка), в мир не входит. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJokeHorseJoin(EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof Horse horse)) return;
        if (horse.getPersistentData().m_128471_(JOKE_HORSE_TAG) && !HORSE_PASS.get()) e.setCanceled(true);
    }

    /** Один живой питомец на пару (игрок, вид). */
    private static final Map<String, UUID> LIVE = new ConcurrentHashMap<>();

    /**
     * For example "<player uuid>|fly_beetle": one slot per player and kind.
     */
    private static String key(UUID player, PetKind k) {
        return player + "|" + k.id;
    }

    // ---- санкция ----

    /** Есть ли у игрока право на вид. Единственная точка истины — {@link PetGrants}. */
    public static boolean granted(ServerPlayer sp, PetKind k) {
        return PetGrants.allows(sp.m_36316_().getName(), sp.m_20148_(), k);
    }

    // ---- жизненный цикл ----

    public static Set<PetKind> grantedKinds(ServerPlayer sp) {
        return PetGrants.kindsOf(sp.m_36316_().getName(), sp.m_20148_());
    }

    @Nullable
    private static PetEntity find(ServerPlayer sp, PetKind k) {
        UUID id = LIVE.get(key(sp.m_20148_(), k));
        if (id == null) return null;
        for (ServerLevel level : sp.f_8924_.m_129785_()) {
            if (level.m_8791_(id) instanceof PetEntity p && p.m_6084_()) return p;
        }
        // No live entity with that id was found, so the stale entry is dropped and hasAny and
        // isCurrent stop counting it.
        LIVE.remove(key(sp.m_20148_(), k));
        return null;
    }

    /** Поставить питомца рядом с игроком. Без {@code dev} — только тому, у кого есть право. */
    @Nullable
    public static PetEntity spawn(ServerPlayer sp, PetKind kind, boolean dev) {
        // A dev spawn skips the grant check.
        if (!dev && !granted(sp, kind)) return null;
        ServerLevel level = sp.m_284548_();
        PetEntity pet = KenshiEntities.petType(kind).m_20615_(level);
        if (pet == null) return null;
        // Faction, owner and gear are set before the add, so the pet joins the level already
        // configured.
        pet.setFactionId(FactionId.PLAYER);
        pet.setOwnerUUID(sp.m_20148_());
        pet.restoreGear(sp);
        if (dev) pet.markDev();
        pet.m_7678_(sp.m_20185_() + 0.6, sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), 0.0F);
        PASS.set(true);
        try {
            level.m_7967_(pet);
        } finally {
            PASS.set(false);
        }
        // Only a pet still alive after the add is recorded; otherwise nothing is registered and
        // null is returned.
        if (!pet.m_6084_()) return null;
        // Overwrites any earlier id for this key; an older copy then fails isCurrent. spawn does
        // not remove it, which is why ensure despawns first.
        LIVE.put(key(sp.m_20148_(), kind), pet.m_20148_());
        TalkDirector.fire(TalkEvent.PET_SPAWN, pet, sp);
        return pet;
    }

    /** Отозвать питомца, сохранив его снаряжение. */
    public static void despawn(ServerPlayer sp, PetKind kind) {
        PetEntity p = find(sp, kind);
        if (p != null) {
            // Gear is saved before removal so the next spawn can restore it.
            p.saveGear(sp);
            p.m_146870_();
        }
        // Removed even when find returned null.
        LIVE.remove(key(sp.m_20148_(), kind));
    }

    public static void despawnAll(ServerPlayer sp) {
        for (PetKind k : PetKind.values()) despawn(sp, k);
    }

    /**
     * Привести живых питомцев в соответствие с правом и состоянием: лишних отозвать,
     * недостающих или оставшихся в другом измерении — поставить заново.
     */
    public static void ensure(ServerPlayer sp) {
        Set<PetKind> granted = grantedKinds(sp);
        for (PetKind k : PetKind.values()) {
            PetEntity live = find(sp, k);
            boolean want = granted.contains(k) && PetState.get(sp, k).enabled()
                    && sp.m_6084_() && !sp.m_5833_();
            // dev-питомца, которому по праву быть не положено, не трогаем.
            if (live != null && live.isDev() && !want) continue;
            if (!want) {
                if (live != null) despawn(sp, k);
                continue;
            }
            // Нет питомца или он в другом мире — спавн заново.
            if (live == null || live.m_9236_() != sp.m_9236_()) {
                if (live != null) despawn(sp, k);
                // May return null; the next tick retries.
                spawn(sp, k, false);
            }
        }
    }

    /** Полный снимок для UI. */
    public static void sync(ServerPlayer sp) {
        List<PetSyncPacket.Row> rows = new ArrayList<>();
        // Lists only granted kinds; disabled ones are still sent, with enabled false.
        for (PetKind k : grantedKinds(sp)) {
            PetState.Entry e = PetState.get(sp, k);
            rows.add(new PetSyncPacket.Row(k.id, e.name(), e.enabled(), e.mode()));
        }
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new PetSyncPacket(rows));
    }

    /** Наш ли это питомец сейчас (устаревшие копии игнорируем). */
    static boolean isCurrent(PetEntity p) {
        UUID owner = p.ownerId();
        // A pet with no owner is never current.
        return owner != null && p.m_20148_().equals(LIVE.get(key(owner, p.kind())));
    }

    // ---- запреты и хуки ----

    /** Отмечает выстрелы питомцев; питомец, появившийся не через {@link #spawn}, в мир не входит. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJoin(EntityJoinLevelEvent e) {
        if (!e.getLevel().m_5776_() && e.getEntity() instanceof Projectile pr
                && pr.m_19749_() instanceof PetEntity pet) {
            pet.noteShot();
        }
        if (!e.getLevel().m_5776_() && e.getEntity() instanceof PetEntity) {
            // Any pet added outside spawn, including one loaded with a chunk, is cancelled; pets
            // come back only through ensure.
            if (!PASS.get()) e.setCanceled(true);
        }
    }

    /** С питомцем нельзя взаимодействовать правым кликом. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract e) {
        if (e.getTarget() instanceof PetEntity) e.setCanceled(true);
    }

    /** Атаки питомцев и их снарядов не наносят урона. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPetAttack(LivingAttackEvent e) {
        DamageSource src = e.getSource();
        if (src.m_7639_() instanceof PetEntity || src.m_7640_() instanceof PetEntity) {
            e.setCanceled(true);
            // Снаряд питомца не ранит, но видимо застревает в цели (не больше трёх).
            if (src.m_7640_() != null && !(src.m_7640_() instanceof PetEntity)) {
                // Capped at three: a count of 3 stays 3.
                e.getEntity().m_21317_(Math.min(e.getEntity().m_21234_() + 1, 3));
            }
        }
    }

    /** То же на этапе урона. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPetHurt(LivingHurtEvent e) {
        DamageSource src = e.getSource();
        if (src.m_7639_() instanceof PetEntity || src.m_7640_() instanceof PetEntity) {
            e.setCanceled(true);
        }
    }

    /** Прыжок игрока сбрасывает сидящих на нём питомцев с небольшим отскоком. */
    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // Копия: дисмаунт мутирует сам список пассажиров.
        for (Entity p : new ArrayList<>(sp.m_20197_())) {
            if (p instanceof PetEntity pet) {
                pet.m_8127_();
                pet.shakenOff();
                // r * 0.2 - 0.1 maps 0 to -0.1, 0.5 to 0 and 1 to 0.1, plus a fixed 0.25 upward.
                pet.m_20334_(sp.m_217043_().m_188500_() * 0.2 - 0.1, 0.25, sp.m_217043_().m_188500_() * 0.2 - 0.1);
                pet.f_19864_ = true;
                sp.m_5661_(Component.m_237110_("alvidor.pets.shaken",
                        pet.m_7770_() == null ? "" : pet.m_7770_().getString()), true);
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) sync(sp);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Logout, respawn and dimension change all despawn with gear saved; the next tick's ensure
        // spawns again where the player now is.
        if (e.getEntity() instanceof ServerPlayer sp) despawnAll(sp);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) despawnAll(sp);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) despawnAll(sp);
    }

    /** Проверка питомцев всех игроков, у которых есть право или живой питомец. */
    public static void tick(MinecraftServer server) {
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            // hasAny keeps ensure running for a player who lost a grant, so the leftover pets get
            // recalled.
            if (grantedKinds(sp).isEmpty() && !hasAny(sp)) continue;
            ensure(sp);
        }
    }

    private static boolean hasAny(ServerPlayer sp) {
        for (PetKind k : PetKind.values()) if (LIVE.containsKey(key(sp.m_20148_(), k))) return true;
        return false;
    }
}
