/*
 * Contract for a pluggable step that rewrites expressions, matches join operands against pivot
 * expressions and collects columns, with readiness and enabled checks and a listener.
 */
package PeldaDor;

import java.util.List;

public interface SqlRewriteHook
{
	void setListener(RewriteListener listener);
	boolean isReady();
    Expression rewriteExpression(Expression expr) throws Exception;
    boolean isEnabled(); 
    boolean matchesJoin(Expression leftOperand, Expression rightOperand, List<Expression> pivotExprs) throws Exception;
    boolean shouldAccept(boolean value);
    void collectColumns(Expression expr, List<Expression> columns)throws Exception;
}
