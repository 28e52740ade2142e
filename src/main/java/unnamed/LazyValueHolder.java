/*
 * Computes a value from the initializer on first read, caches it and then drops the initializer
 * reference.
 */
package unnamed;

import java.io.Serializable;

public final class LazyValueHolder
        implements LazyValue, Serializable {

    public ValueSupplier initializer;

    public Object value;

    @Override
    public final Object getValue() {

        Object currentValue = this.value;

        Object result = currentValue;

        // value must start as the ApiClient.UNINITIALIZED sentinel with initializer set; later
        // reads return the cached value.
        if (currentValue == ApiClient.UNINITIALIZED) {

            ValueSupplier supplier = this.initializer;

            result = supplier.get();

            this.value = result;
            this.initializer = null;
        }

        return result;
    }

    @Override
    public final String toString() {
        // Checks the sentinel directly so printing never triggers initialization.
        if (this.value != ApiClient.UNINITIALIZED) {

            return String.valueOf(this.getValue());
        } else {

            return "Lazy value not initialized yet.";
        }
    }

}
