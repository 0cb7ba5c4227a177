package cluster;

import java.util.HashMap;

/**
 * Marker id → id of the local map the marker stands for.
 */
public class Clusterer extends HashMap<String, Integer> {
}
