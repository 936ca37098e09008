// Plain stand-in for StartApp's SDK, which is not served: the ad type its listeners receive.
package com.startapp.sdk.adsbase;

public class Ad {
}
