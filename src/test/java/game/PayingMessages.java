/*
 * Test-only paying text-message service: while installed, Connector.open("sms://...") in the game
 * returns a connection that accepts every message, so an offer ends on its success page. Without
 * it the game's billing stand-in answers unpaid. Also walks an open offer through its pages.
 */
package game;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public final class PayingMessages {

    /** MenuController's result pages. */
    public static final int SUCCESS = 2;
    public static final int FAILURE = 3;

    private static final ConnectorAdapter CONNECTOR = new ConnectorAdapter() {
        public Connection open(String name, int mode, boolean timeouts) {
            return new Accepting();
        }
    };

    private PayingMessages() {
    }

    /** Makes every text message the game sends from now on go through. */
    public static void install() {
        ImplFactory.registerGCF("sms", CONNECTOR);
    }

    /** Undoes install: the game's messages fail again. */
    public static void uninstall() {
        ImplFactory.unregistedGCF("sms", CONNECTOR);
    }

    /**
     * Waits for an offer's price page, then left soft to the description page and left soft to
     * accept; waits for the result page after sending and returns it (SUCCESS or FAILURE).
     */
    public static int send(final Phone phone) throws Exception {
        final Object menu = phone.get("menu");
        phone.await("the price page", new Phone.Condition() {
            public boolean holds() throws Exception {
                return visible(menu) && page(menu) == 0;
            }
        }, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.SOFT_LEFT);
        phone.await("the result page", new Phone.Condition() {
            public boolean holds() throws Exception {
                return page(menu) >= SUCCESS;
            }
        }, 5000);
        phone.waitTicks(2);
        return page(menu);
    }

    /** send, then right soft leaves the result page; returns the result page. */
    public static int accept(final Phone phone) throws Exception {
        final Object menu = phone.get("menu");
        int page = send(phone);
        phone.press(Phone.SOFT_RIGHT);
        phone.await("the offer to close", new Phone.Condition() {
            public boolean holds() throws Exception {
                return !visible(menu);
            }
        }, 3000);
        return page;
    }

    /**
     * From stage select, with stages 0 and 1 marked finished: steps to stage 2, where left soft
     * meets the trial gate, and buys the full game there. install must be in force.
     */
    public static void buyFullGame(Phone phone) throws Exception {
        phone.toTrialGate();
        phone.press(Phone.SOFT_LEFT);
        if (accept(phone) != SUCCESS) {
            throw new AssertionError("the full game was not bought");
        }
    }

    private static boolean visible(Object menu) throws Exception {
        return ((Boolean) Phone.field(menu, "visible")).booleanValue();
    }

    private static int page(Object menu) throws Exception {
        return ((Integer) Phone.field(menu, "page")).intValue();
    }

    /** A text-message connection that takes every message. */
    private static final class Accepting implements MessageConnection {
        public Message newMessage(String type) {
            return new TextMessage() {
                public void setPayloadText(String data) {
                }
            };
        }

        public void send(Message msg) {
        }

        public void close() {
        }
    }
}
