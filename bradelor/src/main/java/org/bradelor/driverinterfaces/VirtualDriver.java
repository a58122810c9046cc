package org.bradelor.driverinterfaces;

/**
 * A tag interface for a virtual device
 */
public interface VirtualDriver {
    
}
