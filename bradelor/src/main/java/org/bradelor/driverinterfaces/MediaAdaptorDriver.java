package org.bradelor.driverinterfaces;

/**
 * A tag interface for a media adaptor device
 */
public interface MediaAdaptorDriver {

}
