package com.soltavan.fame;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Timer;
import java.util.TimerTask;

public class EngineBridgeModule extends ReactContextBaseJavaModule {

    private EngineManager engineManager;
    private ReactApplicationContext reactContext;
    private Timer engineTimer;
    private boolean isRunning = false;
    private Timer positionTimer;

    public EngineBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.engineManager = new EngineManager(reactContext);
    }

    @ReactMethod
    public void toggleEngineToState(boolean state, Integer chosenInstrument, boolean isFeedback, boolean useRecording, Callback cb) {
        /*
         * Toggles Engine processing: stops it if it is running, starts it otherwise.
         * */
        //if the engine is running, stop it
        if (isRunning) {
            /*
            * Stops engine processing and collects the engine's results.
            * They are handed to a FileConvertRunnable on a background thread, which reports back through cb.
            * */
            int []results = engineManager.StopEngine(isFeedback);
            //Stop the engine timer.
            engineTimer.cancel();
            //Set is running to false
            isRunning = false;
            // results must hold at least four entries; only the first four are forwarded, in
            // order.
            WritableArray allResults = Arguments.createArray();
            allResults.pushInt(results[0]);
            allResults.pushInt(results[1]);
            allResults.pushInt(results[2]);
            allResults.pushInt(results[3]);
            //Hand the results to a background thread, which invokes cb
            FileConvertRunnable fileConvertRunnable = new FileConvertRunnable(engineManager, useRecording, cb, allResults);
            // This thread is not joined, so the method returns before cb runs; stopIsMusic joins
            // instead.
            Thread t = new Thread(fileConvertRunnable);
            t.start();

        } else {
            try {
                // If this throws, no timer is created, isRunning stays false and cb receives the
                // exception's message with 0.
                engineManager.StartEngineWithFeedbackFromRecording(chosenInstrument, isFeedback, useRecording);
                //Poll the engine's music state and report changes to the frontend
                engineTimer = new Timer();
                EngineTimerTask myEngineTimerTask = new EngineTimerTask(engineManager, reactContext);
                // First poll runs at once, then every 50 ms, about 20 polls per second; fixed-rate
                // scheduling catches up after delays.
                engineTimer.scheduleAtFixedRate(myEngineTimerTask, 0, 50);
                isRunning = true;
                cb.invoke(null, 1);
            } catch(Exception e) {
                cb.invoke(e.getMessage(), 0);
            }
        }
    }

    @ReactMethod
    public void startIsMusic(Integer chosenInstrument, boolean withRecordings, Callback cb) {
        try {
            engineManager.StartEngine(chosenInstrument, withRecordings);
            //Poll the engine's music state and report changes to the frontend
            if (isRunning) engineTimer.cancel();
            engineTimer = new Timer();
            EngineTimerTask myEngineTimerTask = new EngineTimerTask(engineManager, reactContext);
            engineTimer.scheduleAtFixedRate(myEngineTimerTask, 0, 50);
            isRunning = true;
            cb.invoke(null, 1);
        } catch(Exception e) {
            cb.invoke(e.getMessage(), 0);
        }
    }

    @ReactMethod
    public void stopIsMusic(boolean withRecordingConversion, Callback cb) {
        // The results of StopEngine are discarded here, and the runnable gets null results.
        engineManager.StopEngine(false);
        //Run the conversion in a background thread and wait for it to finish; it invokes cb
        FileConvertRunnable fileConvertRunnable = new FileConvertRunnable(engineManager, withRecordingConversion, cb, null);
        Thread t = new Thread(fileConvertRunnable);
        t.start();
        try {
            // Blocks the calling bridge thread until the conversion finishes, so cb fires before
            // this method returns.
            t.join();
        } catch (InterruptedException e) {
            // If interrupted, this throws before the timer is cancelled, so isRunning stays true.
            throw new IllegalStateException(e);
        }
        // The timer is cancelled only after conversion, so engineStatus events can still be sent
        // during it.
        if (isRunning) engineTimer.cancel();
        isRunning = false;
    }

    @ReactMethod
    public void startMTFollowing(Integer chosenInstrument, String score_path, Double initial_position,
                                 ReadableArray search_positions, String piece_parts, Callback cb) {
        // An empty search_positions gives an empty array.
        double []searchPositionsArray = new double[search_positions.size()];
        for (int i=0; i<search_positions.size(); i++)
            searchPositionsArray[i] = search_positions.getDouble(i);
        engineManager.StartMTFollowing(chosenInstrument, score_path, initial_position, searchPositionsArray, piece_parts, true);
        if (positionTimer != null) positionTimer.cancel();
        positionTimer = new Timer();
        PositionTimerTask positionTimerTask = new PositionTimerTask(engineManager, reactContext);
        positionTimer.scheduleAtFixedRate(positionTimerTask, 0, 50);
        cb.invoke(null, 1);
    }

    @ReactMethod
    public void stopMTFollowing(Callback cb) {
        // results must hold at least four entries; cb receives null and the array.
        int []results = engineManager.StopMTFollowing();
        if (positionTimer != null) positionTimer.cancel();
        WritableArray allResults = Arguments.createArray();
        allResults.pushInt(results[0]);
        allResults.pushInt(results[1]);
        allResults.pushInt(results[2]);
        allResults.pushInt(results[3]);
        cb.invoke(null, allResults);
    }

    @Override
    public String getName() {
        return "EngineBridge";
    }

    /*
    * A Runnable that 1) updates and 2) sends engine's status to the frontend
    * */
    class EngineTimerTask extends TimerTask {
        private ReactApplicationContext reactContext;
        EngineManager manager;
        /**
         * Starts false, so the first event is sent only once IsMusic returns true.
         */
        boolean lastState;

        public EngineTimerTask(EngineManager manager, ReactApplicationContext reactContext) {
            this.manager = manager;
            this.reactContext = reactContext;
        }

        @Override
        public void run() {
            //This is called in each timer interrupt.
            //Check whether engine is music playing,
            //if it changed, update flag and send status to frontend.
            boolean state = manager.IsMusic();
            // An event is sent only when the state flips, so most polls emit nothing.
            if (state != lastState) {
                lastState = state;
                WritableMap statusData = Arguments.createMap();
                statusData.putBoolean("isMusicPlaying", state);
                // Runs on the timer thread, not the bridge thread.
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("engineStatus", statusData);
            }
        }
    }

    class PositionTimerTask extends TimerTask {
        private ReactApplicationContext reactContext;
        EngineManager manager;
        /**
         * Sentinel value so the first poll emits unless the engine reports exactly -10.
         */
        double lastPosition = -10;

        public PositionTimerTask(EngineManager manager, ReactApplicationContext reactContext) {
            this.manager = manager;
            this.reactContext = reactContext;
        }

        @Override
        public void run() {
            double currentPosition = manager.getPosition(0.0);
            double nextMeasurePosition = manager.getPosition(0.3);
            // Exact double comparison; only a change in currentPosition triggers an event, and
            // nextMeasurePosition just rides along.
            if (currentPosition != lastPosition) {
                lastPosition = currentPosition;
                WritableMap data = Arguments.createMap();
                data.putDouble("currentPosition", currentPosition);
                data.putDouble("nextMeasurePosition", nextMeasurePosition);
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("enginePosition", data);
            }
        }
    }
}
