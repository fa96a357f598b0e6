package com.alvidor.war.muster;

import com.alvidor.inventory.KenshiMenuTypes;
import com.alvidor.war.Campaign;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Окно сбора похода: багаж на 27 слотов + слоты инвентаря игрока. Само бойцов не
 * выбирает: клиент шлёт серверу выбранные отряды (см. {@link MusterDispatchPacket}).
 *
 * <p>{@code stillValid} требует лишь живого игрока; при закрытии без похода
 * содержимое багажа возвращается игроку.
 *
 * <p>На клиенте цели нет: вид окна приходит в пакете открытия, клиент читает
 * {@link MusterView} через {@link #MusterMenu(int, Inventory,
 * net.minecraft.network.FriendlyByteBuf)}.
 */
public final class MusterMenu extends AbstractContainerMenu {

    // --- геометрия листа ---

    /** Ширина листа. */
    public static final int W = 398;
    /** Высота листа. */
    public static final int H = 282;

    /** Список отрядов: x. */
    public static final int LIST_X = 7;
    /** Список отрядов: y. */
    public static final int LIST_Y = 30;
    /** Список отрядов: ширина. */
    public static final int LIST_W = 216;
    /** Список отрядов: высота. */
    public static final int LIST_H = 145;

    /** Левый x сеток слотов (груз и инвентарь) в правой колонке листа. */
    public static final int COL_X = 229;
    /** y подписи над багажом. */
    public static final int HEAD_Y = 19;
    /** y первого ряда груза (3 ряда). */
    public static final int TRAIN_Y = 30;
    /** y первого ряда инвентаря (3 ряда). */
    public static final int INV_Y = 99;
    /** y хотбара. */
    public static final int HOT_Y = 157;
    /** Шаг сетки ванильных слотов. */
    public static final int SLOT = 18;

    /** Багаж: блока за ним нет, живёт вместе с окном. */
    private final SimpleContainer train = new SimpleContainer(27);
    /**
     * Set on both paths: from the controller on the server, from the view on the client.
     */
    private final Campaign.Kind kind;
    /** Цель похода, проверенная сервером; серверный путь. Клиент её не знает. */
    @Nullable
    private final Campaign.Target target;
    /** Данные окна; только клиентский путь. */
    @Nullable
    public final MusterView view;
    /**
     * Set once by cargoSent. dispatch refuses a menu that has already sent.
     */
    private boolean sent;

    /** Серверный путь: контроллер уже нашёл цель и открыл это окно. */
    public MusterMenu(int id, Inventory inv, Campaign.Kind kind, Campaign.Target target) {
        this(id, inv, kind, target, null);
    }

    /** Клиентский путь: вид принимается пакетом открытия. */
    public MusterMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, null, null, MusterView.read(buf));
    }

    private MusterMenu(int id, Inventory inv, @Nullable Campaign.Kind kind,
                       @Nullable Campaign.Target target, @Nullable MusterView view) {
        super(KenshiMenuTypes.MUSTER.get(), id);
        // kind is null only on the client path, where view comes from the open packet and is never
        // null.
        this.kind = kind != null ? kind : view.kind();
        this.target = target;
        this.view = view;

        // Багаж — правая колонка вверху: 9×3. Предмет стоит на 1 px внутри рамки слота.
        for (int i = 0; i < 27; i++) {
            // Baggage takes menu indices 0–26, inventory 27–53 and hotbar 54–62, and m_7648_
            // relies on this split. Slot 10 sits at x 229+1+18 = 248, y 30+1+18 = 49.
            m_38897_(new Slot(train, i, COL_X + 1 + (i % 9) * SLOT, TRAIN_Y + 1 + (i / 9) * SLOT));
        }
        // Инвентарь под багажом, ниже хотбар.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inv, 9 + col + row * 9, COL_X + 1 + col * SLOT, INV_Y + 1 + row * SLOT));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inv, col, COL_X + 1 + col * SLOT, HOT_Y + 1));
        }
    }

    public Campaign.Kind kind() {
        return kind;
    }

    /** {@code null} только на клиенте. */
    @Nullable
    public Campaign.Target target() {
        return target;
    }

    public boolean sent() {
        return sent;
    }

    /** Багаж как список копий для заявки похода. */
    public List<ItemStack> trainCopies() {
        // The request gets copies, and the stacks stay in the baggage until cargoSent clears them.
        // A refused send therefore leaves the baggage to be returned on close.
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < train.m_6643_(); i++) {
            ItemStack s = train.m_8020_(i);
            if (!s.m_41619_()) {
                out.add(s.m_41777_());
            }
        }
        return out;
    }

    /** Груз ушёл с походом: багаж очищается, иначе вернулся бы второй раз. */
    public void cargoSent() {
        // Must run before the window closes, because closing calls returnCargo.
        sent = true;
        train.m_6211_();
    }

    /** Складывает груз назад в инвентарь игрока (только на сервере). */
    public void returnCargo(Player player) {
        // Only the server hands items back; the client's copy of the baggage is left alone.
        if (player.m_9236_().m_5776_()) {
            return;
        }
        // Each slot is emptied as it is taken, so a repeated call gives nothing twice.
        for (int i = 0; i < train.m_6643_(); i++) {
            ItemStack s = train.m_8016_(i);
            if (!s.m_41619_()) {
                player.m_150109_().m_150079_(s);
            }
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack item = slot.m_7993_();
        ItemStack copy = item.m_41777_();
        // Baggage stacks move to the player's slots (27 to the end), and player stacks move into
        // the baggage (0–26). If nothing moved, an empty stack is returned.
        boolean fromTrain = index < 27;
        int from = fromTrain ? 27 : 0;
        int to = fromTrain ? f_38839_.size() : 27;
        if (!m_38903_(item, from, to, fromTrain)) {
            return ItemStack.f_41583_;
        }
        if (item.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return copy;
    }

    @Override
    public void m_6877_(Player player) {
        // Closing without a send returns the baggage. After cargoSent the baggage is already
        // empty.
        super.m_6877_(player);
        returnCargo(player);
    }

    @Override
    public boolean m_6875_(Player player) {
        // Блока нет: окно годно, пока игрок жив.
        return player.m_6084_();
    }
}
