/*
 * Rewrites a SELECT whose FROM chain carries CROSS APPLY table-valued function calls, turning each
 * call into an inner join against a generated subquery table. rewrite clones the statement and
 * passes its FROM table to expandCrossApply, which recurses down the join chain. While it
 * recurses, it keeps two parallel stacks: one holds the source names in scope and the other holds
 * their column lists. rewriteCrossApplyList uses those stacks, through rewriteFunctionArgs and
 * rewriteExpression, to qualify unqualified column arguments before the joins are built. A null
 * result at any level means nothing was changed there. isCrossApplyAlias recognizes the generated
 * tables by their name prefix.
 */
package PeldaDor;

import java.sql.Types;
import java.util.HashSet;
import java.util.Stack;

class CrossApplyRewriter extends RewriterBase {
    /**
     * Returns true only for a non-null table whose name starts with the prefix that
     * expandCrossApply gives to every generated table.
     */
    public static boolean isCrossApplyAlias(TableReference table) {
        boolean result = false;
        if (table != null) {
            result = false;
            if (table.getName() != null) {
                result = false;
                if (table.getName().startsWith("_ca1234567890")) {
                    result = true;
                }
            }
        }
        
        return result;
    }

    public CrossApplyRewriter(RewriteContext context) {
        super(context);
    }

    @Override
    protected SelectStatement execute(RewriteState state, RewriteContext context, boolean force) throws Exception {
        // Always passes false for force, whatever the caller gave.
        return super.execute(state, context, false);
    }

    // Each CROSS APPLY entry becomes an inner join against a generated single-row subquery.
    private static TableReference expandCrossApply(TableReference table, ConnectionContext connection, ItemList<Expression> parameters, HashSet<String> aliases, Stack<String> names, Stack<String[]> columnStack) throws Exception {
        // This level's source is its alias, or its name when it has none, and it is pushed with a
        // wildcard column list. The finally block pops both stacks, so they stay balanced even
        // when an exception is thrown.
        String current;
        if (table.hasAlias()) {
            current = table.getAlias();
        } else {
            current = table.getName();
        }

        names.push(current);
        columnStack.push(new String[]{"*"});
        try {
            JoinClause join = table.getJoin();
            // The rest of the join chain is expanded first. If it changed and this table has no
            // CROSS APPLY, a copy of this table pointing at the new join is returned. If it
            // changed and this table does have CROSS APPLY, the new join becomes the tail of the
            // generated chain built below.
            if (join != null) {
                TableReference joined = CrossApplyRewriter.expandCrossApply(join.getTable(), connection, parameters, aliases, names, columnStack);
                if (joined != null) {
                    join = new JoinClause(join.getJoinType(), joined, join.getCondition(), join.isPreserved(), join.isRight());
                    if (table.getCrossApply() == null) {
                        return TableReference.builder(table.getCatalog(), table.getSchema(), table.getName()).withAlias(table.getAlias()).withJoin(join)
                                .withSubquery(table.getSubquery()).withPivot(table.getPivot()).build();
                    }
                }
            }

            // Returns null when neither this table nor anything after it in the chain had CROSS
            // APPLY.
            if (table.getCrossApply() == null) {
                return null;
            }

            // Works on a clone. Unqualified column arguments are qualified, and default columns
            // are filled in for entries from the first blank-alias or empty-column entry back to
            // the first entry.
            TableReference rewritten = CrossApplyRewriter.rewriteCrossApplyList(((TableReference)table.clone()), names, columnStack);
            int i = 1;
            // Entries are popped last to first, and each generated table wraps the join built so
            // far, so the original order survives while the counter numbers them in reverse. With
            // entries A, B and C, the result is table, then A as prefix+3, then B as prefix+2,
            // then C as prefix+1, then the original join.
            Stack pending = new Stack();
            for (CrossApplyEntry entry = rewritten.getCrossApply(); entry != null; entry = entry.getNext()) {
                pending.push(entry);
            }
            int len = pending.size();

            while(pending.size() > 0) {
                CrossApplyEntry entry = (CrossApplyEntry)pending.pop();
                ItemList args = new ItemList();
                FunctionColumn func = (FunctionColumn)entry.getFunction().clone();
                String alias = entry.getAlias();
                // A blank alias is allowed only when the chain has a single entry. Named aliases
                // are collected, lowercased, in the aliases set.
                if (StringUtil.isBlank(alias)) {
                    if (len > 1) {
                        throw ErrorFactory.wrap(new ErrorInfo(393217, "Table-valued function \'" + func.getName() + "\' in CROSS APPLY clause requires an alias"));
                    }
                } else {
                    aliases.add(alias.toLowerCase());
                }
                
                String procName;
                ItemList outputs = entry.getColumns();
                // With a column list, the call goes through CrossApplyProcedure. Its arguments are
                // OUTPARNUM, P1..Pn as alias-qualified column names, INPARNUM with the function's
                // argument count, cloned copies of the arguments, and CA. For example, alias t
                // with columns a and b and one argument gives OUTPARNUM 2, P1 "t.a", P2 "t.b",
                // INPARNUM 1, the argument, and then CA.
                if (outputs.size() > 0) {
                    args.add(new LiteralExpression("OUTPARNUM", new BoundValue(new SqlValue(Types.INTEGER, Integer.valueOf(outputs.size()), null))));
                    int index = 0;
                    while(index < outputs.size()) {
                        ColumnDefinition column = (ColumnDefinition)outputs.get(index);
                        String paramName = "P" + (index + 1);
                        String columnRef = StringUtil.isBlank(alias) ? column.name : alias + "." + column.name;
                        args.add(new LiteralExpression(paramName, new BoundValue(new SqlValue(DataType.STRING, columnRef))));
                        ++index;
                    }

                    args.add(new LiteralExpression("INPARNUM", new BoundValue(new SqlValue(Types.INTEGER, func.getArguments().size(), null))));
                    for (Expression arg : func.getArguments()) {
                        args.add(((Expression) arg.clone()));
                    }

                    // The entry is rebuilt with no next entry so the formatter sees only this one.
                    // A null result from the formatter aborts the whole rewrite with the
                    // unsupported-feature error.
                    CrossApplyEntry detached = new CrossApplyEntry(entry.getFunction(), entry.getAlias(), entry.getColumns(), null);
                    String formatted = ExpressionFormatter.getInstance().formatFilter(detached);
                    if (formatted == null) {
                        throw ErrorFactory.wrap(new ErrorInfo(393217, CrossApplyProcedure.UNSUPPORTED_MESSAGE));
                    }

                    args.add(new LiteralExpression("CA", new BoundValue(new SqlValue(DataType.STRING, formatted))));
                    procName = CrossApplyProcedure.NAME;
                } else {
                    // Without a column list, any function that FunctionRegistry says needs a WITH
                    // clause is rejected. Other functions are passed whole as the single argument
                    // of a TableFunctionCall.
                    if (FunctionRegistry.requiresWithClause(func.getName())) {
                        throw ErrorFactory.wrap(new ErrorInfo(393217, "Cross apply table valued function \'" + func.getName() + "\' should be used with WITH clause."));
                    }

                    args.add(func);
                    procName = TableFunctionCall.NAME;
                }
                
                // The call keeps the original function's binding. It becomes the only column of a
                // select from "#dummy" under the entry's alias, and that select is the subquery of
                // the generated table.
                FunctionColumn call = new FunctionColumn(procName, args, func.getBinding());
                ItemList selectColumns = new ItemList();
                selectColumns.add(call);
                ScopeContext select = new RewrittenSelect(new ScopeContext(connection), false, RewrittenSelect.Mode.None);
                select.setColumns(selectColumns);
                select.setTable(TableReference.builder("#dummy").withAlias(alias).build());
                TableReference applied = TableReference.builder(null, null, "_ca1234567890" + i++).withAlias(alias).withJoin(join).withNestedJoin(null).withSubquery(select).withOptions(null).withCrossApply(null).withPivot(null).build();
                join = new JoinClause(JoinType.INNER, applied, null);
            }

            // The outer table keeps its catalog, schema, name, alias, subquery and pivot, and its
            // join now starts the generated chain. Its cross apply, nested join and options are
            // not passed to the builder.
            return TableReference.builder(rewritten.getCatalog(), rewritten.getSchema(), rewritten.getName()).withAlias(rewritten.getAlias()).withJoin(join).withSubquery(rewritten.getSubquery()).withPivot(rewritten.getPivot()).build();
        }
        finally {
            names.pop();
            columnStack.pop();
        }
    }

    @Override
    protected SelectStatement rewrite(RewriteContext context, RewriteState state) throws Exception {
        SelectStatement statement = context.getStatement();
        // A SELECT without FROM has no chain to rewrite.
        if ((statement instanceof ScopeContext) && statement.getTable() != null) {
            TableReference from = statement.getTable();
            HashSet aliases = new HashSet();
            SelectStatement copy = (SelectStatement)statement.clone();
            Stack names = new Stack();
            Stack columnStack = new Stack();
            from = CrossApplyRewriter.expandCrossApply(from, copy.getContext(), copy.getParameters(), aliases, names, columnStack);
            // A null result means no table in the chain had CROSS APPLY, so null is returned and
            // the clone is dropped.
            if (from != null) {
                copy.setTable(from);
                return copy;
            }
        }
        return null;
    }

    /**
     * The first pass walks the entries in chain order. It qualifies each function's column
     * arguments against the sources seen so far, then pushes the entry's own alias (or function
     * name) and its column names, so later entries can see earlier ones. The second pass pops the
     * entries in reverse to relink them and unwinds exactly the frames the first pass pushed.
     */
    private static TableReference rewriteCrossApplyList(TableReference table, Stack<String> names, Stack<String[]> columnStack) throws Exception {
        Stack entries = new Stack();
        for (CrossApplyEntry target = table.getCrossApply(); target != null; target = target.getNext()) {
            entries.push(target);
            FunctionColumn func = target.getFunction();
            CrossApplyRewriter.rewriteFunctionArgs(func, names, columnStack);
            String source = StringUtil.isBlank(target.getAlias()) ? func.getName() : target.getAlias();
            names.push(source);
            String[] col = new String[target.getColumns().size()];
            for (int i = 0; i < target.getColumns().size(); i++) {
                ColumnDefinition columnDef = target.getColumns().get(i);
                col[i] = columnDef.name;
            }
            columnStack.push(col);
        }

        boolean rebuilt = false;
        CrossApplyEntry filter = null;
        while(entries.size() > 0) {
            CrossApplyEntry entry = (CrossApplyEntry)entries.pop();
            ItemList cols = entry.getColumns();
            // Scanning from the last entry, the first one with no alias or no columns starts a
            // rebuild. That entry and every earlier one become new CrossApplyEntry nodes, while later
            // ones are reused as they are.
            if (!rebuilt) {
                if (StringUtil.isBlank(entry.getAlias())) {
                    rebuilt = true;
                } else if (cols.size() == 0) {
                    rebuilt = true;
                }
            }

            if (rebuilt) {
                String alias = entry.getAlias();
                if (cols.size() == 0) {
                    String funcName = entry.getFunction().getName();
                    // STRING_SPLIT without a column list gets its default "value" column.
                    if (StringUtil.equalsIgnoreCase(funcName, "STRING_SPLIT")) {
                        ColumnDefinition def = new ColumnDefinition();
                        def.name = "value";
                        def.typeName = "varchar";
                        def.size = 2000;
                        cols.add(def);
                    }
                }

                // Each rebuilt entry is linked in front of filter, so popping from back to front
                // restores the original order.
                filter = new CrossApplyEntry(entry.getFunction(), alias, cols, filter);
            } else {
                filter = entry;
            }

            names.pop();
            columnStack.pop();
        }
        
        // Only when a rebuild happened is a new table built around the new list; otherwise the
        // same object comes back.
        if (rebuilt) {
            return TableReference.builder(table.getCatalog(), table.getSchema(), table.getName()).withAlias(table.getAlias()).withJoin(table.getJoin()).withNestedJoin(table.getNestedJoin()).withSubquery(table.getSubquery()).withOptions(table.getOptions()).withCrossApply(filter).withPivot(table.getPivot()).build();
        }
        
        return table;
    }

    /**
     * Replaces arguments in place in the function's own list, but only when rewriteExpression
     * returns a different object. Nested function calls are handled through recursion in
     * rewriteExpression.
     */
    private static void rewriteFunctionArgs(FunctionColumn func, Stack<String> names, Stack<String[]> columnStack) throws Exception {
        ItemList args = func.getArguments();
        for (int i = 0; i < args.size(); i++) {
            Expression arg = (Expression)args.get(i);
            Expression newArg = CrossApplyRewriter.rewriteExpression(arg, names, columnStack);
            if (arg != newArg) {
                // The argument is removed and re-inserted at the same index, so the order of the
                // other arguments doesn't change.
                args.removeAt(i);
                args.add(i, newArg);
            }
        }
    }

    /**
     * Only unqualified column references are replaced. Wildcards and already-qualified columns
     * come back unchanged, and function calls are rewritten in place and return the same object.
     */
    private static Expression rewriteExpression(Expression expr, Stack<String> names, Stack<String[]> columnStack) throws Exception {
        if ((expr instanceof FunctionColumn)) {
            CrossApplyRewriter.rewriteFunctionArgs(((FunctionColumn)expr), names, columnStack);
        } else if (!(expr instanceof WildcardExpression)) {
            if ((expr instanceof ColumnExpression)) {
                if (((ColumnExpression)expr).getTable() == null) {
                    // With more than one source in scope, AmbiguityCheck checks the name against
                    // the stacked column lists before the column is qualified.
                    if (names.size() > 1) {
                        AmbiguityCheck.check(((ColumnExpression)expr).getName(), columnStack);
                    }

                    // The column is qualified with names.get(0), the first source pushed, which is
                    // the outermost FROM table's alias or name. The column's name and alias are
                    // kept.
                    TableReference source = TableReference.builder(names.get(0)).build();
                    return new ColumnExpression(source, ((ColumnExpression)expr).getName(), ((ColumnExpression)expr).getAlias());
                }
            }
        }

        return expr;
    }
}
