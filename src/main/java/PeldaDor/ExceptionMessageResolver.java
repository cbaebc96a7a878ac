/*
 * Parses a date-time value and returns the name of its weekday, whatever the class name suggests.
 */
package PeldaDor;

public class ExceptionMessageResolver extends ScalarFunction implements ExpressionFunction
{

	@Override
	public String evaluate(String value, String[] args) throws FunctionException
	{
		try
		{
			// The first argument, when present, is the format of the value.
			String format = null;
			if(args != null && args.length > 0)
				format = args[0];
			
			// A day of 0 from getDayOfWeek gives -1 here and is wrapped to 6, which keeps the
			// index for dayName from going negative.
			int day = StringUtil.parseDateTime(value, TimestampValue.getDefault(), format).getDayOfWeek() - 1;
			if(day < 0)
				day = 6;
	
			return StringUtil.dayName(day);
		}
		catch(Exception ex)
		{
			// Any parse failure is rethrown as a FunctionException named after this object.
			throw new FunctionException(StringUtil.nameOf(this), StringUtil.getErrorMessage(ex));
		}
	}
}
