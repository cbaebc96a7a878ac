package PeldaDor;

import java.util.Objects;

/**
 * Name of a table as a statement refers to it: catalog, schema, name and alias, each may be null.
 * Built with builder(...).
 */
public class QualifiedName2 implements Cloneable
{
  private String catalog;
  private String schema;
  private String name;
  private String alias;

  private QualifiedName2()
  {
  }

  public static Builder builder(String catalog, String schema, String name)
  {
    Builder builder = new Builder();
    builder.result.catalog = catalog;
    builder.result.schema = schema;
    builder.result.name = name;
    return builder;
  }

  public static Builder builder(String name)
  {
    return builder(null, null, name);
  }

  public String getCatalog()
  {
    return this.catalog;
  }

  public String getSchema()
  {
    return this.schema;
  }

  public String getName()
  {
    return this.name;
  }

  public String getAlias()
  {
    return this.alias;
  }

  public boolean hasAlias()
  {
    return this.alias != null;
  }

  /**
   * The parts that are set, joined with dots: "cat.schema.name".
   */
  public String getFullName()
  {
    StringBuilder sb = new StringBuilder();
    for (String part : new String[] { this.catalog, this.schema, this.name }) {
      if (part != null) {
        if (sb.length() > 0)
          sb.append('.');
        sb.append(part);
      }
    }
    return sb.toString();
  }

  public void accept(Visitor visitor) throws Exception
  {
    visitor.visitTable(this);
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof QualifiedName2))
      return false;
    QualifiedName2 other = (QualifiedName2) o;
    return Objects.equals(this.catalog, other.catalog) && Objects.equals(this.schema, other.schema)
        && Objects.equals(this.name, other.name) && Objects.equals(this.alias, other.alias);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(this.catalog, this.schema, this.name, this.alias);
  }

  @Override
  public Object clone()
  {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  public static class Builder
  {
    private final QualifiedName2 result = new QualifiedName2();

    public Builder withAlias(String alias)
    {
      this.result.alias = alias;
      return this;
    }

    public QualifiedName2 build()
    {
      return (QualifiedName2) this.result.clone();
    }
  }
}
