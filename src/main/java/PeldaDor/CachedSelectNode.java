package PeldaDor;

/**
 * A select whose source evaluation is kept from an earlier run; it is evaluated again only when
 * that is asked for.
 */
public class CachedSelectNode extends SelectStatement
{
    private boolean evaluationRequired = true;

    public boolean requiresEvaluation()
    {
        return evaluationRequired;
    }

    public void setEvaluationRequired(boolean evaluationRequired)
    {
        this.evaluationRequired = evaluationRequired;
    }
}
