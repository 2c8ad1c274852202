package recycler.adapter;

/** An item that asks a staggered grid for the whole row. */
public interface FullSpanItem {

    /**
     * False keeps the item in one column of the staggered grid.
     */
    boolean isFullSpan();
}
