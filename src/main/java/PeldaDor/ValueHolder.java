/*
 * Wraps a value in a BoxedValue with a null first argument. Its holder is a SimpleAccessor created
 * with false and this object.
 */
package PeldaDor;

class ValueHolder extends BoxedValue {
    public ValueHolder(Object val) {
        super(null, val);
    }

    @Override
    protected ValueAccessor createHolder() {
        return new SimpleAccessor(false, this);
    }
}
