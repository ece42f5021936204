/*
 * Callbacks an ItemList makes to its listener: reaching either end, focus gain and loss, item
 * activation, and selection changes.
 */
package unnamed;

public interface ItemListener
{
    void onStartReached(final ItemList list);
    
    void onEndReached(final ItemList list);
    
    void onFocus(final ItemList list);
    
    void onBlur(final ItemList list);
    
    void onItemEvent(final ItemList list, final int index, final int value, final Object object);
    
    void onItemChanged(final ItemList list, final int index);
}
