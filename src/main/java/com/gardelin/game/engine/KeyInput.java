/*
 * Runs a one-time purchase flow for the game on a MIDP device. The caller polls advance with key
 * bits, and advance drives a static state machine that starts a worker thread once the player
 * confirms. The thread reads an encoded config resource, splits it into service, sender, cp and
 * channel fields, and sends an empty POST to the billing service. It then maps the returned status
 * either to success (state 3) or to a three-line message and state 4. The purchased flag is kept
 * as one byte in record 1 of the "buyGame" record store: restore reads or creates it, and
 * recordStore rewrites it.
 */
package com.gardelin.game.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Has only static state apart from the thread it starts, so the polling caller and the worker
 * thread share every field below.
 */
public final class KeyInput implements Runnable {
    /**
     * Defaults for the four request fields; run overwrites all of them from the config resource
     * before orderGame builds the request URL.
     */
    private static String serviceId = "SERVICE_ID_PLACEHOLDER";
    private static String sender = "202";
    private static String cpId = "CP_ID_PLACEHOLDER";
    private static String channelId = "1000";
    private static String extraConfig = "";
    /**
     * Holds the running worker, so repeated confirm keys in state 1 start at most one thread;
     * states 3 and 4 clear it so a later attempt can start a new one.
     */
    private static KeyInput instance = null;

    /** Status message lines; never assigned here, so writing to them throws. */
    private static String[] messageLines = null;
    /**
     * Set by a successful order or by restore; advance state 0 skips the purchase prompt and
     * returns 6 when it is true.
     */
    private static boolean purchased = false;
    /**
     * Status text taken from the server reply; it stays "" when the reply has no body, and advance
     * state 4 clears it before a retry.
     */
    private static String statusCode = "";
    /**
     * States used here: 0 start, 1 waiting for confirm, 2 request in flight (the worker thread
     * writes 3 or 4), 3 success, 4 failure, 6 done.
     */
    private static int state = 0;
    /**
     * Set only on the two success statuses, so advance state 0 returns 6 at once for the rest of
     * the session without reading the record store again.
     */
    private static boolean orderCompleted = false;
    private static char[] base64Chars = null;
    private static byte[] base64Values = null;
    private static String configTail = null;

    static {
        // Builds the standard Base64 alphabet in index order: A-Z are 0..25, a-z are 26..51,
        // digits are 52..61, then '+' is 62 and '/' is 63.
        KeyInput.base64Chars = new char[64];
        int index = 0;
        for (char ch = 'A'; ch <= 'Z'; ch++) {
            KeyInput.base64Chars[index++] = ch;
        }
        for (char ch = 'a'; ch <= 'z'; ch++) {
            KeyInput.base64Chars[index++] = ch;
        }
        for (char ch = '0'; ch <= '9'; ch++) {
            KeyInput.base64Chars[index++] = ch;
        }
        KeyInput.base64Chars[index++] = '+';
        KeyInput.base64Chars[index] = '/';
        // Reverse lookup indexed by ASCII code, with -1 for every character outside the alphabet;
        // 128 entries are enough because decodeBase64 rejects chars above 127 before indexing.
        KeyInput.base64Values = new byte[128];
        for (int i = 0; i < KeyInput.base64Values.length; i++) {
            KeyInput.base64Values[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            KeyInput.base64Values[KeyInput.base64Chars[i]] = (byte) i;
        }
        KeyInput.configTail = "";
    }

    /**
     * Starting the thread in the constructor means creating the instance is what starts run, and
     * so the order request.
     */
    private KeyInput() {
        new Thread(this).start();
    }

    /**
     * Throws NumberFormatException on non-numeric or empty text; inside orderGame that exception
     * falls into the catch branch, which shows the network-setup message.
     */
    private static int parseNumber(String text) {
        return Integer.valueOf(text).intValue();
    }

    /**
     * Runs on the worker thread and blocks on the network, so advance keeps returning 0 in state 2
     * until this method sets state 3 or 4.
     */
    private static void orderGame() {
        System.out.println(new StringBuffer().append(" ---------------- start ordersingle game -------------sender :").append(KeyInput.sender).append(" cpID: ").append(KeyInput.cpId).append("   serviceID :").append(KeyInput.serviceId).append("  channelID :").append(KeyInput.channelId).toString());
        InputStream stream = null;
        String url = new StringBuffer().append("http://gmp.i139.cn/bizcontrol/OrderSingleGame?sender=").append(KeyInput.sender).append("&cpId=").append(KeyInput.cpId).append("&cpServiceId=").append(KeyInput.serviceId).append("&channelId=").append(KeyInput.channelId).toString();
        String host = null;
        // Send the request through the 10.0.0.172 gateway and keep the original host for X-Online-Host
        int hostStart = url.indexOf("//");
        if (hostStart != -1) {
            hostStart += 2;
            // 47 is the code of '/', so this finds the first slash after the host and splits host
            // from path.
            int pathStart = url.indexOf(47, hostStart);
            if (pathStart != -1) {
                host = url.substring(hostStart, pathStart);
                url = new StringBuffer().append("http://10.0.0.172:80").append(url.substring(pathStart)).toString();
            } else {
                host = url.substring(hostStart);
                url = "http://10.0.0.172:80";
            }
        }
        System.out.println(" start  connecting -------------");
        HttpConnection connection = null;
        try {
            // Mode 1 is Connector.READ; the true argument asks for timeout exceptions, which the
            // catch below turns into state 4.
            connection = (HttpConnection) Connector.open(url, 1, true);
            if (host != null) {
                connection.setRequestProperty("X-Online-Host", host);
            }

            connection.setRequestMethod("POST");
            connection.setRequestProperty("accept", "application/vnd.oma.dd+xml, */*");
            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Length", "0");
            connection.setRequestProperty("Content-Language", "en-US");
            // A non-200 reply leaves stream null; with a positive length the read below then
            // throws, which leads to the failure message in the catch.
            if (connection.getResponseCode() == 200) {
                stream = connection.openInputStream();
            }

            // getLength returns -1 when the length is unknown; then nothing is parsed, statusCode
            // keeps its old value, and "" makes parseNumber throw.
            int length = (int) connection.getLength();
            if (length > 0) {
                int offset = 0;
                byte[] data = new byte[length];
                // Reads until the buffer is full or the stream ends; each pass advances offset by
                // the bytes just read, because one read may return less than asked.
                for (int read = 0; offset != length && read != -1; read = stream.read(data, offset, length - offset), offset += read) {
                }
                String response = new String(data);
                String hRet = response.substring(response.indexOf("hRet=") + 5);
                hRet.substring(0, hRet.indexOf("\r"));
                // Takes the text after "status=" up to the next carriage return, so a body holding
                // "status=1300\r\n" gives statusCode "1300".
                String status = response.substring(response.indexOf("status=") + 7);
                KeyInput.statusCode = status.substring(0, status.indexOf("\r"));
            }

            // Only 1300 also persists the purchase to the record store; 1301 marks success for
            // this session alone.
            if (KeyInput.statusCode.equals("1300")) {
                KeyInput.state = 3;
                KeyInput.purchased = true;
                KeyInput.recordStore();
                KeyInput.orderCompleted = true;
            } else if (KeyInput.statusCode.equals("1301")) {
                KeyInput.state = 3;
                KeyInput.purchased = true;
                KeyInput.orderCompleted = true;
            } else if (KeyInput.statusCode.equals("1316")) {
                // Each failure status fills the last three message lines and sets state 4, which
                // advance holds until a confirm or back key resets it.
                KeyInput.messageLines[KeyInput.messageLines.length - 3] = "请确认您已经";
                KeyInput.messageLines[KeyInput.messageLines.length - 2] = "定购了包月套餐";
                KeyInput.messageLines[KeyInput.messageLines.length - 1] = "状态码：1316";
                KeyInput.state = 4;
            } else if (KeyInput.statusCode.equals("115")) {
                KeyInput.messageLines[KeyInput.messageLines.length - 3] = "您还没有订购本";
                KeyInput.messageLines[KeyInput.messageLines.length - 2] = "业务，请先订购";
                KeyInput.messageLines[KeyInput.messageLines.length - 1] = "状态码：115";
                KeyInput.state = 4;
            } else if (KeyInput.statusCode.equals("118")) {
                KeyInput.messageLines[KeyInput.messageLines.length - 3] = "您已经订购本";
                KeyInput.messageLines[KeyInput.messageLines.length - 2] = "业务";
                KeyInput.messageLines[KeyInput.messageLines.length - 1] = "状态码：118";
                KeyInput.state = 4;
            } else if (KeyInput.statusCode.equals("139")) {
                KeyInput.messageLines[KeyInput.messageLines.length - 3] = "您的手机号码无";
                KeyInput.messageLines[KeyInput.messageLines.length - 2] = "法使用本业务";
                KeyInput.messageLines[KeyInput.messageLines.length - 1] = "状态码：139";
                KeyInput.state = 4;
            } else if (KeyInput.statusCode.equals("140")) {
                KeyInput.messageLines[KeyInput.messageLines.length - 3] = "您没有点播本";
                KeyInput.messageLines[KeyInput.messageLines.length - 2] = "业务";
                KeyInput.messageLines[KeyInput.messageLines.length - 1] = "状态码：140";
                KeyInput.state = 4;
            } else if (KeyInput.statusCode.equals("141")) {
                KeyInput.messageLines[KeyInput.messageLines.length - 3] = "您的手机号码无";
                KeyInput.messageLines[KeyInput.messageLines.length - 2] = "法使用本业务";
                KeyInput.messageLines[KeyInput.messageLines.length - 1] = "状态码：141";
                KeyInput.state = 4;
            } else if (KeyInput.statusCode.equals("1832")) {
                KeyInput.messageLines[KeyInput.messageLines.length - 3] = "此业务未上线，";
                KeyInput.messageLines[KeyInput.messageLines.length - 2] = "敬请期待";
                KeyInput.messageLines[KeyInput.messageLines.length - 1] = "状态码：1832";
                KeyInput.state = 4;
            } else if (KeyInput.statusCode.equals("1836")) {
                KeyInput.messageLines[KeyInput.messageLines.length - 3] = "此业务待测试";
                KeyInput.messageLines[KeyInput.messageLines.length - 2] = "状态码：1836";
                KeyInput.messageLines[KeyInput.messageLines.length - 1] = "";
                KeyInput.state = 4;
            } else if (KeyInput.statusCode.equals("1874")) {
                KeyInput.messageLines[KeyInput.messageLines.length - 3] = "您的手机号码无";
                KeyInput.messageLines[KeyInput.messageLines.length - 2] = "法使用本业务";
                KeyInput.messageLines[KeyInput.messageLines.length - 1] = "状态码：1874";
                KeyInput.state = 4;
            } else if (KeyInput.statusCode.equals("1875")) {
                KeyInput.messageLines[KeyInput.messageLines.length - 3] = "无法获取您的手";
                KeyInput.messageLines[KeyInput.messageLines.length - 2] = "机号请稍候再试";
                KeyInput.messageLines[KeyInput.messageLines.length - 1] = "状态码：1875";
                KeyInput.state = 4;
            } else if (KeyInput.statusCode.equals("1877")) {
                KeyInput.messageLines[KeyInput.messageLines.length - 3] = "请使用手机访问";
                KeyInput.messageLines[KeyInput.messageLines.length - 2] = "状态码：1877";
                KeyInput.messageLines[KeyInput.messageLines.length - 1] = "";
                KeyInput.state = 4;
            } else if (KeyInput.parseNumber(KeyInput.statusCode) >= 9000) {
                KeyInput.messageLines[KeyInput.messageLines.length - 3] = "系统繁忙,";
                KeyInput.messageLines[KeyInput.messageLines.length - 2] = "请您稍后再试";
                KeyInput.messageLines[KeyInput.messageLines.length - 1] = new StringBuffer().append("状态码：").append(KeyInput.parseNumber(KeyInput.statusCode)).toString();
                KeyInput.state = 4;
            } else {
                KeyInput.messageLines[KeyInput.messageLines.length - 4] = new StringBuffer().append("错误号:").append(KeyInput.statusCode).toString();
                KeyInput.state = 4;
            }

            if (stream != null) {
                stream.close();
            }

            if (connection != null) {
                connection.close();
            }
        }
        catch (Exception e) {
            // Reached on any failure to connect, read or parse, including an empty or non-numeric
            // status; the streams are closed here because the closes in the try were skipped.
            KeyInput.state = 4;
            KeyInput.messageLines[KeyInput.messageLines.length - 3] = "请确认您已经";
            KeyInput.messageLines[KeyInput.messageLines.length - 2] = "正确地配置了";
            KeyInput.messageLines[KeyInput.messageLines.length - 1] = "手机的上网方式";
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                }
                catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }
    }

    /**
     * Standard Base64 decoding with '=' padding. Example "TWE=": the '=' is trimmed to length 3,
     * outLength is 3*3/4 = 2, and T=19, W=22, E=4 give bytes 77 and 97.
     */
    private static byte[] decodeBase64(char[] input) {
        int length = input.length;
        // The input must be a multiple of four chars before padding is removed, so "TWE" without
        // its '=' is rejected.
        if (length % 4 != 0) {
            throw new IllegalArgumentException("");
        }

        while (length > 0 && input[length - 1] == '=') {
            --length;
        }

        // Each 4 chars carry 3 bytes, so a trimmed length of 3 gives 2 bytes and a length of 2
        // gives 1.
        int outLength = length * 3 / 4;
        byte[] out = new byte[outLength];
        int pos = 0;
        int outPos = 0;
        while (pos < length) {
            char firstChar = input[pos++];
            char secondChar = input[pos++];
            // When padding was trimmed, the missing last chars are read as 'A' (value 0), and the
            // outLength checks below drop the bytes they would produce.
            char thirdChar = pos < length ? input[pos++] : 'A';
            char fourthChar = pos < length ? input[pos++] : 'A';
            if (firstChar > 127 || secondChar > 127 || thirdChar > 127 || fourthChar > 127) {
                throw new IllegalArgumentException("");
            }

            byte firstValue = KeyInput.base64Values[firstChar];
            byte secondValue = KeyInput.base64Values[secondChar];
            byte thirdValue = KeyInput.base64Values[thirdChar];
            byte fourthValue = KeyInput.base64Values[fourthChar];
            // A -1 entry from the lookup table means a char outside the Base64 alphabet, which
            // includes an '=' left in the middle.
            if (firstValue < 0 || secondValue < 0 || thirdValue < 0 || fourthValue < 0) {
                throw new IllegalArgumentException("");
            }

            // Packs four 6-bit values into three bytes: the 6 bits of the first value and the high
            // 2 bits of the second, then the low 4 bits of the second and the high 4 of the third,
            // then the low 2 of the third and all of the fourth.
            int firstByte = firstValue << 2 | secondValue >>> 4;
            int secondByte = (secondValue & 15) << 4 | thirdValue >>> 2;
            int thirdByte = (thirdValue & 3) << 6 | fourthValue;
            out[outPos++] = (byte) firstByte;
            if (outPos < outLength) {
                out[outPos++] = (byte) secondByte;
            }

            if (outPos < outLength) {
                out[outPos++] = (byte) thirdByte;
            }
        }

        return out;
    }

    /**
     * Splits on every occurrence of the separator and keeps empty pieces; for example
     * split("a;;b", ";") gives "a", "" and "b".
     */
    private static String[] split(String text, String separator) {
        int start = 0;
        Vector parts = new Vector();

        // Each match adds the text since the previous separator, then the search continues after
        // the separator, so matches never overlap.
        for (int index = text.indexOf(separator); index < text.length() && index != -1; index = text.indexOf(separator, index + separator.length())) {
            parts.addElement(text.substring(start, index));
            start = index + separator.length();
        }

        // With a one-char separator this adds the text after the last separator, or the whole text
        // when there is none.
        parts.addElement(text.substring(start + 1 - separator.length()));
        String[] result = new String[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            result[i] = (String) parts.elementAt(i);
        }

        return result;
    }

    /**
     * Reads a whole class-path resource and decodes it as UTF-8; a missing resource, an empty one
     * or any error gives "".
     */
    private String readUtf8Resource(String path) {
        String text = "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        byte[] buffer = new byte[1024];
        try {
            InputStream input = this.getClass().getResourceAsStream(path);
            if (input != null) {
                int read;
                // Copies the stream in 1024-byte chunks until read returns 0 or -1, so the UTF-8
                // decode below always sees the complete byte sequence.
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }

                text = new String(bytes.toByteArray(), "UTF-8");
                char[] chars = text.toCharArray();
                String copy = new String(chars);
                StringBuffer textBuffer = new StringBuffer(copy);
                // Drop a leading byte order mark
                Integer firstChar = new Integer(textBuffer.charAt(0));
                // Integer.hashCode returns the wrapped value, so this tests the first char for '?'
                // (63) or U+FEFF (65279).
                if (firstChar.hashCode() == 63 || firstChar.hashCode() == 65279) {
                    textBuffer.deleteCharAt(0);
                }

                text = textBuffer.toString();
                System.out.println(new StringBuffer().append("strReturn").append(text).toString());
                input.close();
            }
            output.close();
            bytes.close();
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("getTextByUTF Error:").append(e.toString()).toString());
        }

        return text;
    }

    /**
     * Reads the config from /m (each char shifted by 4, then Base64, fields split by ';') and places the order.
     */
    public void run() {
        // The resource must hold shifted Base64 text; every char is moved down by 4 before
        // decoding.
        char[] chars = this.readUtf8Resource("/m").toCharArray();
        for (int i = 0; i < chars.length; i++) {
            Integer value = new Integer(chars[i]);
            chars[i] = (char) (value.hashCode() - 4);
        }

        String encoded = new String(chars);
        // The decoded text must give at least six ';'-separated fields, or the indexing below
        // throws on the worker thread before any request is sent.
        String[] fields = KeyInput.split(new String(KeyInput.decodeBase64(encoded.toCharArray())), ";");
        KeyInput.serviceId = fields[0];
        KeyInput.sender = fields[1];
        KeyInput.cpId = fields[2];
        KeyInput.channelId = fields[3];
        KeyInput.extraConfig = fields[4];
        KeyInput.configTail = fields[5];
        if (KeyInput.extraConfig.equals("")) {
            KeyInput.extraConfig = "";
        }

        KeyInput.configTail.equals("");

        KeyInput.orderGame();
    }

    /**
     * Called with the current key bits. It returns 6 when the purchase is done or already owned,
     * 10 when key bit 2 is pressed in state 1, and 0 otherwise.
     */
    public static int advance(int keyCode) {
        switch (KeyInput.state) {
            case 0: {
                if (KeyInput.orderCompleted) {
                    return 6;
                }

                // Reads the persisted flag only while no order has finished in this session; a
                // stored purchase skips straight to state 6.
                KeyInput.restore();
                if (KeyInput.purchased) {
                    KeyInput.state = 6;
                    return 6;
                }

                KeyInput.state = 1;
                break;
            }
            case 1: {
                // Key bits 64, 1 and 262144 each confirm: state moves to 2 and the worker thread
                // starts, unless one already exists.
                if ((keyCode & 64) != 0 || (keyCode & 1) != 0 || (keyCode & 262144) != 0) {
                    KeyInput.state = 2;
                    if (KeyInput.instance == null) {
                        KeyInput.instance = new KeyInput();
                    }
                }

                if ((keyCode & 2) != 0) {
                    return 10;
                }
                break;
            }
            // Success screen: key bit 64 or 1 moves on to state 6, and any other key leaves the
            // state as it is.
            case 3: {
                KeyInput.instance = null;
                if ((keyCode & 64) == 0 && (keyCode & 1) == 0) {
                    break;
                }

                KeyInput.state = 6;
                return 6;
            }
            // Failure screen: key bit 64, 1 or 2 clears the status and the four message lines and
            // goes back to state 0, so the next poll asks the record store again.
            case 4: {
                KeyInput.instance = null;
                if ((keyCode & 64) == 0 && (keyCode & 1) == 0 && (keyCode & 2) == 0) {
                    break;
                }

                KeyInput.state = 0;
                KeyInput.statusCode = "";
                KeyInput.messageLines[KeyInput.messageLines.length - 4] = "";
                KeyInput.messageLines[KeyInput.messageLines.length - 3] = "";
                KeyInput.messageLines[KeyInput.messageLines.length - 2] = "";
                KeyInput.messageLines[KeyInput.messageLines.length - 1] = "";
                KeyInput.state = 0;
                break;
            }
            default: {
                break;
            }
        }

        return 0;
    }

    /**
     * Sets only the state; purchased, orderCompleted and the message lines keep their values.
     */
    public static void reset() {
        KeyInput.state = 0;
    }

    /**
     * Opens the store without create, so record 1 must already exist, as restore makes sure;
     * otherwise the exception is printed and nothing is saved.
     */
    private static void recordStore() {
        byte[] data = new byte[2];
        try {
            RecordStore store = RecordStore.openRecordStore("buyGame", false);
            // Only the first byte of data is written, holding 1 for purchased and 0 otherwise.
            data[0] = KeyInput.purchased ? ((byte) 1) : ((byte) 0);
            store.setRecord(1, data, 0, 1);
            store.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the purchase flag, creating the record store when it does not exist yet.
     */
    private static boolean restore() {
        // Stays one zero byte unless record 1 is read, so a new store starts with a not-purchased
        // byte.
        byte[] data = new byte[1];
        try {
            RecordStore store = RecordStore.openRecordStore("buyGame", false);
            data = store.getRecord(1);
            KeyInput.purchased = data[0] == 1;
        }
        catch (RecordStoreNotFoundException notFound) {
            try {
                RecordStore store = RecordStore.openRecordStore("buyGame", true);
                // The first record added to a new MIDP record store gets ID 1, which is the ID
                // that getRecord and setRecord use.
                store.addRecord(data, 0, 1);
                store.closeRecordStore();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // A store that has just been created always means not purchased; recordStore then
            // writes that value to record 1 again.
            KeyInput.purchased = false;
            KeyInput.recordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return KeyInput.purchased;
    }
}
