/*
 * Turns SQL text plus a command type into a ready BaseStatement for a driver connection.
 * createStatementByType first defers to a globally configured StatementFactory, then optionally
 * doubles backslashes. It parses the text into one or more wrappers (command type 1) or a
 * stored-procedure call (type 4), and stamps the connection, parse info and command type on the
 * result. buildStatement picks the concrete class for one parsed wrapper by testing its parts in a
 * fixed priority order, then sets connection, wrapper and state 1 and prepares it unless its flags
 * defer that. Both methods raise a STMT error when no class fits.
 */
package PeldaDor;

public class SqlStatementFactory implements StatementFactory {
	public SqlStatementFactory() {
	}

	@Override
	public BaseStatement createStatementByType(DriverConnectionBase ctx, int commandType, String sql) throws Exception {
		BaseStatement result = null;

		// A non-null result from the global factory is returned as it is, skipping the escaping,
		// the parsing and the connection, parseInfo and commandType assignments at the end.
		StatementFactory factory = (StatementFactory)GlobalSettings.get(ConfigOption.StatementFactory);
		if (factory != null) {
			result = factory.createStatementByType(ctx, commandType, sql);
			if (result != null) {
				return result;
			}
		}

		// This is read once here and used at the end to decide whether a parse error must be
		// thrown.
		boolean avoidRecursiveConvert = ctx.avoidsRecursiveConvert();
		// With EscapedSQL off (the default is on), every backslash is doubled before parsing, so
		// the text a\b becomes a\\b.
		if (!ctx.getBooleanProperty("EscapedSQL", true) && sql != null) {
			StringBuilder sb = new StringBuilder();

			for(int i = 0; i < sql.length(); ++i) {
				char c = sql.charAt(i);
				if (c == '\\') {
					sb.append('\\');
				}

				sb.append(c);
			}

			sql = sb.toString();
		}

		StatementWrapper st = null;
		ConnectionContext connectionContext = ctx.getDialect();
		// Only command types 1 and 4 build a statement. Any other value leaves result null and raises the
		// error below.
		if (commandType == 1) {
			StatementWrapper[] statements;
			// In native mode with ParseSql off, the whole text stays one unparsed wrapper, so it
			// is neither split into statements nor passed through processRequest.
			if (ctx.isNativeMode() && !ctx.getBooleanOption(ConfigOption.ParseSql, true)) {
				statements = new StatementWrapper[]{new StatementWrapper(sql, null, ParseMode.UNPARSED)};
			} else {
				// Each parsed piece is replaced, in order, by whatever the connection's
				// processRequest returns for it.
				statements = StatementWrapper.parseStatements(sql, connectionContext);
				for (int i = 0; i < statements.length; i++)
					statements[i] = ctx.processRequest(statements[i]);
			}

			// If parsing yields zero statements, neither branch runs, result stays null and the
			// error below is raised.
			if (statements.length == 1) {
				st = statements[0];
				result = this.createStatement(ctx, statements[0]);
				// Parse info is taken back from a passthrough statement because buildStatement
				// reparses its SQL when the connection has a dialect.
				if (result instanceof PassthroughStatement) {
					st = result.getParsedStatement();
				}
			} else if (statements.length > 1) {
				// With the multistatements property set in native mode, the full original text is
				// sent as one unparsed statement instead of the split pieces.
				if (ctx.isPropertySet("multistatements") && ctx.isNativeMode()) {
					st = new StatementWrapper(sql, null, ParseMode.UNPARSED);
					result = this.createStatement(ctx, st);
				} else {
					// Otherwise each piece gets its own statement inside a MultiStatement, and the
					// recorded parse info is the first piece's.
					st = statements[0];
					BaseStatement[] subs = new BaseStatement[statements.length];

					for(int i = 0; i < subs.length; ++i) {
						subs[i] = this.createStatement(ctx, statements[i]);
					}

					result = new MultiStatement(ctx, subs);
				}
			}
		} else if (commandType == 4) {
			result = new StoredProcedureStatement();
			// Braced escape calls are unwrapped before parsing: "{ call p(?) }" is trimmed, its
			// braces are cut off, and the inner text is trimmed to "call p(?)". Anything else is
			// kept whole in SP mode.
			if (sql != null && sql.length() > 2 && sql.trim().startsWith("{") && sql.trim().endsWith("}")) {
				String call = sql.trim().substring(1, sql.trim().length() - 1).trim();
				st = StatementWrapper.parseEscape(call, connectionContext);
			} else {
				st = new StatementWrapper(sql, null, ParseMode.SP);
			}
		}

		if (result == null) {
			String message = "Invalid statement for the command type specified. " + sql;
			throw ErrorFactory.create(ErrorCategory.STMT, message);
		} else {
			// A stored parse error is thrown only when recursive convert is not avoided, the
			// connection is not native, the statement is parsed and the mode is not SP.
			if (!avoidRecursiveConvert && !ctx.isNativeMode() && !(st.getStatement() instanceof UnparsedStatement)) {
				if (st != null && st.getParseError() != null && st.getParseMode() != ParseMode.SP) {
					throw st.getParseError();
				}
			}

			result.setConnection(ctx);
			result.parseInfo = st;
			result.commandType = commandType;
			return result;
		}
	}

	@Override
	public BaseStatement createStatement(DriverConnectionBase ctx, StatementWrapper statement) throws Exception {
		return this.buildStatement(ctx, statement, false);
	}

	/**
	 * createStatement always passes finalize as false; with true, any statement that reaches the
	 * general branch and is not a SET becomes a DdlStatement.
	 */
	public BaseStatement buildStatement(DriverConnectionBase ctx, StatementWrapper stm, boolean finalize) throws Exception {
		BaseStatement result = null;
		boolean skel = ctx.avoidsRecursiveConvert();
		boolean allowUpdategrams = ctx.getBooleanProperty("allowupdategrams", false);

		boolean ddl = false;
		StatementFactory factory = (StatementFactory)GlobalSettings.get(ConfigOption.StatementFactory);
		if (factory != null) {
			result = factory.createStatement(ctx, stm);
			if (result != null) {
				// A statement from the global factory gets state 1 and the prepare rule, but not
				// setConnection or setParsedStatement.
				result.setState(1);
				if (ctx.isPrepareAlways() || (result.getFlags() & 2) == 0) {
					result.prepare();
				}

				return result;
			}
		}

		// The checks run in a fixed order and the first match wins, so an allowed updategram
		// outranks every other statement kind.
		if (allowUpdategrams && stm.getUpdategram() != null) {
			result = new UpdategramStatement();
		} else if (stm.getTransactionStart() != null && !ctx.getBooleanOption(ConfigOption.SupportTransaction, false)) {
			result = new TransactionStartStatement();
		} else if (stm.getTransactionEnd() != null && !ctx.getBooleanOption(ConfigOption.SupportTransaction, false)) {
			result = new TransactionEndStatement();
		} else if (stm.getUse() != null) {
			result = new UseStatement();
		} else if (stm.getShow() != null) {
			result = new ShowStatement();
		} else if (stm.getKill() != null) {
			result = new KillStatement();
		} else if (stm.getReset() != null) {
			result = new ResetStatement();
		} else if (stm.getLoad() != null) {
			result = new LoadStatement();
		} else if (stm.getGrant() != null) {
			result = new GrantStatement();
		} else if (isPassthroughSelect(ctx, stm)) {
			result = new PassthroughStatement();
			// When the connection has a dialect, a passthrough select is parsed again from its SQL
			// text with plain parse.
			if (ctx.getDialect() != null) {
				stm = StatementWrapper.parse(stm.getSql());
			}
		} else if (skel) {
			result = new SkeletonStatement();
		} else if (!ddl) {
			if (isSetStatement(stm)) {
				result = new SetStatement();
			} else if (!isDdlStatement(stm) && !finalize) {
				if (stm.getCache() != null) {
					result = new CacheStatement();
				} else if (stm.getCheckCache() != null) {
					result = new CheckCacheExecutor();
				} else if (stm.getSelect() != null) {
					if (stm.getSelect().isCompound()) {
						result = new CompoundSelectStatement();
					} else if (StatementClassifier.isSystemQuery(stm)) {
						result = new SystemQueryStatement();
					} else if (!ctx.getBooleanProperty("IncludeDualTable", false) || !SpecialTables.isDualTable(null, null, stm.getSelect().getTable() == null ? null : stm.getSelect().getTable().getName())) {
						result = new QueryExecutor();
					} else {
						result = new DualSelectStatement();
					}
				} else if (stm.getInsert() != null) {
					result = new InsertStatement();
				} else if (stm.getUpdate() != null) {
					if (stm.getUpdate().getJoin() != null) {
						result = new JoinUpdateStatement();
					} else {
						result = new UpdateExecutor();
					}
				} else if (stm.getDelete() != null) {
					result = new DeleteExecutor();
				} else if (stm.getUpsert() != null) {
					result = new UpsertStatement();
				} else if (stm.getMerge() != null) {
					result = new MergeExecutor();
				} else if (stm.getTruncate() != null) {
					result = new TruncateStatement();
				} else if (stm.getExecute() != null) {
					result = new ExecuteStatement();
				} else if (stm.getCreateTable() != null) {
					result = new CreateTableStatement();
				} else if (stm.getDropTable() != null) {
					result = new DropTableStatement();
				} else if (stm.getAlterTable() != null) {
					result = new AlterTableExecutor();
				} else if (stm.getCreateView() != null) {
					if (StringUtil.equalsIgnoreCase(stm.getCreateView().getViewKind(), "LOCAL VIEW")) {
						result = new LocalViewStatement();
					} else {
						result = new CreateViewStatement();
					}
				} else if (stm.getReplicate() != null) {
					result = new ReplicateStatement();
				} else if (ctx.getBooleanProperty("autocache", false)) {
					result = new CacheStatement();
				} else if (stm.isProcedureCall()) {
					result = new StoredProcedureStatement();
				} else if (stm.getDropLocalView() == null && stm.getLocalView() == null) {
					if (stm.getMetaQuery() != null) {
						result = new MetaQueryStatement();
					} else if (!ctx.isNativeMode() && !(stm.getStatement() instanceof UnparsedStatement)) {
						if (stm.getCommand() != null) {
							result = new CommandStatement();
						}
					} else {
						result = new NativeQueryStatement();
					}
				} else {
					result = new LocalViewStatement();
				}
			} else {
				result = new DdlStatement();
			}
		}

		if (result == null) {
			// The wrapper's own parse error is preferred over the generic message when one was
			// recorded.
			if (stm.error != null) {
				throw stm.error;
			} else {
				String message = "Invalid statement for the command type specified. " + stm.getSql();
				throw ErrorFactory.create(ErrorCategory.STMT, message);
			}
		} else {
			result.setConnection(ctx);
			result.setParsedStatement(stm);
			result.setState(1);
			// Prepare runs when the connection always prepares or when bit value 2 of the
			// statement's flags is clear.
			if (ctx.isPrepareAlways() || (result.getFlags() & 2) == 0) {
				result.prepare();
			}

			return result;
		}
	}

	/**
	 * Passthrough is decided by the base of the select's table; a select with no table or with an
	 * empty base name is not passthrough.
	 */
	private static boolean isPassthroughSelect(DriverConnectionBase ctx, StatementWrapper statement) {
		if (statement.getSelect() != null) {
			TableReference table = statement.getSelect().getTable();
			if (table != null) {
				TableReference base = table.getBase();
				String name = base.getName();
				if (!StringUtil.isNullOrEmpty(name) && SpecialTables.isPassthroughTable(base.getCatalog(), base.getSchema(), name)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The statement is classified by its name through StatementClassifier; a missing statement or
	 * a null name counts as not a SET.
	 */
	private static boolean isSetStatement(StatementWrapper statement) {
		if (statement.getStatement() == null) {
			return false;
		} else {
			String name = statement.getStatement().getName();
			return name != null && StatementClassifier.isSet(name);
		}
	}

	/**
	 * This is the same name-based test as for SET, used to route DDL names to DdlStatement.
	 */
	private static boolean isDdlStatement(StatementWrapper statement) {
		if (statement.getStatement() == null) {
			return false;
		} else {
			String name = statement.getStatement().getName();
			return name != null && StatementClassifier.isDdl(name);
		}
	}
}
