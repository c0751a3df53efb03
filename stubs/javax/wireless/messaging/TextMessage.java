/*
 * Stand-in for the phone's messaging API (JSR-120, javax.wireless.messaging), reduced to what the
 * game calls, so that the game compiles and runs where no such API exists. A phone with the
 * messaging API supplies the real interface instead.
 */
package javax.wireless.messaging;

/**
 * A message whose payload is text.
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
