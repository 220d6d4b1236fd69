// Stand-in for the Facebook Android SDK's GraphResponse: passed alongside the JSON answer of a
// stand-in GraphRequest; it carries nothing the app reads.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
