package PeldaDor;

/**
 * The normalization steps a statement goes through before it runs (NormalizationOptions
 * setting), and whether applying them changed it.
 */
public class NormalizationPlan
{
  public static final String[] DEFAULT_OPTIONS = new String[0];

  private final String[] options;
  boolean modified;

  private NormalizationPlan(String[] options)
  {
    this.options = options == null ? DEFAULT_OPTIONS : options;
  }

  public static NormalizationPlan create(String[] options)
  {
    return new NormalizationPlan(options);
  }

  public String[] getOptions()
  {
    return options;
  }

  public boolean isModified()
  {
    return modified;
  }
}
