package unnamed;

/**
 * Receives FIRE on an ItemListScreen with the index of the selected row.
 */
public interface SelectionListener {
    void onItemSelected(int index);
}
