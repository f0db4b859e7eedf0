/*
 * Gives network-using subclasses a factory method that builds a new Apache HTTP client on each
 * call.
 */
package se.lanteno.dynapp;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Base of the classes that talk to the server.
 */
public abstract class AbstractNetworkUser {

    protected HttpClient newClient() {
        return new DefaultHttpClient();
    }
}
