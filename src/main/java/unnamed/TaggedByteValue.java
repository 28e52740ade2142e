/*
 * Pairs a byte value with a string id through the TaggedValue base.
 */
package unnamed;

public final class TaggedByteValue
        extends TaggedValue {

    public TaggedByteValue(String id, byte value) {

        super(id, value);

    }

}
