package PeldaDor;

/**
 * The two sides a merge join reads: the rows of the outer query and those of the nested one.
 */
public class MergeInput
{
    private final ExecResult outer;
    private final ExecResult inner;

    public MergeInput(ExecResult outer, ExecResult inner)
    {
        this.outer = outer;
        this.inner = inner;
    }

    public ExecResult getOuter()
    {
        return outer;
    }

    public ExecResult getInner()
    {
        return inner;
    }
}
