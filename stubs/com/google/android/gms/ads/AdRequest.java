// Stand-in for the mobile ads SDK's AdRequest: an ad service is not rebuilt. It carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
