/*
 * Immutable holder of two objects with value-based equals and hashCode.
 */
package com.valdalia.iwi.util;

public class Pair {
    
    public final Object first;
    
    public final Object second;
    
    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
    
    public static Pair create(Object a, Object b) {
        return new Pair(a, b);
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Pair) {
            Pair p = (Pair) o;
            // Both components must be non-null; equals and hashCode call methods on them directly.
            return first.equals(p.first) && second.equals(p.second);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        int result = 17;
        // The hash is 31 * (31 * 17 + first hash) + second hash. For hashes 1 and 2 that gives 31
        // * 528 + 2 = 16370.
        result = 31 * result + first.hashCode();
        result = 31 * result + second.hashCode();
        return result;
    }
    
}
