/*
 * Walks a parsed statement tree and lets subclasses replace any part of it by overriding the
 * protected rewrite hooks. rewriteNode picks a path by statement kind and visits columns, tables,
 * criteria, grouping, having, nested queries, WITH, ORDER BY, LIMIT and OFFSET in a fixed order,
 * setting the shared clause field before each part. Every hook compares its result with its input
 * by reference: the same object means unchanged, so expression-level hooks build a new parent only
 * when a child differs, while statement-level methods write changed parts back through setters and
 * return a changed flag. contextStack holds each part being visited, so an override can ask
 * currentContext for the innermost one.
 */
package PeldaDor;

import java.util.Stack;

public abstract class TreeRewriter {

    /**
     * The part of the current statement now being visited; set just before each part's children
     * are rewritten, and saved and restored around every nested rewriteNode call.
     */
    protected ClauseType clause = ClauseType.NONE;
    /**
     * The statement whose parts are now being visited; null outside any rewriteNode call.
     */
    protected Statement currentNode;

    /**
     * One frame per active rewriteNode call, holding the node and clause to restore when that call
     * ends.
     */
    protected Stack<ClauseFrame> clauseStack;
    /**
     * Every visiting method pushes its own part here before visiting children and pops it in a
     * finally block, so the stack always mirrors the current path from the outermost part to the
     * innermost one.
     */
    protected Stack<ContextNode> contextStack;

    protected TreeRewriter() {
        clauseStack = new Stack<ClauseFrame>();
        contextStack = new Stack<ContextNode>();
    }

    /**
     * Returns true when any part of the wrapped statement was changed; the wrapper itself is left
     * as it is.
     */
    public boolean rewriteRequest(StatementWrapper request) throws Exception {
        return rewriteNode(request.getStatement());
    }

    /**
     * Default hook that keeps the unit; returning another object makes rewriteList report the
     * enclosing list as changed.
     */
    protected QueryUnit rewriteQueryUnit(QueryUnit unit) throws Exception {
        return unit;
    }

    /**
     * The wrapped statement is rewritten in place through its setters, so the same wrapper is
     * returned and an enclosing list sees no change from this call.
     */
    protected StatementWrapper rewriteQueryWrapper(StatementWrapper wrapper) throws Exception {
        Statement select = wrapper.getStatement();
        contextStack.push(wrapper);
        try {
            rewriteNode(select);
        } finally {
            contextStack.pop();
        }
        return wrapper;
    }

    /**
     * Branch order matters: function calls, then compared pairs, then items carrying an
     * expression, then wrapped expressions; anything else is returned as it is.
     */
    protected ColumnReferenceItem rewriteColumn(ColumnReferenceItem item) throws Exception {
        contextStack.push(item);
        try {
            if (item instanceof FunctionColumn) {
                FunctionColumn functionColumn = (FunctionColumn) item;
                ItemList args = functionColumn.getArguments();
                ItemList newArgs = new ItemList();
                boolean changed = false;
                // Each argument must be an Expression; all arguments are visited even after one
                // has changed, so every one gets its rewrite.
                for (Object c : args) {
                    Expression arg = (Expression) c;
                    Expression newArg = rewriteExpression(arg);
                    if (newArg != arg) {
                        changed = true;
                    }
                    newArgs.add(newArg);
                }
                if (changed) {
                    // Checked before building a plain FunctionColumn, since a window function is
                    // also a FunctionColumn and would otherwise lose its window.
                    if (item instanceof WindowFunctionColumn) {
                        WindowFunctionColumn win = (WindowFunctionColumn) item;
                        return new WindowFunctionColumn(win.getName(), win.getAlias(), newArgs,
                                win.isAliased(), win.getBinding(), win.getWindow());
                    }
                    return new FunctionColumn(functionColumn.getName(), functionColumn.getAlias(),
                            newArgs, functionColumn.isAliased(), functionColumn.getBinding(), functionColumn.getDistinct());
                }
            } else if (item instanceof ComparedColumnItem) {

                ComparedColumnItem pair = (ComparedColumnItem) item;
                Expression left = rewriteExpression(pair.getLeft());
                Expression right = rewriteExpression(pair.getRight());

                // Both sides are always rewritten before the comparison, so one unchanged side
                // does not skip the other.
                if (left == pair.getLeft() && right == pair.getRight()) {
                    return pair;
                }
                return new ComparedColumnItem(pair.getName(), left, right, pair.getFlag());
            } else if (item.getExpression() != null) {
                Expression expr = item.getExpression();
                Expression newExpr = rewriteExpression(expr);
                if (expr != newExpr) {
                    // A literal or parameter of a select list stays one, under its alias.
                    if (item instanceof LiteralExpression && newExpr instanceof BoundValue) {
                        return new LiteralExpression(item.getAlias(), (BoundValue) newExpr);
                    }
                    return new ColumnExpression(item.getName(), newExpr);
                }
            } else if (item instanceof WrappedExpression) {
                WrappedExpression wrapped = (WrappedExpression) item;
                Expression expr = wrapped.getChild();
                Expression newChild = rewriteExpression(expr);

                if (expr == newChild) {
                    return item;
                }
                // Aliased wrappers are rebuilt through the constructor that takes the alias.
                if (wrapped.isAliased()) {
                    // The rewritten child must be a BinaryExpression, or this cast throws
                    // ClassCastException.
                    return new WrappedExpression(wrapped.getAlias(), (BinaryExpression) newChild);
                }
                return new WrappedExpression((BinaryExpression) newChild);
            }
        } finally {
            contextStack.pop();
        }

        // Reached when nothing changed or when the item matched none of the branches.
        return item;
    }

    /**
     * Columns and the optional sets share one changed flag, so a change in either rebuilds the
     * whole set with both new lists.
     */
    protected GroupingSet rewriteGroupingSet(GroupingSet set) throws Exception {

        ItemList columns = set.getColumns();
        ItemList newColumns = new ItemList();

        boolean changed = false;
        contextStack.push(set);
        try {
            for (Object c : columns) {
                Expression column = (Expression) c;
                Expression newColumn = rewriteExpression(column);
                if (newColumn != column) {
                    changed = true;
                }
                newColumns.add(newColumn);
            }

            // A set without sets keeps null rather than gaining an empty list.
            ItemList newSets = null;
            if (set.getSets() != null) {
                ItemList sets = set.getSets();
                newSets = new ItemList();
                for (Object obj : sets) {
                    Expression s = (Expression) obj;
                    Expression newS = rewriteExpression(s);
                    if (newS != s) {
                        changed = true;
                    }
                    newSets.add(newS);
                }
            }

            if (!changed) {
                return set;
            }
            return new GroupingSet(set.getName(), set.getAlias(), newColumns, newSets);
        } finally {
            contextStack.pop();
        }
    }

    protected TableReference rewriteTableReference(TableReference table) throws Exception {

        // A null table is returned before anything is pushed, so callers may pass absent tables
        // freely.
        if (table == null) {
            return null;
        }
        contextStack.push(table);
        try {
            boolean changed = false;
            // The subquery is rewritten in place and does not set changed; it is carried over by
            // reference into any rebuilt reference.
            if (table.getSubquery() != null) {
                this.rewriteNode(table.getSubquery());
            }

            TableReference nestedJoin = table.getNestedJoin();
            if (table.getNestedJoin() != null) {
                // Nested joins recurse through this same method, so deeper references get the same
                // subquery, join and option handling.
                nestedJoin = rewriteTableReference(nestedJoin);
                if (nestedJoin != table.getNestedJoin()) {
                    changed = true;
                }
            }

            JoinClause join = table.getJoin();
            // A null from rewriteTableReference or rewriteCondition is accepted here and ends up in the
            // rebuilt join.
            if (table.getJoin() != null) {
                join = rewriteJoin(join);
                if (join != table.getJoin()) {
                    changed = true;
                }
            }
            GroupingSet grouping = table.getOptions();
            if (table.getOptions() != null) {
                grouping = rewriteGroupingSet(grouping);
                if (grouping != table.getOptions()) {
                    changed = true;
                }
            }

            // With no child changed the original object is kept, so the caller sees no change.
            if (!changed) {
                return table;
            }
            // The name, alias, cross apply and pivot are carried over without being rewritten by this
            // method.
            return TableReference.builder(table.getCatalog(), table.getSchema(), table.getName())
                    .withAlias(table.getAlias())
                    .withJoin(join)
                    .withNestedJoin(nestedJoin)
                    .withSubquery(table.getSubquery())
                    .withOptions(grouping)
                    .withCrossApply(table.getCrossApply())
                    .withPivot(table.getPivot())
                    .build();
        } finally {
            contextStack.pop();
        }
    }

    /**
     * The join condition is rewritten before the joined table, so hooks see the ON clause first.
     */
    protected JoinClause rewriteJoin(JoinClause join) throws Exception {

        Condition condition = join.getCondition();
        TableReference table = join.getTable();
        contextStack.push(join);
        try {

            Condition newCondition = rewriteCondition(condition);
            TableReference newTable = rewriteTableReference(table);

            // If the condition was removed, newCondition is null and differs from the old one, so
            // the join is rebuilt with no condition.
            if (condition == newCondition && table == newTable) {
                return join;
            }
            return new JoinClause(join.getJoinType(), newTable, newCondition, join.isPreserved(), join.isRight());
        } finally {
            contextStack.pop();
        }
    }

    /**
     * Column items and conditions are sent to their own methods before anything is pushed, so they
     * appear on the context stack only once.
     */
    protected Expression rewriteExpression(Expression expr) throws Exception {
        if (expr instanceof ColumnReferenceItem) {
            return rewriteColumn((ColumnReferenceItem) expr);
        }
        if (expr instanceof Condition) {
            return rewriteCondition((Condition) expr);
        }
        // A null expression falls through every check below and comes back as null, which lets
        // callers pass an absent LIMIT, OFFSET or escape.
        contextStack.push(expr);
        try {
            if (expr instanceof BinaryExpression) {
                BinaryExpression binary = (BinaryExpression) expr;
                Expression left = rewriteExpression(binary.getLeft());
                Expression right = rewriteExpression(binary.getRight());

                if (left == binary.getLeft() && right == binary.getRight()) {
                    return expr;
                }
                // Example: for a + b where only b is replaced by c, a new a + c is built while a
                // itself is reused.
                return new BinaryExpression(binary.getOperator(), left, right);
            }
            if (expr instanceof ListExpression) {
                ListExpression list = (ListExpression) expr;
                Expression[] items = new Expression[list.getItems().length];
                int i = 0;
                boolean changed = false;
                // A null item from a rewrite is kept in its slot, unlike rewriteList, which drops
                // nulls.
                for (Expression item : list.getItems()) {
                    Expression newItem = rewriteExpression(item);
                    if (newItem != item) {
                        changed = true;
                    }
                    items[i++] = newItem;
                }
                if (changed) {
                    return new ListExpression(items);
                }
                return expr;
            }
            if (expr instanceof CastExpression) {
                CastExpression cast = (CastExpression) expr;
                Expression castExpr = cast.getExpression();
                Expression newExpr = rewriteExpression(castExpr);
                if (castExpr == newExpr) {
                    return expr;
                }
                return new CastExpression(cast.getName(), newExpr, cast.getPrecision(), cast.getScale());
            }
            // The subquery is changed in place and the same expression is returned, so a parent
            // never rebuilds because of a nested query.
            if (expr instanceof SubqueryStatement) {
                Statement statement = ((SubqueryStatement) expr).getStatement();
                this.rewriteNode(statement);
            }
        } finally {
            contextStack.pop();
        }
        return expr;
    }

    protected OrderByItem rewriteSortKey(OrderByItem key) throws Exception {

        // A null key is passed back so list callers can skip absent entries.
        if (null == key) {
            return key;
        }
        Expression expr = key.getExpression();
        contextStack.push(key);
        try {
            Expression newExpr = rewriteExpression(expr);

            if (expr == newExpr) {
                return key;
            }
            // Direction, null ordering and collation are carried over; only the sort expression is
            // rewritten.
            return new OrderByItem(newExpr, key.getDirection(), key.getNullOrdering(), key.getCollation());
        } finally {
            contextStack.pop();
        }
    }

    // A null result means the condition has been removed.
    protected Condition rewriteCondition(Condition condition) throws Exception {
        contextStack.push(condition);
        try {
            if (condition instanceof LogicalCondition) {

                LogicalCondition range = (LogicalCondition) condition;
                Expression left = rewriteExpression(range.getLeft());
                Expression right = rewriteExpression(range.getRight());

                // When one operand is removed, the other stands in for the whole condition if it
                // is itself a condition, else the whole condition is removed too. Example: x = 1
                // AND an operand whose operator is TRUE gives left x = 1 and right null, so x = 1
                // is returned.
                if (left == null) {
                    if (right instanceof Condition) {
                        return (Condition) right;
                    }
                    return null;
                } else if (right == null) {
                    if (left instanceof Condition) {
                        return (Condition) left;
                    }
                    return null;
                } else if (left == range.getLeft() && right == range.getRight()) {
                    return condition;
                }
                return new LogicalCondition(left, range.getOperator(), right);
            }
            if (condition instanceof UnaryExpression) {
                UnaryExpression unary = (UnaryExpression) condition;
                Expression expr = rewriteExpression(unary.getExpression());
                // Removing the operand removes the whole unary condition as well.
                if (expr == null) {
                    return null;
                }
                if (expr != unary.getExpression()) {
                    return new UnaryExpression(expr);
                }
                return condition;
            }
            if (condition instanceof NegatedExpression) {
                Expression operand = rewriteExpression(((NegatedExpression) condition).getOperand());
                // Same rule for a negation: a removed operand removes it, an unchanged one keeps
                // the original, otherwise it is rebuilt.
                return operand == null ? null : operand == ((NegatedExpression) condition).getOperand() ? condition : new NegatedExpression(operand);
            }
            if (condition instanceof QuantifiedCondition) {
                QuantifiedCondition comparison = (QuantifiedCondition) condition;
                Expression left = rewriteExpression(comparison.getLeft());
                // The left side of a quantified comparison may not be removed, since there is
                // nothing to stand in for it.
                if (left == null) {
                    throw new Exception(MessageFormatter.format("Deleting the left or right expression of SqlCondition is not supported."));
                }
                // rewriteNode comes first in the OR so the subquery is always visited; with the
                // operands swapped, a changed left side would skip it. The subquery is kept by
                // reference because it was changed in place.
                if (rewriteNode(comparison.getExpression()) || left != comparison.getLeft()) {
                    return new QuantifiedCondition(left, comparison.getExpression(),
                            comparison.getOperator(), comparison.getQuantifier());
                }
                return condition;
            }
            if (condition instanceof ExistsExpression) {
                ExistsExpression flag = (ExistsExpression) condition;
                // Rebuilt around the same subquery object when anything inside it changed, so
                // callers see a new condition.
                if (rewriteNode(flag.getExpression())) {
                    return new ExistsExpression(flag.getExpression());
                }
                return condition;
            }
            // The subquery of IN and a scalar subquery are rewritten in place, as a SubqueryStatement
            // is in rewriteExpression, and the condition itself is returned unchanged.
            if (condition instanceof InSubQueryExpression) {
                rewriteNode(((InSubQueryExpression) condition).getSubQuery());
                return condition;
            }
            if (condition instanceof SubqueryExpression) {
                rewriteNode(((SubqueryExpression) condition).getExpression());
                return condition;
            }
            if (condition instanceof OperatorExpression) {
                OperatorExpression op = (OperatorExpression) condition;
                // FALSE is kept as it is and TRUE is removed by returning null, in both cases
                // without visiting the operands.
                if (op.getOperator() == ComparisonOperator.FALSE) {
                    return condition;
                }
                if (op.getOperator() == ComparisonOperator.TRUE) {
                    return null;
                }
                Expression left = rewriteExpression(op.getLeft());
                Expression right = null;
                Expression escape = null;
                // A condition without a right side keeps null there and passes on its escape
                // without rewriting it.
                if (op.getRight() == null) {
                    if (left == null) {
                        throw new Exception(MessageFormatter.format("Deleting the left or right expression of SqlCondition is not supported."));
                    }
                    if (left != op.getLeft()) {
                        return new OperatorExpression(left, op.getOperator(), op.getQuantifier(), right, op.getEscape());
                    }
                    return condition;
                }
                right = rewriteExpression(op.getRight());
                // The escape is optional; a null one comes back as null and so still matches in
                // the unchanged check.
                escape = rewriteExpression(op.getEscape());

                // Removing either side of a binary comparison is refused, since a half comparison
                // cannot stand.
                if (left == null || right == null) {
                    throw new Exception(MessageFormatter.format("Deleting the left or right expression of SqlCondition is not supported."));
                }
                if (left == op.getLeft() && right == op.getRight() && escape == op.getEscape()) {
                    return condition;
                }
                return new OperatorExpression(left, op.getOperator(), op.getQuantifier(), right, escape);
            }
        } finally {
            contextStack.pop();
        }
        // Other condition kinds, and a null condition, are returned unchanged after their context
        // entry is popped.
        return condition;
    }

    /**
     * Elements whose rewrite is null are dropped, which is how a hook deletes list entries.
     * Example: [a, b, c] with b rewritten to null gives a new list [a, c]. The original list is
     * returned when no element changed identity.
     */
    protected <T> ItemList<T> rewriteList(ItemList<T> list) throws Exception {

        ItemList newList = new ItemList();
        boolean changed = false;
        for (Object o : list) {
            Object newO = rewriteObject(o);
            if (o != newO) {
                changed = true;
            }
            if (newO != null) {
                newList.add(newO);
            }
        }
        return changed ? newList : list;
    }

    /**
     * For scope-based selects the order is columns, tables, criteria, GROUP BY, then HAVING; set
     * operations visit each branch as its own node. WITH, ORDER BY, LIMIT and OFFSET follow for
     * every select.
     */
    private boolean rewriteQueryBody(SelectStatement select) throws Exception {
        boolean changed = false;
        contextStack.push(select);
        try {
            if (select instanceof ScopeContext) {
                ScopeContext scope = (ScopeContext) select;

                if (rewriteColumns(select)) {
                    changed = true;
                }
                if (rewriteTables(select)) {
                    changed = true;
                }
                if (rewriteCriteria(select)) {
                    changed = true;
                }

                clause = ClauseType.GROUPBY;
                // The clause field is set before each part so hooks can tell, for example, a GROUP
                // BY column from a select-list column.
                ItemList groupBy = rewriteList(scope.getGroupBy());
                if (groupBy != scope.getGroupBy()) {
                    scope.setGroupBy(groupBy, scope.getGroupByOption());
                    changed = true;
                }

                clause = ClauseType.HAVING;
                Condition having = rewriteCondition(scope.getHaving());
                if (having != scope.getHaving()) {
                    // A removed HAVING condition is stored as null.
                    scope.setHaving(having);
                    changed = true;
                }
            } else if (select instanceof SetOperationStatement) {
                SetOperationStatement setOp = (SetOperationStatement) select;
                SelectStatement left = setOp.getLeft();
                SelectStatement right = setOp.getRight();

                // Both branches are rewritten into variables before combining, so the right branch
                // is visited even when the left one changed.
                boolean leftChanged = rewriteNode(left);
                boolean rightChanged = rewriteNode(right);

                changed = leftChanged || rightChanged;
            }

            if (select.getWith() != null) {
                clause = ClauseType.WITH;
                ItemList with = rewriteList(select.getWith());
                if (with != select.getWith()) {
                    select.setWith(with);
                    changed = true;
                }
            }

            clause = ClauseType.ORDERBY;
            ItemList orderBy = rewriteList(select.getOrderBy());
            if (orderBy != select.getOrderBy()) {
                select.setOrderBy(orderBy);
                changed = true;
            }

            // LIMIT and OFFSET are visited only when present, and their clause value is set only
            // then.
            if (select.getLimit() != null) {
                clause = ClauseType.LIMIT;
                Expression limit = rewriteExpression(select.getLimit());
                if (limit != select.getLimit()) {
                    select.setLimit(limit);
                    changed = true;
                }
            }

            if (select.getOffset() != null) {
                clause = ClauseType.OFFSET;
                Expression offset = rewriteExpression(select.getOffset());
                if (offset != select.getOffset()) {
                    select.setOffset(offset);
                    changed = true;
                }
            }
        } finally {
            contextStack.pop();
        }
        return changed;
    }

    /**
     * Handles statements that are neither selects nor modifications: columns, literal VALUES rows,
     * tables, criteria and a nested query, in that order.
     */
    protected boolean rewriteStatement(Statement statement) throws Exception {
        boolean changed = false;
        contextStack.push(statement);
        try {
            if (rewriteColumns(statement)) {
                changed = true;
            }
            if (statement instanceof ValuesStatement) {
                ValuesStatement values = (ValuesStatement) statement;
                // Rows are visited only when the VALUES statement has no select as its source.
                if (values.getSelect() == null) {
                    if (rewriteValues(values)) {
                        changed = true;
                    }
                }
            }
            if (rewriteTables(statement)) {
                changed = true;
            }
            if (rewriteCriteria(statement)) {
                changed = true;
            }

            if (rewriteNestedQuery(statement)) {
                changed = true;
            }
        } finally {
            contextStack.pop();
        }
        return changed;
    }

    protected boolean rewriteModification(Statement statement) throws Exception {
        boolean changed = false;
        contextStack.push(statement);
        try {
            // Virtual statements get their tables and bound values rewritten; ALTER TABLE
            // statements get their tables and then either the rename target or the action's
            // columns.
            if (statement instanceof VirtualStatement) {

                if (rewriteTables(statement)) {
                    changed = true;
                }
                VirtualStatement virtual = (VirtualStatement) statement;
                ItemList virtualList = virtual.getBoundValues();
                ItemList newVirtualList = rewriteList(virtualList);
                if (newVirtualList != virtualList) {
                    virtual.setBoundValues(newVirtualList);
                    changed = true;
                }
            } else if (statement instanceof AlterTableStatement) {

                if (rewriteTables(statement)) {
                    changed = true;
                }
                TableAlterAction action = ((AlterTableStatement) statement).getAction();
                if (action instanceof RenameTableAction) {
                    RenameTableAction rename = (RenameTableAction) action;
                    TableReference table = rename.getTable();
                    TableReference newTable = rewriteTableReference(table);
                    if (newTable != table) {
                        rename.setTable(newTable);
                        changed = true;
                    }
                } else {
                    ItemList columns = action.getColumns();
                    ItemList newColumns = rewriteList(columns);
                    if (newColumns != columns) {
                        action.setColumns(newColumns);
                        changed = true;
                    }
                }
            }
        } finally {
            contextStack.pop();
        }
        return changed;
    }

    private boolean rewriteColumns(Statement statement) throws Exception {
        boolean changed = false;
        // Sets the clause itself, so every caller gets the COLUMNS value without setting it first.
        clause = ClauseType.COLUMNS;
        ItemList columns = statement.getColumns();
        ItemList newColumns = rewriteList(columns);
        if (newColumns != columns) {
            statement.setColumns(newColumns);
            changed = true;
        }
        return changed;
    }

    private boolean rewriteValues(ValuesStatement values) throws Exception {
        boolean changed = false;
        clause = ClauseType.VALUES;
        ItemList boundValues = values.getBoundValues();
        ItemList rows = values.getRows();
        if (rows != null) {
            // Each row is an array of expressions, and changed cells are written straight back
            // into that array.
            for (int i = 0; i < rows.size(); ++i) {
                Expression[] row = (Expression[]) rows.get(i);
                for (int j = 0; j < row.length; ++j) {
                    Expression cell = row[j];
                    Expression newCell = rewriteExpression(cell);
                    if (cell != newCell) {
                        changed = true;
                        // keep the bound value list in step with the rewritten cells
                        if (boundValues != null && cell instanceof BoundValue) {
                            int indexOf = boundValues.indexOf((BoundValue) cell);
                            if (indexOf > -1) {
                                if (newCell instanceof BoundValue) {
                                    boundValues.set(indexOf, (BoundValue) newCell);
                                } else {
                                    boundValues.removeAt(indexOf);
                                }
                            }
                        }
                        row[j] = newCell;
                    }
                }
            }
            if (changed) {
                // The same list object, already edited in place, is set back so the statement
                // registers the change.
                values.setRows(rows);
            }
        }
        return changed;
    }

    private boolean rewriteCriteria(Statement statement) throws Exception {
        boolean changed = false;
        clause = ClauseType.CRITERIA;
        // A null WHERE goes through rewriteCondition and comes back null, so it counts as
        // unchanged.
        Condition criteria = rewriteCondition(statement.getWhere());
        if (criteria != statement.getWhere()) {
            statement.setWhere(criteria);
            changed = true;
        }
        return changed;
    }

    protected boolean rewriteTables(Statement statement) throws Exception {
        boolean changed = false;
        clause = ClauseType.TABLE;
        // Scope-based statements rewrite their whole table list, where a null result drops the
        // table; other statements rewrite their single table, where a null result is set as the
        // table.
        if (statement instanceof ScopeContext) {
            ScopeContext scope = (ScopeContext) statement;
            ItemList tables = rewriteList(scope.getTables());
            if (tables != scope.getTables()) {
                scope.setTables(tables);
                changed = true;
            }
        } else if (statement.getTable() != null) {
            TableReference table = rewriteTableReference(statement.getTable());
            if (table != statement.getTable()) {
                statement.setTable(table);
                changed = true;
            }
        }
        return changed;
    }

    private boolean rewriteNestedQuery(Statement statement) throws Exception {
        clause = ClauseType.NESTED_QUERY;
        SelectStatement nested = null;
        // At most one of these kinds applies, and its query is visited as a full nested node.
        if (statement instanceof InNestedQuery) {
            nested = ((InNestedQuery) statement).getQuery();
        } else if (statement instanceof ExistsNestedQuery) {
            nested = ((ExistsNestedQuery) statement).getQuery();
        } else if (statement instanceof ScalarNestedQuery) {
            nested = ((ScalarNestedQuery) statement).getQuery();
        }
        if (nested != null) {
            return rewriteNode(nested);
        }
        return false;
    }

    protected boolean rewriteNode(Statement node) throws Exception {
        boolean changed = false;
        // save the enclosing node and clause, restored after the visit
        clauseStack.push(new ClauseFrame(this.currentNode, this.clause));

        this.currentNode = node;
        try {
            if (node instanceof SelectStatement) {
                changed = rewriteQueryBody((SelectStatement) node);
            } else if (node instanceof VirtualStatement || node instanceof AlterTableStatement
                    || node instanceof DataStatement || node instanceof DropStatement) {

                // Data and drop statements are routed here too; they match neither branch of
                // rewriteModification, which reports no change for them.
                changed = rewriteModification(node);
            } else {
                changed = rewriteStatement(node);
            }
        } finally {
            // Restoring matters because the caller goes on setting the clause for its later parts.
            // Without it, a nested query's last clause and node would leak into the enclosing
            // statement's remaining visits, also when a hook throws.
            ClauseFrame frame = clauseStack.pop();
            this.clause = frame.clause;
            this.currentNode = frame.node;
        }
        return changed;
    }

    protected <T> T rewriteObject(T o) throws Exception {
        // Column items are checked before general expressions and tables before them; objects of
        // any other type are returned as they are and so count as unchanged in rewriteList.
        if (o instanceof ColumnReferenceItem) {
            return (T) rewriteColumn((ColumnReferenceItem) o);
        }
        if (o instanceof TableReference) {
            return (T) rewriteTableReference((TableReference) o);
        }
        if (o instanceof Expression) {
            return (T) rewriteExpression((Expression) o);
        }
        if (o instanceof OrderByItem) {
            return (T) rewriteSortKey((OrderByItem) o);
        }
        if (o instanceof QueryUnit) {
            return (T) rewriteQueryUnit((QueryUnit) o);
        }
        if (o instanceof StatementWrapper) {
            return (T) rewriteQueryWrapper((StatementWrapper) o);
        }
        return o;
    }

    protected ContextNode currentContext() {
        // Returns the innermost part being visited, or null when nothing is being visited.
        return contextStack.size() == 0 ? null : contextStack.peek();
    }
}
