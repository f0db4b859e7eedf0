/*
 * A single-method callback receives the name of a group that a sync touched.
 */
package se.lanteno.dynapp;

/**
 * Callback for a group of resources that was changed or removed by a sync.
 */
public interface OnGroupChanged {

    void onGroupChanged(String group);
}
