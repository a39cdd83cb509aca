package it.soldevo.rpackdroid.analysis;

import java.util.Comparator;

/**
 * Orders Integer indices by the floats stored at them. An index outside the array throws.
 */
final class FloatIndexComparator implements Comparator<Integer> {
    final float[] values;

    @Override
    public final int compare(Integer index1, Integer index2) {
        // Float.compare puts NaN after every number and -0.0 before 0.0.
        return Float.compare(values[index1], values[index2]);
    }

    FloatIndexComparator(float[] f) {
        // The array is kept by reference, so later writes change the order.
        values = f;
    }

}
