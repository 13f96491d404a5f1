/*
 * Declares one listener for many events about a single device, such as connection steps, progress,
 * failures, retries, recording, alarm and playback changes, and each event passes the DeviceInfo
 * it concerns. An implementer must supply every method, because none has a default body.
 */
package com.lanvolio.unixbased.callback;

import com.lanvolio.unixbased.cloud.DeviceInfo;

public interface ItemCallback
{
    void onDisconnecting(DeviceInfo device);

    void onProgress(DeviceInfo device, int progress);

    void onRecordStateChanged(DeviceInfo device, boolean recording);

    /**
     * This is the only event that carries more than the device: whether the attempt may be
     * retried, an int value and a text message.
     */
    void onFailed(DeviceInfo device, boolean canRetry, int value, String message);

    void onDisconnected(DeviceInfo device);

    void onRetry(DeviceInfo device, int numRetries);

    void onAlarmStatusChanged(DeviceInfo device);

    void onDisconnectedByError(DeviceInfo device, int reason);

    void onHealthReady(DeviceInfo device);

    void onStepChanged(DeviceInfo device, int currentStep);

    void onSearchInfoLoaded(DeviceInfo device);

    void onConnectFailed(DeviceInfo device);

    void onPlayNotify(DeviceInfo device);

    void onExpanded(DeviceInfo device);

    void onConnected(DeviceInfo device);

    void onPlayReady(DeviceInfo device);

    void onConnecting(DeviceInfo device);

    void onNameLoaded(DeviceInfo device);

    void onConnectInfoRequired(DeviceInfo device);
}
