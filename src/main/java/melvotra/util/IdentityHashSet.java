/*
 * Gives a set that tells members apart by ==; each operation forwards to an identity-keyed set
 * view, and AbstractSet builds the other operations, such as addAll, from these.
 */
package melvotra.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A set whose members are told apart by identity (<tt>==</tt>), not by <tt>equals</tt>.
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

  /**
   * The IdentityHashMap keys are the members, so two equal but distinct strings stay two members.
   */
  private final Set<E> members = Collections.newSetFromMap(new IdentityHashMap<>());

  @Override
  public boolean add(E e) {
    return members.add(e);
  }

  @Override
  public boolean contains(Object o) {
    return members.contains(o);
  }

  @Override
  public boolean remove(Object o) {
    return members.remove(o);
  }

  @Override
  public Iterator<E> iterator() {
    return members.iterator();
  }

  @Override
  public int size() {
    return members.size();
  }

}
