/*
 * A pluggable strategy for sending one HTTP request: an implementation gets the client and the
 * request and returns the server's response, or throws IOException.
 */
package se.lanteno.dynapp;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Executes a request; named by dynapp.processor and loaded by its public no-arg constructor.
 */
public interface RequestProcessor {

    HttpResponse processRequest(HttpClient client, HttpUriRequest request) throws IOException;
}
