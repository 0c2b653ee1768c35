/*
 * Wraps one Firebase Messaging client event in a final public field so it can be passed around as
 * a single object.
 */
package app.messaging;

import com.google.firebase.messaging.reporting.MessagingClientEvent;

public final class MessageEventHolder {
    public final MessagingClientEvent event;

    public MessageEventHolder(MessagingClientEvent messagingClientEvent) {
        this.event = messagingClientEvent;
    }
}
