/*
 * Tracks running statements in a static table: register adds an entry once per statement object
 * and returns its id, which later calls use to read or set the enabled flag, add byte counts and
 * finally unregister. findEntries filters by id and user and returns what each entry's copy()
 * gives, not the stored entries. Lookup by statement scans every entry comparing by reference.
 */
package PeldaDor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Process-wide table of the entries of running statements, keyed by id. Every access that the code locks is
 * synchronized on the table itself.
 */
public class StatementRegistry
{
  private static Hashtable<String, RunningStatement> registry = new Hashtable<String, RunningStatement>();

  public static String register(BaseStatement statement, TimestampValue timestamp)
  {
    synchronized (registry)
    {
      // Registering the same statement object again returns its existing id; the lookup and insert
      // run under one lock, so two threads cannot add it twice.
      RunningStatement info = findByStatement(statement);

      if (info == null)
      {
        info = new RunningStatement(statement, timestamp);
        registry.put(info.id, info);
      }

      return info.id;
    }
  }

  public static RunningStatement[] findEntries(String user, String id)
  {
    synchronized (registry)
    {
      List list = new ArrayList();

      // When an id is given only that entry is considered, and a null user accepts it whatever its
      // user.
      if (!StringUtil.isNullOrEmpty(id))
      {
        RunningStatement info = getEntry(id);

        // A null user accepts any entry; otherwise users compare without case.
        if ((info != null) && (
          (user == null) || (StringUtil.equalsIgnoreCase(info.user, user))))
        {
          list.add(info.copy());
        }
      }
      else {
        // With no id, every entry is scanned and a null user matches all entries.
        for (Enumeration keys = registry.keys(); keys.hasMoreElements(); )
        {
          RunningStatement info = registry.get(keys.nextElement());

          // When a user is given, entries of other users are skipped, comparing without case.
          if (((user != null) && (!StringUtil.equalsIgnoreCase(user, info.user))) || ((!StringUtil.isNullOrEmpty(id)) && (!StringUtil.equalsIgnoreCase(id, info.id))))
          {
            continue;
          }
          list.add(info.copy());
        }
      }

      // Nothing matching gives an empty array, not null.
      return (RunningStatement[])list.toArray(new RunningStatement[list.size()]);
    }
  }

  public static boolean isEnabled(String id)
  {
    // Null or unknown ids report false.
    if (id != null)
    {
      synchronized (registry)
      {
        RunningStatement info = getEntry(id);

        if (info == null)
        {
          return false;
        }

        return info.enabled;
      }

    }

    return false;
  }

  public static void setEnabled(String id, boolean enabled)
  {
    if (id != null)
    {
      synchronized (registry)
      {
        RunningStatement info = getEntry(id);

        // Null or unknown ids are ignored.
        if (info != null)
        {
          info.enabled = enabled;
        }
      }
    }
  }

  public static void addBytes(String id, long count)
  {
    if (id != null)
    {
      synchronized (registry)
      {
        RunningStatement info = getEntry(id);

        if (info != null)
        {
          // Adds to the entry's running byte total; a negative count lowers it.
          info.bytes += count;
        }
      }
    }
  }

  public static void unregister(String id)
  {
    synchronized (registry)
    {
      // Unknown ids are ignored.
      if (registry.containsKey(id))
      {
        registry.remove(id);
      }
    }
  }

  public static RunningStatement findByStatement(BaseStatement statement)
  {
    synchronized (registry)
    {
      for (Enumeration keys = registry.keys(); keys.hasMoreElements(); )
      {
        RunningStatement info = registry.get(keys.nextElement());

        // Compared by reference, so a different statement object is never matched, even if it is
        // equal.
        if (statement == info.getStatement())
          return info;
      }

      return null;
    }
  }

  private static RunningStatement getEntry(String id)
  {
    // Callers already holding this lock can call in, because Java monitors are reentrant.
    synchronized (registry)
    {
      if (registry.containsKey(id))
      {
        return registry.get(id);
      }

      return null;
    }
  }
}
