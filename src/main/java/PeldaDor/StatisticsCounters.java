package PeldaDor;

/**
 * A holder for request statistics counters.
 */
public class StatisticsCounters implements Cloneable
{
   private long count, total, minimum, sum, maximum, previous;

   private Buckets buckets = new Buckets();

   private int state;

   private Tally tally = new Tally();

   private Buckets pending = new Buckets();

   public StatisticsCounters()
   {
      reset();
   }

   public void reset()
   {
      count = 0;
      total = 0;
      // Minimum, maximum and state restart at -1, and the other counters at 0.
      minimum = -1;
      sum = 0;
      maximum = -1;
      previous = 0;

      state = -1;
      tally.clear();
      buckets.clear();
      pending.clear();
   }

   /**
    * @see java.lang.Object#clone()
    */
   @Override
   public Object clone() throws CloneNotSupportedException
   {
      // Object.clone is shallow, so the copy shares buckets, tally and pending with the original.
      // Resetting one clears those in the other.
      return super.clone();
   }
}
