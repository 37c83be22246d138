/*
 * Listens to the device light sensor, keeps the last reading, and maps each reading onto an
 * inversion state published through a PublishSubject. start registers for readings and stop
 * removes the listener. Between the two calls, each reading passes through onSensorChanged into
 * updateLightSensorValue, which both caches and classifies it.
 */
package com.jallelor.sdk.presenter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.jallelor.sdk.model.Parameters;

import io.reactivex.subjects.PublishSubject;

import java.util.EnumSet;

/**
 * This class encapsulates the Android light sensor's functionality. It is capable
 * of measuring the ambient light in Lux. It also implements the INVERSION detection
 * based on the light sensor value
 */

class SensorManager implements SensorEventListener, StateShard<SensorManager.InversionState> {

    private final static String TAG = SensorManager.class.getSimpleName();
    private final static boolean VERBOSE = false;

    private android.hardware.SensorManager sensorManager;
    private Sensor lightSensor;
    /**
     * Holds the last reading truncated to an int, and stays 0 until the first one arrives.
     */
    private double cachedSensorLux = 0;

    private PublishSubject<InversionState> publishSubject = PublishSubject.create();

    SensorManager(Context context) {
        sensorManager = (android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a light sensor.
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    }

    enum InversionState {
        NORMAL, INVERTED, INVERTED_GRAY_FLASH
    }

    @Override
    public void performAction(InversionState action) {
        getPublishSubject().onNext(action);
    }

    @Override
    public PublishSubject<InversionState> getPublishSubject() {
        return publishSubject;
    }

    @Override
    public EnumSet<InversionState> getAvailableActions() {
        return EnumSet.allOf(InversionState.class);
    }

    @Override
    public InversionState[] getTruthyState() {
        // INVERTED_GRAY_FLASH is left out of the truthy states.
        return new InversionState[]{InversionState.INVERTED, InversionState.NORMAL};
    }

    public void start() {
        // SENSOR_DELAY_UI requests a rate suited to UI updates, and readings arrive through
        // onSensorChanged.
        sensorManager.registerListener(this, lightSensor, android.hardware.SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        // Removes this listener from every sensor it was registered with.
        sensorManager.unregisterListener(this);
    }

    void updateLightSensorValue(int value) {
        // Cached before classification, so readings in the unchanged band still update the value.
        // The first matching branch wins, so a value under both lower thresholds publishes
        // INVERTED_GRAY_FLASH.
        cachedSensorLux = value;

        // Low ambient light switches to the inverted states; between 40 and 65 the state is left unchanged
        if (value < Parameters.INITIAL_FLASH_GRAY_THRESHOLD) {
            performAction(InversionState.INVERTED_GRAY_FLASH);
        } else if (value < Parameters.INVERT_THRESHOLD_LOW) {
            performAction(InversionState.INVERTED);
        } else if (value > Parameters.INVERT_THRESHOLD_HIGH) {
            performAction(InversionState.NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only events from the sensor picked in the constructor are handled.
        if (event.sensor != lightSensor)
            return;
        // The float lux value is truncated, so 39.9 lux is handled as 39.
        updateLightSensorValue((int) event.values[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public double getCachedSensorLux() {
        return cachedSensorLux;
    }
}
