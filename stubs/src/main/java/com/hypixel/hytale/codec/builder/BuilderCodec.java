// Stand-in for the Hytale server (stubs/): builds an object from keyed values, setting each field that the data holds.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class BuilderCodec<T> {
    private final Supplier<T> factory;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> factory, List<Field<T, ?>> fields) { this.factory = factory; this.fields = fields; }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) { return new Builder<>(factory); }

    public T decode(Map<String, String> data) {
        T value = factory.get();
        for (Field<T, ?> f : fields) f.read(value, data);
        return value;
    }

    private record Field<T, F>(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
        void read(T target, Map<String, String> data) {
            String raw = data.get(key.getKey());
            if (raw != null) setter.accept(target, key.getCodec().decode(raw));
        }
    }

    public static class Builder<T> {
        private final Supplier<T> factory;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        Builder(Supplier<T> factory) { this.factory = factory; }

        public <F> FieldBuilder<T, F> append(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) { return new FieldBuilder<>(this, new Field<>(key, setter, getter)); }
        public BuilderCodec<T> build() { return new BuilderCodec<>(factory, fields); }
    }

    public static class FieldBuilder<T, F> {
        private final Builder<T> parent;
        private final Field<T, F> field;

        FieldBuilder(Builder<T> parent, Field<T, F> field) { this.parent = parent; this.field = field; }

        public Builder<T> add() { parent.fields.add(field); return parent; }
    }
}
