/*
 * Holds the server's base URL, read from the system property each time an instance is made.
 */
package com.example.showmap;

/**
 * Where the registration server is. The base URL ends with "/", as the screen appends the endpoint to it.
 * The system property "showmap.url" sets it; by default it is a server on this machine.
 */
public class config {

    public String url = System.getProperty("showmap.url", "http://localhost:8080/");
}
