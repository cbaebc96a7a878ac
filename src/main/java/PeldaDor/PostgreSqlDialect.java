/*
 * Adapts SQL parsing and SQL text generation to PostgreSQL rules on top of ConnectionContext. The
 * parsing methods read from a TokenReader: parseCopy recognises COPY ... FROM 'file' [WITH ...],
 * and parseAlterAction turns ALTER TABLE clauses into action objects that alterTableSql later
 * writes back as text. The format methods quote names through the defaultType quoter after
 * escapeString has doubled any embedded double quotes. Several overrides hand the cases they do
 * not recognise to the ConnectionContext version, while parseCopy answers null when the statement
 * is not a COPY.
 */
package PeldaDor;

/// <summary>
/// This class represents a SQL dialect for postgreSQL databases.
/// </summary>
public class PostgreSqlDialect extends ConnectionContext
{

    /**
     * getQuoter returns this quoter, and the format methods below call it directly for every name
     * they emit.
     */
    protected IdentifierQuoter defaultType = IdentifierQuoter.POSTGRESQL;

    @Override
    public IdentifierQuoter getQuoter()
    {
        return defaultType;
    }

    @Override
    public Statement parseCopy(TokenReader reader) throws Exception
    {
        // A statement not starting with the identifier COPY returns null with nothing consumed, so
        // another parser can try it.
        Token token=reader.peek();
        if(token.type==TokenType.Identifier && token.is("COPY")){
            reader.next();
        }else{
            return null;
        }

        TableReference qualifiedN=SqlParser.parseQualifiedName(reader, this);
        String table=qualifiedN.getName();
        // Once the name is known to be non-empty, the reference is rebuilt from its catalog,
        // schema and name.
        if (StringUtil.isEmpty(table)) {
            throw reader.createError(MessageFormatter.format("Expected table name but statement ended prematurely."));
        } else {
            qualifiedN=TableReference.builder(qualifiedN.getCatalog(),qualifiedN.getSchema(),table).build();
        }
        
        ItemList columnList=new ItemList<>();
        // Column names are read token by token until a closing parenthesis, skipping a comma
        // before each name after the first, and a quoted name keeps its quote characters. Without
        // a list, one wildcard expression stands for every column.
        if(reader.peek().is("(")){
            reader.next();
            
            do{
                token=reader.next();
                if(token.is(",")){
                    token=reader.next();
                }
                
                String col=token.quoted ? (token.openQuote+token.text+token.closeQuote):token.text;
                ColumnExpression expr=new ColumnExpression(qualifiedN,col);
                columnList.add(expr);
            }while(!reader.peek().is(")"));
            
            reader.next();
        }else{
            WildcardExpression expr=new WildcardExpression(qualifiedN);
            columnList.add(expr);
        }
        
        
        reader.expect("FROM");
        
        // From here the raw statement text is scanned, with getPosition used as a character offset
        // into it. For example, COPY s.t (a, b) FROM '/tmp/x.csv' WITH CSV yields the file name
        // /tmp/x.csv and parameters taken from the text after WITH.
        String sql=reader.getText();
        
        int i=reader.getPosition();
        
        // the file name is the first single-quoted literal after FROM
        StringBuilder fileName=new StringBuilder("");
        while(i<sql.length() && sql.charAt(i)!='\''){
            i++;
        }
        i++;
        // Catches both a missing opening quote, where i has run past the end, and a missing
        // closing quote.
        if (sql.indexOf('\'', i) < 0) {
            throw SqlParser.syntaxError(reader, reader.peek());
        }
        
        while(sql.charAt(i)!='\''){
            fileName.append(sql.charAt(i));
            i++;
        }
        i++;
        
        // The reader resumes just after the closing quote, so characters inside the file name are
        // never tokenized.
        reader.setPosition(i);
        
        if(reader.peek().is("WITH")){
            reader.next();
        }
        
        
        // Everything after the optional WITH is kept as raw text, and the remaining tokens are
        // drained so the statement reads as fully consumed.
        String params=sql.substring(reader.getPosition());
        
        while(!reader.atEnd()){
            reader.next();
        }
        
        return new CopyStatement(qualifiedN, columnList, fileName.toString(), params, this);
    }

    /// <summary>
    /// Return String with Special Char like "(double Quotes) escaped with Character ".
    /// </summary>
    /// <param name="s">String to be escaped.</param>
    /// <param name="startIdentifier">Start Char to be escaped.</param>
    /// <param name="endIdentifier">End Char to be escaped.</param>
    /// <returns>Escaped String.</returns>
    @Override
    public String escapeString(String s, String startIdentifier, String endIdentifier) throws Exception
    {
        // Null or empty input and an empty delimiter leave the string unchanged; a null delimiter
        // falls back to the double quote.
        if (StringUtil.isEmpty(s))
        {
            return s;
        }
        if ((startIdentifier != null && 0 == startIdentifier.length())
                || (endIdentifier != null && 0 == endIdentifier.length()))
        {
            return s;
        }
        if (null == startIdentifier || null == endIdentifier)
        {
            startIdentifier = "\"";
            endIdentifier = "\"";
        }
        startIdentifier.charAt(0);
        char end = endIdentifier.charAt(0);
        int i = 0;
        char aux;
        StringBuilder sb = new StringBuilder();
        // Each occurrence of the end delimiter is doubled, so with the default a"b becomes a""b.
        while (i < s.length())
        {
            aux = s.charAt(i);
            if (aux == end)
            {
                sb.append(aux);
            }
            sb.append(aux);
            i++;
        }
        return sb.toString();
    }

    /**
     * <summary>
     * Converts the identifier to legal SQL string.
     * </summary>
     * <param name="token">The token containing the identifier.
     * </param>
     * <returns>Identifier converted to legal SQL string.</returns>
     */
    @Override
    public String resolveName(Token token) throws Exception
    {
        if (token.quoted)
        {
            return token.text;
        }
        return StringUtil.foldCase(token.text);
    }

    @Override
    public String alterTableSql(AlterAction action) throws Exception
    {
        // Only TableAlterAction kinds are written here, each as a fragment that begins with a
        // space. Each column action needs exactly one column definition, or a FunctionException is
        // thrown.
        if (action instanceof TableAlterAction)
        {
            TableAlterAction _action = (TableAlterAction) action;
            ItemList<ColumnDefinition> columns = _action.getColumns();
            ActionKind actionType = _action.getKind();
            if (actionType == ActionKind.ADD_COLUMN)
            {
                if (columns.size() != 1)
                {
                    throw new FunctionException("PostgreSqlDialect", "Add column action must have one column definition.");
                }
                StringBuffer sb = new StringBuffer();
                sb.append(" ADD COLUMN");
                sb.append(" ").append(formatColumnDefinition(columns.get(0)));
                return sb.toString();

            } else if (actionType == ActionKind.ALTER_COLUMN)
            {
                if (columns.size() != 1)
                {
                    throw new FunctionException("PostgreSqlDialect", "Drop column action must have one column definition.");
                }
                StringBuffer sb = new StringBuffer();
                sb.append(" ALTER COLUMN");
                ColumnDefinition columnDef = columns.get(0);
                sb.append(" ").append(defaultType.quote(escapeString(columnDef.name, "\"", "\"")));
                if (columnDef.typeName == null)
                {
                    // ALTER COLUMN c SET NOT NULL gives a definition without a type.
                    sb.append(" SET NOT NULL");
                    return sb.toString();
                }
                sb.append(" SET DATA TYPE ").append(ColumnParser.formatDataType(columnDef.typeName, columnDef.size, columnDef.scale));
                return sb.toString();

            } else if (actionType == ActionKind.DROP_COLUMN)
            {
                if (columns.size() != 1)
                {
                    throw new FunctionException("PostgreSqlDialect", "Drop column action must have one column definition.");
                }
                StringBuffer sb = new StringBuffer();
                sb.append(" DROP COLUMN");
                if (_action.isIfExists())
                {
                    sb.append(" IF EXISTS");
                }
                ColumnDefinition columnDef = columns.get(0);
                sb.append(" ").append(defaultType.quote(escapeString(columnDef.name, "\"", "\"")));
                return sb.toString();

            } else if (actionType == ActionKind.RENAME_TABLE)
            {
                // The kind must match the object's class, since the two rename kinds cast to
                // RenameTableAction and RenameColumnAction.
                RenameTableAction renameAction = (RenameTableAction) _action;
                StringBuffer sb = new StringBuffer();
                sb.append(" RENAME TO");
                // Only the bare new table name is written; a catalog or schema on the reference is
                // left out.
                sb.append(" ").append(defaultType.quote(escapeString(renameAction.getTable().getName(), "\"", "\"")));
                return sb.toString();

            } else if (actionType == ActionKind.RENAME_COLUMN)
            {
                RenameColumnAction renameAction = (RenameColumnAction) _action;
                StringBuffer sb = new StringBuffer();
                sb.append(" RENAME COLUMN");
                sb.append(" ").append(defaultType.quote(escapeString(renameAction.getOldColumn().getName(), "\"", "\"")));
                sb.append(" TO ").append(defaultType.quote(escapeString(renameAction.getNewColumn().getName(), "\"", "\"")));
                return sb.toString();

            }
        }
        return super.alterTableSql(action);
    }

    @Override
    public AlterAction parseAlterAction(TokenReader reader) throws Exception
    {
        Token token = reader.peek();
        // ADD FOREIGN KEY and DROP CONSTRAINT are left to AlterTableStatement.
        if (token.is("ADD") ? followedBy(reader, "FOREIGN") : followedBy(reader, "CONSTRAINT"))
        {
            return null;
        }
        // start marks the position before the clause keyword, so a null return can rewind and
        // leave the reader where the caller had it.
        int start = reader.getPosition();
        if (token.is("ADD"))
        {
            ItemList<ColumnDefinition> columns = new ItemList<ColumnDefinition>();
            // Consumes ADD. CONSTRAINT then introduces a named constraint, PRIMARY, UNIQUE or
            // CHECK an unnamed one, and anything else, after an optional COLUMN, a column
            // definition.
            token = reader.next();
            token = reader.peek();
            if (token.is("CONSTRAINT"))
            {
                token = reader.next(); // Constraint name
                TableReference _name = SqlParser.parseQualifiedName(reader, this);
                AlterTableStatement statement=new AlterTableStatement(this);
                ConstraintBody constraint = SqlParser.parseConstraintBody(reader, statement);
                return new TableConstraintAction(_name, constraint);
            } else if (token.is("PRIMARY") || token.is("UNIQUE") || token.is("CHECK"))
            {
                AlterTableStatement statement=new AlterTableStatement(this);
                ConstraintBody constraint = SqlParser.parseConstraintBody(reader, statement);
                return new TableConstraintAction(constraint);
            } else
            {
                if (token.is("COLUMN"))
                {
                    token = reader.next();
                }
                ColumnDefinition columnDef = parseColumnDefinition(reader);
                columns.add(columnDef);
                return new AddColumnAction(columns, false, false);
            }
        } else if (token.is("ALTER"))
        {
            // Consumes ALTER and reads the next token, which is either COLUMN followed by the
            // column name or the name itself.
            token = reader.next();
            token = reader.next();
            if (token.is("COLUMN"))
            {
                token = reader.next();
            }
            ItemList<ColumnDefinition> columns = new ItemList<ColumnDefinition>();
            ColumnDefinition columnDef = new ColumnDefinition();
            columnDef.name = ColumnParser.parseIdentifier(token, this);
            token = reader.peek();
            // Only SET NOT NULL, SET DATA TYPE and TYPE are recognised; any other ALTER form
            // returns null, with nothing taken.
            if (token.is("SET"))
            {
                reader.next();
                if (reader.peek().is("NOT"))
                {
                    reader.next();
                    reader.expect("NULL");
                    columnDef.nullable = false;
                    columns.add(columnDef);
                    return new AlterColumnAction(columns);
                }
                if (!reader.peek().is("DATA"))
                {
                    reader.setPosition(start);
                    return null;
                }
                reader.next();
                token = reader.peek();
            }
            // Reached either after SET DATA, where token is now the TYPE keyword, or directly for
            // ALTER c TYPE. For example, ALTER COLUMN price TYPE numeric(10, 2) gives type
            // numeric, size 10 and scale 2.
            if (token.is("TYPE"))
            {
                reader.next();
                ColumnDefinitionParts typeParts = ColumnParser.parseTypeParts(reader, null);
                columnDef.typeName = typeParts.getTypeName();
                // The first type argument becomes the size, the second the scale.
                if (typeParts.getArguments().length >= 1)
                {
                    columnDef.size = typeParts.getArguments()[0];
                }
                if (typeParts.getArguments().length >= 2)
                {
                    columnDef.scale = typeParts.getArguments()[1];
                }
                columns.add(columnDef);
                return new AlterColumnAction(columns);
            }
            reader.setPosition(start);
            return null;
        } else if (token.is("DROP"))
        {
            // Consumes DROP and reads the next token; an optional COLUMN and then IF EXISTS may
            // come before the column name, as in DROP COLUMN IF EXISTS c.
            reader.next();
            token = reader.next();
            if (token.is("COLUMN"))
            {
                token = reader.next();
            }
            boolean ifExists = false;
            if (token.is("IF"))
            {
                reader.expect("EXISTS");
                token = reader.next();
                ifExists = true;
            }
            ItemList<ColumnDefinition> columns = new ItemList<ColumnDefinition>();
            ColumnDefinition columnDef = new ColumnDefinition();
            columnDef.name = ColumnParser.parseIdentifier(token, this);
            columns.add(columnDef);
            return new DropColumnAction(columns, ifExists);

        } else if (token.is("RENAME"))
        {
            // Consumes RENAME. TO directly after it renames the table; otherwise an optional
            // COLUMN precedes old-name TO new-name.
            token = reader.next();
            if (reader.peek().is("TO"))
            {
                token = reader.next();
                String cname = ColumnParser.parseIdentifier(reader.next(), this);
                return new RenameTableAction(TableReference.builder(cname).build());
            } else if (reader.peek().is("COLUMN"))
            {
                reader.next();
            }
            ColumnExpression column = SqlParser.parseColumnExpression(reader, this);
            reader.expect("TO");
            String cname = ColumnParser.parseIdentifier(reader.next(), this);
            return new RenameColumnAction(column, new ColumnExpression(cname));
        }
        // Clauses starting with any other keyword go to ConnectionContext.
        return super.parseAlterAction(reader);
    }

    @Override
    public String formatColumnDefinition(ColumnDefinition columnDefinition) throws Exception
    {
        // For example, a column id of type integer with a generation set and nullable false is
        // written as the quoted name followed by serial NOT NULL.
        StringBuilder sb = new StringBuilder();
        sb.append(defaultType.quote(escapeString(columnDefinition.name, "\"", "\"")));
        // With a generation set, integer becomes serial and bigint becomes bigserial, size and
        // scale are dropped, and any other type throws.
        if (StringUtil.isEmpty(columnDefinition.generation))
        {
            sb.append(" ").append(ColumnParser.formatDataType(columnDefinition.typeName, columnDefinition.size, columnDefinition.scale));
        } else
        {
            if (StringUtil.equalsIgnoreCase(columnDefinition.typeName, "integer"))
            {
                sb.append(" serial");
            } else if (StringUtil.equalsIgnoreCase(columnDefinition.typeName, "bigint"))
            {
                sb.append(" bigserial");
            } else
            {
                throw new FunctionException("PostgreSQLDialect", "The datatype \"" + columnDefinition.typeName + "\" does not support auto increment.");
            }
        }
        if (!StringUtil.isEmpty(columnDefinition.defaultValue))
        {
            // The default value is appended as given, with no quoting or escaping applied here.
            sb.append(" DEFAULT ").append(columnDefinition.defaultValue);
        }
        if (!columnDefinition.nullable)
        {
            sb.append(" NOT NULL");
        }
        return sb.toString();
    }

    @Override
    public String formatPrimaryKey(ItemList<ColumnDefinition> primaryKeys) throws Exception
    {
        // Only items flagged primaryKey are listed, in list order, each name escaped and quoted,
        // so flags on a and b give PRIMARY KEY(a, b) with both names quoted. When no item is
        // flagged, the parent builds the clause.
        StringBuilder sb = new StringBuilder();
        for (ColumnDefinition item : primaryKeys)
        {
            if (item.primaryKey)
            {
                if (sb.length() > 0)
                {
                    sb.append(", ");
                }
                sb.append(defaultType.quote(escapeString(item.name, "\"", "\"")));
            }
        }
        if (sb.length() > 0)
        {
            sb.insert(0, "PRIMARY KEY(");
            sb.append(")");
            return sb.toString();
        }
        return super.formatPrimaryKey(primaryKeys);
    }

    /**
     * 创建列定义
     */
    @Override
    public ColumnDefinition parseColumnDefinition(TokenReader reader) throws Exception
    {
        return ColumnParser.parseColumnSpec(reader, null, this);
    }

    @Override
    public String formatExpression(Expression expr) throws Exception
    {
        // Only a function named NEGATE, in any letter case, is formatted here, through a new
        // formatter fixed to this dialect's quoter.
        if (expr instanceof FunctionColumn)
        {
            FunctionColumn fe = (FunctionColumn) expr;
            if (StringUtil.equalsIgnoreCase(fe.getName(), ("NEGATE")))
            {
                ExpressionFormatter formatter = ExpressionFormatter.create(this);
                formatter.setQuoter(defaultType);
                return ColumnParser.formatFunction(fe, formatter);
            }
        }
        return super.formatExpression(expr);
    }


    /**
     * INSERT ... ON CONFLICT (keys) DO UPDATE SET c = EXCLUDED.c for each column that is not a key.
     */
    @Override
    public String formatUpsert(ValuesStatement upsert, ExpressionFormatter formatter) throws Exception
    {
        StringBuilder set = new StringBuilder();
        for (ColumnReferenceItem c : upsert.getColumns())
        {
            // A column counts as a key when some item has the same name ignoring case; this check
            // runs over all items for each column.
            boolean key = false;
            for (ColumnReferenceItem k : upsert.getItems())
                key |= StringUtil.equalsIgnoreCase(k.getName(), c.getName());
            if (!key)
                set.append(set.length() > 0 ? ", " : "").append(formatName(c.getName())).append(" = EXCLUDED.").append(formatName(c.getName()));
        }
        // An empty column list leaves out the parenthesised list. For example, columns id and name
        // with key id end in ON CONFLICT (id) DO UPDATE SET name = EXCLUDED.name, and when every
        // column is a key the statement ends in DO NOTHING.
        String columns = upsert.getColumns().isEmpty() ? "" : " (" + formatter.formatNames(upsert.getColumns()) + ")";
        return "INSERT INTO " + formatter.formatTable(upsert.getTable()) + columns + formatter.formatValues(upsert) + " ON CONFLICT ("
            + formatter.formatNames(upsert.getItems()) + ") DO " + (set.length() == 0 ? "NOTHING" : "UPDATE SET " + set);
    }
}
