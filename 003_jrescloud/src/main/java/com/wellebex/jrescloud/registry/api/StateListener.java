/*
 * Connection state callback, passed one of the three int codes below.
 */
package com.wellebex.jrescloud.registry.api;

public interface StateListener {

    int DISCONNECTED = 0;
    int CONNECTED = 1;
    int RECONNECTED = 2;

    void stateChanged(int connected);

}
