package com.bradelor.bundle.event;

/**
 * This class holds the properties for an event action.
 * For most action services this will be sufficient. However, if more
 * action information is required, this class should be extended.
 */
public class ActionProperties extends ConditionProperties {

}
