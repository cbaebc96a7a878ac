package PeldaDor;

/**
 * Converts an angle in radians to degrees.
 */
public class RadiansToDegreesFunction extends ScalarFunction {

    /**
     * Creates the DEGREES function.
     */
    public RadiansToDegreesFunction() {
        super("DEGREES", 8, 1, 1);
    }

    /**
     * Calculates the DEGREES function.
     */
    @Override
    public Object evaluate(FunctionRuntime runtime, Object[] args)
        throws Exception {
        checkArguments(args);
        if (isNull(args[0])) {
            return null;
        }
        // A non-null argument is converted to double, with 0.0 as the fallback, and multiplied by
        // 180/π; π radians gives 180.
        return valueConverter.toDouble(args[0], 0.0) * 57.29577951308232;
    }

}
