/*
 * Default RequestProcessor used when no processor class is configured: it sends each request
 * unchanged through the given HttpClient and returns the response as-is.
 */
package se.lanteno.dynapp;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class DefaultRequestProcessor implements RequestProcessor {
    @Override
    public HttpResponse processRequest(HttpClient client, HttpUriRequest request) throws IOException {
        return client.execute(request);
    }
}
