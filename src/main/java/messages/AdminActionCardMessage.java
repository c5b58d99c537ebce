package messages;

import app.platform.PlatformServices;
import chat.messages.Author;
import chat.messages.Message;
import chat.messages.MessageType;

import java.io.File;
import java.io.Serializable;

/**
 * A card from the agent: a title, an image and a link to open.
 */
public class AdminActionCardMessage extends Message {
    public static class Card implements Serializable {
        public String title;
        public String imageUrl;
        public String actionUrl;
        public String filePath;

        public Card(String title, String imageUrl, String actionUrl) {
            this.title = title;
            this.imageUrl = imageUrl;
            this.actionUrl = actionUrl;
        }
    }

    public Card card;

    public AdminActionCardMessage(String body, String createdAt, long timestamp, Author author, Card card) {
        super(body, createdAt, timestamp, author, true, MessageType.ADMIN_ACTION_CARD);
        this.card = card;
    }

    public AdminActionCardMessage(AdminActionCardMessage message) {
        super(message);
        Card c = message.card;
        // A new Card, so the copy never shares the card. filePath is not a constructor argument
        // and is copied separately.
        card = new Card(c.title, c.imageUrl, c.actionUrl);
        card.filePath = c.filePath;
    }

    @Override
    public AdminActionCardMessage copy() {
        return new AdminActionCardMessage(this);
    }

    /**
     * Forgets the card's image file when it is no longer on the device.
     */
    public void restore(PlatformServices platform) {
        // Only clears the path, so filePath null means no local file is known.
        if (card.filePath != null && !new File(card.filePath).exists()) {
            card.filePath = null;
        }
    }

    @Override
    public void applyUpdate(Message message) {
        super.applyUpdate(message);
        if (message instanceof AdminActionCardMessage) {
            // Keeps this message's local file path across an update; the incoming card's filePath
            // is ignored.
            String filePath = card.filePath;
            Card c = ((AdminActionCardMessage) message).card;
            // A new Card, so the update's card object is not shared with this message.
            card = new Card(c.title, c.imageUrl, c.actionUrl);
            card.filePath = filePath;
        }
    }
}
