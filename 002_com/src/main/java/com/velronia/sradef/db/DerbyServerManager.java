package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.derby.drda.NetworkServerControl;

public class DerbyServerManager {

    /**
     * Shuts-down the database connection.
     */
    public void shutdownDatabase() {
        try {
            if (StaticConfig.getInstance().getDbType() == 2) {
                stopNetworkServer();
            } else {
                // Otherwise shut down the database directly
                DriverManager.getConnection(StaticConfig.getInstance().getDbShutdownUrl());
            }
        } catch (SQLException se) {
            LoggingFW.log(20000, this, se.getMessage());
        }
    }

    /**
     * Starts the database
     */
    private void startDatabase() {

        File baseDir = new File(unnamed.M.B("")); //$NON-NLS-1$

        // If user wants to clean the database, do it now
        if (StaticConfig.getInstance().isInitializeDbAtStartup()) {
            LoggingFW.log(20000, this, unnamed.M.B("")); //$NON-NLS-1$
            FileUtil2.deleteRecursively(baseDir);
        }

        // Create the base directory, if one doesn't exists
        if (!baseDir.exists()) {
            baseDir.mkdir();
        }

        System.setProperty(unnamed.M.B(""), baseDir.getAbsolutePath()); //$NON-NLS-1$

        System.setProperty(unnamed.M.B(""), StaticConfig.getInstance().getDbPort() + ""); //$NON-NLS-1$ //$NON-NLS-2$ 

        try {

            if (StaticConfig.getInstance().getDbType() == 2) {
                startNetworkServer();
            }

            LoggingFW.log(10000, this, unnamed.M.B("") + StaticConfig.getInstance().getDbDriver());
            LoggingFW.log(10000, this, unnamed.M.B("") + StaticConfig.getInstance().getFullConnectionUrl());
            LoggingFW.log(10000, this, unnamed.M.B("") + StaticConfig.getInstance().getDbUser());
            LoggingFW.log(10000, this, unnamed.M.B("") + "********");
            LoggingFW.log(10000, this, unnamed.M.B("") + StaticConfig.getInstance().getDbName());

            Class.forName(StaticConfig.getInstance().getDbDriver()).newInstance();
            int dbConnectionRetries = Integer.parseInt(System.getProperty(unnamed.M.B(""), "")); //$NON-NLS-1$ //$NON-NLS-2$
            ConnectionPool.createPool(StaticConfig.getInstance().getFullConnectionUrl(), StaticConfig.getInstance().getDbUser(),
                                      StaticConfig.getInstance().getDbPassword(), StaticConfig.getInstance().getDbDriver(), dbConnectionRetries, 1,
                                      unnamed.M.B(""));

        } catch (Exception se) {
            LoggingFW.log(40000, this, unnamed.M.B("") + se.getMessage(), se); //$NON-NLS-1$
        }

    } // End method

    static private DerbyServerManager instance = null;

    public static DerbyServerManager getInstance() {
        if (!StaticConfig.getInstance().isRdbmsEnabled()) {
            return null;
        }
        if (instance == null) {
            instance = new DerbyServerManager();
        }
        return instance;
    } // End Method

    private NetworkServerControl server; // Database server (if using segregated model)

    // Start the Derby Server: Used only if DB is segregated
    private boolean startNetworkServer() {

        // Start the Derby server
        try {
            server = new NetworkServerControl();
            server.start(null);
        } catch (Exception e) {
            LoggingFW.log(40000, this, unnamed.M.B("") + e.getMessage(), e);
        }

        // Wait for the Derby Server to start
        boolean isUp = false;
        String serverInfo = ""; //$NON-NLS-1$
        int dbConnectionRetries = Integer.parseInt(System.getProperty(unnamed.M.B(""), unnamed.M.B(""))); //$NON-NLS-1$ //$NON-NLS-2$

        for (int i = 0; i < dbConnectionRetries; i++) {
            try {
                server.ping();
                LoggingFW.log(10000, this, unnamed.M.B(""));
                isUp = true;
                break;
            } catch (Exception e) {
                serverInfo = e.getMessage();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                }
            }
        }

        if (!isUp) {
            LoggingFW.log(40000, this, unnamed.M.B("") + serverInfo); //$NON-NLS-1$
        }

        return isUp;

    } // End Method

    // Stop the Derby Server: Used only if DB is segregated
    private void stopNetworkServer() {

        // Shutdown the Derby server
        try {
            server.shutdown();
        } catch (Exception e) {
            LoggingFW.log(40000, this, unnamed.M.B("") + e.getMessage(), e);
        }
    }

    private DerbyServerManager() {
        startDatabase();
    }

}
