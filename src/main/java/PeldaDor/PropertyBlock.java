/*
 * Holds six integer properties of a binary block and converts them to and from a tagged body.
 * toBytes writes each property that is not -1 as its tag, 1 through 6, followed by its int value,
 * sets the block type to 4 and lets BinaryBlock frame the body. parse lets BinaryBlock split the
 * frame, then reads tag and int pairs until the body runs out. Only rowCount and columnCount have
 * setters, so the other properties come only from parsing.
 */
package PeldaDor;

class PropertyBlock extends BinaryBlock
{
  /**
   * -1 marks a property as unset; unset properties are left out of the body and stay -1 after
   * parsing when their tag is absent.
   */
  private int offset    = -1;
  private int length    = -1;
  private int rowCount  = -1;
  private int columnCount = -1;
  private int keyIndex  = -1;
  private int flags     = -1;

  public int getOffset()
  {
    return offset;
  }

  public int getLength()
  {
    return length;
  }

  public int getRowCount()
  {
    return rowCount;
  }

  public int getColumnCount()
  {
    return columnCount;
  }

  public int getKeyIndex()
  {
    return keyIndex;
  }

  public int getFlags()
  {
    return flags;
  }

  public void setRowCount(int rowCount)
  {
    this.rowCount = rowCount;
  }

  public void setColumnCount(int columnCount)
  {
    this.columnCount = columnCount;
  }

  /**
   * Tests bit 0 of the header flags kept by BinaryBlock, not the flags property.
   */
  public boolean isFlagged()
  {
    return (getHeaderFlags() & 1) == 1;
  }
  
  public void markFlagged()
  {
    // Sets bit 0 and keeps the other header flag bits.
    setHeaderFlags(getHeaderFlags() | 1);
  }

  /**
   * Encodes the block in binary form.
   *
   * @return binary representation of the block's content
   */
  @Override
  public byte[] toBytes()
  {
    BinaryCodec helper;
    helper = new BinaryCodec();

    // Example: offset 10 and rowCount 3, the rest unset, give the body tag 1, int 10, tag 3, int
    // 3.
    if (offset != -1)
    {
      helper.writeTag(1);
      helper.writeInt(offset);
    }

    if (length != -1)
    {
      helper.writeTag(2);
      helper.writeInt(length);
    }

    if (rowCount != -1)
    {
      helper.writeTag(3);
      helper.writeInt(rowCount);
    }

    if (columnCount != -1)
    {
      helper.writeTag(4);
      helper.writeInt(columnCount);
    }

    if (keyIndex != -1)
    {
      helper.writeTag(5);
      helper.writeInt(keyIndex);
    }

    if (flags != -1)
    {
      helper.writeTag(6);
      helper.writeInt(flags);
    }

    // Type and body must be set before super.toBytes, which encodes them.
    setType(4);
    setBody(helper.toByteArray());
    return super.toBytes();
  }

  /**
   * Tries to decode the provided binary data into a fields of the class.
   *
   * @param buf binary representation of the values
   */
  @Override
  public void parse(byte[] buf)
  {
    int fieldID;
    BinaryCodec helper;

    // Fills the header and body first; the properties are then read from getBody.
    super.parse(buf);

    helper = new BinaryCodec(getBody());
    while (helper.remaining() > 0)
    {
      fieldID = helper.readTag();

      switch (fieldID)
      {
        case 1:
          offset = helper.readInt();
          break;

        case 2:
          length = helper.readInt();
          break;

        case 3:
          rowCount = helper.readInt();
          break;

        case 4:
          columnCount = helper.readInt();
          break;

        case 5:
          keyIndex = helper.readInt();
          break;

        case 6:
          flags = helper.readInt();
          break;

        default:
          // An unknown tag still has its int read and dropped, so the tags that follow stay
          // aligned.
          helper.readInt();
          break;
      }
    }
  }
}
