/*
 * Immutable sample pairing a timestamp with an integer level; both are set once in the constructor
 * and only read afterwards.
 */
package chart;

/**
 * One level sample of the chart and the over-level monitor.
 */
public class ChartSampleBase {
    private final long timestamp;
    private final int level;

    public ChartSampleBase(long timestamp, int level) {
        this.timestamp = timestamp;
        this.level = level;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLevel() {
        return level;
    }
}
