package com.obredor.modeling.client.loader;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Downloads through a proxy that wants credentials, which the user enters in the proxy dialog.
 */
class ProxyTest
{
    @TempDir
    Path work;

    @Test
    void downloadsThroughTheProxyWithTheCredentialsOfTheDialogAndPassesItOn() throws Exception
    {
        try (StandIn standIn = new StandIn(work, false))
        {
            standIn.checkProxyDownload();
        }
    }

    @Test
    void aWrongPasswordAsksAgainAndCancelEndsTheLoader() throws Exception
    {
        try (StandIn standIn = new StandIn(work, false))
        {
            standIn.checkWrongProxyPassword();
        }
    }
}
