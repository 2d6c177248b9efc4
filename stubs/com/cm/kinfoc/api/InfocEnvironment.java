// Stand-in for the kinfoc analytics SDK (com.cm.kinfoc): the provider of the app's environment
// that the SDK would read its report headers from.
package com.cm.kinfoc.api;

import com.cm.provider.InfocEnvironmentProvider;

public class InfocEnvironment {
    private static InfocEnvironmentProvider provider;

    public static void setProvider(InfocEnvironmentProvider environmentProvider) {
        provider = environmentProvider;
    }
}
