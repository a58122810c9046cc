/*
 * Declares the operations an IO device driver offers: building HTML Select widgets of a device's
 * inputs and outputs, listing them, reading node details and State, and switching or levelling
 * outputs. Every method takes the DeviceInstance it acts on.
 */
package org.bradelor.driverinterfaces;

import java.util.List;

import org.bradelor.bundle.device.DeviceInstance;
import org.bradelor.device.model.DeviceNode;
import org.bradelor.statemanager.State;
import org.bradelor.utils.html.Select;

/**
 * These methods are common to all IO devices
 */
public interface IODeviceDriver {

    /**
     * The Select methods share one signature; the output variants also name their last parameter
     * inputtype.
     */
    public Select getInputSelect(DeviceInstance devInst, String devId, int inputtype);

    public Select getOutputSelect(DeviceInstance devInst, String devId, int inputtype);

    public Select getInputLevelSelect(DeviceInstance devInst, String devId, int inputtype);
    
    public Select getOutputLevelSelect(DeviceInstance devInst, String devId, int inputtype);

    public Select getAllInputSelect(DeviceInstance devInst, String devId, int inputtype);
    
    public Select getAllOutputSelect(DeviceInstance devInst, String devId, int inputtype);

    /**
     * The raw List type leaves each element type to the implementing driver.
     */
    public List getInputs(DeviceInstance devInst);
    
    public List getOutputs(DeviceInstance devInst);

    public List getLevelInputs(DeviceInstance devInst);
    
    public List getLevelOutputs(DeviceInstance devInst);
    
    public DeviceNode getNodeDetails (int node, DeviceInstance devInst);

    /**
     * Outputs are addressed by int number together with the owning DeviceInstance.
     */
    public void turnOnOutput (int output, DeviceInstance devInst);

    public void turnOffOutput (int output, DeviceInstance devInst);

    public void toggleOutput (int output, DeviceInstance devInst);
    
    public void setOutputLevel (int output, int level, DeviceInstance devInst);

    /**
     * Returns the State record, which carries the instance id, node id, state and value.
     */
    public State getState (int node, DeviceInstance devInst);
    
    public int getLevelAsPercentage(int node, int level, DeviceInstance devInst);
}
