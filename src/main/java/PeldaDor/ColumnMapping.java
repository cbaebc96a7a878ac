package PeldaDor;

/**
 * Where each column of a child-table query comes from in the rows of the parent query: a parent
 * column at a position, or a part of the collection column (an element, a map key or value, a
 * tuple field), with the CQL type of the value.
 */
public class ColumnMapping
{
  public static final int COLUMN = 0;
  public static final int ELEMENT = 1;
  public static final int KEY = 2;
  public static final int VALUE = 3;
  public static final int TUPLE_FIELD = 4;

  private final int[] kinds;
  private final int[] positions;
  private final String[] fields;
  private final int[] types;
  private int collectionIndex = -1;

  public ColumnMapping(int columnCount)
  {
    this.kinds = new int[columnCount];
    this.positions = new int[columnCount];
    this.fields = new String[columnCount];
    this.types = new int[columnCount];
  }

  private void map(int column, int kind, int position, String field, int type)
  {
    this.kinds[column] = kind;
    this.positions[column] = position;
    this.fields[column] = field;
    this.types[column] = type;
  }

  public void mapColumn(int column, int position, int type)
  {
    map(column, COLUMN, position, null, type);
  }

  /**
   * An element of the collection at the position; field names the element's field, or is null
   * for the element itself.
   */
  public void mapElement(int column, int position, String field, int type)
  {
    map(column, ELEMENT, position, field, type);
  }

  public void mapKey(int column, int position, int type)
  {
    map(column, KEY, position, null, type);
  }

  public void mapValue(int column, int position, int type)
  {
    map(column, VALUE, position, null, type);
  }

  public void mapTupleField(int column, int position, String field, int type)
  {
    map(column, TUPLE_FIELD, position, field, type);
  }

  public void setCollectionIndex(int collectionIndex)
  {
    this.collectionIndex = collectionIndex;
  }

  public int getCollectionIndex()
  {
    return this.collectionIndex;
  }

  public int getKind(int column)
  {
    return this.kinds[column];
  }

  public int getPosition(int column)
  {
    return this.positions[column];
  }

  public String getField(int column)
  {
    return this.fields[column];
  }

  public int getType(int column)
  {
    return this.types[column];
  }
}
