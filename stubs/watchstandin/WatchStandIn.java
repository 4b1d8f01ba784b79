/*
 * Stand-in for the watch (a Bluetooth LE device, not rebuilt here). It plays the watch's side of
 * the protocol the app speaks, on top of Robolectric's Bluetooth shadows (ShadowBluetoothAdapter,
 * ShadowBluetoothDevice, ShadowBluetoothGatt, reached by reflection because Robolectric is not on
 * the main class path): it advertises its name to LE scans, accepts GATT connections with the
 * proprietary service (write, notify) and the battery and device-information services, acks each
 * 0xC0-framed command after a short radio delay, keeps what it was written (bind key, clock,
 * targets, alarms, face, language, feature settings, profile, notifications, calls, firmware
 * image), answers the alarm query from its alarms, and uploads the records it was given when the
 * app pulls them.
 */
package watchstandin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class WatchStandIn {

    static final UUID SERVICE = UUID.fromString("20210baa-35d3-649a-4f47-3cc752a14480");
    static final UUID WRITE = UUID.fromString("20210baa-35d3-649a-4f47-3cc752a14481");
    static final UUID NOTIFY = UUID.fromString("20210baa-35d3-649a-4f47-3cc752a14482");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID SERIAL = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    /** Firmware numbers below this keep a single alarm (the app's SettingsFragment uses the same bound). */
    static final int FIVE_ALARM_FIRMWARE = 293;

    public final String address;
    public final String name;
    private final int firmwareNumber;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "watch-radio");
            t.setDaemon(true);
            return t;
        }
    });
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic notifyChar;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;

    // what the watch keeps
    private final LinkedList<byte[]> records = new LinkedList<>();
    private int recordSeq = 0;
    public Integer bindKey = null;
    public int[] clock = null;            // year, month, day of week, day, hour, minute, second
    public int stepTarget = -1, calorieTarget = -1;
    public final int[][] alarms = new int[5][3];  // hour, minute, weekday mask (single alarm: on flag)
    public int faceTimeFormat = -1, faceStyle = -1, language = -1;
    public final Map<Integer, Integer> featureParams = new HashMap<>();
    public final Map<Integer, Boolean> featureSwitches = new HashMap<>();
    public int[] profile = null;          // birth year, month, day, sex, height, weight
    public final List<String[]> notifications = new ArrayList<>();
    public final List<String> calls = new ArrayList<>();
    public byte[] firmwareImage = null;
    private boolean firmwareTransfer;
    private byte[] transfer = new byte[0];

    /**
     * Puts a watch in range of the default adapter: battery level, firmware version "a.b.c" and
     * serial number are what its standard characteristics read back.
     */
    public WatchStandIn(String address, String name, int battery, String firmware, String serial) {
        this.address = address;
        this.name = name;
        int number = 0;
        for (String part : firmware.split("\\.")) {
            number = number * 100 + Integer.parseInt(part);
        }
        firmwareNumber = number;

        BluetoothGattService watch = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        watch.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyChar = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        watch.addCharacteristic(notifyChar);
        services.add(watch);
        BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The battery level is set once, when the watch is built, and never changes, unlike a real
        // watch, whose level falls as its battery drains.
        batteryService.addCharacteristic(readable(BATTERY_LEVEL, new byte[] {(byte) battery}));
        services.add(batteryService);
        BluetoothGattService info = new BluetoothGattService(INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(SERIAL, serial.getBytes(StandardCharsets.UTF_8)));
        info.addCharacteristic(readable(FIRMWARE, firmware.getBytes(StandardCharsets.UTF_8)));
        services.add(info);

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        try {
            call(shadow(device), "setName", name);
            Class<?> interceptor = Class.forName("org.robolectric.shadows.ShadowBluetoothDevice$BluetoothGattConnectionInterceptor");
            call(shadow(device), "setGattConnectionInterceptor", Proxy.newProxyInstance(
                    interceptor.getClassLoader(), new Class<?>[] {interceptor}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getName().equals("onNewGattConnection")) {
                                accept((BluetoothGatt) args[0]);
                                return null;
                            }
                            return method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                                    : method.getName().equals("equals") ? proxy == args[0] : "WatchStandIn";
                        }
                    }));
        } catch (Exception e) {
            throw new IllegalStateException("Robolectric Bluetooth shadows needed", e);
        }
        // advertise to every LE scan the app starts
        radio.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    Object adapter = shadow(BluetoothAdapter.getDefaultAdapter());
                    // Every scan pass reports the watch with a fixed RSSI of -60 and an empty scan
                    // record, unlike a real LE advertiser, whose signal strength varies between
                    // reports and whose scan record carries its advertising data.
                    for (Object cb : new ArrayList<>((java.util.Collection<?>) call(adapter, "getLeScanCallbacks"))) {
                        ((BluetoothAdapter.LeScanCallback) cb).onLeScan(device, -60, new byte[0]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }

    /** Records (16-byte frames) the watch uploads, in order, at the app's next pull. */
    public synchronized void holdRecords(byte[]... frames) {
        records.addAll(Arrays.asList(frames));
    }

    public void switchOff() {
        radio.shutdownNow();
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        ch.setValue(value);
        return ch;
    }

    private void accept(final BluetoothGatt newGatt) {
        try {
            Object shadowGatt = shadow(newGatt);
            for (BluetoothGattService s : services) {
                call(shadowGatt, "addDiscoverableService", s);
            }
            gatt = newGatt;
            appCallback = (BluetoothGattCallback) call(shadowGatt, "getGattCallback");
            call(shadowGatt, "setGattCallback", new Link());
            radio.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        call(shadow(newGatt), "notifyConnection", address);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 20, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's end of the link: passes everything on, and hands each written packet to the watch. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            appCallback.onCharacteristicRead(g, ch, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            final byte[] packet = ch.getValue().clone();
            radio.schedule(new Runnable() {
                @Override
                public void run() {
                    handle(packet);
                }
            }, 30, TimeUnit.MILLISECONDS);
            appCallback.onCharacteristicWrite(g, ch, status);
        }
    }

    private void send(byte... packet) {
        notifyChar.setValue(packet);
        appCallback.onCharacteristicChanged(gatt, notifyChar, packet);
    }

    private void ack(int letter, int status) {
        byte[] p = {(byte) 0xC0, 0, (byte) letter, (byte) status, 0};
        p[4] = (byte) (p[0] + p[1] + p[2] + p[3]);
        send(p);
    }

    private static int u(byte b) {
        return b & 0xFF;
    }

    private static int le(byte[] p, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | u(p[at + i]);
        }
        return v;
    }

    private synchronized void handle(byte[] p) {
        if (u(p[0]) == 0xD0) {
            // data chunk: index in 4-byte units, then data, then checksum; D0 30 ends the transfer
            if (p.length > 2) {
                int at = le(p, 1, 2) * 4;
                byte[] data = Arrays.copyOfRange(p, 3, p.length - 1);
                if (transfer.length < at + data.length) {
                    transfer = Arrays.copyOf(transfer, at + data.length);
                }
                System.arraycopy(data, 0, transfer, at, data.length);
            } else if (!firmwareTransfer) {
                notifications.add(strings(transfer));
            }
            send(new byte[] {(byte) 0xA0, 0, 0, 0, 0x60});
            return;
        }
        if (u(p[0]) == 0xA0) {
            sendNextRecord();
            return;
        }
        switch (p[2]) {
            case 'K': {
                int key = le(p, 3, 4);
                if (bindKey == null) {
                    bindKey = key;
                }
                ack('K', bindKey == key ? 0 : 1);
                break;
            }
            case 'T':
                clock = new int[] {le(p, 3, 2), p[5], p[6], p[7], p[8], p[9], p[10]};
                ack('T', 0);
                break;
            case 't':
                stepTarget = le(p, 3, 4);
                calorieTarget = le(p, 7, 4);
                ack('t', 0);
                break;
            case 'A':
                if (p.length == 7) {
                    alarms[0] = new int[] {p[3], p[4], p[5]};
                } else {
                    for (int i = 0; i < 5; i++) {
                        alarms[i] = new int[] {p[3 + i * 3], p[4 + i * 3], u(p[5 + i * 3])};
                    }
                }
                ack('A', 0);
                break;
            case 'a': {
                byte[] reply;
                if (firmwareNumber < FIVE_ALARM_FIRMWARE) {
                    reply = new byte[] {(byte) 0xC0, 4, 'a', 0, (byte) alarms[0][0], (byte) alarms[0][1], (byte) alarms[0][2], 0};
                } else {
                    reply = new byte[20];
                    reply[0] = (byte) 0xC0;
                    reply[1] = 0x10;
                    reply[2] = 'a';
                    for (int i = 0; i < 5; i++) {
                        reply[4 + i * 3] = (byte) alarms[i][0];
                        reply[5 + i * 3] = (byte) alarms[i][1];
                        reply[6 + i * 3] = (byte) alarms[i][2];
                    }
                }
                for (int i = 0; i < reply.length - 1; i++) {
                    reply[reply.length - 1] += reply[i];
                }
                send(reply);
                break;
            }
            case 'W':
                faceTimeFormat = p[1];
                faceStyle = u(p[3]);
                ack('W', 0);
                break;
            case 'U':
                if (p[1] == 4) {
                    language = p[3];
                } else {
                    profile = new int[] {le(p, 3, 2), p[5], p[6], p[7], le(p, 8, 2), le(p, 10, 2)};
                }
                ack('U', 0);
                break;
            case 'P':
                featureParams.put((int) p[3], le(p, 4, 4));
                ack('P', 0);
                break;
            case 'O':
                featureSwitches.put(p[3] & 0x7F, (p[3] & 0x80) != 0);
                ack('O', 0);
                break;
            case 'N':
                if (u(p[1]) != 0xFF) {
                    calls.add(new String(p, 3, p.length - 4, StandardCharsets.UTF_8));
                }
                ack('N', 0);
                break;
            case 'w':
                // opening packet of a transfer: 0x80 a notification, 0xF0 a firmware image
                firmwareTransfer = u(p[1]) == 0xF0;
                transfer = new byte[le(p, 3, 2) * 4];
                ack('w', 0);
                break;
            case 'F': {
                CRC32 crc = new CRC32();
                crc.update(transfer);
                boolean accepted = (int) crc.getValue() == le(p, 5, 4);
                if (accepted) {
                    firmwareImage = transfer;
                }
                ack('F', accepted ? 0 : 1);
                break;
            }
            case 'L':
                recordSeq = 0;
                ack('L', 0);
                break;
            case 'r':
                sendNextRecord();
                break;
            default:
                ack(p[2], 1);
                break;
        }
    }

    private void sendNextRecord() {
        if (records.isEmpty()) {
            send(new byte[] {(byte) 0xA0, 0});
            return;
        }
        byte[] frame = records.poll();
        byte[] p = new byte[18];
        p[0] = (byte) recordSeq++;
        System.arraycopy(frame, 0, p, 1, 16);
        for (int i = 0; i < 17; i++) {
            p[17] += p[i];
        }
        send(p);
    }

    /** Five id-length-text records: app, title, subtitle, time, body. */
    private static String[] strings(byte[] data) {
        String[] out = new String[5];
        int at = 0;
        while (at + 1 < data.length && data[at] >= 0 && data[at] < 5) {
            int len = u(data[at + 1]);
            out[data[at]] = new String(data, at + 2, Math.min(len, data.length - at - 2), StandardCharsets.UTF_8);
            at += 2 + len;
        }
        return out;
    }

    private static Object shadow(Object real) throws Exception {
        return Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, real);
    }

    private static Object call(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
