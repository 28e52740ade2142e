/*
 * Writes a property on the inherited target, turning an int id into a key through PropertyKeys
 * before setting the value.
 */
package unnamed;

public class PropertyUpdater
        extends BaseUpdater {

    public PropertyUpdater() {
    }

    @Override
    public void update(int intId, PropertyValue value) {

        ViewProperties.setProperty(
                target, PropertyKeys.keyOf(intId), value.getValue()
        );
    }

    public PropertyUpdater(PropertyState state) {
        super(state);
    }
}
