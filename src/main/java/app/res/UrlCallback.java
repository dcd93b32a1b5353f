/*
 * Receives a page address to add to a history.
 */
package app.res;

/**
 * Told of each page the news screen's browser opens, so its own Back can return to it.
 */
public interface UrlCallback {
    void addToHistory(String url);
}
