package message;

/**
 * Image settings from the server.
 */
public class ImageLoader {
}
