package melvotra.util;

/**
 * Observer of the objects added to an {@link Events}.
 */
public interface IEventObserver {

  /**
   * Called with the objects added since the observers were last updated.
   * @param events Gives the added objects per class through {@link Events#getEvents(Class)}.
   */
  void update(Events events);

}
