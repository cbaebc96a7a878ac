package PeldaDor;

/**
 * operand IN (value, value, ...), built as the parser builds a literal IN list: the condition an
 * IN (SELECT ...) becomes once the subquery has been run.
 */
public class InListPredicate extends OperatorExpression
{
    private final ItemList<Expression> values;

    public InListPredicate(Expression operand, ComparisonOperator operator, ItemList<Expression> values)
    {
        super(operand, operator, new ListExpression(values.toArray(new Expression[values.size()])));
        this.values = values;
    }

    public Expression getOperand()
    {
        return getLeft();
    }

    public ItemList<Expression> getValues()
    {
        return values;
    }
}
