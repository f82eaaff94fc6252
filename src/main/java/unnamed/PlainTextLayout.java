package unnamed;

/**
 * One screen line for each line of text.
 */
public class PlainTextLayout extends AppConfig {
}
