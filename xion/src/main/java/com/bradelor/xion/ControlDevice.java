package com.bradelor.xion;

import org.bradelor.bundle.device.DeviceInstance;
import org.bradelor.statemanager.State;

/**
 * Holds information to display a controllable device interface in a Web UI
 */
public class ControlDevice {
  /** Device instance */
  private DeviceInstance m_inst = null;
  
  /** Array of scenes supported by device instance */
  private String[] m_scenes = null;
  
  /** Device state */
  private State m_state = null;
  
  /** Whether the device can be dimmed */
  private boolean m_canDim = false;
  
  /** Device level as percentage */
  private int m_levelPercent = 0; 
  
  /**
   * Get device instance
   * @return device instance
   */
  public DeviceInstance getInst() {
    // Filled by AbstractDevicesPage.getCurrentDevices. Scenes stay null and the level stays 0
    // unless the device's driver is a LightingDriver. Scenes are set only when that driver reports
    // scene support for the instance.
    return m_inst;
  }
  
  /**
   * Set device instance
   * @param inst device instance
   */
  public void setInst(DeviceInstance inst) {
    m_inst = inst;
  }
  
  /**
   * Get array of device scenes
   * @return array of device scenes
   */
  public String[] getScenes() {
    return m_scenes;
  }

  /**
   * Set array of device scenes
   * @param scenes array of device scenes
   */
  public void setScenes(String[] scenes) {
    m_scenes = scenes;
  }

  /**
   * Get device state
   * @return device state
   */
  public State getState() { 
    return m_state; 
  }
  
  /**
   * Set device state
   * @param state device state
   */
  public void setState(State state) { 
    m_state = state; 
  }
  
  /**
   * Can device be dimmed?
   * @return true if device can be dimmed
   */
  public boolean canDim() { 
    // Stays false unless a lighting driver reports that the instance can be dimmed.
    return m_canDim; 
  }
  
  /**
   * Set true if device can be dimmed
   * @param canDim the canDim to set
   */ 
  public void setCanDim(boolean canDim) { 
    m_canDim = canDim; 
  }
  
  /**
   * Get device level as percentage
   * @return device level as percentage
   */
  public int getLevelPercent() { 
    return m_levelPercent; 
  }
  
  /**
   * Set device level as percentage
   * @param levelPercent Device level as percentage
   */  
  public void setLevelPercent(int levelPercent) { 
    m_levelPercent = levelPercent; 
  }
}
