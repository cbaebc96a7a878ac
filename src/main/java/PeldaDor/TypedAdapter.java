package PeldaDor;

/**
 * Base of the adapters between a source type S and a target type T with values of type V.
 */
class TypedAdapter<S, V, T> {

    protected final AdapterContext context;

    TypedAdapter(AdapterContext context) {
        this.context = context;
    }
}
