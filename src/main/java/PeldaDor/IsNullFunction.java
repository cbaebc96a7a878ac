package PeldaDor;

/**
 * Class IsNullFunction returns the first value unless it is null or empty, otherwise the second value.
 */
public class IsNullFunction extends ScalarFunction implements ExpressionFunction
{

    @Override
    public String evaluate(String[] args) throws FunctionException
    {
        // Exactly two arguments are required.
        if (args.length != 2)
        {
            throw ErrorFactory.create("isnull", "Two parameters are required.", new Object[0]);
        }
        // A null or empty first argument gives the second, which may itself be null.
        if (args[0] == null || args[0].length() <= 0)
        {
            return args[1];
        }
        return args[0];
    }

}
