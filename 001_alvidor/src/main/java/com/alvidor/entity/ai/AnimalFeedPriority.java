package com.alvidor.entity.ai;

/**
 * Decides whether a crop item is needed to feed a breeding pair of animals
 * on an owner's territory.
 */
final class AnimalFeedPriority {
    private AnimalFeedPriority() {}

    /** Crop items an animal may be fed. */
    static final net.minecraft.world.item.Item[] FEED_ITEMS = {
            net.minecraft.world.item.Items.f_42405_,
            net.minecraft.world.item.Items.f_42619_,
            net.minecraft.world.item.Items.f_42620_,
            net.minecraft.world.item.Items.f_42732_,
            net.minecraft.world.item.Items.f_42404_,
            net.minecraft.world.item.Items.f_42578_,
            net.minecraft.world.item.Items.f_42577_,
            net.minecraft.world.item.Items.f_42733_,
    };

    static boolean isFeedCrop(net.minecraft.world.item.Item it) {
        // Compares items by reference against the fixed list.
        for (net.minecraft.world.item.Item f : FEED_ITEMS) if (f == it) return true;
        return false;
    }

    /** True when, within {@code r} of {@code near}, {@code owner}'s territory holds at
     *  least two alive, adult, breed-ready animals of the same type that would eat
     *  {@code crop}. */
    static boolean neededForBreeding(net.minecraft.server.level.ServerLevel sl,
                                     net.minecraft.core.BlockPos near, java.util.UUID owner,
                                     net.minecraft.world.item.Item crop, int r) {
        // A null owner or a crop outside FEED_ITEMS always gives false.
        if (owner == null || !isFeedCrop(crop)) return false;
        // The box is the single block grown by r on every side. For r = 8, it is 17 blocks per
        // side.
        net.minecraft.world.phys.AABB box =
                new net.minecraft.world.phys.AABB(near).m_82400_(r);
        // A single-item stack used only to test whether each animal accepts this crop.
        net.minecraft.world.item.ItemStack probe = new net.minecraft.world.item.ItemStack(crop);
        java.util.List<net.minecraft.world.entity.animal.Animal> breedable = sl.m_6443_(
                net.minecraft.world.entity.animal.Animal.class, box,
                a -> a.m_6084_() && !a.m_6162_() && a.m_5957_()
                        && !a.m_27593_()
                        && a.m_6898_(probe)           // eats THIS crop
                        && owner.equals(com.alvidor.territory.Territories
                                .beaconOwnerAt(sl, a.m_146903_(), a.m_146907_())));
        // Two breed-ready adults of the same type.
        for (int i = 0; i < breedable.size(); i++)
            for (int j = i + 1; j < breedable.size(); j++)
                if (breedable.get(i).m_6095_() == breedable.get(j).m_6095_()) return true;
        return false;
    }
}
