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
      // The copy gets its own buckets, tally and pending, so resetting one leaves the other.
      StatisticsCounters copy = (StatisticsCounters) super.clone();
      copy.buckets = (Buckets) buckets.clone();
      copy.tally = (Tally) tally.clone();
      copy.pending = (Buckets) pending.clone();
      return copy;
   }
}
