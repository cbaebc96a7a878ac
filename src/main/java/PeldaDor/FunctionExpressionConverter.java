/*
 * Turns parsed function calls into evaluation nodes. A call whose name matches an entry of
 * FunctionNames.NAMES, ignoring case, has each argument converted through convert and becomes a
 * FunctionNode, or an AggregateFunctionNode for the five JSON aggregate names. Any other name
 * yields a DummyFunctionNode, and literals convert to null.
 */
package PeldaDor;

import java.util.ArrayList;
import java.util.List;

class FunctionExpressionConverter extends ExpressionConverter {

    @Override
    protected EvaluationNode convertLiteral(LiteralExpression expression) throws Exception {
        return null;
    }

    @Override
    protected EvaluationNode convertFunction(FunctionColumn expression) throws Exception {
        String name = expression.getName();
        ItemList arguments = expression.getArguments();
        // A linear scan in which the first entry that matches ends the search.
        for (int i = 0; i < FunctionNames.NAMES.length; i++) {
            if (StringUtil.equalsIgnoreCase(FunctionNames.NAMES[i], name)) {
                List expressionNodes = new ArrayList(arguments.size());
                for (int j = 0; j < arguments.size(); j++) {
                    expressionNodes.add(convert((Expression) arguments.get(j)));
                }
                if (StringUtil.equalsIgnoreCase("JSON_EXTRACT", name) ||
                        StringUtil.equalsIgnoreCase("JSON_COUNT", name) ||
                        StringUtil.equalsIgnoreCase("JSON_SUM", name) ||
                        StringUtil.equalsIgnoreCase("JSON_MIN", name) ||
                        StringUtil.equalsIgnoreCase("JSON_MAX", name))
                    return new AggregateFunctionNode(expression, name, expressionNodes);
                else
                    return new FunctionNode(expression, FunctionNames.NAMES[i], expressionNodes);
            }
        }
        return new DummyFunctionNode();
    }

    class DummyFunctionNode extends FunctionNode {

        public DummyFunctionNode() {
            super(null, null, null);
        }

        @Override
        public ValueExpression evaluate(ExpressionContext context, ExecResult rs) throws Exception {
            // Evaluates to the same constant no matter what arguments or context it is given.
            return new ConstantNode("Dummy", 0, 0, 0);
        }
    }
}
