package PeldaDor;

/**
 * DELETE: the checks and the key-based paths of the UPDATE executor (a view or a table that is not
 * deletable is refused, a source that deletes only by key gets the rows' keys first).
 */
public class DeleteExecutor extends UpdateExecutor
{
}
