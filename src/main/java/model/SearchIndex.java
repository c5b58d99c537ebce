package model;

/**
 * The FAQ search index from the server.
 */
public class SearchIndex {
}
