package PeldaDor;

public class ExceptionMessageResolver extends ScalarFunction implements ExpressionFunction
{

	@Override
	public String evaluate(String expressionName, String[] expressionArgs) throws FunctionException
	{
		try
		{
			// The first argument, when present, is the text to parse.
			String timestampStr = null;
			if(expressionArgs != null && expressionArgs.length > 0)
				timestampStr = expressionArgs[0];
			
			// The day of week is shifted down by one, and a result below zero wraps to 6. Example:
			// day 1 gives 0, day 0 gives 6.
			int lastResult = StringUtil.parseDateTime(expressionName, TimestampValue.getDefault(), timestampStr).getDayOfWeek() - 1;
			if(lastResult < 0)
				lastResult = 6;
	
			return StringUtil.dayName(lastResult);
		}
		catch(Exception ex)
		{
			throw new FunctionException(StringUtil.nameOf(this), StringUtil.getErrorMessage(ex));
		}
	}
}
