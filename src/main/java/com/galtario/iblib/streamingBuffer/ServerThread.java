package com.galtario.iblib.streamingBuffer;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.SongParcelable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerThread extends Thread implements ResponseThread.ResponseThreadListener {
    public static final int BACKLOG = 10;
    /**
     * When non-null, every accepted request is served from this URL instead of the one built from
     * its GET line, even when no GET line was read at all.
     */
    public static String HLS_OVERRIDE = null;
    public static final String TAG = "ServerThread";
    private ServerListener listener;
    private ServerSocket serverSocket;

    public interface ServerListener {
        void onError(Exception exc);
    }

    /**
     * Set by run and cleared by stopServer; both the accept loop condition and the error logging
     * check it.
     */
    private boolean isRunning = false;

    /**
     * Copy-on-write so getDuration can iterate without locking while new connections add threads;
     * each iterator sees a snapshot taken when it was created.
     */
    CopyOnWriteArrayList<ResponseThread> responseThreadList = new CopyOnWriteArrayList<>();

    /**
     * Listener callback from a response thread; removing it here keeps finished threads out of the
     * track lookups below.
     */
    @Override
    public void onComplete(ResponseThread responseThread) {
        removeThread(responseThread);
    }

    public void setListener(ServerListener serverListener) {
        this.listener = serverListener;
    }

    /**
     * Returns the duration of the first listed response thread whose file id equals the track id's
     * string form, or null when none matches.
     */
    public Long getDuration(SongParcelable songParcelable) {
        Iterator<ResponseThread> it = this.responseThreadList.iterator();
        while (it.hasNext()) {
            ResponseThread next = it.next();
            if (next.getFileId().equals(songParcelable.getTrackId().toString())) {
                return next.getDuration();
            }
        }
        return null;
    }

    public synchronized void remove(SongParcelable songParcelable) {
        Application.log().addNetwork(TAG, "Removing buffer thread: " + songParcelable.getTrackId() + " " + songParcelable.getTrackTitle(), DebugLogLevel.INFO);
        ArrayList arrayList = new ArrayList();
        Iterator<ResponseThread> it = this.responseThreadList.iterator();
        while (it.hasNext()) {
            ResponseThread next = it.next();
            // Appending "&" lets an id at the end of the query still match and stops prefixes from
            // matching: looking for file_id=12, "...file_id=123&" does not contain "file_id=12&".
            if ((next.getUrl().toString() + "&").contains("file_id=" + songParcelable.getTrackId() + "&")) {
                arrayList.add(next);
            }
        }
        // Each matching thread is taken off the list before it is interrupted.
        for (int i = 0; i < arrayList.size(); i++) {
            ResponseThread responseThread = (ResponseThread) arrayList.get(i);
            removeThread(responseThread);
            responseThread.interrupt();
        }
    }

    /**
     * Returns the error count of the first thread whose fileId equals the track id, skipping null
     * entries and null ids; returns 0 when nothing matches.
     */
    public synchronized int getErrorCount(Long trackId) {
        Iterator<ResponseThread> it = this.responseThreadList.iterator();
        while (it.hasNext()) {
            ResponseThread next = it.next();
            if (next != null && next.fileId != null && next.fileId.equals(trackId.toString())) {
                return next.getErrorCount();
            }
        }
        return 0;
    }

    @Override
    public void run() {
        this.isRunning = true;
        this.serverSocket = null;
        try {
            // Binding only to the loopback address, with a backlog of 10 pending connections,
            // makes the proxy reachable solely from the same device.
            this.serverSocket = new ServerSocket(9069, BACKLOG, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Application.log().addNetwork(TAG, "Unable to create server socket: " + e.getMessage(), DebugLogLevel.ERROR);
        }
        // Without a socket there is nothing to accept, so the listener is told and the thread ends
        // before entering the loop.
        if (this.serverSocket == null) {
            Application.log().addGeneral(TAG, "Server socket not available (null)", DebugLogLevel.ERROR);
            ServerListener serverListener = this.listener;
            if (serverListener != null) {
                serverListener.onError(new Exception("Server socket not available (null)"));
            }
            stopServer();
            return;
        }
        Application.log().addNetwork(TAG, "Server started: " + this.serverSocket.getLocalSocketAddress() + ":" + this.serverSocket.getLocalPort(), DebugLogLevel.INFO);
        while (!Thread.currentThread().isInterrupted() && this.isRunning) {
            try {
                // Blocks until a client connects; closing the server socket in cleanup makes this
                // throw, and the loop then sees isRunning false.
                final Socket clientSocket = this.serverSocket.accept();
                Application.log().addNetwork(TAG, "Connection from: " + clientSocket.getInetAddress() + ":" + clientSocket.getPort(), DebugLogLevel.INFO);
                InputStream inputStream = clientSocket.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                URL url = null;
                // Read the request headers up to the blank line; the GET path is mapped onto the streaming endpoint
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null || line.isEmpty()) {
                        break;
                    } else if (line.toLowerCase().startsWith("get")) {
                        // For "GET /1/abc HTTP/1.1" the path "/1/abc" becomes "/hls/abc" and
                        // "/1_x" becomes "/hls_x"; other paths are appended unchanged.
                        String[] requestParts = line.split(" ");
                        if (requestParts[1].startsWith("/1/") || requestParts[1].startsWith("/1_")) {
                            requestParts[1] = requestParts[1].replaceFirst("/1", "/hls");
                        }
                        // A later GET line would overwrite this URL, so the last one before the
                        // blank line wins.
                        url = new URL(Application.api().getEndpointManager().getEndpoints().getStreaming() + requestParts[1]);
                    }
                }
                if (HLS_OVERRIDE != null) {
                    url = new URL(HLS_OVERRIDE);
                }
                // A request with no usable URL has its socket closed here, since no response
                // thread will take it over.
                if (url != null) {
                    Application.log().addNetwork(TAG, "Starting response thread", DebugLogLevel.INFO);
                    ResponseThread responseThread = new ResponseThread(clientSocket, url, this);
                    // The thread is registered before it starts, so an early onComplete finds it
                    // in the list to remove.
                    addThread(responseThread);
                    responseThread.start();
                } else {
                    clientSocket.close();
                }
            } catch (Exception e) {
                // Exceptions caused by stopServer closing the socket are expected and are not
                // logged.
                if (this.isRunning) {
                    Application.log().addNetwork(TAG, "Server Error: " + e.getMessage(), DebugLogLevel.WARN);
                }
            }
        }
        Application.log().addNetwork(TAG, "Server Stopped", DebugLogLevel.INFO);
    }

    public void stopServer() {
        this.isRunning = false;
        cleanup();
    }

    /**
     * Closing the socket unblocks a pending accept; a socket that is already closed or was never
     * created is skipped.
     */
    public void cleanup() {
        try {
            ServerSocket serverSocket = this.serverSocket;
            if (serverSocket != null && !serverSocket.isClosed()) {
                this.serverSocket.close();
            }
        } catch (IOException e) {
            Application.log().addNetwork(TAG, "Error closing server socket when stopping proxy: " + e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    private synchronized void addThread(ResponseThread responseThread) {
        this.responseThreadList.add(responseThread);
    }

    private synchronized void removeThread(ResponseThread responseThread) {
        this.responseThreadList.remove(responseThread);
    }
}
