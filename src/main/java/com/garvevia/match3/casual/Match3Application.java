/*
 * Holds process-wide static handles to the application object and its context, tracks the current
 * activity, and resolves the name of the running process. attachBaseContext sets sContext before
 * onCreate sets the instance, so getContext returns non-null earlier than getInstance does. The
 * process name is read from /proc/<pid>/cmdline, falls back to ActivityManager, and is cached in a
 * static field. onCreate registers session lifecycle callbacks and installs an uncaught exception
 * handler.
 */
package com.garvevia.match3.casual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import c.p.a_2;

import com.garvevia.match3.casual.session.SessionLifecycle;
import com.garvevia.match3.casual.session.SessionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class Match3Application extends Application {
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;
    /**
     * Assigned only in onCreate, so getInstance returns null before that point.
     */
    private static Match3Application _currentApplication = null;
    /**
     * Guarded both by volatile and by the synchronized accessors below.
     */
    private volatile Activity m_objCurrentActivity = null;
    public IDriverlessCallback appCallback = null;


    public static Context getContext() {
        return sContext;
    }

    public static Match3Application getInstance() {
        return _currentApplication;
    }

    private static String processName;


    /**
     * 获取进程名
     */
    public static String getProcess() {

        // A null or empty result is not cached, so the search runs again on the next call.
        if (TextUtils.isEmpty(processName)) {
            processName = searchProcessName();
        }
        return processName;
    }

    private static String searchProcessName() {

        String processName = null;

        BufferedReader bufferedReader = null;

        try {

            File file = new File("/proc/" + Process.myPid() + "/" + "cmdline");

            bufferedReader = new BufferedReader(new FileReader(file));

            // An empty file makes readLine return null, and the resulting exception is caught,
            // leaving null for the fallback. trim also strips trailing NUL bytes, since they fall
            // below U+0020.
            processName = bufferedReader.readLine().trim();

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignored) {
                }
            }

        }

        /*
         * 以上是去读取 "/proc/pid/cmdline"，
         * 当此路径不存在，或者无法读取时就无法获取进程名
         *
         * 此处在降级一次，使用ActivityManager来获取进程名
         * **/


        if (TextUtils.isEmpty(processName)) {
            // Depends on sContext having been set in attachBaseContext; called earlier, this
            // dereferences null.
            ActivityManager am = (ActivityManager) sContext.getSystemService(ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> processInfo = am.getRunningAppProcesses();

            if (processInfo == null) {

                return processName;

            }

            int pid = Process.myPid();

            for (ActivityManager.RunningAppProcessInfo info : processInfo) {

                if (info.pid == pid) {

                    processName = info.processName;

                    // The first entry with a matching pid is returned; with no match the method
                    // returns null.
                    return processName;

                }

            }

        }

        return processName;

    }

    public void ConfigApplicationCallback(IDriverlessCallback cb) {
        appCallback = cb;
        SessionManager.getInstance().InitSessionCallback(cb);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Stores the application itself rather than base, so callers get the application context.
        sContext = this;
        a_2.k(this);
    }

    public synchronized Activity getCurrentActivity() {
        return this.m_objCurrentActivity;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        _currentApplication = this;

        registerActivityLifecycleCallbacks(new SessionLifecycle());
        // Kept in a field so the handler object stays referenced for the life of the application.
        m_uncaughtHandler = new Match3UncaughtExceptionHandler();
        m_uncaughtHandler.register();
    }

    public synchronized void setCurrentActivity(Activity act) {
        this.m_objCurrentActivity = act;
    }

    Match3UncaughtExceptionHandler m_uncaughtHandler = null;
}
