package recyclerviewfastscroll;

/**
 * Stand-in for SectionTitleProvider of the RecyclerView fast-scroll library
 * (futuremind recyclerfastscroll), which no registry serves. An adapter that implements it gives
 * FastScroller the text of the bubble shown while the handle is dragged.
 */
public interface SectionTitleProvider {

    /**
     * @param position an adapter position
     * @return the bubble text for that position
     */
    String getSectionTitle(int position);
}
