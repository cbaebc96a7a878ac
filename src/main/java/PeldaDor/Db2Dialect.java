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
	public String toSql(StatementWrapper ir) throws Exception
	{
		ExpressionFormatter formatter = ExpressionFormatter.create(getContext());
		formatter.setOptions(getFormatOptions());
		return formatter.formatStatement(ir.getStatement());
	}

	@Override
	public String getVersion() throws Exception
	{
		return "9.7.0";
	}

	/**
	 * Every column is inserted. A column is a match key when its index appears in aKeyColumnFlags;
	 * otherwise it is updated. Example: columns [id, name] with flags [0] match on id and update
	 * name.
	 */
	@Override
	public String buildMergeQuery(String destTableName, String sourceTableName, List<String> keyColumns, int[] aKeyColumnFlags) throws Exception
	{
		StringBuilder sbCond = new StringBuilder();
		StringBuilder sbUpd = new StringBuilder();
		StringBuilder sbIns1 = new StringBuilder();
		StringBuilder sbIns2 = new StringBuilder();

		for(int i1 = 0; i1 < keyColumns.size(); i1 = i1 + 1)
		{
			String kcName = keyColumns.get(i1);
			if(sbIns1.length() > 0)
				sbIns1.append(",");
			sbIns1.append(quoteIdentifier(kcName));

			boolean bKey = false;
			for(int i2 = 0; i2 < aKeyColumnFlags.length; i2 = i2 + 1)
			{
				// Flags hold column indexes, not booleans, so a repeated index adds the same key
				// condition twice.
				if(aKeyColumnFlags[i2] == i1)
				{
					bKey = true;

					if(sbCond.length() > 0)
						sbCond.append(" AND ");
					sbCond.append("A.").append(quoteIdentifier(kcName)).append("=B.").append(quoteIdentifier(kcName));
				}
			}

			if(!bKey)
			{
				if(sbUpd.length() > 0)
					sbUpd.append(",");
				sbUpd.append("A.").append(quoteIdentifier(kcName)).append("=B.").append(quoteIdentifier(kcName));
			}

			if(sbIns2.length() > 0)
				sbIns2.append(",");
			sbIns2.append("B.").append(quoteIdentifier(kcName));
		}

		// Table names are inserted as given, not quoted. If no flag matches, the ON clause is
		// empty. If every column is a key, the WHEN MATCHED branch is left out.
		String sQuery = "MERGE INTO " + destTableName + " AS A USING " + sourceTableName + " AS B ON (" + sbCond.toString() + ")"
				+ (sbUpd.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + sbUpd.toString() : "") + " WHEN NOT MATCHED THEN INSERT (" + sbIns1.toString()
				+ ") VALUES (" + sbIns2.toString() + ");";

		return sQuery;
	}

	@Override
	public Object convertValue(Object aValue, int aType) throws SQLException
	{
		// Values pass through unchanged for this dialect.
		return aValue;
	}

}
