/*
 * Gives every humanoid model a lookup of its body parts by string name. On first request it builds
 * a synthetic root part whose children are the model's own parts under fixed keys. getModelPart
 * resolves a name through that root, so the first call to either access method triggers the build
 * and later calls reuse it. Player models also add their outer layers and, when reflection finds
 * it, the cloak.
 */
package com.alvidor.mixin;

import com.alvidor.client.animation.access.ModelAccess;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Makes {@link HumanoidModel} implement {@link ModelAccess} (and therefore
 * PlayerModel too, since it's a subclass).
 * This injects {@link ModelAccess#getRootModelPart()} and
 * {@link ModelAccess#getModelPart(String)} into HumanoidModel.
 *
 * <p>We build a virtual root {@link ModelPart} on first access that
 * organises the body parts into named children ("head", "left_arm", etc.).
 */
@Mixin(HumanoidModel.class)
public abstract class PlayerModelAccessMixin<T extends LivingEntity>
        implements ModelAccess {

    /**
     * Stays null until the first access call and is never rebuilt after that, so the key-to-part
     * mapping is fixed at first use.
     */
    @Unique private ModelPart alvidor$virtualRoot;

    @Override
    public ModelPart getRootModelPart() {
        if (alvidor$virtualRoot == null) {
            alvidor$virtualRoot = alvidor$buildVirtualRoot();
        }
        return alvidor$virtualRoot;
    }

    @Override
    public ModelPart getModelPart(String id) {
        // Names are the keys set in alvidor$buildVirtualRoot, such as "left_arm"; ModelPart
        // decides what an unknown name returns.
        return getRootModelPart().m_171324_(id);
    }

    @Unique
    @SuppressWarnings("unchecked")
    private ModelPart alvidor$buildVirtualRoot() {
        HumanoidModel<T> self = (HumanoidModel<T>) (Object) this;

        Map<String, ModelPart> children = new HashMap<>();
        // Core humanoid parts
        children.put("head",      self.f_102808_);
        children.put("body",      self.f_102810_);
        children.put("left_arm",  self.f_102812_);
        children.put("right_arm", self.f_102811_);
        children.put("left_leg",  self.f_102814_);
        children.put("right_leg", self.f_102813_);
        children.put("hat",       self.f_102809_);

        // PlayerModel extra parts (outer layers)
        if ((Object) self instanceof PlayerModel<?> pm) {
            children.put("left_pants",  pm.f_103376_);
            children.put("right_pants", pm.f_103377_);
            children.put("left_sleeve", pm.f_103374_);
            children.put("right_sleeve",pm.f_103375_);
            children.put("jacket",      pm.f_103378_);
            // cloak — private field, grab via reflection
            ModelPart cloak = alvidor$getPrivateField(pm, "cloak", "f_103373_");
            if (cloak != null) children.put("cloak", cloak);
        }

        return new ModelPart(List.of(), children);
    }

    @Unique
    private static ModelPart alvidor$getPrivateField(Object obj, String... names) {
        // For each name, the object's own class is checked first and then each superclass in turn.
        // Any exception (missing field, refused access, wrong type) is swallowed so that the next
        // class or name is tried. A field that is found but holds null returns null at once.
        for (String name : names) {
            try {
                Field f = obj.getClass().getDeclaredField(name);
                f.setAccessible(true);
                return (ModelPart) f.get(obj);
            } catch (Exception ignored) {}
            // try superclass
            Class<?> cls = obj.getClass().getSuperclass();
            while (cls != null) {
                try {
                    Field f = cls.getDeclaredField(name);
                    f.setAccessible(true);
                    return (ModelPart) f.get(obj);
                } catch (Exception ignored2) {}
                cls = cls.getSuperclass();
            }
        }
        // Reached only when no name matched in any class of the hierarchy.
        return null;
    }
}
