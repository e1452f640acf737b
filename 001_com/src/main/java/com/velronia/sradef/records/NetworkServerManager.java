/*
 * Manages a lazily created singleton. It prepares a local directory and system properties,
 * optionally starts a Derby network server, instantiates a class by name and creates a
 * ConnectionPool. getInstance returns null unless ServerConfig reports remote mode. The first call
 * in remote mode runs initialize through the private constructor. A getMaxConnections value of 2
 * selects the network-server path, both for starting in initialize and for shutting down in
 * refresh. Exceptions caught in these methods are logged, not rethrown.
 */
package com.velronia.sradef.records;

import com.velronia.util.FileUtils;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.derby.drda.NetworkServerControl;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.logging.Logger2;
import com.velronia.pool.ConnectionPool;

import unnamed.StringDecoder;

public class NetworkServerManager {
    private NetworkServerControl server;
    /**
     * Stays null until the first getInstance call made in remote mode.
     */
    private static NetworkServerManager instance = null;

    /**
     * server is assigned only in startNetworkServer. If that never ran, server is null and the
     * resulting NullPointerException is caught and logged here.
     */
    private void shutdownServer() {
        try {
            server.shutdown();
        } catch (Exception e) {
            Logger2.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
        }
    }

    public void refresh() {
        try {
            // In mode 2 refresh shuts the server down. In any other mode it opens a DriverManager
            // connection using getDisplayName as the URL.
            if (ServerConfig.getInstance().getMaxConnections() == 2) {
                shutdownServer();
            } else {
                DriverManager.getConnection(ServerConfig.getInstance().getDisplayName());
            }
        } catch (SQLException x) {
            Logger2.log(20000, this, x.getMessage());
        }
    }

    public static NetworkServerManager getInstance() {
        // Remote mode is checked on every call, so callers must handle null even after an instance
        // exists.
        if (!ServerConfig.getInstance().isRemote()) {
            return null;
        }
        if (instance == null) {
            instance = new NetworkServerManager();
        }
        return instance;
    }

    private void initialize() {
        File f = new File(StringDecoder.decode(""));
        // In debug mode the directory is deleted and then recreated by the check below, so each
        // debug start begins with it empty.
        if (ServerConfig.getInstance().isDebug()) {
            Logger2.log(20000, this, StringDecoder.decode(""));
            FileUtils.deleteRecursively(f);
        }
        if (!f.exists()) {
            f.mkdir();
        }
        // These properties are set before startNetworkServer and ConnectionPool.create run further
        // down this method.
        System.setProperty(StringDecoder.decode(""), f.getAbsolutePath());
        System.setProperty(StringDecoder.decode(""), "" + ServerConfig.getInstance().getPort());
        try {
            if (ServerConfig.getInstance().getMaxConnections() == 2) {
                startNetworkServer();
            }
            Logger2.log(10000, this, StringDecoder.decode("") + ServerConfig.getInstance().getPluginDir());
            Logger2.log(10000, this, StringDecoder.decode("") + ServerConfig.getInstance().getServerAddress());
            Logger2.log(10000, this, StringDecoder.decode("") + ServerConfig.getInstance().getKeystorePath());
            Logger2.log(10000, this, StringDecoder.decode("") + ServerConfig.getInstance().getDataDir());
            Logger2.log(10000, this, StringDecoder.decode("") + ServerConfig.getInstance().getLogDir());
            Class.forName(ServerConfig.getInstance().getPluginDir()).newInstance();
            // If the property is unset, the default "" makes parseInt throw NumberFormatException.
            // The catch below logs it, and the pool is not created.
            int maxConnections = Integer.parseInt(System.getProperty(StringDecoder.decode(""), ""));
            ConnectionPool.create(ServerConfig.getInstance().getServerAddress(), ServerConfig.getInstance().getKeystorePath(),
                    ServerConfig.getInstance().getDataDir(), ServerConfig.getInstance().getPluginDir(),
                    maxConnections, 1,
                    StringDecoder.decode(""));
        } catch (Exception e) {
            Logger2.log(40000, this,
                    StringDecoder.decode("")
                            + e.getMessage(),
                    e);
        }
    }

    private boolean startNetworkServer() {
        try {
            server = new NetworkServerControl();
            // If construction or start throws, server may remain null. The pings below then throw
            // and each counts as a failed try.
            server.start(null);
        } catch (Exception e) {
            Logger2.log(40000, this,
                    StringDecoder.decode("")
                            + e.getMessage(),
                    e);
        }
        boolean serverUp = false;
        String lastMessage = "";
        // The try count comes from a system property with a decoded default. Each failed ping is
        // followed by a 2000 ms sleep, so 5 failed tries take about 10 seconds plus ping time.
        int maxTries = Integer.parseInt(System.getProperty(StringDecoder.decode(""),
                StringDecoder.decode("")));
        for (int i = 0; i < maxTries; ++i) {
            try {
                server.ping();
                // All is good now, come out of the loop
                Logger2.log(10000, this, StringDecoder.decode(""));
                serverUp = true;
                break;
            } catch (Exception e) {
                lastMessage = e.getMessage();
            }
            // Not ready yet, wait before the next ping
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException ignore) {
            }
        }
        if (!serverUp) {
            // Only the last error is logged
            Logger2.log(40000, this, StringDecoder.decode("") + lastMessage);
        }
        // initialize continues the same way whether this is true or false.
        return serverUp;
    }

    private NetworkServerManager() {
        initialize();
    }
}
