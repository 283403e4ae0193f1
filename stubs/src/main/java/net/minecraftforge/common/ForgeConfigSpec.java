// Stand-in for Forge 47's net.minecraftforge.common.ForgeConfigSpec: values kept in a NightConfig TOML file.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig file;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(value -> value.spec = this);
    }

    // Binds the loaded file: missing or invalid values get their default, every value its comment; true if the file changed.
    public boolean bind(CommentedFileConfig file) {
        this.file = file;
        boolean changed = false;
        // Keys the spec does not define are left in the file, where Forge's correction removes
        // them.
        for (ConfigValue<?> value : values) {
            Object stored = file.get(value.path);
            Object corrected = value.correct.apply(stored);
            if (!Objects.equals(stored, corrected)) {
                file.set(value.path, corrected);
                changed = true;
            }
            if (!value.comment.equals(file.getComment(value.path))) {
                file.setComment(value.path, value.comment);
                changed = true;
            }
        }
        return changed;
    }

    public void save() {
        loaded().save();
    }

    private CommentedFileConfig loaded() {
        if (file == null) {
            throw new IllegalStateException("The config is not loaded yet");
        }
        return file;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, stored -> stored instanceof Boolean ? stored : defaultValue), "");
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            // Range comments here read "Range: min to max"; Forge writes "Range: min ~ max", or ">
            // min" and "< max" for open int ranges.
            return add(new IntValue(path, stored -> (stored instanceof Integer || stored instanceof Long)
                    && ((Number) stored).longValue() >= min && ((Number) stored).longValue() <= max
                    ? (Object) ((Number) stored).intValue() : defaultValue), "Range: " + min + " to " + max);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, stored -> stored instanceof Number number
                    && number.doubleValue() >= min && number.doubleValue() <= max
                    ? (Object) number.doubleValue() : defaultValue), "Range: " + min + " to " + max);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> type = defaultValue.getDeclaringClass();
            List<String> names = Arrays.stream(type.getEnumConstants()).map(Enum::name).toList();
            return add(new EnumValue<>(path, type, stored -> names.contains(String.valueOf(stored).toUpperCase(Locale.ROOT)) ? stored : defaultValue.name()),
                    "Allowed values: " + String.join(", ", names));
        }

        private <V extends ConfigValue<?>> V add(V value, String extra) {
            value.comment = Arrays.stream((comment + (extra.isEmpty() ? "" : "\n" + extra)).split("\n"))
                    .map(line -> " " + line).collect(Collectors.joining("\n"));
            comment = "";
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T> {
        final String path;
        private final Function<Object, Object> correct;
        String comment;
        ForgeConfigSpec spec;

        ConfigValue(String path, Function<Object, Object> correct) {
            this.path = path;
            this.correct = correct;
        }

        @SuppressWarnings("unchecked")
        public T get() {
            return (T) spec.loaded().get(path);
        }

        public void set(T value) {
            spec.loaded().set(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, Function<Object, Object> correct) {
            super(path, correct);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, Function<Object, Object> correct) {
            super(path, correct);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, Function<Object, Object> correct) {
            super(path, correct);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(String path, Class<T> type, Function<Object, Object> correct) {
            super(path, correct);
            this.type = type;
        }

        @Override
        public T get() {
            return Enum.valueOf(type, spec.loaded().<String>get(path).toUpperCase(Locale.ROOT));
        }

        @Override
        public void set(T value) {
            spec.loaded().set(path, value.name());
        }
    }
}
