package PeldaDor;

/**
 * Represents an aliased expression returned by a SELECT query. The name
 * of an aliased expression is a literal name and for style and compatibility
 * reasons it is stored under the Alias property.
 *
 */
public final class AliasedExpression extends ColumnReferenceItem implements ExpressionMarker {
	private final ValueExpression expression;

	public AliasedExpression(ValueExpression expr) {
		// Without an alias, both the name and the alias are null and hasAlias is false.
		this(null, false, expr);
	}

	public AliasedExpression(String alias, ValueExpression expr) {
		this(alias, true, expr);
	}

	public AliasedExpression(String alias, boolean hasAlias, ValueExpression expr) {
		// The alias serves as both the item's name and its alias.
		super(alias, alias, hasAlias);
		expression = expr;
	}

	@Override
	public Expression getExpression() {
		return expression;
	}

	/**
	 * Creates a new instance of this object and returns it.
	 */
	@Override
	public Object clone() {
		// The clone shares the same expression reference; copyFrom() then copies the inherited
		// state.
		AliasedExpression expr = new AliasedExpression(getAlias(), isAliased(), expression);
		expr.copyFrom(this);

		return expr;
	}

	/**
	 * Indicates whether the given name matches this aliased expression.
	 *
	 * @param name
	 * @return true | false
	 */
	@Override
	public boolean matches(String name) {
		// Always false, so an aliased expression never matches by name, not even by its own alias.
		return false;
	}

	@Override
	public boolean isColumn() {
		// Never reported as a column, even when an alias is present.
		return false;
	}

	/**
	 * The default value of a column is NULL.
	 *
	 * @return null value
	 */
	@Override
	public SqlValue getDefaultValue() {
		return SqlValue.getNull();
	}
}
