package unnamed;

public class ItemList extends Controller {
    public int count;
    public ItemList() {}
    public ItemList(int capacity) {}
    public Object get(int i) { return null; }
    public void remove(int i) {}
}
