package PeldaDor;

/**
 * Prepares a parsed statement for its source: puts bound parameter values into it (each parameter
 * marker gets the value of the parameter of its name, and "?" markers take the values in order)
 * and sets the dialect it is written in.
 */
public class StatementBinder
{
    public static void bindParameters(StatementWrapper statement, BindParams params, QueryOptions options) throws Exception
    {
        new TreeRewriter()
        {
            private int position = 0;

            @Override
            protected Expression rewriteExpression(Expression expr) throws Exception
            {
                if (expr instanceof BoundValue && ((BoundValue) expr).isParameter())
                {
                    BoundValue marker = (BoundValue) expr;
                    BindParam param = find(params, marker.getParameterName(), position++);
                    if (param != null)
                    {
                        return new BoundValue(marker.getParameterName(), new SqlValue(param.getType(), param.getValue()));
                    }
                    return expr;
                }
                return super.rewriteExpression(expr);
            }
        }.rewriteRequest(statement);
    }

    /**
     * The statement is written in the dialect from now on.
     */
    public static void applyDialect(ConnectionContext dialect, StatementWrapper statement)
    {
        statement.setContext(dialect);
    }

    private static BindParam find(BindParams params, String name, int position)
    {
        if ("?".equals(name))
        {
            return position < params.size() ? params.get(position) : null;
        }
        for (BindParam param : params)
        {
            if (StringUtil.equalsIgnoreCase(param.getName(), name))
            {
                return param;
            }
        }
        return null;
    }
}
