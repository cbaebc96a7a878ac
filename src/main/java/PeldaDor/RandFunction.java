/*
 * Evaluates RAND. With no parameters it returns an unseeded random number as text; otherwise it
 * parses the first parameter as an integer seed.
 */
package PeldaDor;

public class RandFunction extends ScalarFunction implements ExpressionFunction {
	@Override
    public String evaluate(String[] params) throws FunctionException {
        if (params.length == 0) {
            return FunctionSupport.random() + "";
        }

        // A one-element array serves as the out parameter for the parsed seed, and any parameters
        // after the first are ignored.
        int[] seed = new int[1];
        if (!FunctionSupport.tryParseInt(params[0], seed)) {
            FunctionSupport.invalidArgument("RAND", params[0]);
        }
        
        return FunctionSupport.seededRandom(seed[0]) + "";
    }
}
