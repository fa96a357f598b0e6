/*
 * Wraps a set of vanilla game calls and static fields so that each one is tried by one name first
 * and, if that lookup or link fails, again through reflection under an SRG-style name such as
 * m_122965_ or f_257002_. Most helpers make a direct linked call, catch NoSuchMethodError, then
 * look the member up with getDeclaredMethod and invoke it. Field helpers try getDeclaredField with
 * the readable name and then with the SRG name. Every path that runs out of options logs at error
 * level and throws RuntimeException, so registration code fails right away instead of holding
 * null. Three pieces of shared state skip repeated lookups: the cached biome registry key, the
 * cached addSlot Method, and FIELD_CACHE for protected int fields on screens.
 */
package com.alvidor.worldgen;

import com.mojang.datafixers.types.Type;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.carver.CarverConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Прокси для vanilla Minecraft API: каждый вызов пробуется сначала напрямую
 * (по Mojang-имени), потом через рефлексию по SRG-имени.
 */
public final class SrgSafeVanilla {

    private static final Logger LOG = LogManager.getLogger("AlviDor/SrgSafe");

    /**
     * The private constructor stops instantiation; every member is static and the class keeps no
     * per-instance state.
     */
    private SrgSafeVanilla() {}

    // =========================================================================
    // internal helpers — пробуем Mojang-имя, потом ручной SRG-обход
    // =========================================================================

    /** Прочити поле BuiltInRegistries по Mojang-имени ИЛИ SRG-имени. */
    @SuppressWarnings("unchecked")
    static <T> T getBuiltInField(String mojangName, String srgName) {
        // 1. Mojang-имя
        try {
            // getDeclaredField sees only fields declared on BuiltInRegistries itself, not
            // inherited ones, and get(null) works because these fields are static. The cast to T
            // is unchecked, so a wrong type shows up only where the caller uses the value.
            Field f = BuiltInRegistries.class.getDeclaredField(mojangName);
            f.setAccessible(true);
            T val = (T) f.get(null);
            LOG.info("[SrgSafe] BuiltInRegistries.{} resolved via Mojang name → {}", mojangName, val);
            return val;
        } catch (NoSuchFieldException e) {
            LOG.warn("[SrgSafe] BuiltInRegistries.{} NOT found by Mojang name — Forge cache miss (TLauncher?). Trying SRG '{}'",
                    mojangName, srgName);
        } catch (IllegalAccessException e) {
            // Unlike a missing field, an access failure is not fatal here: control falls through
            // to the SRG attempt below.
            LOG.error("[SrgSafe] BuiltInRegistries.{} access denied (Mojang name)", mojangName, e);
        }

        // 2. SRG-имя
        try {
            Field f = BuiltInRegistries.class.getDeclaredField(srgName);
            f.setAccessible(true);
            T val = (T) f.get(null);
            LOG.warn("[SrgSafe] BuiltInRegistries.{} resolved via SRG name '{}' — Forge cache was COLD. Launch again to warm cache.",
                    mojangName, srgName);
            return val;
        } catch (Exception e) {
            // This catches NoSuchFieldException, access errors and any other reflective failure on
            // the second name, and wraps it so the caller gets one unchecked exception that names
            // both attempts.
            LOG.error("[SrgSafe] FATAL: Cannot get BuiltInRegistries.{} by Mojang name '{}' OR SRG name '{}'",
                    mojangName, mojangName, srgName, e);
            throw new RuntimeException("Cannot get BuiltInRegistries." + mojangName + " / " + srgName, e);
        }
    }

    /** Вызвать Registry.register(Registry,...) по Mojang-имени ИЛИ SRG-имени. */
    @SuppressWarnings("unchecked")
    public static <T> T register(Object registry, ResourceLocation id, T value) {
        // 1. Mojang-имя (Registry.register)
        try {
            // This is a direct call linked against m_122965_. If the method is missing at run
            // time, the JVM throws NoSuchMethodError at this call site, which is caught below. Any
            // other exception from the registration itself propagates with no fallback.
            T result = Registry.m_122965_((Registry<T>) registry, id, value);
            LOG.info("[SrgSafe] Registered '{}' ({}) via Registry.register(Mojang)", id, value.getClass().getSimpleName());
            return result;
        } catch (NoSuchMethodError e) {
            LOG.warn("[SrgSafe] Registry.register(Mojang) not found for '{}' — trying SRG m_122965_", id);
        }

        // 2. SRG-имя (m_122965_) через рефлексию
        try {
            // The reflective lookup needs the exact erased parameter types (Registry,
            // ResourceLocation, Object), since getDeclaredMethod matches signatures exactly and
            // does not widen types.
            Method m = Registry.class.getDeclaredMethod("m_122965_",
                    Registry.class, ResourceLocation.class, Object.class);
            m.setAccessible(true);
            // The receiver is null because the method is static. An exception thrown inside
            // register comes back as InvocationTargetException and is wrapped by the catch below.
            T result = (T) m.invoke(null, registry, id, value);
            LOG.warn("[SrgSafe] Registered '{}' via SRG m_122965_ — Forge cache was COLD", id);
            return result;
        } catch (Exception e) {
            LOG.error("[SrgSafe] FATAL: Cannot call Registry.register / m_122965_ for '{}'", id, e);
            throw new RuntimeException("Cannot call Registry.register / m_122965_", e);
        }
    }

    /**
     * Вытащить Registry по пути ключа (e.g. "worldgen/density_function_type"),
     * перебирая все статические поля BuiltInRegistries.
     */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> getRegistryByKeyPath(String keyPath) {
        // Ищем среди всех полей BuiltInRegistries то, путь которого совпал
        for (Field f : BuiltInRegistries.class.getDeclaredFields()) {
            // Instance fields are skipped because f.get(null) on them would throw.
            if (!Modifier.isStatic(f.getModifiers())) continue;
            try {
                f.setAccessible(true);
                Object val = f.get(null);
                // Static fields that hold something other than a Registry, such as constants or
                // helper objects, are skipped.
                if (!(val instanceof Registry<?>)) continue;

                Registry<?> reg = (Registry<?>) val;
                // The registry's key gives a ResourceLocation, and only its path is compared, so
                // the namespace is ignored. For example, keyPath "worldgen/density_function_type"
                // matches a registry keyed "minecraft:worldgen/density_function_type". The first
                // match in getDeclaredFields order wins.
                ResourceKey<?> key = reg.m_123023_();
                ResourceLocation id = key.m_135782_();
                if (id.m_135815_().equals(keyPath)) {
                    LOG.info("[SrgSafe] Registry '{}' found via field '{}'", keyPath, f.getName());
                    return (Registry<T>) reg;
                }
            } catch (Exception skip) {
                // Недоступные поля пропускаем
            }
        }
        // Reached only after every declared field has been checked or skipped. Fields whose access
        // threw were silently passed over in the loop, so this also covers registries that could
        // not be read.
        throw new RuntimeException("[SrgSafe] FATAL: Registry not found for key path: " + keyPath);
    }

    // =========================================================================
    // УЛУЧШЕННЫЙ ФОЛЛБЭК: биом-реестр
    // =========================================================================

    private static volatile ResourceKey<?> biomeRegistryKeyCache = null;

    /**
     * Resolves the registry key for "worldgen/biome" in three stages and stores the result in the
     * volatile biomeRegistryKeyCache: a direct linked call, then a scan of ResourceKey's static
     * methods by signature, then reading a BIOME constant from the Registries class. Stage two
     * ends the method either way once a matching method is found.
     */
    @SuppressWarnings("unchecked")
    static <T> ResourceKey<T> getBiomeRegistryKey() {
        // The volatile read makes a key cached by any thread visible here. Two threads calling at
        // the same time before the cache is set may each resolve the key and write it.
        if (biomeRegistryKeyCache != null) {
            return (ResourceKey<T>) biomeRegistryKeyCache;
        }

        // The one-argument constructor applies the default namespace, so the key location reads as
        // minecraft:worldgen/biome.
        ResourceLocation loc = new ResourceLocation("worldgen/biome");

        // 1. Mojang-имя (ResourceKey.createRegistryKey → m_135788_)
        try {
            // Only NoSuchMethodError leads to the scan below; any other exception thrown by this
            // call propagates to the caller.
            biomeRegistryKeyCache = ResourceKey.m_135788_(loc);
            LOG.info("[SrgSafe] Biome registry key resolved via ResourceKey.createRegistryKey(Mojang) → {}",
                    biomeRegistryKeyCache);
            return (ResourceKey<T>) biomeRegistryKeyCache;
        } catch (NoSuchMethodError e) {
            LOG.warn("[SrgSafe] ResourceKey.createRegistryKey not found by Mojang name — trying parameter-type scan");
        }

        // 2. Поиск в ResourceKey по сигнатуре (static + 1 параметр ResourceLocation)
        for (Method m : ResourceKey.class.getDeclaredMethods()) {
            // Candidates must be static and take exactly one parameter. Instance methods and other
            // arities cannot be called with a null receiver and one location.
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) continue;
            Class<?>[] pt = m.getParameterTypes();
            // The comparison is exact class identity against the runtime class of loc, not
            // assignability. The first matching method in getDeclaredMethods order is the only one
            // tried.
            if (pt[0] == loc.getClass()) {
                try {
                    m.setAccessible(true);
                    // If the selected method throws or returns something that is not a
                    // ResourceKey, the exception is rethrown right away and stage three is never
                    // tried.
                    biomeRegistryKeyCache = (ResourceKey<?>) m.invoke(null, loc);
                    LOG.warn("[SrgSafe] Biome registry key resolved via reflection scan (method: '{}') — Forge cache COLD",
                            m.getName());
                    return (ResourceKey<T>) biomeRegistryKeyCache;
                } catch (Exception ex) {
                    LOG.error("[SrgSafe] Reflection-scan method '{}' failed for createRegistryKey", m.getName(), ex);
                    throw new RuntimeException("ResourceKey.createRegistryKey failed", ex);
                }
            }
        }

        // 3. Fallback: Registries.BIOME
        try {
            // Reached only when no static single-ResourceLocation method exists on ResourceKey.
            // Class.forName throws ClassNotFoundException if Registries is absent, and the outer
            // catch turns that into the fatal error.
            Class<?> regClass = Class.forName("net.minecraft.core.registries.Registries");
            try {
                Field f = regClass.getDeclaredField("BIOME");
                f.setAccessible(true);
                biomeRegistryKeyCache = (ResourceKey<?>) f.get(null);
                LOG.info("[SrgSafe] Biome registry key resolved via Registries.BIOME (Mojang field) → {}",
                        biomeRegistryKeyCache);
                return (ResourceKey<T>) biomeRegistryKeyCache;
            } catch (NoSuchFieldException ignored) {
                LOG.warn("[SrgSafe] Registries.BIOME not found by Mojang name — trying SRG f_258053_");
                // A failure on this second field name is not caught by the inner block and goes to
                // the outer catch, which ends the method with RuntimeException.
                Field f = regClass.getDeclaredField("f_258053_");
                f.setAccessible(true);
                biomeRegistryKeyCache = (ResourceKey<?>) f.get(null);
                LOG.warn("[SrgSafe] Biome registry key resolved via Registries.f_258053_ (SRG) — Forge cache COLD");
                return (ResourceKey<T>) biomeRegistryKeyCache;
            }
        } catch (Exception ex) {
            LOG.error("[SrgSafe] FATAL: All fallbacks exhausted for biome registry key", ex);
            throw new RuntimeException("Cannot find biome registry key via any fallback", ex);
        }
    }

    // =========================================================================
    // BuiltInRegistries accessors
    // =========================================================================

    /** Реестр DENSITY_FUNCTION_TYPE (Mojang: DENSITY_FUNCTION_TYPE → SRG: f_257002_). */
    @SuppressWarnings("unchecked")
    static Object getDensityFunctionTypesRegistry() {
        // Delegates to getBuiltInField and returns Object, so callers cast to the registry type
        // they need.
        return getBuiltInField("DENSITY_FUNCTION_TYPE", "f_257002_");
    }

    // =========================================================================
    // Block.box — статический хелпер для VoxelShape
    // =========================================================================

    /**
     * {@code Block.box(double, double, double, double, double, double)} —
     * статический вызов, фоллбэк по SRG через рефлексию.
     */
    public static VoxelShape blockBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        try {
            // Direct linked static call. The coordinates go through unchanged, so their units and
            // ranges are whatever Block's method expects.
            return Block.m_49796_(x1, y1, z1, x2, y2, z2);
        } catch (NoSuchMethodError e) {
            LOG.warn("[SrgSafe] Block.box not found by Mojang name — trying SRG m_49796_");
            try {
                // All six parameters are primitive double. invoke autoboxes the arguments and the
                // reflection layer unboxes them to match.
                Method m = Block.class.getDeclaredMethod("m_49796_", double.class, double.class, double.class,
                        double.class, double.class, double.class);
                m.setAccessible(true);
                return (VoxelShape) m.invoke(null, x1, y1, z1, x2, y2, z2);
            } catch (Exception ex) {
                LOG.error("[SrgSafe] FATAL: Block.box / m_49796_ failed", ex);
                throw new RuntimeException("Cannot call Block.box / m_49796_", ex);
            }
        }
    }

    // =========================================================================
    // SoundEvent.createVariableRangeEvent — статический хелпер
    // =========================================================================

    /**
     * {@code SoundEvent.createVariableRangeEvent(ResourceLocation)} (SRG m_262824_).
     *
     * Создать {@link SoundEvent} с переменным диапазоном (variable range).
     */
    public static SoundEvent soundEventVariableRange(ResourceLocation loc) {
        try {
            // A missing method at run time surfaces here as NoSuchMethodError, which starts the
            // reflective path inside the catch block.
            return SoundEvent.m_262824_(loc);
        } catch (NoSuchMethodError e) {
            LOG.warn("[SrgSafe] SoundEvent.createVariableRangeEvent not found — trying SRG m_262824_");
            try {
                // The lookup is by the single ResourceLocation parameter. The static method is
                // invoked with a null receiver.
                Method m = SoundEvent.class.getDeclaredMethod("m_262824_", ResourceLocation.class);
                m.setAccessible(true);
                return (SoundEvent) m.invoke(null, loc);
            } catch (Exception ex) {
                LOG.error("[SrgSafe] FATAL: SoundEvent.createVariableRangeEvent / m_262824_ failed", ex);
                throw new RuntimeException("Cannot call SoundEvent.createVariableRangeEvent / m_262824_", ex);
            }
        }
    }

    // =========================================================================
    // EntityType.Builder.of — статический хелпер
    // =========================================================================

    /**
     * {@code EntityType.Builder.of(EntityType.EntityFactory, MobCategory)}.
     *
     * Дефолтный маршрут — прямой статический вызов, фоллбэк по SRG — через
     * рефлексию.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> EntityType.Builder<T> entityTypeBuilderOf(
            EntityType.EntityFactory<T> factory, MobCategory category) {
        try {
            // The method returns from inside the try on success, so the reflective path after the
            // catch runs only when linking failed.
            return EntityType.Builder.m_20704_(factory, category);
        } catch (NoSuchMethodError e) {
            LOG.warn("[SrgSafe] EntityType.Builder.of not found — trying SRG m_20704_");
        }

        try {
            // The parameter types must be the raw EntityFactory and MobCategory classes. The
            // unchecked cast of the result restores the caller's type parameter T.
            Method m = EntityType.Builder.class.getDeclaredMethod("m_20704_",
                    EntityType.EntityFactory.class, MobCategory.class);
            m.setAccessible(true);
            return (EntityType.Builder<T>) m.invoke(null, factory, category);
        } catch (Exception e) {
            LOG.error("[SrgSafe] FATAL: EntityType.Builder.of / m_20704_ failed", e);
            throw new RuntimeException("Cannot call EntityType.Builder.of / m_20704_", e);
        }
    }

    // =========================================================================
    // Item.Properties.stacksTo — инстанс-хелпер
    // =========================================================================

    /**
     * {@code Item.Properties.stacksTo(int)}.
     */
    public static Item.Properties itemPropertiesStacksTo(Item.Properties props, int count) {
        try {
            // An instance call on props. The returned Properties is passed back as is, so callers
            // should chain on the return value rather than assume props was changed.
            return props.m_41487_(count);
        } catch (NoSuchMethodError e) {
            LOG.warn("[SrgSafe] Item.Properties.stacksTo not found — trying SRG m_41487_");
        }
        try {
            // The receiver is props, and count is boxed to Integer for invoke and unboxed to the
            // int parameter.
            Method m = Item.Properties.class.getDeclaredMethod("m_41487_", int.class);
            m.setAccessible(true);
            return (Item.Properties) m.invoke(props, count);
        } catch (Exception e) {
            LOG.error("[SrgSafe] FATAL: Item.Properties.stacksTo / m_41487_ failed", e);
            throw new RuntimeException("Cannot call Item.Properties.stacksTo / m_41487_", e);
        }
    }

    // =========================================================================
    // BlockBehaviour.Properties.of() — статический хелпер
    // =========================================================================

    /**
     * {@code BlockBehaviour.Properties.of()}.
     */
    public static BlockBehaviour.Properties blockPropertiesOf() {
        try {
            // A no-argument static factory; each successful call returns whatever that factory
            // produces.
            return BlockBehaviour.Properties.m_284310_();
        } catch (NoSuchMethodError e) {
            LOG.warn("[SrgSafe] BlockBehaviour.Properties.of() not found — trying SRG m_284310_");
        }
        try {
            // The parameter list is empty, so getDeclaredMethod is called with only the name and
            // invoke with only a null receiver.
            Method m = BlockBehaviour.Properties.class.getDeclaredMethod("m_284310_");
            m.setAccessible(true);
            return (BlockBehaviour.Properties) m.invoke(null);
        } catch (Exception e) {
            LOG.error("[SrgSafe] FATAL: BlockBehaviour.Properties.of() / m_284310_ failed", e);
            throw new RuntimeException("Cannot call BlockBehaviour.Properties.of() / m_284310_", e);
        }
    }

    // =========================================================================
    // AbstractContainerMenu.addSlot — addSlot accepts Slot
    // =========================================================================

    /**
     * {@code AbstractContainerMenu.addSlot(Slot)}.
     *
     * Сначала ищем метод по Mojang-имени {@code addSlot}, потом по SRG {@code m_38897_}.
     *
     * <p>Кэш ленивый: только один раз резолвим метод, дальше invoke.
     */
    private static volatile Method addSlotMethod = null;

    /**
     * Adds slot to menu by reflection, with the Method resolved once by findAddSlot and kept in
     * addSlotMethod. Unlike the other helpers, there is no direct-call attempt; every call goes
     * through invoke.
     */
    public static Slot containerMenuAddSlot(AbstractContainerMenu menu, Slot slot) {
        // The volatile field is read once into a local so the null check and the invoke use the
        // same Method.
        Method m = addSlotMethod;
        if (m == null) {
            m = findAddSlot();
            // If two threads get here together, each resolves and stores a Method for the same
            // declared member, and either one works for invoke.
            addSlotMethod = m;
        }
        try {
            // Any failure, including an exception thrown by addSlot itself inside
            // InvocationTargetException, becomes RuntimeException. The returned value is whatever
            // addSlot returns, cast to Slot.
            return (Slot) m.invoke(menu, slot);
        } catch (Exception e) {
            LOG.error("[SrgSafe] FATAL: AbstractContainerMenu.addSlot invoke failed", e);
            throw new RuntimeException("Cannot call AbstractContainerMenu.addSlot", e);
        }
    }

    /**
     * Tries the names in array order, "addSlot" then "m_38897_", and returns the first declared
     * method that takes exactly one Slot parameter.
     */
    private static Method findAddSlot() {
        for (String name : new String[]{"addSlot", "m_38897_"}) {
            try {
                // getDeclaredMethod searches only AbstractContainerMenu itself, so a method of
                // that name inherited from a superclass is not found. setAccessible allows calling
                // it even though it is not public.
                Method m = AbstractContainerMenu.class.getDeclaredMethod(name, Slot.class);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
                // пробуем следующий
            }
        }
        // Both names failed. Nothing is cached, so the next containerMenuAddSlot call runs the
        // search again.
        LOG.error("[SrgSafe] FATAL: AbstractContainerMenu.addSlot / m_38897_ not found");
        throw new RuntimeException("Cannot find AbstractContainerMenu.addSlot / m_38897_");
    }

    // =========================================================================
    // AbstractContainerScreen — protected-поля через рефлексию (SRG)
    // =========================================================================

    /**
     * {@code AbstractContainerScreen.leftPos}: reflective access сначала по
     * Mojang-имени, потом по SRG. Field кэшируется.
     */
    public static int containerScreenLeftPos(AbstractContainerScreen<?> screen) {
        // Reads the screen's leftPos through the shared field cache, with f_97735_ as the fallback
        // name.
        return getProtectedInt(AbstractContainerScreen.class, screen, "leftPos", "f_97735_");
    }

    public static int containerScreenTopPos(AbstractContainerScreen<?> screen) {
        // Same cached lookup for topPos, with f_97736_ as the fallback name.
        return getProtectedInt(AbstractContainerScreen.class, screen, "topPos", "f_97736_");
    }

    public static int containerScreenImageWidth(AbstractContainerScreen<?> screen) {
        // Same cached lookup for imageWidth, with f_97726_ as the fallback name.
        return getProtectedInt(AbstractContainerScreen.class, screen, "imageWidth", "f_97726_");
    }

    // Кэш резолвленных рефлексивных полей (ключ: имя класса + "#" + Mojang-имя).
    // getDeclaredField дорогой — держим его в кэше на всё время жизни JVM.
    private static final Map<String, Field> FIELD_CACHE = new ConcurrentHashMap<>();

    private static int getProtectedInt(Class<?> declaringClass, Object instance, String mojangName, String srgName) {
        // For leftPos the cache key is
        // "net.minecraft.client.gui.screens.inventory.AbstractContainerScreen#leftPos". If
        // resolveField throws, computeIfAbsent stores nothing and the exception propagates, so a
        // later call tries again.
        Field f = FIELD_CACHE.computeIfAbsent(declaringClass.getName() + "#" + mojangName,
                k -> resolveField(declaringClass, mojangName, srgName));
        try {
            // getInt requires the field to be an int, or a type that widens to int, and instance
            // to be of the declaring class. Otherwise it throws IllegalArgumentException, which is
            // not caught here.
            return f.getInt(instance);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot read " + declaringClass.getSimpleName() + "." + mojangName, e);
        }
    }

    /**
     * Returns an accessible Field by trying mojangName and then srgName on declaringClass only.
     * Inherited fields are not found.
     */
    private static Field resolveField(Class<?> declaringClass, String mojangName, String srgName) {
        try {
            Field f = declaringClass.getDeclaredField(mojangName);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            // Because a successful result is cached in FIELD_CACHE, this message appears at most
            // once per class and field pair in the normal case.
            LOG.info("[SrgSafe] {}.{} не найдено по Mojang-имени — беру SRG '{}' (один раз за запуск)",
                    declaringClass.getSimpleName(), mojangName, srgName);
        }
        try {
            // Any failure here, whether a missing field or an access error, is wrapped so that the
            // cached lookup in getProtectedInt never holds a half-resolved entry.
            Field f = declaringClass.getDeclaredField(srgName);
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            LOG.error("[SrgSafe] FATAL: {}.{} / {} failed", declaringClass.getSimpleName(),
                    mojangName, srgName, e);
            throw new RuntimeException("Cannot read " + declaringClass.getSimpleName() + "." + mojangName
                    + " / " + srgName, e);
        }
    }

    // =========================================================================
    // BlockBehaviour.Properties.noOcclusion — инстанс-хелпер
    // =========================================================================

    /**
     * {@code BlockBehaviour.Properties.noOcclusion()}.
     */
    public static BlockBehaviour.Properties blockPropertiesNoOcclusion(
            BlockBehaviour.Properties props) {
        try {
            // The direct instance call on props; a missing method leads to the reflective call
            // below.
            return props.m_60955_();
        } catch (NoSuchMethodError e) {
            LOG.warn("[SrgSafe] BlockBehaviour.Properties.noOcclusion() not found — trying SRG m_60955_");
        }
        try {
            // Takes no arguments, so invoke gets only the receiver props.
            Method m = BlockBehaviour.Properties.class.getDeclaredMethod("m_60955_");
            m.setAccessible(true);
            return (BlockBehaviour.Properties) m.invoke(props);
        } catch (Exception e) {
            LOG.error("[SrgSafe] FATAL: BlockBehaviour.Properties.noOcclusion() / m_60955_ failed", e);
            throw new RuntimeException("Cannot call noOcclusion() / m_60955_", e);
        }
    }

    // =========================================================================
    // BlockBehaviour.Properties.strength(float, float) — инстанс-хелпер
    // =========================================================================

    /**
     * {@code BlockBehaviour.Properties.strength(float, float)}.
     */
    public static BlockBehaviour.Properties blockPropertiesStrength(
            BlockBehaviour.Properties props, float destroyTime, float explosionResistance) {
        try {
            // Both floats are passed in order: destroyTime first, then explosionResistance.
            return props.m_60913_(destroyTime, explosionResistance);
        } catch (NoSuchMethodError e) {
            LOG.warn("[SrgSafe] BlockBehaviour.Properties.strength(FF) not found — trying SRG m_60913_");
        }
        try {
            // The signature is matched as two primitive floats. The boxed Float arguments are
            // unboxed by invoke.
            Method m = BlockBehaviour.Properties.class.getDeclaredMethod("m_60913_", float.class, float.class);
            m.setAccessible(true);
            return (BlockBehaviour.Properties) m.invoke(props, destroyTime, explosionResistance);
        } catch (Exception e) {
            LOG.error("[SrgSafe] FATAL: BlockBehaviour.Properties.strength(FF) / m_60913_ failed", e);
            throw new RuntimeException("Cannot call strength(FF) / m_60913_", e);
        }
    }

    // =========================================================================
    // BlockBehaviour.Properties.noLootTable — инстанс-хелпер
    // =========================================================================

    /**
     * {@code BlockBehaviour.Properties.noLootTable()} — блок без таблицы лута.
     */
    public static BlockBehaviour.Properties blockPropertiesNoLootTable(BlockBehaviour.Properties props) {
        try {
            // The direct instance call; the reflective fallback below runs only on
            // NoSuchMethodError.
            return props.m_222994_();
        } catch (NoSuchMethodError e) {
            LOG.warn("[SrgSafe] BlockBehaviour.Properties.noLootTable() not found — trying SRG m_222994_");
        }
        try {
            // A no-argument lookup invoked on props. The result is cast back to Properties for
            // chaining.
            Method m = BlockBehaviour.Properties.class.getDeclaredMethod("m_222994_");
            m.setAccessible(true);
            return (BlockBehaviour.Properties) m.invoke(props);
        } catch (Exception e) {
            LOG.error("[SrgSafe] FATAL: BlockBehaviour.Properties.noLootTable() / m_222994_ failed", e);
            throw new RuntimeException("Cannot call noLootTable() / m_222994_", e);
        }
    }

    // =========================================================================
    // EntityType.Builder.<T>sized(float, float) — инстанс-хелпер
    // =========================================================================

    /**
     * {@code EntityType.Builder.sized(float, float)}.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> EntityType.Builder<T> entityBuilderSized(
            EntityType.Builder<T> builder, float width, float height) {
        try {
            // The direct call keeps the caller's generic T without a cast; only the reflective
            // path below needs the unchecked cast.
            return builder.m_20699_(width, height);
        } catch (NoSuchMethodError e) {
            LOG.warn("[SrgSafe] EntityType.Builder.sized(FF) not found — trying SRG m_20699_");
        }
        try {
            // The width and height floats are matched as primitive parameters and boxed for
            // invoke.
            Method m = EntityType.Builder.class.getDeclaredMethod("m_20699_", float.class, float.class);
            m.setAccessible(true);
            return (EntityType.Builder<T>) m.invoke(builder, width, height);
        } catch (Exception e) {
            LOG.error("[SrgSafe] FATAL: EntityType.Builder.sized(FF) / m_20699_ failed", e);
            throw new RuntimeException("Cannot call sized(FF) / m_20699_", e);
        }
    }

    // =========================================================================
    // EntityType.Builder.clientTrackingRange(int) + Builder.build(String)
    // =========================================================================

    @SuppressWarnings("unchecked")
    public static <T extends Entity> EntityType.Builder<T> entityBuilderClientTrackingRange(
            EntityType.Builder<T> builder, int range) {
        try {
            // range is passed straight through; no bounds are checked in this helper.
            return builder.m_20702_(range);
        } catch (NoSuchMethodError e) {
            LOG.warn("[SrgSafe] EntityType.Builder.clientTrackingRange(I) not found — trying SRG m_20702_");
        }
        try {
            // The single int parameter is matched exactly, and range is autoboxed for invoke.
            Method m = EntityType.Builder.class.getDeclaredMethod("m_20702_", int.class);
            m.setAccessible(true);
            return (EntityType.Builder<T>) m.invoke(builder, range);
        } catch (Exception e) {
            LOG.error("[SrgSafe] FATAL: EntityType.Builder.clientTrackingRange(I) / m_20702_ failed", e);
            throw new RuntimeException("Cannot call clientTrackingRange(I) / m_20702_", e);
        }
    }

    /**
     * Finishes a builder into an EntityType under the given id string, first by direct call and
     * then through m_20712_ by reflection.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> EntityType<T> entityBuilderBuild(
            EntityType.Builder<T> builder, String id) {
        try {
            // id goes to the builder unchanged; this helper does no formatting or validation.
            return builder.m_20712_(id);
        } catch (NoSuchMethodError e) {
            LOG.warn("[SrgSafe] EntityType.Builder.build(String) not found — trying SRG m_20712_");
        }
        try {
            // The lookup is by one String parameter, and the result is cast to EntityType of the
            // caller's T.
            Method m = EntityType.Builder.class.getDeclaredMethod("m_20712_", String.class);
            m.setAccessible(true);
            return (EntityType<T>) m.invoke(builder, id);
        } catch (Exception e) {
            LOG.error("[SrgSafe] FATAL: EntityType.Builder.build(String) / m_20712_ failed", e);
            throw new RuntimeException("Cannot call build(String) / m_20712_", e);
        }
    }

    // =========================================================================
    // BlockBehaviour.Properties.noCollission (без коллизии)
    // =========================================================================

    /**
     * {@code BlockBehaviour.Properties.noCollission()} — блок без коллизии.
     * SRG — {@code m_60910_}.
     */
    public static BlockBehaviour.Properties blockPropertiesNoCollission(
            BlockBehaviour.Properties props) {
        try {
            // The direct instance call on props; the fallback runs only if linking fails.
            return props.m_60910_();
        } catch (NoSuchMethodError e) {
            LOG.warn("[SrgSafe] BlockBehaviour.Properties.noCollission() not found — trying SRG m_60910_");
        }
        try {
            // There are no parameters, so the lookup uses only the name, and invoke gets only
            // props.
            Method m = BlockBehaviour.Properties.class.getDeclaredMethod("m_60910_");
            m.setAccessible(true);
            return (BlockBehaviour.Properties) m.invoke(props);
        } catch (Exception e) {
            LOG.error("[SrgSafe] FATAL: BlockBehaviour.Properties.noCollission() / m_60910_ failed", e);
            throw new RuntimeException("Cannot call noCollission() / m_60910_", e);
        }
    }

    // =========================================================================
    // BlockEntityType.Builder — статический .of() и инстанс .build()
    // =========================================================================

    /**
     * {@code BlockEntityType.Builder.of(BlockEntityType.BlockEntitySupplier, Block...)}.
     * Сначала прямой статический вызов, затем SRG {@code m_155273_} через рефлексию.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityType.Builder<T> blockEntityTypeBuilderOf(
            BlockEntityType.BlockEntitySupplier<T> supplier, Block... blocks) {
        try {
            // blocks is passed as the varargs array. An empty array is passed through unchanged.
            return BlockEntityType.Builder.m_155273_(supplier, blocks);
        } catch (NoSuchMethodError e) {
            LOG.warn("[SrgSafe] BlockEntityType.Builder.of() not found — trying SRG m_155273_");
        }
        try {
            // Varargs methods are declared with an array parameter, so the lookup uses
            // Block[].class.
            Method m = BlockEntityType.Builder.class.getDeclaredMethod(
                    "m_155273_", BlockEntityType.BlockEntitySupplier.class, Block[].class);
            m.setAccessible(true);
            // invoke receives supplier and the whole blocks array as two separate arguments,
            // matching the two-parameter signature found above.
            return (BlockEntityType.Builder<T>) m.invoke(null, supplier, blocks);
        } catch (Exception e) {
            LOG.error("[SrgSafe] FATAL: BlockEntityType.Builder.of() / m_155273_ failed", e);
            throw new RuntimeException("Cannot call BlockEntityType.Builder.of() / m_155273_", e);
        }
    }

    /**
     * {@code BlockEntityType.Builder.build(Type)} с null-аргументом
     * (без datafixer-типа).
     */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityType<T> blockEntityTypeBuilderBuild(
            BlockEntityType.Builder<T> builder) {
        try {
            // null is passed for the datafixer Type parameter, so the built type carries no
            // data-fix type.
            return builder.m_58966_(null);
        } catch (NoSuchMethodError e) {
            LOG.warn("[SrgSafe] BlockEntityType.Builder.build(Type) not found — trying SRG m_58966_");
        }
        try {
            Method m = BlockEntityType.Builder.class.getDeclaredMethod(
                    "m_58966_", Type.class);
            m.setAccessible(true);
            // The (Object) cast makes null a single argument. An uncast null would be taken as a
            // null varargs array, meaning no arguments at all, and would not match the
            // one-parameter method.
            return (BlockEntityType<T>) m.invoke(builder, (Object) null);
        } catch (Exception e) {
            LOG.error("[SrgSafe] FATAL: BlockEntityType.Builder.build(Type) / m_58966_ failed", e);
            throw new RuntimeException("Cannot call BlockEntityType.Builder.build(Type) / m_58966_", e);
        }
    }

    // =========================================================================
    // NoneFeatureConfiguration.CODEC — обход codec-поля
    // =========================================================================

    /**
     * Получить {@code NoneFeatureConfiguration.CODEC}: сначала Mojang-имя, потом SRG.
     */
    @SuppressWarnings("unchecked")
    static Codec<NoneFeatureConfiguration> getNoneFeatureConfigurationCodec() {
        // Reads the static CODEC field by its readable name. The cast to Codec of
        // NoneFeatureConfiguration is unchecked, so a mismatch appears only at use.
        try {
            Field f = NoneFeatureConfiguration.class.getDeclaredField("CODEC");
            f.setAccessible(true);
            Codec<NoneFeatureConfiguration> val = (Codec<NoneFeatureConfiguration>) f.get(null);
            LOG.info("[SrgSafe] NoneFeatureConfiguration.CODEC resolved via Mojang name → {}", val);
            return val;
        } catch (NoSuchFieldException e) {
            LOG.warn("[SrgSafe] NoneFeatureConfiguration.CODEC not found by Mojang name — trying SRG f_67815_");
        } catch (IllegalAccessException e) {
            // An access failure also falls through to the second name instead of ending the
            // method.
            LOG.error("[SrgSafe] NoneFeatureConfiguration.CODEC access denied (Mojang name)", e);
        }
        try {
            // The second attempt uses f_67815_. Any failure here, including a missing field, ends
            // in RuntimeException.
            Field f = NoneFeatureConfiguration.class.getDeclaredField("f_67815_");
            f.setAccessible(true);
            Codec<NoneFeatureConfiguration> val = (Codec<NoneFeatureConfiguration>) f.get(null);
            LOG.warn("[SrgSafe] NoneFeatureConfiguration.CODEC resolved via SRG f_67815_ — cache COLD");
            return val;
        } catch (Exception e) {
            LOG.error("[SrgSafe] FATAL: Cannot get NoneFeatureConfiguration.CODEC / f_67815_", e);
            throw new RuntimeException("Cannot get NoneFeatureConfiguration.CODEC / f_67815_", e);
        }
    }

    // =========================================================================
    // CarverConfiguration.CODEC — обход codec-поля через рефлексию
    // =========================================================================

    /**
     * Получить {@code CarverConfiguration.CODEC}: сначала Mojang-имя, потом SRG.
     * Если не найдено ни то, ни другое — FATAL и исключение.
     */
    @SuppressWarnings("unchecked")
    static <C extends CarverConfiguration> MapCodec<C> getCarverConfigurationCodec() {
        // 1. Mojang-имя
        try {
            // The same two-stage field read as the NoneFeatureConfiguration codec, but returned as
            // a MapCodec typed by the caller's C. Nothing checks that C matches the codec's real
            // type.
            Field f = CarverConfiguration.class.getDeclaredField("CODEC");
            f.setAccessible(true);
            MapCodec<C> val = (MapCodec<C>) f.get(null);
            LOG.info("[SrgSafe] CarverConfiguration.CODEC resolved via Mojang name → {}", val);
            return val;
        } catch (NoSuchFieldException e) {
            // Both NoSuchFieldException and IllegalAccessException go on to the SRG attempt; other
            // exceptions from the first try propagate.
            LOG.warn("[SrgSafe] CarverConfiguration.CODEC not found by Mojang name — trying SRG f_159087_");
        } catch (IllegalAccessException e) {
            LOG.error("[SrgSafe] CarverConfiguration.CODEC access denied (Mojang name)", e);
        }

        // 2. SRG
        try {
            // The last attempt reads f_159087_. Failure is fatal and wrapped, so callers never get
            // null from this method.
            Field f = CarverConfiguration.class.getDeclaredField("f_159087_");
            f.setAccessible(true);
            MapCodec<C> val = (MapCodec<C>) f.get(null);
            LOG.warn("[SrgSafe] CarverConfiguration.CODEC resolved via SRG f_159087_ — cache COLD");
            return val;
        } catch (Exception e) {
            LOG.error("[SrgSafe] FATAL: Cannot get CarverConfiguration.CODEC / f_159087_", e);
            throw new RuntimeException("Cannot get CarverConfiguration.CODEC / f_159087_", e);
        }
    }
}
