/*
 * Reads and spends an owner's pooled stock across every chest that TerritoryChestRegistry lists
 * for that owner. Both count and consume skip any position that is not its own ChestLink.canonical
 * result, so a double chest registered under both halves is counted once. consume first checks the
 * total with count and only then removes items, chest by chest, so a shortfall changes nothing.
 */
package com.alvidor.territory;

import com.alvidor.lock.ChestLink;
import com.alvidor.util.Containers;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * 領土の共有備蓄。所有者に登録されたチェストの中身を合算・消費する。
 *
 * チェストは ChestLink の片割れ解決（canonical）で二重計上を防ぐ。
 */
public final class TerritoryStorage {

    private TerritoryStorage() {}

    /** 領土 owner の備蓄に item が何個あるか。 */
    public static int count(ServerLevel level, UUID owner, Item item) {
        int total = 0;
        for (BlockPos pos : TerritoryChestRegistry.get(level).chestsOf(level, owner)) {
            if (!isCanonicalHalf(level, pos)) continue; // 大型チェストの二重計上防止
            var cont = Containers.at(level, pos);
            if (cont == null) continue;
            for (int i = 0; i < cont.m_6643_(); i++) {
                ItemStack s = cont.m_8020_(i);
                // Matches on Item identity only, ignoring any other data on the stack.
                if (s.m_41720_() == item) total += s.m_41613_();
            }
        }
        return total;
    }

    /**
     * 領土 owner の備蓄から item を amount 個消費する。
     * 全量消費できる場合のみ消費して true。不足時は何も消費せず false（複数のチェストにまたがり可）。
     */
    public static boolean consume(ServerLevel level, UUID owner, Item item, int amount) {
        if (amount <= 0) return true;
        // This pre-check is what makes consume all-or-nothing. Without it, the loop could drain
        // some chests and then fail.
        if (count(level, owner, item) < amount) return false;
        int remaining = amount;
        for (BlockPos pos : TerritoryChestRegistry.get(level).chestsOf(level, owner)) {
            if (remaining <= 0) break;
            if (!isCanonicalHalf(level, pos)) continue;
            var cont = Containers.at(level, pos);
            if (cont == null) continue;
            for (int i = 0; i < cont.m_6643_() && remaining > 0; i++) {
                ItemStack s = cont.m_8020_(i);
                if (s.m_41720_() != item) continue;
                int take = Math.min(remaining, s.m_41613_());
                // Shrinks the stack in place.
                s.m_41774_(take);
                remaining -= take;
            }
            // Marks each visited chest as changed, even when nothing was taken from it.
            cont.m_6596_();
        }
        return true;
    }

    private static boolean isCanonicalHalf(ServerLevel level, BlockPos pos) {
        // A position counts only when canonical maps it to itself.
        return ChestLink.canonical(level, pos).equals(pos);
    }
}
