package org.bradelor.driverinterfaces;

/**
 * Methods common to all sensor and controllers with a binary
 * state
 */
public interface BinaryCommonDriver {
    
    /** On State */
    public static final int ON = 1;
    /** Off State */
    public static final int OFF = 2;
}
