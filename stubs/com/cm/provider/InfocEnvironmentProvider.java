// Stand-in for the kinfoc analytics SDK's environment provider (com.cm.provider); the log-only
// reporter reads nothing from it.
package com.cm.provider;

public class InfocEnvironmentProvider {
}
