package mvp;

/**
 * Holds the view of a presenter while its activity lives. Answers that arrive after detach are
 * dropped, since getView() is then null.
 */
public class PresenterHolder<V extends ConnectionCallbacks> {

    public V view;

    public void attach(V view) {
        this.view = view;
    }

    /**
     * After this, getView() returns null, so every answer handler must check for null before using
     * it.
     */
    public void detach() {
        view = null;
    }

    public V getView() {
        return view;
    }
}
