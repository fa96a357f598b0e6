package com.alvidor.work;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 작업 계획의 {@code ItemChoice}를 실제 아이템 스택과 인벤토리에 대조하는 헬퍼.
 */
public final class WorkItems {

    private WorkItems() {}

    /**
     * 이 스택을 {@code choice}대로 받아도 되는가.
     *
     * <p>{@code choice.isDefault()}면 {@code fallback}으로 바로 넘어간다. 아니면 각 선택지를 차례로
     * 검사하되, {@code itemId == null}인 선택지는 {@code fallback}의 판정을 따른다.
     */
    public static boolean accepts(WorkPlan.ItemChoice choice, ItemStack stack, Predicate<ItemStack> fallback) {
        // An empty stack is always refused, even when the fallback would accept it.
        if (stack.m_41619_()) return false;
        if (choice.isDefault()) return fallback.test(stack);
        for (WorkPlan.ItemSpec o : choice.options()) {
            // An option without an item id means anything the fallback accepts; options are tried
            // in order and the first match wins.
            if (o.itemId() == null) {
                if (fallback.test(stack)) return true;
                continue;
            }
            if (is(stack, o.itemId())) return true;
        }
        return false;
    }

    /**
     * {@code itemId}가 적힌 선택지가 하나라도 있는가.
     */
    public static boolean hasExplicitItems(WorkPlan.ItemChoice choice) {
        for (WorkPlan.ItemSpec o : choice.options()) if (o.itemId() != null) return true;
        return false;
    }

    /**
     * {@link WorkNode.SelectMode#FIRST} 선택지를 적힌 순서대로 훑어, {@code here}에 있는 첫 아이템의
     * {@code ItemSpec} 하나로 좁힌다. 맞는 것이 없으면 그대로 돌려준다.
     */
    public static WorkPlan.ItemChoice narrowByPriority(WorkPlan.ItemChoice choice, Container here) {
        // Only FIRST mode with at least one explicit item is narrowed.
        if (choice.isDefault() || choice.mode() != WorkNode.SelectMode.FIRST || !hasExplicitItems(choice)) {
            return choice;
        }
        for (WorkPlan.ItemSpec o : choice.options()) {
            if (o.itemId() == null) return choice; // "아무거나"에 닿으면 좁히지 않는다
            // Every slot is scanned for each option, so option order, not slot order, sets
            // priority; options after an entry without an item id are never reached.
            for (int i = 0; i < here.m_6643_(); i++) {
                if (is(here.m_8020_(i), o.itemId())) {
                    return new WorkPlan.ItemChoice(List.of(o), WorkNode.SelectMode.FIRST);
                }
            }
        }
        return choice;
    }

    /** 이 스택의 아이템이 정확히 {@code itemId}인가 — {@code ForgeRegistries.ITEMS}로 역조회한다. */
    public static boolean is(ItemStack stack, String itemId) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // False when the item has no registry key.
        return id != null && id.toString().equals(itemId);
    }

    /**
     * {@code choice}에 적힌 컨테이너 좌표들, 중복 없이. 기본 선택지면 빈 목록.
     */
    public static List<BlockPos> containers(WorkPlan.ItemChoice choice) {
        if (choice.isDefault()) return List.of();
        List<BlockPos> out = new ArrayList<>(choice.options().size());
        for (WorkPlan.ItemSpec o : choice.options()) {
            // Keeps the first occurrence of each position, in option order.
            if (o.container() != null && !out.contains(o.container())) {
                out.add(o.container());
            }
        }
        return out;
    }
}
