// Stand-in for the kinfoc analytics SDK's video ad callback (com.cm.provider); the log-only SDK
// calls nothing on it.
package com.cm.provider;

public class AdCallback {
}
