/*
 * Three ordering results, each carrying its integer -1, 0 or 1.
 */
package com.velbevik.constants;

public enum ComparisonResult {
    NSOrderedAscending(-1), NSOrderedSame(0), NSOrderedDescending(1);

    public final int value;

    ComparisonResult(int value) {
        this.value = value;
    }
}
