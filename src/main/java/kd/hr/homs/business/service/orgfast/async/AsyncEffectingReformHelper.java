package kd.hr.homs.business.service.orgfast.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * 组织变更异步生效
 */
public class AsyncEffectingReformHelper {

    /**
     * 异步生效任务线程池：单线程，任务按提交顺序生效
     */
    public static final ExecutorService SUBMIT_TASK_THREAD_POOL = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("org-async-effect-%d").setDaemon(true).build());
}
