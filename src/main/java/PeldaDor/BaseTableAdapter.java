/*
 * Adapter over AdapterSource and AdapterTarget whose constructor only hands the context to
 * TypedAdapter.
 */
package PeldaDor;

class BaseTableAdapter extends TypedAdapter<AdapterSource, Object, AdapterTarget> implements Adapter {

    public BaseTableAdapter(AdapterContext context) {
        super(context);
    }
}
