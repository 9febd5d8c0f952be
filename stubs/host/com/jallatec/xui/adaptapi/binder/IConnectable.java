/*
 * Stand-in for the JALLATEC AdaptAPI connection interface that VehicleData reaches by reflection:
 * register / unregister one watcher, connect, disconnect.
 */
package com.jallatec.xui.adaptapi.binder;

public interface IConnectable {
    interface IConnectWatcher {
        void onConnected();
        void onDisConnected();
    }

    void registerConnectWatcher(IConnectWatcher watcher);
    void unregisterConnectWatcher();
    void connect();
    void disconnect();
}
