/*
 * Static helpers for the recognizers: picking the best sentence, reading a confidence value from a
 * JSON reply, classifying network state, sizing an HTTP timeout from Wi-Fi signal and link speed,
 * and rewriting a recording's WAV header. The network check and the timeout helper fit together,
 * since isOnline may return an "RSSI@LinkSpeed" string whose two parts match getHttpOutTime's
 * first two arguments. The methods keep no state of their own.
 */
package com.zalravan.recognition;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zalravan.recognition.data.SentenceObj;
import com.zalravan.recognition.util.ParsingUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util {
    public static String getVersion() {
        return "1.1.4";
    }

    /**
     * Returns a one-entry map whose key 0 holds the recognized text of the sentence
     * ParsingUtil.bestScore picks.
     */
    protected static HashMap<Integer, String> parsehashmap(List<SentenceObj> sentences) {
        HashMap<Integer, String> map = new HashMap();
        SentenceObj result = ParsingUtil.bestScore(sentences);
        map.put(0, result.getRec_sentence());
        return map;
    }

    /**
     * Reads result[0].alternative[0].confidence; a missing key, an empty array, or a value that is
     * not a Double (such as a whole number, which org.json stores as Integer) lands in the catch
     * and yields 0.0.
     */
    protected static double getReliability(JSONObject o) {
        try {
            JSONArray resultArray = (JSONArray) o.get("result");
            JSONObject data = (JSONObject) resultArray.get(0);
            JSONArray alternative = (JSONArray) data.get("alternative");
            JSONObject data2 = (JSONObject) alternative.get(0);
            double reliability = (double) data2.get("confidence");
            return reliability;
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    /**
     * Returns "0" when connected, "-1" when not, or "RSSI@LinkSpeed" when the first check threw
     * and Wi-Fi is connected with signal above -90.
     */
    protected static String isOnline(Context context) {
        String isOnline = "0";
        //현재 연결 된 네트워크의 정보를 가지고 있는 클래스 선언
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //3G(MOBILE)망의 네트워크 연결 정보를 가져온다.
        NetworkInfo networkInfo = null;
        networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        //Wifi 연결망의 네트워크 연결정보를 가져온다.
        NetworkInfo networkInfo2 = null;
        networkInfo2 = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Stays -1 unless a branch below finds a connection.
        int option = -1;

//                -1 = 네트워크 없음
//                0 = 연결됨
//                "RSSI@LinkSpeed" = 예외 발생 후 Wifi로 연결된 경우

        try {
            // getNetworkInfo returns null for a network type the device lacks, so calling getState
            // on it throws and control moves to the catch-based fallback.
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()
                    != null && (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED || cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)) {
                option = 0; //3G망이 연결되었을 경우
            } else {
                ConnectivityManager connManager = null;
                NetworkInfo mWifi = null;
                // 이더넷 연결 확인(state가 CONNECTED인지 확인.)
                connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                // When neither mobile nor Wi-Fi reports CONNECTED, an active Ethernet link still
                // counts as online.
                if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET && activeNetwork.isConnectedOrConnecting()) {
                    // Network 연결 상태.
                    option = 0;
                } else {
                    mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_ETHERNET && mWifi.isConnectedOrConnecting()) { // 유선랜
                        option = 0;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Fallback uses the NetworkInfo objects fetched before the try; either may be null, so
            // each is checked first.
            if (networkInfo != null && (networkInfo.isConnected() || networkInfo.isConnectedOrConnecting())) {
                option = 0;
            } else if (networkInfo2 != null && (networkInfo2.isConnected() || networkInfo2.isConnectedOrConnecting()))//Wifi망이 연결되었을 경우
            {
                //wifi 강도 검색
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wwi = wm.getConnectionInfo();
                // A Wi-Fi RSSI of -90 or lower is treated as no usable network and gives "-1".
                if (wwi.getRssi() > -90) {
                    return wwi.getRssi() + "@" + wwi.getLinkSpeed();
                } else {
                    option = -1;
                }
            } else if (networkInfo == null && networkInfo2 == null)// 네트워크에 연결되어 있지 않은 경우
            {
                // When only one of the two infos is null and neither was connected, option is
                // already -1 from its initial value.
                option = -1;

            }
        }
        // Converts the numeric state, so the result is "-1" or "0" on this path.
        isOnline = String.valueOf(option);

        return isOnline;
    }


    /**
     * Timeout in milliseconds from signal (RSSI, dBm), link speed (KBit) and a base time. Empty
     * speed or RSSI below -100 gives 8000; a non-numeric string makes Double.parseDouble throw
     * NumberFormatException.
     */
    protected static int getHttpOutTime(String RSSI, String KBit, int time) {
        if ("".equals(KBit) || Double.parseDouble(RSSI) < -100) {
            return 8000; // 에러 발생 시 8초 타임아웃
        }

        int overSize = 0;
        // Example: time 10000, KBit "54", RSSI "-60" gives 10000 / 5400 = 1.85, times (0.6 + 1.0)
        // = 2.96, truncated to 2, so 200 ms.
        float overSizeH = (float) (time / (Double.parseDouble(KBit) * 100));
        double overSizeL = (Double.parseDouble(RSSI) * -1.0 / 100) + 1.0;
        overSizeH = (float) (overSizeH * overSizeL);
        overSize = (int) overSizeH;
        // Truncating before multiplying by 100 rounds the result down to whole 100 ms steps.
        overSize = overSize * 100;
        // Example of the cap: time 30000, KBit "1", RSSI "-40" gives 300 * 1.4 = 420, so 42000,
        // limited to 8000.
        if (overSize > 8000) {
            overSize = 8000;
        }

        return overSize;
    }

    /**
     * @throws IOException
     * @brief filePath 파일의 앞 44바이트 이후 데이터를 16kHz 모노 16bit PCM WAV 헤더와 함께 outPath에 쓴다.
     */
    public static void fixWavHeader(String filePath, String outPath) throws IOException {
        // The whole file is buffered in memory so its length is known before the header sizes are
        // written.
        ByteArrayOutputStream streamout = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(filePath);
        byte buffer[] = new byte[4096];
        int length = 0;

        while ((length = in.read(buffer)) != -1) {
            streamout.write(buffer, 0, length);
        }

        in.close();
        byte[] wavBytes = streamout.toByteArray(); // length
        int mPayloadSize = wavBytes.length;
        // The first 44 bytes are treated as the old header and dropped; a file shorter than that
        // gives a negative size, and the final write throws IndexOutOfBoundsException.
        int all_size = mPayloadSize - 44;

        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(outPath))) {
            out.writeBytes("RIFF"); // ChunkID
            // The new header is also 44 bytes, so the output is as long as the input and the RIFF
            // size is that length minus 8.
            out.writeInt(Integer.reverseBytes(mPayloadSize - 8)); // ChunkSize
            out.writeBytes("WAVE"); // Format
            out.writeBytes("fmt "); // Subchunk1ID
            out.writeInt(Integer.reverseBytes(16)); // Subchunk1Size
            out.writeShort(Short.reverseBytes((short) 1)); // AudioFormat: 1
            // for PCM
            out.writeShort(Short.reverseBytes((short) 1)); // NumChannels
            out.writeInt(Integer.reverseBytes(16000)); // SampleRate
            // Byte rate: 16000 samples per second times 2 bytes for one 16-bit channel, 32000
            // bytes per second.
            out.writeInt(Integer.reverseBytes(16000 * 2));
            out.writeShort(Short.reverseBytes((short) (1 * 2))); // BlockAlign
            out.writeShort(Short.reverseBytes((short) 16)); // BitsPerSample
            out.writeBytes("data"); // Subchunk2ID
            out.writeInt(Integer.reverseBytes(all_size)); // Subchunk2Size
            // reverseBytes is used on each number because DataOutputStream writes big-endian while
            // WAV fields are little-endian.
            out.write(wavBytes, 44, all_size);
        }
    }
}
