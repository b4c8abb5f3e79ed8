package co.valvilio;

import com.selnofen.core.network.INetworkManager;

import java.util.HashMap;

/**
 * A job run on timers from its settings, which can be started, stopped and switched on and off.
 */
interface Monitor {

    boolean hasPermission();

    boolean isSupported();

    boolean isReady();

    void bindNetwork(INetworkManager networkManager, UpdateCallback updateCallback);

    void start(boolean enabled);

    void stop();

    void applyConfig(HashMap config);

    void addListener(ConfigNode configNode) throws NullPointerException;

    void setActive(boolean enabled);
}
