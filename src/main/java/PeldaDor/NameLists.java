package PeldaDor;

/**
 * A holder for names and values.
 */

public interface NameLists
{
   /**
    * Returns the names
    */
   public String[] getNames();

   /**
    * Returns the values
    */
   public String[] getValues();
}
