// Stand-in for the kinfoc analytics SDK's ad callback (com.cm.provider), which the app hands to
// InfocCallback; the log-only SDK calls nothing on it.
package com.cm.provider;

public class AdCallback {
}
