package unnamed;

import java.util.Collection;
import java.util.List;

public final class CollectionFilter implements Emitter {
    public final byte mode;
    public final Collection collection;

    public CollectionFilter(Collection collection, byte b) {
        this.mode = b;
        this.collection = collection;
    }

    @Override
    public final Object apply(Object obj) {
        byte b = mode;
        Collection collection = this.collection;
        // Modes 0 and 1 both test membership. Any other mode casts the argument to List, keeps
        // only elements in the collection and reports whether it changed.
        switch (b) {
            case 0:
                return Boolean.valueOf(collection.contains(obj));
            case 1:
                return Boolean.valueOf(collection.contains(obj));
            default:
                return Boolean.valueOf(((List) obj).retainAll(collection));
        }
    }
}
