/*
 * Builds the rows of a procedure-parameter information table. For each catalog entry in the schema
 * context, it gathers procedure names: either the single procedureName if one is set, or every
 * procedure the catalog's metadata reports. It then asks the metadata for each procedure's
 * parameters and turns each parameter into one row map. A failing metadata call is logged when a
 * logger exists and counts as an empty list, so the other catalogs and procedures are still read.
 * The rows come back as a ListResultSet over the table's columns and settings.
 */
package PeldaDor;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ParameterInfoTable extends InfoSchemaTable {
	public ParameterInfoTable(SchemaContext context, ColumnDescriptor[] columns) {
		super(context, columns);
	}

	@Override
	public ExecResult buildRows() throws Exception {
		List rows = new ArrayList();

		for(CatalogEntry catalog : getSchemaContext().entries) {
			ArrayList procedureNames = new ArrayList();
			ProcedureInfo[] procedures;
			// A non-null procedureName limits the lookup to that one name in every catalog, and
			// its existence is not checked first.
			if ( procedureName != null ) {
				procedureNames.add( procedureName );
			} else {
				// Starting from an empty array means a failing getProcedures call yields zero
				// names rather than null, so the loop below runs zero times.
				procedures = new ProcedureInfo[0];

				try {
					procedures = catalog.metadata.getProcedures(null, null);
				} catch (Exception e) {
					if ( logger != null ) {
						logger.log(0, logSource, StringUtil.getErrorMessage(e));
					}
				}

				int count = procedures.length;

				for(int index = 0; index < count; ++index) {
					ProcedureInfo info = procedures[index];
					procedureNames.add(info.getName());
				}
			}

			Iterator nameIterator = procedureNames.iterator();

			while(nameIterator.hasNext()) {
				String name = (String)nameIterator.next();
				// This has the same purpose as the empty procedures array: if the parameter lookup
				// throws, this procedure adds no rows.
				ProcedureParameter[] params = new ProcedureParameter[0];

				try {
					params = catalog.metadata.getProcedureParameters(null, null, name);
				} catch (Exception pe) {
					if ( logger != null ) {
						logger.log(0, logSource, StringUtil.getErrorMessage(pe));
					}
				}

				int count = params.length;

				for(int index = 0; index < count; ++index) {
					ProcedureParameter param = params[index];
					rows.add(this.buildParameterRow(catalog, param));
				}
			}
		}

		return new ListResultSet(columns, rows, settings);
	}

	private RowMap buildParameterRow(CatalogEntry catalog, ProcedureParameter parameter) throws FunctionException {
		RowMap row = RowMapFactory.create();
		row.put("SPECIFIC_CATALOG", "def");
		row.put("SPECIFIC_SCHEMA", catalog.name);
		row.put("SPECIFIC_NAME", parameter.getProcedureName());
		// Every numeric value is stored as a string built by concatenating with "", so ordinal 2
		// becomes "2".
		row.put("ORDINAL_POSITION", parameter.getOrdinal() + "");
		// Any other parameter type, such as a return value or an unknown kind, gets no
		// PARAMETER_MODE key at all.
		if ( DatabaseMetaData.procedureColumnIn == parameter.getType() ) {
			row.put("PARAMETER_MODE", "IN");
		} else if ( DatabaseMetaData.procedureColumnOut == parameter.getType() ) {
			row.put("PARAMETER_MODE", "OUT");
		} else if ( DatabaseMetaData.procedureColumnInOut == parameter.getType() ) {
			row.put("PARAMETER_MODE", "INOUT");
		}

		row.put("PARAMETER_NAME", parameter.getName());
		row.put("DATA_TYPE", parameter.getTypeName());
		// Only VARCHAR gets the character columns; every other SQL type, including other character
		// types, gets precision and scale instead.
		if ( parameter.getSqlType() == Types.VARCHAR ) {
			row.put("CHARACTER_MAXIMUM_LENGTH", parameter.getLength() + "");
			// Octet length counts three bytes per character, so a length of 50 is stored as "150".
			row.put("CHARACTER_OCTET_LENGTH", parameter.getLength() * 3 + "");
			row.put("CHARACTER_SET_NAME", "utf8");
			row.put("COLLATION_NAME", "utf8");
		} else {
			row.put("NUMERIC_PRECISION", parameter.getPrecision() + "");
			row.put("NUMERIC_SCALE", parameter.getScale() + "");
		}

		row.put("DTD_IDENTIFIER", ColumnTypeUtil.formatDataType(parameter.getSqlType(), parameter.getLength(), parameter.getPrecision(), parameter.getScale(), true));
		row.put("ROUTINE_TYPE", "PROCEDURE");
		return row;
	}
}
