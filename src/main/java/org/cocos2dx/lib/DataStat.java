/*
 * Records install, update and per-day play statistics in SharedPreferences and reports them as GET
 * requests to a stat server, and each recording or reporting step first checks the native
 * enabled() flag. checkIsNewUser and checkIsUpdated compare stored flags and version codes with
 * the current state and send a report on a background thread. They change the stored value only
 * after the server answers with status ok, so a failed report is repeated on a later call.
 * refreshSessionData and statSessionData share mStartDay and mStartTime: the first must run at
 * session start and the second at session end, so the elapsed seconds go into that day's record.
 * uploadSessionData sends all day records and clears them once the server accepts them.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.Time;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataStat {
    private static final String DATA_STAT_VERSION = "1.01"; 
    private static final String BASE_URL   = "http://stat.example/index.php";
    
    //sessionsInfo保存每次打开游戏的信息
    //SESSIONINFO_PREFERENCE是保存sesseionsInfo的.xml文件名
    private static final String SESSIONINFO_PREFERENCE = "sessionsInfo";
    
    //定一个SharedPreference的名字，但必须是和KEY_VERSIONCODE和KEY_IS_NEWUSER的作用域相同的
    private static final String STAT_PREFERENCE      = "StatPreference";
    
    //以下值的作用域是相同的
    private static final String KEY_VERSIONCODE   = "VersionCode";
    private static final String KEY_IS_NEWUSER    = "isNewUser";
    /**
     * Holds the first launch time as the date, the literal %20 and the time of day, already
     * URL-escaped so genURLWithOP can append it unencoded as the timestamp parameter.
     */
    private static final String KEY_FIRST_OPEN_TIME    = "firstOpenTime";
    
    static void LogD(String msg) {
        Wrapper.LogD("DataStat", msg);
    }
    
    //获取当前时间的年,月,日
    private static String getCurDay(){
        Time t = new Time();
        t.setToNow();
        // Time.month counts from 0, hence the +1; zero-padding keeps the form yyyy-mm-dd so the
        // string works as a stable per-day preference key.
        return String.format("%04d-%02d-%02d", t.year, t.month + 1, t.monthDay);         
    }
    
    //获取当前时间的时,分,秒
    private static String getCurTime(){
        Time t = new Time();
        t.setToNow();
        return String.format("%02d:%02d:%02d", t.hour, t.minute, t.second);         
    }
    
    //从记录字符串RQSJ截取出当天首次打开的时间
    private static String getTimeFromString(String RQSJ){
        // Day records have the form firstTime&count&seconds, e.g. 09:15:30&3&1200; this takes the
        // part before the first '&', giving 09:15:30. A null record throws NullPointerException,
        // and a value without '&' throws from substring.
        return RQSJ.substring(0, RQSJ.indexOf('&'));
    }

    //从记录字符串RQSJ截取出次数
    private static int getNumFromString(String RQSJ){
        // Parses the text between the first and last '&', so 09:15:30&3&1200 gives 3; non-numeric
        // text throws NumberFormatException.
        return Integer.parseInt(RQSJ.substring(RQSJ.indexOf('&')+1, RQSJ.lastIndexOf('&')));
    }

    //从记录字符串RQSJ截取出游戏时长（秒）
    private static int getGameTimeFromString(String RQSJ){
        // Parses everything after the last '&', so 09:15:30&3&1200 gives 1200 seconds.
        return Integer.parseInt(RQSJ.substring(RQSJ.lastIndexOf('&')+1));
    }
    
    //---------- 标准的SharedPreference -----------------//
    private static SharedPreferences getStatPreference() {
        // Returns null while Wrapper has no activity; callers check for null before reading.
        return (Wrapper.getActivity() != null)?Wrapper.getActivity().getSharedPreferences(STAT_PREFERENCE, Context.MODE_PRIVATE):null;
    }
    
    //应用第一次打开时保存跟使用时间相关的信息
    public static void checkIsNewUser() {
        if(enabled()){
            SharedPreferences pref = getStatPreference();
            boolean isNewUser = true;
            if (null != pref)
            {
                // A missing flag counts as a new user; the flag turns false only after the server
                // accepts the install report below.
                isNewUser = pref.getBoolean(KEY_IS_NEWUSER,true);
                
                //当新用户第一次打开游戏时，应该记录下时间
                String firstOpenTime = pref.getString(KEY_FIRST_OPEN_TIME,null);
                if (null == firstOpenTime) {
                    // The first-open time is stored once, on the first enabled call, whether or
                    // not the install report later succeeds.
                    firstOpenTime = getCurDay() + "%20" + getCurTime();
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(KEY_FIRST_OPEN_TIME, firstOpenTime);
                    editor.commit();      
                    LogD("Record FirstGame Time : " + firstOpenTime);
                }
            }
            
            // If pref is null, isNewUser stays true and the report is sent on every call, because
            // there is nowhere to record success.
            if (isNewUser && Wrapper.networkAvailable())
            {
                final String url = genURLWithOP(DataStat.OP_INSTALL);
                new Thread() {
                    
                    public void run() {
                        String result = HTTPMethod.get(url);
                        // The flag is cleared only when the status is ok; a null or failed
                        // response leaves it true, so the next call reports the install again.
                        if (isUploadOK(result) && null != pref) {
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean(KEY_IS_NEWUSER, false);
                            editor.commit();                      
                        }
                    }
                }.start();
            }
        }
    }
    
    public static final String OP_INSTALL = "install";
    public static final String OP_UPDATED = "update";  
    public static final String OP_CHECKUPDATE = "checkupdate";
    public static final String OP_SESSION = "session";    
    
    /**
     * Parses the response as a JSON object and checks that its status field equals ok; a null
     * body, non-JSON text or a missing status throws inside the try and yields false.
     */
    private static boolean isUploadOK(String jsn){
        boolean ok = false;
        try{
            JSONObject mjson = new JSONObject(jsn);
            ok = mjson.getString("status").equals("ok");           
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return ok;
    }
    
    //应用更新时上报并保存新的版本号
    public static void checkIsUpdated(){
        if(enabled()){
            SharedPreferences pref = getStatPreference();
            if (null != pref) {               
                final int nCurVerCode = Wrapper.getVersionCode();
                // -1 marks that no version code has been stored yet.
                final int nPreVerCode = pref.getInt(KEY_VERSIONCODE, -1);
                
                // On the first enabled run the current version is stored without a report, so a
                // fresh install is not also counted as an update.
                if (-1 == nPreVerCode) {
                   SharedPreferences.Editor editor = pref.edit();
                   editor.putInt(KEY_VERSIONCODE, nCurVerCode);
                   editor.commit();      
                } else if( nCurVerCode > nPreVerCode && Wrapper.networkAvailable()) {
                   final String url = genURLWithOP(DataStat.OP_UPDATED);
                   new Thread(){
                       public void run() {
                          String result = HTTPMethod.get(url);
                          // The stored code advances only after the server accepts, so a failed
                          // update report is retried on the next call.
                          if (isUploadOK(result))
                          {
                              SharedPreferences.Editor editor = pref.edit();
                              editor.putInt(KEY_VERSIONCODE, nCurVerCode);
                              editor.commit(); 
                          }
                       }
                    }.start();
                }
            }
        }
    }
    
    public static String getFirstOpenTime() {
        SharedPreferences pref = getStatPreference();
        // Falls back to the current time, joined with %20 in the same form, when there is no
        // activity or no first-open time has been stored.
        String first = getCurDay() + "%20" + getCurTime();
        if(null != pref) {
            first = pref.getString(KEY_FIRST_OPEN_TIME, first);
        }
        LogD("getFirstOpenTime : " + first);        
        return first;
    }
    
    
    public static String genURLWithOP(String op)
    {
        // Builds the query for every report; only the version name, OS release and manufacturer go
        // through Uri.encode, while the timestamp arrives pre-escaped from getFirstOpenTime.
        // Wrapper is read here on the calling thread, before any request thread starts.
        String url = BASE_URL + "?m=Android&a=analysis" 
                   + "&path=" + Wrapper.getPublisherID() 
                   + "&uid=" + Wrapper.getUid(Wrapper.getActivity()) 
                   + "&version=" + Uri.encode(Wrapper.getVersionName()) 
                   + "&versioncode=" + Wrapper.getVersionCode() 
                   + "&os=" + Uri.encode(android.os.Build.VERSION.RELEASE) 
                   + "&mac=" + Wrapper.getLocalMacAddress(Wrapper.getActivity())
                   + "&timestamp=" + getFirstOpenTime()
                   + "&device=" + Uri.encode(android.os.Build.MANUFACTURER)
                   + "&op=" + op + "&ver=" + DataStat.DATA_STAT_VERSION;
        
        // Only the session operation carries the day records, already encoded by getSessionData.
        if (op.equals(DataStat.OP_SESSION))
        {
            String sessionData = getSessionData();
            url += "&data=" + sessionData;
        }
        LogD("operation :" + op + ", url : " + url);
        return url;
    }
    
    public static void uploadSessionData() {
        if(enabled() && Wrapper.networkAvailable()) {
            final SharedPreferences pref = Wrapper.getActivity().getSharedPreferences(SESSIONINFO_PREFERENCE, Context.MODE_PRIVATE);
            // With no day records stored there is nothing to send, so no request is made.
            int num =  pref.getAll().size();
            if (num == 0)
                return;
            final String url = genURLWithOP(DataStat.OP_SESSION);
            new Thread(){
                public void run() {
                    String result = HTTPMethod.get(url);
                    if (isUploadOK(result)) {
                        SharedPreferences.Editor editor = pref.edit();
                        // Once the server accepts, every day record is removed, then
                        // refreshSessionData starts a new record for the current day with a count
                        // of 1 and resets mStartTime.
                        editor.clear();
                        editor.commit();
                        refreshSessionData();
                    }                 
                }
                }.start();              
        }
    }
    
    private static String getSessionData(){
        // Builds a JSON array by hand: each day record becomes an object with ostime (the day key,
        // a space and the first-open time), stime (total seconds) and snum (open count).
        String result = "[";
        SharedPreferences pref = Wrapper.getActivity().getSharedPreferences(SESSIONINFO_PREFERENCE, Context.MODE_PRIVATE);
        Map<String,?> map = pref.getAll();
        Iterator<?> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String)entry.getKey() + " " + getTimeFromString((String)entry.getValue());
            try {
                JSONObject json = new JSONObject();
                json.put("ostime", key);
                json.put("stime", getGameTimeFromString((String)entry.getValue()));
                json.put("snum", getNumFromString((String)entry.getValue()));
                String str = json.toString();
                // result is still just "[" before the first object, so a comma goes only between
                // objects, giving [{...},{...}].
                if (result.length() > 1)
                    result += ",";
                result += str;
            } catch (JSONException e) {
                // An entry that fails JSON building is skipped and the remaining entries are still
                // included.
                e.printStackTrace();
            }
        }
        result += "]";
        LogD("SessionData : " + result);
        // The whole array is URL-encoded here because genURLWithOP appends it to the query as is;
        // with no records it encodes [].
        return Uri.encode(result);
    }

    /**
     * Set together by refreshSessionData and read by statSessionData, so elapsed time goes to the
     * day the session began even if the date changes before it ends.
     */
    private static long mStartTime = 0;
    private static String mStartDay = "";
    /*
     * session统计：以当天日期为Key，保存"首次打开时间&打开次数&累计游戏时长(秒)"。
     * refreshSessionData在开始时增加打开次数，statSessionData在结束时累加本次运行的时长。
     */
    public static void refreshSessionData() {
        if(enabled()) {
            SharedPreferences pref = Wrapper.getActivity().getSharedPreferences(SESSIONINFO_PREFERENCE, Context.MODE_PRIVATE);
            mStartDay = getCurDay();
            mStartTime = System.currentTimeMillis();
            String RQSJ = pref.getString(mStartDay, null);
            int num = 0, time = 0;
            String firstTimeOfDay = "";
            // First open of the day: record the current time with count 1 and zero seconds.
            if (RQSJ == null) {
                firstTimeOfDay = getCurTime();
                num = 1; time = 0;
            } else {
                firstTimeOfDay = getTimeFromString(RQSJ);
                // Later opens keep the stored first time and seconds and add one to the count, so
                // 09:15:30&3&1200 becomes 09:15:30&4&1200.
                num = getNumFromString(RQSJ) + 1;
                time = getGameTimeFromString(RQSJ);
            }
            String str = firstTimeOfDay + "&" + num + "&" + time;
            LogD("refreshSessionData : " + str);
            
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(mStartDay, str);
            editor.commit();
        }
    }
    
    
    public static void statSessionData() {
        if(enabled()) {
            SharedPreferences pref = Wrapper.getActivity().getSharedPreferences(SESSIONINFO_PREFERENCE, Context.MODE_PRIVATE);
            // Reads the record for the day the session started, not the current day.
            String RQSJ = pref.getString(mStartDay, null);

            try{
                String firstTimeOfDay = getTimeFromString(RQSJ);
                int num   = getNumFromString(RQSJ);
                int time  = getGameTimeFromString(RQSJ);

                long endTime =  System.currentTimeMillis();
                // Adds whole seconds since refreshSessionData; e.g. 09:00:00&2&300 after 125,400
                // ms becomes 09:00:00&2&425, and the count stays the same.
                time += (int)((endTime - mStartTime)/1000);

                String str = firstTimeOfDay + "&" + num + "&" + time;
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(mStartDay, str);
                editor.commit();
                LogD("StatData : " + str);
                
            }catch (Exception e) {
                // If no record exists for mStartDay, for instance when refreshSessionData has not
                // run in this process, parsing the null record throws and the play time is only
                // logged as a failure.
                e.printStackTrace();
                LogD("Update user play time failed!");
            }
        }
    }
    
    //----------- 本地函数 -------------//
    public static boolean enabled() {
        // The recording and reporting methods above return without doing anything while this
        // native flag is false.
        return nativeEnabled();
    }
 
    private static native boolean nativeEnabled();
}
