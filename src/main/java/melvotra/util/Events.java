package melvotra.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Tells observers of the objects added. Each add updates the observers at once, unless paused:
 * between {@link #pause()} and {@link #resume()} the added objects are gathered, and the observers
 * are updated once with all of them.
 */
public class Events {

  private final List<IEventObserver> observers = new ArrayList<>();
  private final Set<Object> addedObjs = new IdentityHashSet<>();
  private boolean paused;

  /**
   * Register an observer to be updated with the added objects.
   */
  public void addObserver(IEventObserver observer) {
    observers.add(observer);
  }

  /**
   * Report an added object. The observers are updated at once, unless paused.
   */
  public void added(Object obj) {
    addedObjs.add(obj);
    if ( !paused ) {
      updateObservers();
    }
  }

  /**
   * Gather added objects without updating the observers, until {@link #resume()}.
   */
  public void pause() {
    paused = true;
  }

  /**
   * Stop gathering and update the observers once with all the objects added while paused.
   */
  public void resume() {
    paused = false;
    updateObservers();
  }

  /**
   * Get the added objects of a class.
   * @return the record of the added objects that are instances of <tt>cls</tt> or of its subclasses
   */
  public EventRecord getEvents(Class<?> cls) {
    EventRecord ret = new EventRecord();
    for (Object obj : addedObjs) {
      if ( cls.isInstance(obj) ) {
        ret.addedObjs.add(obj);
      }
    }
    return ret;
  }

  private void updateObservers() {
    for (IEventObserver observer : observers) {
      observer.update(this);
    }
    addedObjs.clear();
  }

  /**
   * The objects of one class added since the observers were last updated.
   */
  public static class EventRecord {

    private final Set<Object> addedObjs = new IdentityHashSet<>();

    /**
     * @return true if any object of the class was added
     */
    public boolean isModified() {
      return !addedObjs.isEmpty();
    }

    /**
     * @return the added objects, by identity
     */
    public Set<Object> getAddedObjs() {
      return addedObjs;
    }

  }

}
