/*
 * Scalar function that returns StringUtil.transform of its metadata string and ignores the
 * argument array.
 */
package PeldaDor;

/**
 * Identifier translation function.
 *
 */
public class IdentifierTranslator extends ScalarFunction implements
		ExpressionFunction {

	@Override
	public String evaluate(String metadata, String[] args)
			throws FunctionException {
		return StringUtil.transform(metadata);
	}


}
