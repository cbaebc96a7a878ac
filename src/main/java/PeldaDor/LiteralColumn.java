package PeldaDor;

/**
 * A select item or SET value that is a literal.
 */
public class LiteralColumn extends ColumnExpression
{
    public LiteralColumn(LiteralExpression literal)
    {
        super(null, literal);
    }
}
