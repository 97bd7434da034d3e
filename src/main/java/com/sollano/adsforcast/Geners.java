package com.sollano.adsforcast;

/**
 * Called on the strings Nova_DetailActivity keeps hidden (base64). The project does not decode
 * hidden strings, so they are handed back as they are.
 */
public class Geners {
    public String ex(String hidden) {
        return hidden;
    }
}
