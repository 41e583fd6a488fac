// Stand-in for the Audience Network SDK, which no registry here serves: only the members the app calls.
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError();
}
