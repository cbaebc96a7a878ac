package PeldaDor;

/**
 * UPSERT: inserts rows or updates the existing ones.
 */
public class UpsertStatement extends BaseStatement
{
}
