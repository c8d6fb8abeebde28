package unnamed;

/**
 * Marker type of the ItemListScreen handler field; TimedTextHolder implements it.
 */
public interface Callback {
}
