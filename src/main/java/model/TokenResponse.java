package model;

/**
 * The server's answer to a sync-token exchange: the new auth token and the account's data (the
 * conversations, as JSON) that came with it.
 */
public class TokenResponse {
    /**
     * Both fields are final. data is "[]" when the server sent none.
     */
    public final String token;
    public final String data;

    public TokenResponse(String token, String data) {
        this.token = token;
        this.data = data;
    }
}
