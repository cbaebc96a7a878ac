package PeldaDor;

/**
 * Identifier translation function.
 *
 */
public class IdentifierTranslator extends AbstractFunction implements
		ExpressionFunction {

	/**
	 * args is ignored; only metadata is transformed.
	 */
	@Override
	public String translate(String metadata, String[] args)
			throws FunctionException {
		return StringUtil.transform(metadata);
	}


}
