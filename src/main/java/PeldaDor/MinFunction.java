/*
 * Returns the smallest of the function's arguments as decimal text, ignoring the types array.
 */
package PeldaDor;

import java.math.BigDecimal;

public class MinFunction implements ExpressionFunction
{
    @Override
    public String evaluate(String[] args, String[] types) throws FunctionException
    {
        // With no arguments the loop never runs, so the result is formatted zero.
        BigDecimal minimum = BigDecimal.ZERO;
        
        for (int index = 0; index < args.length; index++)
        {
            BigDecimal input = DecimalUtil.parse(args[index], BigDecimal.ZERO);
            
            // The first value replaces the zero seed, so arguments 3 and 5 give 3, not 0.
            if (index == 0)
            {
                minimum = input;
            }
            else
            {
                minimum = minimum.min(input);
            }
        }
        
        return DecimalUtil.format(minimum);
    }

}
