/*
 * Passes an authorization callback link, carrying state and code, from the browser to a running
 * client over a local TCP socket. After the base class has loaded the launch specification,
 * doHandle takes the client's port from it and tries that port and the following ones on the
 * loopback address. On each port it sends the full link as one line and waits for an OK reply.
 */
package com.misalia.launcher.handler;

import com.misalia.launcher.caption.Captions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

public final class FpCallbackHandler extends AbstractJavaHandler
{
    private static final int DEFAULT_PORT = 60000;

    @Override
    public boolean accept(HandlerArg arg)
    {
        return arg.getScheme().equals("fusionplace") && arg.getHost().equals("callback");
    }

    @Override
    public void validate(HandlerArg arg)
    {
        if (!accept(arg))
        {
            throw new UnsupportedOperationException("Unsupported HandlerArg: " + arg.getScheme());
        }

        // All four keys must be present before the base class uses url and scope.
        for (String key : List.of("state", "code", "url", "scope"))
        {
            String value = arg.getParameter(key);
            if (value == null)
            {
                throw new RuntimeException(Captions.getMessage("msg.invalid.url.parameter", key, arg.getOrigin()));
            }
        }
    }

    @Override
    void doHandle(HandlerArg arg)
    {
        int port = this.fpls.getOauthLocalServerPort();
        // A port of 0 in the specification falls back to DEFAULT_PORT.
        if (port == 0)
        {
            port = DEFAULT_PORT;
        }

        final String STEP_NAME = "notify to client";
        final int TRIAL_COUNT = 5;
        final int READ_TIMEOUT_MILLIS = 10000;
        logger.started(STEP_NAME);

        // Attempt N connects to port + N - 1, so with 60000 the ports 60000 to 60004 are each
        // tried once.
        for (int count = 1; count <= TRIAL_COUNT; ++count)
        {
            // These flags only feed the log line; the java.net.preferIPv4Stack setting, which the
            // base class may set, can affect which loopback address is returned.
            boolean ipv4 = (InetAddress.getLoopbackAddress() instanceof Inet4Address);
            boolean ipv6 = (InetAddress.getLoopbackAddress() instanceof Inet6Address);
            logger.detail("Connect to " + (port + count - 1) + " (" + (ipv4 ? "IPv4" : ipv6 ? "IPv6" : "unknown IP version") + ")");
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port + count - 1);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    PrintWriter writer = new PrintWriter(socket.getOutputStream(), true))
            {
                // A port held by something that never answers moves on to the next one.
                socket.setSoTimeout(READ_TIMEOUT_MILLIS);
                writer.println(arg.getOrigin());
                // Any reply other than OK, including null when the client closes without
                // answering, counts as not accepted and moves on to the next port.
                String returnValue = reader.readLine();
                if ("OK".equals(returnValue))
                {
                    logger.detail("Connect successful and accepted");
                    logger.finished(STEP_NAME);
                    return;
                }
                else
                {
                    logger.detail("Connect successful but unaccepted. retrying incremental port");
                }
            }
            catch (IOException e)
            {
                // Connection errors and read timeouts on earlier attempts are logged and retried
                // on the next port; on the fifth attempt the step fails at once.
                if (count == TRIAL_COUNT)
                {
                    logger.fail(e, Captions.getMessage("msg.failed.connecting.client"));
                    logger.failed(STEP_NAME);
                    throw new RuntimeException();
                }

                logger.detail("Failed to connect client. retrying incremental port: " + e.getMessage());
            }
        }

        // The last port answered, but not with OK: the callback did not reach the client.
        logger.fail(Captions.getMessage("msg.failed.connecting.client"));
        logger.failed(STEP_NAME);
        throw new RuntimeException();
    }
}
