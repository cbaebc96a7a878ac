package PeldaDor;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns parsed expressions into nodes that the engine evaluates on the current row of a result:
 * columns (found by name, and by table alias when qualified), literals and bound parameters,
 * functions, aggregates (on the rows of a group), arithmetic and ||, comparisons, LIKE, IN, IS
 * NULL, NOT and AND/OR. Subclasses change how literals and functions are converted.
 */
public class ExpressionConverter
{
    private final DriverConnectionBase connection;

    public ExpressionConverter()
    {
        this(null);
    }

    /**
     * Functions are those registered on the connection, and ABS.
     */
    public ExpressionConverter(DriverConnectionBase connection)
    {
        this.connection = connection;
    }

    /**
     * Whether the engine evaluates the function: ABS, or one registered on the connection.
     */
    public static boolean hasFunction(DriverConnectionBase connection, String name)
    {
        return "ABS".equalsIgnoreCase(name) || connection.getFunction(name) != null;
    }

    public EvaluationNode convert(Expression expression) throws Exception
    {
        if (expression instanceof LiteralExpression)
        {
            return convertLiteral((LiteralExpression) expression);
        }
        if (expression instanceof BoundValue)
        {
            return new Constant(((BoundValue) expression).getValue());
        }
        if (expression instanceof FunctionColumn)
        {
            return convertFunction((FunctionColumn) expression);
        }
        if (expression instanceof ColumnReferenceItem)
        {
            ColumnReferenceItem item = (ColumnReferenceItem) expression;
            if (item.getExpression() != null || item.getChild() != null)
            {
                return convert(item.getExpression() != null ? item.getExpression() : item.getChild());
            }
            return new ColumnValue(item.getTable(), item.getName());
        }
        if (expression instanceof BinaryExpression)
        {
            BinaryExpression b = (BinaryExpression) expression;
            return new Arithmetic(convert(b.getLeft()), b.getOperator(), convert(b.getRight()));
        }
        if (expression instanceof NegatedExpression)
        {
            return new Not(convert(((NegatedExpression) expression).getOperand()));
        }
        if (expression instanceof OperatorExpression)
        {
            OperatorExpression op = (OperatorExpression) expression;
            if (op.getOperator() == ComparisonOperator.IN && op.getRight() instanceof ListExpression)
            {
                // x IN (a, b) holds as x = a OR x = b does.
                EvaluationNode any = null;
                for (Expression item : ((ListExpression) op.getRight()).getItems())
                {
                    EvaluationNode one = new Comparison(convert(op.getLeft()), ComparisonOperator.EQUAL, convert(item));
                    any = any == null ? one : new Logical(any, LogicalOperator.Or, one);
                }
                return any == null ? new Constant(new SqlValue(java.sql.Types.BOOLEAN, Boolean.FALSE)) : any;
            }
            Comparison c = new Comparison(convert(op.getLeft()), op.getOperator(), convert(op.getRight()));
            c.escape = op.getEscape() == null ? null : convert(op.getEscape());
            return c;
        }
        if (expression instanceof LogicalCondition)
        {
            LogicalCondition range = (LogicalCondition) expression;
            return new Logical(convert(range.getLeft()), range.getOperator(), convert(range.getRight()));
        }
        if (expression instanceof SubqueryExpression)
        {
            throw ErrorFactory.create("The engine cannot evaluate the subquery {0}; only the source runs a subquery used as a value.",
                    ExpressionFormatter.getInstance().formatExpression(expression));
        }
        throw ErrorFactory.create("The engine cannot evaluate the expression: {0}", expression);
    }

    protected EvaluationNode convertLiteral(LiteralExpression expression) throws Exception
    {
        return new Constant(expression.getValue());
    }

    /**
     * ABS is evaluated by AbsFunction, NEGATE (unary minus) as 0 - x, the aggregates by
     * AggregateFunctionNode (COUNT(*) without argument nodes), other functions by the function
     * registered on the connection by their name.
     */
    protected EvaluationNode convertFunction(FunctionColumn expression) throws Exception
    {
        // Window functions are run by the source database only; the engine has no evaluator for them.
        if (expression instanceof WindowFunctionColumn)
        {
            throw ErrorFactory.create(ErrorCategory.STMT, "The window function {0} is computed only by the source database, which cannot run this whole query.", expression.getName());
        }
        ItemList arguments = expression.getArguments();
        List<EvaluationNode> nodes = new ArrayList<EvaluationNode>();
        for (int i = 0; arguments != null && i < arguments.size(); i++)
        {
            if (!(arguments.get(i) instanceof WildcardExpression))
            {
                nodes.add(convert((Expression) arguments.get(i)));
            }
        }
        String name = expression.getName();
        if ("ABS".equalsIgnoreCase(name))
        {
            return new AbsFunction(expression, nodes);
        }
        if ("NEGATE".equalsIgnoreCase(name) && nodes.size() == 1)
        {
            return new Arithmetic(new Constant(new SqlValue(Types.INTEGER, 0)), "-", nodes.get(0));
        }
        if (SqlHelper.isAggregateFunction(name) && !name.toUpperCase().startsWith("JSON_"))
        {
            return new AggregateFunctionNode(expression, name.toUpperCase(), nodes);
        }
        BuiltinFunction function = connection == null ? null : connection.getFunction(expression.getName());
        if (function == null)
        {
            throw ErrorFactory.create(new ErrorInfo(393217, "Column or function '" + expression.getName() + "' is not recognized"));
        }
        return new Call(function, nodes);
    }

    /**
     * A call of a registered function on the values of its arguments.
     */
    static class Call implements EvaluationNode
    {
        private final BuiltinFunction function;
        private final List<EvaluationNode> arguments;

        Call(BuiltinFunction function, List<EvaluationNode> arguments)
        {
            this.function = function;
            this.arguments = arguments;
        }

        public Object evaluate(ExpressionContext xc, ExecResult rs) throws Exception
        {
            Object[] values = new Object[arguments.size()];
            for (int i = 0; i < values.length; i++)
            {
                values[i] = arguments.get(i).evaluate(xc, rs);
            }
            return function.evaluate(xc, values);
        }

        public TypeDescriptor resolveType(ExpressionContext xc)
        {
            return new TypeDescriptor(function.sqlType, 0);
        }
    }

    static class Constant implements EvaluationNode
    {
        private final SqlValue value;

        Constant(SqlValue value)
        {
            this.value = value;
        }

        public Object evaluate(ExpressionContext xc, ExecResult rs)
        {
            return value.getObject();
        }

        public TypeDescriptor resolveType(ExpressionContext xc)
        {
            return new TypeDescriptor(value.getType(), 0);
        }
    }

    /**
     * A column of the row; a qualified column matches the table alias (or name) of the result's
     * column. A name that matches no column, or several when unqualified, is an error.
     */
    static class ColumnValue implements EvaluationNode
    {
        private final TableReference table;
        private final String name;
        private TypeDescriptor type = new TypeDescriptor(Types.OTHER, 0);

        ColumnValue(TableReference table, String name)
        {
            this.table = table;
            this.name = name;
        }

        int indexIn(ExecResult rs) throws Exception
        {
            String qualifier = table == null ? null : (table.getAlias() != null ? table.getAlias() : table.getName());
            ColumnDescriptor[] columns = rs.getColumns();
            int found = -1;
            // A column is known by its label; by the name of the column it reads (a derived table's
            // column under an alias) only when no label matches.
            for (int pass = 0; pass < 2 && found < 0; pass++)
            {
                for (int i = 0; i < columns.length; i++)
                {
                    ColumnDescriptor c = columns[i];
                    boolean nameMatches = StringUtil.equalsIgnoreCase(name, pass == 0 ? c.getLabel() : c.getName());
                    // A column that tells no table matches any qualifier.
                    boolean tableMatches = qualifier == null || StringUtil.equalsIgnoreCase(qualifier, c.getTableAlias())
                            || (c.getTableAlias() == null && (c.getTableName() == null || StringUtil.equalsIgnoreCase(qualifier, c.getTableName())));
                    if (nameMatches && tableMatches)
                    {
                        if (found >= 0)
                        {
                            throw ErrorFactory.create(new ErrorInfo(393217, "Ambiguous column name '" + name + "'"));
                        }
                        found = i;
                    }
                }
            }
            if (found < 0)
            {
                throw ErrorFactory.create(new ErrorInfo(393217, "Column '" + (qualifier == null ? name : qualifier + "." + name) + "' is not recognized"));
            }
            return found;
        }

        public Object evaluate(ExpressionContext xc, ExecResult rs) throws Exception
        {
            int i = indexIn(rs);
            type = new TypeDescriptor(rs.getColumns()[i].getType(), rs.getColumns()[i].getScale());
            return rs.getObject(i);
        }

        /**
         * The type of the column found in the last row evaluated.
         */
        public TypeDescriptor resolveType(ExpressionContext xc)
        {
            return type;
        }
    }

    /**
     * The SQL type of a value the engine computed.
     */
    static int typeOf(Object value)
    {
        return value instanceof Integer || value instanceof Short || value instanceof Byte ? Types.INTEGER
                : value instanceof Long ? Types.BIGINT : value instanceof Double || value instanceof Float ? Types.DOUBLE
                : value instanceof Number ? Types.DECIMAL : value instanceof Boolean ? Types.BOOLEAN
                : value instanceof String ? Types.VARCHAR : Types.OTHER;
    }

    /**
     * An operator on the values of two operands; a condition unless a subclass says otherwise.
     */
    abstract static class Operation implements EvaluationNode
    {
        private final EvaluationNode left;
        private final EvaluationNode right;

        Operation(EvaluationNode left, EvaluationNode right)
        {
            this.left = left;
            this.right = right;
        }

        public Object evaluate(ExpressionContext xc, ExecResult rs) throws Exception
        {
            return apply(left.evaluate(xc, rs), right.evaluate(xc, rs), xc, rs);
        }

        abstract Object apply(Object a, Object b, ExpressionContext xc, ExecResult rs) throws Exception;

        public TypeDescriptor resolveType(ExpressionContext xc)
        {
            return new TypeDescriptor(Types.BOOLEAN, 0);
        }
    }

    /**
     * An arithmetic operation (+, -, *, /, %) or || of two values; null when either is null.
     */
    static class Arithmetic extends Operation
    {
        private final String operator;
        private int type = Types.OTHER;

        Arithmetic(EvaluationNode left, String operator, EvaluationNode right)
        {
            super(left, right);
            this.operator = operator;
        }

        Object apply(Object a, Object b, ExpressionContext xc, ExecResult rs)
        {
            Object value = a == null || b == null ? null : (xc == null ? new ValueOperations() : xc.getOperations()).calculate(operator, a, b);
            type = value == null ? type : typeOf(value);
            return value;
        }

        @Override
        public TypeDescriptor resolveType(ExpressionContext xc)
        {
            return new TypeDescriptor("||".equals(operator) ? Types.VARCHAR : type, 0);
        }
    }

    /**
     * NOT of a condition; NOT of unknown (null) is unknown.
     */
    static class Not implements EvaluationNode
    {
        private final EvaluationNode operand;

        Not(EvaluationNode operand)
        {
            this.operand = operand;
        }

        public Object evaluate(ExpressionContext xc, ExecResult rs) throws Exception
        {
            Boolean value = (Boolean) operand.evaluate(xc, rs);
            return value == null ? null : !value;
        }

        public TypeDescriptor resolveType(ExpressionContext xc)
        {
            return new TypeDescriptor(Types.BOOLEAN, 0);
        }
    }

    /**
     * A comparison with a NULL side is unknown (null). Numbers compare by value, other values by
     * their natural order, values of different kinds as text; LIKE matches the text of the value.
     */
    static class Comparison extends Operation
    {
        private final ComparisonOperator operator;
        /** The ESCAPE character of LIKE, or null. */
        EvaluationNode escape;

        Comparison(EvaluationNode left, ComparisonOperator operator, EvaluationNode right)
        {
            super(left, right);
            this.operator = operator;
        }

        Object apply(Object a, Object b, ExpressionContext xc, ExecResult rs) throws Exception
        {
            if (operator == ComparisonOperator.IS)
            {
                return a == null && b == null;
            }
            if (a == null || b == null)
            {
                return null;
            }
            if (operator == ComparisonOperator.LIKE)
            {
                Object e = escape == null ? null : escape.evaluate(xc, rs);
                return WildcardMatcher.matches(a.toString(), StringUtil.toLikePattern(b.toString(), e == null ? null : e.toString()));
            }
            int c = compare(a, b);
            switch (operator)
            {
            case EQUAL:
                return c == 0;
            case NOT_EQUAL:
                return c != 0;
            case SMALLER:
                return c < 0;
            case SMALLER_EQUAL:
                return c <= 0;
            case BIGGER:
                return c > 0;
            case BIGGER_EQUAL:
                return c >= 0;
            default:
                throw ErrorFactory.create("The engine cannot evaluate the operator {0}", operator);
            }
        }

        @SuppressWarnings("unchecked")
        static int compare(Object a, Object b)
        {
            if (a instanceof Number && b instanceof Number)
            {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            }
            if (a instanceof Comparable && a.getClass() == b.getClass())
            {
                return ((Comparable<Object>) a).compareTo(b);
            }
            if (a instanceof byte[] && b instanceof byte[])
            {
                // Binary values compare byte by byte, unsigned.
                return java.util.Arrays.compareUnsigned((byte[]) a, (byte[]) b);
            }
            return a.toString().compareTo(b.toString());
        }
    }

    /**
     * AND and OR with SQL's unknown (null): false AND unknown is false, true OR unknown is true.
     */
    static class Logical extends Operation
    {
        private final LogicalOperator operator;

        Logical(EvaluationNode left, LogicalOperator operator, EvaluationNode right)
        {
            super(left, right);
            this.operator = operator;
        }

        Object apply(Object a, Object b, ExpressionContext xc, ExecResult rs)
        {
            boolean decisive = operator == LogicalOperator.Or;
            if (Boolean.valueOf(decisive).equals(a) || Boolean.valueOf(decisive).equals(b))
            {
                return decisive;
            }
            if (a == null || b == null)
            {
                return null;
            }
            return !decisive;
        }
    }
}
