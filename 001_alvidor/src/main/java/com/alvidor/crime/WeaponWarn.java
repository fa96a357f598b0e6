package com.alvidor.crime;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

/**
 * Чистая логика предупреждений: игрок с оружием в зоне получает срок, чтобы убрать
 * оружие; не успел — нарушение.
 *
 * <p>Держит состояние по игроку и виду предупреждения: какой предмет
 * {@link #isWeapon(ItemStack) считается оружием} и машину «старт → ждём → нарушение»
 * на кадры подряд. Мир не трогает — только отвечает «что делать» на каждый кадр.
 *
 * <p>Оружием считаются меч, топор, трезубец и стрелковое оружие (лук, арбалет).
 */
public final class WeaponWarn {

    private WeaponWarn() {}

    /** Срок на убрать оружие — 8 секунд по 20 тиков. */
    public static final int WARN_TICKS = 8 * 20;

    /** Вид предупреждения по умолчанию — оружейный. */
    private static final String KIND_WEAPON = "weapon";

    /** Исход одного кадра (см. {@link #advance}). */
    public enum Result {
        /** оружия нет — отсчёт по этой зоне снят */
        NONE,
        /** оружие в руках, предупреждение на эту зону выдано только что */
        START,
        /** оружие в руках, предупреждение уже идёт, ещё не просрочено — ничего не делать */
        WAITING,
        /** оружие в руках, срок вышел — нарушение; отсчёт снят */
        VIOLATE
    }

    /** Зона + момент, до которого игрок должен убрать оружие; said — реплика уже выдана. */
    private static final class Rec {
        final String zone;
        final long until;
        boolean said;
        Rec(String zone, long until) { this.zone = zone; this.until = until; }
    }

    /**
     * One record per player and kind, keyed "uuid#kind", so a player waits out at most one
     * countdown per kind, and a new zone replaces the old one.
     */
    private static final Map<String, Rec> WARNS = new ConcurrentHashMap<>();

    /** Ключ состояния игрока для данного вида предупреждения — через разделитель «#». */
    private static String mapKey(UUID player, String kind) { return player + "#" + kind; }

    /** Оружие ли этот предмет (по классу предмета). */
    public static boolean isWeapon(ItemStack stack) {
        Item item = stack.m_41720_();
        // The check uses instanceof, so subclasses of these item classes count as weapons too.
        return item instanceof SwordItem || item instanceof AxeItem
                || item instanceof TridentItem || item instanceof ProjectileWeaponItem;
    }

    /** Оружие ли в основной или во второй руке игрока. */
    public static boolean isArmed(Player player) {
        return isWeapon(player.m_21205_()) || isWeapon(player.m_21206_());
    }

    /** Оружейное предупреждение со сроком {@link #WARN_TICKS}. */
    public static Result advance(UUID player, String zone, boolean armed, long now) {
        return advance(player, KIND_WEAPON, zone, armed, now, WARN_TICKS);
    }

    /**
     * Продвигает состояние предупреждения на один кадр.
     *
     * @param player        игрок, чей кадр обрабатываем
     * @param kind          вид предупреждения
     * @param zone          зона, о которой предупреждаем
     * @param armed         нарушает ли игрок сейчас (например, {@link #isArmed(Player)})
     * @param now           текущий момент в тиках
     * @param durationTicks срок на исправление в тиках
     */
    public static Result advance(UUID player, String kind, String zone, boolean armed, long now, int durationTicks) {
        String wk = mapKey(player, kind);
        Rec r = WARNS.get(wk);
        if (!armed) {
            // без оружия — снимаем отсчёт, если он шёл на эту зону
            if (r != null && r.zone.equals(zone)) WARNS.remove(wk);
            return Result.NONE;
        }
        // Moving armed into a different zone restarts the full window, and the new Rec starts with
        // said false.
        if (r == null || !r.zone.equals(zone)) {
            // с оружием, а отсчёт на эту зону ещё не шёл (или был на другую) — стартуем окно
            WARNS.put(wk, new Rec(zone, now + durationTicks));
            return Result.START;
        }
        // отсчёт идёт дальше: ещё успеет убрать — ждём; просрочил и всё ещё с оружием — нарушение
        if (now >= r.until) {
            // After a violation the record is gone, so the next armed frame returns START and
            // opens a fresh window.
            WARNS.remove(wk);
            return Result.VIOLATE;
        }
        return Result.WAITING;
    }

    /** Ставит метку «сказано» для оружейного предупреждения. True — сказано только что. */
    public static boolean markSaid(UUID player) {
        return markSaid(player, KIND_WEAPON);
    }

    /** Ставит метку «сказано», если реплика ещё не звучала (один раз на предупреждение). True — сказано только что. */
    public static boolean markSaid(UUID player, String kind) {
        Rec r = WARNS.get(mapKey(player, kind));
        // Returns false when no countdown exists. The flag lives in the Rec, so each START allows
        // the line to be said once more.
        if (r == null || r.said) return false;
        r.said = true;
        return true;
    }

    /** Сносит оружейное состояние игрока. */
    public static void clear(UUID player) { clear(player, KIND_WEAPON); }

    /** Сносит состояние игрока для данного вида предупреждения. */
    public static void clear(UUID player, String kind) { WARNS.remove(mapKey(player, kind)); }

    /** Чистит все состояния. */
    public static void clearAll() { WARNS.clear(); }
}
