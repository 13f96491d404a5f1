package com.lanvolio.unixbased.callback;

import com.lanvolio.unixbased.cloud.DeviceInfo;

/**
 * Receives state changes of a DeviceInfo item. Implementers must supply every method, as none has
 * a default body.
 */
public interface ItemCallback
{
    void onQueued(DeviceInfo cloudItem);

    void onProgress(DeviceInfo cloudItem, int progress);

    void onFinished(DeviceInfo cloudItem, boolean success);

    void onFailed(DeviceInfo cloudItem, boolean canRetry, int progress, String message);

    void onPaused(DeviceInfo cloudItem);

    void onRetry(DeviceInfo cloudItem, int numRetries);

    void onCancelled(DeviceInfo cloudItem);

    void onError(DeviceInfo cloudItem, int httpResultCode);

    void onResumed(DeviceInfo cloudItem);

    void onStepChanged(DeviceInfo cloudItem, int currentStep);

    void onStopped(DeviceInfo cloudItem);

    void onSelected(DeviceInfo cloudItem);

    void onDeselected(DeviceInfo cloudItem);

    void onExpanded(DeviceInfo cloudItem);

    void onCollapsed(DeviceInfo cloudItem);

    void onMoved(DeviceInfo cloudItem);

    void onRemoved(DeviceInfo cloudItem);

    void onRenamed(DeviceInfo cloudItem);

    void onUpdated(DeviceInfo cloudItem);
}
