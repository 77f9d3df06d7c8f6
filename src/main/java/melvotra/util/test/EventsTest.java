/*
 * Tests for Events, the per-type records it gives observers, and how pausing batches updates. An
 * observer registered with addObserver runs its assertions inside update, reading getEvents(type)
 * for several classes. Objects are added while events are paused, so one update on resume reports
 * the whole batch.
 */
package melvotra.util.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import junit.framework.TestCase;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;
import melvotra.util.Sets;

public class EventsTest extends TestCase {
  private final A a1 = new A();
  private final A a2 = new A();
  private final AA aa1 = new AA();
  private final AA aa2 = new AA();
  private final AB ab1 = new AB();
  private final AB ab2 = new AB();
  private final B b1 = new B();
  private final B b2 = new B();
  private final BA ba1 = new BA();
  private final BA ba2 = new BA();
  private final BB bb1 = new BB();
  private final BB bb2 = new BB();
  /**
   * Plain Objects, distinct by identity, so in testUpdates only the Object record ever counts
   * them.
   */
  private final Object EVT1 = new Object();
  private final Object EVT2 = new Object();
  private final Object EVT3 = new Object();
  
  private Events events;
  
  @Override
  protected void setUp() throws Exception {
    events = new Events();
  }

  public void testCompositeRecords() {
    // Five of these are A or a subclass and three are B or a subclass; aa2, ba1 and ba2 are never
    // added, which gives the expected counts 8, 5 and 2 below.
    final Set<Object> addObjs = Sets.fromArrayIHS(new Object[]{a1, a2, aa1, ab1, ab2, b1, bb1, bb2});

    events.addObserver(new IEventObserver() {
      @Override
      public void update(Events events) {
        // No BA instance is added, so the BA record stays unmodified even though B and BB records
        // change; a record expects only instances of its own class or a subclass.
        assertFalse(events.getEvents(BA.class).isModified());

        assertTrue(events.getEvents(Object.class).isModified());
        assertEquals(8, events.getEvents(Object.class).getAddedObjs().size());
        assertTrue(events.getEvents(Object.class).getAddedObjs().contains(ab1));
        assertTrue(events.getEvents(Object.class).getAddedObjs().contains(a1));
        assertFalse(events.getEvents(Object.class).getAddedObjs().contains(ba1));

        assertTrue(events.getEvents(A.class).isModified());
        assertEquals(5, events.getEvents(A.class).getAddedObjs().size());
        assertTrue(events.getEvents(A.class).getAddedObjs().contains(a1));
        assertTrue(events.getEvents(A.class).getAddedObjs().contains(a2));
        assertTrue(events.getEvents(A.class).getAddedObjs().contains(aa1));
        assertTrue(events.getEvents(A.class).getAddedObjs().contains(ab1));
        assertTrue(events.getEvents(A.class).getAddedObjs().contains(ab2));
        assertFalse(events.getEvents(A.class).getAddedObjs().contains(b1));
        assertFalse(events.getEvents(A.class).getAddedObjs().contains(bb1));
        assertFalse(events.getEvents(A.class).getAddedObjs().contains(ba2));
         
        assertTrue(events.getEvents(B.class).isModified());
         
        assertTrue(events.getEvents(BB.class).isModified());
        assertEquals(2, events.getEvents(BB.class).getAddedObjs().size());
        assertTrue(events.getEvents(BB.class).getAddedObjs().contains(bb1));
        assertTrue(events.getEvents(BB.class).getAddedObjs().contains(bb2));

        // Copying every reported object into a set lets one assertion check that the Object record
        // holds exactly the added objects, no more and no fewer.
        Set<Object> added = new IdentityHashSet<>();
        for (Object obj : events.getEvents(Object.class).getAddedObjs()) {
          added.add(obj);
        }
        assertEquals(addObjs, added);
      }
    });
    
    // Without pausing, update would run at the first add with one object and the count of 8 would
    // fail.
    events.pause();
    
    for (Object obj : addObjs) {
      events.added(obj);
    }
    
    events.resume();
  }

  public void testUpdates() {
    // Each update records how many objects it was given.
    final List<Integer> updates = new ArrayList<>();
    events.addObserver(new IEventObserver() {
      @Override
      public void update(Events events) {
        updates.add(events.getEvents(Object.class).getAddedObjs().size());
      }
    });

    // No update while paused, one on resume, then one at once for an add while not paused.
    events.pause();
    events.added(EVT1);
    events.added(EVT2);
    assertTrue(updates.isEmpty());
    events.resume();
    assertEquals(Arrays.asList(2), updates);
    // The second update reports 1, not 3, so each update's record holds only the adds since the
    // previous update.
    events.added(EVT3);
    assertEquals(Arrays.asList(2, 1), updates);
  }
  
  /**
   * Two small hierarchies, so the tests can check that a record for a base class includes subclass
   * instances while a sibling class's record does not.
   */
  private static class A {}
  private static class AA extends A {}
  private static class AB extends A {}
  private static class B {}
  private static class BA extends B {}
  private static class BB extends B {}
  
}
