package app.obredor;

/**
 * A queue of at most capacity doubles: adding to a full queue drops the oldest. Keeps their average.
 */
public class DoubleQueue {
    private final double[] values;
    private int first, size;
    private double sum;

    public DoubleQueue(int capacity) {
        values = new double[capacity];
    }

    public void add(double value) {
        if (size == values.length) {
            sum -= values[first];
            values[first] = value;
            first = (first + 1) % values.length;
        } else {
            values[(first + size++) % values.length] = value;
        }
        sum += value;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        first = size = 0;
        sum = 0;
    }

    // the average of the values in the queue, NaN when it is empty
    public double average() {
        return sum / size;
    }
}
