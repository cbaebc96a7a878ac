package PeldaDor;

import java.util.HashMap;

/**
 * Counts by name of a StatisticsCounters.
 */
class Tally extends HashMap<String, Long> {
}
