package com.dalrara.ui;

/**
 * Told the SIP line's status text.
 */
public interface NotifyStatus {
    void notify(String message);
}
