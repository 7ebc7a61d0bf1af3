/*
 * Finds a receiving computer on the local network by scanning the /24 subnets of this device's
 * IPv4 addresses. Local addresses are gathered with private-range ones first. Each subnet is
 * expanded into candidate hosts .1 to .254, leaving out the device's own addresses. The candidates
 * are probed in parallel with a shared token until one answers as a receiver or the time budget
 * runs out. The default probe is an HTTP GET to /receiver/status, whose 2xx body must mention both
 * ready and ftp. The probe is an interface, so the scan loop works with any check.
 */
package com.prilenix.phototransfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class LanComputerDiscovery {
    /**
     * With a single /24 subnet, 253 candidates on 24 threads take about 11 rounds. If each silent
     * host ends at the 1.5 s connect timeout, that is roughly 16.5 s, well within the budget.
     */
    static final int DEFAULT_MAX_PARALLEL = 24;
    static final int DEFAULT_CONNECT_TIMEOUT_MS = 1_500;
    static final int DEFAULT_READ_TIMEOUT_MS = 1_500;
    /**
     * Bounds the wait for all probes together, not any single probe.
     */
    static final long DEFAULT_SCAN_BUDGET_MS = 45_000L;

    private LanComputerDiscovery() {
    }

    /**
     * Takes the first address of the ordered list, so a private address wins when one exists.
     * Returns null when there is none.
     */
    static String findLocalIpv4() {
        List<String> addresses = findLocalIpv4Addresses();
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    /**
     * Private-range addresses come first, then any other IPv4 addresses, each group in enumeration
     * order without duplicates. Any exception while walking the interfaces stops the walk and
     * returns whatever was collected so far.
     */
    static List<String> findLocalIpv4Addresses() {
        LinkedHashSet<String> privateAddresses = new LinkedHashSet<>();
        LinkedHashSet<String> fallbackAddresses = new LinkedHashSet<>();
        try {
            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            while (networks != null && networks.hasMoreElements()) {
                NetworkInterface network = networks.nextElement();
                if (!network.isUp() || network.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = network.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address.isLoopbackAddress() || address instanceof Inet6Address) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    // Skips any address text that still contains a colon, as IPv6 text does.
                    if (host == null || host.contains(":")) {
                        continue;
                    }
                    if (isPrivateLanAddress(host)) {
                        privateAddresses.add(host);
                    } else {
                        fallbackAddresses.add(host);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        ArrayList<String> ordered = new ArrayList<>(privateAddresses);
        ordered.addAll(fallbackAddresses);
        return ordered;
    }

    static boolean isPrivateLanAddress(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        if (ip.startsWith("192.168.") || ip.startsWith("10.")) {
            return true;
        }
        if (!ip.startsWith("172.")) {
            return false;
        }
        int second = ip.indexOf('.', 4);
        if (second < 0) {
            return false;
        }
        try {
            int octet = Integer.parseInt(ip.substring(4, second));
            return octet >= 16 && octet <= 31;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    static String subnetPrefix(String ip) {
        if (ip == null) {
            return null;
        }
        int last = ip.lastIndexOf('.');
        if (last <= 0) {
            return null;
        }
        return ip.substring(0, last + 1);
    }

    /**
     * 候选主机：本机所在 /24 段 1..254，不含本机地址。
     */
    static List<String> buildCandidateHosts(String localIp) {
        ArrayList<String> one = new ArrayList<>(1);
        if (localIp != null) {
            one.add(localIp);
        }
        return buildCandidateHosts(one);
    }

    /**
     * With several local addresses, each shared subnet is listed once. None of the local addresses
     * becomes a candidate, even one that falls in another address's subnet.
     */
    static List<String> buildCandidateHosts(List<String> localIps) {
        LinkedHashSet<String> sources = new LinkedHashSet<>();
        if (localIps != null) {
            sources.addAll(localIps);
        }
        LinkedHashSet<String> all = new LinkedHashSet<>();
        if (sources.isEmpty()) {
            return new ArrayList<>();
        }
        for (String source : sources) {
            addSubnetCandidates(all, sources, source);
        }
        return new ArrayList<>(all);
    }

    static String describeSubnets(List<String> localIps) {
        if (localIps == null || localIps.isEmpty()) {
            return "";
        }
        LinkedHashSet<String> subnets = new LinkedHashSet<>();
        for (String ip : localIps) {
            String prefix = subnetPrefix(ip);
            if (prefix != null) {
                subnets.add(prefix + "0/24");
            }
        }
        StringBuilder builder = new StringBuilder();
        for (String subnet : subnets) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(subnet);
        }
        return builder.toString();
    }

    private static void addSubnetCandidates(Set<String> all, Set<String> sources, String localIp) {
        String prefix = subnetPrefix(localIp);
        if (prefix == null) {
            return;
        }
        // Leaves out .0 and .255, which are the network and broadcast addresses of a /24.
        for (int host = 1; host <= 254; host++) {
            String candidate = prefix + host;
            if (sources.contains(candidate)) {
                continue;
            }
            all.add(candidate);
        }
    }

    /**
     * This is a text check, not JSON parsing: the quoted words "ready" and "ftp" may appear
     * anywhere in the body, whether as keys or as values.
     */
    static boolean isReceiverStatusResponse(int responseCode, String body) {
        return responseCode >= 200
                && responseCode < 300
                && body != null
                && !body.isEmpty()
                && body.contains("\"ready\"")
                && body.contains("\"ftp\"");
    }

    /**
     * Returns true when the host is a receiver for the token. An IOException from a probe counts
     * as no match during the scan.
     */
    interface HostProbe {
        boolean probe(String host, int port, String token) throws IOException;
    }

    static String discoverReceiverHost(
            String token,
            int port,
            String localIp,
            HostProbe probe,
            int maxParallel,
            long budgetMs
    ) throws InterruptedException {
        ArrayList<String> one = new ArrayList<>(1);
        if (localIp != null) {
            one.add(localIp);
        }
        return discoverReceiverHost(token, port, one, probe, maxParallel, budgetMs);
    }

    /**
     * A blank token or an empty address list returns null without starting any threads.
     */
    static String discoverReceiverHost(
            String token,
            int port,
            List<String> localIps,
            HostProbe probe,
            int maxParallel,
            long budgetMs
    ) throws InterruptedException {
        if (token == null || token.trim().isEmpty() || localIps == null || localIps.isEmpty()) {
            return null;
        }
        List<String> hosts = buildCandidateHosts(localIps);
        if (hosts.isEmpty()) {
            return null;
        }
        // A zero or negative maxParallel still gives one thread.
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, maxParallel));
        AtomicReference<String> found = new AtomicReference<>();
        AtomicBoolean stop = new AtomicBoolean(false);
        // There is one count per host. Each task counts down in its finally block, so failed,
        // thrown or skipped probes all still let the wait end early.
        CountDownLatch done = new CountDownLatch(hosts.size());
        try {
            for (String host : hosts) {
                executor.execute(() -> {
                    try {
                        // Once a match is found, tasks that have not started yet return
                        // immediately instead of probing.
                        if (stop.get()) {
                            return;
                        }
                        // compareAndSet keeps the first match, so a later success on another host
                        // never replaces it.
                        if (probe.probe(host, port, token.trim()) && found.compareAndSet(null, host)) {
                            stop.set(true);
                        }
                    } catch (IOException ignored) {
                    } finally {
                        done.countDown();
                    }
                });
            }
            // Waits until every task has counted down or budgetMs has passed. Running out of time
            // is not an error; the method simply returns what was found, which may be null.
            done.await(budgetMs, TimeUnit.MILLISECONDS);
            return found.get();
        } finally {
            // Drops queued tasks and interrupts running ones, both on a normal return and when the
            // wait is interrupted.
            executor.shutdownNow();
        }
    }

    /**
     * Scans all local subnets using the default HTTP probe, 24 threads and a 45 s budget. Returns
     * null when the device has no IPv4 address.
     */
    static String discoverReceiverHost(String token, int port) throws InterruptedException {
        List<String> addresses = findLocalIpv4Addresses();
        if (addresses.isEmpty()) {
            return null;
        }
        return discoverReceiverHost(
                token,
                port,
                addresses,
                defaultHttpProbe(DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_READ_TIMEOUT_MS),
                DEFAULT_MAX_PARALLEL,
                DEFAULT_SCAN_BUDGET_MS
        );
    }

    /**
     * The token is sent twice: URL-encoded in the query string, and unencoded in a custom request
     * header. A refused or timed-out connection makes getResponseCode throw IOException, which the
     * scan treats as no match.
     */
    static HostProbe defaultHttpProbe(int connectTimeoutMs, int readTimeoutMs) {
        return (host, port, token) -> {
            HttpURLConnection connection = null;
            try {
                String encodedToken = URLEncoder.encode(token, "UTF-8");
                String endpoint = String.format(
                        Locale.US,
                        "http://%s:%d/receiver/status?token=%s",
                        host,
                        port,
                        encodedToken
                );
                connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("X-Prilenix-Token", token);
                int responseCode = connection.getResponseCode();
                String body = readResponse(connection);
                return isReceiverStatusResponse(responseCode, body);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        };
    }

    /**
     * Error statuses make getInputStream throw, so the error stream is read instead, letting the
     * status check still see both the code and the body. If there is no error stream, the original
     * exception is rethrown. The body is decoded as UTF-8.
     */
    static String readResponse(HttpURLConnection connection) throws IOException {
        InputStream input;
        try {
            input = connection.getInputStream();
        } catch (IOException e) {
            input = connection.getErrorStream();
            if (input == null) {
                throw e;
            }
        }
        try (InputStream in = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }
}
