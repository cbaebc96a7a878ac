package PeldaDor;

/**
 * Gives a statement as the source's dialect reads it: its text parsed again in that dialect.
 */
public class StatementExpander
{
    public static StatementWrapper expand(StatementWrapper statement, ConnectionContext dialect) throws Exception
    {
        return StatementWrapper.parseStatements(statement.getSql(), dialect)[0];
    }
}
