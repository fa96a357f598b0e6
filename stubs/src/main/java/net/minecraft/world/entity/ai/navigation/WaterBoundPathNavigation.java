// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies; a swimmer's navigation, which searches only while its mob is in water, through the water around it.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;

public class WaterBoundPathNavigation extends net.minecraft.world.entity.ai.navigation.PathNavigation {
    public WaterBoundPathNavigation(net.minecraft.world.entity.Mob a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    /** A swimmer's path finder: from the cell of its box's bottom it goes to the cells beside, above and below where its whole body is in water. */
    @Override
    protected net.minecraft.world.level.pathfinder.PathFinder m_5532_(int a0) {
        this.f_26508_ = new net.minecraft.world.level.pathfinder.WalkNodeEvaluator() {
            @Override public Node m_7171_() {
                net.minecraft.world.phys.AABB box = f_77313_.m_20191_();
                return m_5676_((int) Math.floor(box.f_82288_), (int) Math.floor(box.f_82289_ + 0.5), (int) Math.floor(box.f_82290_));
            }
            @Override public int m_6065_(Node[] a0, Node a1) {
                int n = 0;
                for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
                    Node node = inWater(a1.f_77271_ + d.m_122429_(), a1.f_77272_ + (int) d.m_122430_(), a1.f_77273_ + d.m_122431_());
                    if (node != null && !node.f_77279_) a0[n++] = node;
                }
                return n;
            }
            private Node inWater(int x, int y, int z) {
                for (int i = 0; i < f_77315_; i++) for (int j = 0; j < f_77316_; j++) for (int k = 0; k < f_77317_; k++) {
                    net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(x + i, y + j, z + k);
                    if (!f_77312_.m_6425_(p).m_205070_(net.minecraft.tags.FluidTags.f_13131_) || !f_77312_.m_8055_(p).m_60812_(f_77312_, p).m_83281_()) return null;
                }
                float malus = f_77313_.m_21439_(BlockPathTypes.WATER);
                if (malus < 0.0F) return null;
                Node node = m_5676_(x, y, z);
                node.f_77282_ = BlockPathTypes.WATER;
                node.f_77281_ = Math.max(node.f_77281_, malus);
                return node;
            }
        };
        return new net.minecraft.world.level.pathfinder.PathFinder(this.f_26508_, a0);
    }
    /** canUpdatePath: only while its mob is in water. */
    @Override
    protected boolean m_7632_() { return f_26494_.m_20069_(); }
}
