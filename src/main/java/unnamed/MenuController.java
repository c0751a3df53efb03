package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The text-message purchase flow, drawn and settled through GameScene's dialog methods: the
 * offer's price page and description page, then the sending page while the messages still needed
 * go out one at a time, then the success or failure page. Messages are sent through the phone's
 * messaging API (javax.wireless.messaging) on a thread of their own. Where the phone has no such
 * API, or no text-message connection can be opened or sent, sending stops there and the offer ends
 * on the failure page: nothing is granted. In the emulator that is always the case.
 */
public final class MenuController implements Runnable {
    /**
     * Number of the billing service the messages go to.
     */
    private static final String SERVICE = "sms://10660000";

    private static final int OFFER = 0;
    private static final int SENDING = 1;
    private static final int SUCCESS = 2;
    private static final int FAILURE = 3;

    /**
     * Mask index of the right soft key (back), which leaves a result page.
     */
    private static final int BACK = 7;

    /**
     * Ticks the sending page stays up at least, so that it is seen even when sending ends at once.
     */
    private static final int SENDING_TICKS = 10;

    public boolean visible;

    private final GameScene scene;
    private int page;
    private int offer;
    private int sent;
    private int needed;
    private int sendingTicks;

    /**
     * Messages sent so far, counted by the sending thread; finished once it has stopped.
     */
    private int delivered;
    private boolean finished;

    public MenuController(GameScene scene) {
        this.scene = scene;
    }

    /**
     * Shows the price page of the offer GameScene is opening.
     */
    public void open() {
        scene.resetDialog();
        page = OFFER;
        visible = true;
    }

    public void close() {
        visible = false;
    }

    /**
     * Called when the offer is accepted: shows the sending page and starts sending the messages
     * from sent up to needed. The second argument is always 0 and not used.
     */
    public void show(int offer, int unused, int sent, int needed) {
        this.offer = offer;
        this.sent = sent;
        this.needed = needed;
        synchronized (this) {
            delivered = sent;
            finished = false;
        }
        page = SENDING;
        sendingTicks = 0;
        new Thread(this).start();
    }

    /**
     * Offer pages run GameScene's two-step choice, which either accepts (show) or cancels (and
     * closes this). On a result page the back key hands the result to GameScene and closes.
     */
    public void handleInput(int[] keys) {
        if (page == OFFER) {
            scene.handleDialogChoice(keys);
            return;
        }
        if ((page == SUCCESS || page == FAILURE) && (keys[0] & KeyInput.keyMasks[BACK]) != 0) {
            boolean paid = page == SUCCESS;
            scene.setDialogResult(paid ? 1 : -1);
            scene.confirmDialog();
            if (paid) {
                // The offer is granted; a later purchase of it sends its messages again.
                scene.setDialogValue(0);
            }
            close();
        }
    }

    /**
     * Records each message the thread has sent, and once it has stopped (and the sending page has
     * been up SENDING_TICKS) shows success when all needed messages are sent, failure otherwise.
     */
    public void update() {
        if (page == OFFER) {
            scene.resetDialogKey();
            return;
        }
        if (page != SENDING) {
            return;
        }
        int count;
        boolean done;
        synchronized (this) {
            count = delivered;
            done = finished;
        }
        while (sent < count) {
            sent++;
            scene.setDialogValue(sent);
        }
        sendingTicks++;
        if (done && sendingTicks >= SENDING_TICKS) {
            page = sent >= needed ? SUCCESS : FAILURE;
        }
    }

    public void paint() {
        if (page == OFFER) {
            scene.paintDialog();
        } else if (page == SENDING) {
            scene.paintNotice();
        } else if (page == SUCCESS) {
            scene.paintDialogPart(0);
        } else {
            scene.paintDialogPart(1);
        }
    }

    /**
     * Sends the messages still needed, one at a time, and stops at the first that fails.
     */
    public void run() {
        try {
            int first;
            synchronized (this) {
                first = delivered;
            }
            if (first < needed && !hasMessaging()) {
                return;
            }
            for (int i = first; i < needed; i++) {
                try {
                    TextSender.send(SERVICE, "BUY " + offer + " " + (i + 1));
                } catch (IOException e) {
                    System.out.println("message not sent: " + e);
                    return;
                } catch (SecurityException e) {
                    System.out.println("message not sent: " + e);
                    return;
                }
                synchronized (this) {
                    delivered = i + 1;
                }
            }
        } finally {
            synchronized (this) {
                finished = true;
            }
        }
    }

    /**
     * The messaging API is optional on a phone; without it no message can be sent.
     */
    private static boolean hasMessaging() {
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
            return true;
        } catch (ClassNotFoundException e) {
            System.out.println("no text-message service: " + e);
            return false;
        }
    }

    /**
     * Holds every use of the messaging API, so that it is loaded only once hasMessaging has found
     * the API there.
     */
    private static final class TextSender {
        static void send(String address, String text) throws IOException {
            MessageConnection connection = (MessageConnection) Connector.open(address);
            try {
                Message message = connection.newMessage(MessageConnection.TEXT_MESSAGE);
                ((TextMessage) message).setPayloadText(text);
                connection.send(message);
            } finally {
                connection.close();
            }
        }
    }
}
