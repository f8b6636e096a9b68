/*
 * Small list helpers. sort and isValidIndex accept a null list, where sort does nothing and
 * isValidIndex returns false.
 */
package ixnotec.best.browser.util;

import java.util.Collections;
import java.util.List;

public class ListUtils {

    public static <T extends Comparable<? super T>> void sort(List<T> list) {
        if (list != null) {
            Collections.sort(list);
        }
    }

    public static boolean isValidIndex(int index, List<?> list) {
        return list != null && index >= 0 && index < list.size();
    }

    /**
     * Removes the first element equal to the value, not the element at that index.
     */
    public static void removeValue(List<Integer> list, int value) {
        // Integer.valueOf selects remove(Object); a bare int would select remove(int index). For
        // [5, 2], removeValue(list, 2) gives [5] instead of failing at index 2.
        list.remove(Integer.valueOf(value));
    }
}
