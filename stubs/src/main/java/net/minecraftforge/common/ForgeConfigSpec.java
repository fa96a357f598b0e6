// Stand-in for Forge's ForgeConfigSpec (host class; no registry serves Forge): a config spec whose values hold their declared
// defaults until a config (night-config, as Forge reads its TOML files) is corrected against the spec and accepted.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.ConfigSpec;

public class ForgeConfigSpec {

    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(values);
    }

    /** Every value defined in this spec, in definition order. */
    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /**
     * Corrects the config against the spec: a value that is missing or that its spec refuses gets its default (the
     * listener hears of each), and each value gets its comment. Returns how many values were corrected; a config whose
     * comments changed counts too, so its file is written back.
     */
    public int correct(CommentedConfig config, ConfigSpec.CorrectionListener listener) {
        int corrected = 0;
        for (ConfigValue<?> v : values) {
            Object raw = config.get(v.path);
            if (raw == null || !v.accepts.test(raw)) {
                config.set(v.path, v.defaultValue);
                listener.onCorrect(raw == null ? ConfigSpec.CorrectionAction.ADD : ConfigSpec.CorrectionAction.REPLACE,
                        Arrays.asList(v.path.split("\\.")), raw, v.defaultValue);
                corrected++;
            }
            String comment = String.join("\n", v.comment);
            if (!comment.isEmpty() && !comment.equals(config.getComment(v.path))) {
                config.setComment(v.path, comment);
                corrected++;
            }
        }
        return corrected;
    }

    /** The values now read the (corrected) config's. */
    public void acceptConfig(CommentedConfig config) {
        for (ConfigValue<?> v : values) v.accept(config.get(v.path));
    }

    public static class Builder {

        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        /** The comment of the next value defined. */
        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path, comment, defaultValue, validator));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, comment, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, ranged(min, max), defaultValue, integralIn(min, max)));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(path, ranged(min, max), defaultValue, integralIn(min, max)));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, ranged(min, max), defaultValue,
                    o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                                                                       Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path, comment, defaultValue, o -> o instanceof List<?> l && l.stream().allMatch(elementValidator)));
        }

        /** Whether a value read from a config is a whole number (a TOML integer, read as an int or a long) in the range. */
        private static Predicate<Object> integralIn(long min, long max) {
            return o -> (o instanceof Integer || o instanceof Long) && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max;
        }

        /** The comment with the range line Forge adds to a ranged value's. */
        private String[] ranged(Object min, Object max) {
            String[] lines = Arrays.copyOf(comment, comment.length + 1);
            lines[comment.length] = "Range: " + min + " ~ " + max;
            return lines;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new ArrayList<>(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {

        private final String path;
        private final String[] comment;
        private final T defaultValue;
        /** Whether the spec takes a value read from a config. */
        private final Predicate<Object> accepts;
        /** How a value the spec takes becomes this value's type (a TOML integer is read as an int or a long). */
        private final Function<Object, T> convert;
        /** The accepted config's value; null until a config is accepted. */
        private volatile T value;

        @SuppressWarnings("unchecked")
        ConfigValue(String path, String[] comment, T defaultValue, Predicate<Object> accepts) {
            this(path, comment, defaultValue, accepts, o -> (T) o);
        }

        ConfigValue(String path, String[] comment, T defaultValue, Predicate<Object> accepts, Function<Object, T> convert) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.accepts = accepts;
            this.convert = convert;
        }

        void accept(Object raw) {
            value = convert.apply(raw);
        }

        public String getPath() {
            return path;
        }

        /** The accepted config's value, or the declared default before a config is accepted. */
        @Override
        public T get() {
            T v = value;
            return v != null ? v : defaultValue;
        }

        @Override
        public String toString() {
            return path + " = " + get();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String[] comment, boolean defaultValue) {
            super(path, comment, defaultValue, o -> o instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, String[] comment, int defaultValue, Predicate<Object> accepts) {
            super(path, comment, defaultValue, accepts, o -> ((Number) o).intValue());
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(String path, String[] comment, long defaultValue, Predicate<Object> accepts) {
            super(path, comment, defaultValue, accepts, o -> ((Number) o).longValue());
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, String[] comment, double defaultValue, Predicate<Object> accepts) {
            super(path, comment, defaultValue, accepts, o -> ((Number) o).doubleValue());
        }
    }
}
