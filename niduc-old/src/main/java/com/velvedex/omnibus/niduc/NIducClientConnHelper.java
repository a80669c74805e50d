package com.velvedex.omnibus.niduc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IDUCvX Client Connection Helpers
 */

public class NIducClientConnHelper {
    /**
     * Any SQLException becomes an NIducException carrying the RPC name and the driver message.
     */
    public static ResultSet iducRPCCall(Connection con, String rpc_name)
            throws NIducException {

        /* Return Value */
        ResultSet resultset = null;

        /* Execute RPC */
        try (CallableStatement callstmt = con.prepareCall("{call " + rpc_name + "}")) {
            ResultSet rpc_resultset = callstmt.executeQuery();

            /* Encapsulate the Returned ResultSet */
            resultset = new NIducClientResultSet(rpc_resultset);
        } catch (SQLException sqle) {
            throw new NIducException("IDUCvX: Failed to call RPC '" + rpc_name + "'. [" + sqle.getMessage() + "]");
        }   // catch (SQLException sqle)

        return resultset;
    }   // public static ResultSet iducRPCCall(
    // Connection con, String rpc_name)

    public static boolean pendingDataWait(NIducSocket iduc_sock, int timeout)
            throws NIducException {

        int duration = 0;
        int interval = 0;

        /* Get Interval Period & Duration */
        switch (timeout) {
            // NOWAIT gives one non-blocking check. BLOCK waits one interval at a time; because
            // only a positive timeout counts down, it keeps polling until data is pending or an
            // exception is raised. A positive value is seconds, converted to milliseconds and used
            // up one interval per poll. Any other negative value falls to default with a negative
            // duration, so it polls once.
            case NIducSocket.NDE_IDUC_SOCKET_CHECK_NOWAIT:
                duration = 0;
                interval = NIducSocket.NDE_IDUC_SOCKET_CHECK_NOWAIT;
                break;
            case NIducSocket.NDE_IDUC_SOCKET_CHECK_BLOCK:
                interval = duration = NIducClient.NDE_IDUC_CLIENT_MSEC_WAIT;
                break;
            default:
                interval = NIducClient.NDE_IDUC_CLIENT_MSEC_WAIT;
                duration = timeout * NIducClient.NDE_IDUC_CLIENT_MSECINSEC;
                break;
        }   // switch (timeout)

        /* Polling Loop */
        boolean res = false;
        try {
            do {
                res = iduc_sock.pendingDataWait(interval);
                if (timeout > 0)
                    duration -= interval;
            } while ((!res) && (duration > 0));
        } catch (NIducException e) {
            // Rethrown unchanged.
            throw e;
        }

        return res;
    }   // public static boolean pendingDataWait(
    // NIducSocket iduc_sock, int timeout)


    /////////////////////////////////////////////////////////////////////
    // Debugging helper functions

    public static boolean iducSocketWriteMsg(
            NIducSocket iduc_socket, String iduc_msg, Logger logger)
            throws NIducException {
        /* Shortcut */
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, "[IDUCvX]: Debug: IDUC Message Write [" + iduc_msg + "]");

        return iduc_socket.writeMsg(iduc_msg);
    }   // public static boolean iducSocketWriteMsg(
    // NIducSocket iduc_socket, String iduc_msg, Logger logger)

    public static String iducSocketReadMsg(
            NIducSocket iduc_socket, int length, Logger logger)
            throws NIducException {
        // The read completes before anything is logged, so a failed read logs nothing.
        String iduc_msg = iduc_socket.readMsg(length);

        /* Shortcut */
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, "[IDUCvX]: Debug: IDUC Message Read [" + iduc_msg + "]");

        return iduc_msg;
    }   // public static String iducSocketReadMsg(
    // NIducSocket iduc_socket, int length, Logger logger)

}   // public class NIducClientConnHelper

/* End Of File */
