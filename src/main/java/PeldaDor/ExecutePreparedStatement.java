/*
 * Handles an execute request for a statement prepared earlier. It logs the request type and
 * statement id against the session, then looks the id up in the shared prepared-statement cache
 * and throws if nothing is found. If the statement exists, it resets the statement's parameter
 * slots and returns a result wrapper bound to the session.
 */
package PeldaDor;

final class ExecutePreparedStatement extends ServerCommand {

	private final PreparedStatementCache preparedStatements;

	public ExecutePreparedStatement(SessionContext session,
			StatementContext context, PreparedStatementCache preparedStatements) {
		super(session, context);
		this.preparedStatements = preparedStatements;
	}

	@Override
	public QueryResult execute(ExecuteRequest request) throws Exception {
		logger.log(
				2,
				this.session.getSessionId(),
				ExecuteRequest.formatType(request.getType()) + " "
						+ request.getStatementId());
		ServerPreparedStatement statement = this.preparedStatements
				.lookup(request.getStatementId());
		if (statement == null) {
			ErrorInfo parseError = new ErrorInfo(
					MessageFormatter
							.format("No prepared SQL statement."));
			throw ErrorFactory.create(parseError);
		}
		// Allocates a fresh all-null parameter array with one slot per declared parameter type, so
		// values bound for an earlier execution are not reused.
		statement.paramValues = new Object[statement.paramTypes.length];
		return new ResultWrapper(this.session, this.resultHandler, false);
	}
}
