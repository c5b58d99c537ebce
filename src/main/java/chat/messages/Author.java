package chat.messages;

import java.io.Serializable;

/**
 * Who wrote a message: the local user on this device, an agent, a bot or the system.
 */
public class Author implements Serializable {
    public enum AuthorType {
        LOCAL_USER, AGENT, BOT, SYSTEM
    }

    public String id;
    public String name;
    public AuthorType type;
    public String avatarUrl;

    public Author(String id, String name, AuthorType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    /**
     * Copies avatarUrl too, which the three-argument constructor leaves null.
     */
    public Author(Author author) {
        this(author.id, author.name, author.type);
        this.avatarUrl = author.avatarUrl;
    }
}
