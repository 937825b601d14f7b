/*
 * Lazily creates and hands out one static pool with a single worker and a fair queue of 10 tasks.
 * With the worker busy and 10 tasks waiting, a further execute is rejected.
 */
package com.lanvotec.util;

import android.annotation.SuppressLint;
import android.os.Build;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StorageExecutor {
    private static ThreadPoolExecutor executor;
    
    @SuppressLint("NewApi")
    public final static ThreadPoolExecutor getExecutor(){
        if (null == executor) {
            executor = new ThreadPoolExecutor(1, 1, 10,
                    TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(10, true));
            // Above API 8, the idle worker ends after 10 s and threads get a name; on older
            // versions the core thread stays alive.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
                executor.allowCoreThreadTimeOut(true);
                executor.setThreadFactory(new ThreadFactory(){
                    public Thread newThread(Runnable runnable) {
                        return new Thread(runnable, "ElmeTia Storage Thread");
                    }});
            } 
        }
        return executor;
    }
}
