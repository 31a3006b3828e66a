/*
 * Holds one process-wide TransferListener in a static field and defines the callbacks for file
 * transfer progress, completion and errors; calling setTransferListener again replaces the
 * previous listener.
 */
package com.calvotec.android.sms;

import java.io.File;

public class CustomFileTransfer {

    private final static String TAG = "CustomFileTransfer";

    private final static int _SIZE = 2*1024;
    private static TransferListener transferListener;

    public static void setTransferListener(TransferListener transferListener){
        CustomFileTransfer.transferListener = transferListener;
    }

    public static interface TransferListener{

        /**
         * Interface fields are implicitly public, static and final, so SEND and RECEIVE are shared
         * constants.
         */
        static int SEND = 0;
        static int RECEIVE = 1;

        void sendingFile(String packetId, String sender, boolean sended, double percentage, File localPath);

        void sendFileFinish(String packetId, String roomJID, String sender, File localPath);

        void errorOccour(String packetId, String roomJID, File localFile, Exception e);

        void recieveFile(String packetId, String roomJID, boolean receivedFinish, double receivedPercetage, File localPath);
    }

}
