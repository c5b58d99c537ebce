package articles;

/**
 * A help article.
 */
public class Article {
}
