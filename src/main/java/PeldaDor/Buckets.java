package PeldaDor;

import java.util.ArrayList;

/**
 * Counts per bucket of a StatisticsCounters.
 */
class Buckets extends ArrayList<Long> {
}
