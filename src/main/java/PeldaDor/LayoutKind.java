package PeldaDor;

/**
 * How a child table lays out the collection column of its parent: one row per element of a list
 * or set of primitives, one row per element with named fields, one row per map entry, or one
 * row per tuple with its fields as columns.
 */
public enum LayoutKind
{
  ArrayOfPrimitive, Vertical, MAP, Tuple
}
