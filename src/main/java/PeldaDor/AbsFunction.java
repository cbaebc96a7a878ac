package PeldaDor;

import java.util.List;

/***
 * Returns the absolute value of the argument <p/>
 */
public final class AbsFunction extends FunctionNode {
    /**
     * Type of the first argument, resolved once and reused.
     */
    private TypeDescriptor resolvedExpression;

    /**
     * Construct the absolute value expression
     * 
     * @param column
     * @param arguments The absolute argument's value
     */
    public AbsFunction(FunctionColumn column, List<EvaluationNode> arguments) {
        super(column, "ABS", arguments);
    }

    /**
     * Returns the absolute value of the argument <p/>
     */
    @Override
    public Object evaluate(ExpressionContext xc, ExecResult rs) throws Exception {
        Object v = super.evaluate(xc, rs);
        // A null argument yields a null result.
        if (v == null)
            return null;

        TypeDescriptor e = resolveType(xc);
        return xc.getOperations().absolute(v, e.typeCode, e.scale, null);
    }

    @Override
    public TypeDescriptor resolveType(ExpressionContext xc) throws Exception {
        // Resolved on first use. Throws when there is no argument or its type cannot be resolved.
        if (resolvedExpression == null) {
            if (getArgumentCount() > 0)
                resolvedExpression = getArgument(0).resolveType(xc);
            if (resolvedExpression == null)
                throw ErrorFactory.create(ErrorCategory.SQL, "Invalid {0} expression.", new Object[]{"ABS"});
        }
        return resolvedExpression;
    }
}
