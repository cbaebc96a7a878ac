package PeldaDor;

/**
 * Kinds of subquery rewrite a normalization applies: IN and EXISTS subqueries as semi or anti
 * joins, criteria holding a subquery, and unique select-list aliases.
 */
public enum SubQueryType
{
    SemiAntiJoinIN, SemiAntiJoinEXISTS, CriteriaWithSubQuery, FixUniqueAlias
}
