/*
 * Draws a real JPEG with the JDK: a solid fill coloured from the file name's hash and a centred
 * white oval at half the width and height. It then writes the image to disk and sets the file's
 * modification time.
 */
package com.prilenix.phototransfer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Real JPEG files for the tests, drawn with the JDK. */
public final class TestJpegs {
    private TestJpegs() {
    }

    public static File write(File file, int width, int height, long modifiedMillis) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // The hash is masked to 24 bits, so the same name always gets the same colour.
        graphics.setColor(new Color((int) (file.getName().hashCode() & 0xFFFFFF)));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.WHITE);
        graphics.fillOval(width / 4, height / 4, width / 2, height / 2);
        graphics.dispose();
        file.getParentFile().mkdirs();
        if (!ImageIO.write(image, "jpg", file)) throw new IOException("No JPEG writer");
        // Set after ImageIO.write because writing the file updates its modification time.
        file.setLastModified(modifiedMillis);
        return file;
    }
}
