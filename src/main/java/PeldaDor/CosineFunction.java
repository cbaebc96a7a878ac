/*
 * Computes the cosine of the first argument for COS and returns it as text.
 */
package PeldaDor;

/**
 * get cosine.
 */
public class CosineFunction extends ScalarFunction implements ExpressionFunction {
    @Override
    public String evaluate(String[] args) throws FunctionException {
        if (args.length < 1) {
            throw ErrorFactory.create("COS",
                    "You must set one parameter.", new Object[0]);
        }

        // A one-element array serves as an out-parameter that tryParse fills.
        double value[] = new double[1];
        if (!FunctionSupport.tryParse(args[0], value)) {
            FunctionSupport.invalidArgument("COS", args[0]);
        }
        // Math.cos works in radians, so input 0 returns "1.0".
        return Math.cos(value[0]) + "";
    }
}
