// Stands in for the JSR-120 Wireless Messaging API, which no registry serves: only what
// GameCanvas.sendSms calls. Nothing implements it, so the host has no sms connection.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    /**
     * Lacks JSR-120's BINARY_MESSAGE type constant.
     */
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
