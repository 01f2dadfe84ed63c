package com.cmcm.multiaccount.monitor;

/** What a Monitor calls back; each monitor has its own kind. */
public interface MonitorListener {
}
