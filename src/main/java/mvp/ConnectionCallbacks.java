package mvp;

/**
 * The view side of a presenter: what an activity hands to its PresenterHolder.
 */
public interface ConnectionCallbacks {
}
