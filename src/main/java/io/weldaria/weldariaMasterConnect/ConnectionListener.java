/*
 * Callbacks for the course of a connection attempt: connecting, success with a session, failure
 * with a message, and disconnection.
 */
package io.weldaria.weldariaMasterConnect;

import io.weldaria.weldariaMasterConnect.data.ConnectingData;
import io.weldaria.weldariaMasterConnect.data.ConnectionSession;

import org.jetbrains.annotations.NotNull;

public interface ConnectionListener {

        void onConnecting(@NotNull ConnectingData data);
        void onDisconnected();
        void onConnectionSucceed(@NotNull ConnectionSession session);
        void onConnectionFailed(@NotNull String message);

}
