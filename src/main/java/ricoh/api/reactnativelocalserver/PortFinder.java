/*
 * Picks a server port once, when the class loads: 65432 if a socket can bind there, otherwise the
 * first bindable port from 32768 to 60999, and 65432 again if none binds.
 */
package ricoh.api.reactnativelocalserver;

import java.io.IOException;
import java.net.ServerSocket;

class PortFinder {
    static final int PORT;

    static {
        PORT = findPort();
    }

    private PortFinder() {
    }

    private static int findPort() {
        if (isPortAvailable(65432)) {
            return 65432;
        }
        for (int port = 32768; port < 61000; port++) {
            if (isPortAvailable(port)) {
                return port;
            }
        }
        return 65432;
    }

    private static boolean isPortAvailable(int port) {
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            serverSocket.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
