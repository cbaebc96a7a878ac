package PeldaDor;

/**
 * Puts a query's parameter values into the query before the engine runs it, so the conditions
 * the engine evaluates itself see them; the parts it pushes down still carry the values along.
 */
public class ParameterResolver
{
    /**
     * True when the query was given parameter values.
     */
    public static boolean resolve(StatementWrapper query, BindParams params, QueryOptions options) throws Exception
    {
        if (params == null || params.size() == 0)
        {
            return false;
        }
        StatementBinder.bindParameters(query, params, options);
        return true;
    }
}
