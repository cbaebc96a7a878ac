package PeldaDor;

import java.sql.Types;

/**
 * Converts an angle in radians to degrees.
 */
public class RadiansToDegreesFunction extends BuiltinFunction {

    /**
     * Creates the DEGREES function.
     */
    public RadiansToDegreesFunction() {
        super("DEGREES", Types.DOUBLE, 1, 1);
    }

    /**
     * Calculates the DEGREES function.
     */
    @Override
    public Object evaluate(EvaluationContext runtime, Object[] args)
        throws Exception {
        checkArgs(args);
        if (isNull(args[0])) {
            return null;
        }
        // A non-null argument is converted to double, with 0.0 as the fallback, and multiplied by
        // 180/π; π radians gives 180.
        return valueConverter.toDouble(args[0], 0.0) * 57.29577951308232;
    }

}
