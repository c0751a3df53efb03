/*
 * A list of objects in insertion order. GameScene keeps the map cells shells break in one (as
 * Integer tile indices); it is also the Controller handed to SpriteManager.initCamera.
 */
package unnamed;

import java.util.Vector;

public class ItemList extends Controller {

    /** Number of items held. */
    public int count;

    private final Vector items;

    public ItemList() {
        items = new Vector();
    }

    public ItemList(int capacity) {
        items = new Vector(capacity);
    }

    public void add(Object item) {
        items.addElement(item);
        count = items.size();
    }

    public Object get(int i) {
        return items.elementAt(i);
    }

    /**
     * Removes item i; the items after it move down one place.
     */
    public void remove(int i) {
        items.removeElementAt(i);
        count = items.size();
    }
}
