/*
 * Exercises every station type through its menu as a player would, collecting a failure reason per
 * recipe. stationsWorkForPlayer loops over the types and passes each recipe to recipe(), where
 * mines only get their first. recipe() rebuilds the station at one fixed position, clears the fake
 * player's inventory, presses the menu buttons and ticks the block entity directly. Because the
 * position and the player are shared by every recipe, each call must reset both first. Per-type
 * results go into a sorted table printed to stdout, and any broken type fails the test.
 */
package com.alvidor.gametest;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.production.StationBlock;
import com.alvidor.production.StationBlockEntity;
import com.alvidor.production.StationMenu;
import com.alvidor.production.StationRecipe;
import com.alvidor.production.StationType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Работа каждого станка через его меню, как у игрока ({@link StationMenu}: кнопка рецепта,
 * «Загрузить», слоты, вывод). Для каждого рецепта проверяет:
 * <ul>
 *   <li>кнопка рецепта и «Загрузить» сработали, входы переложены в станок;</li>
 *   <li>в слоты выхода нельзя положить сырьё, а shift-клик не кладёт чужое в станок;</li>
 *   <li>изделие появилось в слотах выхода;</li>
 *   <li>сырьё израсходовано.</li>
 * </ul>
 * У шахт ({@link StationType#mine}) проверяется только первый рецепт: станок должен накопать камень.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class StationsWorkGameTest {

    /**
     * Structure template named in the test annotation.
     */
    private static final String PLATFORM = "gametest_platform";

    /**
     * All recipe work is driven synchronously by tickWork loops inside this one method, and the
     * test passes or fails before it returns.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 400)
    public static void stationsWorkForPlayer(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        BlockPos pos = helper.m_177449_(new BlockPos(1, 2, 1));

        // A TreeMap keeps the printed table sorted by station id.
        Map<String, String> table = new TreeMap<>();
        List<String> fails = new ArrayList<>();
        for (StationType type : StationType.values()) {
            List<String> bad = new ArrayList<>();
            List<StationRecipe> recipes = type.recipes();
            // A type without recipes is marked broken, and the loop below then does nothing for
            // it.
            if (recipes.isEmpty()) bad.add("нет рецептов");
            // номера кнопок от 100 заняты кнопками окна
            if (recipes.size() >= 100) bad.add("рецептов ≥ 100 (кнопки окна)");
            // у шахты проверяется только первый рецепт
            for (int i = 0; i < recipes.size(); i++) {
                // For mines, any index above 0 ends the loop, so only the first recipe runs.
                if (type.mine() && i > 0) break;
                StationRecipe r = recipes.get(i);
                String err = recipe(level, player, pos, type, r, i);
                // The mod namespace is stripped from the output id to keep the report short.
                if (err != null) bad.add(r.out().replace("alvidor:", "") + ": " + err);
            }
            // Each type gets one table row, either the working count or the count plus its list of
            // problems.
            table.put(type.id, bad.isEmpty()
                    ? "работает (" + recipes.size() + " рец.)"
                    : recipes.size() + " рец., СЛОМАНО " + bad);
            if (!bad.isEmpty()) fails.add(type.id + " " + bad);
        }
        table.forEach((k, v) -> System.out.println("[stations] " + k + " — " + v));
        if (fails.isEmpty()) helper.m_177412_();
        else helper.m_177284_("станки: " + fails);
    }

    // ───────────────────────────────────────────────────────────── один станок ──

    /** Один рецепт через меню станка. Вернёт причину поломки или null. */
    private static String recipe(ServerLevel level, ServerPlayer player, BlockPos pos,
                                 StationType type, StationRecipe rec, int index) {
        // Both id checks run before any block is placed, so a recipe whose output or input doesn't
        // resolve to a proper item is reported without touching the world.
        if (rec.output() == Items.f_41852_)
            return "выход — не предмет (" + rec.out() + ")";
        for (var in : rec.in())
            if (in.first() == Items.f_41852_)
                return "вход — не предмет (" + in.ids().get(0) + ")";

        // Replacing the block first means the station from the previous recipe, with its slot
        // contents, does not carry over into this one.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        StationBlock blk = KenshiBlocks.STATIONS.get(type).get();
        level.m_7731_(pos, blk.m_49966_().m_61124_(StationBlock.FACING, Direction.NORTH), 3);
        if (!(level.m_7702_(pos) instanceof StationBlockEntity be))
            return "нет сущности станка";

        // Clearing the inventory stops leftovers from an earlier recipe from being loaded by
        // «Load».
        player.m_150109_().m_6211_();
        // The menu is built directly on the block entity with container id 0, and no screen is
        // opened.
        StationMenu menu = new StationMenu(0, player.m_150109_(), be);

        if (type.mine()) {
            menu.m_6366_(player, 1);
        } else {
            for (var in : rec.in())
                player.m_150109_().m_36054_(new ItemStack(in.first(), in.count()));
            // Recipe buttons use the recipe index as their id, which is why the caller reports 100
            // or more recipes as colliding with the window buttons.
            if (!menu.m_6366_(player, index))
                return "кнопка рецепта не сработала";
            // кнопка 102 — «Загрузить»
            if (!menu.m_6366_(player, 102))
                return "«Загрузить» не сработала";
            // have counts what the station holds for an input, and each one must reach the
            // required count after loading.
            for (var in : rec.in())
                if (be.have(in) < in.count())
                    return "«Загрузить» не переложила " + in.ids().get(0)
                            + " (" + be.have(in) + "/" + in.count() + ")";
            // The slot-safety checks run once per station type, on its first recipe only.
            if (index == 0) {
                // в слоты выхода сырьё класть нельзя
                for (int s = 0; s < 9; s++)
                    if (be.isOutputSlot(s)
                            && menu.m_38853_(s).m_5857_(new ItemStack(rec.in().get(0).first())))
                        return "в слот готового " + s + " можно положить";
                // shift-клик чужого предмета из инвентаря не должен попасть в станок
                player.m_150109_().m_36054_(new ItemStack(Items.f_42329_, 5));
                // Menu slots from 9 upward are searched for the foreign stack, and only the first
                // match is shift-clicked.
                for (int s = 9; s < menu.f_38839_.size(); s++) {
                    if (menu.m_38853_(s).m_7993_().m_150930_(Items.f_42329_)) {
                        menu.m_7648_(player, s);
                        break;
                    }
                }
                // If any of the station's slots 0–8 now holds the foreign item, the shift-click
                // put it into the station.
                for (int s = 0; s < 9; s++)
                    if (be.m_8020_(s).m_150930_(Items.f_42329_))
                        return "shift-клик положил чужое в станок";
            }
        }

        // станку, которому нужно питание, подаём его
        if (type.power < 0) power(be);
        boolean mining = type.mine();
        // For mines the expected item is fixed (the stone named in the class comment) and not the
        // recipe output.
        ItemStack want = mining ? new ItemStack(Items.f_42594_)
                                : new ItemStack(rec.output());
        // с запасом; шахту гоняем дольше
        int limit = rec.ticks() * (mining ? 6 : 2) + 40;
        // The loop ticks the block entity directly; for example, a 100-tick recipe gets 100·2+40 =
        // 240 ticks, or 100·6+40 = 640 at a mine.
        for (int t = 0; t < limit; t++) be.tickWork(level, 30);

        int got = 0; // сумма по слотам выхода

        // Only output slots count, and only stacks matching want, summed across every such slot.
        for (int s = 0; s < be.m_6643_(); s++)
            if (be.isOutputSlot(s) && ItemStack.m_41656_(be.m_8020_(s), want))
                got += be.m_8020_(s).m_41613_();
        // A mine passes with any positive amount, so its recipe count and inputs are not checked.
        if (mining) return got > 0 ? null : "камня не накопал";
        // For example, a recipe yielding 2 with got = 1 reports "(1/2)".
        if (got < rec.count())
            return "изделие не появилось (" + got + "/" + rec.count() + ")";
        // Every input must be fully consumed, so any leftover of an input fails the recipe.
        for (var in : rec.in())
            if (be.have(in) > 0) return "сырьё не ушло (" + in.ids().get(0) + ")";
        return null;
    }

    /**
     * The private setPowerSupply(float) is called through reflection with 1.0f, used only when
     * type.power is negative; a missing method throws IllegalStateException and aborts the whole
     * test instead of being reported per recipe.
     */
    private static void power(StationBlockEntity be) {
        try {
            Method m = StationBlockEntity.class.getDeclaredMethod("setPowerSupply", float.class);
            m.setAccessible(true);
            m.invoke(be, 1.0f);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

}
