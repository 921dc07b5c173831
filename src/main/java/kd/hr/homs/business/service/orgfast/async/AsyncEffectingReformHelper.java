package kd.hr.homs.business.service.orgfast.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * 组织变更异步生效
 */
public class AsyncEffectingReformHelper {

    /**
     * 异步生效任务线程池
     */
    public static final ExecutorService SUBMIT_TASK_THREAD_POOL = Executors.newFixedThreadPool(2,
            new ThreadFactoryBuilder().setNameFormat("org-async-effect-%d").setDaemon(true).build());
}
