/*
 * A single callback receives a status code together with the item it concerns.
 */
package se.lanteno.dynapp;

/**
 * Receives the result of a sync or quick update: -1 failure, 0 current, 1 refreshed.
 */
public interface DataChangeListener {

    void refresh(int status, String item);
}
