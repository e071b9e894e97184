/*
 * Generic collection helpers for mapping, filtering, searching, aggregating, building maps,
 * grouping and building comparators, each written as a plain loop over the input in iteration
 * order. Every functional interface here carries a type parameter C for a checked exception. A
 * lambda that throws, say, IOException therefore passes it out of the helper unchanged, and the
 * caller declares only that type. all and exists are built on indexOf, and sum and max on the
 * private fold. The comparator factories take KeyGetter and IntGetter, which throw no checked
 * exceptions, as Comparator requires.
 */
package de.cyletix.wms.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public final class Fn {
    public interface Mapper<I, O, C extends java.lang.Exception> {
        O apply(I i) throws C;
    }

    /**
     * The result keeps input order and has exactly one entry per element, null results included;
     * the list is presized to the input size.
     */
    public static <I, O, C extends java.lang.Exception> List<O> map(Collection<I> collection, Mapper<I, O, C> mapper) throws C {
        List<O> result = new ArrayList<>(collection.size());
        for (I item : collection)
            result.add(mapper.apply(item));
        return result;
    }

    /**
     * Like map, but null results are dropped, so the result may be shorter; e.g. mapping [1, 2, 3]
     * to null for even numbers leaves two entries.
     */
    public static <I, O, C extends java.lang.Exception> List<O> mapAndFilter(Collection<I> collection, Mapper<I, O, C> mapper) throws C {
        List<O> result = new ArrayList<>(collection.size());
        for (I item : collection) {
            O mapped = mapper.apply(item);
            if (mapped != null)
                result.add(mapped);
        }
        return result;
    }

    public interface Iterator<I, C extends java.lang.Exception> {
        void apply(I i) throws C;
    }

    public static <I, C extends java.lang.Exception> void forEach(Collection<I> collection, Iterator<I, C> iterator) throws C {
        for (I item : collection)
            iterator.apply(item);
    }

    public interface Predicate<T, C extends java.lang.Exception> {
        boolean query(T t) throws C;
    }

    /**
     * Matching elements keep their original order; the list is presized to the whole input even
     * when few match.
     */
    public static <T, C extends java.lang.Exception> List<T> filter(Collection<T> collection, Predicate<T, C> predicate) throws C {
        List<T> result = new ArrayList<>(collection.size());
        for (T t : collection) {
            if (predicate.query(t))
                result.add(t);
        }
        return result;
    }

    public static <T, C extends java.lang.Exception> int count(Collection<T> collection, Predicate<T, C> predicate) throws C {
        int sum = 0;
        for (T t : collection) {
            if (predicate.query(t)) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Returns the first match in iteration order, or null when none matches, so a matching null
     * element and no match look the same to the caller.
     */
    public static <T, C extends java.lang.Exception> T find(Collection<T> collection, Predicate<T, C> predicate) throws C {
        for (T t : collection) {
            if (predicate.query(t))
                return t;
        }
        return null;
    }

    public static <T, C extends java.lang.Exception> int indexOf(Collection<T> collection, Predicate<T, C> predicate) throws C {
        // Positions count from 0 in iteration order; for [a, b, c] with only c matching the result
        // is 2, and -1 when nothing matches or the collection is empty.
        int index = 0;
        for (T t : collection) {
            if (predicate.query(t))
                return index;
            index++;
        }
        return -1;
    }

    public static <T, C extends java.lang.Exception> boolean all(Collection<T> collection, Predicate<T, C> predicate) throws C {
        // Looks for the first element that fails the predicate; finding none means all pass, so an
        // empty collection yields true, and evaluation stops at the first failure.
        return -1 == indexOf(collection, t -> !predicate.query(t));
    }

    public static <T, C extends java.lang.Exception> boolean exists(Collection<T> collection, Predicate<T, C> predicate) throws C {
        // Stops at the first match; an empty collection yields false.
        return -1 != indexOf(collection, predicate);
    }

    private interface Folder<I, O, C extends java.lang.Exception> {
        O apply(O acc, I i) throws C;
    }

    private static <I, O, C extends java.lang.Exception> O fold(List<I> ts, O initial, Folder<I, O, C> folder) throws C {
        O acc = initial;
        for (I item : ts) {
            acc = folder.apply(acc, item);
        }
        return acc;
    }

    public static <I, C extends java.lang.Exception> double sum(List<I> collection, Mapper<I, Double, C> mapper) throws C {
        // Adds mapped values starting from 0.0, so an empty list gives 0.0; a null from the mapper
        // fails when unboxed.
        return fold(collection, 0.0, (acc, i) -> acc + mapper.apply(i));
    }

    public static <I, C extends java.lang.Exception> int max(List<I> collection, Mapper<I, Integer, C> mapper) throws C {
        // The running maximum starts at 0, so an empty list or one with only negative values
        // yields 0; e.g. -3 and -1 give 0, while 2 and 5 give 5.
        return fold(collection, 0, (acc, i) -> {
            int next = mapper.apply(i);
            return (next <= acc) ? acc : next;
        });
    }

    public static <K, V, C extends java.lang.Exception> Map<K, V> toMap(Collection<V> collection, Mapper<V, K, C> keyMapper) throws C {
        return toMap(collection, keyMapper, v -> v, false);
    }

    public static <K, V, C extends java.lang.Exception> Map<K, V> toMapSkipNullKeys(Collection<V> collection, Mapper<V, K, C> keyMapper) throws C {
        return toMap(collection, keyMapper, v -> v, true);
    }

    public static <E, K, V, C extends java.lang.Exception> Map<K, V> toMap(Collection<E> collection, Mapper<E, K, C> keyMapper, Mapper<E, V, C> valueMapper) throws C {
        return toMap(collection, keyMapper, valueMapper, false);
    }

    /**
     * Both mappers run for every element before the null-key check, so the value mapper is still
     * called for skipped items. A duplicate key keeps the value from the last element with that
     * key; without skipNullKeys a null key is stored, as HashMap permits.
     */
    private static <E, K, V, C extends java.lang.Exception> Map<K, V> toMap(Collection<E> collection, Mapper<E, K, C> keyMapper, Mapper<E, V, C> valueMapper, boolean skipNullKeys) throws C {
        Map<K, V> result = new HashMap<>(collection.size());
        for (E item : collection) {
            K key = keyMapper.apply(item);
            V value = valueMapper.apply(item);
            if (skipNullKeys && key == null)
                continue;
            result.put(key, value);
        }
        return result;
    }

    /**
     * Each list is created the first time its key appears and keeps encounter order; e.g. grouping
     * ["ab", "ac", "b"] by first letter gives a to ["ab", "ac"] and b to ["b"]. A null key forms
     * its own group.
     */
    public static <K, V, C extends java.lang.Exception> Map<K, List<V>> group(Collection<V> collection, Mapper<V, K, C> keyMapper) throws C {
        Map<K, List<V>> result = new HashMap<>(collection.size());
        for (V item : collection) {
            K key = keyMapper.apply(item);
            List<V> list = result.get(key);
            if (list == null) {
                list = new ArrayList<>();
                result.put(key, list);
            }
            list.add(item);
        }
        return result;
    }

    /**
     * Mapper fixed to RuntimeException so that comparator lambdas, which cannot throw checked
     * exceptions, can call it.
     */
    public interface KeyGetter<T, U> extends Mapper<T, U, RuntimeException> { }

    public static <T, U extends Comparable<U>> Comparator<T> comparator(KeyGetter<T, U> keyGetter) {
        // compareTo is called on the first argument's key, so that key must not be null.
        return (T a, T b) -> keyGetter.apply(a).compareTo(keyGetter.apply(b));
    }

    public interface IntGetter<T> {
        int apply(T t);
    }

    public static <T> Comparator<T> intComparator(IntGetter<T> keyGetter) {
        // Integer.compare orders the ints directly, avoiding a subtraction that could overflow for
        // keys far apart.
        return (T a, T b) -> Integer.compare(keyGetter.apply(a), keyGetter.apply(b));
    }

    @SafeVarargs
    public static <T, U extends Comparable<U>> Comparator<T> comparator(KeyGetter<T, U>... keyGetters) {
        // Keys are compared in the given order and the first nonzero result wins, so later getters
        // only break ties; with no getters every pair compares equal.
        return (T a, T b) -> {
            for (int i = 0; i < keyGetters.length; ++i) {
                KeyGetter<T, U> keyGetter = keyGetters[i];
                int result = keyGetter.apply(a).compareTo(keyGetter.apply(b));
                if (result != 0)
                    return result;
            }
            return 0;
        };
    }

    @SafeVarargs
    public static <T> Comparator<T> intComparator(IntGetter<T>... keyGetters) {
        // Same tie-breaking with int keys; e.g. with getters for row then column, (1, 5) sorts
        // before (2, 0) on the first key and (1, 3) before (1, 5) on the second.
        return (T a, T b) -> {
            for (int i = 0; i < keyGetters.length; ++i) {
                IntGetter<T> keyGetter = keyGetters[i];
                int result = Integer.compare(keyGetter.apply(a), keyGetter.apply(b));
                if (result != 0)
                    return result;
            }
            return 0;
        };
    }
}
