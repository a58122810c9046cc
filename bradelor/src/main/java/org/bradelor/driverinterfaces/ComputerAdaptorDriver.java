package org.bradelor.driverinterfaces;

/**
 * A tag interface for a computer adaptor
 */
public interface ComputerAdaptorDriver {

}
