package com.dalrara.ui;

/**
 * Told the position of the phone's country in the country list.
 */
public interface NotifyCountry {
    void notifyCountry(int country);
}
