package PeldaDor;

/**
 * A data source's answer to how much of a statement it can run.
 */
public class EvaluationResult
{
    private final EvaluationState state;

    public EvaluationResult(EvaluationState state)
    {
        this.state = state;
    }

    public EvaluationState getState()
    {
        return state;
    }

    @Override
    public String toString()
    {
        return "Evaluation: " + state;
    }
}
