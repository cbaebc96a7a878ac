package PeldaDor;

/**
 * How an execution model reads and finishes results: the page size, whether merge optimization is
 * off, whether root SELECT results are post-processed and whether statements run in the source's
 * transactions.
 */
public class PagingOptions
{
    private int pageSize = -1;
    private boolean mergeOptimizationDisabled = false;
    private boolean postProcessingEnabled = true;
    private boolean transactional = false;

    public int getPageSize()
    {
        return pageSize;
    }

    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }

    public boolean isMergeOptimizationDisabled()
    {
        return mergeOptimizationDisabled;
    }

    public boolean isPostProcessingEnabled()
    {
        return postProcessingEnabled;
    }

    public boolean isTransactional()
    {
        return transactional;
    }
}
