package PeldaDor;

import java.sql.SQLException;
import java.util.List;

/**
 * processing query for DB2 database
 */
class Db2Dialect extends SqlDialect
{
	/**
	 * One shared context for all instances, so dialects from createInstance reuse it.
	 */
	private static final ConnectionContext typeMap = new Db2Context();

	@Override
	public ConnectionContext getContext()
	{
		return Db2Dialect.typeMap;
	}

	@Override
	public String getDriverClassName()
	{
		return "com.ibm.db2.jcc.DB2Driver";
	}

	@Override
	public String getIdentifierFormat()
	{
		return "\"%s\"";
	}

	@Override
	public SqlDialect createInstance()
	{
		return new Db2Dialect();
	}

	@Override
	public boolean supportsMerge()
	{
		return true;
	}

	@Override
	public boolean supportsBooleanType()
	{
		return false;
	}

	@Override
	public boolean supportsLimitClause()
	{
		return false;
	}

	@Override
	public String toSql(StatementWrapper statement) throws Exception
	{
		ExpressionFormatter formatter = ExpressionFormatter.create(getContext());
		formatter.setOptions(getFormatOptions());
		return formatter.formatStatement(statement.getStatement());
	}

	@Override
	public String getVersion() throws Exception
	{
		return "9.7.0";
	}

	/**
	 * Every column is inserted. A column is a match key when its index appears in aKeyColumnIndexes;
	 * otherwise it is updated. Example: columns [id, name] with flags [0] match on id and update
	 * name.
	 */
	@Override
	public String buildMergeQuery(String destTableName, String sourceTableName, List<String> columns, int[] aKeyColumnIndexes) throws Exception
	{
		StringBuilder sbCond = new StringBuilder();
		StringBuilder sbUpd = new StringBuilder();
		StringBuilder sbInsColumns = new StringBuilder();
		StringBuilder sbInsValues = new StringBuilder();

		for(int iColumn = 0; iColumn < columns.size(); iColumn = iColumn + 1)
		{
			String columnName = columns.get(iColumn);
			if(sbInsColumns.length() > 0)
				sbInsColumns.append(",");
			sbInsColumns.append(quoteIdentifier(columnName));

			boolean bKey = false;
			for(int iKey = 0; iKey < aKeyColumnIndexes.length; iKey = iKey + 1)
			{
				// A repeated index adds the same key condition twice.
				if(aKeyColumnIndexes[iKey] == iColumn)
				{
					bKey = true;

					if(sbCond.length() > 0)
						sbCond.append(" AND ");
					sbCond.append("A.").append(quoteIdentifier(columnName)).append("=B.").append(quoteIdentifier(columnName));
				}
			}

			if(!bKey)
			{
				if(sbUpd.length() > 0)
					sbUpd.append(",");
				sbUpd.append("A.").append(quoteIdentifier(columnName)).append("=B.").append(quoteIdentifier(columnName));
			}

			if(sbInsValues.length() > 0)
				sbInsValues.append(",");
			sbInsValues.append("B.").append(quoteIdentifier(columnName));
		}

		// Table names are inserted as given, not quoted. If no key index matches, the ON clause is
		// empty. If every column is a key, the WHEN MATCHED branch is left out.
		return "MERGE INTO " + destTableName + " AS A USING " + sourceTableName + " AS B ON (" + sbCond.toString() + ")"
				+ (sbUpd.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + sbUpd.toString() : "") + " WHEN NOT MATCHED THEN INSERT (" + sbInsColumns.toString()
				+ ") VALUES (" + sbInsValues.toString() + ");";
	}

	@Override
	public Object convertValue(Object aValue, int aType) throws SQLException
	{
		// Values pass through unchanged for this dialect.
		return aValue;
	}

}
