/*
 * Builds upload names of the form code_timestamp_stem[_NN].ext, at most 36 characters long.
 * generate first parses the original name into a short sanitized stem and an allowed extension. It
 * then takes the next three-character base36 collision code from a shared atomic counter, stamps
 * the injected clock time, and fits the stem into the length that remains. The counter is the only
 * mutable state: it starts at a random or given code and advances once per generate call, so
 * concurrent callers get distinct codes until all 46656 values wrap around.
 */
package com.prilenix.phototransfer;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

/**
 * Builds upload names from a rotating collision code, a timestamp and the original stem.
 */
final class UploadFileNameGenerator {
    private static final char[] BASE36 = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final int COLLISION_CODE_LENGTH = 3;
    private static final int COLLISION_CODE_SPACE =
            (int) Math.pow(BASE36.length, COLLISION_CODE_LENGTH);
    private static final int MAX_FILE_NAME_LENGTH = 36;
    private static final int STEM_LENGTH = 8;
    private static final int PHOTO_NUMBER_LENGTH = 4;
    private static final String FALLBACK_STEM = "photo";
    /**
     * Yields fourteen digits for four-digit years, using the default zone read once when the class
     * loads.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER =
            DateTimeFormatter.ofPattern("uuuuMMddHHmmss", Locale.US)
                    .withZone(ZoneId.systemDefault());

    private final LongSupplier clockMillis;
    private final AtomicInteger collisionSequence;

    UploadFileNameGenerator() {
        this(System::currentTimeMillis, randomCollisionCode());
    }

    UploadFileNameGenerator(LongSupplier clockMillis, String initialCollisionCode) {
        if (clockMillis == null) {
            throw new IllegalArgumentException("clockMillis is required");
        }
        // The pattern admits only values that parse to 0..46655, which is inside the counter's
        // wrap range.
        if (initialCollisionCode == null || !initialCollisionCode.matches("[0-9a-z]{3}")) {
            throw new IllegalArgumentException(
                    "initialCollisionCode must be three lowercase base36 characters");
        }

        this.clockMillis = clockMillis;
        this.collisionSequence = new AtomicInteger(Integer.parseInt(initialCollisionCode, 36));
    }

    String generate(String originalName, int printCount, boolean jpeg) {
        ParsedName parsed = parseName(originalName);
        int requestedCopies = PrintCountUploadPolicy.requestedPrintCount(printCount);
        String printSuffix = requestedCopies == 0
                ? ""
                : "_" + String.format(Locale.US, "%02d", requestedCopies);
        String extension = jpeg ? ".jpg" : parsed.extension;
        // A code is consumed on every call. The prefix is 3 + 1 + 14 + 1 = 19 characters for a
        // four-digit year.
        String metadataPrefix = nextCollisionCode()
                + "_"
                + TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(clockMillis.getAsLong()))
                + "_";
        // Example: with suffix "_02" and ".jpg", the budget is 36 - 19 - 3 - 4 = 10, so an
        // 8-character stem fits whole; suffix() trims the front only when the stem is longer than
        // the budget.
        int stemBudget = MAX_FILE_NAME_LENGTH
                - metadataPrefix.length()
                - printSuffix.length()
                - extension.length();
        String stem = suffix(parsed.stem, stemBudget);
        // A name sent without a count suffix is rechecked exactly as it would be sent, and the
        // stem is altered if PrintCountTransferContract.parse still finds a positive count in it.
        if (requestedCopies == 0
                && PrintCountTransferContract.parse(metadataPrefix + stem + extension) > 0) {
            stem = disambiguateZeroCountStem(stem, stemBudget);
        }
        return metadataPrefix + stem + printSuffix + extension;
    }

    /**
     * Appends "p" without exceeding stemBudget: "1234" with budget 10 becomes "1234p", a stem
     * already at the budget drops its first character before the "p", and a budget of 0 or 1
     * yields just "p".
     */
    private static String disambiguateZeroCountStem(String stem, int stemBudget) {
        if (stemBudget <= 1) {
            return "p";
        }
        if (stem.length() < stemBudget) {
            return stem + "p";
        }
        return stem.substring(1) + "p";
    }

    /**
     * A compare-and-set loop: it reads the value, computes the successor (46655 wraps to 0) and
     * retries if another thread advanced the counter in between. It returns the value before the
     * increment, so the initial code is the first one handed out.
     */
    private String nextCollisionCode() {
        int current;
        int next;
        do {
            current = collisionSequence.get();
            next = current + 1;
            if (next == COLLISION_CODE_SPACE) {
                next = 0;
            }
        } while (!collisionSequence.compareAndSet(current, next));

        return encodeCollisionCode(current);
    }

    /**
     * Left-pads to three characters, e.g. 5 becomes "005" and 46655 becomes "zzz";
     * Integer.toString emits lowercase letters, matching BASE36.
     */
    private static String encodeCollisionCode(int value) {
        String encoded = Integer.toString(value, BASE36.length);
        StringBuilder builder = new StringBuilder(COLLISION_CODE_LENGTH);
        for (int i = encoded.length(); i < COLLISION_CODE_LENGTH; i++) {
            builder.append('0');
        }
        return builder.append(encoded).toString();
    }

    /**
     * Keeps the last maxLength characters, e.g. ("abcdefghij", 8) gives "cdefghij". An empty value
     * or a non-positive limit gives "photo".
     */
    private static String suffix(String value, int maxLength) {
        if (maxLength <= 0 || value.isEmpty()) {
            return FALLBACK_STEM;
        }
        int start = Math.max(0, value.length() - Math.min(value.length(), maxLength));
        return value.substring(start);
    }

    /**
     * Null becomes empty, and only the text after the last '/' or '\' is kept. The last dot splits
     * stem from extension, so "a.b.PNG" gives raw stem "a.b" and ".png".
     */
    private static ParsedName parseName(String originalName) {
        String name = originalName == null ? "" : originalName.trim();
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }

        int dot = name.lastIndexOf('.');
        String stem = dot >= 0 ? name.substring(0, dot) : name;
        String extension = dot >= 0 ? name.substring(dot).toLowerCase(Locale.US) : "";
        return new ParsedName(preferredStem(stem), safeExtension(extension));
    }

    /**
     * Example: "DSC_1234_edited" has the tail "4_edited", which lacks the standalone number 1234,
     * so the eight characters ending at that number, "DSC_1234", are used instead. A stem with no
     * ASCII letter or digit becomes "photo".
     */
    private static String preferredStem(String value) {
        String stem = sanitizeStem(value);
        if (!containsAsciiAlphaNumeric(stem)) {
            return FALLBACK_STEM;
        }

        String preferred = suffix(stem, STEM_LENGTH);
        int photoNumberIndex = firstPhotoNumberIndex(stem);
        if (photoNumberIndex >= 0) {
            int photoNumberEnd = photoNumberIndex + PHOTO_NUMBER_LENGTH;
            String photoNumber = stem.substring(photoNumberIndex, photoNumberEnd);
            if (!containsExactPhotoNumber(preferred, photoNumber)) {
                preferred = suffix(stem.substring(0, photoNumberEnd), STEM_LENGTH);
            }
        }
        return trimBoundarySeparators(preferred);
    }

    /**
     * Every character other than an ASCII letter, digit, '_' or '-' becomes '_', so the length
     * never changes.
     */
    private static String sanitizeStem(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (isAsciiAlphaNumeric(ch) || ch == '_' || ch == '-') {
                builder.append(ch);
            } else {
                builder.append('_');
            }
        }
        return builder.toString();
    }

    /**
     * A window made only of separators, such as the tail of "a________", becomes "photo".
     */
    private static String trimBoundarySeparators(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && isSeparator(value.charAt(start))) {
            start++;
        }
        while (end > start && isSeparator(value.charAt(end - 1))) {
            end--;
        }
        return start == end ? FALLBACK_STEM : value.substring(start, end);
    }

    /**
     * Finds the first run of exactly four digits with no digit on either side: "12345" has none,
     * and "x0042y" returns 1.
     */
    private static int firstPhotoNumberIndex(String value) {
        for (int i = 0; i <= value.length() - PHOTO_NUMBER_LENGTH; i++) {
            if (isAsciiDigit(value.charAt(i))
                    && isAsciiDigit(value.charAt(i + 1))
                    && isAsciiDigit(value.charAt(i + 2))
                    && isAsciiDigit(value.charAt(i + 3))
                    && !(i > 0 && isAsciiDigit(value.charAt(i - 1)))
                    && !(i + PHOTO_NUMBER_LENGTH < value.length()
                    && isAsciiDigit(value.charAt(i + PHOTO_NUMBER_LENGTH)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks every occurrence, because in "11234_1234" the first match sits inside a longer digit
     * run and only the second counts.
     */
    private static boolean containsExactPhotoNumber(String value, String photoNumber) {
        int index = value.indexOf(photoNumber);
        while (index >= 0) {
            boolean leftIsDigit = index > 0 && isAsciiDigit(value.charAt(index - 1));
            int end = index + photoNumber.length();
            boolean rightIsDigit = end < value.length() && isAsciiDigit(value.charAt(end));
            if (!leftIsDigit && !rightIsDigit) {
                return true;
            }
            index = value.indexOf(photoNumber, index + 1);
        }
        return false;
    }

    private static boolean containsAsciiAlphaNumeric(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (isAsciiAlphaNumeric(value.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAsciiAlphaNumeric(char value) {
        return (value >= 'A' && value <= 'Z')
                || (value >= 'a' && value <= 'z')
                || (value >= '0' && value <= '9');
    }

    private static boolean isAsciiDigit(char value) {
        return value >= '0' && value <= '9';
    }

    private static boolean isSeparator(char value) {
        return value == '_' || value == '-';
    }

    /**
     * Any other extension, including ".jpeg" and the empty string, becomes ".jpg".
     */
    private static String safeExtension(String extension) {
        switch (extension) {
            case ".jpg":
            case ".png":
            case ".bmp":
            case ".gif":
            case ".webp":
                return extension;
            default:
                return ".jpg";
        }
    }

    private static String randomCollisionCode() {
        return randomCollisionCode(new SecureRandom());
    }

    /**
     * Three independent draws from BASE36 always give a code the constructor's pattern accepts.
     */
    static String randomCollisionCode(SecureRandom random) {
        if (random == null) {
            throw new IllegalArgumentException("random is required");
        }

        char[] code = new char[COLLISION_CODE_LENGTH];
        for (int i = 0; i < code.length; i++) {
            code[i] = BASE36[random.nextInt(BASE36.length)];
        }
        return new String(code);
    }

    private static final class ParsedName {
        final String stem;
        final String extension;

        ParsedName(String stem, String extension) {
            this.stem = stem;
            this.extension = extension;
        }
    }
}
