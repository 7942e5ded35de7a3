// Stand-in for Icepick: saves the @State fields of an object (and of its superclasses) into a Bundle
// and restores them, by reflection instead of generated code. Keys are "<declaring class>.<field>".
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only the Bundle pair exists; Icepick also has saveInstanceState/restoreInstanceState overloads
 * that take a View and a Parcelable for custom views.
 */
public final class Icepick {
    /** Written once per class whose fields were saved; restore touches a class only if it is present. */
    private static final String SAVED_MARK = ".$$icepick";

    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Bundler<?>> BUNDLERS = new ConcurrentHashMap<>();

    private Icepick() {
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        if (target == null || state == null) return;
        for (Class<?> c = target.getClass(); isOwnClass(c); c = c.getSuperclass()) {
            List<Field> fields = stateFields(c);
            if (fields.isEmpty()) continue;
            for (Field f : fields) {
                put(state, key(f), f, read(f, target));
            }
            state.putBoolean(c.getName() + SAVED_MARK, true);
        }
    }

    @SuppressWarnings("deprecation") // Bundle.get(String): the field's own type decides the cast
    public static <T> void restoreInstanceState(T target, Bundle state) {
        if (target == null || state == null) return;
        for (Class<?> c = target.getClass(); isOwnClass(c); c = c.getSuperclass()) {
            List<Field> fields = stateFields(c);
            if (fields.isEmpty() || !state.getBoolean(c.getName() + SAVED_MARK, false)) continue;
            for (Field f : fields) {
                String key = key(f);
                Bundler<Object> bundler = bundler(f);
                if (bundler != null) {
                    write(f, target, bundler.get(key, state));
                } else if (state.containsKey(key)) {
                    write(f, target, state.get(key));
                }
            }
        }
    }

    private static boolean isOwnClass(Class<?> c) {
        if (c == null || c == Object.class) return false;
        String n = c.getName();
        return !(n.startsWith("android.") || n.startsWith("androidx.")
                || n.startsWith("java.") || n.startsWith("javax."));
    }

    private static String key(Field f) {
        return f.getDeclaringClass().getName() + "." + f.getName();
    }

    private static List<Field> stateFields(Class<?> c) {
        List<Field> cached = FIELDS.get(c);
        if (cached != null) return cached;
        List<Field> list = new ArrayList<>();
        for (Field f : c.getDeclaredFields()) {
            if (f.isAnnotationPresent(State.class) && !Modifier.isStatic(f.getModifiers())) {
                // setAccessible lets private @State fields be saved and restored, which Icepick's
                // generated code does not allow: it requires non-private fields.
                f.setAccessible(true);
                list.add(f);
            }
        }
        list = list.isEmpty() ? Collections.<Field>emptyList() : Collections.unmodifiableList(list);
        FIELDS.put(c, list);
        return list;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Bundler<Object> bundler(Field f) {
        Class<? extends Bundler> type = f.getAnnotation(State.class).value();
        if (type == Bundler.class) return null;
        return (Bundler<Object>) BUNDLERS.computeIfAbsent(type, t -> {
            try {
                java.lang.reflect.Constructor<?> ctor = t.getDeclaredConstructor();
                ctor.setAccessible(true);
                return (Bundler<?>) ctor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create bundler " + t.getName(), e);
            }
        });
    }

    private static void put(Bundle state, String key, Field f, Object value) {
        Bundler<Object> bundler = bundler(f);
        if (bundler != null) {
            bundler.put(key, value, state);
            return;
        }
        Class<?> t = f.getType();
        if (t == boolean.class) state.putBoolean(key, (Boolean) value);
        else if (t == int.class) state.putInt(key, (Integer) value);
        else if (t == long.class) state.putLong(key, (Long) value);
        else if (t == float.class) state.putFloat(key, (Float) value);
        else if (t == double.class) state.putDouble(key, (Double) value);
        else if (t == short.class) state.putShort(key, (Short) value);
        else if (t == byte.class) state.putByte(key, (Byte) value);
        else if (t == char.class) state.putChar(key, (Character) value);
        else if (t == String.class) state.putString(key, (String) value);
        else if (t == Bundle.class) state.putBundle(key, (Bundle) value);
        else if (CharSequence.class.isAssignableFrom(t)) state.putCharSequence(key, (CharSequence) value);
        else if (Parcelable.class.isAssignableFrom(t)) state.putParcelable(key, (Parcelable) value);
        else if (Serializable.class.isAssignableFrom(t)) state.putSerializable(key, (Serializable) value);
        else throw new IllegalArgumentException("Icepick: no way to save field " + key + " of type " + t.getName()
                    + "; give @State a Bundler");
    }

    private static Object read(Field f, Object target) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field f, Object target, Object value) {
        if (value == null && f.getType().isPrimitive()) return;
        try {
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
