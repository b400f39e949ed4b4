/*
 * Wraps MicroEmulator's current Device in a dynamic proxy that records every vibrate duration
 * before passing the call on. It then pauses and resumes the game and checks that each of the two
 * asked for exactly one vibrate(0).
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class VibrationTest {
    // Nothing in the game starts the vibrator; pausing and resuming stop it through the display
    // (stopVibration, Display.vibrate(0)). The emulator's device records what the display asks.
    @Test
    public void pauseAndResumeStopTheVibrator() throws Exception {
        MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
        // The real device is kept so that the proxy can forward to it and the finally block can
        // put it back.
        final Device device = DeviceFactory.getDevice();
        final List<Integer> durations = new ArrayList<Integer>();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] { Device.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            durations.add((Integer) args[0]);
                        }
                        // Every method is forwarded to the real device, so the emulator behaves as
                        // before apart from the recording.
                        return method.invoke(device, args);
                    }
                }));
        try {
            AppTHQpuqu.requestPause();
            assertEquals(Arrays.asList(0), durations);
            MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
            assertEquals(Arrays.asList(0, 0), durations);
        } finally {
            // DeviceFactory holds the device statically, so restoring it keeps the proxy out of
            // later code in the same JVM.
            DeviceFactory.setDevice(device);
        }
    }
}
