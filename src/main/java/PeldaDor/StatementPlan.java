package PeldaDor;

/**
 * The statements planned for one SELECT level, whether their rows must be made distinct, and the
 * index of the join clause they were planned for (-1 for a native query).
 */
public interface StatementPlan
{
    StatementWrapper[] getStatements();

    boolean isDistinct();

    int getIndex();
}
