package unnamed;

/**
 * Lines wrapped at the view's width.
 */
public class WordWrapTextLayout extends AppConfig {
}
