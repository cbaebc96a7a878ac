package PeldaDor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * A SELECT block run by the engine. Its FROM is read in parts: a FROM item with its joins when
 * the source runs them, else each of its tables. The select planner writes the statement of each
 * read, with the columns that the block uses; the parts of WHERE that the source runs on that
 * read go with it. The engine joins the reads on their ON conditions, filters the rows with the
 * rest of WHERE, groups them, computes the select list (functions by the engine's function
 * classes), sorts by ORDER BY and makes the rows distinct when the node is included; OFFSET and
 * LIMIT are applied by the reader of the whole query.
 */
public class TableExecutionNode extends ExecutionNode
{
    private final TableReference table;
    /** The tables of semi and anti joins, whose columns the query does not see. */
    private final Set<TableReference> semiTables = new HashSet<TableReference>();

    public TableExecutionNode(DataModelAdapter dataModel, ExecModel model, TableReference table,
            CaseInfo caseInfo, ExecutionState state, boolean included, ExecutionSource source)
    {
        super(dataModel, model, caseInfo, state, included, source);
        this.table = table;
    }

    @Override
    public ExecResult execute(NestedStatement stmt, int flags) throws Exception
    {
        SelectStatement select = stmt.getContext().getQuery().getSelect();
        SelectStatement sliced = slice(stmt, select);
        if (sliced != null)
        {
            return executePart(stmt, sliced, flags);
        }
        SelectStatement regrouped = regroup(stmt, select);
        if (regrouped != null)
        {
            return executePart(stmt, regrouped, flags);
        }
        DriverConnectionBase connection = model.getConnection();
        ExpressionConverter converter = new ExpressionConverter(connection);
        ExpressionContext xc = connection.getExecutionContext();
        List<TableReference> tables = new ArrayList<TableReference>();
        List<TableReference> reads = new ArrayList<TableReference>();
        // The join the engine makes before each read; none for the first table of a FROM item.
        List<JoinClause> joins = new ArrayList<JoinClause>();
        // Tables whose rows an outer join the engine makes may leave out: WHERE is not pushed to them.
        Set<TableReference> nullable = new HashSet<TableReference>();
        // A select list wider than the source takes (the slices of slice()) is read table by table.
        java.sql.DatabaseMetaData md = connection.getSourceMetaData();
        boolean wide = md != null && md.getMaxColumnsInSelect() > 0 && select.getColumns().size() > md.getMaxColumnsInSelect();
        for (TableReference item : fromItems(select))
        {
            List<TableReference> chain = new ArrayList<TableReference>();
            SqlHelper.getJoinedTables(item).forEach(chain::add);
            tables.addAll(chain);
            for (int i = 1; i < chain.size(); i++)
            {
                JoinType type = chain.get(i - 1).getJoin().getJoinType();
                if (type == JoinType.LEFT_SEMI || type == JoinType.LEFT_ANTI)
                {
                    semiTables.add(chain.get(i));
                }
            }
            if (chain.size() == 1 || !wide && runs(stmt, item, null))
            {
                reads.add(item);
                joins.add(null);
                continue;
            }
            for (int i = 0; i < chain.size(); i++)
            {
                JoinClause join = i == 0 ? null : chain.get(i - 1).getJoin();
                JoinType type = join == null ? null : join.getJoinType();
                if (type == JoinType.RIGHT || type == JoinType.FULL)
                {
                    nullable.addAll(reads.subList(reads.size() - i, reads.size()));
                }
                reads.add(alone(chain.get(i)));
                joins.add(join);
                if (type == JoinType.LEFT || type == JoinType.FULL)
                {
                    nullable.add(alone(chain.get(i)));
                }
            }
        }

        // The plan: the select items, the ANDed parts of WHERE, the ON conditions of the engine's
        // joins and the ORDER BY items that are not the select list's, each with the columns it reads.
        List<PlanItem> items = new ArrayList<PlanItem>();
        HashMap<TableReference, List<String>> names = new HashMap<TableReference, List<String>>();
        ItemList<ColumnReferenceItem> list = select.getColumns();
        for (int i = 0; i < list.size(); i++)
        {
            PlanItem item = new PlanItem(list.get(i), i, false);
            if (list.get(i) instanceof WildcardExpression)
            {
                for (TableReference t : tables)
                {
                    for (String name : isOf(list.get(i).getTable(), t) && !semiTables.contains(t) ? columnNames(t, names) : new ArrayList<String>())
                    {
                        item.addColumn(new PlanColumn(t, name, item));
                    }
                }
            }
            items.add(plan(item, tables, names));
        }
        List<Expression> where = new ArrayList<Expression>();
        conjuncts(select.getWhere(), where);
        List<PlanItem> filters = new ArrayList<PlanItem>();
        for (Expression e : where)
        {
            filters.add(plan(new PlanItem(e, items.size() + filters.size(), true), tables, names));
        }
        List<Expression> hidden = new ArrayList<Expression>();
        for (JoinClause join : joins)
        {
            hidden.add(join == null ? null : join.getCondition());
            if (join != null && CrossApplyRewriter.isCrossApplyAlias(join.getTable()))
            {
                // The arguments of a CROSS APPLY's table function read the rows it is applied to.
                hidden.add(join.getTable().getSubquery().getColumns().get(0));
            }
        }
        for (OrderByItem o : select.getOrderBy())
        {
            hidden.add(outputIndex(o.getExpression(), labels(list)) < 0 ? o.getExpression() : null);
        }
        hidden.addAll(select.getGroupBy());
        hidden.add(select.getHaving());
        List<PlanItem> all = new ArrayList<PlanItem>(items);
        all.addAll(filters);
        for (Expression e : hidden)
        {
            all.add(plan(new PlanItem(e, all.size(), true), tables, names));
        }

        HashMap<String, List<Object>> byTable = new HashMap<String, List<Object>>();
        for (PlanItem item : all)
        {
            for (PlanElement c : item.getChildren())
            {
                byTable.computeIfAbsent(String.format("%04d", tables.indexOf(((PlanColumn) c).getTableRef())), k -> new ArrayList<Object>()).add(c);
            }
        }
        TreeMap<String, NodeGroup> groups = new TreeMap<String, NodeGroup>();
        byTable.forEach((key, nodes) -> groups.put(key, () -> nodes));
        SelectPlanner planner = new SelectPlanner(new PlanContext(connection, null, new QueryState(stmt.getContext(), tables, null),
                new PlanContext.Options(false, false, false, false, true), null));
        planner.setTablesAndOrder(groups, false);
        planner.putTableRefs(0, reads);
        planner.prepareJoins(0, 0);

        List<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();
        List<Object[]> rows = new ArrayList<Object[]>();
        rows.add(new Object[0]);
        for (int r = 0; r < reads.size(); r++)
        {
            if (CrossApplyRewriter.isCrossApplyAlias(reads.get(r)))
            {
                rows = apply(rows, reads.get(r), columns, converter, xc);
                continue;
            }
            int leftWidth = columns.size();
            List<Object[]> right = read(stmt, planner, reads.get(r), filters, nullable, columns, flags);
            JoinClause join = joins.get(r);
            JoinType type = join == null ? JoinType.CROSS : join.getJoinType();
            for (PlanItem f : type == JoinType.LEFT ? filters : new ArrayList<PlanItem>())
            {
                if (rejectsNull(f.getExpression()) && f.readsOnly(Arrays.asList(reads.get(r))))
                {
                    // WHERE keeps no row that the outer join adds for this table: it is an inner join, a plan change.
                    throw new PlanException(PlanException.Reason.JOIN_TYPE_CONVERSION, new JoinConversionInfo(reads.get(r).getAlias()));
                }
            }
            boolean semi = type == JoinType.LEFT_SEMI || type == JoinType.LEFT_ANTI;
            Expression on = join == null ? null : join.getCondition();
            if (semi)
            {
                // The conditions of WHERE on the table of a semi or anti join are part of its test,
                // since its columns are not kept.
                on = ExpressionUtils.combineAnd(on, take(filters, reads.get(r).getAlias()));
            }
            rows = joinRows(rows, right, leftWidth, columns.size() - leftWidth, columns.toArray(new ColumnDescriptor[0]),
                    on == null ? null : converter.convert(on), type, xc);
            if (semi)
            {
                columns.subList(leftWidth, columns.size()).clear();
            }
        }
        ColumnDescriptor[] read = columns.toArray(new ColumnDescriptor[0]);
        List<EvaluationNode> conditions = new ArrayList<EvaluationNode>();
        for (PlanItem f : filters)
        {
            if (!f.isPushed())
            {
                InSubQueryExpression in = inSubquery(f.getExpression());
                if (in != null)
                {
                    // The engine takes the values of the subquery as a list: a plan change.
                    throw new PlanException(PlanException.Reason.JOIN_SUBQUERY_FILTER_EXECUTION,
                            new InSubqueryPlan(in, new ValueFormatter(connection.getNumberOptions(), null, null, java.sql.Types.OTHER, 0)));
                }
                Expression exists = f.getExpression() instanceof NegatedExpression ? ((NegatedExpression) f.getExpression()).getOperand() : f.getExpression();
                if (exists instanceof ExistsExpression)
                {
                    // The engine joins the table of [NOT] EXISTS as a semi or anti join: a plan change.
                    throw new PlanException(PlanException.Reason.SEMI_JOIN_CONVERSION, exists);
                }
                conditions.add(converter.convert(f.getExpression()));
            }
        }
        List<Object[]> kept = new ArrayList<Object[]>();
        for (Object[] row : rows)
        {
            boolean holds = true;
            for (EvaluationNode c : conditions)
            {
                holds = holds && isTrue(c, read, row, xc);
            }
            if (holds)
            {
                kept.add(row);
            }
        }
        return project(select, converter, tables, read, kept, names, xc);
    }

    /**
     * A SELECT of plain tables wider than the source takes (its getMaxColumnsInSelect) is read in
     * slices of its items joined on the tables' primary keys (QuerySlicer), each slice with the
     * query's WHERE unless FilterOnOuterQuery is set; each item is read from its slice, in order.
     * Null when the SELECT is not wider, is grouped or distinct, or reads other than plain tables.
     */
    private SelectStatement slice(NestedStatement stmt, SelectStatement select) throws Exception
    {
        java.sql.DatabaseMetaData md = model.getConnection().getSourceMetaData();
        int width = md == null ? 0 : md.getMaxColumnsInSelect();
        if (width <= 0 || select.getColumns().size() <= width || select.isDistinct() || !select.getGroupBy().isEmpty()
                || select.getHaving() != null || !(select instanceof ScopeContext))
        {
            return null;
        }
        for (TableReference item : fromItems(select))
        {
            for (TableReference t : SqlHelper.getJoinedTables(item))
            {
                if (!t.isSimple())
                {
                    return null;
                }
            }
        }
        for (ColumnReferenceItem c : select.getColumns())
        {
            if (c instanceof WildcardExpression)
            {
                return null;
            }
        }
        SelectStatement copy = (SelectStatement) select.clone();
        // OFFSET and LIMIT are applied once, by the reader of the whole query, after the engine's ORDER BY.
        copy.setLimit(null);
        copy.setOffset(null);
        // The engine sorts the joined slices; a slice is not sorted, as a position names its own columns.
        ItemList<OrderByItem> sort = copy.getOrderBy();
        copy.setOrderBy(new ItemList<OrderByItem>());
        // An ORDER BY column that no select item gives by its name is read by a slice too, but not handed out.
        int n = copy.getColumns().size();
        for (OrderByItem o : sort)
        {
            boolean given = !(o.getExpression() instanceof ColumnExpression);
            for (ColumnReferenceItem item : select.getColumns())
            {
                given = given || StringUtil.equalsIgnoreCase(((ColumnReferenceItem) o.getExpression()).getName(),
                        item.getAlias() != null ? item.getAlias() : item.getName());
            }
            if (!given)
            {
                copy.getColumns().add(new ColumnBuilder().from((ColumnReferenceItem) o.getExpression()).build());
            }
        }
        RewriteContext rc = new RewriteContext(null, copy, new RewriteOptions());
        ColumnSlicer slicer = new ColumnSlicer(rc, model.getConnection(), width);
        SelectStatement joined = slicer.execute(new RewriteState(ExecModel.getTracer(stmt)), rc, false);
        if (joined == null)
        {
            return null;
        }
        if (!model.getConnection().getBooleanProperty("FilterOnOuterQuery", false))
        {
            joined.setWhere(null);
        }
        ItemList<ColumnReferenceItem> list = new ItemList<ColumnReferenceItem>();
        for (ColumnReferenceItem item : copy.getColumns().subList(0, n))
        {
            for (int i = 0; i < slicer.slices.size(); i++)
            {
                if (slicer.slices.get(i).contains(item))
                {
                    list.add(new ColumnExpression(TableReference.builder(slicer.aliases.get(i)).build(), item.getAlias()));
                }
            }
        }
        joined.setColumns(list);
        // A qualified ORDER BY column of the select list is ordered by its item, known by its name of its own.
        ItemList<OrderByItem> order = new ItemList<OrderByItem>();
        for (OrderByItem o : sort)
        {
            Expression e = o.getExpression();
            ColumnReferenceItem by = e instanceof ColumnExpression ? (ColumnReferenceItem) e : null;
            for (ColumnReferenceItem item : copy.getColumns())
            {
                if (by != null && by.getTable() != null && item instanceof ColumnExpression && item.getTable() != null
                        && StringUtil.equalsIgnoreCase(by.getName(), item.getName()) && isOf(by.getTable(), item.getTable()))
                {
                    e = new ColumnExpression(item.getAlias());
                }
            }
            order.add(new OrderByItem(e, o.getDirection(), o.getNullOrdering(), o.getCollation()));
        }
        joined.setOrderBy(order);
        return joined;
    }

    /**
     * A grouped SELECT made of one that the source runs: HAVING becomes a WHERE over the grouped
     * rows (HavingClauseRewriter), else the functions of the select list that only the engine runs
     * read their input columns from the grouped rows (SelectResolver); null when neither applies,
     * or when ORDER BY names other than items of the select list and nothing is read whole: the
     * engine then groups the rows. The items are known by their aliases, generated ones included, else
     * by their names. Null too for a window function or a * among the items. A SELECT that is not grouped is
     * made so only when such a function has an argument, or an item or ORDER BY term is one, that the
     * engine cannot compute, which the inner query reads whole; the outer query then filters the rows
     * on the parts of WHERE that the source does not run. Rows that the source cannot group by such a
     * GROUP BY term (an aggregate reads what only the engine computes) the engine groups over an inner
     * query that is not grouped. The engine sorts the outer query, the source the inner one by the
     * leading ORDER BY items that it gives by their names.
     */
    private SelectStatement regroup(NestedStatement stmt, SelectStatement select) throws Exception
    {
        boolean other = false;
        for (OrderByItem o : select.getOrderBy())
        {
            other |= outputIndex(o.getExpression(), labels(select.getColumns())) < 0;
        }
        // A window function of rows that the engine groups or finishes is the engine's to compute, which it
        // refuses (ExpressionConverter); a * the outer query does not give.
        boolean[] window = { false };
        RewriteRule rule = new RewriteRule()
        {
            public boolean applies(Expression e, Expression parent)
            {
                return e instanceof WindowFunctionColumn;
            }

            public Expression apply(Expression e, Expression parent)
            {
                window[0] = true;
                return e;
            }
        };
        for (ColumnReferenceItem item : select.getColumns())
        {
            ExpressionUtils.rewriteExpression(item, null, rule);
            window[0] |= item instanceof WildcardExpression;
        }
        if (!(select instanceof ScopeContext) || window[0])
        {
            return null;
        }
        SelectStatement copy = (SelectStatement) select.clone();
        // OFFSET and LIMIT are applied once, by the reader of the whole query, after the engine's ORDER BY.
        copy.setLimit(null);
        copy.setOffset(null);
        ItemList<ColumnReferenceItem> items = copy.getColumns();
        for (int i = 0; i < items.size(); i++)
        {
            ColumnReferenceItem item = items.get(i);
            if (!item.isAliased() && !(item instanceof WildcardExpression))
            {
                items.set(i, new ColumnBuilder().from(item).alias(item.getAlias() != null ? item.getAlias() : item.getName() != null ? item.getName()
                        : ExpressionFormatter.getInstance().formatExpression(item)).build());
            }
        }
        RewriteState state = new RewriteState(ExecModel.getTracer(stmt));
        RewriteContext rc = new RewriteContext(null, copy, new RewriteOptions());
        if (copy.getHaving() != null && !other)
        {
            return new HavingClauseRewriter(rc).execute(state, rc, false);
        }
        DriverConnectionBase connection = model.getConnection();
        SelectResolver resolver = new SelectResolver(rc, null, connection);
        // What the engine's functions read, and the items, ORDER BY and GROUP BY terms the source computes.
        ItemList<ColumnReferenceItem> inputs = new ItemList<ColumnReferenceItem>();
        for (ColumnReferenceItem item : items)
        {
            if (item instanceof FunctionColumn && ExpressionConverter.hasFunction(connection, item.getName()) && !connection.hasSourceFunction(item.getName()))
            {
                rc.addNode(item, ClauseType.COLUMNS);
                inputs.addAll(resolver.expandColumns(rc, null, (FunctionColumn) item));
            }
            else
            {
                resolver.collect(item, inputs);
            }
        }
        for (OrderByItem o : copy.getOrderBy())
        {
            resolver.collect(o.getExpression(), inputs);
        }
        for (Expression g : copy.getGroupBy())
        {
            resolver.collect(g, inputs);
        }
        boolean whole = false;
        for (ColumnReferenceItem read : inputs)
        {
            whole |= read instanceof FunctionColumn && !SqlHelper.isAggregateFunction(read.getName());
        }
        // Rows that are not grouped go through the inner query only for what the source alone computes.
        if ((copy.getGroupBy().isEmpty() || other) && !whole)
        {
            return null;
        }
        SelectStatement outer = rc.getItems(ClauseType.COLUMNS) == items ? null : resolver.execute(state, rc, false);
        // Rows that the source does not group, as an aggregate reads what only the engine computes, the engine
        // groups over an inner query that is not grouped, which reads what the aggregates read; rows that are
        // not grouped, as only WHERE or ORDER BY reads what the engine computes, it filters and sorts so.
        if (outer == null && whole)
        {
            SelectStatement nested = (SelectStatement) copy.clone();
            nested.setColumns(new ItemList<ColumnReferenceItem>());
            nested.setGroupBy(null, null);
            nested.setHaving(null);
            nested.setDistinct(false);
            outer = resolver.wrapInOuterQuery((ScopeContext) nested, RewriterBase.generateName("NESTED_QUERY_mq1234567890"), null, items);
            outer.setGroupBy(copy.getGroupBy(), null);
            outer.setHaving(copy.getHaving());
            resolver.grouped = false;
        }
        if (outer == null)
        {
            return null;
        }
        // DISTINCT holds for the values the engine computes.
        outer.setDistinct(copy.isDistinct());
        // The rule's outer query gives the functions it rewrote; the other items are mapped onto its
        // inner query, the derived relation (ListItemResolver).
        SelectStatement inner = outer.getTable().getSubquery();
        List<String> innerNames = labels(inner.getColumns());
        ItemList<ColumnReferenceItem> kept = new ItemList<ColumnReferenceItem>();
        for (ColumnReferenceItem item : items)
        {
            if (innerNames.contains(item.getAlias()))
            {
                kept.add(item);
            }
        }
        ItemList<ColumnReferenceItem> mapped = new ItemList<ColumnReferenceItem>();
        ListItemResolver.resolveItems(state, new RewriteContext(null, outer, new RewriteOptions()), kept,
                TableReference.builder(outer.getTable().getAlias()).build(), mapped, new ItemList<ColumnReferenceItem>(), null, new ItemList<ColumnReferenceItem>());
        Iterator<ColumnReferenceItem> rewritten = outer.getColumns().iterator();
        Iterator<ColumnReferenceItem> read = mapped.iterator();
        ItemList<ColumnReferenceItem> list = new ItemList<ColumnReferenceItem>();
        for (ColumnReferenceItem item : items)
        {
            list.add(innerNames.contains(item.getAlias()) ? read.next() : rewritten.next());
        }
        outer.setColumns(list);
        // Rows that are not grouped are filtered by the outer query on the parts of WHERE the source does
        // not run. The engine sorts the outer query by ORDER BY; the inner one reads what those parts and
        // ORDER BY items other than the select list's read, each function the engine cannot compute whole.
        ItemList<ColumnReferenceItem> reads = new ItemList<ColumnReferenceItem>();
        List<Expression> where = new ArrayList<Expression>();
        if (inner.getGroupBy().isEmpty())
        {
            conjuncts(inner.getWhere(), where);
            inner.setWhere(null);
        }
        Expression filter = null;
        for (Expression e : where)
        {
            if (e instanceof Condition && runs(stmt, inner.getTable(), e))
            {
                inner.addCondition((Condition) e);
            }
            else
            {
                filter = ExpressionUtils.combineAnd(filter, e);
                resolver.collect(e, reads);
            }
        }
        // Rows that are not grouped go through an inner query made for no item of the engine's only for the outer query
        // to filter or sort them: that inner query does neither, so a read of it ends here.
        if (!resolver.grouped && outer.getGroupBy().isEmpty() && filter == null && inner.getOrderBy().isEmpty())
        {
            return null;
        }
        for (OrderByItem o : inner.getOrderBy())
        {
            resolver.collect(outputIndex(o.getExpression(), labels(list)) < 0 ? o.getExpression() : null, reads);
        }
        // The rows the engine groups are read for the items, GROUP BY and HAVING too.
        List<Expression> grouping = new ArrayList<Expression>(resolver.grouped ? new ItemList<ColumnReferenceItem>() : list);
        grouping.addAll(outer.getGroupBy());
        grouping.add(outer.getHaving());
        for (Expression e : grouping)
        {
            resolver.collect(e, reads);
        }
        java.util.Hashtable<ColumnReferenceItem, ColumnReferenceItem> map = ListItemResolver.buildRenameMap(state, rc, reads, outer.getTable(),
                new ItemList<ColumnReferenceItem>(), inner.getColumns(), null, new ItemList<ColumnReferenceItem>(), ClauseType.CRITERIA);
        outer.setWhere((Condition) ListItemResolver.substituteColumns(filter, map));
        ItemList<Expression> groups = new ItemList<Expression>();
        for (Expression e : outer.getGroupBy())
        {
            groups.add(ListItemResolver.substituteColumns(e, map));
        }
        outer.setGroupBy(groups, null);
        outer.setHaving((Condition) ListItemResolver.substituteColumns(outer.getHaving(), map));
        for (int i = 0; i < list.size() && !resolver.grouped; i++)
        {
            list.set(i, new ColumnBuilder().from((ColumnReferenceItem) ListItemResolver.substituteColumns(list.get(i), map)).alias(list.get(i).getAlias()).build());
        }
        ItemList<OrderByItem> sorted = new ItemList<OrderByItem>();
        for (OrderByItem o : inner.getOrderBy())
        {
            sorted.add(new OrderByItem(ListItemResolver.substituteColumns(o.getExpression(), map), o.getDirection(), o.getNullOrdering(), o.getCollation()));
            if (!(o.getExpression() instanceof ColumnExpression) || outputIndex(o.getExpression(), innerNames) < 0)
            {
                rc.addNode(o, ClauseType.ORDERBY);
            }
        }
        // The source sorts the inner query by the leading run of ORDER BY items that it gives by their names
        // (OrderByPushdownRule trims it to them), the engine the outer one by all of them.
        OrderByPushdownRule.pushDownOrderBy(true, rc, state, inner.getOrderBy(), outer.getTable(), list, new ItemList<ColumnReferenceItem>(), null,
                new ItemList<ColumnReferenceItem>());
        outer.setOrderBy(sorted);
        return outer;
    }

    /**
     * The table's name and alias without its joins.
     */
    private static TableReference alone(TableReference t)
    {
        return TableReference.builder(t.getCatalog(), t.getSchema(), t.getName()).withAlias(t.getAlias())
                .withSubquery(t.getSubquery()).withPivot(t.getPivot()).build();
    }

    /**
     * Whether the source runs a read of the FROM item with its joins (and with the condition, when
     * one is given). Joins whose ON conditions take parameters are made by the engine.
     */
    private boolean runs(NestedStatement stmt, TableReference item, Expression condition) throws Exception
    {
        ScopeContext probe = new ScopeContext(null);
        ItemList<ColumnReferenceItem> star = new ItemList<ColumnReferenceItem>();
        star.add(new WildcardExpression(null));
        probe.setColumns(star);
        probe.setTable(item);
        if (condition == null && !probe.getParameters().isEmpty())
        {
            return false;
        }
        probe.setWhere((Condition) condition);
        return model.evaluateQuery(model.wrapQuery(stmt, new StatementWrapper(probe), stmt.getParameters(), null)).getState()
                == EvaluationState.Complete;
    }

    /**
     * Adds the columns the item's expression reads, each with the table of the block it is of.
     */
    private PlanItem plan(PlanItem item, List<TableReference> tables, HashMap<TableReference, List<String>> names) throws Exception
    {
        for (ColumnExpression c : StatementClassifier.collectColumns(item.getExpression()))
        {
            TableReference found = null;
            for (TableReference t : tables)
            {
                List<String> known = columnNames(t, names);
                if ((c.getTable() == null ? tables.size() == 1 || !known.isEmpty() : isOf(c.getTable(), t))
                        && (known.isEmpty() || StringUtil.containsIgnoreCase(known.toArray(new String[0]), c.getName())))
                {
                    // An unqualified name that a table of the query has is not one of a semi or anti join's.
                    if (found != null && c.getTable() == null && semiTables.contains(t) != semiTables.contains(found))
                    {
                        found = semiTables.contains(t) ? found : t;
                        continue;
                    }
                    if (found != null)
                    {
                        SqlHelper.reportDuplicate(c.getName(), null);
                    }
                    found = t;
                }
            }
            if (found == null)
            {
                String qualified = c.getTable() == null ? c.getName() : c.getTable().getName() + "." + c.getName();
                throw ErrorFactory.create(new ErrorInfo(393217, "Column or function '" + qualified + "' is not recognized"));
            }
            item.addColumn(new PlanColumn(found, c.getName(), item));
        }
        return item;
    }

    /**
     * Whether a qualifier (null for all tables) names the table, by its alias or name.
     */
    private static boolean isOf(TableReference qualifier, TableReference t)
    {
        if (qualifier == null)
        {
            return true;
        }
        String q = qualifier.getAlias() != null ? qualifier.getAlias() : qualifier.getName();
        return StringUtil.equalsIgnoreCase(q, t.getAlias()) || !t.hasAlias() && StringUtil.equalsIgnoreCase(q, t.getName());
    }

    /**
     * The names of a table's columns: from the source's catalog, or the select list of a derived
     * table; none for a derived table with a wildcard or a PIVOT, whose columns are those it reads.
     */
    private List<String> columnNames(TableReference t, HashMap<TableReference, List<String>> names) throws Exception
    {
        if (!names.containsKey(t))
        {
            List<String> found = t.getPivot() != null ? null : new ArrayList<String>();
            if (CrossApplyRewriter.isCrossApplyAlias(t))
            {
                found = appliedColumns(t);
            }
            else if (found != null && t.getSubquery() != null)
            {
                for (ColumnReferenceItem c : t.getSubquery().getColumns())
                {
                    found = found == null || c instanceof WildcardExpression ? null : found;
                    if (found != null)
                    {
                        found.add(c.getDisplayName());
                    }
                }
            }
            else if (found != null)
            {
                for (ColumnDescriptor c : model.getConnection().getColumns(t.getCatalog(), t.getSchema(), t.getName()))
                {
                    found.add(c.getName());
                }
            }
            names.put(t, found);
        }
        return names.get(t) == null ? new ArrayList<String>() : names.get(t);
    }

    /**
     * Reads one part of the FROM, and adds its columns, marked with their table's alias. A derived
     * table alone is its subquery, run as a part of its own; a PIVOT or UNPIVOT is made of the rows its
     * plan reads; a table or a FROM item with its joins is
     * read by the statements the planner writes for it, with the parts of WHERE that read no
     * other table and that the source runs.
     */
    private List<Object[]> read(NestedStatement stmt, SelectPlanner planner, TableReference read, List<PlanItem> filters,
            Set<TableReference> nullable, List<ColumnDescriptor> columns, int flags) throws Exception
    {
        if (read.getPivot() != null)
        {
            return pivot(stmt, read, columns, flags);
        }
        if (read.getSubquery() != null && read.getJoin() == null)
        {
            ExecResult rdr = executePart(stmt, read.getSubquery(), flags);
            for (ColumnDescriptor c : rdr.getColumns())
            {
                columns.add(copy(c, read.getAlias(), c.getLabel()));
            }
            return readRows(rdr);
        }
        List<TableReference> own = new ArrayList<TableReference>();
        SqlHelper.getJoinedTables(read).forEach(own::add);
        List<Expression> pushed = new ArrayList<Expression>();
        for (PlanItem f : filters)
        {
            // The source takes the pushed conditions together, so it is asked of them together.
            List<Expression> together = new ArrayList<Expression>(pushed);
            together.add(f.getExpression());
            if (!f.isPushed() && f.getExpression() instanceof Condition && f.readsOnly(own) && !nullable.contains(read)
                    && runs(stmt, read, StatementClassifier.combine(together, LogicalOperator.And)))
            {
                pushed.add(f.getExpression());
                f.setPushed(true);
            }
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        int width = -1;
        for (StatementWrapper part : planner.buildPlan(false, true, read).getStatements())
        {
            for (Expression e : pushed)
            {
                part.getSelect().addCondition((Condition) e.clone());
            }
            ExecResult rdr = executePart(stmt, part, flags);
            ItemList<ColumnReferenceItem> listed = part.getSelect().getColumns();
            ColumnDescriptor[] got = rdr.getColumns();
            for (int i = 0; width < 0 && i < got.length; i++)
            {
                // Each column listed by the planner is [alias].[name]; a wildcard's are of the table read.
                ColumnReferenceItem c = got.length == listed.size() && !(listed.get(i) instanceof WildcardExpression) ? listed.get(i) : null;
                columns.add(copy(got[i], c == null ? read.getAlias() : c.getTable().getAlias(), c == null ? got[i].getLabel() : c.getName()));
            }
            width = got.length;
            rows.addAll(readRows(rdr));
        }
        return rows;
    }

    /**
     * PIVOT or UNPIVOT of the table or derived table, as SelectPlanner.applyPivot plans it. For
     * PIVOT the source runs the plan's inner select, grouped by the table's other columns and the
     * FOR column, and the engine makes one row of each group with a column for each IN value. For
     * UNPIVOT the source reads the table, and each IN column that is not null in a row gives a row with the column's
     * name and value. The rows' columns are added to the columns read, marked with the table's alias.
     */
    private List<Object[]> pivot(NestedStatement stmt, TableReference table, List<ColumnDescriptor> read, int flags) throws Exception
    {
        PivotSpec clause = table.getPivot();
        boolean unpivot = clause.getType() == PivotType.UNPIVOT;
        // The rows' columns are marked as read() marks a table's, by its alias (null without one); the
        // source reads a derived table that has no name as the slicer names one.
        String alias = table.getAlias();
        String planned = alias != null ? alias : table.getName() != null ? table.getName() : "NESTED_QUERY";
        // A derived table's columns are those its query gives, a table's those the source has (each
        // labelled with its name).
        ExecResult derived = table.getSubquery() != null ? executePart(stmt, table.getSubquery(), flags) : null;
        ColumnDescriptor[] tableColumns = derived != null ? derived.getColumns() : model.getConnection().getColumns(table.getCatalog(), table.getSchema(), table.getName());
        String[] names = new String[tableColumns.length];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = tableColumns[i].getLabel();
        }
        if (derived != null)
        {
            derived.close();
        }
        ItemList<Expression> marked = new ItemList<Expression>();
        marked.add(clause.getValueColumn());
        if (unpivot)
        {
            marked.add(clause.getForColumn());
        }
        ItemList<ColumnReferenceItem> markers = new ItemList<ColumnReferenceItem>();
        markers.add(new FunctionColumn(unpivot ? "_@@@UNPIVOT@@@_" : "_@@@PIVOT@@@_", planned, marked));
        ScopeContext part = new ScopeContext(null);
        part.setColumns(markers);
        TableReference source = TableReference.builder(table.getCatalog(), table.getSchema(), table.getName()).withAlias(planned).withSubquery(table.getSubquery()).withPivot(clause).build();
        SelectStatement plan = new SelectPlanner(null).applyPivot(part, source, names);
        SelectStatement inner = plan;
        // The plan's select that reads the table itself, or the derived table.
        while (inner.getTable() != null && inner.getTable().getSubquery() != null && inner.getTable().getSubquery() != table.getSubquery())
        {
            inner = inner.getTable().getSubquery();
        }
        inner = (SelectStatement) inner.clone();
        // The plan's marker column (the last) is the engine's part.
        if (unpivot)
        {
            inner.getColumns().remove(inner.getColumns().size() - 1);
        }
        ExecResult rdr = executePart(stmt, inner, flags);
        ColumnDescriptor[] got = rdr.getColumns();
        List<Object[]> rows = readRows(rdr);
        Expression[] in = clause.getInValues();
        ItemList<String> labels = ((PivotQueryParser.PivotClause) clause).getInAliases();
        Object[] values = new Object[in.length];
        for (int i = 0; i < in.length; i++)
        {
            values[i] = new ExpressionConverter().convert(in[i]).evaluate(null, null);
        }
        List<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();
        List<Object[]> result = new ArrayList<Object[]>();
        if (unpivot)
        {
            // The columns that are not unpivoted, then the FOR and the value column.
            List<Integer> kept = new ArrayList<Integer>();
            int[] from = new int[in.length];
            for (int c = 0; c < got.length; c++)
            {
                boolean isIn = false;
                for (int i = 0; i < in.length; i++)
                {
                    if (StringUtil.equalsIgnoreCase(got[c].getName(), String.valueOf(values[i])))
                    {
                        from[i] = c;
                        isIn = true;
                    }
                }
                if (!isIn)
                {
                    kept.add(c);
                    columns.add(copy(got[c], alias, got[c].getName()));
                }
            }
            columns.add(copy(new ColumnDescriptor(clause.getForColumn().getName(), java.sql.Types.VARCHAR), alias, clause.getForColumn().getName()));
            columns.add(copy(new ColumnDescriptor(clause.getValueColumn().getName(), got[from[0]].getType()), alias, clause.getValueColumn().getName()));
            for (Object[] row : rows)
            {
                for (int i = 0; i < in.length; i++)
                {
                    if (row[from[i]] != null)
                    {
                        Object[] out = new Object[kept.size() + 2];
                        for (int k = 0; k < kept.size(); k++)
                        {
                            out[k] = row[kept.get(k)];
                        }
                        out[kept.size()] = labels.get(i);
                        out[kept.size() + 1] = row[from[i]];
                        result.add(out);
                    }
                }
            }
        }
        else
        {
            // The inner rows are the group columns, the FOR value and the aggregate.
            int groups = got.length - 2;
            for (int c = 0; c < groups; c++)
            {
                columns.add(copy(got[c], alias, got[c].getName()));
            }
            for (String label : labels)
            {
                columns.add(copy(new ColumnDescriptor(label, got[groups + 1].getType()), alias, label));
            }
            java.util.LinkedHashMap<List<Object>, Object[]> grouped = new java.util.LinkedHashMap<List<Object>, Object[]>();
            for (Object[] row : rows)
            {
                // A new group starts from its group columns alone, its IN columns null.
                Object[] out = grouped.computeIfAbsent(Arrays.asList(Arrays.copyOf(row, groups)), k -> Arrays.copyOf(k.toArray(), groups + in.length));
                for (int i = 0; i < in.length; i++)
                {
                    if (row[groups] != null && values[i] != null && ExpressionConverter.Comparison.compare(row[groups], values[i]) == 0)
                    {
                        out[groups + i] = row[groups + 1];
                    }
                }
            }
            result.addAll(grouped.values());
        }
        read.addAll(columns);
        return result;
    }

    private static ColumnDescriptor copy(ColumnDescriptor c, String tableAlias, String label)
    {
        return new ColumnDef(c.getOrdinal(), c.getCatalogName(), c.getSchemaName(), c.getTableName(), tableAlias,
                label, c.getName(), c.getType(), c.getTypeName(), c.getPrecision(), c.getScale(),
                c.getDisplaySize(), c.getNullability(), c.isAutoGenerated(), c.isCaseSensitive(), c.isSearchable(),
                c.isCurrency(), c.isKey(), c.isSigned(), c.isReadOnly(), c.isWritable(), null);
    }

    private static SharedReader current(ColumnDescriptor[] columns, Object[] row) throws Exception
    {
        SharedReader current = new SharedReader(columns, Arrays.asList(new Object[][] { row }));
        current.next();
        return current;
    }

    private static boolean isTrue(EvaluationNode condition, ColumnDescriptor[] columns, Object[] row, ExpressionContext xc) throws Exception
    {
        return condition == null || Boolean.TRUE.equals(condition.evaluate(xc, current(columns, row)));
    }

    private static Object[] concat(Object[] left, Object[] right, int leftWidth, int rightWidth)
    {
        Object[] row = new Object[leftWidth + rightWidth];
        if (left != null)
        {
            System.arraycopy(left, 0, row, 0, leftWidth);
        }
        if (right != null)
        {
            System.arraycopy(right, 0, row, leftWidth, rightWidth);
        }
        return row;
    }

    /**
     * The FROM items in order: a ScopeContext's comma-separated list, or the one table; none for
     * a select without FROM.
     */
    private List<TableReference> fromItems(SelectStatement select)
    {
        if (select instanceof ScopeContext)
        {
            return ((ScopeContext) select).getTables();
        }
        return table == null ? new ArrayList<TableReference>() : Arrays.asList(table);
    }

    /**
     * The columns of a CROSS APPLY that CrossApplyRewriter made a join with: P1..Pn of its call,
     * without the alias they are qualified with.
     */
    private static List<String> appliedColumns(TableReference t)
    {
        ItemList<Expression> args = ((FunctionColumn) t.getSubquery().getColumns().get(0)).getArguments();
        List<String> names = new ArrayList<String>();
        for (int i = 1; i <= ((Number) args.get(0).getValue().getObject()).intValue(); i++)
        {
            String name = args.get(i).getValue().getObject().toString();
            names.add(name.substring(name.lastIndexOf('.') + 1));
        }
        return names;
    }

    /**
     * The join CrossApplyRewriter made of a CROSS APPLY: its table function (named in the clause's
     * text, CA) runs on the argument values of each row so far, and the row is repeated with each
     * row the function gives.
     */
    private static List<Object[]> apply(List<Object[]> left, TableReference t, List<ColumnDescriptor> columns, ExpressionConverter converter,
            ExpressionContext xc) throws Exception
    {
        ItemList<Expression> args = ((FunctionColumn) t.getSubquery().getColumns().get(0)).getArguments();
        List<String> names = appliedColumns(t);
        int n = names.size();
        int inputs = ((Number) args.get(n + 1).getValue().getObject()).intValue();
        String clause = args.get(args.size() - 1).getValue().getObject().toString();
        String function = ((ScopeContext) StatementWrapper.parse("SELECT * FROM t" + clause).getSelect()).getTable().getCrossApply().getFunction().getName();
        ColumnDescriptor[] before = columns.toArray(new ColumnDescriptor[0]);
        for (String name : names)
        {
            columns.add(copy(new ColumnDescriptor(name, java.sql.Types.VARCHAR), t.getAlias(), name));
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Object[] row : left)
        {
            Object[] values = new Object[inputs];
            for (int i = 0; i < inputs; i++)
            {
                values[i] = converter.convert(args.get(n + 2 + i)).evaluate(xc, current(before, row));
            }
            for (Object[] out : FunctionRegistry.run(function, values))
            {
                rows.add(concat(row, Arrays.copyOf(out, n), before.length, n));
            }
        }
        return rows;
    }

    /**
     * Nested-loop join of the rows so far with the rows of a table. An outer join keeps the rows
     * of its preserved side that match nothing, with NULLs for the other side. A semi join keeps
     * each left row that matches a right row, an anti join each that matches none, without the
     * right side's columns.
     */
    private static List<Object[]> joinRows(List<Object[]> left, List<Object[]> right, int leftWidth, int rightWidth,
            ColumnDescriptor[] all, EvaluationNode on, JoinType type, ExpressionContext xc) throws Exception
    {
        boolean keepLeft = type == JoinType.LEFT || type == JoinType.FULL;
        boolean keepRight = type == JoinType.RIGHT || type == JoinType.FULL;
        boolean semi = type == JoinType.LEFT_SEMI;
        boolean anti = type == JoinType.LEFT_ANTI;
        boolean[] rightMatched = new boolean[right.size()];
        List<Object[]> joined = new ArrayList<Object[]>();
        for (Object[] l : left)
        {
            boolean matched = false;
            for (int j = 0; j < right.size(); j++)
            {
                Object[] row = concat(l, right.get(j), leftWidth, rightWidth);
                if (isTrue(on, all, row, xc))
                {
                    matched = true;
                    if (semi || anti)
                    {
                        break;
                    }
                    joined.add(row);
                    rightMatched[j] = true;
                }
            }
            if (semi && matched || anti && !matched)
            {
                joined.add(l);
            }
            else if (!matched && keepLeft)
            {
                joined.add(concat(l, null, leftWidth, rightWidth));
            }
        }
        for (int j = 0; keepRight && j < right.size(); j++)
        {
            if (!rightMatched[j])
            {
                joined.add(concat(null, right.get(j), leftWidth, rightWidth));
            }
        }
        return joined;
    }

    /**
     * The first IN (SELECT ...) of a condition, through AND, OR and NOT; null when there is none.
     */
    private static InSubQueryExpression inSubquery(Expression e)
    {
        if (e instanceof OperatorExpression && ((OperatorExpression) e).getRight() instanceof InSubQueryExpression)
        {
            return (InSubQueryExpression) ((OperatorExpression) e).getRight();
        }
        if (e instanceof LogicalCondition)
        {
            InSubQueryExpression left = inSubquery(((LogicalCondition) e).getLeft());
            return left != null ? left : inSubquery(((LogicalCondition) e).getRight());
        }
        return e instanceof NegatedExpression ? inSubquery(((NegatedExpression) e).getOperand()) : null;
    }

    /**
     * A comparison of a column with a value, which no row with NULL in the column meets.
     */
    private static boolean rejectsNull(Expression e)
    {
        return e instanceof OperatorExpression && ((OperatorExpression) e).getOperator() != ComparisonOperator.IS
                && ((OperatorExpression) e).getLeft() instanceof ColumnExpression && ((OperatorExpression) e).getRight() instanceof BoundValue;
    }

    /**
     * The AND-ed parts of a condition.
     */
    private static void conjuncts(Expression e, List<Expression> out)
    {
        if (e instanceof LogicalCondition && ((LogicalCondition) e).getOperator() == LogicalOperator.And)
        {
            conjuncts(((LogicalCondition) e).getLeft(), out);
            conjuncts(((LogicalCondition) e).getRight(), out);
        }
        else if (e != null)
        {
            out.add(e);
        }
    }

    /**
     * Takes the parts of WHERE not pushed to the source that read a column of the table with the
     * alias, AND-ed; the engine then leaves them out of WHERE.
     */
    private static Expression take(List<PlanItem> filters, String alias) throws Exception
    {
        Expression taken = null;
        for (Iterator<PlanItem> it = filters.iterator(); it.hasNext();)
        {
            PlanItem f = it.next();
            for (PlanElement c : f.getChildren())
            {
                if (StringUtil.equalsIgnoreCase(c.getQualifier(), alias))
                {
                    taken = f.isPushed() ? taken : ExpressionUtils.combineAnd(taken, f.getExpression());
                    it.remove();
                    break;
                }
            }
        }
        return taken;
    }

    /**
     * The names the select items are known by: their aliases, else their names.
     */
    private static List<String> labels(ItemList<ColumnReferenceItem> list)
    {
        List<String> labels = new ArrayList<String>();
        for (ColumnReferenceItem c : list)
        {
            labels.add(c.getAlias() != null ? c.getAlias() : c.getName());
        }
        return labels;
    }

    /**
     * The column of the result that an ORDER BY item names: a position from 1, or an unqualified
     * name of the select list; -1 when it is evaluated on the rows read.
     */
    static int outputIndex(Expression e, List<String> labels)
    {
        Object constant = e instanceof LiteralExpression || e instanceof BoundValue ? e.getValue().getObject() : null;
        if (constant instanceof Number)
        {
            return ((Number) constant).intValue() - 1;
        }
        if (e instanceof ColumnExpression && ((ColumnExpression) e).getExpression() == null && ((ColumnExpression) e).getTable() == null)
        {
            for (int i = 0; i < labels.size(); i++)
            {
                if (StringUtil.equalsIgnoreCase(labels.get(i), ((ColumnExpression) e).getName()))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The rows in groups, each evaluated once: when the block has GROUP BY or HAVING, or an
     * aggregate in its select list or ORDER BY, rows with equal GROUP BY values make a group (all
     * rows one group without GROUP BY), in the order of their first rows; else each row alone.
     */
    private static List<List<Object[]>> groups(SelectStatement select, ExpressionConverter converter, ColumnDescriptor[] all,
            List<Object[]> rows, ExpressionContext xc) throws Exception
    {
        boolean[] aggregates = { select.getHaving() != null || !select.getGroupBy().isEmpty() };
        RewriteRule rule = new RewriteRule()
        {
            public boolean applies(Expression e, Expression parent)
            {
                return e instanceof FunctionColumn && SqlHelper.isAggregateFunction(((FunctionColumn) e).getName());
            }

            public Expression apply(Expression e, Expression parent)
            {
                aggregates[0] = true;
                return e;
            }
        };
        for (ColumnReferenceItem item : select.getColumns())
        {
            ExpressionUtils.rewriteExpression(item, null, rule);
        }
        for (OrderByItem o : select.getOrderBy())
        {
            ExpressionUtils.rewriteExpression(o.getExpression(), null, rule);
        }
        java.util.LinkedHashMap<List<Object>, List<Object[]>> groups = new java.util.LinkedHashMap<List<Object>, List<Object[]>>();
        if (aggregates[0] && select.getGroupBy().isEmpty())
        {
            groups.put(new ArrayList<Object>(), new ArrayList<Object[]>());
        }
        List<EvaluationNode> by = new ArrayList<EvaluationNode>();
        for (Expression e : select.getGroupBy())
        {
            by.add(converter.convert(e));
        }
        for (Object[] row : rows)
        {
            List<Object> key = new ArrayList<Object>();
            if (!aggregates[0])
            {
                // An ungrouped row is a key of its own.
                key.add(row);
            }
            for (EvaluationNode b : by)
            {
                key.add(key(b.evaluate(xc, current(all, row))));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<Object[]>()).add(row);
        }
        return new ArrayList<List<Object[]>>(groups.values());
    }

    /**
     * Computes the select list on the joined rows, or once for each group of them that HAVING
     * keeps (a * gives the columns of every table, t.* those of table t, in the order of the
     * table's columns), then sorts by ORDER BY.
     */
    private ExecResult project(SelectStatement select, ExpressionConverter converter, List<TableReference> tables, ColumnDescriptor[] all,
            List<Object[]> rows, HashMap<TableReference, List<String>> names, ExpressionContext xc) throws Exception
    {
        List<String> labels = new ArrayList<String>();
        List<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();
        List<Object> outputs = new ArrayList<Object>();
        for (ColumnReferenceItem item : select.getColumns())
        {
            if (item instanceof WildcardExpression)
            {
                for (TableReference t : tables)
                {
                    List<String> known = columnNames(t, names);
                    for (int i = 0; isOf(item.getTable(), t) && i < all.length; i++)
                    {
                        if (StringUtil.equalsIgnoreCase(all[i].getTableAlias(), t.getAlias()) && known.isEmpty())
                        {
                            outputs.add(i);
                        }
                    }
                    for (String name : isOf(item.getTable(), t) ? known : new ArrayList<String>())
                    {
                        for (int i = 0; i < all.length; i++)
                        {
                            if (StringUtil.equalsIgnoreCase(all[i].getTableAlias(), t.getAlias()) && StringUtil.equalsIgnoreCase(all[i].getLabel(), name))
                            {
                                outputs.add(i);
                                break;
                            }
                        }
                    }
                }
                while (columns.size() < outputs.size())
                {
                    ColumnDescriptor c = all[(Integer) outputs.get(columns.size())];
                    columns.add(c);
                    labels.add(c.getLabel());
                }
                continue;
            }
            // An item without a name (of operators, a constant) is known by its text.
            String label = item.getAlias() != null ? item.getAlias() : item.getName() != null ? item.getName()
                    : ExpressionFormatter.getInstance().formatExpression(item);
            EvaluationNode node = converter.convert(item);
            if (node instanceof ExpressionConverter.ColumnValue)
            {
                // A column keeps its table, so the query's qualified names still find it.
                int i = ((ExpressionConverter.ColumnValue) node).indexIn(new SharedReader(all, rows));
                columns.add(copy(all[i], all[i].getTableAlias(), label));
                outputs.add(i);
            }
            else
            {
                columns.add(null);
                outputs.add(node);
            }
            labels.add(label);
        }
        ItemList<OrderByItem> order = select.getOrderBy();
        Object[] sortBy = new Object[order.size()];
        for (int k = 0; k < sortBy.length; k++)
        {
            int index = outputIndex(order.get(k).getExpression(), labels);
            sortBy[k] = index >= 0 ? (Object) index : converter.convert(order.get(k).getExpression());
        }
        EvaluationNode having = select.getHaving() == null ? null : converter.convert(select.getHaving());
        List<Object[]> keyed = new ArrayList<Object[]>();
        for (List<Object[]> group : groups(select, converter, all, rows, xc))
        {
            SharedReader current = new SharedReader(all, group);
            current.next();
            if (having != null && !Boolean.TRUE.equals(having.evaluate(xc, current)))
            {
                continue;
            }
            Object[] out = new Object[outputs.size()];
            for (int i = 0; i < out.length; i++)
            {
                Object o = outputs.get(i);
                out[i] = o instanceof Integer ? current.getObject((Integer) o) : ((EvaluationNode) o).evaluate(xc, current);
            }
            Object[] keys = new Object[sortBy.length];
            for (int k = 0; k < keys.length; k++)
            {
                keys[k] = sortBy[k] instanceof Integer ? out[(Integer) sortBy[k]] : ((EvaluationNode) sortBy[k]).evaluate(xc, current);
            }
            keyed.add(new Object[] { keys, out });
        }
        List<Object[]> result = new ArrayList<Object[]>();
        for (Object row : DecomposedReader.sortKeyed(keyed, order))
        {
            result.add((Object[]) row);
        }
        for (int i = 0; i < columns.size(); i++)
        {
            // The type of a computed value is known once it is computed.
            if (columns.get(i) == null)
            {
                TypeDescriptor type = ((EvaluationNode) outputs.get(i)).resolveType(xc);
                columns.set(i, new ColumnDescriptor(labels.get(i), type.typeCode));
                columns.get(i).scale = type.scale;
            }
        }
        if (included)
        {
            result = toRows(distinct(result));
        }
        return new SharedReader(columns.toArray(new ColumnDescriptor[0]), result);
    }
}
