package melvotra.util.test;

import java.util.Set;

import junit.framework.TestCase;

import melvotra.util.Sets;

public class SetsTest extends TestCase {

  public void testFromArrayIHSByIdentity() {
    // Two equal but distinct strings are two members, and a third equal one is not a member.
    String x1 = new String("x");
    String x2 = new String("x");
    Set<String> set = Sets.fromArrayIHS(new String[]{x1, x2});
    assertEquals(2, set.size());
    assertTrue(set.contains(x2));
    assertFalse(set.contains(new String("x")));
    assertFalse(set.add(x1));
  }

}
