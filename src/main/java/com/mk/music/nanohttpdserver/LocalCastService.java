/*
 * Runs a small HTTP file server while the service is started, so a cast device can fetch local
 * files by URL. Each start intent sets the static ip and root that cast links are built from,
 * along with the directory that is served. The first start that has a directory launches
 * FileServer, which resolves each request path inside that directory. onDestroy stops the server.
 */
package com.mk.music.nanohttpdserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mk.music.utils.CrashReporting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the downloaded files over HTTP on port 9292, so a cast device can play them.
 */
public class LocalCastService extends Service {

    public static final String IP_ADDRESS = "ip_address";
    public static final String ROOT_DIR = "root_dir";

    public static final int PORT = 9292;

    /**
     * The address the cast links are made with.
     */
    public static String ip;

    /**
     * The directory served, which the cast links are made relative to.
     */
    public static String root;

    /**
     * Volatile because serve reads it on the server's request threads while starts set it on the
     * main thread.
     */
    private volatile File mRootDir;
    private FileServer mServer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            ip = intent.getStringExtra(IP_ADDRESS);
            root = intent.getStringExtra(ROOT_DIR);
            mRootDir = new File(root);
        }
        // One server per service instance; later starts only change mRootDir, which serve reads on
        // every request.
        if (mServer == null && mRootDir != null) {
            mServer = new FileServer();
            try {
                mServer.start();
            } catch (IOException e) {
                CrashReporting.crashReport(e);
                // If the server cannot start, it is dropped so the next start tries again.
                mServer = null;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Answers GET /path with the file at ROOT_DIR/path.
     */
    private final class FileServer extends NanoHTTPD {

        FileServer() {
            super(PORT);
        }

        @Override
        public Response serve(IHTTPSession session) {
            final String uri = session.getUri();
            try {
                final String root = mRootDir.getCanonicalPath();
                final File file = new File(root, uri).getCanonicalFile();
                // Canonical paths resolve ".." and links, so "/../x" ends up outside root and gets
                // a 404. Adding the separator also rejects the root itself and sibling folders
                // such as rootX, and directories get a 404 too.
                if (!file.getPath().startsWith(root + File.separator) || !file.isFile()) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
                }
                // The MIME type comes from the extension of the request path.
                return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri),
                        new FileInputStream(file), file.length());
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
            }
        }
    }
}
