/*
 * STAND-IN for the grinder's devices, not the real hardware: it plays the I/O board, the Modbus
 * line (spindle drives 20 and 21, dial drive 10) and the head motors 1 to 3 so the program can run
 * on a machine with no grinder attached. Start it as root before the program:
 *
 *     java stubs/DeviceStandIn.java
 *
 * It makes three socat pseudo-terminal pairs whose program ends are the links /dev/ttyDF0 (head
 * motors), /dev/ttyDF1 (Modbus) and /dev/ttyDF2 (I/O board), and answers on the other ends. Each
 * device ignores what is not its own protocol. Lines on standard input set a value by hand, as the
 * button box or a sensor would:
 *
 *     qci <address> <register> <value>
 *     modbus <unit> <register> <value>
 *     io <outport|inport|inport2|inport3> <value>
 *
 * Numbers may be written in hex with 0x. It stops its socat pairs and removes the links when it
 * ends.
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceStandIn {

    static final String[] LINKS = {"/dev/ttyDF0", "/dev/ttyDF1", "/dev/ttyDF2"};
    static final List<Process> SOCATS = new ArrayList<>();
    static File own;

    public static void main(String[] args) throws Exception {
        own = Files.createTempDirectory("standin").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(DeviceStandIn::cleanUp));
        String[] ends = new String[LINKS.length];
        for (int i = 0; i < LINKS.length; i++) {
            new File(LINKS[i]).delete();
            ends[i] = own + "/end" + i;
            SOCATS.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + LINKS[i],
                    "pty,raw,echo=0,link=" + ends[i]).inheritIO().start());
        }
        for (int i = 0; i < LINKS.length; i++) {
            long start = System.currentTimeMillis();
            while (!(new File(LINKS[i]).exists() && new File(ends[i]).exists())) {
                if (System.currentTimeMillis() - start > 5000) {
                    throw new IllegalStateException("socat made no link " + LINKS[i]);
                }
                Thread.sleep(20);
            }
        }
        Motors motors = new Motors();
        Modbus modbus = new Modbus();
        IoBoard io = new IoBoard();
        serve(ends[0], motors);
        serve(ends[1], modbus);
        serve(ends[2], io);
        Thread motion = new Thread(motors::run);
        motion.setDaemon(true);
        motion.start();
        System.out.println("ready: motors " + LINKS[0] + ", modbus " + LINKS[1] + ", io board " + LINKS[2]);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] t = line.trim().split("\\s+");
            try {
                if (t[0].equals("qci") && t.length == 4) {
                    motors.set((int) (long) Long.decode(t[1]), (int) (long) Long.decode(t[2]), Long.decode(t[3]));
                } else if (t[0].equals("modbus") && t.length == 4) {
                    modbus.set(Integer.decode(t[1]), Integer.decode(t[2]), Integer.decode(t[3]));
                } else if (t[0].equals("io") && t.length == 3 && io.fields.containsKey(t[1])) {
                    io.fields.put(t[1], Integer.decode(t[2]));
                } else {
                    System.out.println("unknown: " + line);
                    continue;
                }
                System.out.println("ok: " + line);
            } catch (RuntimeException e) {
                System.out.println("bad: " + line + " (" + e.getMessage() + ")");
            }
        }
        // Standard input may be closed from the start; the devices keep answering until killed.
        Thread.currentThread().join();
    }

    static void cleanUp() {
        for (Process p : SOCATS) {
            p.destroy();
        }
        for (String l : LINKS) {
            new File(l).delete();
        }
        for (File f : own.listFiles()) {
            f.delete();
        }
        own.delete();
    }

    interface Device {
        // takes the bytes received so far, returns how many of them are used up
        int take(byte[] buf, int len, OutputStream out) throws Exception;
    }

    static void serve(String end, Device d) throws Exception {
        FileInputStream in = new FileInputStream(end);
        OutputStream out = new FileOutputStream(end);
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            int len = 0;
            try {
                while (true) {
                    if (len == buf.length) {
                        len = 0; // nothing of use in a full buffer
                    }
                    int n = in.read(buf, len, buf.length - len);
                    if (n < 0) {
                        return;
                    }
                    len += n;
                    int used = d.take(buf, len, out);
                    System.arraycopy(buf, used, buf, 0, len - used);
                    len -= used;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void send(OutputStream out, byte[] b) throws Exception {
        out.write(b);
        out.flush();
    }

    /** The head motors on the RS485 line: ASCII requests "@address command arguments\r". */
    static class Motors implements Device {
        static final int POSITION = 1, TARGET = 20, MOVE_VELOCITY = 30, STEP = 33, MOVING = 76;
        final Map<Integer, long[]> regs = new HashMap<>();
        final Map<Integer, double[]> pos = new HashMap<>(); // exact position of a moving motor
        final Map<Integer, Integer> velocityReg = new HashMap<>();
        final Map<Integer, Boolean> program = new HashMap<>();

        Motors() {
            for (int a = 1; a <= 3; a++) {
                long[] r = new long[100];
                r[MOVE_VELOCITY] = 5000;
                regs.put(a, r);
                pos.put(a, new double[1]);
                velocityReg.put(a, MOVE_VELOCITY);
                program.put(a, false);
            }
        }

        public synchronized int take(byte[] buf, int len, OutputStream out) throws Exception {
            int used = 0;
            for (int i = 0; i < len; i++) {
                if (buf[i] == '\r') {
                    String line = new String(buf, used, i - used, StandardCharsets.ISO_8859_1);
                    used = i + 1;
                    int at = line.lastIndexOf('@');
                    if (at >= 0) {
                        String reply = answer(line.substring(at + 1).trim().split("\\s+"));
                        if (reply != null) {
                            send(out, reply.getBytes(StandardCharsets.ISO_8859_1));
                        }
                    }
                }
            }
            return used;
        }

        String answer(String[] t) {
            int a;
            long[] v = new long[t.length];
            try {
                for (int i = 0; i < t.length; i++) {
                    v[i] = Long.parseLong(t[i]);
                }
                a = (int) v[0];
            } catch (NumberFormatException e) {
                return null;
            }
            long[] r = regs.get(a);
            if (r == null || t.length < 2) {
                return null;
            }
            int cmd = (int) v[1];
            boolean regOk = t.length >= 3 && v[2] >= 0 && v[2] < r.length;
            if (cmd == 12 && t.length == 3 && regOk) {
                long x = r[(int) v[2]];
                return String.format("# %02X %04X %04X %04X\r", a, cmd, (x >> 16) & 0xFFFF, x & 0xFFFF);
            } else if (cmd == 11 && t.length == 4 && regOk) {
                set(a, (int) v[2], v[3]);
            } else if (cmd == 134 && t.length == 3) {
                program.put(a, false);
                move(a, v[2], MOVE_VELOCITY);
            } else if (cmd == 156 && t.length == 3 && v[2] == 900) {
                program.put(a, true);
                stage(a, 1);
            } else {
                return String.format("! %02X %04X 0000\r", a, cmd);
            }
            return String.format("* %02X\r", a);
        }

        synchronized void set(int a, int reg, long value) {
            regs.get(a)[reg] = value;
            if (reg == POSITION) {
                pos.get(a)[0] = value;
            }
        }

        void move(int a, long target, int velocity) {
            long[] r = regs.get(a);
            r[TARGET] = target;
            r[MOVING] = 1;
            velocityReg.put(a, velocity);
        }

        // program 900: stage s moves to register 20 + s at the velocity in register 24 + s
        void stage(int a, int s) {
            long[] r = regs.get(a);
            r[STEP] = s;
            move(a, r[TARGET + s], 24 + s);
        }

        // moves the motors in real time
        void run() {
            long last = System.nanoTime();
            while (true) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.nanoTime();
                double dt = (now - last) / 1e9;
                last = now;
                synchronized (this) {
                    for (int a : regs.keySet()) {
                        long[] r = regs.get(a);
                        if (r[MOVING] == 0) {
                            continue;
                        }
                        double[] p = pos.get(a);
                        double step = Math.abs(r[velocityReg.get(a)]) * dt;
                        double left = r[TARGET] - p[0];
                        if (Math.abs(left) <= step) {
                            p[0] = r[TARGET];
                            r[MOVING] = 0;
                        } else {
                            p[0] += Math.signum(left) * step;
                        }
                        r[POSITION] = Math.round(p[0]);
                        if (r[MOVING] == 0 && program.get(a)) {
                            if (r[STEP] < 4) {
                                stage(a, (int) r[STEP] + 1);
                            } else {
                                r[STEP] = 5;
                                program.put(a, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Modbus RTU: spindle drives 20 and 21, dial drive 10; functions 03 and 06. */
    static class Modbus implements Device {
        static final int SPEED_SETTING = 0x03EC, OUTPUT_FREQ = 0xC8, COMMAND_FREQ = 0xCC;
        static final int DIAL_COMMAND = 0x2000, DIAL_FREQ_CMD = 0x2102, DIAL_REAL_FREQ = 0x2103;
        final Map<Integer, Map<Integer, Integer>> units = new HashMap<>();

        Modbus() {
            for (int u : new int[] {20, 21}) {
                Map<Integer, Integer> r = new HashMap<>();
                r.put(SPEED_SETTING, 6000);
                r.put(OUTPUT_FREQ, 6000);
                r.put(0xC9, 1250); // current, 0.01 A
                r.put(0xCA, 2300); // voltage, 0.1 V
                r.put(COMMAND_FREQ, 6000);
                r.put(0xCE, 150); // torque, 0.1 %
                r.put(0xD5, 350); // power, 0.01 kW
                units.put(u, r);
            }
            Map<Integer, Integer> d = new HashMap<>();
            d.put(DIAL_COMMAND, 2);
            d.put(DIAL_FREQ_CMD, 4500);
            d.put(DIAL_REAL_FREQ, 4500);
            d.put(0x2105, 3105); // DC bus, 0.1 V
            d.put(0x2106, 2200); // output voltage, 0.1 V
            d.put(0x210B, 100); // torque, 0.1 %
            units.put(10, d);
        }

        synchronized void set(int unit, int reg, int value) {
            Map<Integer, Integer> r = units.get(unit);
            r.put(reg, value & 0xFFFF);
            if (unit != 10 && reg == SPEED_SETTING) {
                r.put(OUTPUT_FREQ, value & 0xFFFF);
                r.put(COMMAND_FREQ, value & 0xFFFF);
            } else if (unit == 10 && reg == DIAL_COMMAND) {
                r.put(DIAL_REAL_FREQ, value == 2 ? r.getOrDefault(DIAL_FREQ_CMD, 0) : 0);
            }
        }

        public synchronized int take(byte[] buf, int len, OutputStream out) throws Exception {
            int used = 0;
            for (int i = 0; i + 8 <= len; i++) {
                Map<Integer, Integer> r = units.get((int) buf[i]);
                int fn = buf[i + 1];
                // A request for a function other than 03 or 06 gets no reply from this stub,
                // whereas a Modbus server answers it with an exception response: the function code
                // plus 0x80, with exception code 01.
                if (r == null || (fn != 3 && fn != 6) || !Arrays.equals(crc(buf, i, 6), Arrays.copyOfRange(buf, i + 6, i + 8))) {
                    continue;
                }
                int reg = word(buf, i + 2), value = word(buf, i + 4);
                if (fn == 6) {
                    set(buf[i], reg, value);
                    send(out, Arrays.copyOfRange(buf, i, i + 8));
                } else if (value >= 1 && value <= 125) {
                    byte[] reply = new byte[5 + 2 * value];
                    reply[0] = buf[i];
                    reply[1] = 3;
                    reply[2] = (byte) (2 * value);
                    for (int k = 0; k < value; k++) {
                        int x = r.getOrDefault(reg + k, 0);
                        reply[3 + 2 * k] = (byte) (x >> 8);
                        reply[4 + 2 * k] = (byte) x;
                    }
                    byte[] c = crc(reply, 0, reply.length - 2);
                    reply[reply.length - 2] = c[0];
                    reply[reply.length - 1] = c[1];
                    send(out, reply);
                }
                // A read of 0 or of more than 125 registers is used up here with no reply, whereas
                // a Modbus server answers such a count with exception code 03.
                used = i + 8;
                i += 7;
            }
            // a frame may still be arriving in the last seven bytes
            return Math.max(used, len - 7);
        }

        static int word(byte[] b, int i) {
            return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
        }

        // Modbus CRC-16, low byte first
        static byte[] crc(byte[] b, int off, int n) {
            int crc = 0xFFFF;
            for (int i = off; i < off + n; i++) {
                crc ^= b[i] & 0xFF;
                for (int k = 0; k < 8; k++) {
                    crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
                }
            }
            return new byte[] {(byte) crc, (byte) (crc >> 8)};
        }
    }

    /** The I/O board: ":IOPORTScrc=<crc>$$$" is answered with the four ports and a CRC-32. */
    static class IoBoard implements Device {
        static final Pattern REQUEST = Pattern.compile(":IOPORTScrc=(-?\\d+)\\$\\$\\$");
        final Map<String, Integer> fields = new LinkedHashMap<>();

        IoBoard() {
            fields.put("outport", 0);
            fields.put("inport", 0);
            fields.put("inport2", 0);
            fields.put("inport3", 0);
        }

        public int take(byte[] buf, int len, OutputStream out) throws Exception {
            Matcher m = REQUEST.matcher(new String(buf, 0, len, StandardCharsets.ISO_8859_1));
            int used = Math.max(0, len - 64);
            while (m.find()) {
                used = Math.max(used, m.end());
                if (Integer.parseInt(m.group(1)) == crc32(":IOPORTS")) {
                    StringBuilder sb = new StringBuilder();
                    fields.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : ",").append(k).append(':').append(v));
                    String body = sb.toString();
                    send(out, (body + ",crc:" + crc32(body) + "$$$").getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            return used;
        }

        static int crc32(String s) {
            java.util.zip.CRC32 c = new java.util.zip.CRC32();
            c.update(s.getBytes(StandardCharsets.ISO_8859_1));
            return (int) c.getValue();
        }
    }
}
