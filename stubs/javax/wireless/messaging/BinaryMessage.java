// Stands in for the JSR-120 Wireless Messaging API, which no registry serves: only what
// GameCanvas.sendSms calls. Nothing implements it, so the host has no sms connection.
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    /**
     * Lacks JSR-120's getPayloadData.
     */
    void setPayloadData(byte[] data);
}
