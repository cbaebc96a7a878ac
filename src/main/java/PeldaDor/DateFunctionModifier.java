/*
 * Rewrites query tree nodes as a TreeRewriter walks them. Columns that call escaped scalar
 * functions (names starting with "fn ") get a target function name, with TIMESTAMPADD and
 * TIMESTAMPDIFF also having their unit argument converted. Comparisons can take two steps: when a
 * connection property allows it, CAST-of-timestamp criteria are reshaped first; then comparisons
 * against date functions become comparisons against the bounds of the interval that DateIntervals
 * resolves. Both overrides pass the result to the superclass so the walk continues. rewriteColumn
 * reads an option from the connection, so setConnection must be called before columns are
 * rewritten; copy carries the connection into a fresh instance.
 */
package PeldaDor;

import java.sql.Types;

/**
 * Maps escaped scalar functions to their target names and rewrites
 * comparisons against date functions into range conditions.
 */
public class DateFunctionModifier extends TreeRewriter {

    /**
     * Connection state.
     */
    protected DriverConnectionBase connection;

    /**
     * Set connection state.
     */
    public void setConnection(DriverConnectionBase connection) {
        this.connection = connection;
    }

    /**
     * Renames escaped scalar functions. A non-empty outputName causes the item to be rebuilt as a
     * new FunctionColumn; otherwise the original item passes through unchanged.
     */
    @Override
    protected ColumnReferenceItem rewriteColumn(ColumnReferenceItem item) throws Exception {
        // The AllowScalarFunctions option counts as true when unset. Only FunctionColumn items
        // that report isFunction are considered, so plain columns skip straight to the superclass.
        if (connection.getBooleanOption(ConfigOption.AllowScalarFunctions, true)
                && (item instanceof FunctionColumn) && ((FunctionColumn) item).isFunction()) {
            String functionName = item.getName();
            // An empty name here means "no mapping". It stays empty for names without the "fn "
            // prefix, so those items are never rebuilt.
            String outputName = "";
            ItemList params = ((FunctionColumn) item).getArguments();
            // The prefix is always stripped, even when no rename applies. For example, "fn ABS"
            // yields "ABS", which is non-empty, so the column is rebuilt as ABS. "fn ucase" yields
            // "ucase", which matches case-insensitively and becomes "UPPER".
            if (functionName.startsWith("fn ")) {
                outputName = functionName.substring("fn ".length(),
                        functionName.length());
                if (StringUtil.equalsIgnoreCase("UCASE", outputName)) {
                    outputName = "UPPER";
                } else if (StringUtil.equalsIgnoreCase("LCASE", outputName)) {
                    outputName = "LOWER";
                } else if (StringUtil.equalsIgnoreCase("TIMESTAMPADD", outputName)) {
                    outputName = "DATEADD";
                    // The unit argument is replaced inside params itself, and the same list is
                    // then handed to the new FunctionColumn.
                    mapTimestampUnit(params);
                } else if (StringUtil.equalsIgnoreCase("TIMESTAMPDIFF", outputName)) {
                    outputName = "DATEDIFF";
                    mapTimestampUnit(params);
                }
            }
            if (!StringUtil.isNullOrEmpty(outputName)) {
                // The alias and binding of the original column are kept; only the name changes.
                item = new FunctionColumn(outputName, item.getAlias(), params,
                        ((FunctionColumn) item).getBinding());
            }
        }
        return super.rewriteColumn(item);
    }

    /**
     * Only OperatorExpression conditions are rewritten; any other condition type goes to the
     * superclass as is.
     */
    @Override
    protected Condition rewriteCondition(Condition condition)
             throws Exception {
        OperatorExpression compCond = null;
        if (condition instanceof OperatorExpression) {
            // The CAST adjustment is off unless this boolean connection property is true. It runs
            // before transformComparison, so the date-interval rewrite sees the adjusted operands.
            if (connection != null && connection.getBooleanProperty("EnablePowerBICriteriaModifier", false)) {
                condition = adjustCastCriteria((OperatorExpression) condition);
            }
            compCond = (OperatorExpression) condition;
            condition = transformComparison(compCond);
        }
        return super.rewriteCondition(condition);
    }

    /**
     * Rewrites a comparison against a date function into a comparison
     * against the bounds of the function's date interval. The operator of
     * the comparison has to be one of &gt;, &lt;, and =; equality becomes
     * an and-chained pair of comparisons.
     *
     * @param compCond The comparison to rewrite
     * @return The rewritten condition, or the given comparison if unchanged.
     */
    protected Condition transformComparison(OperatorExpression compCond)
             throws Exception {
        Expression leftEx;
        Expression rightEx;
        DateInterval interval;
        ComparisonOperator op = compCond.getOperator();
        BoundValue startPt = null, endPt = null;
        boolean startPtExists = false, endPtExists = false;
        Condition resultComp = null;
        leftEx = compCond.getLeft();
        rightEx = compCond.getRight();

        // For <, a function on the left contributes its interval end and one on the right its
        // interval start. So f < v becomes end <= v, v < f becomes v < start, and f1 < f2 becomes
        // end1 <= start2.
        if (op == ComparisonOperator.SMALLER) {
            if (leftEx instanceof FunctionColumn) {
                interval = DateIntervals.fromFunction((FunctionColumn) leftEx, connection);
                if (interval != null) {
                    startPt = interval.getEnd();
                    startPtExists = true;
                }
            }

            if (rightEx instanceof FunctionColumn) {
                interval = DateIntervals.fromFunction((FunctionColumn) rightEx, connection);
                if (interval != null) {
                    endPt = interval.getStart();
                    endPtExists = true;
                }
            }

            // Each branch keeps the original quantifier and escape; only the operands and possibly
            // the operator change.
            if (startPtExists && !endPtExists) {
                resultComp = new OperatorExpression(startPt,
                        ComparisonOperator.SMALLER_EQUAL,
                        compCond.getQuantifier(), rightEx, compCond.getEscape());
            } else if (!startPtExists && endPtExists) {
                resultComp = new OperatorExpression(leftEx, op, compCond.getQuantifier(),
                        endPt, compCond.getEscape());
            } else if (startPtExists && endPtExists) {
                resultComp = new OperatorExpression(startPt,
                        ComparisonOperator.SMALLER_EQUAL,
                        compCond.getQuantifier(), endPt, compCond.getEscape());
            }

        } else if (op == ComparisonOperator.BIGGER) {
            // For >, a function on the left contributes its start and one on the right its end. So
            // f > v becomes start > v, v > f becomes v >= end, and f1 > f2 becomes start1 >= end2.
            if (leftEx instanceof FunctionColumn) {
                interval = DateIntervals.fromFunction((FunctionColumn) leftEx, connection);
                if (interval != null) {
                    startPt = interval.getStart();
                    startPtExists = true;
                }
            }

            if (rightEx instanceof FunctionColumn) {
                interval = DateIntervals.fromFunction((FunctionColumn) rightEx, connection);
                if (interval != null) {
                    endPt = interval.getEnd();
                    endPtExists = true;
                }
            }

            if (startPtExists && !endPtExists) {
                resultComp = new OperatorExpression(startPt, op, compCond.getQuantifier(),
                        rightEx, compCond.getEscape());
            } else if (!startPtExists && endPtExists) {
                resultComp = new OperatorExpression(leftEx,
                        ComparisonOperator.BIGGER_EQUAL,
                        compCond.getQuantifier(), endPt, compCond.getEscape());
            } else if (startPtExists && endPtExists) {
                resultComp = new OperatorExpression(startPt,
                        ComparisonOperator.BIGGER_EQUAL,
                        compCond.getQuantifier(), endPt, compCond.getEscape());
            }
        } else if (op == ComparisonOperator.EQUAL) {
            // Equality against a date function becomes
            // start <= value and value < end.

            if (leftEx instanceof FunctionColumn) {
                // An equality needs both bounds of the interval, so both are read here and only
                // the side flag records which operand was the function.
                interval = DateIntervals.fromFunction((FunctionColumn) leftEx,
                        connection);
                if (interval != null) {
                    startPt = interval.getStart();
                    endPt = interval.getEnd();
                    startPtExists = true;
                }
            }

            if (rightEx instanceof FunctionColumn) {
                interval = DateIntervals.fromFunction((FunctionColumn) rightEx, connection);
                if (interval != null) {
                    startPt = interval.getStart();
                    endPt = interval.getEnd();
                    endPtExists = true;
                }
            }

            // With the function on the left, the other operand v is tested as v >= start AND v <
            // end, which is a half-open range over the interval.
            if (startPtExists && !endPtExists) {
                OperatorExpression leftCompCond = new OperatorExpression(rightEx,
                        ComparisonOperator.BIGGER_EQUAL,
                        compCond.getQuantifier(), startPt,
                        compCond.getEscape());
                OperatorExpression rightCompCond = new OperatorExpression(
                        rightEx,
                        ComparisonOperator.SMALLER,
                        compCond.getQuantifier(), endPt,
                        compCond.getEscape());
                resultComp = new LogicalCondition(leftCompCond,
                        LogicalOperator.And, rightCompCond);
            } else if (!startPtExists && endPtExists) {
                // This mirrors the case above with the function on the right; leftEx is the
                // operand placed inside the range.
                OperatorExpression leftCompCond = new OperatorExpression(leftEx,
                        ComparisonOperator.BIGGER_EQUAL,
                        compCond.getQuantifier(), startPt,
                        compCond.getEscape());
                OperatorExpression rightCompCond = new OperatorExpression(leftEx,
                        ComparisonOperator.SMALLER,
                        compCond.getQuantifier(), endPt,
                        compCond.getEscape());

                resultComp = new LogicalCondition(leftCompCond,
                        LogicalOperator.And, rightCompCond);
            } else if (startPtExists && endPtExists) {
                // When both sides resolve to intervals, equality is rejected. The bounds just read
                // from the right side would already have replaced those from the left.
                throw ErrorFactory.create(
                        "Equals is not supported in date literals.");
            }
        }

        // Any other operator, and any comparison where no operand resolved to an interval, returns
        // the original object untouched.
        return resultComp != null ? resultComp : compCond;
    }

    /**
     * Creates a new instance of the same class, with the same connection.
     *
     * @param toClone The source object
     * @return A new instance of the source object's class, or null
     */
    public static DateFunctionModifier copy(
         DateFunctionModifier toClone) throws Exception {
        // A null source yields null rather than an error.
        if (toClone == null) {
            return null;
        } else {
            // Reflection creates an instance of the runtime subclass, which therefore needs a
            // no-argument constructor. Only the connection is carried over.
            DateFunctionModifier copy = toClone.getClass().getDeclaredConstructor().newInstance();
            copy.setConnection(toClone.connection);
            return copy;
        }
    }

    /**
     * Rewrites a comparison of a CAST of a timestamp against time values on
     * 1899-12-30 into a comparison of the cast argument against CASTs of the
     * time parts.
     *
     * @param criteria The comparison to adjust
     * @return The adjusted comparison, or the given one if unchanged
     */
    private static OperatorExpression adjustCastCriteria(OperatorExpression criteria) throws Exception {
        Expression newLeft, newRight;
        Expression left = criteria.getLeft();
        Expression right = criteria.getRight();
        // This applies only when the left side is a CAST call and the right side is either a
        // single bound value or a list.
        if (left instanceof FunctionColumn
                && StringUtil.equalsIgnoreCase("CAST", ((FunctionColumn) left).getName())
                && (right instanceof BoundValue || right instanceof ListExpression)) {
            FunctionColumn leftFn = (FunctionColumn) left;
            // At least two arguments are required before the cast types are examined.
            if (leftFn.getArguments().size() >= 2) {
                // Only the first cast type is checked.
                int sourceType = CastTypes.getTypes(leftFn)[0];
                // Only a TIMESTAMP source type is reshaped; other casts fall through to return the
                // criteria unchanged.
                if (sourceType == Types.TIMESTAMP)
                {
                    // The cast is dropped on the left and its first argument is compared directly.
                    newLeft = leftFn.getArguments().get(0);
                    // Only a value carrying the 11-character prefix "1899-12-30 " is rewritten.
                    // For example, "1899-12-30 08:15:00" becomes CAST('08:15:00', 'TIME'). A
                    // single value without that prefix leaves the criteria unchanged.
                    if (right instanceof BoundValue && ((BoundValue) right).getText().startsWith(
                            "1899-12-30 ")) {
                        ItemList castParams = new ItemList();
                        castParams.add(new BoundValue(
                                DataType.STRING,
                                ((BoundValue) right).getText().substring(11))); // exclude date.
                        castParams.add(new BoundValue(DataType.STRING, "TIME"));
                        newRight = new FunctionColumn("CAST", castParams);
                        criteria = new OperatorExpression(newLeft, criteria.getOperator(), criteria.getQuantifier(), newRight, criteria.getEscape());
                    } else if (right instanceof ListExpression) {
                        // Every list item must carry the prefix for the list to be rewritten.
                        ListExpression rightList = (ListExpression) right;
                        Expression[] rightValues = new Expression[rightList.getItems().length];
                        for (int i = 0; i < rightList.getItems().length; i++) {
                            Expression currentRight = rightList.getItems()[i];
                            if (currentRight instanceof BoundValue && ((BoundValue) currentRight).getText().startsWith("1899-12-30 ")) {
                                ItemList castParams = new ItemList();
                                castParams.add(new BoundValue(
                                    DataType.STRING, // exclude date.
                                    ((BoundValue) currentRight).getText().substring(11)));
                                castParams.add(new BoundValue(DataType.STRING, "TIME"));
                                rightValues[i] = new FunctionColumn("CAST", castParams);
                            } else {
                                // A single non-matching item discards all items converted so far
                                // and returns the original criteria, so a list is never partly
                                // rewritten.
                                return criteria;
                            }
                        }
                        newRight = new ListExpression(rightValues);
                        criteria = new OperatorExpression(newLeft, criteria.getOperator(), criteria.getQuantifier(), newRight, criteria.getEscape());
                    }
                }
            }
        }

        // The result is either a new expression or the argument itself, never null.
        return criteria;
    }

    /**
     * Convert the TSI constants in TIMESTAMPADD/TIMESTAMPDIFF to unit
     * names.
     *
     * @param operands The function arguments
     */
    private void mapTimestampUnit(ItemList<Expression> operands) {
        // The first operand should be the TSI constant, not a string.
        if (operands!= null && operands.size() > 0
            &&  operands.get(0) instanceof Keyword) {
            // The unit is matched only when the first operand parsed as a Keyword. A string
            // operand is left alone, so a value that is already mapped is not converted twice.
            String tsiName = ((Keyword) operands.get(0)).getText();
            String mappedName = "";
            if (StringUtil.equalsIgnoreCase(tsiName, "SQL_TSI_FRAC_SECOND")) {
                // Fractions of a second are returned as milliseconds.
                mappedName = "millisecond";
            } else if (StringUtil.equalsIgnoreCase(tsiName, "SQL_TSI_SECOND")) {
                mappedName = "second";
            } else if (StringUtil.equalsIgnoreCase(tsiName, "SQL_TSI_MINUTE")) {
                mappedName = "minute";
            } else if (StringUtil.equalsIgnoreCase(tsiName, "SQL_TSI_HOUR")) {
                mappedName = "hour";
            } else if (StringUtil.equalsIgnoreCase(tsiName, "SQL_TSI_DAY")) {
                mappedName = "day";
            } else if (StringUtil.equalsIgnoreCase(tsiName, "SQL_TSI_WEEK")) {
                mappedName = "week";
            } else if (StringUtil.equalsIgnoreCase(tsiName, "SQL_TSI_MONTH")) {
                mappedName = "month";
            } else if (StringUtil.equalsIgnoreCase(tsiName, "SQL_TSI_QUARTER")) {
                mappedName = "quarter";
            } else if (StringUtil.equalsIgnoreCase(tsiName, "SQL_TSI_YEAR")) {
                mappedName = "year";
            }
            // Unrecognised constants keep their Keyword operand.
            if (!StringUtil.isNullOrEmpty(mappedName)) {
                // The list passed in is modified in place. For example, SQL_TSI_DAY is replaced by
                // the string literal "day" at index 0.
                operands.set(0, new BoundValue(DataType.STRING, mappedName));
            }
        }
    }

}
