/*
 * Stand-in for the Polnav car navigation device (a device: a plain stand-in, not the real one).
 * It announces its address "127.0.0.1" as a UDP datagram to 224.0.0.1 port 5525 about once a
 * second, and prints each destination ("name|lat,lng") that it receives on TCP port 5279 of the
 * loopback. The datagram goes out with a time-to-live of 0, so the kernel loops it back to this
 * machine's sockets, where the app's socket joined the group on the default interface, and drops
 * it before it leaves the machine. Run: java stubs/Device.java
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Device {
    /** Each destination received, in order. */
    public static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws IOException {
        listen();
        announce();
        System.out.println("Device stand-in: announcing 127.0.0.1, listening on TCP 5279");
    }

    /** Announces the address about once a second until the returned socket is closed. */
    public static MulticastSocket announce() throws IOException {
        MulticastSocket socket = new MulticastSocket();
        socket.setTimeToLive(0);
        byte[] address = "127.0.0.1".getBytes(StandardCharsets.UTF_8);
        DatagramPacket packet =
                new DatagramPacket(address, address.length, InetAddress.getByName("224.0.0.1"), 5525);
        new Thread(() -> {
            try {
                while (true) {
                    socket.send(packet);
                    Thread.sleep(1000);
                }
            } catch (IOException | InterruptedException e) {
                // closed: the announcing stops
            }
        }).start();
        return socket;
    }

    /** Takes destinations on TCP port 5279 until the returned socket is closed. */
    public static ServerSocket listen() throws IOException {
        ServerSocket server = new ServerSocket(5279, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket client = server.accept()) {
                        byte[] bytes = new byte[1024];
                        int length = client.getInputStream().read(bytes);
                        String destination = new String(bytes, 0, Math.max(length, 0), StandardCharsets.UTF_8);
                        System.out.println("Device stand-in received destination: " + destination);
                        received.add(destination);
                    }
                }
            } catch (IOException e) {
                // closed: the device stops listening
            }
        }).start();
        return server;
    }
}
