package PeldaDor;

import java.util.List;

/**
 * Callback contract for rewriting expressions; the rewrite, join and collect methods may throw.
 */
public interface SqlRewriteHook
{
	void setListener(RewriteListener listener);
	boolean isReady();
    SqlExpression rewriteExpression(SqlExpression pExpr) throws Exception;
    boolean isEnabled(); 
    boolean matchesJoin(SqlExpression leftOperand, SqlExpression rightOperand, List<SqlExpression> aPivotExprList) throws Exception;
    boolean shouldAccept(boolean value);
    void collectColumns(SqlExpression expr, List<SqlExpression> colList)throws Exception;
}
