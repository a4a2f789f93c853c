/*
 * Records login outcomes and app events and sends them to a server. Each record is saved to
 * PPYEventDataBase first. It is then posted over HTTP on a background AsyncTask, and deleted from
 * the database only when the server answers with JSON status 1. Records that were not deleted are
 * sent again by initialize(). The login timing, user id, app id and pending-login flag are static,
 * so every instance shares them. initialize() must run before any record is saved, because it sets
 * appId and initializes the database.
 */
package com.jalvedex.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvedex.base.PotpConnectionDelegate;
import com.jalvedex.db.PPYEventDataBase;
import com.jalvedex.utils.LogUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PPYEventHandler extends PPYEventHandlerBase implements PotpConnectionDelegate
{
    /**
     * True from loginStart until the next loginSuccess or loginFail; onEvent uses it to turn a
     * "sessionquit" event into a failed login.
     */
    private static boolean logingin = false;
    /**
     * Milliseconds from System.currentTimeMillis at loginStart, so loginSuccess must be given a
     * time from the same clock.
     */
    private static long   loginTime;
    private static String appId;

    private static String userId;

    private PPYEventHandler instance = null;

    public void uncaughtException(Thread thread, Throwable ex)
    {
    }

    @Override
    public void loginStart(String userId)
    {
        loginTime = System.currentTimeMillis();
        PPYEventHandler.userId = userId;
        logingin = true;
    }

    @Override
    public void loginSuccess(long time)
    {
        logingin = false;
        // A login outcome is recorded only after loginStart has set a user id.
        if (userId != null)
        {
            // Example: loginStart at 1000 ms and loginSuccess(1750) give a duration of 750 ms.
            long loginDuration = time - loginTime;
            LoginEventRecord record = new LoginEventRecord(loginDuration, appId,
                    userId, null);
            // Saving before sending keeps the record in the database if the upload fails, so
            // initialize can send it later.
            saveReport(record);
            reportToServer(record);
        }
    }

    @Override
    public void loginFail(String ret)
    {
        logingin = false;
        if (userId != null)
        {
            LoginEventRecord record = new LoginEventRecord(ret, appId, userId, null);
            saveReport(record);
            reportToServer(record);
        }
    }

    @Override
    public void onEvent(String eventID, Map<String, Object> params)
    {
        if (eventID != null)
        {
            if ("sessionquit".equals(eventID))
            {
                // 连接断开，就标记登录失败
                if (logingin)
                {
                    // The session ended while a login was still pending, so a failed login is
                    // recorded with the code "99".
                    loginFail("99");
                    logingin = false;
                }
            } else
            {
                EventRecord record = new EventRecord(appId, params);
                // 判断是否有设置上报地址，如果没有，就不上报
                if (record.getPostUrl() != null)
                {
                    saveReport(record);
                    reportToServer(record);
                }
            }
        }
    }

    @Override
    public void initialize(Context context)
    {
        // appId stays null until this runs, so records built earlier carry no app id.
        appId = context.getPackageName();
        // Must come before getInstance() here and in saveReport, which both rely on the
        // initialized database.
        PPYEventDataBase.initialize(context);
        // try upload history event
        PPYEventDataBase eventDb = PPYEventDataBase.getInstance();
        List<EventRecord> eventList = eventDb.getUnSentEvents();
        LogUtils.i("event number: %d", eventList.size());
        // Each unsent record gets its own background task; the ones the server accepts are deleted
        // as they finish.
        for (EventRecord record : eventList)
        {
            reportToServer(record);
        }
    }

    @Override
    public void onConnectionEstablished()
    {
    }

    @Override
    public void onConnectionLost()
    {
    }

    /**
     * Posts the record's parameters and returns the response body, or null on a non-200 status or
     * an I/O failure; an absent or malformed URL throws IllegalAccessError instead.
     */
    private String respFromServer(EventRecord record)
    {
        String result = null;
        if (record.getPostUrl() == null)
        {
            throw new IllegalAccessError(
                    "you need to set the url of server address in the record");
        }
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(record.getPostUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            // The body is toURLPostParamString() encoded in the platform default charset.
            os.write(record.toURLPostParamString().getBytes());
            os.flush();
            if (connection.getResponseCode() == 200)
            {
                StringBuilder builder = new StringBuilder();
                // The reply is read as UTF-8 in chunks of up to 1024 chars until end of stream.
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                char[] data = new char[1024];
                int length;
                while ((length = br.read(data)) != -1)
                {
                    builder.append(data, 0, length);
                }
                result = builder.toString();
                return result;
            }
            LogUtils.i("failed to report, response status:%d", connection.getResponseCode());
        } catch (MalformedURLException e)
        {
            throw new IllegalAccessError(
                    "you need to set a right url of server address in the record");
        } catch (Exception e)
        {
            // Other failures are only printed, so the method falls through and returns null.
            e.printStackTrace();
        }
        return result;
    }

    private void reportToServer(final EventRecord record)
    {
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... arg0)
            {
                String serverResponse = null;
                serverResponse = respFromServer(record);
                if (serverResponse != null)
                {
                    JSONObject respJson;
                    try
                    {
                        respJson = new JSONObject(serverResponse);
                        // optInt yields 0 when "status" is missing or not numeric, so only an
                        // explicit 1 deletes the record.
                        if (respJson.optInt("status") == 1)
                        {
                            LogUtils.w("upload successful");
                            // 当服务器返回状态正常时，调用删除事件来表示上传成功
                            PPYEventDataBase eventDb = PPYEventDataBase
                                    .getInstance();
                            eventDb.delEvent(record);
                        } else
                        {
                            // A response that is not status 1, or is not JSON, leaves the record
                            // stored for the next initialize.
                            LogUtils.w("failed to upload event");
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    // 上传失败，事件保留在数据库中，下次初始化时再发
                    LogUtils.i("failed to upload event:connection problem");
                }
                return null;
            }
        }.execute();
    }

    /**
     * Stores the record through the shared PPYEventDataBase instance, which initialize must have
     * set up.
     */
    private void saveReport(EventRecord record)
    {
        PPYEventDataBase eventDb = PPYEventDataBase.getInstance();
        eventDb.saveEvent(record);
    }
}
