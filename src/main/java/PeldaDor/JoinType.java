package PeldaDor;

/**
 * Kind of a join: inner, the outer joins, cross and natural joins, and the semi and anti joins
 * that IN and NOT IN subqueries are unnested into.
 */
public enum JoinType
{
    INNER, LEFT, RIGHT, FULL, CROSS, NATURAL, LEFT_SEMI, LEFT_ANTI
}
