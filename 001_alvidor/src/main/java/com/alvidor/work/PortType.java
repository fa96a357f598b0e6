package com.alvidor.work;

/** The signal types on the work graph. WORK — "go to the station / execute a work
 *  order". ITEM — an item.
 */
public enum PortType { WORK, ITEM }
