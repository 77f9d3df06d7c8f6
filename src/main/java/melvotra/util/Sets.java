package melvotra.util;

import java.util.Collections;

/**
 * Utils for creating sets.
 */
public class Sets {

  /**
   * Create a set by identity from an array.
   * @return a new IdentityHashSet holding the elements of <tt>array</tt>
   */
  public static <E> IdentityHashSet<E> fromArrayIHS(E[] array) {
    IdentityHashSet<E> ret = new IdentityHashSet<>();
    Collections.addAll(ret, array);
    return ret;
  }

}
