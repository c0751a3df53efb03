/*
 * A growable list of objects in insertion order. GameScene keeps the map cells shells break in
 * one (as Integer tile indices); it is also the Controller handed to SpriteManager.initCamera.
 */
package unnamed;

public class ItemList extends Controller {

    /** Number of items held. */
    public int count;

    private Object[] items;

    public ItemList() {
        this(8);
    }

    public ItemList(int capacity) {
        items = new Object[capacity > 0 ? capacity : 1];
    }

    public void add(Object item) {
        if (count == items.length) {
            Object[] grown = new Object[items.length * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count] = item;
        count++;
    }

    public Object get(int i) {
        return items[i];
    }

    /**
     * Removes item i; the items after it move down one place.
     */
    public void remove(int i) {
        System.arraycopy(items, i + 1, items, i, count - i - 1);
        count--;
        items[count] = null;
    }
}
