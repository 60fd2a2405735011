/*
 * Lets NanoHTTPD run each client connection on a supplied ExecutorService while tracking live
 * handlers in a synchronized list. exec adds a handler and submits it, the handler's closed
 * callback removes it, and closeAll closes whatever is still listed.
 */
package ricoh.api.reactnativelocalserver;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ExecutorServiceRunner implements NanoHTTPD.AsyncRunner {
    private final ExecutorService mExecutorService;
    private final List<NanoHTTPD.ClientHandler> mRunning =
            Collections.synchronizedList(new ArrayList<NanoHTTPD.ClientHandler>());

    public ExecutorServiceRunner(final ExecutorService executorService) {
        mExecutorService = executorService;
    }

    @Override
    public void closeAll() {
        // Iterates over a snapshot, because handlers finishing on pool threads remove themselves
        // from mRunning through closed() while the loop runs.
        for (final NanoHTTPD.ClientHandler clientHandler
                : new ArrayList<NanoHTTPD.ClientHandler>(mRunning)) {
            clientHandler.close();
        }
    }

    @Override
    public void closed(final NanoHTTPD.ClientHandler clientHandler) {
        mRunning.remove(clientHandler);
    }

    @Override
    public void exec(final NanoHTTPD.ClientHandler code) {
        // Added before submit, so the handler's closed() always finds it in the list.
        mRunning.add(code);
        mExecutorService.submit(code);
    }
}
