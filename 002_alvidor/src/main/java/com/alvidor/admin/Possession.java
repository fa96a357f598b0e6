package com.alvidor.admin;

import com.alvidor.AlviDor;
import com.alvidor.animal.AnimalSwing;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.limb.WeaponArm;
import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.SwingRegistry;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.mob.combat.CombatInput;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Вселение админа в моба: админ-спектатор берёт камеру моба и управляет им своим вводом.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Possession {
    /**
     * Static helpers only. Possession state lives on the mob through Host, not in this class.
     */
    private Possession() {}

    /** Ввод старше стольких тиков считается протухшим — вселение снимается. */
    static final int STALE = 20;

    /** Дальность взгляда моба при выборе цели удара. */
    static final double REACH = 3.5;

    /** Множитель скорости при беге. */
    static final float SPRINT = 1.3f;

    public static final double RANGE = 64.0;

    /** Ключ в persistent data игрока: куда вернуть админа после вселения. */
    private static final String RETURN = "alvidor_possess_return";

    /**
     * Моб, который может держать состояние вселения.
     */
    public interface Host {
        /**
         * Returns null when nobody is possessing the mob. Every check here treats null as "not
         * possessed".
         */
        @Nullable Control alvidor$control();

        /**
         * Passing null ends possession. release() does this before it clears the mob's movement.
         */
        void alvidor$setControl(@Nullable Control control);
    }

    /**
     * Последний ввод админа и состояние управления мобом.
     */
    public static final class Control {
        /** Админ, который управляет мобом. */
        final UUID admin;

        /**
         * input() clamps forward and strafe to [-1, 1], wraps yaw to degrees and clamps pitch to
         * [-90, 90].
         */
        float forward;
        float strafe;
        float yaw;
        float pitch;
        boolean jump;
        boolean sprint;
        /** Держать стойку. */
        boolean guard;
        /** Стойка была поднята на прошлом тике. */
        boolean guarding;
        /** Переключить боевой режим. */
        boolean toggleDraw;
        /**
         * Stays RIGHT until the first input arrives. Every later packet overwrites it.
         */
        AttackDir dir = AttackDir.RIGHT;
        final AnimalSwing animal = new AnimalSwing();

        /** Удары в очереди (не больше двух). */
        int attacks;

        /** Игровое время последнего ввода. */
        long at;

        /**
         * Only the admin is fixed here. All the other fields start at defaults and are filled by
         * input().
         */
        Control(UUID admin) {
            this.admin = admin;
        }
    }

    // ------------------------------------------------------------------
    // Отбор
    // ------------------------------------------------------------------

    /** Моб сейчас под вселением. */
    public static boolean active(@Nullable Entity e) {
        // Purge checks this to spare possessed NPCs.
        return e instanceof Host h && h.alvidor$control() != null;
    }

    /** Игрок может управлять: оператор в режиме спектатора. */
    public static boolean allowed(ServerPlayer sp) {
        return sp.m_20310_(2) && sp.m_5833_();
    }

    /**
     * В живого моба вселиться можно, в игрока — нет.
     */
    public static boolean possessable(@Nullable Entity e) {
        // A dead mob is rejected, so input for it is dropped and it cannot be entered.
        return e instanceof Mob m && !(e instanceof Player) && m.m_6084_();
    }

    // ------------------------------------------------------------------
    // Ввод админа (C2S)
    // ------------------------------------------------------------------

    /**
     * Ввод с клиента админа; применяется, только если камера админа стоит на этом мобе.
     *
     * @param yaw        поворот, градусы
     * @param pitch      наклон, градусы
     * @param guard      держать стойку
     * @param toggleDraw переключить боевой режим
     * @param dir        направление стойки и удара
     * @param attacks    новые удары в очередь
     * @param belt       ячейка пояса, которую взять в руку; {@code -1} — ничего
     */
    public static void input(ServerPlayer sp, int entityId, float forward, float strafe,
                             float yaw, float pitch, boolean jump, boolean sprint,
                             boolean guard, boolean toggleDraw, AttackDir dir,
                             int attacks, int belt) {
        // Input from a non-operator or a non-spectator is dropped silently. It neither starts nor
        // refreshes control.
        if (!allowed(sp)) return;

        Entity cam = sp.m_8954_();
        // The camera must sit on exactly this entity. Packets naming an earlier target after a
        // camera switch are ignored.
        if (cam == sp || cam.m_19879_() != entityId || !possessable(cam)) return;
        Mob mob = (Mob) cam;

        Host h = (Host) mob;
        Control c = h.alvidor$control();
        // A second admin on the same mob replaces the first one's Control. That discards the old
        // attack queue and guard state.
        if (c == null || !c.admin.equals(sp.m_20148_())) {
            c = new Control(sp.m_20148_());
            h.alvidor$setControl(c);
            // Сбрасываем путь и цель, которые моб выбрал сам.
            mob.m_21573_().m_26573_();
            mob.m_6710_(null);
            AlviDor.LOGGER.info("[admin] {} вселился в {} ({})",
                    sp.m_36316_().getName(), mob.m_7755_().getString(), mob.m_20148_());
        }
        c.forward = Mth.m_14036_(forward, -1f, 1f);
        c.strafe = Mth.m_14036_(strafe, -1f, 1f);
        c.yaw = Mth.m_14177_(yaw);
        c.pitch = Mth.m_14036_(pitch, -90f, 90f);
        c.jump = jump;
        c.sprint = sprint;
        c.guard = guard;
        c.dir = dir;
        // The press is OR-ed in, so several packets within one tick cannot lose it. drive() clears
        // it once used.
        c.toggleDraw |= toggleDraw;
        // The queue holds at most two strikes, and negative counts add nothing. Example: 1 queued
        // plus 3 new gives 2.
        c.attacks = Math.min(2, c.attacks + Math.max(0, attacks));
        // This timestamp is what drive() compares against STALE. A gap of 20 ticks still drives,
        // 21 releases.
        c.at = mob.m_9236_().m_46467_();

        // Every packet with belt >= 0 performs a swap, so the same slot sent twice swaps back.
        if (belt >= 0) takeFromBelt(mob, belt);
    }

    /** Меняет местами ячейку пояса и предмет в основной руке. */
    static void takeFromBelt(Mob mob, int slot) {
        // Only the first nine slots of the personal inventory count as the belt.
        if (!(mob instanceof KenshiMobBase k) || slot >= 9) return;
        if (k.isHandBorrowed() || !WeaponArm.canHoldMain(k)) return;
        SimpleContainer inv = k.getPersonalInventory();
        // Both stacks are copied before either is written, so each side receives the other's old
        // item.
        ItemStack belt = inv.m_8020_(slot).m_41777_();
        ItemStack hand = k.m_21205_().m_41777_();
        // Обе пустые — менять нечего.
        if (belt.m_41619_() && hand.m_41619_()) return;
        inv.m_6836_(slot, hand);
        k.m_8061_(EquipmentSlot.MAINHAND, belt);
        inv.m_6596_();
    }

    // ------------------------------------------------------------------
    // Камера
    // ------------------------------------------------------------------

    /** {@code entityId < 0} — выход из вселения. */
    public static void request(ServerPlayer sp, int entityId) {
        // Only operator level is checked here. enter() switches the player to spectator itself.
        if (!sp.m_20310_(2)) return;
        if (entityId < 0) {
            exit(sp);
            return;
        }
        Entity e = sp.m_9236_().m_6815_(entityId);
        if (!possessable(e)) return;
        // Квадрат расстояния от текущей камеры (72 блока).
        if (e.m_20280_(sp.m_8954_()) > 5184.0) return;
        enter(sp, e);
    }

    /**
     * No permission check happens here. Callers must vet the player.
     */
    public static void enter(ServerPlayer sp, Entity target) {
        // Точку возврата запоминаем только при первом входе, пока камера ещё на самом игроке.
        if (sp.m_8954_() == sp && !sp.getPersistentData().m_128441_(RETURN)) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("dim", sp.m_9236_().m_46472_().m_135782_().toString());
            t.m_128347_("x", sp.m_20185_());
            t.m_128347_("y", sp.m_20186_());
            t.m_128347_("z", sp.m_20189_());
            t.m_128350_("yaw", sp.m_146908_());
            t.m_128350_("pitch", sp.m_146909_());
            t.m_128405_("mode", sp.f_8941_.m_9290_().m_46392_());
            sp.getPersistentData().m_128365_(RETURN, t);
        }
        // Spectator mode is set only after the return point has stored the original mode. In the
        // other order, the saved mode would be spectator.
        if (!sp.m_5833_()) sp.m_143403_(GameType.SPECTATOR);
        sp.m_9213_(target);
    }

    /** Снимает вселение, возвращает камеру игроку и самого игрока на место. */
    public static void exit(ServerPlayer sp) {
        // The mob is released first so it stops moving. drive() would otherwise release it a tick
        // later anyway.
        if (sp.m_8954_() instanceof Mob m && possessable(m)) release(m);
        if (sp.m_8954_() != sp) sp.m_9213_(sp);
        // Does nothing if no return point was saved.
        returnHome(sp);
    }

    /**
     * Возвращает игрока в сохранённую точку и режим игры, если точка есть.
     */
    static void returnHome(ServerPlayer sp) {
        CompoundTag t = sp.getPersistentData().m_128469_(RETURN);
        // A missing key reads as an empty tag. That means nothing was saved.
        if (t.m_128456_()) return;
        // Тег снимаем до телепорта.
        sp.getPersistentData().m_128473_(RETURN);
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation(t.m_128461_("dim")));
        ServerLevel lvl = sp.f_8924_.m_129880_(key);
        // An unknown saved dimension falls back to the player's current level.
        if (lvl == null) lvl = sp.m_284548_();
        sp.m_8999_(lvl, t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z"),
                t.m_128457_("yaw"), t.m_128457_("pitch"));
        // The mode is restored after the teleport, so the player moves while still a spectator.
        sp.m_143403_(GameType.m_46393_(t.m_128451_("mode")));
    }

    /**
     * При входе возвращаем админа, который вышел из игры во время вселения.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The return tag lives in persistent data, so an admin who quit while possessing is put
        // back on the next login.
        if (event.getEntity() instanceof ServerPlayer sp) returnHome(sp);
    }

    // ------------------------------------------------------------------
    // Управление мобом
    // ------------------------------------------------------------------

    /**
     * Тик управляемого моба. {@code false} — вселения нет или оно только что снято.
     */
    public static boolean drive(Mob mob) {
        // Assumes every mob passed here implements Host.
        Control c = ((Host) mob).alvidor$control();
        if (c == null) return false;
        ServerPlayer sp = mob.m_20194_() == null
                ? null : mob.m_20194_().m_6846_().m_11259_(c.admin);
        if (sp == null || !allowed(sp) || sp.m_8954_() != mob
                || mob.m_9236_().m_46467_() - c.at > STALE) {
            // Админ ушёл, потерял права, сменил камеру или ввод протух.
            release(mob);
            // The admin is sent home only when the camera is back on the player. If the camera
            // moved to another entity, the admin stays where they are.
            if (sp != null && sp.m_8954_() == sp) returnHome(sp);
            return false;
        }

        // Path and target are cleared every tick so the mob's own AI cannot steer it between
        // inputs.
        mob.m_21573_().m_26573_();
        mob.m_6710_(null);
        mob.m_146922_(c.yaw);
        mob.m_146926_(c.pitch);
        mob.f_20885_ = c.yaw;
        // Head follows the view at all times. The body turns only while moving.
        if (c.forward != 0f || c.strafe != 0f) mob.f_20883_ = c.yaw;

        // Example: movement speed 0.25 while sprinting gives 0.25 * 1.3 = 0.325.
        float speed = (float) mob.m_21133_(Attributes.f_22279_) * (c.sprint ? SPRINT : 1f);
        mob.m_7910_(speed);
        mob.f_20902_ = c.forward * speed;
        mob.f_20900_ = c.strafe * speed;
        mob.m_6862_(c.jump);
        // Бег только вперёд.
        mob.m_6858_(c.sprint && c.forward > 0f);

        if (c.toggleDraw && mob instanceof CombatMobEntity cm) cm.setCombatMode(!cm.isCombatMode());
        c.toggleDraw = false;

        // Raising guard also draws the weapon first.
        if (c.guard) draw(mob);
        if (c.guard) CombatInput.guard(mob, c.dir);
        else if (c.guarding) CombatInput.lower(mob);
        // Remembers the guard state so lower() is called once, on the tick the key is let go.
        c.guarding = c.guard;

        c.animal.tick(mob);
        // At most one queued strike runs per tick.
        if (c.attacks > 0) {
            c.attacks--;
            attack(mob, c);
        }
        return true;
    }

    /** Снимает вселение и сбрасывает ввод моба. */
    public static void release(Mob mob) {
        Control c = ((Host) mob).alvidor$control();
        if (c == null) return;
        ((Host) mob).alvidor$setControl(null);
        // Only lowers guard if it was up, matching the edge logic in drive().
        if (c.guarding) CombatInput.lower(mob);
        mob.f_20902_ = 0f;
        mob.f_20900_ = 0f;
        mob.m_6862_(false);
        mob.m_6858_(false);
        AlviDor.LOGGER.info("[admin] вселение в {} ({}) снято",
                mob.m_7755_().getString(), mob.m_20148_());
    }

    private static void attack(Mob mob, Control c) {
        // Животные бьют своим ударом.
        if (AnimalSwing.applies(mob)) {
            c.animal.start(mob, false);
            return;
        }

        draw(mob);

        LivingEntity target = looked(mob);

        if (AttackMoves.canAttackWith(mob, mob.m_21205_()) && BodyRules.canUseSwingCombat(mob)) {
            // The strike was already taken from the queue, so a strike arriving during a busy
            // swing is lost.
            if (SwingRegistry.get(mob.m_9236_()).isBusy(mob)) return;
            CombatInput.attack(mob, target, c.dir, 1.0f);
        } else if (BodyRules.canSwing(mob)) {
            // Без боевых замахов — простой удар рукой.
            mob.m_6674_(InteractionHand.MAIN_HAND);
            // A plain hit lands only when there is a target and the mob has an attack damage
            // attribute.
            if (target != null && mob.m_21051_(Attributes.f_22281_) != null) mob.m_7327_(target);
        }
    }

    /** Включает боевой режим, если он выключен. */
    private static void draw(Mob mob) {
        if (mob instanceof CombatMobEntity cm && !cm.isCombatMode()) cm.setCombatMode(true);
    }

    @Nullable
    private static LivingEntity looked(Mob mob) {
        Vec3 eye = mob.m_146892_();
        // The ray runs REACH blocks from the eyes along the view.
        Vec3 look = mob.m_20252_(1f).m_82490_(REACH);
        // The search box is the mob's box stretched along the ray and grown by 1 on every side.
        // Spectators and non-living entities are skipped.
        EntityHitResult hit = ProjectileUtil.m_37304_(mob.m_9236_(), mob, eye, eye.m_82549_(look),
                mob.m_20191_().m_82369_(look).m_82400_(1.0),
                e -> e != mob && e.m_6087_() && !e.m_5833_() && e instanceof LivingEntity);
        return hit != null && hit.m_82443_() instanceof LivingEntity le ? le : null;
    }
}
