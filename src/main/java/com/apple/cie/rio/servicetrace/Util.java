package com.apple.cie.rio.servicetrace;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Internal utility methods.
 */
class Util
{
    /**
     * Fills a new array of the given length from this thread's SecureRandom; zero gives an empty
     * array and a negative size throws NegativeArraySizeException.
     */
    static byte[] newRandomBytes(int size)
    {
        byte[] bytes = new byte[size];
        Holder.numberGenerator.get().nextBytes(bytes);
        return bytes;
    }

    /**
     * The holder is initialized only when newRandomBytes first runs, and the ThreadLocal gives
     * each thread its own SecureRandom instead of one shared generator.
     */
    private static class Holder
    {
        static final ThreadLocal<SecureRandom> numberGenerator = new ThreadLocal<SecureRandom>()
        {
            @Override
            protected SecureRandom initialValue()
            {
                return new SecureRandom();
            }
        };
    }

    /**
     * Format a stack trace in the style of the logging facility exception handlers.
     * @param stackTraceElements the stack trace elements
     * @return a new string of the formatted stack trace elements; never <code>null</code>
     */
    @Nonnull
    public static String formatStackTrace(@Nonnull StackTraceElement[] stackTraceElements)
    {
        StringBuilder sb = new StringBuilder(stackTraceElements.length * 200);  // just estimating
        // Each element becomes one "\tat <element>\n" line; an empty array yields an empty string.
        for (StackTraceElement elem : stackTraceElements)
        {
            sb.append("\tat ").append(elem).append("\n");
        }
        return sb.toString();
    }

    /**
     * Join a list of strings or {@code Object}s (using the {@code toString()} method) together, separated by a
     * separator character.  No separator is appended after the last string.  As a safety, we assume the most
     * probably (not perfect) format length by making the
     * {@code StringBuilder's} initial size be something like {@code (length + 1) * strings.size()}, which should
     * be enough to hold each string plus a single character separator.  We still may need to expand the
     * {@code StringBuilder's} capacity, but this should making it much less likely.
     * @param strings the list of strings
     * @param separatorChar a separator character, typically a comma or space
     * @return the result of joining the strings; never {@code null}
     */
    @Nonnull
    public static String join(@Nonnull List<?> strings, char separatorChar)
    {
        int size = strings.size();
        // The first element, or a lone element, is converted with toString() directly, so it must
        // not be null.
        switch (size)
        {
            case 0:
                return "";
            case 1:
                return strings.get(0).toString();
            default:
                String firstString = strings.get(0).toString();
                StringBuilder sb = new StringBuilder((firstString.length() + 1) * size);
                sb.append(firstString).append(separatorChar);
                for (int i = 1; i < size; i++)
                {
                    sb.append(strings.get(i));
                    // Breaking before the separator avoids a trailing one: ["a", "b", "c"] with
                    // ',' gives "a,b,c".
                    if (i + 1 == size)
                    {
                        break;
                    }
                    sb.append(separatorChar);
                }
                return sb.toString();
        }
    }

    /**
     * Split a string into parts based on a delimiter character.
     * @param s the string to split; must not be {@code null}
     * @param separatorChar the separator character to split on; e.g., comma or space
     * @return the split parts of the string
     */
    @Nonnull
    public static List<String> split(@Nonnull String s, char separatorChar)
    {
        return split(s, separatorChar, -1);
    }

    /**
     * Split a string into parts based on a delimiter character, with an optional limit to the total number of
     * parts that can be returned.  If a positive limit is given, then the end of the returned list has an
     * excess string for all the remaining non-matched characters.
     * @param s the string to split; must not be {@code null}
     * @param separatorChar the separator character to split on; e.g., comma or space
     * @param limit the maximum length of the list to return
     * @return the split parts of the string
     */
    @Nonnull
    public static List<String> split(@Nonnull String s, char separatorChar, int limit)
    {
        // An empty string yields an empty list, not a list holding one empty part.
        if (s.isEmpty())
        {
            return Collections.emptyList();
        }

        if (limit == 1)
        {
            // no split performed
            return Collections.singletonList(s);
        }

        // Zero or a negative limit means no limit.
        boolean limited = limit > 0;
        ArrayList<String> result = limited ? new ArrayList<>(limit) : new ArrayList<String>();
        int currentPart = 0;
        int currentPartStart = 0;
        // Empty parts are kept: "a,,b" gives ["a", "", "b"] and "a," gives ["a", ""].
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == separatorChar)
            {
                result.add(s.substring(currentPartStart, i));
                ++currentPart;
                currentPartStart = i + 1;
                if (limited && currentPart + 1 >= limit)  // +1 because we require space for the final string part
                {
                    break;
                }
            }
        }

        // With limit 3, "a,b,c,d" stops after two separators and the rest becomes the last part,
        // giving ["a", "b", "c,d"].
        if (!limited || currentPart < limit)
        {
            // whatever's left becomes the final part
            result.add(s.substring(currentPartStart));
        }

        return result;
    }

    /**
     * Empty and single-element sets map to the Collections constants; larger ones are copied into
     * a HashSet, so later changes to the source do not show through, but any sorted or insertion
     * order is lost.
     */
    public static <T> Set<T> unmodifiableCopy(@Nonnull Set<T> set)
    {
        switch (set.size())
        {
            case 0:
                return Collections.emptySet();
            case 1:
                return Collections.singleton(set.iterator().next());
            default:
                return Collections.unmodifiableSet(new HashSet<>(set));
        }
    }

    /**
     * The copy is an ArrayList, so element order is kept.
     */
    public static <T> List<T> unmodifiableCopy(@Nonnull List<T> list)
    {
        switch (list.size())
        {
            case 0:
                return Collections.emptyList();
            case 1:
                return Collections.singletonList(list.get(0));
            default:
                return Collections.unmodifiableList(new ArrayList<>(list));
        }
    }

    /**
     * Larger maps are copied into a HashMap, which drops any ordering of the source.
     */
    @Nonnull
    public static <K, V> Map<K, V> unmodifiableCopy(@Nonnull Map<? extends K, ? extends V> map)
    {
        switch (map.size())
        {
            case 0:
                return Collections.emptyMap();
            case 1:
                Map.Entry<? extends K, ? extends V> entry = map.entrySet().iterator().next();
                return Collections.singletonMap(entry.getKey(), entry.getValue());
            default:
                return Collections.unmodifiableMap(new HashMap<K, V>(map));
        }
    }

    /**
     * The setOf methods return mutable HashSets; duplicates collapse, so setOf(a, a) has one
     * element.
     */
    @Nonnull
    public static <T> Set<T> setOf(@Nonnull T t1)
    {
        HashSet<T> hashSet = new HashSet<>(1);
        hashSet.add(Objects.requireNonNull(t1));
        return hashSet;
    }

    @Nonnull
    public static <T> Set<T> setOf(@Nonnull T t1, @Nonnull T t2)
    {
        HashSet<T> hashSet = new HashSet<>(3);
        hashSet.add(Objects.requireNonNull(t1));
        hashSet.add(Objects.requireNonNull(t2));
        return hashSet;
    }

    @Nonnull
    public static <T> Set<T> setOf(@Nonnull T t1, @Nonnull T t2, @Nonnull T t3)
    {
        HashSet<T> hashSet = new HashSet<>(3);
        hashSet.add(Objects.requireNonNull(t1));
        hashSet.add(Objects.requireNonNull(t2));
        hashSet.add(Objects.requireNonNull(t3));
        return hashSet;
    }

    /**
     * Only the first three arguments are checked for null; elements of remaining are added as
     * given.
     */
    @SafeVarargs
    @Nonnull
    public static <T> Set<T> setOf(@Nonnull T t1, @Nonnull T t2, @Nonnull T t3, T... remaining)
    {
        HashSet<T> hashSet = new HashSet<>(3 + remaining.length);
        hashSet.add(Objects.requireNonNull(t1));
        hashSet.add(Objects.requireNonNull(t2));
        hashSet.add(Objects.requireNonNull(t3));
        Collections.addAll(hashSet, remaining);
        return hashSet;
    }

    /**
     * Remove all instances of a character from the start of a string.
     * @param s the string; non-{@code null}
     * @param c the character to strip from the start of the string
     * @return the striped string; never {@code null}
     */
    @Nonnull
    public static String removeFromStart(@Nonnull String s, char c)
    {
        // Starting at -1 with a pre-increment leaves i at the first character that is not c, or at
        // the length when all are c; "xxab" with 'x' gives 2 and returns "ab".
        int i = -1;
        while (++i < s.length())
        {
            if (s.charAt(i) != c)
            {
                break;
            }
        }
        if (i == 0)
        {
            return s;
        }
        if (i == s.length())
        {
            return "";
        }
        return s.substring(i);
    }

    /**
     * Remove all instances of a character from the end of a string.
     * @param s the string; non-{@code null}
     * @param c the character to strip from the end of the string
     * @return the striped string; never {@code null}
     */
    @Nonnull
    public static String removeFromEnd(@Nonnull String s, char c)
    {
        // i ends at the last character that is not c, or at -1 when all are c; "abxx" with 'x'
        // gives 1 and returns "ab".
        int i = s.length();
        while (--i >= 0)
        {
            if (s.charAt(i) != c)
            {
                break;
            }
        }
        if (i < 0)
        {
            return "";
        }
        if (i == s.length() - 1)
        {
            return s;
        }
        return s.substring(0, i + 1);
    }

    /**
     * Remove all instances of a character from the start and end of a string.
     * @param s the string; non-{@code null}
     * @param c the character to strip from the start and end of the string
     * @return the striped string; never {@code null}
     */
    @Nonnull
    public static String removeFromStartAndEnd(@Nonnull String s, char c)
    {
        // A string made only of c is already empty after the first call, so the second has nothing
        // to strip.
        s = removeFromStart(s, c);
        s = removeFromEnd(s, c);
        return s;
    }
}
