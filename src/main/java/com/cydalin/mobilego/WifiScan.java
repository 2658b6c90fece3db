/*
 * Discovers and talks to peers over UDP on a shared port, default 7765, and models each peer as a
 * ScanItem. ScanUdp binds one DatagramSocket that a send thread and a receive thread both use.
 * startSend unicasts an item's JSON to its address, or broadcasts it with a mac field, then
 * reports sendCompleted. startReceive loops on the socket, rebuilds brace-delimited text, parses
 * its key/value pairs into a ScanItem and hands that to receiveClient. ScanItem also converts to
 * and from ITarget.PCInfo, and the static helpers check dotted IPv4 text and map system names to
 * SysType.
 */
package com.cydalin.mobilego;

import android.text.TextUtils;
import android.util.Log;

import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.util.TLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.json.JSONObject;

public class WifiScan
{
    public static boolean isIp(String hostName){
        boolean bRet = hostName.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
        if(bRet){
            String[] iparray = hostName.split("\\.");
            bRet = Integer.parseInt(iparray[0]) < 255
                    && Integer.parseInt(iparray[1]) < 255
                    && Integer.parseInt(iparray[2]) < 255
                    && Integer.parseInt(iparray[3]) < 255;
        }
        return bRet;
    }

    public enum SysType{
        none,
        unknown,
        win,
        mac,
        android,
        ubuntu,
        ios;

        /**
         * Lowercases the name and looks for an exact constant name, then falls back to prefixes,
         * so "Windows" becomes win and "MacOS" becomes mac. Null or anything else yields unknown.
         */
        private static SysType valueOfIgnoreCase(String name){
            SysType ret = unknown;
            if(name!=null){
                name = name.toLowerCase();
                for(SysType t : SysType.values()){
                    if(t.name().equals(name)){
                        ret = t;
                        break;
                    }
                }
                if(ret == unknown){
                    if(name.startsWith(win.name())){
                        ret = win;
                    }else if(name.startsWith(mac.name())){
                        ret = mac;
                    }
                }
            }
            return ret;
        }
    }

    public enum ScanState{
        none,
        scanning,
        scan_remember,
        scan_fail,
        scan_ok,
        connecting,
        connect_wait,
        connect_fail,
        connect_cancel,
        connect_ok
    }

    public static class ScanItem{
        public static final int Type_History = -1;
        public static final int Type_Normal = 0;
        public static final int Type_Manual = 1;
        public static final int TYPE_REMEMBER = 2;

        /**
         * Cached text form of the address, filled from ipAddr on the first getAddress call or
         * given directly by setAddress and fromPCinfo.
         */
        private String ip;
        public InetAddress ipAddr;
        public ScanState state = ScanState.none;

        public int port;
        public String name;
        public SysType sysType;
        public String manufacturer;
        public String model;
        public String unique;
        public String version;
        public String pass;
        public int type;
        public String connectTime;

        public ScanItem(InetAddress ipAddr){
            setAddress(ipAddr,null);
        }

        /**
         * Leaves ipAddr null, so isValid is false until an address is set.
         */
        public ScanItem(int type){
            this.type = type;
        }

        public String getAddress(){
            if(ip == null){
                ip = ipAddr.getHostAddress();
            }
            return ip;
        }

        /**
         * A null iphost makes the cached text the literal host address of ipAddr.
         */
        public void setAddress(InetAddress ipAddr,String iphost){
            this.ipAddr = ipAddr;
            this.ip = iphost==null ? ipAddr.getHostAddress() : iphost;
        }

        private static final String C_Name = "name";
        private static final String C_SysType = "sys";
        private static final String C_Manufacturer = "manuf";
        private static final String C_Model = "model";
        private static final String C_Unique = "unique";
        private static final String C_Version = "ver";
        private static final String C_Pass = "pass";
        private static final String C_State = "state";
        private static final String C_TYPE = "type";
        /**
         * Keys match case-insensitively and unknown keys are ignored. sys only ever sets win, and
         * only when the value contains lowercase "win"; other values leave sysType as it was.
         * state and type parse strictly, so an unknown state name or a non-numeric type throws, as
         * does a null value for sys, state or type; addClientPack catches these.
         */
        public void set(String key,String value){
            if(C_Name.equalsIgnoreCase(key)){
                this.name = value;
            }else if(C_SysType.equalsIgnoreCase(key)){
                if(value.contains("win")){
                    this.sysType = SysType.valueOfIgnoreCase("win");
                }
            }else if(C_Manufacturer.equalsIgnoreCase(key)){
                this.manufacturer = value;
            }else if(C_Model.equalsIgnoreCase(key)){
                this.model = value;
            }else if(C_Unique.equalsIgnoreCase(key)){
                this.unique = value;
            }else if(C_Version.equalsIgnoreCase(key)){
                this.version = value;
            }else if(C_Pass.equalsIgnoreCase(key)){
                this.pass = value;
            }else if(C_State.equalsIgnoreCase(key)){
                this.state = ScanState.valueOf(value);
            }else if(C_TYPE.equalsIgnoreCase(key)){
                this.type = Integer.parseInt(value);
            }
        }
        public boolean isValid(){
            return ipAddr != null;
        }
        /**
         * Writes the same keys that set reads, plus mac when client_mac is non-empty, and type
         * goes out as a string. Fields left null are dropped by JSONObject.put, and any exception
         * makes the result null instead of text.
         */
        public String getString(String client_mac){
            String json = null;
            try{
                JSONObject jSon = new JSONObject();
                jSon.put(C_Name,name);
                jSon.put(C_SysType,sysType == null ? null : sysType.name());
                jSon.put(C_Manufacturer,manufacturer);
                jSon.put(C_Model,model);
                jSon.put(C_Unique,unique);
                jSon.put(C_Version,version);
                jSon.put(C_Pass,pass);
                jSon.put(C_State,state.name());
                jSon.put(C_TYPE,String.valueOf(type));
                if(!TextUtils.isEmpty(client_mac)){
                    jSon.put("mac",client_mac);
                }
                json = jSon.toString();

            }catch (Exception e){
            }
            return json;
        }

        /**
         * ipAddr is resolved from the text ip. If ip is null or cannot be resolved, ipAddr keeps
         * its earlier value while ip is still overwritten.
         */
        public void fromPCinfo(ITarget.PCInfo host){
            this.ip = host.ip;
            if(host.ip != null){
                try {
                    this.ipAddr = InetAddress.getByName(host.ip);
                } catch (UnknownHostException e) {
                }
            }
            this.name = host.name;
            this.unique = host.unique;
            this.sysType = SysType.valueOfIgnoreCase(host.sys);
            this.connectTime = host.connectTime;
        }

        /**
         * The time comes from setNowTime rather than from connectTime, and sys is the enum name or
         * null.
         */
        public ITarget.PCInfo toPCinfo(){
            ITarget.PCInfo host = new ITarget.PCInfo();
            host.ip = this.ip;
            host.name = this.name;
            host.unique = this.unique;
            host.sys = sysType == null ? null : sysType.name();
            host.setNowTime();
            host.type = type;
            return host;
        }
    }


    public static abstract class ScanUdp{
        public int ServerPort = 7765;
        public int ClientPort = 7765;
        /**
         * Longest wait in milliseconds for the send thread to finish inside stopSend.
         */
        private final int S_SEND_TIMEOUT = 1000;
        /**
         * Also the join wait in stopReceive, so a receive blocked on the socket can time out and
         * see the cancel flag before the thread is interrupted.
         */
        private final int S_RECEIVE_TIMEOUT = 3000 ;
        /**
         * Attempts for a unicast send; a broadcast with a mac gets a single attempt.
         */
        private final int Send_MaxTime = 3 ;
        /**
         * Receive buffer size in bytes, and also the cap on buffered text in addClientPack.
         */
        private final int Max_Len = 1024 ;
        private final char C_Start = '{';
        private final char C_End = '}';
        private final char C_KeyEnd = ':';
        private final char C_ValueEnd = ',';
        private final char C_StrFG = ' ';
        private final char C_KeyFG = '"';
        /**
         * Holds text across datagrams until a closing brace arrives.
         */
        private StringBuilder builder = new StringBuilder();

        private DatagramSocket socket;
        private Thread sendThread;
        private boolean isCancelSend;
        private Thread receiveThread;
        private boolean isCancelReceive;
        private int receiveTime;
        /**
         * Set by startSend and read by send and sendCancel.
         */
        private ScanItem mCurClientItem;

        /**
         * Field initialisers have already run here, so the socket binds on 7765. If binding fails,
         * the error is only logged and socket stays null.
         */
        public ScanUdp(){
            try {
                socket = new DatagramSocket(ServerPort);
                socket.setSoTimeout(S_RECEIVE_TIMEOUT); //只会影响recv
            } catch (Exception e) {
                TLog.v("ScanUdp::ScanUdp, " + e.toString());
            }
        }

        public ScanUdp(int Port){
            ServerPort = Port;
            ClientPort = Port;
            builder = new StringBuilder();
            try {
                socket = new DatagramSocket(ServerPort);
                socket.setSoTimeout(S_RECEIVE_TIMEOUT); //只会影响recv
            } catch (Exception e) {
                TLog.v("ScanUdp::ScanUdp, " + e.toString());
            }
        }

        /**
         * Both threads are stopped first, each waited on up to its timeout, and only then is the
         * socket closed.
         */
        public void close(){
            stopReceive();
            stopSend(null);
            if(socket!=null) {
                socket.close();
                socket = null;
            }

            if(builder!=null) {
                builder=null;
            }
        }

        public void sendBack(ScanItem item){
            SendItem(item, null);
        }

        /**
         * Sends item to the address of the item last given to startSend, overwriting item's own
         * ipAddr.
         */
        public void sendCancel(ScanItem item){
            if(mCurClientItem!=null){
                item.ipAddr = mCurClientItem.ipAddr;
                TLog.v("sendCancel:" + item.getString(null) + " to : " + item.ipAddr.toString());
                SendItem(item, null);
            }else{
                TLog.e("sendCancel: curItem is null");
            }
        }

        /**
         * A running send is stopped first. With a null mac the item is unicast up to Send_MaxTime
         * times; with a mac it is broadcast once.
         */
        public void startSend(final ScanItem item, final String mac){
            if(sendThread !=null){
                stopSend(item);
            }
            TLog.v("startSend:" + item.getString(null));
            mCurClientItem = item;
            if(sendThread ==null) {
                sendThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int times = mac==null ? Send_MaxTime : 1;
                        send(times, mac);
                    }
                }, "udpSend");
                sendThread.setDaemon(true);
                sendThread.start();
            }
        }

        /**
         * Raises the cancel flag, waits up to S_SEND_TIMEOUT, then interrupts the thread and drops
         * its reference.
         */
        public void stopSend(ScanItem item){
            isCancelSend = true;
            if(sendThread !=null){
                try {
                    sendThread.join(S_SEND_TIMEOUT);
                }catch (InterruptedException ignored){}
                if(sendThread!=null){
                    sendThread.interrupt();
                    sendThread =null;
                }
            }
        }

        /**
         * Synchronized so the send thread and direct callers such as sendBack never send at the
         * same time. An empty mac sends the item's JSON to item.ipAddr. Otherwise the JSON, with
         * mac added, goes to the limited broadcast address. Both paths use ClientPort, and a false
         * result means the send threw and OnError was called.
         */
        public synchronized boolean SendItem(ScanItem item, String mac){
            if(TextUtils.isEmpty(mac)){
                InetAddress ipServer = item.ipAddr;
                String json_rsp = item.getString(null);
                byte[] dataSend = json_rsp.getBytes();
                DatagramPacket mpack = new DatagramPacket(dataSend, dataSend.length, ipServer, ClientPort);
                try {
                    socket.send(mpack);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    OnError(e);
                }
            }else{
                try{
                    String json_rsp = item.getString(mac);
                    byte[] dataSend = json_rsp.getBytes();
                    DatagramPacket mpack = new DatagramPacket(dataSend, dataSend.length,
                            InetAddress.getByName("255.255.255.255"), ClientPort);
                    socket.send(mpack);
                    return true;
                }catch (Exception e) {
                    e.printStackTrace();
                    OnError(e);
                }
            }
            return false;
        }

        /**
         * Retries only on failure, because the loop ends at the first successful send.
         * sendCompleted fires whenever stopSend did not cancel meanwhile, even if every attempt
         * failed.
         */
        private void send(int times, String mac){
            isCancelSend = false;
            for(int i=0; i<times && !isCancelSend; i++){
                if(SendItem(mCurClientItem, mac)) break;
            }
            ScanItem item = sendThread !=null ? mCurClientItem : null;
            if(item!=null && !isCancelSend){
                sendCompleted(item);
            }
            isCancelSend = true;
            sendThread = null;
        }

        /**
         * Does nothing if a receive thread is already running.
         */
        public void startReceive(){
            if(receiveThread ==null){
                receiveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        receive();
                    }
                }, "udpReceive");
                receiveThread.setDaemon(true);
                receiveThread.start();
            }
        }

        public void stopReceive(){
            isCancelReceive = true;
            if(receiveThread !=null){
                try{
                    receiveThread.join(S_RECEIVE_TIMEOUT);
                }catch (InterruptedException ignored){}
                if(receiveThread!=null){
                    receiveThread.interrupt();
                    receiveThread =null;
                }
            }
        }

        /**
         * Runs on the receive thread until stopReceive sets the cancel flag. Timeouts only
         * increase receiveTime. Any other exception, such as one from a closed socket, leaves the
         * loop through OnError.
         */
        private void receive(){
            isCancelReceive = false;
            receiveTime = 0;
            try{
                byte[] dataReceive = new byte[Max_Len];
                DatagramPacket packet = new DatagramPacket(dataReceive,Max_Len);
                do{
                    try{
                        Arrays.fill(dataReceive, (byte) 0);
                        // The length must be reset each time because receive shrinks it to the
                        // size of the last datagram.
                        packet.setLength(Max_Len);
                        socket.receive(packet);
                        addClientPack(packet);
                    }catch (SocketTimeoutException e){
                        receiveTime++;
                        Log.d("udp", "receiveTime:" + String.valueOf(receiveTime));
                    }
                    try {
                        // An interrupt from stopReceive lands here and is reported. The loop then
                        // sees the cancel flag, which was set before the interrupt, and ends.
                        Thread.sleep(100);
                    } catch (Exception e) {
                        OnError(e);
                    }
                }while (!isCancelReceive);

            }catch (Exception e){
                OnError(e);
            }
            isCancelReceive = true;
            receiveThread = null;
        }

        /**
         * Appends the datagram text to builder and handles at most one complete message per call,
         * leaving the rest buffered. If the total would pass Max_Len, the older text is discarded
         * first. Text before the first '{' is cut, and the message ends at the first '}' found
         * after position 0.
         */
        private void addClientPack(DatagramPacket pack){
            String msg = new String(pack.getData(), pack.getOffset(), pack.getLength());
            if(builder.length() + msg.length() > Max_Len){
                builder.setLength(0);
            }
            builder.append(msg);
            if(builder.length() == 0){
                return;
            }
            // If no '{' follows, the leading text stays and is still parsed as a message.
            if(builder.charAt(0) != C_Start){
                int find = indexOf(builder, 1, C_Start);
                if(find > 0) {
                    builder.delete(0, find);
                }
            }
            int find = indexOf(builder, 1, C_End);
            if(find > 0){
                msg = builder.substring(0, find + 1);
                builder.delete(0, find + 1);

                ScanItem item = new ScanItem(pack.getAddress());
                item.port = ClientPort;
                int right = msg.length();
                int index = 0;
                // Each pass reads a key up to ':' and a value up to ',' or, for the last pair, up
                // to '}'. For example {"name":"PC1"} gives key name and value PC1 through the '}'
                // fallback. That value's end is -1, so the loop stops and receiveClient gets the
                // item. An item is delivered even when no pair was parsed.
                try {
                    do {
                        FindValue key_find = nextValue(msg, index+1, true);
                        if(key_find.end > 0) {
                            String key = key_find.value;
                            FindValue value_find = nextValue(msg, key_find.end + 1, false);
                            index = value_find.end;
                            String value = value_find.value;
                            item.set(key, value);
                        } else {
                            break;
                        }
                    } while (index > 0 && index < right);
                    receiveClient(item);
                }catch (Exception e){
                    Log.d("udp","item error:" + pack.getAddress().getHostAddress() + " " + e.getMessage());
                }
            }
        }

        /**
         * Plain scan from start. Callers pass 1, so a match at position 0 is never returned.
         */
        private int indexOf(StringBuilder msg, int start, char ch){
            int end = msg.length();
            for(int i=start; i<end; i++){
                if(msg.charAt(i) == ch){
                    return i;
                }
            }
            return -1;
        }

        /**
         * end holds the position of the ':' or ',' found, or -1. value stays null when nothing was
         * extracted.
         */
        private class FindValue{
            public int end;
            public String value;
        }

        // Extracts the next key or value starting at start, trimming spaces and one surrounding quote
        private FindValue nextValue(String msg, int start, boolean isKey){
            // Needs at least two characters from start up to the delimiter, or value stays null; a
            // one-character unquoted value such as 0 therefore reads as null. For "PC1", with
            // start on the opening quote and the delimiter just after the closing quote, start
            // moves past one quote, end steps back over the other, and substring yields PC1.
            FindValue item = new FindValue();
            char ch = isKey ? C_KeyEnd : C_ValueEnd;
            item.end = msg.indexOf(ch, start);
            int end = item.end;
            // Only values fall back to '}'. item.end stays -1, which tells the caller that this
            // was the last pair.
            if(end == -1 && !isKey){
                end = msg.indexOf(C_End, start);
            }
            if(end > 0 && end > start + 1) {
                end--;
                for (char beg; start < end; ) {
                    beg = msg.charAt(start);
                    if (beg != C_StrFG) {
                        if (beg == C_KeyFG) {
                            start++;
                        }
                        break;
                    }
                    start++;
                }
                char last;
                do {
                    last = msg.charAt(end);
                    if (last != C_StrFG) {
                        if (last == C_KeyFG) {
                            end--;
                        }
                        break;
                    }
                } while (start < --end);
                end++;
                item.value = msg.substring(start, end);
            }
            return item;
        }

        /**
         * receiveClient runs on the receive thread and sendCompleted on the send thread. OnError
         * can come from either thread, or from a direct sendBack or sendCancel call.
         */
        public abstract void OnError(Exception e);
        public abstract void receiveClient(ScanItem item);
        public abstract void sendCompleted(ScanItem item);
    }
}
