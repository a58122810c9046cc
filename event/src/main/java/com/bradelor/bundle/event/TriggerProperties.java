package com.bradelor.bundle.event;

/**
 * This class holds the properties for an event trigger.
 * For most trigger services this will be sufficient. However, if more
 * trigger information is required, this class should be extended.
 */
public class TriggerProperties extends ConditionProperties {

}
