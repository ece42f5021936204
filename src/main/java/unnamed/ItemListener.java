package unnamed;

/**
 * Callbacks from an ItemList to its listener. Navigator registers itself.
 */
public interface ItemListener
{
    void onOpen(final ItemList p0);
    
    void onClose(final ItemList p0);
    
    void onFocus(final ItemList p0);
    
    void onBlur(final ItemList p0);
    
    void onItemEvent(final ItemList p0, final int p1, final int p2, final Object p3);
    
    void onItemChanged(final ItemList p0, final int p1);
}
