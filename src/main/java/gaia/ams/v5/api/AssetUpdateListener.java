/*
 * Fans asset update messages out to registered callbacks on an executor, forwarding only the infos
 * whose asset type is in a fixed set. onUpdate submits one task per non-null callback, and each
 * task walks the message's infos in order through process, which applies the type filter. The
 * constructor's callback and those added through registerCallback share one list. setExecutor
 * swaps the executor, and the new one receives the tasks of updates that arrive afterwards.
 */
package gaia.ams.v5.api;

import gaia.ams.v5.api.message.req.AssetUpdateMessage;
import gaia.ams.v5.vo.AssetUpdateInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetUpdateListener {

    private static final Logger log = LoggerFactory.getLogger(AssetUpdateListener.class);

    private final List<AssetUpdateCallback> callbacks = new ArrayList<>(20);

    private ExecutorService executor;

    private final Set<Integer> assetTypes;

    private final boolean showLog;

    public AssetUpdateListener(AssetUpdateCallback callback, Set<Integer> types, ExecutorService executor,
            boolean showAssetUpdateLog) {
        this.callbacks.add(callback);
        this.executor = executor;
        this.assetTypes = types;
        this.showLog = showAssetUpdateLog;
    }

    public void registerCallback(AssetUpdateCallback callback) {
        this.callbacks.add(callback);
    }

    /**
     * Nothing is submitted when there are no callbacks or the message carries no infos. With two
     * callbacks and three infos, two tasks run, each checking all three infos, so a matching info
     * reaches each callback once.
     */
    public void onUpdate(AssetUpdateMessage msg) {

        if (callbacks.isEmpty() || msg.getInfos().isEmpty())
            return;

        if (this.showLog) {
            log.debug("get Asse update: {}", msg);
        }

        for (final AssetUpdateCallback callback : callbacks) {
            if (callback != null) {
                executor.execute(() -> {
                    for (AssetUpdateInfo info : msg.getInfos()) {
                        process(callback, info);
                    }
                });
            }
        }
    }

    /**
     * Runs on the executor thread; an info whose type is outside assetTypes is dropped without any
     * log.
     */
    private void process(AssetUpdateCallback callback, AssetUpdateInfo info) {
        if (this.assetTypes.contains(info.getAssetType())) {
            callback.onAssetUpdate(info);
        }
    }

    public List<AssetUpdateCallback> getCallbacks() {
        return callbacks;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public Set<Integer> getAssetTypes() {
        return assetTypes;
    }

    public boolean isShowLog() {
        return showLog;
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }
}
