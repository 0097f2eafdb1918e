// Stand-in for AChartEngine 1.2.0 (org.achartengine.util.IndexXYMap), which no registry serves.
// The points of a series, sorted by x.
package org.achartengine.util;

import java.util.TreeMap;

public class IndexXYMap<K, V> extends TreeMap<K, V> {
}
