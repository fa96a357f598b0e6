package com.alvidor.combat.swing;

import com.alvidor.combat.BigWeapon;
import com.alvidor.combat.BluntWeapon;
import com.alvidor.entity.KenshiMobBase;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

/**
 * Серии ударов ближнего боя под оружие и выбор следующего клипа серии.
 *
 * <p>Правило: пока следующий клик приходит в пределах окна после конца клипа, серия
 * продолжается; иначе следующий удар начинается с первого клипа.
 */
public final class AttackMoves {

    private AttackMoves() {}

    /** Максимум целей за один удар. */
    public static final int MAX_TARGETS = 3;

    /** Доля угла взгляда (pitch), на которую наклоняется корпус в замахе. */
    public static final float BODY_PITCH_FACTOR = 0.55f;

    /** Высота оси наклона корпуса над pivot (пиксели модели): у мобов-рас и у игрока. */
    public static final float WAIST_PIXELS_RACE = 9f, WAIST_PIXELS_PLAYER = 12f;

    public static float waistPixels(LivingEntity e) {
        // Every other entity, players included, uses the player waist height.
        return e instanceof KenshiMobBase ? WAIST_PIXELS_RACE : WAIST_PIXELS_PLAYER;
    }


    // Пределы наклона корпуса в замахе, различаются вниз/вверх.
    public static final float MAX_LEAN_DOWN = (float) Math.toRadians(55);
    public static final float MAX_LEAN_UP   = (float) Math.toRadians(22);

    /** Угол наклона корпуса (рад) под pitch взгляда: доля {@link #BODY_PITCH_FACTOR}, в пределах
     *  {@link #MAX_LEAN_UP} вверх и {@link #MAX_LEAN_DOWN} вниз. */
    public static float leanFor(float pitchDeg) {
        final float f = 0.55f;
        // Example: pitch 90 gives 49.5 degrees, inside the 55-degree down limit. Pitch -90 gives
        // -49.5, which is held at -22 up.
        float raw = pitchDeg * (float) (Math.PI / 180) * f;
        return Mth.m_14036_(raw, -MAX_LEAN_UP, MAX_LEAN_DOWN);
    }

    /** Спад урона по следующим целям рубящего удара. */
    public static final float CLEAVE_FALLOFF = 0.55f;

    /** Тиков после конца клипа, в пределах которых очередной клик продолжает серию. */
    public static final int COMBO_GRACE_TICKS = 16;

    /** Сила рывка вперёд на выпаде. */
    public static final float LUNGE_STRENGTH = 0.3f;

    /** Двуручное оружие ({@link BigWeapon}). */
    public static boolean isBigWeapon(ItemStack stack) {
        // The empty check comes first, so an empty stack never counts as two-handed.
        return !stack.m_41619_()
                && stack.m_41720_() instanceof BigWeapon;
    }

    /** Цепочка ударов под оружие: меч, дробящее, топор или трезубец — {@code SWORD_CHAIN},
     *  двуручное — {@code BIG_SWORD_CHAIN}. {@code null} — не оружие ближнего боя. */
    @Nullable
    public static AttackMove[] chainFor(ItemStack stack) {
        if (stack.m_41619_()) return null;
        ItemStack s = stack;
        Item item = s.m_41720_();
        boolean melee = item instanceof SwordItem
                || item instanceof BluntWeapon
                || item instanceof AxeItem
                || item instanceof TridentItem;
        if (!melee) return null;
        // BigWeapon selects the two-handed chain only when the item is also one of the melee types
        // above. Otherwise the result is null.
        return isBigWeapon(s) ? BIG_SWORD_CHAIN : SWORD_CHAIN;
    }

    /** Есть ли у оружия серия ударов ближнего боя. */
    public static boolean isMeleeWeapon(ItemStack stack) {
        return chainFor(stack) != null;
    }

    /** Топор — одновременно оружие и инструмент. */
    public static boolean isDualUseTool(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof AxeItem;
    }

    /** Двуручное оружие в основной руке занимает и вторую руку. */
    public static boolean offhandLocked(LivingEntity e) {
        // Null-safe. Only the main-hand stack is checked.
        return e != null && isBigWeapon(e.m_21205_());
    }

    /**
     * Следующий удар серии под оружие: {@code state.index} — последний сыгранный клип; если с
     * прошлого удара не больше {@link #COMBO_GRACE_TICKS} + длина прошлого клипа — идёт следующий,
     * иначе серия с первого. Меняет {@code state}; {@code null} — оружие не дерётся серией.
     */
    @Nullable
    public static AttackMove pick(ItemStack stack, ComboState state, int nowTick) {
        AttackMove[] chain = chainFor(stack);
        // Resetting to -1 means the next melee weapon always starts from the first clip.
        if (chain == null) { state.index = -1; return null; }
        // The chain continues only if a clip was played, the click comes no later than
        // expireAtTick, and a next clip exists. After the last clip it restarts at 0, even inside
        // the window.
        boolean continues = state.index >= 0
                && nowTick <= state.expireAtTick
                && state.index + 1 < chain.length;
        int idx = continues ? state.index + 1 : 0;
        AttackMove move = chain[idx];
        state.index = idx;
        // Окно ожидания следующего клика: длина клипа плюс запас.
        state.expireAtTick = nowTick + move.totalTicks + COMBO_GRACE_TICKS;
        return move;
    }

    /** Серия одноручного меча. */
    public static final AttackMove[] SWORD_CHAIN = {
            new AttackMove("attack_swim_sword_onehand_low_0", 8, 3.2, 35f,
                    new HitWindow(2, 6, 150f, HitWindow.Plane.HORIZONTAL)),
            new AttackMove("attack_swim_sword_onehand_low_1", 8, 3.2, 35f,
                    new HitWindow(2, 6, 150f, HitWindow.Plane.HORIZONTAL)),
            new AttackMove("attack_swim_sword_onehand_low_2", 8, 3.2, 35f,
                    new HitWindow(2, 6, 150f, HitWindow.Plane.HORIZONTAL))
    };

    /** Серия двуручного оружия. */
    public static final AttackMove[] BIG_SWORD_CHAIN = {
            new AttackMove("attack_swim_sword_twohand_low_1", 8, 3.2, 35f,
                    new HitWindow(2, 6, 150f, HitWindow.Plane.HORIZONTAL)),
            new AttackMove("attack_swim_sword_twohand_low_2", 8, 3.2, 35f,
                    new HitWindow(2, 6, 150f, HitWindow.Plane.HORIZONTAL)),
            new AttackMove("attack_swim_sword_twohand_low_3", 8, 3.2, 35f,
                    new HitWindow(2, 6, 150f, HitWindow.Plane.HORIZONTAL))
    };

}
