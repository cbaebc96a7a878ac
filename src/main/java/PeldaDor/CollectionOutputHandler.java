package PeldaDor;

/**
 * CollectionOutputHandler. Maps the projection list to a collection output type.
 */
public class CollectionOutputHandler extends OutputHandler
{
   /**
    * Runs the handler.
    */
   @Override
   public void run(BeforeEvent event) throws FunctionException
   {
      super.run(event);
      // These fields are set after super.run, so they replace whatever it set.
      hierarchical = false;
      // For example, schema "dbo" and table "Orders" give "Collection(dbo.OrdersOutput)".
      typeName = "Collection(" + schemaName + "." + tableName + "Output)";

      // make a map of the projection list.
      if (query != null)
      {
         // The map is rebuilt from scratch on every run.
         columnMap.clear();
         for (int i = 0; i < query.columns.size(); i++)
         {
            ProjectionColumn proj = query.columns.get(i);
            String key = proj.name;
            String alias = proj.alias;
            if (StringUtil.isEmpty(alias))
               alias = proj.name;
            String dataType = proj.dataType;
            // Keys are lower-cased column names, so a later column with the same name replaces an
            // earlier one. A column with no alias maps to its own name.
            columnMap.put(key.toLowerCase(), new BaseHandler.ColumnInfo(alias, dataType));
         }
      }
   }

   @Override
   protected void writeStatus(BeforeEvent event, boolean hasError) throws FunctionException
   {
      // set the response status code
      EventData evd = event.getItem("_response");
      // Without a "_response" item, no status code is written.
      if (evd != null)
      {
         if (hasError)
            evd.put("statuscode", "400");
         else
            evd.put("statuscode", "200");
      }
   }

}
