/*
 * Keeps a queue of pending photo uploads on disk, holding each payload as a spool file and all job
 * metadata in one JSON file. Callers enqueue a source stream; it is copied to a temporary file and
 * renamed into place, then the job is added to the in-memory maps and the metadata is saved.
 * Scheduling reads due jobs, failure handling reschedules them, and confirmation or cancellation
 * deletes the payload and rewrites the metadata. On construction the metadata is reloaded, falling
 * back to the temporary copy from an interrupted save, and payload files no job refers to are
 * deleted. Every public operation is synchronized on the instance.
 */
package com.prilenix.phototransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent upload queue that keeps photo payloads and job metadata on disk
 * so pending uploads survive restarts.
 */
final class ReliableUploadOutbox {

    /**
     * Largest number of queued jobs allowed when no limit is given; enqueue rejects new work once
     * the queue holds this many.
     */
    static final int DEFAULT_MAX_JOBS = 100;
    /**
     * Combined payload size limit: the space left under it caps how many bytes a single enqueue
     * may copy.
     */
    static final long DEFAULT_MAX_BYTES = 512L * 1024L * 1024L; // 512 MiB
    /**
     * Thirty days in milliseconds (2,592,000,000); jobs created earlier than this before the given
     * time are removed by pruneExpired.
     */
    static final long MAX_AGE_MS = 30L * 24L * 60L * 60L * 1_000L;

    private static final String METADATA_NAME = "queue.json";
    private static final String TEMP_METADATA_NAME = "queue.json.tmp";
    private static final String SPOOL_DIRECTORY = "payloads";
    /**
     * Upper bound on the metadata file size; it also keeps the length small enough for the int
     * cast in readCompleteMetadata.
     */
    private static final long MAX_METADATA_BYTES = 4L * 1024L * 1024L;
    /**
     * Names of committed payloads: 32 lowercase hex characters from digestName plus ".bin".
     */
    private static final Pattern COMMITTED_SPOOL_NAME =
            Pattern.compile("^[0-9a-f]{32}\\.bin$");
    /**
     * Same as the committed pattern but also matches ".part" files left by an interrupted copy, so
     * orphan cleanup can delete both kinds.
     */
    private static final Pattern CLEANABLE_SPOOL_NAME =
            Pattern.compile("^[0-9a-f]{32}\\.bin(?:\\.part)?$");
    // Serializes startup recovery (loading metadata and deleting orphan spools)
    // across outbox instances within this process.
    private static final Object STARTUP_RECOVERY_LOCK = new Object();

    /**
     * One queued upload; immutable apart from the retry state (attempts, nextAttemptAt,
     * lastError), which only the outbox changes on its stored instances.
     */
    static final class Job {
        private final String transferId;
        private final String decisionKey;
        private final String remoteName;
        private final int printCount;
        private final String displayName;
        private final String receiveQuality;
        private final boolean highQualityCompress;
        private final int ftpPort;
        private final String spoolName;
        private final long size;
        private final long createdAt;
        private int attempts;
        private long nextAttemptAt;
        private String lastError;
        /**
         * Set only on copies handed to callers, so stored jobs keep it null and the outbox
         * resolves their files through spoolFile(File); it is never written to JSON.
         */
        private transient File attachedSpoolDirectory;

        private Job(String transferId, String decisionKey, String remoteName, int printCount,
                    String displayName, String receiveQuality, boolean highQualityCompress,
                    int ftpPort, String spoolName, long size, long createdAt, int attempts,
                    long nextAttemptAt, String lastError) {
            this.transferId = transferId;
            this.decisionKey = decisionKey;
            this.remoteName = remoteName;
            this.printCount = printCount;
            this.displayName = displayName;
            this.receiveQuality = receiveQuality;
            this.highQualityCompress = highQualityCompress;
            this.ftpPort = ftpPort;
            this.spoolName = spoolName;
            this.size = size;
            this.createdAt = createdAt;
            this.attempts = attempts;
            this.nextAttemptAt = nextAttemptAt;
            this.lastError = lastError;
        }

        String transferId() { return transferId; }
        String remoteName() { return remoteName; }
        int printCount() { return printCount; }
        String displayName() { return displayName; }
        String receiveQuality() { return receiveQuality; }
        boolean highQualityCompress() { return highQualityCompress; }
        int ftpPort() { return ftpPort; }
        long size() { return size; }
        int attempts() { return attempts; }
        long nextAttemptAt() { return nextAttemptAt; }
        String lastError() { return lastError; }

        /**
         * Works only on copies returned by the outbox; calling it on a job without an attached
         * directory throws.
         */
        File spoolFile() {
            if (attachedSpoolDirectory == null) {
                throw new IllegalStateException("spool directory not attached");
            }
            return spoolFile(attachedSpoolDirectory);
        }

        private File spoolFile(File spoolDirectory) {
            return new File(spoolDirectory, spoolName);
        }

        /**
         * Callers always receive a copy, so changing their job cannot alter the stored retry
         * state.
         */
        private Job copy(File spoolDirectory) {
            Job copy = new Job(transferId, decisionKey, remoteName, printCount, displayName,
                    receiveQuality, highQualityCompress, ftpPort, spoolName, size, createdAt,
                    attempts, nextAttemptAt, lastError);
            copy.attachedSpoolDirectory = spoolDirectory;
            return copy;
        }

        private JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("transferId", transferId)
                    .put("decisionKey", decisionKey)
                    .put("remoteName", remoteName)
                    .put("printCount", printCount)
                    .put("displayName", displayName)
                    .put("receiveQuality", receiveQuality)
                    .put("highQualityCompress", highQualityCompress)
                    .put("ftpPort", ftpPort)
                    .put("spoolName", spoolName)
                    .put("size", size)
                    .put("createdAt", createdAt)
                    .put("attempts", attempts)
                    .put("nextAttemptAt", nextAttemptAt)
                    .put("lastError", lastError);
        }

        /**
         * Required fields throw JSONException when missing; optional ones fall back to the same
         * defaults enqueue uses, and negative numbers are clamped to zero. The print count is
         * passed through the same normalization as in enqueue.
         */
        private static Job fromJson(JSONObject object) throws JSONException {
            return new Job(
                    object.getString("transferId"),
                    object.getString("decisionKey"),
                    object.getString("remoteName"),
                    PrintCountUploadPolicy.requestedPrintCount(object.getInt("printCount")),
                    object.optString("displayName", "photo.jpg"),
                    object.optString("receiveQuality", "original"),
                    object.optBoolean("highQualityCompress", false),
                    object.optInt("ftpPort", 2121),
                    object.getString("spoolName"),
                    Math.max(0L, object.optLong("size", 0L)),
                    Math.max(0L, object.optLong("createdAt", 0L)),
                    Math.max(0, object.optInt("attempts", 0)),
                    Math.max(0L, object.optLong("nextAttemptAt", 0L)),
                    object.optString("lastError", ""));
        }
    }

    private final File root;
    private final File spoolDirectory;
    private final File metadataFile;
    private final long maxBytes;
    private final int maxJobs;
    /**
     * Jobs keyed by transferId in insertion order, which is also the order they are written to the
     * metadata file.
     */
    private final LinkedHashMap<String, Job> jobs = new LinkedHashMap<>();
    /**
     * Maps each decisionKey to its transferId so a repeated enqueue returns the existing job; it
     * is kept in step with jobs on every add and remove.
     */
    private final Map<String, String> decisionIndex = new LinkedHashMap<>();

    ReliableUploadOutbox(File root) throws IOException {
        this(root, DEFAULT_MAX_BYTES, DEFAULT_MAX_JOBS);
    }

    ReliableUploadOutbox(File root, long maxBytes, int maxJobs) throws IOException {
        if (root == null) throw new IllegalArgumentException("root is required");
        if (maxBytes <= 0 || maxJobs <= 0) {
            throw new IllegalArgumentException("outbox limits must be positive");
        }
        this.root = root;
        this.spoolDirectory = new File(root, SPOOL_DIRECTORY);
        this.metadataFile = new File(root, METADATA_NAME);
        this.maxBytes = maxBytes;
        this.maxJobs = maxJobs;
        // The static lock keeps two instances in this process from loading and deleting orphan
        // spools in the same directories at the same time.
        synchronized (STARTUP_RECOVERY_LOCK) {
            ensureDirectory(root);
            ensureDirectory(spoolDirectory);
            load();
        }
    }

    synchronized Job enqueue(String decisionKey, String remoteName, int printCount,
                             String displayName, String receiveQuality,
                             boolean highQualityCompress, int ftpPort,
                             UploadImagePreparer.Source source, long now) throws IOException {
        // A known decisionKey short-circuits everything below, returning the existing job even
        // when the queue is full or source is null.
        String key = requireText(decisionKey, "decisionKey");
        String existingId = decisionIndex.get(key);
        if (existingId != null) {
            Job existing = jobs.get(existingId);
            if (existing != null) return existing.copy(spoolDirectory);
        }
        if (jobs.size() >= maxJobs) {
            throw new IOException("待上传队列已满，请先连接电脑或取消旧任务");
        }
        String normalizedRemoteName = requireText(remoteName, "remoteName");
        int normalizedPrintCount = PrintCountUploadPolicy.requestedPrintCount(printCount);
        if (!PrintCountTransferContract.matches(normalizedRemoteName,
                normalizedPrintCount)) {
            throw new IOException("上传文件名中的打印份数与任务不一致");
        }
        // The remote name doubles as the job id, so two different decisions producing the same
        // remote name are rejected below.
        String transferId = normalizedRemoteName;
        if (jobs.containsKey(transferId)) {
            throw new IOException("上传任务编号冲突，请重试");
        }
        if (source == null) throw new IllegalArgumentException("source is required");

        // The payload name is a digest of the remote name, which load later recomputes to check
        // that a job points to its own file.
        File finalSpool = new File(spoolDirectory, digestName(normalizedRemoteName) + ".bin");
        File tempSpool = new File(spoolDirectory, finalSpool.getName() + ".part");
        long copiedSize;
        // Bytes still free under maxBytes; for example, with a 512 MiB limit and 500 MiB queued,
        // this copy may write at most 12 MiB.
        long projectedPayloadBytes = maxBytes - totalBytesInternal();
        if (projectedPayloadBytes <= 0) {
            throw new IOException("待上传照片占用空间已达到上限");
        }
        // Copying into a ".part" file and renaming only after a full, synced copy means a crash
        // never leaves a partial file under a committed name.
        try {
            copiedSize = copySource(source, tempSpool, projectedPayloadBytes);
            moveReplacing(tempSpool, finalSpool);
        } catch (IOException e) {
            tempSpool.delete();
            finalSpool.delete();
            throw e;
        } catch (Exception e) {
            tempSpool.delete();
            finalSpool.delete();
            throw new IOException("保存待上传照片失败", e);
        }

        Job job = new Job(transferId, key, normalizedRemoteName,
                normalizedPrintCount, displayName == null ? "photo.jpg" : displayName,
                normalizeQuality(receiveQuality),
                highQualityCompress, sanitizeFtpPort(ftpPort),
                finalSpool.getName(), copiedSize, Math.max(0L, now), 0,
                Math.max(0L, now), "");
        // The job becomes visible in memory before saving; if the save fails, both maps and the
        // payload are rolled back so memory and disk stay consistent.
        jobs.put(transferId, job);
        decisionIndex.put(key, transferId);
        try {
            save();
        } catch (IOException e) {
            jobs.remove(transferId);
            decisionIndex.remove(key);
            finalSpool.delete();
            throw e;
        }
        return job.copy(spoolDirectory);
    }

    synchronized List<Job> snapshot() {
        List<Job> result = new ArrayList<>(jobs.size());
        for (Job job : jobs.values()) result.add(job.copy(spoolDirectory));
        return result;
    }

    synchronized Job find(String transferId) {
        Job job = jobs.get(transferId);
        return job == null ? null : job.copy(spoolDirectory);
    }

    /**
     * Picks the due job with the earliest nextAttemptAt, using creation time to break ties;
     * returns null when no job is due at now.
     */
    synchronized Job nextDue(long now) {
        return jobs.values().stream()
                .filter(job -> job.nextAttemptAt <= now)
                .min(Comparator.comparingLong((Job job) -> job.nextAttemptAt)
                        .thenComparingLong(job -> job.createdAt))
                .map(job -> job.copy(spoolDirectory))
                .orElse(null);
    }

    /**
     * Unknown ids are ignored. Otherwise the attempt count grows by one and the next try is now
     * plus the delay UploadRetryPolicy computes for that count.
     */
    synchronized void markFailure(String transferId, String error, long now,
                                  long randomInput) throws IOException {
        Job job = jobs.get(transferId);
        if (job == null) return;
        job.attempts++;
        job.lastError = error == null ? "上传失败" : error;
        job.nextAttemptAt = Math.max(0L, now)
                + UploadRetryPolicy.nextDelayMs(job.attempts, randomInput);
        save();
    }

    /**
     * Makes every job due at now and clears its error, but keeps the attempt counts, so later
     * delays still build on earlier failures.
     */
    synchronized void retryAll(long now) throws IOException {
        for (Job job : jobs.values()) {
            job.nextAttemptAt = Math.max(0L, now);
            job.lastError = "";
        }
        save();
    }

    synchronized void markConfirmed(String transferId) throws IOException {
        remove(transferId);
    }

    synchronized void cancel(String transferId) throws IOException {
        remove(transferId);
    }

    synchronized void cancelAll() throws IOException {
        // Payload deletions are best effort: a file that cannot be deleted stays until orphan
        // cleanup at the next load removes it.
        for (Job job : jobs.values()) job.spoolFile(spoolDirectory).delete();
        jobs.clear();
        decisionIndex.clear();
        save();
    }

    /**
     * The cutoff is clamped at zero; for example, now equal to 40 days gives a 10-day cutoff, so a
     * job created at day 5 is removed. Ids are collected first so the map is not changed while it
     * is iterated.
     */
    synchronized int pruneExpired(long now) throws IOException {
        List<String> expired = new ArrayList<>();
        long cutoff = Math.max(0L, now - MAX_AGE_MS);
        for (Job job : jobs.values()) {
            if (job.createdAt < cutoff) expired.add(job.transferId);
        }
        for (String transferId : expired) {
            Job job = jobs.remove(transferId);
            if (job != null) {
                decisionIndex.remove(job.decisionKey);
                job.spoolFile(spoolDirectory).delete();
            }
        }
        // Metadata is rewritten only when something was removed.
        if (!expired.isEmpty()) save();
        return expired.size();
    }

    synchronized int pendingCount() {
        return jobs.size();
    }

    synchronized long totalBytes() {
        return totalBytesInternal();
    }

    /**
     * Shared by confirm and cancel; an unknown id changes nothing and skips the save.
     */
    private void remove(String transferId) throws IOException {
        Job removed = jobs.remove(transferId);
        if (removed == null) return;
        decisionIndex.remove(removed.decisionKey);
        removed.spoolFile(spoolDirectory).delete();
        save();
    }

    /**
     * Prefers the main file and deletes any leftover temp file when it loads. Otherwise it
     * promotes a valid temp file left by a save that ended before its rename. If both are
     * unreadable, the main file's error is thrown with the temp error attached, and no payloads
     * are deleted. With neither file present the queue starts empty and all matching payloads are
     * treated as orphans.
     */
    private void load() throws IOException {
        jobs.clear();
        decisionIndex.clear();
        File temp = new File(root, TEMP_METADATA_NAME);
        IOException primaryFailure = null;
        LoadedMetadata loaded = null;
        if (metadataFile.isFile()) {
            try {
                loaded = readCompleteMetadata(metadataFile);
            } catch (IOException e) {
                primaryFailure = e;
            }
        }
        if (loaded != null) {
            deleteIfPresent(temp, "无法清理待上传队列临时元数据");
            applyLoadedMetadata(loaded);
            cleanupOrphanPayloads();
            return;
        }

        if (temp.isFile()) {
            try {
                LoadedMetadata tempLoaded = readCompleteMetadata(temp);
                moveReplacing(temp, metadataFile);
                applyLoadedMetadata(tempLoaded);
                cleanupOrphanPayloads();
                return;
            } catch (IOException tempFailure) {
                deleteIfPresent(temp, "无法清理损坏的待上传队列临时元数据");
                if (primaryFailure != null) primaryFailure.addSuppressed(tempFailure);
            }
        }
        if (primaryFailure != null) {
            throw primaryFailure;
        }
        cleanupOrphanPayloads();
    }

    /**
     * All or nothing: jobs are collected into separate maps and returned only when the size
     * bounds, version, every job's validity and uniqueness all check out.
     */
    private LoadedMetadata readCompleteMetadata(File source) throws IOException {
        if (!source.isFile() || source.length() <= 0
                || source.length() > MAX_METADATA_BYTES) {
            throw new IOException("待上传队列元数据大小无效");
        }
        byte[] bytes;
        try (FileInputStream input = new FileInputStream(source)) {
            // The cast cannot overflow, because the length was checked to be at most
            // MAX_METADATA_BYTES.
            int size = (int) source.length();
            bytes = new byte[size];
            int offset = 0;
            // A single read may return fewer bytes than asked for, so the loop continues until the
            // buffer is full or the stream ends.
            while (offset < size) {
                int read = input.read(bytes, offset, size - offset);
                if (read == -1) break;
                offset += read;
            }
            if (offset != size) throw new IOException("待上传队列元数据读取不完整");
        }
        try {
            JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (root.optInt("version", -1) != 1) {
                throw new IOException("待上传队列元数据版本无效");
            }
            JSONArray array = root.optJSONArray("jobs");
            if (array == null) throw new IOException("待上传队列元数据缺少任务列表");
            LinkedHashMap<String, Job> loadedJobs = new LinkedHashMap<>();
            LinkedHashMap<String, String> loadedDecisions = new LinkedHashMap<>();
            for (int i = 0; i < array.length(); i++) {
                Job job = Job.fromJson(array.getJSONObject(i));
                validateLoadedJob(job);
                // A repeated transferId or decisionKey rejects the whole file rather than letting
                // a later entry silently replace an earlier one.
                if (loadedJobs.put(job.transferId, job) != null
                        || loadedDecisions.put(job.decisionKey, job.transferId) != null) {
                    throw new IOException("待上传队列包含重复任务");
                }
            }
            return new LoadedMetadata(loadedJobs, loadedDecisions);
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("待上传队列元数据损坏", e);
        }
    }

    private static final class LoadedMetadata {
        private final LinkedHashMap<String, Job> jobs;
        private final LinkedHashMap<String, String> decisions;

        private LoadedMetadata(LinkedHashMap<String, Job> jobs,
                               LinkedHashMap<String, String> decisions) {
            this.jobs = jobs;
            this.decisions = decisions;
        }
    }

    /**
     * Checks that the stored spool name is exactly the digest of the remote name, that the name
     * still agrees with the print count, and that the payload is a regular file directly inside
     * the spool directory whose length equals the recorded positive size.
     */
    private void validateLoadedJob(Job job) throws IOException {
        if (!COMMITTED_SPOOL_NAME.matcher(job.spoolName).matches()
                || !(digestName(job.remoteName) + ".bin").equals(job.spoolName)
                || !PrintCountTransferContract.matches(job.remoteName, job.printCount)) {
            throw new IOException("待上传任务元数据无效");
        }
        File spool = job.spoolFile(spoolDirectory);
        if (!isDirectChild(spoolDirectory, spool)
                || !spool.isFile()
                || job.size <= 0
                || spool.length() != job.size) {
            throw new IOException("待上传任务照片不完整");
        }
    }

    private void applyLoadedMetadata(LoadedMetadata loaded) {
        jobs.putAll(loaded.jobs);
        decisionIndex.putAll(loaded.decisions);
    }

    /**
     * Deletes only files matching the spool name patterns that no loaded job references and that
     * resolve directly inside the spool directory; any other files are left alone.
     */
    private void cleanupOrphanPayloads() throws IOException {
        Set<String> referenced = new HashSet<>();
        for (Job job : jobs.values()) referenced.add(job.spoolName);
        File[] files = spoolDirectory.listFiles();
        if (files == null) throw new IOException("无法检查待上传照片目录");
        for (File file : files) {
            String name = file.getName();
            if (file.isFile()
                    && CLEANABLE_SPOOL_NAME.matcher(name).matches()
                    && !referenced.contains(name)
                    && isDirectChild(spoolDirectory, file)) {
                deleteIfPresent(file, "无法清理未引用的待上传照片");
            }
        }
    }

    /**
     * Checking existence after the delete turns a file that silently survived into an error.
     */
    private static void deleteIfPresent(File file, String message) throws IOException {
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException | SecurityException e) {
            throw new IOException(message, e);
        }
        if (file.exists()) throw new IOException(message);
    }

    /**
     * Writes the whole queue to the temp file, syncs it to disk and only then renames it over the
     * main file, so after a crash load finds either the old complete file or a complete temp file.
     */
    private void save() throws IOException {
        JSONObject root = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            root.put("version", 1);
            for (Job job : jobs.values()) array.put(job.toJson());
            root.put("jobs", array);
        } catch (JSONException e) {
            throw new IOException("序列化待上传队列失败", e);
        }
        File temp = new File(this.root, TEMP_METADATA_NAME);
        try (FileOutputStream output = new FileOutputStream(temp, false)) {
            output.write(root.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        moveReplacing(temp, metadataFile);
    }

    private long totalBytesInternal() {
        long total = 0L;
        for (Job job : jobs.values()) {
            total += Math.max(0L, job.size);
        }
        return total;
    }

    /**
     * The running total is checked before each write, so the file never exceeds the budget; a
     * source of exactly the budget is accepted. The sync makes the data durable before the caller
     * renames the file.
     */
    private static long copySource(UploadImagePreparer.Source source, File destination,
                                   long projectedPayloadBytes) throws IOException {
        long size = 0L;
        try (InputStream input = source.open();
             FileOutputStream output = new FileOutputStream(destination, false)) {
            byte[] buffer = new byte[64 * 1024];
            while (true) {
                int read = input.read(buffer);
                if (read == -1) break;
                size += read;
                if (size > projectedPayloadBytes) {
                    throw new IOException("待上传照片占用空间已达到上限");
                }
                output.write(buffer, 0, read);
            }
            output.getFD().sync();
        }
        // An empty source is rejected after both streams are closed; the caller then deletes the
        // temp file.
        if (size <= 0) throw new IOException("照片文件为空");
        return size;
    }

    /**
     * Tries an atomic replace first and falls back to a plain replacing move where the file system
     * does not support atomic moves.
     */
    private static void moveReplacing(File source, File destination) throws IOException {
        try {
            Files.move(source.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return;
        } catch (IOException atomicFailure) {
            // Atomic move failed; fall back to a plain replacing move below.
        }
        Files.move(source.toPath(), destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Hex-encodes the first 16 of the 32 SHA-256 bytes, giving the 32 lowercase characters the
     * spool name patterns expect.
     */
    private static String digestName(String value) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder(32);
            for (int i = 0; i < 16; i++) {
                output.append(String.format(Locale.US, "%02x", digest[i] & 0xff));
            }
            return output.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("设备不支持 SHA-256", e);
        }
    }

    private static void ensureDirectory(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法创建待上传目录");
        }
    }

    /**
     * Compares canonical paths, so names containing ".." or links that resolve outside the
     * directory do not count as children.
     */
    private static boolean isDirectChild(File directory, File file) throws IOException {
        File parent = directory.getCanonicalFile();
        File actual = file.getCanonicalFile().getParentFile();
        return parent.equals(actual);
    }

    /**
     * Throws IllegalArgumentException rather than IOException for blank input, and returns the
     * value trimmed.
     */
    private static String requireText(String value, String name) {
        String result = value == null ? "" : value.trim();
        if (result.isEmpty()) throw new IllegalArgumentException(name + " is required");
        return result;
    }

    private static String normalizeQuality(String value) {
        String quality = value == null ? "" : value.trim();
        return quality.isEmpty() ? "original" : quality;
    }

    /**
     * Any port outside 1 to 65535 becomes 2121, the same default fromJson uses when the field is
     * missing.
     */
    private static int sanitizeFtpPort(int port) {
        return port >= 1 && port <= 65535 ? port : 2121;
    }
}
