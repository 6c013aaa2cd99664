/*
 * Runs a TCP client on a background thread and hands its events to optional listeners through an
 * Android Handler. Connect stores the host and port and starts a thread running run(), which
 * connects and then posts connected, per-line received and final closed messages. Disconnect
 * clears Running and closes the socket, which ends the blocking read. The Send methods write on
 * the caller's own thread.
 */
package com.obmevik.android.tools;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class TCPConnection extends Thread {

    private String Hostname;
    private int Port;
    private boolean Running = false;
    private boolean Connected = false;
    private Socket Socket;
    private Object Tag;
    
    public String getHostname() { return Hostname; }
    public int getPort() { return Port; }

    public Object getTag() {
        return Tag;
    }
    public void setTag(Object value) {
        Tag = value;
    }

    private OnConnectedListener OnConnectedReceiver = null;
    public void setOnConnectedListener(OnConnectedListener l) {
        OnConnectedReceiver = l;
    }
    public interface OnConnectedListener {
        void OnConnected(TCPConnection connection);
    }

    private OnClosedListener OnClosedReceiver = null;
    public void setOnClosedListener(OnClosedListener l) {
        OnClosedReceiver = l;
    }
    public interface OnClosedListener {
        void OnClosed(TCPConnection connection, boolean byUser);
    }

    private OnConnectFailedListener OnConnectFailedReceiver = null;
    public void setOnConnectFailedListener(OnConnectFailedListener l) {
        OnConnectFailedReceiver = l;
    }
    public interface OnConnectFailedListener {
        void OnConnectFailed(TCPConnection connection, String s);
    }

    private OnReceivedListener OnReceivedReceiver = null;
    public void setOnReceivedListener(OnReceivedListener l) {
        OnReceivedReceiver = l;
    }
    public interface OnReceivedListener {
        void OnReceived(TCPConnection connection, String in);
    }

    private static final int MESSAGE_TCP_CONNECTED = 6040;
    private static final int MESSAGE_TCP_FAILED = 6041;
    private static final int MESSAGE_TCP_CLOSED = 6042;
    private static final int MESSAGE_TCP_RECEIVED = 6043;
    
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so listeners run on
     * that thread, not the socket thread. Constructing this object on a thread without a Looper
     * throws.
     */
    final Handler MessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The event kind travels in arg1. For closed events arg2 carries byUser; obj carries
            // the error text or the received line.
            switch (msg.arg1) {
                case MESSAGE_TCP_CONNECTED:
                    if(OnConnectedReceiver != null) OnConnectedReceiver.OnConnected(TCPConnection.this);
                    break;
                case MESSAGE_TCP_FAILED:
                    if(OnConnectFailedReceiver != null) OnConnectFailedReceiver.OnConnectFailed(TCPConnection.this, (String)msg.obj);
                    break;
                case MESSAGE_TCP_CLOSED:
                    if(OnClosedReceiver != null) OnClosedReceiver.OnClosed(TCPConnection.this, msg.arg2 != 0);
                    break;
                case MESSAGE_TCP_RECEIVED:
                    if(OnReceivedReceiver != null) OnReceivedReceiver.OnReceived(TCPConnection.this, (String)msg.obj);
                    break;
            }
        }
    };
    
    public void Connect(String hostname, int port) {
        // A call made while a connection thread is active is ignored.
        if(Running) return;
        
        Hostname = hostname;
        Port = port;
        Running = true;
        this.setName("TCPConnection:" + Hostname);
        new Thread(this, getName()).start();
    }

    public void Disconnect() {
        // Running is cleared before the close so that run(), woken from its blocking read, reports
        // the close as requested by the user. If run() has not yet created the socket, the close
        // throws and the error is only printed.
        if(!Running) return;
        
        Running = false;
        try {
            Socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Socket = null;
    }

    public void run() {
        Logger.Log("entering");
        
        try {
            SocketAddress sockaddr = new InetSocketAddress(Hostname, Port);
            Socket = new Socket();
            Socket.setTcpNoDelay(true);
            try {
                // The connection attempt gives up after 2000 ms. A timeout or refusal posts a
                // failed event whose text is the exception message, which may be null.
                Socket.connect(sockaddr, 2000);
            } catch (Exception e) {
                Message m = new Message();
                m.arg1 = MESSAGE_TCP_FAILED;
                m.obj = e.getMessage();
                MessageHandler.sendMessage(m);
                return;
            }

            Connected = true;
            Message m = new Message();
            m.arg1 = MESSAGE_TCP_CONNECTED;
            MessageHandler.sendMessage(m);

            // Incoming bytes are decoded with the platform default charset, while Send(String)
            // encodes with UTF-8.
            BufferedReader in = new BufferedReader( new InputStreamReader( Socket.getInputStream() ));
            String input;
            // readLine strips line terminators and returns null once the peer closes its side,
            // which ends the loop. A final line without a terminator is still delivered.
            while ((input = in.readLine()) != null) {
                m = new Message();
                m.arg1 = MESSAGE_TCP_RECEIVED;
                m.obj = input;
                MessageHandler.sendMessage(m);
            }
            in.close();
            
            // arg2 is 1 when the close was requested through Disconnect()
            m = new Message();
            m.arg1 = MESSAGE_TCP_CLOSED;
            m.arg2 = (Running ? 0 : 1);
            MessageHandler.sendMessage(m);
        } catch (Exception e) {
            Message m = new Message();
            m.arg1 = MESSAGE_TCP_CLOSED;
            // A read that fails because Disconnect closed the socket arrives here with Running
            // already false, giving byUser true. Other I/O errors give false.
            m.arg2 = (Running ? 0:1);
            MessageHandler.sendMessage(m);
        }

        // Resetting Running here lets Connect start a new connection.
        Connected = false;
        Running = false;
        Logger.Log("exiting");
    }

    public boolean IsConnected() {
        return Connected;
    }

    /**
     * Returns the count of UTF-8 bytes written, for example 3 for a two-character string with one
     * accented letter. Returns -1 if there is no socket or the write fails.
     */
    public int Send(String data) {
        int len = -1;
        try {
            OutputStream out = Socket.getOutputStream();
            byte[] buff = data.getBytes("UTF-8");
            out.write(buff);
            out.flush();
            len = buff.length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return len;
    }
    
    public int Send(byte[] data) {
        int len = -1;
        try {
            OutputStream out = Socket.getOutputStream();
            out.write(data);
            out.flush();
            len = data.length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return len;
    }
    
    /**
     * Returns count on success. An offset or count outside the array makes the write throw, which
     * yields -1.
     */
    public int Send(byte[] data, int offset, int count) {
        int len = -1;
        try {
            OutputStream out = Socket.getOutputStream();
            out.write(data, offset, count);
            out.flush();
            len = count;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return len;
    }
    
}
