package recycler.adapter;

/** An item that asks a grid for its own number of spans. */
public interface SpanSizeItem {

    /**
     * Should be between one and the grid's span count.
     */
    int getSpanSize();
}
