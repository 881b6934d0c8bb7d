/*
 * Receives Binder callbacks from the rule engine process while a rule call runs, one stub per call
 * holding that call's cancel token, rule and network guard. Each request runs on the shared rule
 * pool, and the Binder thread waits for its reply.
 */
package com.zalveria.source.rule;

import android.os.ParcelFileDescriptor;

import java.util.concurrent.TimeUnit;

// 规则引擎进程通过 Binder 回调宿主的入口；每个请求交给宿主线程池处理。
public final class RuleHostStub extends IRuleHost.Stub {
    public final NetworkGuard.CancelSignal cancelToken;

    public final SourceRule rule;
    public final NetworkGuard guard;

    public RuleHostStub(CancelToken cancelToken, SourceRule rule, NetworkGuard guard) {
        this.cancelToken = cancelToken;

        this.rule = rule;
        this.guard = guard;
    }

    @Override
    public ParcelFileDescriptor request(ParcelFileDescriptor descriptor) {
        // The Binder thread blocks on a pool task so the wait can be bounded. The task is built
        // from this stub and the request descriptor, giving it the rule, guard and cancel token of
        // the current call.
        final var task = RuleInvoker.executor.submit(new androidx.media3.datasource.b_2(this, descriptor, 4));
        try {
            // 最多等待 25 秒；超时或失败时取消任务、关闭请求描述符并返回 null。
            return (ParcelFileDescriptor) task.get(25, TimeUnit.SECONDS);
        } catch (Exception e) {
            task.cancel(true);
            PipeUtils.closeQuietly(descriptor);
            return null;
        }
    }
}
