/*
 * Base for services that feed a WorkQueueManager and receive its results as its ResultListener.
 * onCreate runs the subclass's initWorker hook and then builds the queue manager. addWork submits
 * tasks to it, onUnbind returns it to idle, and onDestroy calls releaseWorker before stopping it.
 * Subclasses supply the binder and the unbind and release behaviour through four abstract hooks.
 */
package com.galvevik.dountapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.galvevik.dountapp.service.libs.workqueue.FileLogger;
import com.galvevik.dountapp.service.libs.workqueue.Work;
import com.galvevik.dountapp.service.libs.workqueue.WorkQueueManager;

public abstract class BaseService extends Service implements WorkQueueManager.ResultListener{

    private static final String TAG = BaseService.class.getSimpleName();

    private WorkQueueManager worker = null;
    protected Handler handler = null;
    private BaseService serviceInstance;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, START_STICKY, startId);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        serviceInstance = this;
        // initWorker runs before the manager is built, so an addWork call made from inside it
        // finds no worker and is only logged.
        initWorker();
        worker = new WorkQueueManager(this, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWorker();
        worker.stop();

    }

    /**
     * bind时若不能创建binder则返回默认的binder
     */
    public class DefaultBinder extends Binder {
    }
    @Override
    public IBinder onBind(Intent intent) {
        // When createBinder returns non-null it is called a second time and that second result is
        // returned, so it should give a usable binder on every call.
        return createBinder() == null ? new DefaultBinder() : createBinder();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        resetWork();
        // The non-short-circuit & always runs handleUnbind, and returns true (which asks Android
        // to call onRebind later) only when both sides are true.
        return handleUnbind(intent) & super.onUnbind(intent);
    }

    /**
     * 初始化当前service的worker
     */
    public abstract void initWorker();

    /**
     * 当前服务unbind时处理的其他事项,返回值与super.onUnbind(intent)的结果相与
     * @param intent
     * @return
     */
    public abstract boolean handleUnbind(Intent intent);

    /**
     * 当前服务destroy时需要释放的worker
     */
    public abstract void releaseWorker();

    /**
     * 创建当前服务与其他组件绑定用的binder
     */
    public abstract Binder createBinder();

    protected void addWork(Work task) {

        if(worker!=null){
            worker.submit(task);
        } else{
            FileLogger.getInstance().log(TAG,"=== serbase addWork fail ===");
        }

    }

    /**
     * 重置当前worker的状态为idle
     */
    public void resetWork() {

        if(worker!=null){
            FileLogger.getInstance().log(TAG,"reset work");
            worker.onIdle();
        }
    }

    public boolean isWorking(){
        // Reports false while no manager exists, for example before onCreate has finished.
        return worker!=null ? worker.isRunning() : false;
    }




}
