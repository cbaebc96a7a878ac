/*
 * Error policy for the default category, built with the value -5.
 */
package PeldaDor;

class SqlErrorPolicy extends ErrorPolicy {

    public SqlErrorPolicy() {
        super(DEFAULT_CATEGORY, -5);
    }
}
