package it.soldevo.rpackdroid.analysis;

import java.util.Comparator;

/**
 * Orders Integer indices by the floats stored at them. Anything else throws ClassCastException,
 * and an index outside the array throws too.
 */
final class FloatIndexComparator implements Comparator {
    final float[] values;

    @Override
    public final int compare(Object a, Object b) {
        Integer index1 = (Integer) a;
        Integer index2 = (Integer) b;

        // Float.compare puts NaN after every number and -0.0 before 0.0.
        return Float.compare(values[index1], values[index2]);
    }

    FloatIndexComparator(float[] f) {
        // The array is kept by reference, so later writes change the order.
        values = f;
    }

}
