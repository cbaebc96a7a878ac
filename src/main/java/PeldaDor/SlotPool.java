/*
 * Hands out integer slot indexes and reuses freed ones. Each slot is IN_USE, FREE or RELEASED, and
 * every method works on the list under one lock. collectFreeIds returns the FREE indexes as
 * strings and marks them RELEASED, so acquire skips them until recycleReleased makes them FREE
 * again.
 */
package PeldaDor;

import java.util.ArrayList;
import java.util.List;

class SlotPool
{
   private static int IN_USE = 1, RELEASED = 2, FREE = 3;

   private java.lang.Object lock = new java.lang.Object();

   private List<Integer> slots = new ArrayList<Integer>();

   public SlotPool()
   {
   }

   public ArrayList<String> collectFreeIds()
   {
      ArrayList<String> ids = new ArrayList<String>();
      synchronized (lock)
      {
         for (int i = 0; i < slots.size(); i++)
         {
            if (slots.get(i) == FREE)
            {
               ids.add(StringUtil.valueOf(i));
               slots.set(i, RELEASED);
            }
         }
      }
      return ids;
   }

   public int acquire()
   {
      int index = -1;
      synchronized (lock)
      {
         for (int i = 0; i < slots.size(); i++)
         {
            // The lowest FREE index is reused. For example, with slots [IN_USE, FREE] acquire
            // returns 1, and with [IN_USE] it appends a slot and returns 1.
            if (slots.get(i) == FREE)
            {
               index = i;
               break;
            }
         }

         if (index < 0)
         {
            slots.add(IN_USE);
            index = slots.size() - 1;
         }
         else
         {
            slots.set(index, IN_USE);
         }
         return index;
      }
   }

   public void release(int slot) throws FunctionException
   {
      synchronized (lock)
      {
         // An index outside the list fails. An index inside it is set FREE whatever its current
         // state.
         if (slot < 0 || slot >= slots.size())
         {
            throw ErrorFactory.create(ErrorCategory.RSB, "Should not happen.");
         }
         slots.set(slot, FREE);
      }
   }

   public void recycleReleased()
   {
      synchronized (lock)
      {
         for (int i = 0; i < slots.size(); i++)
         {
            if (slots.get(i) == RELEASED)
            {
               slots.set(i, FREE);
            }
         }
      }
   }

   public void clear()
   {
      synchronized (lock)
      {
         // Replacing the list drops all slots, so the next acquire starts again at index 0.
         slots = new ArrayList<Integer>();
      }
   }

}
