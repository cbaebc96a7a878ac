package PeldaDor;

import java.util.List;

/***
 * Returns the absolute value of the argument <p/>
 */
public final class AbsFunction extends FunctionNode {
    /**
     * Type of the first argument, resolved once and reused.
     */
    private TypeDescriptor resolvedType;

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
        Object value = super.evaluate(xc, rs);
        // A null argument yields a null result.
        if (value == null)
            return null;

        TypeDescriptor type = resolveType(xc);
        return xc.getOperations().absolute(value, type.typeCode, type.scale, null);
    }

    @Override
    public TypeDescriptor resolveType(ExpressionContext xc) throws Exception {
        // Resolved on first use. Throws when there is no argument or its type cannot be resolved.
        if (resolvedType == null) {
            if (getArgumentCount() > 0)
                resolvedType = getArgument(0).resolveType(xc);
            if (resolvedType == null)
                throw ErrorFactory.create(ErrorCategory.SQL, "Invalid {0} expression.", new Object[]{"ABS"});
        }
        return resolvedType;
    }
}
