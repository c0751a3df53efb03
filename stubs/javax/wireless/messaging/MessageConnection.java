/*
 * Stand-in for the phone's messaging API (JSR-120, javax.wireless.messaging), reduced to what the
 * game calls, so that the game compiles and runs where no such API exists. A phone with the
 * messaging API supplies the real interface instead. Connector.open("sms://<number>") returns one
 * only where a text-message connection exists; where none does (as in the emulator), it throws
 * ConnectionNotFoundException.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * A connection that makes and sends messages to the address it was opened with.
 */
public interface MessageConnection extends Connection {
    /**
     * Type name of text messages for newMessage.
     */
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
