/*
 * Expression function that returns the sine, in radians, of its single numeric argument.
 */
package PeldaDor;

public class SinFunction extends ScalarFunction implements ExpressionFunction {

    @Override
    public String evaluate(String[] args) throws FunctionException {
        if (args.length != 1) {
            throw ErrorFactory.create("SIN", "You must set one parameter.",
                    new Object[0]);
        }
        double[] value = new double[1];
        if (!FunctionSupport.tryParse(args[0], value)) {
            FunctionSupport.invalidArgument("SIN", args[0]);
        }
        // The result is Java's double text form, so an argument of 0 gives "0.0".
        return "" + Math.sin(value[0]);
    }
}
